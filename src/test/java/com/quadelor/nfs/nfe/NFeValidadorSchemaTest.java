/*
 * Validates a consSitNFe document that lacks its versao attribute and its xServ element, first
 * through validaXML and then through valida with each TipoSchema source. Violations don't make
 * either call return false: each becomes an event with a type, line and message. Only an XSD that
 * cannot be found returns false.
 */
package com.quadelor.nfs.nfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class NFeValidadorSchemaTest {

	@Test
	void documentoInvalidoTemSeusErrosNosEventos() throws Exception {
		Path xml = Path.of("target/validacao/consSitNFe.xml");
		Files.createDirectories(xml.getParent());
		// no versao attribute (line 1), no xServ before chNFe (line 3)
		Files.writeString(xml, "<consSitNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">\n<tpAmb>2</tpAmb>\n"
				+ "<chNFe>35200112345678000195550010000000011000000010</chNFe>\n</consSitNFe>\n");
		NFeValidadorSchema validador = new NFeValidadorSchema();

		// true: validation ran to the end; the violations are the events
		assertTrue(validador.validaXML(xml.toString(), "src/main/resources/schemas/nfe/consulta/situacao/consSitNFe_v4.00.xsd"));

		List<NFeValidadorSchema.EventXSD> eventos = validador.getEventos();
		assertEquals(2, eventos.size());
		assertEquals("error", eventos.get(0).getTipo());
		assertEquals(1, eventos.get(0).getLinha());
		assertTrue(eventos.get(0).getMensagem().contains("'versao'"), eventos.get(0).getMensagem());
		assertEquals(3, eventos.get(1).getLinha());
		assertTrue(eventos.get(1).getMensagem().contains("xServ"), eventos.get(1).getMensagem());

		// valida: the document as text (CONTENT), an XSD on the class path (JAR), an XSD that is not there
		String xsd = "src/main/resources/schemas/nfe/consulta/situacao/consSitNFe_v4.00.xsd";
		assertTrue(validador.valida(NFeValidadorSchema.TipoSchema.CONTENT, Files.readString(xml), xsd));
		// Still two and not four, so events from the earlier run are not carried over.
		assertEquals(2, validador.getEventos().size());
		assertTrue(validador.valida(NFeValidadorSchema.TipoSchema.JAR, xml.toString(), "/schemas/servicos/consultastatus/leiauteConsStatServ_v4.00.xsd"));
		// Against the status-service XSD the root element itself is unknown, so the first event
		// names consSitNFe.
		assertTrue(validador.getEventos().get(0).getMensagem().contains("'consSitNFe'"), validador.getEventos().get(0).getMensagem());
		assertFalse(validador.valida(NFeValidadorSchema.TipoSchema.FILE, xml.toString(), "ausente.xsd"));
	}
}
