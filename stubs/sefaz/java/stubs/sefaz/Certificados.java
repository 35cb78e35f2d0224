/*
 * Stand-in for SEFAZ (the NF-e, CT-e and MDF-e web services): the key stores of the stand-in, made
 * with keytool when missing or out of date, and the server's SSL context.
 */
package stubs.sefaz;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Files, all in the keys folder except the trust store:
 * - ca.p12: the stand-in's test CA (PKCS12, password "standin", alias "ca"), and ca.pem its certificate;
 * - servidor.p12: the server's key (PKCS12, password "standin"), issued by the CA, SANs = the host
 *   names of stubs/sefaz/hosts;
 * - empresa.pfx: the company's A1 certificate (PKCS12, password PFX_SENHA), CN "EMPRESA TESTE
 *   LTDA:" + CNPJ, issued by the CA, valid for a year; it signs the documents and is the TLS
 *   client certificate;
 * - <user.dir>/sefazcerts.jks: what the client trusts (JKS, password "sefazjks"): the CA.
 */
public final class Certificados {

	public static final String CNPJ = "12345678000195";
	public static final String PFX = "empresa.pfx";
	public static final String PFX_SENHA = "empresa123";
	public static final String TRUSTSTORE = "sefazcerts.jks";
	public static final String TRUSTSTORE_SENHA = "sefazjks";

	private static final String CA = "ca.p12";
	private static final String CA_PEM = "ca.pem";
	private static final String SERVIDOR = "servidor.p12";
	private static final String SENHA = "standin";

	private Certificados() {
	}

	/** Makes whatever is missing, expired or (server) not matching the host names. */
	static void prepara(Path dir, Collection<String> hosts) throws Exception {
		Files.createDirectories(dir);
		Path ca = dir.resolve(CA), servidor = dir.resolve(SERVIDOR), pfx = dir.resolve(PFX);
		Path truststore = Path.of(System.getProperty("user.dir"), TRUSTSTORE);
		X509Certificate certCa = certificado(ca, SENHA);
		if (certCa == null) {
			Files.deleteIfExists(ca);
			keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=SEFAZ Stand-in CA, O=Stand-in, C=BR", "-ext", "bc:c", "-ext", "ku:c=keyCertSign,cRLSign",
					"-keystore", ca.toString(), "-storetype", "PKCS12", "-storepass", SENHA);
			certCa = certificado(ca, SENHA);
			Files.deleteIfExists(dir.resolve(CA_PEM));
			Files.deleteIfExists(servidor);
			Files.deleteIfExists(pfx);
		}
		X509Certificate certServidor = certificado(servidor, SENHA);
		if (certServidor == null || !dns(certServidor).equals(new TreeSet<>(hosts))) {
			List<String> sans = new ArrayList<>();
			for (String host : hosts) sans.add("dns:" + host);
			emite(dir, servidor, SENHA, "servidor", "CN=" + hosts.iterator().next() + ", O=Stand-in, C=BR", 825,
					"-ext", "san=" + String.join(",", sans), "-ext", "eku=serverAuth", "-ext", "ku=digitalSignature,keyEncipherment");
		}
		if (certificado(pfx, PFX_SENHA) == null) {
			emite(dir, pfx, PFX_SENHA, "empresa", "CN=EMPRESA TESTE LTDA:" + CNPJ + ", OU=Stand-in, O=ICP-Brasil, C=BR", 365,
					"-ext", "eku=clientAuth", "-ext", "ku=digitalSignature,nonRepudiation,keyEncipherment");
		}
		KeyStore confiaveis = carrega(truststore, "JKS", TRUSTSTORE_SENHA);
		if (confiaveis == null || confiaveis.getCertificateAlias(certCa) == null) {
			Files.deleteIfExists(truststore);
			keytool("-importcert", "-noprompt", "-alias", "sefaz-standin-ca", "-file", exportaCa(dir).toString(),
					"-keystore", truststore.toString(), "-storetype", "JKS", "-storepass", TRUSTSTORE_SENHA);
		}
	}

	/** TLS with the server's key, asking for a client certificate issued by the CA. */
	static SSLContext contexto(Path dir) throws Exception {
		KeyManagerFactory chaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		chaves.init(carrega(dir.resolve(SERVIDOR), "PKCS12", SENHA), SENHA.toCharArray());
		KeyStore ca = KeyStore.getInstance("PKCS12");
		ca.load(null, null);
		ca.setCertificateEntry("ca", certificado(dir.resolve(CA), SENHA));
		TrustManagerFactory confianca = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		confianca.init(ca);
		SSLContext contexto = SSLContext.getInstance("TLS");
		contexto.init(chaves.getKeyManagers(), confianca.getTrustManagers(), null);
		return contexto;
	}

	/** A key pair in its own PKCS12 store, its certificate issued by the CA. */
	private static void emite(Path dir, Path arquivo, String senha, String alias, String dname, int dias, String... extensoes)
			throws Exception {
		Path pedido = dir.resolve(alias + ".csr"), emitido = dir.resolve(alias + ".pem");
		Files.deleteIfExists(arquivo);
		keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", dname,
				"-keystore", arquivo.toString(), "-storetype", "PKCS12", "-storepass", senha);
		keytool("-certreq", "-alias", alias, "-keystore", arquivo.toString(), "-storepass", senha, "-file", pedido.toString());
		List<String> gencert = new ArrayList<>(List.of("-gencert", "-alias", "ca", "-keystore", dir.resolve(CA).toString(),
				"-storepass", SENHA, "-infile", pedido.toString(), "-outfile", emitido.toString(), "-rfc", "-validity", String.valueOf(dias)));
		gencert.addAll(List.of(extensoes));
		keytool(gencert.toArray(new String[0]));
		// the reply is the chain (certificate, CA), so the store holds one key entry with its chain
		Files.writeString(emitido, Files.readString(emitido) + Files.readString(exportaCa(dir)));
		keytool("-importcert", "-noprompt", "-alias", alias, "-file", emitido.toString(), "-keystore", arquivo.toString(), "-storepass", senha);
		Files.delete(pedido);
		Files.delete(emitido);
	}

	private static Path exportaCa(Path dir) throws Exception {
		Path pem = dir.resolve(CA_PEM);
		if (!Files.exists(pem)) keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", dir.resolve(CA).toString(), "-storepass", SENHA, "-file", pem.toString());
		return pem;
	}

	private static void keytool(String... argumentos) throws Exception {
		List<String> comando = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		comando.addAll(List.of(argumentos));
		Process processo = new ProcessBuilder(comando).redirectErrorStream(true).start();
		String saida = new String(processo.getInputStream().readAllBytes());
		if (processo.waitFor() != 0) throw new IOException("keytool " + argumentos[0] + ": " + saida);
	}

	private static KeyStore carrega(Path arquivo, String tipo, String senha) throws Exception {
		if (!Files.exists(arquivo)) return null;
		KeyStore ks = KeyStore.getInstance(tipo);
		try (InputStream in = Files.newInputStream(arquivo)) {
			ks.load(in, senha.toCharArray());
		} catch (IOException e) {
			return null;
		}
		return ks;
	}

	/** The certificate of the store's first entry, or null when the store is missing or unreadable or it has expired. */
	private static X509Certificate certificado(Path arquivo, String senha) throws Exception {
		KeyStore ks = carrega(arquivo, "PKCS12", senha);
		if (ks == null || !ks.aliases().hasMoreElements()) return null;
		X509Certificate certificado = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
		try {
			certificado.checkValidity();
		} catch (Exception e) {
			return null;
		}
		return certificado;
	}

	private static Set<String> dns(X509Certificate certificado) throws Exception {
		Set<String> nomes = new TreeSet<>();
		if (certificado.getSubjectAlternativeNames() != null)
			for (List<?> san : certificado.getSubjectAlternativeNames())
				if (Integer.valueOf(2).equals(san.get(0))) nomes.add((String) san.get(1));
		return nomes;
	}
}
