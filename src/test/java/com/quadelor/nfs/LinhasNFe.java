package com.quadelor.nfs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.quadelor.StandIns;

/**
 * The ERP rows the Principal NF-e tests stand on (a fresh stand-in database): the NF-e status codes, the
 * company and its filials in SP (homologation), notas of one item in lotes, and cancellation events; and
 * Principal set up on them in web mode.
 */
final class LinhasNFe {

	private LinhasNFe() {
	}

	/** The new database of url with the status codes, the company and filial 1 (no password stored), files in xml. */
	static Connection banco(String url, Path xml) throws SQLException {
		// The connection stays open and belongs to the caller.
		Connection c = DriverManager.getConnection(url);
		// In a new database this row gets id 1, which the Dados rows reference.
		executa(c, "INSERT INTO DadosTipos (DadosTipo) VALUES ('Status NFe')");
		// The status codes the tests' results are looked up by, each with its description.
		for (String cStat : new String[] { "100", "101", "103", "104", "128", "135", "204", "217" })
			executa(c, "INSERT INTO Dados (DadDadosTipoID, DadCodigo, Dado) VALUES (1, ?, ?)", cStat, "cStat " + cStat);
		executa(c, "INSERT INTO Empresas (EmpCGC, EmpIE, EmpRazSocial, EmpLogradouro, EmpNumero, EmpBairro, EmpCidade, EmpUF, EmpCep)"
				+ " VALUES ('12345678000195', '111111111111', 'EMPRESA TESTE LTDA', 'RUA A', '1', 'CENTRO', 'SAO PAULO', 'SP', '01001000')");
		// The model row gets id 1, which each item's NFsItemModeloID references.
		executa(c, "INSERT INTO Modelos (EAN13) VALUES (NULL)");
		// Filial 1, without a proxy.
		filial(c, xml, null);
		return c;
	}

	/** A filial of the company, with a proxy (port 3128, user "usuario") when proxy is not null: its id. */
	static int filial(Connection c, Path xml, String proxy) throws SQLException {
		// Company 1 is the row banco inserts; the same xml directory serves both for writing files
		// and for the returned XML.
		executa(c, "INSERT INTO Filials (FiEmpresaID, FiUF, FiUFSefaz, FiNFeTpEmissao, FiNFeTpImpressao, FiNFeCodRegimeTributario,"
				+ " FiArqCertDigitalEmpresa, FiPathToGravarArqXml, FiPathArqXmlRetorno, FiProxyHost, FiProxyPorta, FiProxyUser)"
				+ " VALUES (1, 'SP', 'SP', '1', '1', '3', ?, ?, ?, ?, ?, ?)", StandIns.PFX, xml.toString(), xml.toString(), proxy,
				proxy == null ? null : 3128, proxy == null ? null : "usuario");
		// MAX reads back the new id, so this relies on no other connection inserting at the same
		// time.
		return (Integer) valor(c, "SELECT MAX(Filial_ID) FROM Filials");
	}

	/** A lote of notas (tipo null) or of events (tipo the event code): its id. */
	static int lote(Connection c, String tipo) throws SQLException {
		// A null tipo makes it a lote of notas.
		executa(c, "INSERT INTO NFesLotes (NltTipo) VALUES (?)", tipo);
		return (Integer) valor(c, "SELECT MAX(NFesLote_ID) FROM NFesLotes");
	}

	/** A nota (NF-e 55, série 1, number = its id) of one item, sale inside SP, in the lote: its id. */
	static int nota(Connection c, int lote) throws SQLException {
		executa(c, "INSERT INTO NFs (NFProcessoID, NFNFesLoteID, NFModeloNota, NFSerieNota, NFDataEmissao, NFNatOperacaoNota, NFTipoNF,"
				+ " NFIdentDestino, NFFinalidade, NFCodConsumidorFinal, NFCodPresencaComprador, NFFiCodIBGECidade, NFFiCNPJ, NFFiRazSocial,"
				+ " NFFiIE, NFFiLogradouro, NFFiNumero, NFFiBairro, NFFiCidade, NFFiUF, NFFiCep, NFCNPJCPF, NFRazSocial, NFNFeIndIEDest,"
				+ " NFLogradouro, NFNumero, NFBairro, NFCodIBGECidade, NFCidade, NFUF, NFCep, NFModFrete, NFProdutos, NFValorNota,"
				+ " NFBaseICMS, NFICMS, NFICMSDesonerado, NFBaseICMSSubst, NFICMSSubst, NFFRE, NFSeg, NFII, NFIPI, NFPIS, NFCOF, NFOD, NFValorDesc)"
				+ " VALUES (1, ?, '55', '1', CURRENT_TIMESTAMP, 'VENDA', 'S', '1', '1', '1', '1', '3550308', '12345678000195',"
				+ " 'EMPRESA TESTE LTDA', '111111111111', 'RUA A', '1', 'CENTRO', 'SAO PAULO', 'SP', '01001000', '98765432000198',"
				+ " 'NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL', '9', 'RUA B', '2', 'CENTRO', '3550308', 'SAO PAULO', 'SP',"
				+ " '01001000', '9', 10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)", lote);
		int nf = (Integer) valor(c, "SELECT MAX(NF_ID) FROM NFs");
		// The number is set after the insert, because the id is known only then.
		executa(c, "UPDATE NFs SET NFNumNota=NF_ID WHERE NF_ID=?", nf);
		executa(c, "INSERT INTO NFsItems (NFsItemNFID, NFsItemItem, NFsItemModeloID, NFsItemModelo, NFsItemNCM, NFsItemCodCFOP, NFsItemUnidade,"
				+ " NFsItemQuant, NFsItemValUnit, NFsItemTotalUnit, NFsItemIndTot, NFsItemCST, NFsItemCSTPIS, NFsItemCSTCOFINS)"
				+ " VALUES (?, 1, 1, 'PRODUTO TESTE', '84713012', '5102', 'UN', 1, 10, 10, '1', '041', '07', '07')", nf);
		return nf;
	}

	/** A nota sent and authorised (P2, P3) through Principal as set up: its id. */
	static int autorizada(Connection c) throws Exception {
		int lote = lote(c, null), nf = nota(c, lote);
		// && skips consLote when the sending fails; the message shows Principal's messages.
		assertTrue(Principal.enviaLote(lote) && Principal.consLote(lote), Principal.getMsgToWeb().toString());
		return nf;
	}

	/** The cancellation (110111) of the nota nf in the events lote. */
	static void cancelamento(Connection c, int nf, int lote) throws SQLException {
		executa(c, "INSERT INTO NFesEventos (NENFID, NENFesLoteID, NETipoEvento, NENumSeqEvento, NEDataEvento, NExJustificativa)"
				+ " VALUES (?, ?, '110111', 1, CURRENT_TIMESTAMP, 'CANCELAMENTO POR ERRO DE DIGITACAO')", nf, lote);
	}

	/** Principal in web mode on c, filial 1 initialised with the company's password stored by gravarPwd, as the README does. */
	static void principalWeb(Connection c) throws Exception {
		Principal.setIsWeb(true);
		Principal.setConexao(c);
		Principal.inicializaWeb();
		// No password in memory, so inicializa can rely only on a stored one.
		Principal.setSenhaCertDigitalEmpresa(null);
		Principal.inicializa(1); // false: no password stored yet
		Principal.gravarPwd(StandIns.PFX_SENHA, "Certificado", null, false);
		// Initialised again so that filial 1 picks up the password just stored.
		Principal.inicializa(1);
	}

	/** Each test starts from filial 1 freshly initialised, its messages cleared. */
	static boolean filial1() throws Exception {
		Principal.inicializaWeb();
		// Cleared so that each test reads the stored password instead of one left in memory.
		Principal.setSenhaCertDigitalEmpresa(null);
		return Principal.inicializa(1);
	}

	static void executa(Connection c, String sql, Object... valores) throws SQLException {
		try (PreparedStatement s = prepara(c, sql, valores)) {
			s.execute();
		}
	}

	/** The first column of the first row, or null. */
	static Object valor(Connection c, String sql, Object... valores) throws SQLException {
		// The result set closes with the statement.
		try (PreparedStatement s = prepara(c, sql, valores); ResultSet r = s.executeQuery()) {
			return r.next() ? r.getObject(1) : null;
		}
	}

	private static PreparedStatement prepara(Connection c, String sql, Object... valores) throws SQLException {
		PreparedStatement s = c.prepareStatement(sql);
		for (int i = 0; i < valores.length; i++)
			s.setObject(i + 1, valores[i]);
		return s;
	}
}
