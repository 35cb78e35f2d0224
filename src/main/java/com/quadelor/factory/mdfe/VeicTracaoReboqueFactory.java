package com.quadelor.factory.mdfe;

import br.inf.portalfiscal.mdfe.Rodo.VeicReboque;
import br.inf.portalfiscal.mdfe.Rodo.VeicTracao;
import br.inf.portalfiscal.mdfe.TUf;

import com.quadelor.database.DataSource;
import com.quadelor.uteis.Uteis;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds MDF-e road vehicles (traction and trailers) from MDFesVeiculos rows. An instance wraps
 * one open ResultSet and always reads that cursor's current row.
 */
public class VeicTracaoReboqueFactory {
	/**
	 * The caller's condition replaces {{condicao}}, followed by a vehicle type filter. The
	 * condition must be a SQL boolean expression that still parses with " AND ..." appended.
	 */
	static final String query = "SELECT * FROM MDFesVeiculos WHERE {{condicao}}";
	final ResultSet resultSet;
	final DataSource dataSource;
	final boolean debug;

	
	public VeicTracaoReboqueFactory(ResultSet resultSet, DataSource dataSource, boolean debug) {
		this.resultSet = resultSet;
		this.dataSource = dataSource;
		this.debug = debug;
	}
	
	/**
	 * Ler os dados dos veículos de reboque da tabela MDFesVeiculos.
	 * @param dataSource Conexão com o banco de dados.
	 * @param condicao Condição para selecionar os registros da tabela.
	 * @param debug exibe mensagens de depuração.
	 * @return lista de veículos de reboque ou null.
	 * @throws SQLException em caso de erro de banco de dados.
	 */
	public static ArrayList<VeicReboque> readFromDb(final DataSource dataSource, 
		final String condicao, final boolean debug) throws Exception {
		// Stays null until a row yields a trailer, so a query with no rows returns null rather
		// than an empty list.
		ArrayList<VeicReboque> lista = null;
		// MDFeVTipo=2 selects trailer rows. A condition "A=5" gives "SELECT * FROM MDFesVeiculos
		// WHERE A=5 AND MDFeVTipo=2".
		String query = VeicTracaoReboqueFactory.query.replace("{{condicao}}", condicao+" AND MDFeVTipo=2"); //veículo reboque.
		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);
			VeicTracaoReboqueFactory factory = new VeicTracaoReboqueFactory(resultSet, dataSource, debug);
			// createVeicReboque reads the cursor's current row, so it may run only after next()
			// returned true.
			while(resultSet.next()) {
				if(debug) {
					System.out.println("*** Lendo o registro da tabela Veículos!");
				}
				VeicReboque reboque = factory.createVeicReboque();
				if(reboque != null) {
					if(lista==null) {
						lista = new ArrayList<VeicReboque>(); 
					}
					lista.add(reboque);
				}
			}
			return lista;
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			// Closes the ResultSet on every path, including when a row fails to convert.
			if(resultSet != null) {
				resultSet.close();
			}
		}
	}
	
	/**
	 * Ler os dados do veículo de tração da tabela MDFesVeiculos.
	 * @param dataSource Conexão com o banco de dados.
	 * @param condicao Condição para selecionar os registros da tabela.
	 * @param debug exibe mensagens de depuração.
	 * @return veículo de tração ou null.
	 * @throws SQLException em caso de erro de banco de dados.
	 */
	public static VeicTracao readVeicTracaoFromDb(final DataSource dataSource, 
		final String condicao, final boolean debug) throws Exception {
		// MDFeVTipo=1 selects traction vehicle rows.
		String query = VeicTracaoReboqueFactory.query.replace("{{condicao}}", condicao+" AND MDFeVTipo=1"); //veiculo tração.
		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);
			VeicTracaoReboqueFactory factory = new VeicTracaoReboqueFactory(resultSet, dataSource, debug);
			// Only the first row that yields a vehicle is returned, and later matching rows are
			// ignored. With no rows the result is null.
			while(resultSet.next()) {
				if(debug) {
					System.out.println("*** Lendo o registro da tabela Veículos!");
				}
				// The id is read here because it serves both as cInt and as the key for the driver
				// query.
				int id =resultSet.getInt("MDFesVeiculo_ID");
				VeicTracao tracao = factory.createVeicTracao(id);
				if(tracao != null) {
					return tracao;
				}
			}
			return null;
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if(resultSet != null) {
				resultSet.close();
			}
		}
	}

	/**
	 * Lê os dados do veículo de reboque do registro do ResultSet.<br>
	 * MDFeVTipo=2-Reboque.
	 * @return informações do veículo.
	 * @throws SQLException em caso de erro de banco de dados.
	 */
	private VeicReboque createVeicReboque() throws Exception {
		VeicReboque reboque = new VeicReboque();
		reboque.setCInt(resultSet.getString ("MDFesVeiculo_ID"));  
		reboque.setPlaca(resultSet.getString("MDFeVPlaca"));
		reboque.setRENAVAM(resultSet.getString("MDFeVRENAVAM"));
		reboque.setTara(resultSet.getString("MDFeVTara"));
		reboque.setCapKG(resultSet.getString("MDFeVCapKG"));
		reboque.setCapM3(resultSet.getString("MDFeVCapM3"));
		VeicReboque.Prop prop = createProp();
		if(prop!=null) {
			reboque.setProp(prop);
		}
		reboque.setTpCar(resultSet.getString("MDFeVTpCar"));
		// valueOf needs the exact TUf constant name. Any other text, such as lowercase or padded,
		// throws IllegalArgumentException. A null column leaves UF unset.
		String uf = resultSet.getString("MDFeVUF");
		if(uf!=null) {
			reboque.setUF(TUf.valueOf(uf));
		}
		return reboque;
	}
	
	/**
	 * Ler os dados de propriedade do veículo de reboque da tabela MDFesVeiculos.
	 * @return dados de propriedade.
	 * @throws SQLException em caso de erro de banco de dados.
	 */
	private VeicReboque.Prop createProp() throws SQLException {
		VeicReboque.Prop prop = new VeicReboque.Prop();
		String nrDoc = resultSet.getString("MDFeVCNPJCPF");
		if(nrDoc!=null) {
			// The document length picks the field: 14 characters go to CNPJ and 11 to CPF. Any
			// other length, including a value with punctuation, leaves both unset.
			if(nrDoc.length()==14) {
				prop.setCNPJ(nrDoc);
			} else if(nrDoc.length()==11) {
				prop.setCPF(nrDoc);
			} 
		}
		prop.setTpProp(resultSet.getString("MDFeVTpProp"));
		prop.setRNTRC(resultSet.getString("MDFeVRNTRC"));
		prop.setXNome(resultSet.getString("MDFeVXNome"));
		prop.setIE(resultSet.getString("MDFeVIE"));
		// The IE's UF comes from MDFeVUFIE, a column separate from the vehicle's MDFeVUF.
		String uf = resultSet.getString("MDFeVUFIE");
		if(uf!=null) {
			prop.setUF(TUf.valueOf(uf));
		}
		return prop;
	}
	
	private VeicTracao createVeicTracao(int id) throws Exception {
		VeicTracao tracao = new VeicTracao();
		tracao.setCInt(id+"");  
		tracao.setPlaca(resultSet.getString("MDFeVPlaca"));
		tracao.setRENAVAM(resultSet.getString("MDFeVRENAVAM"));
		tracao.setTara(resultSet.getString("MDFeVTara"));
		tracao.setCapKG(resultSet.getString("MDFeVCapKG"));
		tracao.setCapM3(resultSet.getString("MDFeVCapM3"));
		VeicTracao.Prop prop = createPropTracao();
		tracao.setProp(prop);
		tracao.setTpRod(resultSet.getString("MDFeVTpRod"));
		tracao.setTpCar(resultSet.getString("MDFeVTpCar"));
		String uf = resultSet.getString("MDFeVUF");
		if(uf!=null) {
			tracao.setUF(TUf.valueOf(uf));
		}
		// This opens a second query while this vehicle's ResultSet is still open, so the data
		// source must allow both at once.
		List<VeicTracao.Condutor> condutores = readCondutorFromDb(id);
		if(condutores!=null) {
			// Drivers are appended to the list held by tracao.
			tracao.getCondutor().addAll(condutores);
		}
		return tracao;
	}

	/**
	 * Ler os dados de propriedade do veículo de tração da tabela MDFesVeiculos.
	 * @return dados de propriedade.
	 * @throws SQLException em caso de erro de banco de dados.
	 */
	private VeicTracao.Prop createPropTracao() throws SQLException {
		VeicTracao.Prop prop = new VeicTracao.Prop();
		String nrDoc = resultSet.getString("MDFeVCNPJCPF");
		if(nrDoc!=null) {
			if(nrDoc.length()==14) {
				prop.setCNPJ(nrDoc);
			} else if(nrDoc.length()==11) {
				prop.setCPF(nrDoc);
			} 
		}
		prop.setTpProp(resultSet.getString("MDFeVTpProp"));
		prop.setRNTRC(resultSet.getString("MDFeVRNTRC"));
		prop.setXNome(resultSet.getString("MDFeVXNome"));
		prop.setIE(resultSet.getString("MDFeVIE"));
		String uf = resultSet.getString("MDFeVUFIE");
		if(uf!=null) {
			prop.setUF(TUf.valueOf(uf));
		}
		return prop;
	}
	
	/**
	 * Ler os dados dos condutores do veículo de tração da tabela MDFesCondutors.
	 * @param id identificador do veículo na tabela MDFesVeiculos.
	 * @return lista de condutores ou null.
	 * @throws SQLException em caso de erro de banco de dados.
	 */
	private ArrayList<VeicTracao.Condutor> readCondutorFromDb(int id) throws Exception {
		// Stays null when the vehicle has no drivers, and createVeicTracao checks for that.
		ArrayList<VeicTracao.Condutor> lista = null;
		// The id is an int, so the condition is always a bare number.
		String query = "SELECT * FROM MDFesCondutors WHERE MDFeCMDFesVeiculoID="+id;
		ResultSet resultSet = null;
		try {
			resultSet = dataSource.readFromDb(query);
			while(resultSet.next()) {
				if(debug) {
					System.out.println("*** Lendo o registro da tabela Condutores!");
				}
				VeicTracao.Condutor condutor = new VeicTracao.Condutor();
				condutor.setXNome(Uteis.texto2NFe(resultSet.getString("MDFesCondutor"),60));
				condutor.setCPF(resultSet.getString("MDFeCCPF"));
				if(lista==null) {
					lista = new ArrayList<VeicTracao.Condutor>(); 
				}
				lista.add(condutor);
			}
			return lista;
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if(resultSet != null) {
				resultSet.close();
			}
		}
	}
	
}
