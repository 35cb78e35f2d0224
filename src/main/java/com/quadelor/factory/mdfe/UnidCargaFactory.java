package com.quadelor.factory.mdfe;

import br.inf.portalfiscal.mdfe.TUnidCarga;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Constrói os elementos de unidade de carga (TUnidCarga) a partir dos 
 * registros lidos do banco de dados.
 */
public class UnidCargaFactory {
	
	/**
	 * The condition text is inserted verbatim as the whole WHERE clause.
	 */
	static final String query = "SELECT * FROM DFesUnidadesCargas WHERE {{condicao}};";

	final ResultSet resultSet;
	final DataSource dataSource;
	final boolean debug;
	
	public UnidCargaFactory(ResultSet resultSet, DataSource dataSource, boolean debug) {
		this.resultSet = resultSet;
		this.dataSource = dataSource;
		this.debug = debug;
	}
	    
	/**
	 * Obtêm uma lista de unidades de carga (TUnidCarga)!
	 * 
	 * @param dataSource
	 * @param condicao
	 * @param debug  
	 * 
	 * @return  Lista de unidades de carga, ou null se não houver nenhuma.
	 * 
	 * @throws Exception
	 */
	public static ArrayList<TUnidCarga> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		// Stays null when no row yields a unit, so callers must null-check the result.
		ArrayList<TUnidCarga> lista = null;
		ResultSet resultSet = null;		
		
		String query = UnidCargaFactory.query.replace("{{condicao}}", condicao);
		
		try {
			resultSet = dataSource.readFromDb(query);
			UnidCargaFactory factory = new UnidCargaFactory(resultSet, dataSource, debug);
			
			while (resultSet.next()) {
				if (debug) System.out.println("*** Lendo o registro da tabela Unidades de Cargas!");
				
				int id = resultSet.getInt("DFesUnidadesCarga_ID");
				TUnidCarga unidCarga = factory.createTUnidCarga(id);
				
				if (unidCarga != null) {
					if (lista == null) lista = new ArrayList<TUnidCarga>();
					
					lista.add(unidCarga);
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
	 * Obtêm um objeto TUnidCarga preenchido com valores lidos do banco de dados!
	 * 
	 * @return Retorna um objeto TUnidCarga.
	 * 
	 * @throws Exception 
	 */
	private TUnidCarga createTUnidCarga(int id) throws Exception {
		TUnidCarga unidCarga = new TUnidCarga();
		
		unidCarga.setTpUnidCarga(resultSet.getString("DFesUCTipo"));
		unidCarga.setIdUnidCarga(resultSet.getString("DFesUCIdUnidCarga"));
		unidCarga.setQtdRat(resultSet.getString("DFesUCQtdRat"));
		
		// readLacresFromDb gives null for a unit without seals.
		List<String> lacres = LacresFactory.readLacresFromDb(dataSource, "DFesLUnidadesCargaID=" + id, debug);
		
		if (lacres != null) for (String lacre : lacres) {
			TUnidCarga.LacUnidCarga lacUnidCarga = new TUnidCarga.LacUnidCarga();
			
			lacUnidCarga.setNLacre(lacre);
			
			unidCarga.getLacUnidCarga().add(lacUnidCarga);
		}
		
		return unidCarga;
	}	
}
