/*
 * Reads unloading-municipality rows that match a condition from the caller and turns each one into
 * an InfMunDescarga. Each municipality is then filled with NF-e, CT-e or MDF-e document entries,
 * read from a second table by the municipality's id. Each document in turn gets its transport
 * units from UnidTranspFactory. The static readFromDb opens the outer result set and hands it to a
 * factory instance, whose createInfMunDescarga reads the current row of that shared set, so it may
 * be called only while the cursor sits on a row. Each nested query opens its own result set and
 * closes it in a finally block.
 */
package com.quadelor.factory.mdfe;

import br.inf.portalfiscal.mdfe.TMDFe;
import br.inf.portalfiscal.mdfe.TUnidadeTransp;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Constrói os elementos <infMunDescarga> do MDF-e a partir dos 
 * registros lidos do banco de dados.
 */
public class MunDescarregaFactory {
	
	/**
	 * The {{condicao}} placeholder is replaced as plain text, so the caller must pass a complete
	 * SQL boolean expression.
	 */
	static final String query = "SELECT * FROM MDFesMunDescargas WHERE {{condicao}}";

	/**
	 * This is the outer municipality cursor. readDocsFromDb declares a local resultSet of its own
	 * that shadows it.
	 */
	final ResultSet resultSet;
	final DataSource dataSource;
	final boolean debug;
	
	public MunDescarregaFactory(ResultSet resultSet, DataSource dataSource, boolean debug) {
		this.resultSet = resultSet;
		this.dataSource = dataSource;
		this.debug = debug;
	}
	    
	/**
	 * Obtêm uma lista de municípios de descarregamento (InfMunDescarga)!
	 * 
	 * @param dataSource
	 * @param condicao
	 * @param debug  
	 * 
	 * @return  Lista de municípios de descarregamento, ou null se não houver nenhum.
	 * 
	 * @throws Exception
	 */
	public static ArrayList<TMDFe.InfMDFe.InfDoc.InfMunDescarga> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		// The list stays null until the first element is added, so a query with no rows returns
		// null rather than an empty list, and callers must check for null.
		ArrayList<TMDFe.InfMDFe.InfDoc.InfMunDescarga> lista = null;
		ResultSet resultSet = null;
		
		// The condition is inserted verbatim; for example "MDFeID=7" gives "SELECT * FROM
		// MDFesMunDescargas WHERE MDFeID=7".
		String query = MunDescarregaFactory.query.replace("{{condicao}}", condicao);
		
		try {
			resultSet = dataSource.readFromDb(query);
			MunDescarregaFactory factory = new MunDescarregaFactory(resultSet, dataSource, debug);
			
			while (resultSet.next()) {
				if (debug) System.out.println("*** Lendo o registro da tabela Municípios (descarrega)!");
				
				int id = resultSet.getInt("MDFesMunDescarga_ID");
				
				// The factory reads fields from the row the loop has just advanced to, so this
				// call must stay before the next call to next().
				TMDFe.InfMDFe.InfDoc.InfMunDescarga infMunDescarga = factory.createInfMunDescarga(id);
				
				if (infMunDescarga != null) {
					if (lista == null) lista = new ArrayList<TMDFe.InfMDFe.InfDoc.InfMunDescarga>();
					
					lista.add(infMunDescarga);
				}
			}
			
			return lista;
		}
		catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			// This closes the outer set even when a nested read throws. The SQLException catch
			// only rethrows the same exception.
			if (resultSet != null) resultSet.close();
		}		
	}
	
	/**
	 * Obtêm um objeto InfMunDescarga preenchido com valores lidos do banco de dados!
	 * 
	 * @return Retorna um objeto InfMunDescarga.
	 * 
	 * @throws Exception 
	 */
	private TMDFe.InfMDFe.InfDoc.InfMunDescarga createInfMunDescarga(int id) throws Exception {
		TMDFe.InfMDFe.InfDoc.InfMunDescarga infMunDescarga = new TMDFe.InfMDFe.InfDoc.InfMunDescarga();
		
		// These values come from the outer cursor's current row, not from the id argument.
		infMunDescarga.setCMunDescarga(resultSet.getString("MDFeMDCMun"));
		infMunDescarga.setXMunDescarga(resultSet.getString("MDFeMDXMun"));
		
		// readDocsFromDb adds the document entries straight into infMunDescarga's lists.
		if (readDocsFromDb(id, infMunDescarga) == false) return null;
		
		return infMunDescarga;
	}
	
	// Lê os documentos do município; o tipo do documento (55 NF-e, 57 CT-e, 58 MDF-e) define o elemento criado.
	private boolean readDocsFromDb(int id, TMDFe.InfMDFe.InfDoc.InfMunDescarga infMunDescarga) throws Exception {
		// The municipality's primary key links its documents to it. Each call runs one query, and
		// each document then starts further queries for its units.
		String query = "SELECT * FROM MDFesDocs WHERE MDFeDMDFeSMunDescargaID=" + id;
		ResultSet resultSet = null;
		
		try {
			resultSet = dataSource.readFromDb(query);
			
			while (resultSet.next()) {
				if (debug) System.out.println("*** Lendo o registro da tabela Documentos!");
				
				int docId = resultSet.getInt("MDFesDoc_ID");				
				int modDoc = resultSet.getInt("MDFeDTpDoc");
				
				// A document type other than 55, 57 or 58 adds nothing and raises no error.
				if (modDoc == 55) {
					// The current document row is passed in, so the create methods read its fields
					// before the loop advances.
					TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfNFe infNFe = createInfNFe(docId, resultSet);
					
					if (infNFe != null) infMunDescarga.getInfNFe().add(infNFe);
				} else if (modDoc == 57) {
					TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfCTe infCTe = createInfCTe(docId, resultSet);
					
					if (infCTe != null) infMunDescarga.getInfCTe().add(infCTe);
				} else if (modDoc == 58) {
					TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfMDFeTransp infMDFe = createInfMDFeTransp(docId, resultSet);
					
					if (infMDFe != null) infMunDescarga.getInfMDFeTransp().add(infMDFe);
				}
			}
			
			return true;
		}
		catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null) resultSet.close();
		}		
	}

	private TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfNFe createInfNFe(int docId, ResultSet rst) throws Exception {
		TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfNFe infNFe = new TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfNFe();
		
		infNFe.setChNFe(rst.getString("MDFeDChave"));
		infNFe.setSegCodBarra(rst.getString("MDFeDSegCodBarra"));
		
		// A null or "0" leaves the indicator unset, and any other value, such as "S" or "2", sets
		// it to "1".
		String indReentrega = rst.getString("MDFeDIndReentrega");
		if (indReentrega != null) {
			if (indReentrega.equalsIgnoreCase("0") == false) infNFe.setIndReentrega("1");
		}
		
		// Transport units are chosen by document id, and a null result from the lookup adds
		// nothing.
		List<TUnidadeTransp> infUnidTransps = UnidTranspFactory.readFromDb(dataSource, "DFesUTMDFesDocID=" + docId, debug);
		
		if (infUnidTransps != null) infNFe.getInfUnidTransp().addAll(infUnidTransps); 
		
		return infNFe;
	}

	private TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfCTe createInfCTe(int docId, ResultSet rst) throws Exception {
		TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfCTe infCTe = new TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfCTe();
		
		infCTe.setChCTe(rst.getString("MDFeDChave"));
		infCTe.setSegCodBarra(rst.getString("MDFeDSegCodBarra"));
		
		String indReentrega = rst.getString("MDFeDIndReentrega");
		if (indReentrega != null) {
			if (indReentrega.equalsIgnoreCase("0") == false) infCTe.setIndReentrega("1");
		}

		TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfCTe.InfEntregaParcial infEntregaParcial = new TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfCTe.InfEntregaParcial();
		
		// The quantities are copied as the database strings, with no numeric parsing.
		infEntregaParcial.setQtdTotal(rst.getString("MDFeDQtdTotal"));
		infEntregaParcial.setQtdParcial(rst.getString("MDFeDQtdParcial"));
		
		if (infEntregaParcial != null) {
			// The partial-delivery element is attached only when at least one of the two
			// quantities is non-null. If both are null, the CT-e has no such element.
			if ((infEntregaParcial.getQtdTotal() != null) || (infEntregaParcial.getQtdParcial() != null)) infCTe.setInfEntregaParcial(infEntregaParcial);
		}
		
		List<TUnidadeTransp> infUnidTransps = UnidTranspFactory.readFromDb(dataSource, "DFesUTMDFesDocID=" + docId, debug);
		
		if (infUnidTransps != null) infCTe.getInfUnidTransp().addAll(infUnidTransps); 
		
		return infCTe;
	}
	
	private TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfMDFeTransp createInfMDFeTransp(int docId, ResultSet rst) throws Exception {
		TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfMDFeTransp infMDFe = new TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfMDFeTransp();
		
		infMDFe.setChMDFe(rst.getString("MDFeDChave"));
		// As for NF-e and CT-e, null or "0" leave the indicator unset and any other value gives "1".
		String indReentrega = rst.getString("MDFeDIndReentrega");
		if (indReentrega != null && indReentrega.equalsIgnoreCase("0") == false) infMDFe.setIndReentrega("1");
		
		List<TUnidadeTransp> infUnidTransps = UnidTranspFactory.readFromDb(dataSource, "DFesUTMDFesDocID=" + docId, debug);
		
		if (infUnidTransps != null) infMDFe.getInfUnidTransp().addAll(infUnidTransps); 
		
		return infMDFe;
	}
}
