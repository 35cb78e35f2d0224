package com.quadelor.dfe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.inf.portalfiscal.mdfe.TMDFe;

import com.quadelor.StandIns;
import com.quadelor.factory.mdfe.MDFeFactory;

/** The Manager's MDF-e jobs against the SEFAZ stand-in, on rows of a fresh stand-in database. */
class MDFeJobsTest {

	Manager manager;

	/**
	 * A new SEFAZ state and a new database for each test, so lote and event ids start over; the
	 * tests rely on lotes 1 and 2.
	 */
	@BeforeEach
	void inicia() throws Exception {
		StandIns.sefaz();
		manager = LinhasMDFe.manager();
	}

	/** MDFeSTATUS, MDFeCStat, MDFenProt and the cMDF part of the key (MDFe_ID) of an MDF-e. */
	Object[] mdfe(int id) throws Exception {
		Object[] linha = LinhasMDFe.linha(manager, "SELECT MDFeSTATUS, MDFeCStat, MDFenProt, MDFeCMDF FROM MDFes WHERE MDFe_ID = ?", id);
		// Every caller expects an authorised MDF-e, so a missing protocol fails here.
		assertNotNull(linha[2]);
		// Characters 35 to 42 of MDFeCMDF, eight digits; the tests expect the MDFe_ID zero-padded,
		// e.g. "00000002" for id 2.
		return new Object[] { linha[0], linha[1], ((String) linha[3]).substring(35, 43) };
	}

	@Test
	void statusDoServico() throws Exception {
		assertEquals("107 - Serviço em Operação", manager.consStServicoMDFe());
	}

	/**
	 * Two MDF-e in one lote, one with seals on its units and one without: each is queried by its own receipt. The first
	 * keeps dhEmi's time, its vale-pedágio device without a vehicle category, and an MDF-e it carries not redelivered.
	 */
	@Test
	void loteDeDoisMDFe() throws Exception {
		int comLacres = LinhasMDFe.mdfe(manager, 1, true), semLacres = LinhasMDFe.mdfe(manager, 2, false);
		// A fixed 18:36 shows that dhEmi keeps the stored time and is not replaced by the sending
		// time.
		LinhasMDFe.executa(manager, "UPDATE MDFes SET MDFeDhEmi = ? WHERE MDFe_ID = ?", Timestamp.valueOf(LocalDate.now().atTime(18, 36)), comLacres);
		LinhasMDFe.executa(manager, "INSERT INTO MDFesValePedDispositivos (MDFeVPDMDFeID, MDFeVPDCNPJForn, MDFeVPDNCompra, MDFeVPDVValePed)"
				+ " VALUES (?, '11222333000181', '123', '50.00')", comLacres);
		// The carried MDF-e (tpDoc 58) has indReentrega '0', which the factory leaves out of the
		// XML.
		LinhasMDFe.executa(manager, "INSERT INTO MDFesDocs (MDFeDMDFeSMunDescargaID, MDFeDTpDoc, MDFeDChave, MDFeDIndReentrega) SELECT"
				+ " MDFesMunDescarga_ID, 58, '35240112345678000195580010000000011000000013', '0' FROM MDFesMunDescargas WHERE MDFeMDMDFEID = ?", comLacres);
		TMDFe.InfMDFe mdfe = MDFeFactory.readFromDb(manager, "MDFe_ID = " + comLacres).get(0).getInfMDFe();
		// Characters 11 to 15 of the ISO date-time are HH:mm.
		assertEquals("18:36", mdfe.getIde().getDhEmi().substring(11, 16));
		assertEquals(1, mdfe.getInfModal().getAny().getElementsByTagNameNS("*", "disp").getLength());
		assertNull(mdfe.getInfDoc().getInfMunDescarga().get(0).getInfMDFeTransp().get(0).getIndReentrega());
		// Null means the lote went through with no message.
		assertNull(manager.enviaLoteMDFe());
		assertArrayEquals(new Object[] { "B", 104 }, LinhasMDFe.linha(manager, "SELECT NltSTATUS, NltCStat FROM NFesLotes"));
		assertArrayEquals(new Object[] { "C", 100, "00000001" }, mdfe(comLacres));
		assertArrayEquals(new Object[] { "C", 100, "00000002" }, mdfe(semLacres));
		// Both are authorised, so nothing is pending any more.
		assertEquals("Não existem documentos prontos para envio no momento!", manager.enviaLoteMDFe());
	}

	/** A lote sent before is queried again by its id; one without a receipt is not queried. */
	@Test
	void consultaDoLote() throws Exception {
		int id = LinhasMDFe.mdfe(manager, 1, false);
		manager.enviaLoteMDFe();
		// Clears the authorisation so that only the lote query can restore it.
		LinhasMDFe.executa(manager, "UPDATE MDFes SET MDFeSTATUS = 'L', MDFenProt = NULL, MDFeCStat = NULL");
		assertNull(manager.consLoteMDFe(1));
		assertArrayEquals(new Object[] { "C", 100, "00000001" }, mdfe(id));
		// Lote 9 was never sent, so it has no receipt to query.
		assertEquals("Lote 9 sem número de recibo!", manager.consLoteMDFe(9));
	}

	/**
	 * Cancelamentos of two authorised MDF-e in one lote (135, each its own protocol), the first one twice (573); the same
	 * event sent again is refused (573).
	 */
	@Test
	void cancelamento() throws Exception {
		int id = LinhasMDFe.mdfe(manager, 1, false), outro = LinhasMDFe.mdfe(manager, 2, false);
		manager.enviaLoteMDFe();
		int aceito = LinhasMDFe.evento(manager, id, "110111"), outroAceito = LinhasMDFe.evento(manager, outro, "110111");
		// Same type and sequence number as an accepted event, so it is refused as a duplicate.
		int repetido = LinhasMDFe.evento(manager, id, "110111");
		assertNull(manager.enviaEventoMDFe());
		assertArrayEquals(new Object[] { "R", 573 }, LinhasMDFe.linha(manager, "SELECT NEStatusEnvio, NEStatus FROM NFesEventos WHERE NFesEvento_ID = ?", repetido));
		Object[] evento = LinhasMDFe.linha(manager, "SELECT NEStatusEnvio, NEStatus, NEProtocolo FROM NFesEventos WHERE NFesEvento_ID = ?", aceito);
		assertEquals("C", evento[0]);
		assertEquals(135, evento[1]);
		assertNotNull(evento[2]);
		assertNotEquals(evento[2], LinhasMDFe.linha(manager, "SELECT NEProtocolo FROM NFesEventos WHERE NFesEvento_ID = ?", outroAceito)[0]);
		// The events went in lote 2, after lote 1 of the MDF-e.
		assertEquals("B", LinhasMDFe.linha(manager, "SELECT NltSTATUS FROM NFesLotes WHERE NFesLote_ID = 2")[0]);

		int recusado = LinhasMDFe.evento(manager, id, "110111");
		manager.enviaEventoMDFe();
		assertArrayEquals(new Object[] { "R", 573, null },
				LinhasMDFe.linha(manager, "SELECT NEStatusEnvio, NEStatus, NEProtocolo FROM NFesEventos WHERE NFesEvento_ID = ?", recusado));
	}

	/**
	 * Encerramento (event 3.00) of an authorised MDF-e of an emitter by CPF: evEncMDFe with the event's date, the last
	 * unloading municipality and its UF.
	 */
	@Test
	void encerramento() throws Exception {
		int id = LinhasMDFe.mdfe(manager, 1, false);
		// An 11-digit number makes the emitter a CPF.
		LinhasMDFe.executa(manager, "UPDATE MDFes SET MDFeEmit_CnpjCpf = '12345678909' WHERE MDFe_ID = ?", id);
		manager.enviaLoteMDFe();
		// Added after authorisation; the encerramento takes the last unloading municipality,
		// Curitiba, whose UF code is 41.
		LinhasMDFe.executa(manager, "INSERT INTO MDFesMunDescargas (MDFeMDMDFEID, MDFeMDCMun, MDFeMDXMun) VALUES (?, '4106902', 'Curitiba')", id);
		int evento = LinhasMDFe.evento(manager, id, "110112");
		assertNull(manager.enviaEventoMDFe());
		assertArrayEquals(new Object[] { "C", 135 },
				LinhasMDFe.linha(manager, "SELECT NEStatusEnvio, NEStatus FROM NFesEventos WHERE NFesEvento_ID = ?", evento));
		String pedido = Files.readString(Path.of("target/lastSoapRequest.xml"));
		// nProt is the 15-digit protocol, and dtEnc is the event's date.
		assertTrue(pedido.matches("(?s).*<evEncMDFe><descEvento>Encerramento</descEvento><nProt>[0-9]{15}</nProt><dtEnc>" + LocalDate.now()
				+ "</dtEnc><cUF>41</cUF><cMun>4106902</cMun></evEncMDFe>.*"), pedido);
		assertTrue(pedido.contains("versao=\"3.00\"") && pedido.contains("versaoEvento=\"3.00\""), pedido);
		assertTrue(pedido.contains("<CPF>12345678909</CPF><chMDFe>"), pedido);
	}
}
