/*
 * Gives the program JDBC access to its database in two ways: one lazily created shared instance
 * whose connection comes from the runtime's default SysConexao, or standalone instances bound to a
 * connection URL. Every helper reaches the database through getConnection, which reuses the cached
 * connection and reopens it only when it is null or closed. executaSQL binds an Object array by
 * runtime type through setParametroToPreparedStatement, then tryExecuteStatement drains every
 * result and error of the statement. Most failures are printed or turned into a false result
 * rather than thrown.
 */
package com.quadelor.database;

import com.quadelor.Conexao;
import com.quadelor.Execucao;
import com.quadelor.jbusiness.sys.SysConexao;
import com.quadelor.jbusiness.sys.SysRuntime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class DataSource {

    /**
     * Cached connection; getConnection replaces it whenever it is null or closed.
     */
    protected Connection connection;
    /**
     * Shared instance, created on the first call to getInstancia and returned by every later call.
     */
    protected static DataSource dataSource;

    public static DataSource getInstancia() {
	return getInstancia(null);
    }

    /**
     * The program name is applied only when the instance is first created; later calls ignore it,
     * and null falls back to "DFe".
     */
    public static DataSource getInstancia(String nomePrograma) {
	if (dataSource == null) {
	    if (nomePrograma == null) {
		nomePrograma = "DFe";
	    }
	    SysRuntime.getSysRuntime(); // Pré-inicializa o Runtime
	    Execucao.setNomePrograma(nomePrograma);
	    dataSource = new DataSource();
	}
	return dataSource;
    }

    /**
     * Returns an instance outside the shared singleton, or null after printing the stack trace if
     * the driver cannot connect.
     */
    public static DataSource createDataSource(String connectionUrl) {
	DataSource dataSource = null;
	try {
	    dataSource = new DataSource(connectionUrl);
	} catch (SQLException e) {
	    e.printStackTrace();
	}
	return dataSource;
    }

    private DataSource(String connectionUrl) throws SQLException {
	// Conecta ao Banco através o Driver
	this.connection = DriverManager.getConnection(connectionUrl);
    }

    private DataSource() {
    }

    /**
     * Either leaves the default SysConexao set and open, or ends the whole process with
     * System.exit(0); it therefore returns true whenever it returns at all.
     */
    private boolean ativaConexao() {
	// busca o nome da conexão padrão
	String nomeConexaoPadrao = SysRuntime.getNomeConexaoPadrao();
	// Cria a conexão com o BD
	SysConexao sysConexao = SysConexao.getSysConexao(nomeConexaoPadrao);
	if (sysConexao != null) {
	    sysConexao.ativaConexao();
	}
	// Covers both a missing connection definition and one that still stays closed after
	// activation.
	if (sysConexao == null || sysConexao.isClosed()) {
	    // Se não conseguir refazer a conexão, fecha o programa
	    System.exit(0);
	}
	// Salva a conexão padrão
	SysRuntime.saveNomeConexaoPadrao(sysConexao.getNome());
	// Salva a "SysConexao" como default do Runtime
	SysConexao.setSysConexao(sysConexao);
	return true;
    }

    public Connection getConnection() {
	try {
	    // A connection from createDataSource is used until it closes; after that this falls back
	    // to the runtime's default SysConexao like the shared instance.
	    if (connection == null || connection.isClosed()) {
		if (SysConexao.getSysConexao() == null) {
		    if (!ativaConexao()) {
			try {
			    throw new Exception(
				    "Não existe conexão com o banco de dados.");
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    }
		}
		connection = SysConexao.getSysConexao().getConnection();
	    }
	} catch (SQLException e) {
	    e.printStackTrace();
	}
	return connection;
    }

    public Statement createStatement() throws SQLException {
	return getConnection().createStatement();
    }

    /**
     * Returns true for a null or empty command and for a statement that ran without errors, and
     * false for any SQLException while preparing, binding or executing. Parameters bind in array
     * order from index 1, and the statement is always closed.
     */
    public boolean executaSQL(String comando, Object[] parametros) {
	boolean resultado = false;
	if (comando == null || comando.isEmpty()) {
	    return true; // Conta o que não deu para executar como correto
	}
	if (parametros == null) {
	    parametros = new Object[0];
	}
	PreparedStatement preparedStatement = null;
	try {
	    preparedStatement = getConnection().prepareStatement(comando);
	    try {
		int index = 1;
		for (Object valor : parametros) {
		    if (valor == null) {
			System.out.println("Parametro " + index + " nulo \n");
		    }
		    setParametroToPreparedStatement(preparedStatement, index,
			    valor);
		    index++;
		}
		resultado = tryExecuteStatement(preparedStatement);
	    } catch (SQLException sqlRE) {
		resultado = false;
	    }
	} catch (SQLException sqlPE) {
	    resultado = false;
	} finally {
	    try {
		if (preparedStatement != null) {
		    preparedStatement.close();
		}
	    } catch (SQLException e) {
	    }
	}
	return resultado;
    }

    /**
     * The order of checks matters: String, Integer and the other boxed types are Serializable too,
     * so they must match first, and byte[] must come before Serializable to be stored raw instead
     * of Java-serialized. A null value is bound as a null INTEGER.
     */
    public static void setParametroToPreparedStatement(
	    PreparedStatement preparedStatement, int index, Object valor)
		    throws SQLException {
	// Coloca os parametros que tem valores
	try {
	    if (valor == null) {
		preparedStatement.setNull(index, Types.INTEGER);
	    }
	    else if (valor instanceof String) {
		preparedStatement.setString(index, (String) valor);
	    }
	    else if (valor instanceof Integer) {
		preparedStatement.setInt(index, (Integer) valor);
	    }
	    else if (valor instanceof BigDecimal) {
		preparedStatement.setBigDecimal(index, (BigDecimal) valor);
	    }
	    else if (valor instanceof Float) {
		preparedStatement.setFloat(index, (Float) valor);
	    }
	    else if (valor instanceof Double) {
		preparedStatement.setDouble(index, (Double) valor);
	    }
	    else if (valor instanceof Byte) {
		preparedStatement.setByte(index, (Byte) valor);
	    }
	    else if (valor instanceof Boolean) {
		preparedStatement.setBoolean(index, (Boolean) valor);
	    }
	    else if (valor instanceof Date) {
		Date date = (Date) valor;
		preparedStatement.setTimestamp(index, new Timestamp(
			date.getTime()));
	    }
	    else if (valor instanceof byte[]) {
		byte[] byteArray = (byte[]) valor;
		preparedStatement.setBytes(index, byteArray);
	    }
	    else if (valor instanceof Serializable) {
		// Java-serializes the object and stores the resulting bytes.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(
			os);
		objectOutputStream.writeObject(valor);
		preparedStatement.setBytes(index, os.toByteArray());
	    }
	    else {
		// Grava apenas o nome da classe do objeto
		preparedStatement.setString(index, "/*Classe: \""
			+ valor.getClass().getName() + "\"*/");
	    }
	} catch (SQLException sqlE) {
	    // Caso não seja possível reconhecer os mesmos, ignora
	    if (!sqlE.getMessage().endsWith("Invalid parameter binding(s).")) {
		throw sqlE;
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    // A execução do statement pode conter mais de uma instrução
    private static boolean tryExecuteStatement(PreparedStatement preparedStatement)
	    throws SQLException {
	// Holds the first error; every later distinct error is appended to its getNextException chain,
	// so the caller sees them all through one exception.
	SQLException sqlException = null;
	String mensagemAnterior = null;
	try {
	    // Executa a expressão SQL
	    preparedStatement.execute();
	} catch (SQLException sqlE) {
	    sqlException = sqlE;
	    mensagemAnterior = sqlE.getMessage();
	}
	// Complementa o que foi retornado, incluindo erros
	do {
	    try {
		if (preparedStatement.getMoreResults()) {
		    // In a do-while(true) loop, continue jumps to the always-true condition and asks for
		    // the next result.
		    continue; // Existe um ResultSet, segue para o próximo
		}
		else {
		    int cont = preparedStatement.getUpdateCount();
		    if (cont == -1) {
			break; // Não tem mais nada para retornar
		    }
		}
	    } catch (SQLException se) {
		// Stops on this driver's "not executed" message or on a repeat of the last message, since
		// a driver that keeps raising the same error would otherwise loop forever.
		if (se
			.getMessage()
			.equals(
				"[Microsoft][SQLServer 2000 Driver for JDBC]Invalid operation.  Statement not in an executed state.")
			|| se.getMessage().equals(mensagemAnterior)) {
		    break; // Não tem mais nada para retornar (ou o driver repete o mesmo erro)
		}
		else {
		    mensagemAnterior = se.getMessage();
		    // Compõe o erro para retornar.
		    if (sqlException == null) {
			sqlException = se;
		    }
		    else {
			SQLException nextSQLException = sqlException;
			// Walks to the end of the chain and appends the new error there, keeping the first
			// error at the head.
			do {
			    SQLException ne = nextSQLException
				    .getNextException();
			    if (ne == null) {
				nextSQLException.setNextException(se);
				break;
			    }
			    nextSQLException = ne;
			} while (true);
		    }
		}
	    }
	} while (true);
	// Retorna os erros caso tenha ocorrido
	if (sqlException != null) {
	    throw sqlException;
	}
	else {
	    return true;
	}
    }

    /**
     * The caller owns the returned ResultSet and its Statement, which this method leaves open.
     */
    public ResultSet readFromDb(String query) throws SQLException {
	Statement statement = createStatement();
	return statement.executeQuery(query);
    }

    /**
     * Looks the column up in the SQL Server sysColumns catalog. It returns true only when a row
     * with a non-null name is found; a query error becomes the Conexao.ERRO marker and then false.
     */
    public boolean campoExiste(String nomeTabela, String nomeCampo) {
	String query = "SELECT name FROM sysColumns"
		+ " WHERE id=object_id(?)" + " AND name=? ";
	Object valor;
	// Closing the statement with try-with-resources also closes its ResultSet.
	try (PreparedStatement ps = getConnection().prepareStatement(query)) {
	    ps.setString(1, nomeTabela);
	    ps.setString(2, nomeCampo);
	    ResultSet rs = ps.executeQuery();
	    valor = rs.next() ? rs.getObject(1) : null;
	} catch (SQLException e) {
	    valor = Conexao.ERRO;
	}
	if (valor == null || valor == Conexao.ERRO) {
	    return false;
	}
	else {
	    return true;
	}
    }
}
