/*
 * Reads collection orders from CTesOccs for a caller-supplied condition and builds one order per
 * row, with issuer details taken from the same row. readFromDb drives the cursor; createOcc reads
 * the current row and calls createEmiOcc, which reads that same row.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.Rodo;
import br.inf.portalfiscal.cte.TUf;

import com.quadelor.database.DataSource;
import com.quadelor.uteis.Uteis;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class RodoOccsFactory {
	
	static final String query = "SELECT * FROM CTesOccs WHERE {{condicao}}";
	
	final ResultSet resultSet;
	
	public RodoOccsFactory(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public static ArrayList<Rodo.Occ> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<Rodo.Occ> lista = null;

		String query = RodoOccsFactory.query.replace("{{condicao}}",condicao);

		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);

			RodoOccsFactory factory = new RodoOccsFactory(resultSet);

			while(resultSet.next()) {
				if (debug == true) {
					System.out.println("*** Lendo o registro da tabela Ordem de Coleta!");
				}
				Rodo.Occ occ = factory.createOcc();
				if (lista == null) lista = new ArrayList<>();
				if (occ != null) lista.add(occ);
			}
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null)
				resultSet.close();
		}

		return lista;
	}

	public Rodo.Occ createOcc() throws SQLException {
		boolean result = false;
		Rodo.Occ occ = new Rodo.Occ();

		occ.setNOcc(resultSet.getString("CTeOCC"));
		if (resultSet.wasNull() == false) result = true;

		occ.setSerie(resultSet.getString("CTeOCCserie"));
		if (resultSet.wasNull() == false) result = true;

		occ.setDEmi(Uteis.dateFormate(resultSet.getDate("CTeOCCdEmi"),"yyyy-MM-dd"));
		// This check follows getDate directly, since dateFormate is handed the value and not the
		// ResultSet, so it still refers to CTeOCCdEmi.
		if (resultSet.wasNull() == false) result = true;

		Rodo.Occ.EmiOcc emiOcc = createEmiOcc();
		// createEmiOcc always returns a new object, so this branch always runs and every row
		// yields an order, even when all its columns are null.
		if (emiOcc != null) {
			occ.setEmiOcc(emiOcc);
			result = true;
		}

		return result ? occ : null;
	}

	public Rodo.Occ.EmiOcc createEmiOcc() throws SQLException {
		Rodo.Occ.EmiOcc emiOcc = new Rodo.Occ.EmiOcc();

		String nrDoc = resultSet.getString("CTeOCCCNPJ");
		// Only a non-null number is passed on; it is prefixed with fourteen zeros and handed to
		// texto2NFe with length 14.
		if (nrDoc != null)
			emiOcc.setCNPJ(Uteis.texto2NFe("00000000000000"+nrDoc,14));

		emiOcc.setCInt(resultSet.getString("CTeOCCcInt"));
		emiOcc.setIE(resultSet.getString("CTeOCCIE"));

		String sUf = resultSet.getString("CTeOCCUF");
		if (sUf != null) {
			// Upper-casing lets a stored "sp" be looked up as "SP"; a value matching no TUf
			// constant makes valueOf throw IllegalArgumentException, which ends the whole read.
			TUf uf = TUf.valueOf(sUf.toUpperCase());
			emiOcc.setUF(uf);
		}

		emiOcc.setFone(Uteis.soNumeros(resultSet.getString("CTeOCCTelefone")));

		return emiOcc;
	}
}
