/**
 * The empty prefix binds this namespace as the default, so marshalled elements appear unprefixed
 * (Manager.assinaDoc finds infMDFe by its unprefixed tag name).
 */
@XmlSchema(namespace = "http://www.portalfiscal.inf.br/mdfe", xmlns = @XmlNs(prefix = "", namespaceURI = "http://www.portalfiscal.inf.br/mdfe"), elementFormDefault = XmlNsForm.QUALIFIED)
package br.inf.portalfiscal.mdfe;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
