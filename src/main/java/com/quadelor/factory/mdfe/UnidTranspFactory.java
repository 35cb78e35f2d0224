package com.quadelor.factory.mdfe;

import br.inf.portalfiscal.mdfe.TUnidCarga;
import br.inf.portalfiscal.mdfe.TUnidadeTransp;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Constrói os elementos de unidade de transporte (TUnidadeTransp) a partir dos 
 * registros lidos do banco de dados.
 */
public class UnidTranspFactory {
	
	/**
	 * The condition text is inserted verbatim as the whole WHERE clause.
	 */
	static final String query = "SELECT * FROM DFesUnidadesTransportes WHERE {{condicao}};";

	final ResultSet resultSet;
	final DataSource dataSource;
	final boolean debug;
	
	public UnidTranspFactory(ResultSet resultSet, DataSource dataSource, boolean debug) {
		this.resultSet = resultSet;
		this.dataSource = dataSource;
		this.debug = debug;
	}
	    
	/**
	 * Obtêm uma lista de unidades de transporte (TUnidadeTransp)!
	 * 
	 * @param dataSource
	 * @param condicao
	 * @param debug  
	 * 
	 * @return  Lista de unidades de transporte, ou null se não houver nenhuma.
	 * 
	 * @throws Exception
	 */
	public static ArrayList<TUnidadeTransp> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		// Stays null when no row yields a unit, which is why callers check before addAll.
		ArrayList<TUnidadeTransp> lista = null;
		ResultSet resultSet = null;		
		
		String query = UnidTranspFactory.query.replace("{{condicao}}", condicao);
		
		try {
			resultSet = dataSource.readFromDb(query);
			UnidTranspFactory factory = new UnidTranspFactory(resultSet, dataSource, debug);
			
			while (resultSet.next()) {
				if (debug) System.out.println("*** Lendo o registro da tabela Unidades de Transportes!");
				
				int id = resultSet.getInt("DFesUnidadesTransporte_ID");
				TUnidadeTransp unidTransp = factory.createTUnidadeTransp(id);
				
				if (unidTransp != null) {
					if (lista == null) lista = new ArrayList<TUnidadeTransp>();
					
					lista.add(unidTransp);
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
	 * Obtêm um objeto TUnidadeTransp preenchido com valores lidos do banco de dados!
	 * 
	 * @return Retorna um objeto TUnidadeTransp.
	 * 
	 * @throws Exception 
	 */
	private TUnidadeTransp createTUnidadeTransp(int id) throws Exception {
		TUnidadeTransp unidadeTransp = new TUnidadeTransp();
		
		unidadeTransp.setTpUnidTransp(resultSet.getString("DFesUTTpUnidTransp"));
		unidadeTransp.setIdUnidTransp(resultSet.getString("DFesUTIdUnidTransp"));
		unidadeTransp.setQtdRat(resultSet.getString("DFesUTQtdRat"));
		
		// readLacresFromDb gives null for a unit without seals.
		List<String> lacres = LacresFactory.readLacresFromDb(dataSource, "DFesLUnidadesTransporteID=" + id, debug);
		
		if (lacres != null) for (String lacre : lacres) {
			TUnidadeTransp.LacUnidTransp lacUnidTransp = new TUnidadeTransp.LacUnidTransp();
			
			lacUnidTransp.setNLacre(lacre);
			
			unidadeTransp.getLacUnidTransp().add(lacUnidTransp);
		}
		
		// Nested lookup keyed by this unit's id; a null result means no cargo units and is
		// skipped.
		List<TUnidCarga> unidCargas = UnidCargaFactory.readFromDb(dataSource, "DFesUCUnidadesTransporteID=" + id, debug);
		
		if (unidCargas != null) unidadeTransp.getInfUnidCarga().addAll(unidCargas);
		
		return unidadeTransp;
	}	
}
