/*
 * Reads the seals of a cargo unit from pkgcte_InfCargaLacres, turning each row with a non-null
 * nLacre into a LacUnidCarga. readUnidCargaFromDb substitutes condicao into the query, converts
 * the rows through a factory over the same ResultSet and closes it afterwards.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.TUnidCarga.LacUnidCarga;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class InfCargaLacresFactory {

	final ResultSet resultSet;
	static final String query = "SELECT * FROM pkgcte_InfCargaLacres WHERE {{condicao}}";

	public InfCargaLacresFactory(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public static ArrayList<LacUnidCarga> readUnidCargaFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<LacUnidCarga> lista = null;
		String query = InfCargaLacresFactory.query.replace("{{condicao}}", condicao);
		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);
			InfCargaLacresFactory factory = new InfCargaLacresFactory(resultSet);
			while (resultSet.next()) {
				if (debug) System.out.println("*** Lendo o registro da tabela InfCargaLacres!");
				LacUnidCarga lacre = factory.createLacreUnidCarga();
				// The list is allocated on any row, so rows whose seal is NULL still produce an
				// empty list; only an empty result returns null.
				if (lista == null) lista = new ArrayList<LacUnidCarga>();
				if (lacre != null) {
					lista.add(lacre);
				}
			}
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
		}
		return lista;
	}

	public LacUnidCarga createLacreUnidCarga() throws SQLException {
		boolean result = false;
		LacUnidCarga lacre = new LacUnidCarga();
		// wasNull must directly follow getString for it to describe nLacre.
		lacre.setNLacre(resultSet.getString("nLacre")); if (!resultSet.wasNull()) result = true;
		return result ? lacre : null;
	}
}
