/*
 * Reads free-text observation pairs from CTesObsContrFiscos, one table holding two kinds told
 * apart by CTesObTipo: type 1 rows become contributor observations and type 2 rows fiscal
 * observations. Each read method narrows the caller's condition to its type, then builds one entry
 * per row from the text and field-name columns.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.TCTe.InfCte;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ObsContrFiscosFactory {
	
	static final String query = "SELECT * FROM CTesObsContrFiscos WHERE {{condicao}}";

	final ResultSet resultSet;
	
	public ObsContrFiscosFactory(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public static ArrayList<InfCte.Compl.ObsCont> readObsContsFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<InfCte.Compl.ObsCont> lista = null;

		// The type filter is appended to the caller's text, so a condition c becomes "... WHERE c
		// AND CTesObTipo=1".
		String query = ObsContrFiscosFactory.query
				.replace("{{condicao}}",condicao+" AND CTesObTipo=1");

		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);

			ObsContrFiscosFactory factory = new ObsContrFiscosFactory(resultSet);

			while(resultSet.next()) {
				if (debug == true) {
					System.out.println("*** Lendo o registro da tabela ObsContrFiscos!");
				}
				InfCte.Compl.ObsCont obsCont = factory.createObsCont();
				if (lista == null) lista = new ArrayList<>();
				// No null filter here: every matched row adds an entry, with a null text or field
				// name left null on the object; the list is null only when no row matched.
				lista.add(obsCont);
			}
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null)
				resultSet.close();
		}

		return lista;
	}

	public InfCte.Compl.ObsCont createObsCont() throws SQLException {
		InfCte.Compl.ObsCont obsCont = new InfCte.Compl.ObsCont();

		obsCont.setXTexto(resultSet.getString("CTesObXTexto"));
		obsCont.setXCampo(resultSet.getString("CTesObXCampo"));

		return obsCont;
	}

	public static ArrayList<InfCte.Compl.ObsFisco> readObsFiscosFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<InfCte.Compl.ObsFisco> lista = null;

		// Same as the contributor query but restricted to CTesObTipo=2.
		String query = ObsContrFiscosFactory.query
				.replace("{{condicao}}",condicao+" AND CTesObTipo=2");

		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);

			ObsContrFiscosFactory factory = new ObsContrFiscosFactory(resultSet);

			while(resultSet.next()) {
				if (debug == true) {
					System.out.println("*** Lendo o registro da tabela ObsContrFiscos!");
				}
				InfCte.Compl.ObsFisco obsFisco = factory.createObsFisco();
				if (lista == null) lista = new ArrayList<>();
				lista.add(obsFisco);
			}
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null)
				resultSet.close();
		}

		return lista;
	}

	public InfCte.Compl.ObsFisco createObsFisco() throws SQLException {
		InfCte.Compl.ObsFisco obsFisco = new InfCte.Compl.ObsFisco();

		// Reads the same two columns as createObsCont; only the target type differs.
		obsFisco.setXTexto(resultSet.getString("CTesObXTexto"));
		obsFisco.setXCampo(resultSet.getString("CTesObXCampo"));

		return obsFisco;
	}
}
