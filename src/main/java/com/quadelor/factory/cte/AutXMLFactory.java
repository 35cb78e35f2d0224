/*
 * Loads the authorized-document entries of a CTe from the AutorizacaoXMLs table and turns each row
 * into an AutXML that holds either a CNPJ or a CPF. The static readFromDb runs the query and walks
 * the rows with one factory bound to the same ResultSet. It closes that ResultSet when done.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.TCTe.InfCte.AutXML;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class AutXMLFactory {

	final ResultSet resultSet;
	static final String query = "SELECT * FROM AutorizacaoXMLs WHERE {{condicao}}";

	public AutXMLFactory(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	/**
	 * Returns null, not an empty list, when no row yields an entry; condicao is inserted as is
	 * after WHERE.
	 */
	public static ArrayList<AutXML> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<AutXML> lista = null;
		String query = AutXMLFactory.query.replace("{{condicao}}", condicao);
		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);
			AutXMLFactory factory = new AutXMLFactory(resultSet);
			while (resultSet.next()) {
				if (debug) System.out.println("*** Lendo o registro da tabela AutXMLs!");
				AutXML autXML = factory.createAutXML();
				if (autXML != null) {
					if (lista == null) {
						lista = new ArrayList<AutXML>();
					}
					lista.add(autXML);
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

	public AutXML createAutXML() throws SQLException {
		boolean result = false;
		AutXML autXML = new AutXML();
		String doc = resultSet.getString("AutorizacaoXml"); if (!resultSet.wasNull()) result = true;
		if (doc != null) {
			// The length picks the field: 14 characters go to CNPJ and 11 to CPF. Any other
			// non-null value still yields an AutXML with neither field set.
			if (doc.length() == 14) {
				autXML.setCNPJ(doc);
			} else if (doc.length() == 11) {
				autXML.setCPF(doc);
			}
		}
		return result ? autXML : null;
	}
}
