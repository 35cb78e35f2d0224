/*
 * Builds CT-e transport-unit objects from DFesUnidadesTransportes rows. The static readFromDb runs
 * the query, wraps the open ResultSet in a factory instance and calls createUnidadeTransp once per
 * row, so that method always reads the row the cursor is on. For each unit it runs two more
 * queries keyed by the row's id, one for seals and one for cargo units, and attaches whatever they
 * return.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.TUnidCarga;
import br.inf.portalfiscal.cte.TUnidadeTransp;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UnidadeTranspsFactory {

	final static String query = "SELECT * FROM DFesUnidadesTransportes WHERE {{condicao}}";


	final DataSource dataSource;
	final ResultSet resultSet;
	final boolean debug;

	public UnidadeTranspsFactory(DataSource dataSource, ResultSet resultSet, boolean debug){
		this.resultSet   = resultSet;
		this.dataSource  = dataSource;
		this.debug       = debug;
	}

	/**
	 * The caller's condition is pasted verbatim after WHERE. Returns null, not an empty list, when
	 * no row yields a unit, because the list is only created on the first accepted unit. The
	 * finally block closes the result set even when mapping a row throws.
	 */
	static public ArrayList<TUnidadeTransp> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<TUnidadeTransp> lista = null;
		TUnidadeTransp unidTransp;

		ResultSet resultSet = null;
		String query = UnidadeTranspsFactory.query.replace("{{condicao}}", condicao);

		try {
			resultSet = dataSource.readFromDb(query);

			UnidadeTranspsFactory factory = new UnidadeTranspsFactory(dataSource, resultSet, debug);
			int id;
			while (resultSet.next()) {
				id = resultSet.getInt("DFesUnidadesTransporte_ID");
				if (debug)
					System.out.println("*** Lendo o registro da tabela DFesUnidadesTransportes!");
				unidTransp = factory.createUnidadeTransp(id);
				if (unidTransp != null) {
					if (lista == null)
						lista = new ArrayList<TUnidadeTransp>();
					lista.add(unidTransp);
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

	/**
	 * Requires the cursor to be on a row. A NULL type returns null before any child query runs. A
	 * NULL unit id also returns null, but only after the seal and cargo queries have already
	 * executed. QtdRat is copied as-is, NULL included.
	 */
	public TUnidadeTransp createUnidadeTransp(int id) throws Exception {
		boolean result = false;
		TUnidadeTransp unidTransp = new TUnidadeTransp();
		unidTransp.setTpUnidTransp(resultSet.getString("DFesUTTpUnidTransp"));
		if (resultSet.wasNull())
			return null;
		unidTransp.setIdUnidTransp(resultSet.getString("DFesUTIdUnidTransp"));
		if (!resultSet.wasNull())
			result = true;
		unidTransp.setQtdRat(resultSet.getString("DFesUTQtdRat"));

		List<TUnidadeTransp.LacUnidTransp> lacres = LacresFactory.readUnidTranspFromDb(dataSource, "DFesLUnidadesTransporteID=" + id, debug);
		if (lacres != null && !lacres.isEmpty())
			unidTransp.getLacUnidTransp().addAll(lacres);

		List<TUnidCarga> unidCarga = UnidadeCargasFactory.readFromDb(dataSource, "DFesUCUnidadesTransporteID=" + id, debug);
		if (unidCarga != null && !unidCarga.isEmpty())
			unidTransp.getInfUnidCarga().addAll(unidCarga);

		return (result ? unidTransp : null);
	}

}
