/**
 * Binds every JAXB class in this package to the MDF-e namespace, with qualified elements.
 */
@XmlSchema(namespace = "http://www.portalfiscal.inf.br/mdfe", elementFormDefault = XmlNsForm.QUALIFIED)
package br.inf.portalfiscal.mdfe.statusservico;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
