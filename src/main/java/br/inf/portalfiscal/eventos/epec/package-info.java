/**
 * Binds the EPEC event classes to the NF-e namespace as the unprefixed default, with every local
 * element namespace-qualified.
 */
@XmlSchema(namespace = "http://www.portalfiscal.inf.br/nfe", xmlns = @XmlNs(prefix = "", namespaceURI = "http://www.portalfiscal.inf.br/nfe"), elementFormDefault = XmlNsForm.QUALIFIED)
package br.inf.portalfiscal.eventos.epec;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
