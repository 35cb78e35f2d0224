// Stand-in for the ERP framework that hosts Principal: com.quadelor.jbusiness.sys.SysConexao (only what the project calls).
package com.quadelor.jbusiness.sys;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

import com.quadelor.Conexao;

/**
 * A named JDBC connection. Settings (system properties): erp.conexao.&lt;nome&gt;.url, and when the database
 * asks for them erp.conexao.&lt;nome&gt;.user and erp.conexao.&lt;nome&gt;.password.
 * The reads and writes print the failure on System.err and return the failure value their callers test.
 */
public class SysConexao {

	private static SysConexao sysConexao;

	private final String nome;
	private final String url;
	private Connection connection;

	private SysConexao(String nome, String url) {
		this.nome = nome;
		this.url = url;
	}

	/** The current connection of the program. */
	public static SysConexao getSysConexao() {
		return sysConexao;
	}

	public static void setSysConexao(SysConexao conexao) {
		sysConexao = conexao;
	}

	/** The connection of that name, not yet open; null when no URL is set for it. */
	public static SysConexao getSysConexao(String nome) {
		String url = System.getProperty("erp.conexao." + nome + ".url");
		if (url == null || url.isEmpty()) {
			return null;
		}
		return new SysConexao(nome, url);
	}

	public boolean ativaConexao() {
		try {
			if (isClosed()) {
				String user = System.getProperty("erp.conexao." + nome + ".user");
				if (user == null) {
					connection = DriverManager.getConnection(url);
				} else {
					connection = DriverManager.getConnection(url, user, System.getProperty("erp.conexao." + nome + ".password"));
				}
			}
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean isClosed() {
		try {
			return connection == null || connection.isClosed();
		} catch (SQLException e) {
			return true;
		}
	}

	public String getNome() {
		return nome;
	}

	public Connection getConnection() {
		return connection;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	public boolean executaSQL(String sql, Object[] parametros) {
		try (PreparedStatement statement = prepara(sql, parametros, false)) {
			statement.execute();
			return true;
		} catch (SQLException e) {
			erro(sql, e);
			return false;
		}
	}

	/** INSERT INTO tabela (campos) VALUES (valores); the generated id of the new row, 0 when none or on failure. The int is 0 at the one call site and is not used. */
	public Integer insereSQL(String tabela, int opcao, String[] campos, Object[] valores) {
		String sql = "INSERT INTO " + tabela + " (" + String.join(", ", campos) + ") VALUES ("
				+ "?, ".repeat(campos.length - 1) + "?)";
		try (PreparedStatement statement = prepara(sql, valores, true)) {
			statement.executeUpdate();
			try (ResultSet chaves = statement.getGeneratedKeys()) {
				return chaves.next() ? chaves.getInt(1) : 0;
			}
		} catch (SQLException e) {
			erro(sql, e);
			return 0;
		}
	}

	/** The first row; null when there is none; { Conexao.ERRO } when the query fails. */
	public Object[] readRegistroUnicoToArray(String sql, Object[] parametros) {
		ArrayList<Object[]> registros = le(sql, parametros, 1);
		if (registros == null) {
			return new Object[] { Conexao.ERRO };
		}
		return registros.isEmpty() ? null : registros.get(0);
	}

	/** Every row; null when the query fails. */
	public ArrayList<Object[]> readRegistrosToArrayListOfArray(String sql, Object[] parametros) {
		return le(sql, parametros, Integer.MAX_VALUE);
	}

	/** The open result set (closing it closes its statement); null when the query fails. */
	public ResultSet openRecordset(String sql, Object[] parametros) {
		try {
			PreparedStatement statement = prepara(sql, parametros, false);
			statement.closeOnCompletion();
			return statement.executeQuery();
		} catch (SQLException e) {
			erro(sql, e);
			return null;
		}
	}

	private ArrayList<Object[]> le(String sql, Object[] parametros, int maximo) {
		try (PreparedStatement statement = prepara(sql, parametros, false);
				ResultSet rs = statement.executeQuery()) {
			int colunas = rs.getMetaData().getColumnCount();
			ArrayList<Object[]> registros = new ArrayList<>();
			while (registros.size() < maximo && rs.next()) {
				Object[] registro = new Object[colunas];
				for (int i = 0; i < colunas; i++) {
					registro[i] = rs.getObject(i + 1);
				}
				registros.add(registro);
			}
			return registros;
		} catch (SQLException e) {
			erro(sql, e);
			return null;
		}
	}

	private PreparedStatement prepara(String sql, Object[] parametros, boolean chavesGeradas) throws SQLException {
		PreparedStatement statement = chavesGeradas ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
				: connection.prepareStatement(sql);
		try {
			if (parametros != null) {
				for (int i = 0; i < parametros.length; i++) {
					Object valor = parametros[i];
					if (valor instanceof java.util.Date && !(valor instanceof java.sql.Date || valor instanceof java.sql.Time)) {
						valor = new Timestamp(((java.util.Date) valor).getTime());
					}
					statement.setObject(i + 1, valor);
				}
			}
			return statement;
		} catch (SQLException e) {
			statement.close();
			throw e;
		}
	}

	private static void erro(String sql, SQLException e) {
		System.err.println(sql);
		e.printStackTrace();
	}
}
