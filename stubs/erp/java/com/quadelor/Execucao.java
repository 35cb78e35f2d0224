// Stand-in for the ERP framework that hosts Principal: com.quadelor.Execucao (only what the project calls).
package com.quadelor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import com.quadelor.jbusiness.sys.SysRuntime;

public class Execucao {

	private static String nomePrograma;

	public static void setNomePrograma(String nome) {
		nomePrograma = nome;
	}

	/** Sends System.err, appending, to the file &lt;nome&gt;.log in SysRuntime.getPathExecucao(). */
	public static boolean gravaSystemErrToFileLog(String nome) {
		File arquivo = new File(SysRuntime.getPathExecucao(), nome + ".log");
		try {
			System.setErr(new PrintStream(new FileOutputStream(arquivo, true), true));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
