/*
 * Reads MDFesIOTs rows into CIOT entries of the road ANTT block; readFromDb walks the cursor and
 * createInfCIOT maps the row it is currently on.
 */
package com.quadelor.factory.mdfe;

import br.inf.portalfiscal.mdfe.Rodo;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class IOTFactory {

	final static String query = "SELECT * FROM MDFesIOTs WHERE {{condicao}}";

	final ResultSet resultSet;
	final DataSource dataSource;
	final boolean debug;


	public IOTFactory(ResultSet resultSet, DataSource dataSource, boolean debug){
		this.resultSet   = resultSet;
		this.dataSource  = dataSource;
		this.debug       = debug;
	}

	/**
	 * The condition is spliced verbatim after WHERE. Since createInfCIOT never returns null, every
	 * row yields an entry, and null comes back only when the query has no rows.
	 */
	static public ArrayList<Rodo.InfANTT.InfCIOT> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<Rodo.InfANTT.InfCIOT> lista = null;
		Rodo.InfANTT.InfCIOT iot;

		ResultSet resultSet = null;
		String query = IOTFactory.query.replace("{{condicao}}", condicao);

		try {
			resultSet = dataSource.readFromDb(query);

			IOTFactory factory = new IOTFactory(resultSet, dataSource, debug);

			while (resultSet.next()) {
				if (debug)
					System.out.println("*** Lendo o registro da tabela MDFesIOTs!");
				iot = factory.createInfCIOT();
				if (iot != null) {
					if (lista == null)
						lista = new ArrayList<Rodo.InfANTT.InfCIOT>();
					lista.add(iot);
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
	 * MDFesIOT is copied as-is. The document goes to CNPJ at 14 characters and to CPF at 11; NULL
	 * or any other length sets neither.
	 */
	private Rodo.InfANTT.InfCIOT createInfCIOT() throws SQLException {

		Rodo.InfANTT.InfCIOT infCIOT = new Rodo.InfANTT.InfCIOT();

		infCIOT.setCIOT(resultSet.getString("MDFesIOT"));

		String nrDoc = resultSet.getString("MDFeIOCNPJCPF");
		if (nrDoc != null){
			if (nrDoc.length() == 14)
				infCIOT.setCNPJ(nrDoc);
			else if (nrDoc.length() == 11)
				infCIOT.setCPF(nrDoc);
		}

		return infCIOT;
	}

}
