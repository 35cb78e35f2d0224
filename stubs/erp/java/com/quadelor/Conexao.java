// Stand-in for the ERP framework that hosts Principal: com.quadelor.Conexao (only what the project calls).
package com.quadelor;

public class Conexao {

	/** First value of the row that SysConexao.readRegistroUnicoToArray returns when the query fails; callers compare it with ==. */
	public static final String ERRO = "ERRO";
}
