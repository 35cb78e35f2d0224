package com.quadelor.dfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDate;

import javax.xml.bind.JAXBElement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.inf.portalfiscal.nfe.TNFe.InfNFe;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.COFINSST;

import com.quadelor.StandIns;

/** The Manager's NF-e jobs as its caller runs them, against the SEFAZ stand-in and a fresh stand-in database. */
class ManagerNFeTest {

	String url;
	Manager manager;

	/**
	 * A new SEFAZ state and a new database for each test.
	 */
	@BeforeEach
	void inicia() throws Exception {
		StandIns.sefaz();
		url = StandIns.novoBanco();
		manager = LinhasNFe.manager(url);
	}

	/**
	 * The column name is concatenated, so pass only fixed names.
	 */
	Object nf(String coluna, int id) throws Exception {
		return LinhasNFe.valor(url, "SELECT " + coluna + " FROM pkgnfe_NFs WHERE NF_ID=?", id);
	}

	@Test
	void statusDoServicoEBanco() throws Exception {
		assertEquals("107 - Serviço em Operação", manager.consStServico());
		assertTrue(manager.checkDb());
		// no legacy (unsafe) TLS renegotiation for the whole JVM
		assertEquals("false", System.getProperty("sun.security.ssl.allowUnsafeRenegotiation"));
	}

	@Test
	void loteEnviadoComReciboEProtocolos() throws Exception {
		int id = LinhasNFe.nfe(url, 1001);
		// The fixed time checks that dhEmi keeps the row's time.
		LinhasNFe.executa(url, "UPDATE pkgnfe_NFs SET dhEmi=?, retirada_cnpj='11222333000181', entrega_cnpj='44555666000172' WHERE NF_ID=?",
				Timestamp.valueOf(LocalDate.now().atTime(18, 36)), id);
		// COFINS-ST on its own base: 3% of 100.00 = 3.00.
		LinhasNFe.executa(url, "UPDATE pkgnfe_Det SET cofinsst_vBC='100.00', cofinsst_pCOFINS='3.0000', cofinsst_vCOFINS='3.00' WHERE NFID=?", id);
		// the pending notas, only those of the constraint's scope
		assertEquals(id, DFeUtils.scanDFesProntas(manager.dataSource, null)[0]);
		// The only nota is number 1001, so a constraint on 1002 finds none and the first slot is
		// 0.
		assertEquals(0, DFeUtils.scanDFesProntas(manager.dataSource, DbConstraint.createDbConstraint("nnf", "1002"))[0]);
		Integer lote = manager.defineLote();
		// the NF-e the lote sends: dhEmi with the row's time, the pickup's own CNPJ, COFINS-ST on its own base
		InfNFe nfe = manager.readNFesFromDb(DFeUtils.readLote(lote, manager.dataSource, manager.dbConstraint)).get(0).getInfNFe();
		assertEquals("18:36", nfe.getIde().getDhEmi().substring(11, 16));
		assertEquals("11222333000181", nfe.getRetirada().getCNPJ());
		// Imposto's content is a list of JAXBElement, so COFINS-ST is found by its type.
		assertEquals("100.00", ((COFINSST) nfe.getDet().get(0).getImposto().getContent().stream().map(JAXBElement::getValue)
				.filter(COFINSST.class::isInstance).findFirst().get()).getVBC());
		assertNull(manager.enviaLote(lote));
		assertEquals("C", nf("STATUS", id));
		assertEquals(100, nf("cStat", id));
		// The protocol has 15 digits; 28 is the Base64 length of a 20-byte SHA-1 digest; the
		// access key has 44 digits.
		assertEquals(15, nf("nProt", id).toString().length());
		assertEquals(28, nf("digVal", id).toString().length());
		assertEquals(44, nf("chNFe", id).toString().length());
		assertEquals("B", LinhasNFe.valor(url, "SELECT NltSTATUS FROM NFesLotes"));
		assertEquals(104, LinhasNFe.valor(url, "SELECT NltCStat FROM NFesLotes"));
		// The nota is authorised, so nothing is pending.
		assertEquals("Não existem documentos prontos para envio no momento!", manager.enviaLote());
	}

	@Test
	void consultaGuardaProtocoloEStatus() throws Exception {
		int id = LinhasNFe.nfe(url, 1001);
		manager.enviaLote();
		// 'E' and a cleared protocol leave only the query to restore the authorisation.
		LinhasNFe.executa(url, "UPDATE pkgnfe_NFs SET STATUS='E', nProt=NULL, cStat=NULL WHERE NF_ID=?", id);
		DFeResult resultado = manager.consultaNFe((String) nf("chNFe", id));
		assertEquals(100, resultado.cStat);
		assertEquals("C", nf("STATUS", id));
		assertEquals(resultado.nProt, nf("nProt", id).toString());
		// a key the SEFAZ does not know (its state lost): 217 without protNFe, the row kept
		StandIns.sefaz();
		// By row id, with the key read from the row.
		assertEquals(217, manager.consultaNFe(id).cStat);
		assertEquals("C", nf("STATUS", id));
	}

	/** Two cancelamentos in one lote, the first NF-e's after its carta de correção: each row keeps its own protocol. */
	@Test
	void cancelamentoGuardado() throws Exception {
		int nfId = LinhasNFe.nfe(url, 1001), outraNfId = LinhasNFe.nfe(url, 1002);
		manager.enviaLote();
		// The carta de correção comes before the cancelamento of the same nota, and both are
		// authorised (135).
		int cartaId = LinhasNFe.evento(url, nfId, "110110", "Onde se le rua B leia-se rua C");
		int id = LinhasNFe.evento(url, nfId, "110111", "Cancelamento por erro na digitacao do pedido");
		int outroId = LinhasNFe.evento(url, outraNfId, "110111", "Cancelamento por erro na digitacao do pedido");
		// the pending events, only those of the constraint's scope
		int[] eventos = DFeUtils.scanEventosProntos(manager.dataSource, DbConstraint.createDbConstraint("NFID", "" + outraNfId));
		// Only the second nota's cancelamento is in scope; slot 1 is 0, so the list ends after one
		// id.
		assertEquals(outroId, eventos[0]);
		assertEquals(0, eventos[1]);
		assertNull(manager.enviaEvento());
		assertEquals("C", LinhasNFe.valor(url, "SELECT NEStatusEnvio FROM NFesEventos WHERE NFesEvento_ID=?", id));
		assertEquals(135, LinhasNFe.valor(url, "SELECT NEStatus FROM NFesEventos WHERE NFesEvento_ID=?", id));
		Object protocolo = LinhasNFe.valor(url, "SELECT NEProtocolo FROM NFesEventos WHERE NFesEvento_ID=?", id);
		assertNotNull(protocolo);
		assertNotEquals(protocolo, LinhasNFe.valor(url, "SELECT NEProtocolo FROM NFesEventos WHERE NFesEvento_ID=?", outroId));
		assertEquals(135, LinhasNFe.valor(url, "SELECT NEStatus FROM NFesEventos WHERE NFesEvento_ID=?", cartaId));
		assertEquals("Não existem eventos prontos para envio no momento!", manager.enviaEvento());
	}

	@Test
	void inutilizacaoGuardada() throws Exception {
		// Numbers 1003 to 1005 inclusive, three numbers.
		int id = LinhasNFe.inutilizacao(url, 1003, 1005);
		assertEquals("102 - Inutilização de número homologado", manager.enviaInutilizacao());
		assertEquals("C", LinhasNFe.valor(url, "SELECT NINTStatus FROM NFesInutilizacaos WHERE NFesInutilizacao_ID=?", id));
		assertEquals(102, LinhasNFe.valor(url, "SELECT NINTCStat FROM NFesInutilizacaos WHERE NFesInutilizacao_ID=?", id));
		assertNotNull(LinhasNFe.valor(url, "SELECT NINTnProt FROM NFesInutilizacaos WHERE NFesInutilizacao_ID=?", id));
		assertNull(manager.enviaInutilizacao());
		// a confirmed range is not sent again by its id
		assertEquals("", manager.enviaInutilizacao(id));
		assertEquals("C", LinhasNFe.valor(url, "SELECT NINTStatus FROM NFesInutilizacaos WHERE NFesInutilizacao_ID=?", id));
		// the same range again, by its id: already inutilized at the SEFAZ
		LinhasNFe.executa(url, "UPDATE NFesInutilizacaos SET NINTStatus='P' WHERE NFesInutilizacao_ID=?", id);
		assertTrue(manager.enviaInutilizacao(id).startsWith("256 - "));
		assertEquals("R", LinhasNFe.valor(url, "SELECT NINTStatus FROM NFesInutilizacaos WHERE NFesInutilizacao_ID=?", id));
	}

	@Test
	void notaDuplicadaRecusada() throws Exception {
		int id = LinhasNFe.nfe(url, 1001);
		manager.enviaLote();
		// Back to pending, the same nota goes again and is refused as a duplicate (204).
		LinhasNFe.executa(url, "UPDATE pkgnfe_NFs SET STATUS='P' WHERE NF_ID=?", id);
		manager.enviaLote();
		assertEquals("R", nf("STATUS", id));
		assertEquals(204, nf("cStat", id));
	}

	@Test
	void loteRecusadoENaoReenviado() throws Exception {
		LinhasNFe.nfe(url, 1001);
		Integer lote = manager.defineLote();
		manager.enviaLote(lote);
		// a lote Processado is not sent again
		assertThrows(Exception.class, () -> manager.enviaLote(lote));
		// a receipt the SEFAZ does not know (its state lost): 106, lote Recusado
		StandIns.sefaz();
		// After the reset the receipt is unknown.
		manager.consLote(lote);
		assertEquals("R", LinhasNFe.valor(url, "SELECT NltSTATUS FROM NFesLotes WHERE NFesLote_ID=?", lote));
		assertEquals(106, LinhasNFe.valor(url, "SELECT NltCStat FROM NFesLotes WHERE NFesLote_ID=?", lote));
	}

	@Test
	void eventoRecusado() throws Exception {
		int nfId = LinhasNFe.nfe(url, 1001);
		manager.enviaLote();
		LinhasNFe.evento(url, nfId, "110111", "Cancelamento por erro na digitacao do pedido");
		manager.enviaEvento();
		// the same cancelamento again: duplicate event
		int id = LinhasNFe.evento(url, nfId, "110111", "Cancelamento por erro na digitacao do pedido");
		manager.enviaEvento();
		assertEquals("R", LinhasNFe.valor(url, "SELECT NEStatusEnvio FROM NFesEventos WHERE NFesEvento_ID=?", id));
		assertEquals(573, LinhasNFe.valor(url, "SELECT NEStatus FROM NFesEventos WHERE NFesEvento_ID=?", id));
	}
}
