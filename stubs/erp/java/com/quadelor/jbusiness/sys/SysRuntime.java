// Stand-in for the ERP framework that hosts Principal: com.quadelor.jbusiness.sys.SysRuntime (only what the project calls).
package com.quadelor.jbusiness.sys;

/**
 * Settings (system properties):
 * erp.pathExecucao (default: user.dir), erp.pathPlugins (a folder inside the program's path, default "plugins"),
 * erp.conexaoPadrao (the default connection name, default "padrao").
 */
public class SysRuntime {

	private static final SysRuntime sysRuntime = new SysRuntime();

	public static SysRuntime getSysRuntime() {
		return sysRuntime;
	}

	public static String getPathExecucao() {
		return System.getProperty("erp.pathExecucao", System.getProperty("user.dir"));
	}

	/** Relative: Principal joins it to the program's path. */
	public static String getPathPlugins() {
		return System.getProperty("erp.pathPlugins", "plugins");
	}

	public static String getNomeConexaoPadrao() {
		return System.getProperty("erp.conexaoPadrao", "padrao");
	}

	/** Kept for this run only. */
	public static void saveNomeConexaoPadrao(String nome) {
		System.setProperty("erp.conexaoPadrao", nome);
	}
}
