/*
 * Reads waypoint names from CTesPassagems for a caller-supplied condition and returns them as flow
 * passage entries, one per row whose CTesPassagem column is non-null.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.TCTe.InfCte;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class PassFactory {
	
	static final String query = "SELECT * FROM CTesPassagems WHERE {{condicao}}";

	final ResultSet resultSet;
	
	public PassFactory(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public static ArrayList<InfCte.Compl.Fluxo.Pass> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<InfCte.Compl.Fluxo.Pass> lista = null;

		String query = PassFactory.query.replace("{{condicao}}",condicao);

		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);

			PassFactory factory = new PassFactory(resultSet);

			while(resultSet.next()) {
				if (debug == true) {
					System.out.println("*** Lendo o registro da tabela Pontos de Passagens!");
				}
				InfCte.Compl.Fluxo.Pass pass = factory.createPass();
				// Created on the first row, so null means no row matched and an empty list means
				// every row had a null passage.
				if (lista == null) lista = new ArrayList<>();
				if (pass != null) lista.add(pass);
			}
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null)
				resultSet.close();
		}

		return lista;
	}

	public InfCte.Compl.Fluxo.Pass createPass() throws SQLException {
		boolean result = false;
		InfCte.Compl.Fluxo.Pass pass = new InfCte.Compl.Fluxo.Pass();

		pass.setXPass(resultSet.getString("CTesPassagem"));
		// The passage name is the only field set, so a null CTesPassagem yields no entry.
		if (resultSet.wasNull() == false) result = true;

		return result ? pass : null;
	}
}
