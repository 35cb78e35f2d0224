/*
 * Reads the price components of a CTe from CTesComponentes into Comp objects, one per row that has
 * a name or a value. readFromDb owns the ResultSet: it builds the query, iterates with a factory
 * over the same cursor and closes it in finally.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.TCTe.InfCte.VPrest.Comp;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ComponentesFactory {

	final ResultSet resultSet;
	static final String query = "SELECT * FROM CTesComponentes WHERE {{condicao}}";

	public ComponentesFactory(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	/**
	 * Yields null when the query returns no rows or when every row is skipped.
	 */
	public static ArrayList<Comp> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<Comp> lista = null;
		String query = ComponentesFactory.query.replace("{{condicao}}", condicao);
		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);
			ComponentesFactory factory = new ComponentesFactory(resultSet);
			while (resultSet.next()) {
				if (debug) System.out.println("*** Lendo o registro da tabela Componentes!");
				Comp comp = factory.createComp();
				if (comp != null) {
					if (lista == null) {
						lista = new ArrayList<Comp>();
					}
					lista.add(comp);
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

	public Comp createComp() throws SQLException {
		boolean result = false;
		Comp comp = new Comp();
		// wasNull reports on the column just read, so each check must directly follow its getter.
		// A row is kept if either column is non-null.
		comp.setXNome(resultSet.getString("CTesCompxNome")); if (!resultSet.wasNull()) result = true;
		comp.setVComp(resultSet.getString("CTesCompvComp")); if (!resultSet.wasNull()) result = true;
		return result ? comp : null;
	}
}
