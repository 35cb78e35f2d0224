/*
 * Turns AutorizacaoXmls rows into MDF-e autXML entries, one per row whose AutorizacaoXml is not
 * NULL. readFromDb advances the cursor and createAutXML reads the current row, so createAutXML is
 * only meaningful between next() calls.
 */
package com.quadelor.factory.mdfe;

import br.inf.portalfiscal.mdfe.TMDFe;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class AutXMLFactory {

	final static String query = "SELECT * FROM AutorizacaoXMLs WHERE {{condicao}}";

	final ResultSet resultSet;


	public AutXMLFactory(ResultSet resultSet){
		this.resultSet   = resultSet;
	}

	/**
	 * The condition is inserted verbatim after WHERE. Returns null rather than an empty list when
	 * no row qualifies, and always closes the result set.
	 */
	static public ArrayList<TMDFe.InfMDFe.AutXML> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<TMDFe.InfMDFe.AutXML> lista = null;
		TMDFe.InfMDFe.AutXML autXML;

		ResultSet resultSet = null;
		String query = AutXMLFactory.query.replace("{{condicao}}", condicao);

		try {
			resultSet = dataSource.readFromDb(query);

			AutXMLFactory factory = new AutXMLFactory(resultSet);

			while (resultSet.next()) {
				if (debug)
					System.out.println("*** Lendo o registro da tabela AutXMLs!");
				autXML = factory.createAutXML();
				if (autXML != null) {
					if (lista == null)
						lista = new ArrayList<TMDFe.InfMDFe.AutXML>();
					lista.add(autXML);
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
	 * The document's length picks the field: 14 characters go to CNPJ and 11 to CPF. Any other
	 * non-NULL length still returns an entry with neither field set, while a NULL value returns
	 * null so the row is skipped.
	 */
	public TMDFe.InfMDFe.AutXML createAutXML() throws SQLException {
		boolean result = false;

		TMDFe.InfMDFe.AutXML autXML = new TMDFe.InfMDFe.AutXML();

		String doc = resultSet.getString("AutorizacaoXml");
		if (!resultSet.wasNull())
			result = true;

		if (doc != null){
			if (doc.length() == 14)
				autXML.setCNPJ(doc);
			else if (doc.length() == 11)
				autXML.setCPF(doc);
		}

		return (result ? autXML : null);
	}
}
