/*
 * Reads seal numbers from DFesLacres for a caller-supplied condition in two shapes: seals of a
 * transport unit and seals of a cargo unit. The two read methods run the same query and loop,
 * differing only in which create method they call and the element type they collect. Both create
 * methods read the single DFesLacre column from the row the cursor is on.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.TUnidCarga;
import br.inf.portalfiscal.cte.TUnidadeTransp;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class LacresFactory {
	
	static final String query = "SELECT * FROM DFesLacres WHERE {{condicao}}";
	
	final ResultSet resultSet;

	public LacresFactory(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public static ArrayList<TUnidadeTransp.LacUnidTransp> readUnidTranspFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<TUnidadeTransp.LacUnidTransp> lista = null;

		String query = LacresFactory.query.replace("{{condicao}}",condicao);

		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);

			LacresFactory factory = new LacresFactory(resultSet);

			while(resultSet.next()) {
				if (debug == true) {
					System.out.println("*** Lendo o registro da tabela Lacres!");
				}
				TUnidadeTransp.LacUnidTransp lacre = factory.createLacreUnidTransp();
				// The list exists as soon as one row is read, so null means the query matched
				// nothing, while rows whose DFesLacre is null just leave the list shorter or
				// empty.
				if (lista == null) lista = new ArrayList<>();
				if (lacre != null) lista.add(lacre);
			}
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null)
				resultSet.close();
		}

		return lista;
	}

	public static ArrayList<TUnidCarga.LacUnidCarga> readUnidCargaFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<TUnidCarga.LacUnidCarga> lista = null;

		String query = LacresFactory.query.replace("{{condicao}}",condicao);

		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);

			LacresFactory factory = new LacresFactory(resultSet);

			while(resultSet.next()) {
				if (debug == true) {
					System.out.println("*** Lendo o registro da tabela Lacres!");
				}
				TUnidCarga.LacUnidCarga lacre = factory.createLacreUnidCarga();
				// Same rule as the transport-unit variant: null only when no row matched.
				if (lista == null) lista = new ArrayList<>();
				if (lacre != null) lista.add(lacre);
			}
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null)
				resultSet.close();
		}

		return lista;
	}

	public TUnidadeTransp.LacUnidTransp createLacreUnidTransp() throws SQLException {
		boolean result = false;
		TUnidadeTransp.LacUnidTransp lacre = new TUnidadeTransp.LacUnidTransp();

		lacre.setNLacre(resultSet.getString("DFesLacre"));
		// A seal is produced only when DFesLacre is non-null; otherwise null is returned and the
		// read loop skips it.
		if (resultSet.wasNull() == false) result = true;

		return result ? lacre : null;
	}

	public TUnidCarga.LacUnidCarga createLacreUnidCarga() throws SQLException {
		boolean result = false;
		TUnidCarga.LacUnidCarga lacre = new TUnidCarga.LacUnidCarga();

		lacre.setNLacre(resultSet.getString("DFesLacre"));
		if (resultSet.wasNull() == false) result = true;

		return result ? lacre : null;
	}
}
