/*
 * Runs one lote through Principal in desktop mode. The database is filled and filial 1 set up in
 * web mode, then an ERP SysConexao for the same URL is activated and made current. Web mode is
 * switched off and Principal's own connection cleared, so enviaLote and consLote must reach the
 * database through SysConexao.
 */
package com.quadelor.nfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.quadelor.StandIns;
import com.quadelor.jbusiness.sys.SysConexao;

/** Principal in desktop mode (the ERP's): every statement through SysConexao; headless, so a dialog would throw. */
class PrincipalDesktopTest {

	@TempDir
	static Path xml;
	static Connection c;

	@BeforeAll
	static void standIns() throws Exception {
		System.setProperty("java.awt.headless", "true");
		StandIns.sefaz();
		String url = StandIns.novoBanco();
		c = LinhasNFe.banco(url, xml);
		LinhasNFe.principalWeb(c); // filial 1 as the README's web part leaves it
		System.setProperty("erp.conexao.teste.url", url);
		SysConexao erp = SysConexao.getSysConexao("teste");
		assertTrue(erp.ativaConexao());
		SysConexao.setSysConexao(erp);
		Principal.setIsWeb(false);
		Principal.setConexao(null);
	}

	@Test
	void loteEnviadoPelaConexaoDoErp() throws Exception {
		assertTrue(Principal.gravarPwd(StandIns.PFX_SENHA, "Certificado", null, false)); // with the ERP's cipher
		Principal.setSenhaCertDigitalEmpresa(null);
		assertTrue(Principal.inicializa(1));
		int lote = LinhasNFe.lote(c, null), nf = LinhasNFe.nota(c, lote);
		assertTrue(Principal.enviaLote(lote));
		assertTrue(Principal.consLote(lote));
		// Joining Dados turns the nota's processed status into its code, which must be 100 once
		// consLote has stored the answer.
		assertEquals("100", LinhasNFe.valor(c, "SELECT DadCodigo FROM Dados, NFs WHERE Dado_ID=NFStatusProcessadoID AND NF_ID=?", nf));
	}

	@AfterAll
	static void web() {
		// Principal's settings are static and outlive this class, so web mode is restored for the
		// test classes that run after it.
		Principal.setIsWeb(true);
	}
}
