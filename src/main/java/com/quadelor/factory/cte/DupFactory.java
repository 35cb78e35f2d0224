/*
 * Turns rows of NFsDuplicatas into Dup installments (number, due date, value) for a CTe's billing
 * group. readFromDb substitutes condicao into the query and reads each row through a factory that
 * shares its ResultSet. It collects the non-null results and closes the cursor.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.TCTe.InfCte.InfCTeNorm.Cobr.Dup;

import com.quadelor.database.DataSource;
import com.quadelor.uteis.Uteis;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DupFactory {

	final ResultSet resultSet;
	static final String query = "SELECT * FROM NFsDuplicatas WHERE {{condicao}}";

	public DupFactory(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	/**
	 * Returns null rather than an empty list when nothing is collected.
	 */
	public static ArrayList<Dup> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<Dup> lista = null;
		String query = DupFactory.query.replace("{{condicao}}", condicao);
		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);
			DupFactory factory = new DupFactory(resultSet);
			while (resultSet.next()) {
				if (debug) System.out.println("*** Lendo o registro da tabela Dups!");
				Dup dup = factory.createDup();
				if (dup != null) {
					if (lista == null) {
						lista = new ArrayList<Dup>();
					}
					lista.add(dup);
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

	public Dup createDup() throws SQLException {
		boolean result = false;
		Dup dup = new Dup();
		dup.setNDup(resultSet.getString("NFsDuplicata")); if (!resultSet.wasNull()) result = true;
		// wasNull here reports on the getDate call, because the formatter is handed the value and
		// does not read the ResultSet. The due date is rendered in year-month-day form.
		String dVenc = Uteis.dateFormate(resultSet.getDate("NFsDVencimento"), "yyyy-MM-dd"); if (!resultSet.wasNull()) result = true;
		if (dVenc != null) {
			dup.setDVenc(dVenc);
		}
		dup.setVDup(resultSet.getString("NFsDValor")); if (!resultSet.wasNull()) result = true;
		// A Dup is returned if any of the three columns held a value, even when the others were
		// NULL.
		return result ? dup : null;
	}
}
