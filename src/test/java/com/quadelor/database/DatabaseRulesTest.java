package com.quadelor.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quadelor.jbusiness.sys.SysConexao;

/**
 * The T-SQL forms the jobs send, as the code writes them, on a fresh database of the SQL Server
 * stand-in (src/main/resources/sql/schema.sql).
 */
public class DatabaseRulesTest {

	static Connection connection;

	@BeforeAll
	static void createDatabase() throws SQLException {
		connection = DriverManager.getConnection("jdbc:sqlserver-standin:mem:rules");
	}

	@AfterAll
	static void closeDatabase() throws SQLException {
		connection.close();
	}

	/**
	 * Binds the parameters 1-based, in order, and returns the first column of the first row, or
	 * null when the query yields no row; closing the statement also closes its result set.
	 */
	static Object first(String sql, Object... parameters) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				ps.setObject(i + 1, parameters[i]);
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	static int update(String sql) throws SQLException {
		try (Statement st = connection.createStatement()) {
			return st.executeUpdate(sql);
		}
	}

	/** Manager: a new lote, its pending notas and events, the notas read and written through pkgnfe_NFs. */
	@Test
	void loteOfPendingNotasAndEvents() throws SQLException {
		// Two pending notas get NF_ID 1 and 2 in the fresh table, with numbers 11 and 12; the
		// event points at NF_ID 1.
		update("INSERT INTO NFs (NFSTATUS, NFNumNota) VALUES ('P', 11)");
		update("INSERT INTO NFs (NFSTATUS, NFNumNota) VALUES ('P', 12)");
		update("INSERT INTO NFesEventos (NENFID, NETipoEvento, NEStatusEnvio) VALUES (1, '110111', 'P')");
		assertEquals(2, ((Number) first("SELECT COUNT(*) quant \n  FROM PKGNFE_NFS \n  WHERE STATUS = 'P' \n;")).intValue());

		Integer loteID;
		try (Statement st = connection.createStatement()) {
			// INSERT without INTO and with DEFAULT VALUES, as the jobs write it; the identity
			// comes back through getGeneratedKeys.
			st.executeUpdate("INSERT NFESLOTES DEFAULT VALUES;", Statement.RETURN_GENERATED_KEYS);
			ResultSet keys = st.getGeneratedKeys();
			assertTrue(keys.next());
			loteID = keys.getInt(1);
		}
		// DFeUtils.alimentaLoteNFs and alimentaLoteEventos: INSERT ... SELECT TOP 50 and UPDATE in one string
		assertEquals(2, update("INSERT INTO LotesItems (LtiLOTEID, LtiNFID) \n" +
				"  SELECT TOP 50 " + loteID + ", NF_ID \n" +
				"    FROM NFS \n" +
				"    WHERE NFSTATUS = 'P' \n" +
				"    ORDER BY NF_ID \n" +
				"UPDATE NFS SET NFSTATUS = 'L' \n" +
				"  WHERE NF_ID IN(SELECT LtiNFID FROM LotesItems WHERE LtiLOTEID = " + loteID + ");"));
		assertEquals(1, update("INSERT INTO LotesItems (LtiLOTEID, LtiEVENTOID) \n" +
				"  SELECT TOP 50 " + loteID + ", EVENTO_ID \n" +
				"    FROM EVENTOS \n" +
				"    WHERE STATUS = 'P' \n" +
				"    ORDER BY EVENTO_ID \n" +
				"UPDATE EVENTOS SET STATUS = 'L' \n" +
				"  WHERE EVENTO_ID IN(SELECT LtiEVENTOID FROM LotesItems WHERE LtiLOTEID = " + loteID + ");"));
		assertEquals("L", first("SELECT NEStatusEnvio FROM NFesEventos"));

		// Only the two notas of this lote are returned; NF_ID 1 (number 11) is expected first, and
		// a third row must not exist.
		try (Statement st = connection.createStatement();
				ResultSet rs = st.executeQuery("SELECT * FROM pkgnfe_NFs WHERE NF_ID IN(SELECT X.LtiNFID FROM LotesItems X WHERE X.LtiLOTEID = "
						+ loteID + ");")) {
			assertTrue(rs.next());
			assertEquals("L", rs.getString("STATUS"));
			assertEquals("11", rs.getString("nnf"));
			assertTrue(rs.next());
			assertFalse(rs.next());
		}
		try (PreparedStatement ps = connection.prepareStatement("UPDATE PKGNFE_NFS SET STATUS = ?, nProt = ?, dhRecbto = ?, cStat = ?, digVal = ? WHERE NF_ID = 1;")) {
			ps.setString(1, "C");
			ps.setString(2, "135240000000001");
			ps.setTimestamp(3, Timestamp.valueOf("2024-05-02 10:00:00"));
			ps.setInt(4, 100);
			ps.setString(5, "dmFsb3IgZGUgZGlnZXN0byA9PT0=");
			assertEquals(1, ps.executeUpdate());
		}
		// toString keeps the check independent of the Java type the column is returned as.
		assertEquals("135240000000001", first("SELECT NFnProt FROM NFs WHERE NF_ID=1").toString());
		assertEquals("C", first("SELECT NFSTATUS FROM NFs WHERE NF_ID=1"));
	}

	/** DataSource.executaSQL on the ERP's connection (getInstancia); a failing statement gives false. */
	@Test
	void executaSQLOnTheErpConnection() throws Exception {
		System.setProperty("erp.conexao.rules.url", "jdbc:sqlserver-standin:mem:rules");
		SysConexao anterior = SysConexao.getSysConexao(), erp = SysConexao.getSysConexao("rules");
		erp.ativaConexao();
		// Replaces the global current connection that DataSource.getInstancia uses; the finally
		// block restores the previous one even when an assertion fails.
		SysConexao.setSysConexao(erp);
		try {
			assertTrue(DataSource.getInstancia().executaSQL("INSERT INTO Arquivos (Arquivo, ArqNFID) VALUES (?, ?)", new Object[] { "lista.xml", 7 }));
			assertEquals(7, first("SELECT ArqNFID FROM Arquivos WHERE Arquivo=?", "lista.xml"));
			// An insert into a missing table must come back as false instead of throwing.
			assertFalse(DataSource.getInstancia().executaSQL("INSERT INTO SemEstaTabela (Arquivo) VALUES (?)", new Object[] { "x" }));
		} finally {
			SysConexao.setSysConexao(anterior);
		}
	}

	/** Principal: the insert that returns its identity, and the batch with a variable and DATEADD. */
	@Test
	void principalBatches() throws SQLException {
		// SET NOCOUNT ON drops the insert's update count, so the first result is the SELECT; it
		// returns the new identity, or 0 when no row was inserted.
		String insere = "SET NOCOUNT ON \n"
				+ "INSERT INTO Arquivos (Arquivo, ArqNFID, ArqVersao) \n  VALUES(?, ?, ?)\n"
				+ "IF @@ROWCOUNT>0 SELECT CONVERT(INT, SCOPE_IDENTITY()) \n"
				+ "ELSE SELECT CONVERT(INT, 0)";
		Object id1 = first(insere, "nfe1.xml", 1, "20240502100000");
		Object id2 = first(insere, "nfe2.xml", 1, "20240502100001");
		// CONVERT(INT) matters because SCOPE_IDENTITY on its own yields a numeric rather than an
		// Integer.
		assertEquals(Integer.class, id1.getClass());
		assertEquals((Integer) id1 + 1, id2);
		assertEquals("nfe2.xml", first("SELECT Arquivo FROM Arquivos WHERE Arquivo_ID=?", id2));

		update("INSERT INTO NFesLotes (NltTipo) VALUES ('110111')");
		Timestamp dhRecbto = Timestamp.valueOf("2024-05-02 10:00:00");
		try (PreparedStatement ps = connection.prepareStatement("declare @segundos int\nset @segundos=?\nupdate NFesLotes\n  set NltnRec=?,\n"
				+ "      NltdhRecbto=?,\n      NltdhProximaConsulta=DATEADD(s, @segundos, ?)\n  where NFesLote_ID=?")) {
			ps.setString(1, "5");
			ps.setString(2, "351000000000001");
			ps.setTimestamp(3, dhRecbto);
			ps.setTimestamp(4, dhRecbto);
			ps.setObject(5, first("SELECT NFesLote_ID FROM NFesLotes WHERE NltTipo='110111'"));
			// DECLARE and SET produce no results, so the first result is the UPDATE's count of 1;
			// afterwards getMoreResults is false and an update count of -1 marks the end.
			assertFalse(ps.execute());
			assertEquals(1, ps.getUpdateCount());
			assertFalse(ps.getMoreResults());
			assertEquals(-1, ps.getUpdateCount());
		}
		assertEquals(Timestamp.valueOf("2024-05-02 10:00:05"), first("SELECT NltdhProximaConsulta FROM NFesLotes WHERE NltnRec='351000000000001'"));
	}

	/** Table hints, case-insensitive names and text, and the catalog probes (campoExiste, objetoExiste). */
	@Test
	void nolockReadsAndCatalogProbes() throws SQLException {
		// Dados refers to DadosTipo_ID 1, which holds because only this test fills DadosTipos.
		// LIKE '%nfe%' matches 'Status NFe' only when text is compared case-insensitively.
		update("INSERT INTO DadosTipos (DadosTipo) VALUES ('Status NFe')");
		update("INSERT INTO Dados (DadDadosTipoID, DadCodigo) VALUES (1, '128')");
		update("INSERT INTO NFesLotes (NltTipo, NltStatuID) VALUES ('C', (select Dado_ID from Dados with(nolock) where DadCodigo='128'"
				+ " and DadDadosTipoID in(select DadosTipo_ID from DadosTipos with(nolock) where DadosTipo like '%nfe%')))");
		Object loteID = first("SELECT NFesLote_ID FROM NFesLotes WHERE NltTipo='C'");
		// Both the WITH(NOLOCK) and the bare (NOLOCK) hint forms must be accepted; the column is
		// spelled NFeslote_ID here, with a different case.
		try (PreparedStatement ps = connection.prepareStatement("SELECT NltTipo, (SELECT DadCodigo FROM Dados D (NOLOCK) WHERE D.Dado_ID=NltStatuID) StatusLote FROM NFesLotes (NOLOCK) WHERE NFeslote_ID=?")) {
			ps.setObject(1, loteID);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("C", rs.getString(1));
			assertEquals("128", rs.getString(2));
		}

		String campoExiste = "SELECT name FROM sysColumns WHERE id=object_id(?) AND name=? ";
		assertTrue(first(campoExiste, "NFesLotes", "NltXMotivo") != null);
		assertTrue(first(campoExiste, "NfsItems", "NFsItemCBeneFiscal") != null);
		assertNull(first(campoExiste, "NFsItems", "NFsItemSemEsteCampo"));
		assertNull(first(campoExiste, "SemEstaTabela", "NltXMotivo"));
		String objetoExiste = "SELECT ID FROM sysObjects WHERE id=object_id(?) ";
		// The object probe must return an Integer id for an existing table.
		assertEquals(Integer.class, first(objetoExiste, "NFsDuplicatas").getClass());
		assertNull(first(objetoExiste, "SemEstaTabela"));
	}

	/** Principal stores the encrypted password as CONVERT(VARCHAR, bytes) and reads it back as VARBINARY. */
	@Test
	void passwordBytesRoundTrip() throws SQLException {
		update("INSERT INTO Filials (FiUF) VALUES ('SP')");
		// i*37-128 wraps through byte values, e.g. i=0 gives -128 and i=7 gives 131, stored as
		// -125, so the round trip also covers bytes with the high bit set.
		byte[] cifrado = new byte[48];
		for (int i = 0; i < cifrado.length; i++) {
			cifrado[i] = (byte) (i * 37 - 128);
		}
		// Filial_ID 1 is the row inserted just above; the bytes go in through CONVERT(VARCHAR) and
		// must come back identical through CONVERT(VARBINARY).
		try (PreparedStatement ps = connection.prepareStatement("UPDATE Filials \n    SET FiPwdCertDigitalEmpresa = CONVERT(VARCHAR, ?) \n  WHERE Filial_ID=?")) {
			ps.setBytes(1, cifrado);
			ps.setInt(2, 1);
			assertEquals(1, ps.executeUpdate());
		}
		assertArrayEquals(cifrado, (byte[]) first("SELECT CONVERT(VARBINARY, FiPwdCertDigitalEmpresa) FiPwdCertDigitalEmpresa FROM Filials WITH(NOLOCK) WHERE Filial_ID=?", 1));
	}
}
