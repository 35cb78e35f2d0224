package com.quadelor.dfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.StringJoiner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.inf.portalfiscal.cte.TCTe;

import com.quadelor.StandIns;

/** The CT-e jobs of Manager (M6-M9) against the SEFAZ stand-in and a fresh stand-in database. */
class CTeJobsTest {

	Manager manager;
	Connection banco;

	/**
	 * novoBanco returns a new URL on each call, so every test gets empty tables; banco and the
	 * Manager are separate connections to that same database.
	 */
	@BeforeEach
	void manager() throws Exception {
		StandIns.sefaz();
		String url = StandIns.novoBanco();
		banco = DriverManager.getConnection(url);
		manager = LinhasNFe.manager(url);
	}

	@AfterEach
	void fecha() throws SQLException {
		// Only the test's own connection is closed here.
		banco.close();
	}

	@Test
	void statusServico() throws Exception {
		assertEquals("107 - Serviço em Operação", manager.consStServicoCte());
	}

	/**
	 * The key holds nCT in its number and CTE_ID (cCT) in its code; dhEmi and the programmed hour keep their time, a
	 * missing CEP stays unset, and a second CT-e without tomador does not stop the lote.
	 */
	@Test
	void loteAutorizaOCTeEGuardaOProtocolo() throws Exception {
		insereCTe();
		Timestamp hora = Timestamp.valueOf(LocalDate.now().atTime(18, 36));
		// The UPDATE has no WHERE, but it runs before the second CT-e exists, so it only changes
		// CTE_ID 1.
		atualiza("UPDATE CTes SET CTedhEmi = ?, CTetpPer = '2', CTedtProg = ?, CTetpHor = '2', CTeExpedCNPJCPF = ?, CTeExpedCidade = ?",
				hora, hora, "22333444000105", "CAMPINAS");
		insereCTe();
		atualiza("UPDATE CTes SET CTetoma = NULL WHERE CTE_ID = 2");
		Integer lote = manager.defineLoteCte();
		// get(0) is expected to be CTE_ID 1, the row whose times were set above.
		TCTe.InfCte cte = manager.readCTesFromDb(DFeUtils.readLote(lote, manager.dataSource, manager.dbConstraint)).get(0).getInfCte();
		assertEquals("18:36", cte.getIde().getDhEmi().substring(11, 16));
		assertEquals("18:36:00", cte.getCompl().getEntrega().getComHora().getHProg());
		// insereCTe gives the remetente no CEP, and the expedidor gets only a document and a city,
		// so both CEPs must stay null.
		assertNull(cte.getRem().getEnderReme().getCEP());
		assertNull(cte.getExped().getEnderExped().getCEP());
		// A null return means the lote was sent and processed without an error message.
		assertNull(manager.enviaLoteCte(lote));

		String chave = valor("SELECT CTechCTe FROM CTes WHERE CTE_ID = 1");
		// In the 44-digit key, positions 25 to 34 hold the 9-digit nCT (7 gives 000000007);
		// position 34 holds tpEmis, and 35 to 43 hold the 8-digit cCT, here CTE_ID 1.
		assertEquals("000000007", chave.substring(25, 34));
		assertEquals("00000001", chave.substring(35, 43));
		// valor joins the columns with a space: status C with cStat 100 for the CT-e, and status B
		// with cStat 104 for the lote.
		assertEquals("C 100", valor("SELECT CTESTATUS, CTecStat FROM CTes"));
		assertTrue(valor("SELECT CTenProt FROM CTes").matches("[0-9]{15}"));
		assertEquals("B 104", valor("SELECT NltStatus, NltCStat FROM NFesLotes"));
	}

	@Test
	void cteEnviadoDeNovoERecusadoPorDuplicidade() throws Exception {
		insereCTe();
		manager.enviaLoteCte();
		atualiza("UPDATE CTes SET CTESTATUS = ?", "P");
		manager.enviaLoteCte();
		assertEquals("R 204", valor("SELECT CTESTATUS, CTecStat FROM CTes"));
	}

	@Test
	void reciboQueASefazNaoConheceRecusaOLote() throws Exception {
		insereCTe();
		manager.enviaLoteCte();
		StandIns.sefaz();
		assertNull(manager.consLoteCte(1));
		assertEquals("R 106", valor("SELECT NltStatus, NltCStat FROM NFesLotes"));
	}

	@Test
	void eventoCancelaOCTeAutorizado() throws Exception {
		autorizaEPedeCancelamento();
		assertNull(manager.enviaEventoCTe());
		assertEquals("C 135", valor("SELECT NEStatusEnvio, NEStatus FROM NFesEventos"));
		assertTrue(valor("SELECT NEProtocolo FROM NFesEventos").matches("[0-9]{15}"));
		// Lote 1 went to the authorisation, so the event's lote is NFesLote_ID 2.
		assertEquals("B", valor("SELECT NltStatus FROM NFesLotes WHERE NFesLote_ID = 2"));
	}

	@Test
	void cancelamentoComOutroProtocoloERecusado() throws Exception {
		autorizaEPedeCancelamento();
		atualiza("UPDATE CTes SET CTenProt = ?", "135000000000001");
		manager.enviaEventoCTe();
		assertEquals("R 222", valor("SELECT NEStatusEnvio, NEStatus FROM NFesEventos"));
	}

	/** Two cartas de correção of an authorised CT-e in one lote, event 3.00, each with the row's grupo, campo and valor. */
	@Test
	void cartaDeCorrecaoComOsValoresDaLinha() throws Exception {
		autoriza();
		// Sequence numbers 1 and 2 put two cartas de correção for the same CT-e into one lote.
		for (int nSeqEvento = 1; nSeqEvento <= 2; nSeqEvento++)
			insere("NFesEventos", "NECTeID", 1, "NETipoEvento", "110110", "NENumSeqEvento", nSeqEvento, "NEDataEvento",
					new Timestamp(System.currentTimeMillis()), "NEGrupoAlterado", "ide", "NECampoAlterado", "natOp", "NEValorAlterado",
					"PRESTACAO DE SERVICO", "NEStatusEnvio", "P");
		assertNull(manager.enviaEventoCTe());
		assertEquals("C 135", valor("SELECT NEStatusEnvio, NEStatus FROM NFesEventos WHERE NENumSeqEvento = 1"));
		assertEquals("C 135", valor("SELECT NEStatusEnvio, NEStatus FROM NFesEventos WHERE NENumSeqEvento = 2"));
		// The request text is passed as the failure message, so a mismatch shows the whole SOAP
		// body.
		String pedido = Files.readString(Path.of("target/lastSoapRequest.xml"));
		assertTrue(pedido.contains("<grupoAlterado>ide</grupoAlterado><campoAlterado>natOp</campoAlterado>"
				+ "<valorAlterado>PRESTACAO DE SERVICO</valorAlterado>"), pedido);
		assertTrue(pedido.contains("versao=\"3.00\"") && pedido.contains("versaoEvento=\"3.00\""), pedido);
	}

	/** The same range again: the stand-in already holds it (256). */
	@Test
	void inutilizacaoHomologadaEDepoisRecusada() throws Exception {
		insere("NFesInutilizacaos", "NINTAno", 26, "NINTModeloNF", "57", "NINTSerieNF", "1", "NINTNumeroInicial", 10,
				"NINTNumeroFinal", 20, "NINTJustificativa", "NUMERACAO PULADA POR FALHA DO SISTEMA", "NINTStatus", "P");
		assertEquals("102 - Inutilização de número homologado", manager.enviaInutilizacaoCTe());
		assertEquals("C 102", valor("SELECT NINTStatus, NINTCStat FROM NFesInutilizacaos"));
		assertTrue(valor("SELECT NINTnProt FROM NFesInutilizacaos").matches("[0-9]{15}"));

		// Back to P so that sending by id 1 repeats the same year, model, series and range 10 to
		// 20.
		atualiza("UPDATE NFesInutilizacaos SET NINTStatus = ?", "P");
		manager.enviaInutilizacaoCTe(1);
		assertEquals("R 256", valor("SELECT NINTStatus, NINTCStat FROM NFesInutilizacaos"));
	}

	/** A CT-e authorised by the lote job, the columns the event join reads, and its cancelamento pending. */
	void autorizaEPedeCancelamento() throws Exception {
		autoriza();
		insere("NFesEventos", "NECTeID", 1, "NETipoEvento", "110111", "NENumSeqEvento", 1, "NEDataEvento",
				new Timestamp(System.currentTimeMillis()), "NExJustificativa", "CANCELAMENTO POR ERRO DE DIGITACAO", "NEStatusEnvio", "P");
	}

	void autoriza() throws Exception {
		insereCTe();
		manager.enviaLoteCte();
		// These columns are set only after authorisation, since the event join reads them.
		atualiza("UPDATE CTes SET tpAmb = ?, cUF = ?", "2", "35");
	}

	/** A pending road CT-e, number 7, of the stand-in's company: what CTeFactory reads for one. */
	void insereCTe() throws SQLException {
		insere("CTes", "CTESTATUS", "P", "CTecfop", "5353", "CTenatOp", "PRESTACAO DE SERVICO DE TRANSPORTE", "CTemod", "57",
				"CTeserie", "1", "CTenct", "7", "CTedhEmi", new Timestamp(System.currentTimeMillis()), "CTetpImp", "1", "CTetpEmis", "1",
				"CTetpCTe", "0", "CTecMunEnv", "3550308", "CTexMunEnv", "SAO PAULO", "CTeufEnv", "SP", "CTemodal", "01", "CTetpServ", "0",
				"CTecMunIni", "3550308", "CTexMunIni", "SAO PAULO", "CTeufIni", "SP", "CTecMunFim", "3509502", "CTexMunFim", "CAMPINAS",
				"CTeufFim", "SP", "CTeretira", "1", "CTeindIEToma", "1", "CTetoma", "0",
				"CTeEmitcnpj", "12345678000195", "CTeemitie", "111111111111", "CTeEmitRazSocial", "EMPRESA TESTE LTDA",
				"CTeEmitLogradouro", "RUA UM", "CTeEmitNumero", "1", "CTeEmitBairro", "CENTRO", "CTeEmitCodIBGECidade", "3550308",
				"CTeEmitCidade", "SAO PAULO", "CTeEmitUF", "SP", "CTeEmitCep", "01001000",
				"CTeRemCNPJCPF", "11222333000181", "CTeRemRazSocial", "REMETENTE LTDA", "CTeDestCNPJCPF", "44555666000172",
				"CTeDestRazSocial", "DESTINATARIO LTDA", "CTevTPrest", "100.00", "CTevRec", "100.00", "CTeCST", "00", "CTevBC", "100.00",
				"CTepICMS", "12.00", "CTevICMS", "12.00", "CTevCarga", "5000.00", "CTeproPred", "MERCADORIAS", "CTeRNTRC", "12345678");
	}

	/** The row-making helper: INSERT INTO tabela of the given column/value pairs. */
	void insere(String tabela, Object... colunasEValores) throws SQLException {
		// The array alternates column names and values, so it must have an even length; values sit
		// at odd indexes and bind to placeholder i/2+1, so i=1 goes to 1 and i=3 goes to 2.
		StringJoiner colunas = new StringJoiner(", "), marcas = new StringJoiner(", ");
		for (int i = 0; i < colunasEValores.length; i += 2) {
			colunas.add((String) colunasEValores[i]);
			marcas.add("?");
		}
		// Table and column names are joined into the SQL text; only the values go through
		// placeholders.
		try (PreparedStatement ps = banco.prepareStatement("INSERT INTO " + tabela + " (" + colunas + ") VALUES (" + marcas + ")")) {
			for (int i = 1; i < colunasEValores.length; i += 2) {
				ps.setObject(i / 2 + 1, colunasEValores[i]);
			}
			ps.executeUpdate();
		}
	}

	void atualiza(String sql, Object... valores) throws SQLException {
		try (PreparedStatement ps = banco.prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++) {
				ps.setObject(i + 1, valores[i]);
			}
			ps.executeUpdate();
		}
	}

	/** The first row's columns, joined by spaces. */
	String valor(String sql) throws SQLException {
		// Reads only the first row; String.valueOf turns a SQL NULL into the word null inside the
		// joined text.
		try (PreparedStatement ps = banco.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			StringJoiner colunas = new StringJoiner(" ");
			rs.next();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				colunas.add(String.valueOf(rs.getObject(i)));
			}
			return colunas.toString();
		}
	}
}
