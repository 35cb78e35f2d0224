/*
 * Turns each row of CTesCargasQuantidades matching a caller-supplied condition into a cargo
 * quantity entry; readFromDb drives the cursor and createInfQ reads the current row through the
 * shared ResultSet field.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.TCTe.InfCte;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class InfQuantFactory {

	static final String query = "SELECT * FROM CTesCargasQuantidades WHERE {{condicao}}";
	
	final ResultSet resultSet;

	public InfQuantFactory(ResultSet resultSet) {
		this.resultSet = resultSet;
	}
	
	public static ArrayList<InfCte.InfCTeNorm.InfCarga.InfQ> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<InfCte.InfCTeNorm.InfCarga.InfQ> lista = null;

		String query = InfQuantFactory.query.replace("{{condicao}}",condicao);

		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);

			InfQuantFactory factory = new InfQuantFactory(resultSet);

			while(resultSet.next()) {
				if (debug == true) {
					System.out.println("*** Lendo o registro da tabela Cargas Quantidades!");
				}
				InfCte.InfCTeNorm.InfCarga.InfQ infQ = factory.createInfQ();
				if (infQ != null) {
					// Created lazily on the first kept entry, so a query with no qualifying rows
					// yields null rather than an empty list.
					if (lista == null) lista = new ArrayList<>();
					lista.add(infQ);
				}
			}
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null)
				resultSet.close();
		}

		return lista;
	}

	public InfCte.InfCTeNorm.InfCarga.InfQ createInfQ() throws SQLException {
		boolean result = false;
		InfCte.InfCTeNorm.InfCarga.InfQ infQ = new InfCte.InfCTeNorm.InfCarga.InfQ();

		infQ.setCUnid(resultSet.getString("CTesCQCUnid"));
		// wasNull reports on the column read just before it, so each check must follow its own
		// getString; the entry is kept if any of the unit code, measure type or quantity is
		// non-null.
		if (resultSet.wasNull() == false) result = true;

		infQ.setTpMed(resultSet.getString("CTesCQTpMed"));
		if (resultSet.wasNull() == false) result = true;

		infQ.setQCarga(resultSet.getString("CTesCQQCarga"));
		if (resultSet.wasNull() == false) result = true;

		return result ? infQ : null;
	}
}
