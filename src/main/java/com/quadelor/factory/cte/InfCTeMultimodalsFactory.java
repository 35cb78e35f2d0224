/*
 * Collects the keys of multimodal CTes linked to a service, one InfCTeMultimodal per row of
 * CTesMultiModals that has a non-null key. readFromDb builds the query from condicao, reads the
 * rows through a factory that shares its ResultSet, and closes the cursor in finally.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.TCTe.InfCte.InfCTeNorm.InfServVinc.InfCTeMultimodal;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class InfCTeMultimodalsFactory {

	final ResultSet resultSet;
	static final String query = "SELECT * FROM CTesMultiModals WHERE {{condicao}}";

	public InfCTeMultimodalsFactory(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public static ArrayList<InfCTeMultimodal> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<InfCTeMultimodal> lista = null;
		String query = InfCTeMultimodalsFactory.query.replace("{{condicao}}", condicao);
		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);
			InfCTeMultimodalsFactory factory = new InfCTeMultimodalsFactory(resultSet);
			while (resultSet.next()) {
				if (debug) System.out.println("*** Lendo o registro da tabela CTesMultimodals!");
				InfCTeMultimodal infCTeMultimodal = factory.createInfCTeMultimodal();
				// The list is created on the first row, before the null check. A result with rows
				// but no usable key therefore returns an empty list, while no rows at all returns
				// null.
				if (lista == null) lista = new ArrayList<InfCTeMultimodal>();
				if (infCTeMultimodal != null) {
					lista.add(infCTeMultimodal);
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

	public InfCTeMultimodal createInfCTeMultimodal() throws SQLException {
		boolean result = false;
		InfCTeMultimodal infCTeMultimodal = new InfCTeMultimodal();
		// A NULL CTesMMChCTe makes the whole row count as absent.
		infCTeMultimodal.setChCTeMultimodal(resultSet.getString("CTesMMChCTe")); if (!resultSet.wasNull()) result = true;
		return result ? infCTeMultimodal : null;
	}
}
