/*
 * Runs Principal's web-mode jobs end to end against one shared database connection and one
 * temporary XML folder, both prepared once in standIns. Each test builds its own notas and lotes
 * through LinhasNFe, calls a static Principal method, and then checks three things: the boolean or
 * value returned, the rows written to the NFe tables and Dados, and the files written into the
 * folder. No test removes its rows or files, so they remain for later tests. Before every test,
 * LinhasNFe.filial1() must succeed.
 */
package com.quadelor.nfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.quadelor.StandIns;
import com.quadelor.nfs.nfe.NFeServicos;

import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.consulta.dfe.RetDistDFeInt;

/** Principal's jobs P6-P11 and P13 in web mode, called as the README's example calls them, against the stand-ins. */
class PrincipalServicosTest {

	/**
	 * Used both as the CNPJ asked about in consCadastro and as the interested party in
	 * getRetDistDFeInt.
	 */
	static final String CNPJ = "12345678000195"; // the company's, the stand-in certificate's

	@TempDir
	static Path xml;
	/**
	 * One connection shared by every test, so rows written in one test stay visible to the others.
	 */
	static Connection c;

	@BeforeAll
	static void standIns() throws Exception {
		StandIns.sefaz();
		c = LinhasNFe.banco(StandIns.novoBanco(), xml);
		// Gives Dados a row with code '102', which faixaInutilizadaUmaVez later reads back through
		// NINTStatuID after the first inutilização succeeds.
		LinhasNFe.executa(c, "INSERT INTO Dados (DadDadosTipoID, DadCodigo, Dado) VALUES (1, '102', 'cStat 102')");
		// Comes after the Dados row exists; from here on, Principal's messages are read through
		// getMsgToWeb() by msg().
		LinhasNFe.principalWeb(c);
	}

	@BeforeEach
	void filial1() throws Exception {
		// A test runs only if selecting filial 1 succeeds.
		assertTrue(LinhasNFe.filial1());
	}

	/**
	 * For each of three event types, a lote with one NFesEventos row is sent. The lot file must
	 * show where it went, the lote, ocorrência and event must end with codes 128, 135 and 135, and
	 * the protocol's procEvento file must exist. The same is then checked for a carta kept in
	 * NFesCartasCorrecaos.
	 */
	@Test
	void eventosRegistradosComProtocolo() throws Exception { // P6: CC-e in either table, manifestação and EPEC at the AN (91)
		// seq grows across the loop and is reused for the older carta, so this nota's events get
		// 1, 2, 3 and then 4.
		int nf = LinhasNFe.autorizada(c), seq = 1;
		// The recipient's CNPJ is stored formatted, and the lot XML must carry it as
		// 98765432000198.
		LinhasNFe.executa(c, "UPDATE NFs SET NFCNPJCPF='98.765.432/0001-98' WHERE NF_ID=?", nf); // EPEC's dest: digits only
		for (String tipo : List.of("110110", "210200", "110140")) {
			int lote = LinhasNFe.lote(c, tipo);
			evento(nf, lote, tipo, seq++);
			assertTrue(Principal.enviaEvento(lote), msg());
			String enviado = Files.readString(xml.resolve(lote + "-envEvento" + tipo + "-lot.xml"));
			// Worked cases: 110110 expects [false, false], 210200 expects [true, false], and
			// 110140 expects [true, true].
			assertEquals(List.of(!tipo.equals("110110"), tipo.equals("110140")),
					List.of(enviado.contains("<cOrgao>91</cOrgao>"), enviado.contains("<CNPJ>98765432000198</CNPJ>")));
			// The lote holds a Dados id as its status, and the join turns it back into the
			// DadCodigo text.
			assertEquals("128", valor("SELECT DadCodigo FROM Dados, NFesLotes WHERE Dado_ID=NltStatuID AND NFesLote_ID=?", lote));
			assertEquals(135, valor("SELECT NFOStatuID FROM NFesOcorrencias WHERE NFONFesLoteID=?", lote));
			assertEquals(135, valor("SELECT NEStatus FROM NFesEventos WHERE NENFesLoteID=?", lote));
			// The protocol saved on the event names the procEvento file that assertProcEvento
			// checks.
			assertProcEvento(nf, valor("SELECT NEProtocolo FROM NFesEventos WHERE NENFesLoteID=?", lote), tipo);
		}
		// Lote type 'C' gets its row in NFesCartasCorrecaos instead of NFesEventos; seq is 4 here.
		int lote = LinhasNFe.lote(c, "C"); // the older table of cartas de correção
		LinhasNFe.executa(c, "INSERT INTO NFesCartasCorrecaos (NCCNFID, NCCNFesLoteID, NCCDataEvento, NCCxCorrecao, NCCNumSeqEvento)"
				+ " VALUES (?, ?, CURRENT_TIMESTAMP, 'ONDE SE LE RUA B LEIA-SE RUA C', ?)", nf, lote, seq);
		assertTrue(Principal.enviaEvento(lote), msg());
		assertEquals(135, valor("SELECT NCCStatus FROM NFesCartasCorrecaos WHERE NCCNFesLoteID=?", lote));
		// The older carta's file is named with tipo 110110, like a CC-e kept in NFesEventos.
		assertProcEvento(nf, valor("SELECT NCCProtocolo FROM NFesCartasCorrecaos WHERE NCCNFesLoteID=?", lote), "110110");
	}

	/**
	 * The cancellation lote is accepted once and refused with 'já processado' the second time. The
	 * cancelled nota's CC-e is refused with 218 and keeps no protocol, while the other nota in the
	 * same lote is still registered.
	 */
	@Test
	void eventoRecusadoFicaSemProtocolo() throws Exception { // 218: CC-e of a cancelled NF-e; a processed lote is not sent again
		int nf = LinhasNFe.autorizada(c), outra = LinhasNFe.autorizada(c), cancelamento = LinhasNFe.lote(c, "110111"),
				carta = LinhasNFe.lote(c, "110110");
		LinhasNFe.cancelamento(c, nf, cancelamento);
		assertTrue(Principal.enviaEvento(cancelamento), msg());
		assertFalse(Principal.enviaEvento(cancelamento));
		assertTrue(msg().contains("já processado"), msg());
		evento(nf, carta, "110110", 1);
		evento(outra, carta, "110110", 1); // registered after the refused one: the lote still answers false
		// Returns false because one event of the lote was refused, even though the other got 135.
		assertFalse(Principal.enviaEvento(carta));
		assertTrue(msg().contains("erro=218"), msg());
		assertEquals(218, valor("SELECT NEStatus FROM NFesEventos WHERE NENFesLoteID=? AND NENFID=?", carta, nf));
		// The refused event is left without NEProtocolo.
		assertNull(valor("SELECT NEProtocolo FROM NFesEventos WHERE NENFesLoteID=? AND NENFID=?", carta, nf));
		assertEquals(135, valor("SELECT NEStatus FROM NFesEventos WHERE NENFesLoteID=? AND NENFID=?", carta, outra));
	}

	/**
	 * Inserts the same range, 10 to 20 of model 55 série 2, twice and sends each row. The first
	 * send succeeds with Dados code '102' and a protocol; the second fails with 256 and leaves
	 * both empty.
	 */
	@Test
	void faixaInutilizadaUmaVez() throws Exception { // P7; 256 for the same range again
		// The two-digit year of the current date, from the pattern "yy", stored as NINTAno.
		Integer ano = Integer.valueOf(new SimpleDateFormat("yy").format(new Date()));
		for (int vez = 1; vez <= 2; vez++) {
			LinhasNFe.executa(c, "INSERT INTO NFesInutilizacaos (NINTAno, NINTModeloNF, NINTSerieNF, NINTNumeroInicial, NINTNumeroFinal,"
					+ " NINTJustificativa) VALUES (?, '55', '2', 10, 20, 'NUMERACAO PULADA POR ERRO NO SISTEMA')", ano);
			// The highest id is taken to be the row just inserted.
			Object id = valor("SELECT MAX(NFesInutilizacao_ID) FROM NFesInutilizacaos");
			// The first pass expects true and the second expects false.
			assertEquals(vez == 1, Principal.enviaInutilizacao((Integer) id), msg());
			assertEquals(vez == 1 ? "102" : null,
					valor("SELECT DadCodigo FROM Dados, NFesInutilizacaos WHERE Dado_ID=NINTStatuID AND NFesInutilizacao_ID=?", id));
			assertEquals(vez == 1, valor("SELECT NINTnProt FROM NFesInutilizacaos WHERE NFesInutilizacao_ID=?", id) != null);
		}
		// The refusal of the second send must appear in the web message.
		assertTrue(msg().contains("256: Rejeição"), msg());
	}

	/**
	 * consStServico must succeed and leave the status code '107' in getStServico.
	 */
	@Test
	void servicoEmOperacao() { // P8
		assertTrue(Principal.consStServico());
		assertEquals("107", Principal.getStServico());
		assertTrue(msg().contains("Serviço em Operação"), msg());
	}

	/**
	 * Asks for the cadastro of the company's CNPJ in SP, of an unknown CNPJ, of a three-digit
	 * number, and of the same CNPJ in SC and RS. A found cadastro comes back as JSON text,
	 * refusals as text starting '259-Rejeição', and the invalid number as null.
	 */
	@Test
	void cadastroDoEmitenteConhecido() throws Exception { // P9; 259 for a CNPJ the SEFAZ has not seen
		LinhasNFe.autorizada(c);
		String cadastro = Principal.consCadastro("SP", CNPJ);
		// The reply is matched as JSON text on its CStat and XNome fields.
		assertTrue(cadastro.contains("\"CStat\":\"111\"") && cadastro.contains("\"XNome\":\"EMPRESA TESTE LTDA\""), cadastro);
		assertTrue(Principal.consCadastro("SP", "98765432000198").startsWith("259-Rejeição"));
		assertNull(Principal.consCadastro("SP", "123")); // neither CPF nor CNPJ: not asked
		assertTrue(Principal.consCadastro("SC", CNPJ).startsWith("259-Rejeição")); // SVRS; the filial's UF stays
		assertTrue(Principal.consCadastro("RS", CNPJ).startsWith("259-Rejeição")); // RS's cadastro host
		// Asking other states leaves Principal's own UF as SP.
		assertEquals("SP", Principal.getUfSefaz());
	}

	/**
	 * With setNFID(0) no nota is loaded, and tipo de emissão 6 makes the cadastro request fail
	 * with HTTP 404. The failure must still be recorded in NFesOcorrencias with NFONFID 0 and no
	 * chave.
	 */
	@Test
	void falhaSemNFeAnotadaNasOcorrencias() throws Exception { // a request refused before any nota was read
		LinhasNFe.executa(c, "ALTER TABLE NFesOcorrencias ADD NFesOcorrencia VARCHAR(8000)"); // the optional observation
		Principal.setNFID(0);
		assertNull(Principal.getNFe()); // no such nota
		assertTrue(Principal.setTipoEmissao("6")); // SVC-AN, which has no cadastro service: 404
		assertNull(Principal.consCadastro("SP", CNPJ));
		// The stored text must contain the HTTP status 'Not Found(404)'.
		assertTrue(valor("SELECT NFesOcorrencia FROM NFesOcorrencias WHERE NFONFID=0 AND NFOchNFe IS NULL").toString()
				.contains("Not Found(404)"));
		assertTrue(Principal.validaCertSefaz((String) null)); // no URL: nothing to check
	}

	/**
	 * Fetches an authorised nota by its chave with UF code 35 and the CNPJ, expecting cStat 138
	 * and a first docZip of schema procNFe_v4.00.xsd. Changing only the last digit gives a chave
	 * that was never authorised, and cStat 137.
	 */
	@Test
	void documentoDistribuidoPelaChave() throws Exception { // P10; 137 for a key not authorised
		String chave = (String) valor("SELECT NFchNFe FROM NFs WHERE NF_ID=?", LinhasNFe.autorizada(c));
		RetDistDFeInt dist = Principal.getRetDistDFeInt("35", chave, CNPJ);
		assertEquals("138", dist.getCStat());
		assertEquals("procNFe_v4.00.xsd", dist.getLoteDistDFeInt().getDocZip().get(0).getSchema());
		// The first 43 characters are kept and the last digit is swapped: a chave ending in 0 ends
		// in 1, any other ends in 0, so the key always differs from the stored one.
		assertEquals("137", Principal.getRetDistDFeInt("35", chave.substring(0, 43) + (chave.endsWith("0") ? "1" : "0"), CNPJ).getCStat());
	}

	@Test
	void urlsDeConsultaDaNFCe() { // P11: only PR has them
		assertNull(Principal.getUrlConsultaNFCe()); // SP; the URL cache is built as the NF-e jobs need it
		Principal.setNFCeFilialID(1);
		Principal.setUfSefaz("PR");
		try {
			assertEquals("http://www.fazenda.pr.gov.br", Principal.getUrlConsultaNFCe());
			assertEquals("www.fazenda.pr.gov.br/nfce/qrcode?", Principal.getUrlConsultaNFCeQRCode());
		} finally {
			Principal.setModeloNota("55");
		}
		NFeServicos.SefazServicos pr = new NFeServicos.SefazServicos(), am = new NFeServicos.SefazServicos();
		pr.setSefaz("PR"); // each autorizador's services keep their own sefaz, and sort by it
		am.setSefaz("AM");
		// Worked case: "PR".compareTo("AM") is positive, so pr sorts after am and the reverse
		// comparison is negative.
		assertTrue(pr.compareTo(am) > 0 && am.compareTo(pr) < 0);
	}

	@Test
	void xmlLidoEValidado() throws Exception { // P13
		int lote = LinhasNFe.lote(c, null), nf = LinhasNFe.nota(c, lote);
		assertTrue(Principal.enviaLote(lote), msg());
		String chave = (String) valor("SELECT NFchNFe FROM NFs WHERE NF_ID=?", nf);
		// Set before getObjectFromXml reads the nota.
		Principal.setServico(Principal.Servico.NFEAUTORIZACAO);
		TNFe nfe = (TNFe) Principal.getObjectFromXml(xml.resolve(chave + "-nfe.xml").toString());
		assertEquals("NFe" + chave, nfe.getInfNFe().getId());
		// The marshalled infNFe must carry versao before Id.
		assertTrue(Principal.marshalObjectToXml(nfe).contains("<infNFe versao=\"4.00\" Id=\"NFe" + chave + "\">"));
		// System.err is swapped for a buffer and restored in finally, so anything validaXml prints
		// there is caught.
		PrintStream err = System.err;
		ByteArrayOutputStream erros = new ByteArrayOutputStream();
		System.setErr(new PrintStream(erros));
		try {
			assertTrue(Principal.validaXml(Principal.Servico.NFEAUTORIZACAO, xml.resolve(lote + "-env-lot.xml").toString()));
			Path ruim = Files.writeString(xml.resolve("ruim.xml"), // without indSinc, which its XSD requires
					Files.readString(xml.resolve(lote + "-env-lot.xml")).replaceFirst("<indSinc>.</indSinc>", ""));
			assertFalse(Principal.validaXml(Principal.Servico.NFEAUTORIZACAO, ruim.toString()));
		} finally {
			System.setErr(err);
		}
		// Neither the valid file nor the broken one may write to System.err.
		assertEquals("", erros.toString());
	}

	/** The event of tipo for the nota in the lote (NFesEventos). */
	private static void evento(int nf, int lote, String tipo, int seq) throws Exception {
		// Every event gets the same correction text and the current timestamp.
		LinhasNFe.executa(c, "INSERT INTO NFesEventos (NENFID, NENFesLoteID, NETipoEvento, NENumSeqEvento, NEDataEvento, NExCorrecao)"
				+ " VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP, 'ONDE SE LE RUA B LEIA-SE RUA C')", nf, lote, tipo, seq);
	}

	/** The procEvento file of the protocol and its Arquivos row. */
	private static void assertProcEvento(int nf, Object nProt, String tipo) throws Exception {
		// The name joins protocol, '-procEvento', tipo and 'NFe.xml'; protocol P with tipo 110110
		// gives P-procEvento110110NFe.xml.
		String arquivo = nProt + "-procEvento" + tipo + "NFe.xml";
		assertTrue(Files.readString(xml.resolve(arquivo)).contains("<nProt>" + nProt + "</nProt>"));
		// Compared with 1L, since the count is expected as a Long: exactly one Arquivos row of the
		// nota names the file.
		assertEquals(1L, valor("SELECT COUNT(*) FROM Arquivos WHERE ArqNFID=? AND Arquivo=?", nf, arquivo));
	}

	/**
	 * Returns the single value of the query on the shared connection, as an Object the caller
	 * casts or compares.
	 */
	private static Object valor(String sql, Object... valores) throws Exception {
		return LinhasNFe.valor(c, sql, valores);
	}

	/**
	 * Principal's current web message as text, used both as an assertion message and to look for
	 * expected phrases.
	 */
	private static String msg() {
		return Principal.getMsgToWeb().toString();
	}
}
