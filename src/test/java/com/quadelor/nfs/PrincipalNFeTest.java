/*
 * Runs Principal's NF-e jobs against one database filled once for the whole class: BeforeAll
 * creates the rows and stores filial 1's password, and BeforeEach re-initialises filial 1 before
 * every test. Tests add their own lotes and notas to the shared tables and read results back by
 * the ids they get, through valor and the messages Principal gathers. Principal's state is static,
 * so a test that changes the filial, the nota or the model carries that into the next test unless
 * it resets it.
 */
package com.quadelor.nfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.consulta.situacao.TRetConsSitNFe;

/** Principal's NF-e jobs P0-P5 in web mode, called as the README's example calls them, against the stand-ins. */
class PrincipalNFeTest {

	/**
	 * One temporary directory for the class serves as both the XML save path and the return path
	 * of every filial created here.
	 */
	@TempDir
	static Path xml;
	static Connection c;

	@BeforeAll
	static void standIns() throws Exception {
		StandIns.sefaz();
		c = LinhasNFe.banco(StandIns.novoBanco(), xml);
		LinhasNFe.principalWeb(c);
	}

	@BeforeEach
	void filial1() throws Exception {
		assertTrue(LinhasNFe.filial1());
	}

	@Test
	void filialInicializadaDoBanco() throws Exception { // P0
		int filial = LinhasNFe.filial(c, xml, "proxy.local");
		Principal.setFilialID(filial);
		assertTrue(msg().contains("Senha não encontrada."), msg()); // filial 1's password is not kept
		// Both passwords are stored before inicializa(filial), which then reads the certificate
		// one back, as getSenhaCertDigitalEmpresa shows.
		assertTrue(Principal.gravarPwd(StandIns.PFX_SENHA, "Certificado", null, false));
		// The proxy password goes to the FiProxyPwd column and comes back through getPwdProxy
		// below.
		assertTrue(Principal.gravarPwd("segredo", "Proxy", "FiProxyPwd", false));
		assertTrue(Principal.inicializa(filial));
		assertEquals(List.of(filial, StandIns.PFX_SENHA, "2", "SP", "12345678000195", xml.toString()),
				List.of(Principal.getFilialID(), Principal.getSenhaCertDigitalEmpresa(), Principal.getAmbiente(), Principal.getUfSefaz(),
						Principal.getCnpjEmitente(), Principal.getPathArquivosXmlRetorno()));
		assertTrue(Principal.setProxy(filial));
		assertEquals(List.of("proxy.local", "3128", "usuario", "segredo"),
				List.of(Principal.getServidorProxy(), Principal.getPortaProxy(), Principal.getUserProxy(), Principal.getPwdProxy()));
		// Clearing with filial 1, which has no proxy, makes setProxy2 fill the four values itself
		// instead of leaving the earlier ones in place.
		Principal.setProxy(1);
		assertTrue(new Principal().setProxy2(filial)); // the same through the row's array
		assertEquals(List.of("proxy.local", "3128", "usuario", "segredo"),
				List.of(Principal.getServidorProxy(), Principal.getPortaProxy(), Principal.getUserProxy(), Principal.getPwdProxy()));
		Principal.setProxy(1); // none: the requests go straight to the SEFAZ again
		assertNull(Principal.getServidorProxy());
	}

	@Test
	void notaMontadaDasTabelas() throws Exception { // P1
		int nf = LinhasNFe.nota(c, LinhasNFe.lote(c, null));
		// The delivery time equals the emission time, so dhSaiEnt must format the same as dhEmi.
		LinhasNFe.executa(c, "UPDATE NFs SET NFDataEntrega=NFDataEmissao WHERE NF_ID=?", nf);
		LinhasNFe.executa(c, "UPDATE NFsItems SET NFsItemCSTPIS='05', NFsItemCSTCOFINS='05' WHERE NFsItemNFID=?", nf);
		LinhasNFe.executa(c, "INSERT INTO NFsDuplicatas (NFsDNFID, NFsDValor, NFsDFormaPagto) VALUES (?, 10, '03')", nf); // card
		Principal.setNFID(nf);
		TNFe nfe = Principal.getNFe(true);
		TNFe.InfNFe inf = nfe.getInfNFe();
		String dh = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(valor("SELECT NFDataEmissao FROM NFs WHERE NF_ID=?", nf));
		assertEquals(List.of(dh, dh), List.of(inf.getIde().getDhEmi(), inf.getIde().getDhSaiEnt())); // the row's time
		Principal.setServico(Principal.Servico.NFEAUTORIZACAO);
		// Whitespace between tags is removed so the contains checks do not depend on indentation.
		String xmlNFe = Principal.marshalObjectToXml(nfe).replaceAll(">\\s+<", "><");
		assertTrue(xmlNFe.contains("<PISNT><CST>05</CST></PISNT>") && xmlNFe.contains("<COFINSNT><CST>05</CST></COFINSNT>"), xmlNFe + msg());
		assertNull(inf.getPag().getDetPag().get(0).getCard().getTpIntegra()); // none in the row
		// Drops the Id's three-character prefix, leaving the 44-digit access key.
		String chave = inf.getId().substring(3);
		String aamm = new SimpleDateFormat("yyMM").format(new Date());
		// Both the number and the numeric code come from NF_ID, because nota sets NFNumNota to it;
		// for NF_ID 7 the tail reads 001, 000000007, 1, 00000007, then the check digit of the
		// first 43 digits.
		assertEquals("35" + aamm + "12345678000195" + "55" + "001" + String.format("%09d", nf) + "1" + String.format("%08d", nf)
				+ Principal.calcDv(chave.substring(0, 43)), chave);
		assertEquals(chave, valor("SELECT NFchNFe FROM NFs WHERE NF_ID=?", nf));
		int st = LinhasNFe.nota(c, LinhasNFe.lote(c, null)); // an item of the ICMSST group without its ST values
		LinhasNFe.executa(c, "UPDATE NFsItems SET NFsItemCST='0??' WHERE NFsItemNFID=?", st);
		Principal.setNFID(st);
		// With the item's CST replaced, getNFe returns null and leaves the reason in the messages.
		assertNull(Principal.getNFe(true));
		assertTrue(msg().contains("retido, não informado. (icms st cst=??)"), msg());
	}

	@Test
	void referenciaSemGrupoENFCeNormal() throws Exception { // P1: a reference of type 2 is refused; NFC-e of emission type 1
		int ref = LinhasNFe.nota(c, LinhasNFe.lote(c, null)), nf = LinhasNFe.nota(c, LinhasNFe.lote(c, null));
		LinhasNFe.executa(c, "INSERT INTO NFsReferenciadas (NFsRefNFID, NFsRefNFReferenciadaID, NFsReferenciada) VALUES (?, ?, '2')", nf, ref);
		Principal.setNFID(nf);
		Principal.getNFe(true);
		assertTrue(msg().contains("tipo NF referenciada inválido"), msg());
		// The referenced nota is then turned into model 65 and built on its own.
		LinhasNFe.executa(c, "UPDATE NFs SET NFModeloNota='65' WHERE NF_ID=?", ref);
		Principal.setNFID(ref);
		try {
			assertEquals("1", Principal.getNFe(true).getInfNFe().getIde().getTpEmis(), msg());
		} finally {
			// Runs even when the assertion fails, setting Principal's model back to 55 for later
			// tests.
			Principal.setModeloNota("55");
		}
	}

	@Test
	void digitoVerificadorModulo11() {
		assertEquals("9", Principal.calcDv("3526121234567800019555001000000001100000001"));
		// With weight 2 on the rightmost digit, as in the key's modulo 11 rule, the sum is 6 times
		// 2 = 12, and 12 mod 11 = 1.
		assertEquals("0", Principal.calcDv("0".repeat(42) + "6")); // remainder 1 gives 0
	}

	@Test
	void loteEnviadoEProtocoloGravado() throws Exception { // P2, P3
		int lote = LinhasNFe.lote(c, null), nf = LinhasNFe.nota(c, lote), nf2 = LinhasNFe.nota(c, lote);
		assertTrue(Principal.enviaLote(lote), msg());
		for (int nota : new int[] { nf, nf2 }) // each signed NF-e in its own file
			assertTrue(Files.exists(xml.resolve(valor("SELECT NFchNFe FROM NFs WHERE NF_ID=?", nota) + "-nfe.xml")));
		// The lote's status code is 103 after sending and 104 once consLote has read the answer.
		assertEquals("103", valor("SELECT DadCodigo FROM Dados, NFesLotes WHERE Dado_ID=NltStatuID AND NFesLote_ID=?", lote));
		assertTrue(Principal.consLote(lote), msg());
		assertEquals("104", valor("SELECT DadCodigo FROM Dados, NFesLotes WHERE Dado_ID=NltStatuID AND NFesLote_ID=?", lote));
		assertAutorizada(nf);
		assertAutorizada(nf2);
	}

	@Test
	void notaEmXmlDesconhecidaAteSerEnviada() throws Exception { // P2 from a TEnviNFe and from XML; P4: 217
		int lote = LinhasNFe.lote(c, null), nf = LinhasNFe.nota(c, lote);
		Principal.setLoteID(lote);
		Principal.setServico(Principal.Servico.NFEAUTORIZACAO);
		// The nota is taken from getEnviNFe for the lote set above and marshalled to the text that
		// enviaLote(lote, nfe) sends below.
		String nfe = Principal.marshalObjectToXml(Principal.getEnviNFe().getNFe().get(0)); // the nota as the host holds it
		TRetConsSitNFe situacao = Principal.consSituacaoNFe(nf);
		// Before sending, the query answers 217 with no protocol, and no cancellation file can be
		// made for the nota.
		assertEquals("217", situacao.getCStat());
		assertNull(situacao.getProtNFe());
		assertFalse(Principal.geraArquivoCancNFe(nf));
		assertTrue(Principal.enviaLote(lote, nfe), msg());
		assertTrue(Principal.consLote(lote), msg());
		assertAutorizada(nf);
		assertEquals("100", Principal.consSituacaoNFe(nf).getCStat());
	}

	@Test
	void situacaoConsultadaEGravada() throws Exception { // P4
		int nf = LinhasNFe.autorizada(c);
		// Clearing the protocol and status leaves setRetConsSituacaoNFe as the only way they come
		// back.
		LinhasNFe.executa(c, "UPDATE NFs SET NFnProt=NULL, NFStatusProcessadoID=NULL WHERE NF_ID=?", nf);
		TRetConsSitNFe situacao = Principal.consSituacaoNFe(nf);
		assertEquals("100", situacao.getCStat());
		assertTrue(Principal.setRetConsSituacaoNFe(situacao), msg());
		assertEquals(situacao.getProtNFe().getInfProt().getNProt(), valor("SELECT NFnProt FROM NFs WHERE NF_ID=?", nf).toString());
		assertAutorizada(nf);
	}

	@Test
	void procNFeEArquivoDoCancelamento() throws Exception { // P5
		int nf = LinhasNFe.autorizada(c);
		TProtNFe protocolo = Principal.consSituacaoNFe(nf).getProtNFe();
		Path procNFe = xml.resolve(protocolo.getInfProt().getNProt() + "-procNFe.xml");
		// The file written at authorisation is deleted, so the check below sees only the one
		// geraProcNFe writes.
		Files.delete(procNFe);
		Principal.setNFID(nf);
		assertTrue(Principal.geraProcNFe(protocolo), msg());
		assertTrue(Files.readString(procNFe).contains("<nProt>" + protocolo.getInfProt().getNProt() + "</nProt>"));
		// COUNT(*) comes back as a Long; two Arquivos rows carry the nota's -nfe.xml name after
		// geraProcNFe has run again.
		assertEquals(2L, valor("SELECT COUNT(*) FROM Arquivos WHERE ArqNFID=? AND Arquivo=?", nf,
				protocolo.getInfProt().getChNFe() + "-nfe.xml"));

		int cancelamento = LinhasNFe.lote(c, "110111");
		LinhasNFe.cancelamento(c, nf, cancelamento);
		assertTrue(Principal.enviaEvento(cancelamento), msg());
		assertTrue(Principal.geraArquivoCancNFe(nf), msg());
		assertTrue(Files.exists(xml.resolve(valor("SELECT NEProtocolo FROM NFesEventos WHERE NENFID=?", nf) + "-procCancNFe.xml")));
	}

	@Test
	void duplicidadeGuardaOProtocoloDaPrimeira() throws Exception { // 204
		int nf = LinhasNFe.autorizada(c), lote = LinhasNFe.lote(c, null);
		Object nProt = valor("SELECT NFnProt FROM NFs WHERE NF_ID=?", nf);
		// the answer got lost: the nota goes again in another lote
		LinhasNFe.executa(c, "UPDATE NFs SET NFnProt=NULL, NFStatusProcessadoID=NULL, NFNFesLoteID=? WHERE NF_ID=?", lote, nf);
		assertTrue(Principal.enviaLote(lote), msg());
		assertTrue(Principal.consLote(lote), msg());
		// consLote still returns true though the resend is rejected with 204, and NFnProt, cleared
		// above, again holds the first protocol.
		assertTrue(msg().contains("erro=204: Rejeição: Duplicidade"), msg());
		assertEquals(nProt, valor("SELECT NFnProt FROM NFs WHERE NF_ID=?", nf));
		assertAutorizada(nf);
	}

	@Test
	void senhaErradaDoCertificado() throws Exception {
		int filial = LinhasNFe.filial(c, xml, null);
		Principal.setFilialID(filial);
		assertTrue(Principal.gravarPwd("errada", "Certificado", null, false));
		// inicializa accepts the wrong password; the failure shows only when enviaLote needs the
		// certificate, and no receipt is then stored for the lote.
		assertTrue(Principal.inicializa(filial));
		int lote = LinhasNFe.lote(c, null);
		LinhasNFe.nota(c, lote);
		assertFalse(Principal.enviaLote(lote));
		assertTrue(msg().contains("verifique a sua senha"), msg());
		assertNull(valor("SELECT NltnRec FROM NFesLotes WHERE NFesLote_ID=?", lote));
	}

	/** Status 100 and protocol stored, procNFe file and Arquivos row written. */
	private static void assertAutorizada(int nf) throws Exception {
		assertEquals("100", valor("SELECT DadCodigo FROM Dados, NFs WHERE Dado_ID=NFStatusProcessadoID AND NF_ID=?", nf));
		assertTrue(Files.exists(xml.resolve(valor("SELECT NFnProt FROM NFs WHERE NF_ID=?", nf) + "-procNFe.xml")));
		// MAX(Arquivo) must equal the -nfe.xml name, so no other file name of the nota may sort
		// above it.
		assertEquals(valor("SELECT NFchNFe FROM NFs WHERE NF_ID=?", nf) + "-nfe.xml", valor("SELECT MAX(Arquivo) FROM Arquivos WHERE ArqNFID=?", nf));
	}

	private static Object valor(String sql, Object... valores) throws Exception {
		return LinhasNFe.valor(c, sql, valores);
	}

	private static String msg() {
		// Principal gathers its messages for the web; the assertions print them to explain a
		// failure.
		return Principal.getMsgToWeb().toString();
	}
}
