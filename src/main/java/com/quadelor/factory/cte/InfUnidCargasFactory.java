/*
 * Reads cargo units from pkgcte_InfUnidCargas matching a caller-supplied condition and fills each
 * with its seals. readFromDb walks the rows and createUnidCarga reads the current one, then
 * queries the seals linked through InfoUnidCarga_ID.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.TUnidCarga;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class InfUnidCargasFactory {
	
	final static String query = "SELECT * FROM pkgcte_InfUnidCargas WHERE {{condicao}}";
	
	final DataSource dataSource;
	final ResultSet resultSet;
	final boolean debug;

	public InfUnidCargasFactory(DataSource dataSource, ResultSet resultSet, boolean debug) {
		this.dataSource = dataSource;
		this.resultSet = resultSet;
		this.debug = debug;
	}

	public static ArrayList<TUnidCarga> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<TUnidCarga> lista = null;

		String query = InfUnidCargasFactory.query.replace("{{condicao}}",condicao);

		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);

			InfUnidCargasFactory factory = new InfUnidCargasFactory(dataSource,resultSet,debug);

			while(resultSet.next()) {
				// The id is taken before createUnidCarga so it can key the seal query for this
				// same row.
				int id = resultSet.getInt("InfoUnidCarga_ID");
				if (debug == true) {
					System.out.println("*** Lendo o registro da tabela InfUnidCargas!");
				}
				TUnidCarga unidCarga = factory.createUnidCarga(id);
				// The list is created on the first row read, before the null check, so any
				// matching row gives a list (empty if every row was discarded); null means the
				// query matched nothing.
				if (lista == null) lista = new ArrayList<>();
				if (unidCarga != null) lista.add(unidCarga);
			}
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null)
				resultSet.close();
		}

		return lista;
	}
	
	public TUnidCarga createUnidCarga(int id) throws Exception {
		boolean result = false;
		TUnidCarga unidCarga = new TUnidCarga();

		unidCarga.setTpUnidCarga(resultSet.getString("tpUnidCarga"));
		// Any non-null of the three columns keeps the unit, and a non-empty seal list also does,
		// so a row with all three null is still kept when seals are found.
		if (resultSet.wasNull() == false) result = true;

		unidCarga.setIdUnidCarga(resultSet.getString("idUnidCarga"));
		if (resultSet.wasNull() == false) result = true;

		unidCarga.setQtdRat(resultSet.getString("qtdRat"));
		if (resultSet.wasNull() == false) result = true;

		// The seals of this unit only, by their link to InfoUnidCarga_ID.
		List<TUnidCarga.LacUnidCarga> lacres = InfCargaLacresFactory.readUnidCargaFromDb(dataSource,"InfoUnidCargaID="+id,debug);
		if (lacres != null && lacres.isEmpty() == false) {
			result = true;
			unidCarga.getLacUnidCarga().addAll(lacres);
		}

		return result ? unidCarga : null;
	}
}
