/*
 * Builds the invoice-document entries of a CT-e from rows of CTesNFs selected by a caller-supplied
 * SQL condition. readFromDb runs the query, wraps the open ResultSet in a factory instance and
 * calls createInfoNFe once per row, so createInfoNFe reads whatever row the cursor is on. Each
 * row's CTesNF_ID then keys two further queries that attach its transport units and cargo units.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.TCTe.InfCte;
import br.inf.portalfiscal.cte.TUnidCarga;
import br.inf.portalfiscal.cte.TUnidadeTransp;

import com.quadelor.database.DataSource;
import com.quadelor.uteis.Uteis;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class InfNFesFactory {
	
	static final String query = "SELECT * FROM CTesNFs WHERE {{condicao}}";

	final ResultSet resultSet;
	final DataSource dataSource;
	final boolean debug;
	
	public InfNFesFactory(DataSource dataSource, ResultSet resultSet, boolean debug){
		this.dataSource = dataSource;
		this.resultSet = resultSet;
		this.debug = debug;
	}

	public static ArrayList<InfCte.InfCTeNorm.InfDoc.InfNFe> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		ArrayList<InfCte.InfCTeNorm.InfDoc.InfNFe> lista = null;

		// The condition is pasted in verbatim in place of the placeholder, so it must be a
		// complete SQL predicate.
		String query = InfNFesFactory.query.replace("{{condicao}}",condicao);

		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);

			InfNFesFactory factory = new InfNFesFactory(dataSource,resultSet,debug);

			while(resultSet.next()) {
				int id = resultSet.getInt("CTesNF_ID");
				if (debug == true) {
					System.out.println("*** Lendo o registro da tabela CTesNFs!");
				}
				InfCte.InfCTeNorm.InfDoc.InfNFe infNFe = factory.createInfoNFe(id);
				if (infNFe != null) {
					// The list is created only when a first entry is kept, so the method returns
					// null, not an empty list, when no row qualifies.
					if (lista == null) lista = new ArrayList<>();
					lista.add(infNFe);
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

	public InfCte.InfCTeNorm.InfDoc.InfNFe createInfoNFe(int id) throws Exception {
		boolean result = false;
		InfCte.InfCTeNorm.InfDoc.InfNFe infNFe = new InfCte.InfCTeNorm.InfDoc.InfNFe();

		infNFe.setChave(resultSet.getString("CTeNFChave"));
		// An entry counts only if CTeNFChave or CTePIN is non-null; the forecast date and the
		// child units never set this flag, so a row with both null is dropped even when it has
		// units.
		if (resultSet.wasNull() == false) result = true;

		infNFe.setPIN(resultSet.getString("CTePIN"));
		if (resultSet.wasNull() == false) result = true;

		infNFe.setDPrev(Uteis.dateFormate(resultSet.getDate("CTeNFdPrev"),"yyyy-MM-dd"));

		// The id links this row to its transport units through DFesUTCTesNFID and to its cargo
		// units through DFesUCCTEsNFID.
		List<TUnidadeTransp> unidTransp = UnidadeTranspsFactory.readFromDb(dataSource,"DFesUTCTesNFID="+id, debug);
		if (unidTransp != null && unidTransp.isEmpty() == false) {
			infNFe.getInfUnidTransp().addAll(unidTransp);
		}

		List<TUnidCarga> unidCargas = UnidadeCargasFactory.readFromDb(dataSource,"DFesUCCTEsNFID="+id,debug);
		if (unidCargas != null && unidCargas.isEmpty() == false) {
			infNFe.getInfUnidCarga().addAll(unidCargas);
		}

		return result ? infNFe : null;
	}
}
