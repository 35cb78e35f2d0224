/*
 * Creates a PKCS12 store holding one expired and one valid key pair with keytool, runs
 * RemoveCertificado.main on it with the store password, and checks that only the valid alias is
 * left.
 */
package com.quadelor.nfe;

import static com.quadelor.StandIns.executa;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class RemoveCertificadoTest {

	@Test
	void removeOVencidoEGuardaOValido() throws Exception {
		Path store = Path.of("target/remove-certificado/certs.p12");
		Files.createDirectories(store.getParent());
		// Deleting first keeps keytool from finding an alias from an earlier run, which genkeypair
		// refuses to reuse.
		Files.deleteIfExists(store);
		// Java 17's default store type, the expired entry first
		executa("keytool", "-genkeypair", "-alias", "vencido", "-keyalg", "RSA", "-dname", "CN=Vencido", "-startdate", "-30d",
				"-validity", "10", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "sefazjks");
		// The first entry started 30 days back with 10 days' validity, so it expired 20 days ago;
		// this one lasts 365 days from now.
		executa("keytool", "-genkeypair", "-alias", "valido", "-keyalg", "RSA", "-dname", "CN=Valido", "-validity", "365",
				"-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "sefazjks");

		RemoveCertificado.main(new String[] {store.toString(), "sefazjks"});

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(store.toFile()), "sefazjks".toCharArray());
		assertEquals(List.of("valido"), Collections.list(ks.aliases()));
	}
}
