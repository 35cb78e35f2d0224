/**
 * Maps this package to the NF-e namespace with qualified elements, and declares it as the default,
 * unprefixed namespace.
 */
@XmlSchema(namespace = "http://www.portalfiscal.inf.br/nfe", xmlns = @XmlNs(prefix = "", namespaceURI = "http://www.portalfiscal.inf.br/nfe"), elementFormDefault = XmlNsForm.QUALIFIED)
package br.inf.portalfiscal.nfe.consulta.cadastro;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
