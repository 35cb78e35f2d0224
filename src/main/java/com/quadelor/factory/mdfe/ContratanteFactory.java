/*
 * Reads MDFesContratantes rows into contractor entries of the road ANTT block. readFromDb walks
 * the cursor and createInfContratante maps whichever row it is on. Because the mapper never
 * returns null, every row becomes one entry, and the list is null only when the query returns
 * nothing.
 */
package com.quadelor.factory.mdfe;

import br.inf.portalfiscal.mdfe.Rodo;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ContratanteFactory {

	final static String query = "SELECT * FROM MDFesContratantes WHERE {{condicao}}";

	final ResultSet resultSet;
	final DataSource dataSource;
	final boolean debug;


	public ContratanteFactory(ResultSet resultSet, DataSource dataSource, boolean debug){
		this.resultSet   = resultSet;
		this.dataSource  = dataSource;
		this.debug       = debug;
	}

	/**
	 * condicao becomes the WHERE clause verbatim. The result set is closed in finally whether or
	 * not mapping fails.
	 */
	static public ArrayList<Rodo.InfANTT.InfContratante> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<Rodo.InfANTT.InfContratante> lista = null;
		Rodo.InfANTT.InfContratante contratante;

		ResultSet resultSet = null;
		String query = ContratanteFactory.query.replace("{{condicao}}", condicao);

		try {
			resultSet = dataSource.readFromDb(query);

			ContratanteFactory factory = new ContratanteFactory(resultSet, dataSource, debug);

			while (resultSet.next()) {
				if (debug)
					System.out.println("*** Lendo o registro da tabela MDFesContratantes!");
				contratante = factory.createInfContratante();
				if (contratante != null) {
					if (lista == null)
						lista = new ArrayList<Rodo.InfANTT.InfContratante>();
					lista.add(contratante);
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
	 * Never returns null, and XNome is copied even when NULL. The document is routed by length: 14
	 * characters go to CNPJ and 11 to CPF. A NULL document leaves all three identity fields unset.
	 */
	private Rodo.InfANTT.InfContratante createInfContratante() throws SQLException {

		Rodo.InfANTT.InfContratante infContratante = new Rodo.InfANTT.InfContratante();

		infContratante.setXNome(resultSet.getString("MDFesContratante"));
		String nrDoc = resultSet.getString("MDFeCOIDCNPJCPF");
		if (nrDoc != null){
			if (nrDoc.length() == 14)
				infContratante.setCNPJ(nrDoc);
			else if (nrDoc.length() == 11)
				infContratante.setCPF(nrDoc);
			else
				// Documento que nao e CNPJ nem CPF e tratado como ID estrangeiro
				infContratante.setIdEstrangeiro(nrDoc);
		}

		return infContratante;
	}

}
