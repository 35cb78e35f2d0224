/**
 * Binds every class in the package to the CTe namespace, qualifies all elements, and declares it
 * as the default, unprefixed namespace when marshalled.
 */
@XmlSchema(namespace = "http://www.portalfiscal.inf.br/cte", xmlns = @XmlNs(prefix = "", namespaceURI = "http://www.portalfiscal.inf.br/cte"), elementFormDefault = XmlNsForm.QUALIFIED)
package br.inf.portalfiscal.cte;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
