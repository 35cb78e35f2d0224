/*
 * Reads cargo units from DFesUnidadesCargas for a caller-supplied condition and attaches each
 * unit's seals, queried through LacresFactory with the unit's DFesUnidadesCarga_ID. readFromDb
 * walks the rows; createUnidadeCarga reads the current one.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.TUnidCarga;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UnidadeCargasFactory {
	
	final static String query = "SELECT * FROM DFesUnidadesCargas WHERE {{condicao}}";
	
	final ResultSet resultSet;
	final DataSource dataSource;
	final boolean debug;
	
	public UnidadeCargasFactory(DataSource dataSource, ResultSet resultSet, boolean debug) {
		this.resultSet = resultSet;
		this.dataSource = dataSource;
		this.debug = debug;
	}

	public static ArrayList<TUnidCarga> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<TUnidCarga> lista = null;

		String query = UnidadeCargasFactory.query.replace("{{condicao}}",condicao);

		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);

			UnidadeCargasFactory factory = new UnidadeCargasFactory(dataSource,resultSet,debug);

			while(resultSet.next()) {
				int id = resultSet.getInt("DFesUnidadesCarga_ID");
				if (debug == true) {
					System.out.println("*** Lendo o registro da tabela DFesUnidadesCargas!");
				}
				TUnidCarga unidCarga = factory.createUnidadeCarga(id);
				if (unidCarga != null) {
					// The list is created only for a kept unit, so the method returns null when
					// nothing qualifies.
					if (lista == null) lista = new ArrayList<>();
					lista.add(unidCarga);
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

	public TUnidCarga createUnidadeCarga(int id) throws Exception {
		boolean result = false;
		TUnidCarga unidCarga = new TUnidCarga();

		unidCarga.setTpUnidCarga(resultSet.getString("DFesUCTipo"));
		// A unit with no type is rejected outright, before the seal query runs.
		if (resultSet.wasNull()) return null;

		unidCarga.setIdUnidCarga(resultSet.getString("DFesUCIdUnidCarga"));
		// Only DFesUCIdUnidCarga or DFesUCQtdRat keeps the unit; seals do not count, so a row with
		// a type but both of these null returns null even if it has seals.
		if (resultSet.wasNull() == false) result = true;

		unidCarga.setQtdRat(resultSet.getString("DFesUCQtdRat"));
		if (resultSet.wasNull() == false) result = true;

		// The seals are linked to this unit by DFesLUnidadesCargaID equal to the row's id.
		List<TUnidCarga.LacUnidCarga> lacres = LacresFactory.readUnidCargaFromDb(dataSource, "DFesLUnidadesCargaID="+id, debug);

		// readUnidCargaFromDb returns null when the unit has no seals
		if (lacres != null) unidCarga.getLacUnidCarga().addAll(lacres);

		return result ? unidCarga : null;
	}
}
