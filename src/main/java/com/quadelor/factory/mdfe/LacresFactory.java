/*
 * Reads seal numbers from DFesLacres either as MDF-e Lacres objects or as plain strings. Both
 * methods splice a WHERE condition into the same query and close the result set in finally.
 */
package com.quadelor.factory.mdfe;

import br.inf.portalfiscal.mdfe.TMDFe;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class LacresFactory {

	final static String query = "SELECT * FROM DFesLacres WHERE {{condicao}}";

	final ResultSet resultSet;


	public LacresFactory(ResultSet resultSet){
		this.resultSet   = resultSet;
	}

	/**
	 * Each row becomes a Lacres even when DFEsLacre is NULL, because the object built here is
	 * never null. Returns null only when no row matches.
	 */
	static public ArrayList<TMDFe.InfMDFe.Lacres> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<TMDFe.InfMDFe.Lacres> lista = null;
		TMDFe.InfMDFe.Lacres lacre;

		ResultSet resultSet = null;
		String query = LacresFactory.query.replace("{{condicao}}", condicao);

		try {
			resultSet = dataSource.readFromDb(query);

			while (resultSet.next()) {
				if (debug)
					System.out.println("*** Lendo o registro da tabela Lacres!");

				lacre = new TMDFe.InfMDFe.Lacres();
				lacre.setNLacre(resultSet.getString("DFEsLacre"));

				if (lista == null)
					lista = new ArrayList<TMDFe.InfMDFe.Lacres>();
				if (lacre != null)
					lista.add(lacre);

			}

		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null)
				resultSet.close();
		}

		return lista;
	}

	/**
	 * Here NULL seal numbers are skipped, but the list is created on the first row regardless. So
	 * three rows that are all NULL give an empty list, while zero rows give null.
	 */
	static public ArrayList<String> readLacresFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<String> lista = null;
		String lacre;

		ResultSet resultSet = null;
		String query = LacresFactory.query.replace("{{condicao}}", condicao);

		try {
			resultSet = dataSource.readFromDb(query);

			while (resultSet.next()) {
				if (debug)
					System.out.println("*** Lendo o registro da tabela Lacres!");

				lacre = resultSet.getString("DFEsLacre");

				if (lista == null)
					lista = new ArrayList<String>();
				if (lacre != null)
					lista.add(lacre);

			}

		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null)
				resultSet.close();
		}

		return lista;
	}
}
