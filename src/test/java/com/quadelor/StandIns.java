package com.quadelor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubs.sefaz.Certificados;
import stubs.sefaz.ServidorSefaz;

/** What the job tests share: the SEFAZ stand-in in-process and fresh stand-in databases. */
public final class StandIns {

	/**
	 * Relative to the working directory. sefaz() creates the key stores here when they are
	 * missing.
	 */
	public static final Path CHAVES = Path.of("target/sefaz-keys");
	public static final String PFX = CHAVES.resolve(Certificados.PFX).toString();
	public static final String PFX_SENHA = Certificados.PFX_SENHA;
	public static final String TRUSTSTORE = Path.of(Certificados.TRUSTSTORE).toAbsolutePath().toString();

	/**
	 * Synchronized so tests running in parallel get distinct names: teste1, teste2, and so on.
	 */
	private static int bancos;

	private StandIns() {
	}

	/** (Re)starts the SEFAZ stand-in on port 443 with empty state; makes the key stores when missing. */
	public static void sefaz() throws Exception {
		// Port 443 is the default https port, which the URLs built by Sefaz imply since they carry
		// none.
		ServidorSefaz.start(443, CHAVES);
	}

	/** The URL of a new stand-in database holding only the schema. */
	public static synchronized String novoBanco() {
		return "jdbc:sqlserver-standin:mem:teste" + (++bancos);
	}

	/** Runs a command (keytool from this JDK when the first argument is "keytool") and fails on a non-zero exit. */
	public static void executa(String... comando) throws Exception {
		List<String> linha = new ArrayList<>(List.of(comando));
		// The absolute path under java.home runs this JDK's keytool whatever the PATH holds.
		if (comando[0].equals("keytool")) linha.set(0, Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
		Process processo = new ProcessBuilder(linha).redirectErrorStream(true).start();
		// stderr is merged, and all output is read before waitFor so a full pipe cannot stall the
		// process.
		String saida = new String(processo.getInputStream().readAllBytes());
		if (processo.waitFor() != 0) throw new IOException(String.join(" ", comando) + ": " + saida);
	}
}
