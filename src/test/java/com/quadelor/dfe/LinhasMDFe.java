package com.quadelor.dfe;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.quadelor.StandIns;

/** A Manager on a fresh stand-in database, and the rows of minimal MDF-e (what MDFeFactory reads) and their events. */
final class LinhasMDFe {

	private LinhasMDFe() {
	}

	/** A Manager on a fresh stand-in database, as LinhasNFe creates it. */
	static Manager manager() throws Exception {
		return LinhasNFe.manager(StandIns.novoBanco());
	}

	/**
	 * A pending MDF-e number nMDF of the company (SP to SP, one vehicle) unloading one NF-e carried in
	 * a transport unit with a cargo unit; with lacres, each unit has a seal. Returns its MDFe_ID.
	 */
	static int mdfe(Manager m, int nMDF, boolean lacres) throws SQLException {
		// Starts pending ('P'); nMDF is the only parameter, so two MDF-e of one test differ only
		// in their number.
		int id = insere(m, "INSERT INTO MDFes (MDFeSTATUS, MDFeTpEmit, MDFeMod, MDFeSerie, MDFeNMDF, MDFeModal, MDFeDhEmi, MDFeTpEmis,"
				+ " MDFeUFIni, MDFeUFFim, MDFeEmit_CnpjCpf, MDFeEmit_Ie, MDFeEmit_XNome, MDFeEmit_XLgr, MDFeEmit_Nro, MDFeEmit_XBairro,"
				+ " MDFeEmit_CMun, MDFeEmit_XMun, MDFeEmit_UF, MDFeEmit_CEP, MDFeRNTRC, MDFeTpCarga, MDFeXProd, MDFeQNFe, MDFeVCarga,"
				+ " MDFeCUnid, MDFeQCarga) VALUES ('P', '2', '58', '1', ?, '1', CURRENT_TIMESTAMP, '1', 'SP', 'SP', '12345678000195',"
				+ " '123456789012', 'EMPRESA TESTE LTDA', 'Rua A', '1', 'Centro', '3550308', 'Sao Paulo', 'SP', '01001000', '12345678',"
				+ " '05', 'Carga', '1', '100.00', '01', '10.0000')", nMDF);
		// No column list, so the values follow the table's own column order.
		executa(m, "INSERT INTO MDFesMunCargas VALUES (?, 0, '3550308', 'Sao Paulo', 'SP')", id);
		// Each child row hangs off the previous row's generated key: the unloading municipality,
		// then its document, its transport unit and its cargo unit.
		int descarga = insere(m, "INSERT INTO MDFesMunDescargas (MDFeMDMDFEID, MDFeMDCMun, MDFeMDXMun) VALUES (?, '3509502', 'Campinas')", id);
		int doc = insere(m, "INSERT INTO MDFesDocs (MDFeDMDFeSMunDescargaID, MDFeDTpDoc, MDFeDChave)"
				+ " VALUES (?, 55, '35240112345678000195550010000000011000000016')", descarga);
		int transporte = insere(m, "INSERT INTO DFesUnidadesTransportes (DFesUTMDFesDocID, DFesUTTpUnidTransp, DFesUTIdUnidTransp)"
				+ " VALUES (?, '1', 'ABC1234')", doc);
		int carga = insere(m, "INSERT INTO DFesUnidadesCargas (DFesUCUnidadesTransporteID, DFesUCTipo, DFesUCIdUnidCarga)"
				+ " VALUES (?, '1', 'CONT1')", transporte);
		// One seal on the transport unit and one on the cargo unit, each keyed by its own parent
		// column.
		if (lacres) {
			executa(m, "INSERT INTO DFesLacres (DFesLUnidadesTransporteID, DFesLacre) VALUES (?, 'LT1')", transporte);
			executa(m, "INSERT INTO DFesLacres (DFesLUnidadesCargaID, DFesLacre) VALUES (?, 'LC1')", carga);
		}
		int veiculo = insere(m, "INSERT INTO MDFesVeiculos (MDFeVMDFeID, MDFeVTipo, MDFeVPlaca, MDFeVTara, MDFeVTpRod, MDFeVTpCar, MDFeVUF)"
				+ " VALUES (?, 1, 'ABC1234', '5000', '01', '02', 'SP')", id);
		// No column list, so the values follow the table's column order; the driver hangs off the
		// vehicle's key.
		executa(m, "INSERT INTO MDFesCondutors VALUES (?, 'Motorista', '12345678909')", veiculo);
		return id;
	}

	/** A pending event (e.g. 110111 cancelamento) of the MDF-e; returns its NFesEvento_ID. */
	static int evento(Manager m, int mdfeId, String tpEvento) throws SQLException {
		return insere(m, "INSERT INTO NFesEventos (NEMDFeID, NETipoEvento, NENumSeqEvento, NEDataEvento, NExJustificativa, NEStatusEnvio)"
				+ " VALUES (?, ?, 1, CURRENT_TIMESTAMP, 'Erro de digitacao no manifesto', 'P')", mdfeId, tpEvento);
	}

	/** Runs the insert into a table with an IDENTITY column; the key it generated. */
	static int insere(Manager m, String sql, Object... valores) throws SQLException {
		// The table must generate a key, or getInt fails on an empty result.
		try (PreparedStatement ps = m.dataSource.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			executa(ps, valores);
			ResultSet chaves = ps.getGeneratedKeys();
			chaves.next();
			return chaves.getInt(1);
		}
	}

	static void executa(Manager m, String sql, Object... valores) throws SQLException {
		try (PreparedStatement ps = m.dataSource.getConnection().prepareStatement(sql)) {
			executa(ps, valores);
		}
	}

	private static void executa(PreparedStatement ps, Object... valores) throws SQLException {
		// JDBC parameters are 1-based, so valores[0] binds the first ?.
		for (int i = 0; i < valores.length; i++)
			ps.setObject(i + 1, valores[i]);
		ps.executeUpdate();
	}

	/** The first row of the query. */
	static Object[] linha(Manager m, String sql, Object... valores) throws SQLException {
		try (PreparedStatement ps = m.dataSource.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++)
				ps.setObject(i + 1, valores[i]);
			ResultSet rs = ps.executeQuery();
			// The query must return at least one row, or reading its columns fails.
			rs.next();
			// The array follows the select list, so callers index it in column order.
			Object[] linha = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < linha.length; i++)
				linha[i] = rs.getObject(i + 1);
			return linha;
		}
	}
}
