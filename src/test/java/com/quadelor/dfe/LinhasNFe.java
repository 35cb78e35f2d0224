/*
 * Builds what the Manager's NF-e jobs read: an environment JSON that points Manager at a given
 * database URL and the certificate files from StandIns, and pending NF-e, event and inutilização
 * rows inserted through plain JDBC. Each database helper opens and closes its own connection from
 * the URL on every call, so no connection is shared between calls. The NF_ID that nfe returns is
 * what evento takes as nfId.
 */
package com.quadelor.dfe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import com.quadelor.StandIns;

/** The rows the Manager's NF-e jobs read, made by the tests, and the Manager as its caller creates it. */
public final class LinhasNFe {

	private LinhasNFe() {
	}

	/** Manager.createManager with an environment.json written into target/ (the 23 keys), on the database url. */
	public static Manager manager(String url) throws Exception {
		// Thirteen flags, all written as false; with the ten fixed keys above they make the 23
		// keys.
		String[] falsos = { "debugSsl", "debugCertificate", "debugReadFromDb", "debugSignedDfe", "saveSignedDFe", "bypassLocalValidation",
				"debugSoapRequest", "debugSoapResponse", "debugLoteAssinado", "debugEventosAssinados", "saveLotePlain", "saveLoteZip",
				"saveEventGroup" };
		// The values are appended without JSON escaping, so the URL and the file names must
		// contain no double quote or backslash.
		StringBuilder json = new StringBuilder("{\"emitCnpj\": \"12345678000195\", \"isProducao\": false, \"autorizador\": \"SP\", ")
				.append("\"connectionUrl\": \"").append(url).append("\", \"pfxPassword\": \"").append(StandIns.PFX_SENHA)
				.append("\", \"certificateSefazFilename\": \"").append(StandIns.TRUSTSTORE).append("\", \"certificatePfxFilename\": \"")
				.append(StandIns.PFX).append("\", \"outputDirectory\": \"target\", \"constraintField\": \"\", \"constraintValue\": \"\"");
		for (String chave : falsos)
			json.append(", \"").append(chave).append("\": false");
		// The name takes the URL's text after its last colon, so a URL ending in ":db7" writes
		// target/environment-db7.json and each database gets its own file. A URL with no colon is
		// used whole, since lastIndexOf gives -1. The target directory must already exist, and a
		// file of the same name is overwritten.
		Path arquivo = Path.of("target", "environment-" + url.substring(url.lastIndexOf(':') + 1) + ".json");
		Files.writeString(arquivo, json.append('}').toString());
		return Manager.createManager(arquivo.toString());
	}

	/** A pending NF-e 55 of SP (emitter 12345678000195, the stand-in's certificate) with one item, ICMS 00; its NF_ID. */
	public static int nfe(String url, int nNF) throws Exception {
		// The totals agree with the single item and payment inserted below: products 100, ICMS 18
		// on a base of 100 and vNF 100. Only the number and the emission time are bound.
		int id = insere(url, "INSERT INTO pkgnfe_NFs (STATUS, tpAmb, cUF, natOp, mod_doc, serie, nnf, dhEmi, tpNF, idDest, cMunFG, tpImp,"
				+ " tpEmis, finNFe, indFinal, indPres, emit_cnpj_cpf, emit_xNome, emit_ie, emit_crt, emit_xLgr, emit_nro, emit_xBairro,"
				+ " emit_cMun, emit_xMun, emit_uf, emit_cep, dest_cnpj_cpf_id, dest_indIEDest, dest_xLgr, dest_nro, dest_xBairro, dest_cMun,"
				+ " dest_xMun, dest_uf, dest_cep, icms_vBC, icms_vICMS, icms_vICMSDeson, icms_vFCP, icms_vBCST, icms_vST, vFCPST, vFCPSTRet,"
				+ " vProd, vFrete, vSeg, vDesc, vII, vIPI, vIPIDevol, vPIS, vCOFINS, vOutro, vNF, modFrete)"
				+ " VALUES ('P', '2', '35', 'VENDA', '55', '1', ?, ?, '1', '1', '3550308', '1', '1', '1', '0', '1', '12345678000195',"
				+ " 'EMPRESA TESTE LTDA', '111111111111', '3', 'RUA A', '1', 'CENTRO', '3550308', 'SAO PAULO', 'SP', '01001000',"
				+ " '99999999000191', '9', 'RUA B', '2', 'CENTRO', '3550308', 'SAO PAULO', 'SP', '01002000', 100, 18, 0, '0.00', 0, 0,"
				+ " '0.00', '0.00', 100, 0, 0, '0.00', 0, 0, '0.00', 0, 0, 0, 100, '9')",
				nNF, new Timestamp(System.currentTimeMillis()));
		// Item 1 repeats the nota's figures: quantity 1 at 100 gives 100, and 18 percent of 100
		// gives the ICMS of 18.
		insere(url, "INSERT INTO pkgnfe_Det (NFID, nItem, prod_cProd, prod_cEAN, prod_xProd, prod_NCM, prod_CFOP, prod_uCom, prod_qCom,"
				+ " prod_vUnCom, prod_vProd, prod_cEANTrib, prod_uTrib, prod_qTrib, prod_vUnTrib, prod_indTot, icms_orig, icms_cst,"
				+ " icms_modBC, icms_vbc, icms_picms, icms_vicms, pis_CST, cofins_CST)"
				+ " VALUES (?, 1, '001', 'SEM GTIN', 'PRODUTO', '84713012', '5102', 'UN', 1, 100, 100, 'SEM GTIN', 'UN', 1, 100, '1',"
				+ " '0', '00', '3', 100, 18, 18, '07', '07')", id);
		// One payment of 100, equal to vNF.
		executa(url, "INSERT INTO pkgnfe_DetPags (NFID, tPag, vPag) VALUES (?, '01', 100)", id);
		return id;
	}

	/** A pending event of the NF-e (e.g. 110111 cancelamento with its justification); its EVENTO_ID. */
	public static int evento(String url, int nfId, String tpEvento, String motivo) throws Exception {
		return insere(url, "INSERT INTO Eventos (NFID, cEvento, nSeqEvento, dhEvento, motivo, STATUS) VALUES (?, ?, 1, ?, ?, 'P')", nfId,
				tpEvento, new Timestamp(System.currentTimeMillis()), motivo);
	}

	/** A pending inutilização of NF-e 55 numbers ini..fin of série 1; its id. */
	public static int inutilizacao(String url, int ini, int fin) throws Exception {
		// The year column gets the current year modulo 100 as an int, so last digits with a
		// leading zero are stored as a number such as 5, not the text 05.
		return insere(url, "INSERT INTO NFesInutilizacaos (NINTAno, NINTModeloNF, NINTSerieNF, NINTNumeroInicial, NINTNumeroFinal,"
				+ " NINTJustificativa, NINTStatus) VALUES (?, '55', '1', ?, ?, 'Numeracao pulada por falha do sistema', 'P')",
				java.time.Year.now().getValue() % 100, ini, fin);
	}

	/** The first column of the first row of the query. */
	public static Object valor(String url, String sql, Object... parametros) throws Exception {
		try (Connection c = DriverManager.getConnection(url); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < parametros.length; i++)
				ps.setObject(i + 1, parametros[i]);
			ResultSet rs = ps.executeQuery();
			// Returns null when the query yields no row.
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** Runs an insert into a table (or view) with an identity column; the generated key. */
	public static int insere(String url, String sql, Object... parametros) throws Exception {
		return executa(url, true, sql, parametros);
	}

	/** Runs an insert or update; the update count. */
	public static int executa(String url, String sql, Object... parametros) throws Exception {
		return executa(url, false, sql, parametros);
	}

	/**
	 * chave chooses between returning the generated key and the update count; both public helpers
	 * run through here.
	 */
	private static int executa(String url, boolean chave, String sql, Object... parametros) throws Exception {
		try (Connection c = DriverManager.getConnection(url);
				PreparedStatement ps = c.prepareStatement(sql, chave ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS)) {
			for (int i = 0; i < parametros.length; i++)
				ps.setObject(i + 1, parametros[i]);
			int n = ps.executeUpdate();
			if (!chave)
				return n;
			// The key is read from the first generated-keys row; a statement that produced none
			// leaves next() false, and getInt then throws SQLException.
			ResultSet chaves = ps.getGeneratedKeys();
			chaves.next();
			return chaves.getInt(1);
		}
	}
}
