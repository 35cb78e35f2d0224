package com.quadelor.factory.mdfe;

import br.inf.portalfiscal.mdfe.Rodo;

import com.quadelor.database.DataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Constrói os dispositivos de vale-pedágio (Rodo.InfANTT.ValePed.Disp) a partir dos 
 * registros lidos do banco de dados.
 */
public class ValePedagioDispFactory {
	
	/**
	 * The condition text is inserted verbatim as the whole WHERE clause.
	 */
	static final String query = "SELECT * FROM MDFesValePedDispositivos WHERE {{condicao}};";

	final ResultSet resultSet;
	final DataSource dataSource;
	final boolean debug;
	
	public ValePedagioDispFactory(ResultSet resultSet, DataSource dataSource, boolean debug) {
		this.resultSet = resultSet;
		this.dataSource = dataSource;
		this.debug = debug;
	}
	    
	/**
	 * Obtêm uma lista de Rodo.InfANTT.ValePed.Disp carregados!
	 * 
	 * @param dataSource
	 * @param condicao
	 * @param debug
	 * 
	 * @return Objeto ArrayList de Rodo.InfANTT.ValePed.Disp, ou null se não houver nenhum.
	 * 
	 * @throws Exception
	 */
	public static ArrayList<Rodo.InfANTT.ValePed.Disp> readFromDb(DataSource dataSource, String condicao, boolean debug) throws Exception {
		// Stays null when no device row is read, so callers receive null rather than an empty
		// list.
		ArrayList<Rodo.InfANTT.ValePed.Disp> lista = null;
		ResultSet resultSet = null;
		
		String query = ValePedagioDispFactory.query.replace("{{condicao}}", condicao);
		
		try {
			resultSet = dataSource.readFromDb(query);
			ValePedagioDispFactory factory = new ValePedagioDispFactory(resultSet, dataSource, debug);
			
			while (resultSet.next()) {
				if (debug) System.out.println("*** Lendo o registro da tabela MDFesValePedDispositivos!");
				
				// createDisp always returns a new object, so every row read adds one element.
				Rodo.InfANTT.ValePed.Disp disp = factory.createDisp();
				
				if (disp != null) {
					if (lista == null) lista = new ArrayList<Rodo.InfANTT.ValePed.Disp>();
					
					lista.add(disp);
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
	 * Obtêm um objeto Rodo.InfANTT.ValePed.Disp preenchido com valores lidos do banco de dados!
	 * 
	 * @return Retorna um objeto Rodo.InfANTT.ValePed.Disp.
	 * 
	 * @throws SQLException 
	 */
	private Rodo.InfANTT.ValePed.Disp createDisp() throws SQLException {
		Rodo.InfANTT.ValePed.Disp disp = new Rodo.InfANTT.ValePed.Disp();
		
		disp.setCNPJForn(resultSet.getString("MDFeVPDCNPJForn"));
		
		// Length decides the payer field: 14 characters goes to CNPJPg, 11 to CPFPg; other lengths
		// or null set neither.
		String nrDoc = resultSet.getString("MDFeVPDCNPJCPFPg");
		
		if (nrDoc != null) {
			if (nrDoc.length() == 14) disp.setCNPJPg(nrDoc);
			else if (nrDoc.length() == 11) disp.setCPFPg(nrDoc);
		}
		
		// Values are copied as strings exactly as stored, with no formatting or validation here.
		disp.setNCompra(resultSet.getString("MDFeVPDNCompra"));
		disp.setVValePed(resultSet.getString("MDFeVPDVValePed"));
		disp.setTpValePed(resultSet.getString("MDFeVPDTpValePed"));
		
		return disp;
	}
}
