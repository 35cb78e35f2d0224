/**
 * Places the XML types of this package in the NFeStatusServico4 WSDL namespace.
 */
@XmlSchema(namespace = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeStatusServico4")
package br.inf.portalfiscal.servicos;

import javax.xml.bind.annotation.XmlSchema;
