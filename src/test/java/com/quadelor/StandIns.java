package com.quadelor;

import java.nio.file.Path;

import stubs.sefaz.Certificados;
import stubs.sefaz.ServidorSefaz;

/** What the job tests share: the SEFAZ stand-in in-process and fresh stand-in databases. */
public final class StandIns {

	public static final Path CHAVES = Path.of("target/sefaz-keys");
	public static final String PFX = CHAVES.resolve(Certificados.PFX).toString();
	public static final String PFX_SENHA = Certificados.PFX_SENHA;
	public static final String TRUSTSTORE = Path.of(Certificados.TRUSTSTORE).toAbsolutePath().toString();

	private static int bancos;

	private StandIns() {
	}

	/** (Re)starts the SEFAZ stand-in on port 443 with empty state; makes the key stores when missing. */
	public static void sefaz() throws Exception {
		ServidorSefaz.start(443, CHAVES);
	}

	/** The URL of a new stand-in database holding only the schema. */
	public static synchronized String novoBanco() {
		return "jdbc:sqlserver-standin:mem:teste" + (++bancos);
	}
}
