package com.quadelor.factory.mdfe;

import br.inf.portalfiscal.mdfe.TMDFe;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Constrói os elementos <seg> do MDF-e a partir dos 
 * registros lidos do banco de dados.
 */
public class SegsFactory {
	
	/**
	 * The condition text is inserted verbatim as the whole WHERE clause.
	 */
	static final String query = "SELECT * FROM MDFesSeguros WHERE {{condicao}}";

	final ResultSet resultSet;
	final DataSource dataSource;
	final boolean debug;
	
	public SegsFactory(ResultSet resultSet, DataSource dataSource, boolean debug) {
		this.resultSet = resultSet;
		this.dataSource = dataSource;
		this.debug = debug;
	}
	    
	/**
	 * Obtêm uma lista de seguros da carga (Seg)!
	 * 
	 * @param dataSource
	 * @param condicao
	 * @param debug  
	 * 
	 * @return Objeto lista de Seg, ou null se não houver nenhum.
	 * 
	 * @throws Exception
	 */
	public static ArrayList<TMDFe.InfMDFe.Seg> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		// Remains null when no row produces a Seg, so callers receive null instead of an empty
		// list.
		ArrayList<TMDFe.InfMDFe.Seg> lista = null;
		ResultSet resultSet = null;
		
		String query = SegsFactory.query.replace("{{condicao}}", condicao);
		
		try {
			resultSet = dataSource.readFromDb(query);
			SegsFactory factory = new SegsFactory(resultSet, dataSource, debug);
			
			while (resultSet.next()) {
				if (debug) System.out.println("*** Lendo o registro da tabela Seguros!");
				
				int id = resultSet.getInt("MDFesSeguro_ID");
				
				TMDFe.InfMDFe.Seg seg = factory.createSeg(id);
				
				if (seg != null) {
					if (lista == null) lista = new ArrayList<TMDFe.InfMDFe.Seg>();
					
					lista.add(seg);
				}
			}
			
			return lista;
		}
		catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null) resultSet.close();
		}		
	}
	
	/**
	 * Obtêm um objeto Seg preenchido com valores lidos do banco de dados!
	 * 
	 * @return Retorna um objeto Seg.
	 * 
	 * @throws SQLException 
	 */
	private TMDFe.InfMDFe.Seg createSeg(int id) throws SQLException {
		TMDFe.InfMDFe.Seg seg = new TMDFe.InfMDFe.Seg();
		TMDFe.InfMDFe.Seg.InfResp infResp = new TMDFe.InfMDFe.Seg.InfResp();
		TMDFe.InfMDFe.Seg.InfSeg infSeg = new TMDFe.InfMDFe.Seg.InfSeg();
		
		infResp.setRespSeg(resultSet.getString("MDFeSRespSeg"));
		
		// Length decides the type: 14 characters is set as CNPJ, 11 as CPF; any other length or
		// null leaves both unset.
		String nrDoc = resultSet.getString("MDFeSRespCnpj_Cpf");
		
		if (nrDoc != null) {
			if (nrDoc.length() == 14) infResp.setCNPJ(nrDoc);
			else if (nrDoc.length() == 11) infResp.setCPF(nrDoc);
		}
		
		seg.setInfResp(infResp);

		infSeg.setXSeg(resultSet.getString("MDFesXSeg"));
		infSeg.setCNPJ(resultSet.getString("MDFeSSegCNPJ"));
		
		seg.setInfSeg(infSeg);
		
		seg.setNApol(resultSet.getString("MDFesNApol"));
		
		// Runs a nested query while the outer ResultSet is still positioned on this row, so all
		// outer columns are read first.
		List<String> nAvers = createNAver(id);
		
		if (nAvers != null) seg.getNAver().addAll(nAvers);
		
		return seg;
	}
	
	// Obtêm a lista de números de averbação do seguro da carga.
	private ArrayList<String> createNAver(int id) throws SQLException {		
		ArrayList<String> lista = null;		
		ResultSet resultSet = null;
		
		String query = "SELECT * FROM MDFesAverbacaos WHERE MDFeAMDFesSeguroID=" + id;
		
		try {
			resultSet = dataSource.readFromDb(query);
			
			while (resultSet.next()) {
				if (debug) System.out.println("*** Lendo o registro da tabela Averbações!");
				
				String nAver = resultSet.getString("MDFeANAver");
				
				// Null numbers are dropped; if every row is null the method returns null.
				if (nAver != null) {
					if (lista == null) lista = new ArrayList<String>();
					
					lista.add(nAver);
				}
			}
			
			return lista;
		}
		catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null) resultSet.close();
		}		
	}
}
