/*
 * Tests Certificado and CustomTrustManager with PKCS12 files that keytool makes on the spot under
 * target/certificado-teste. A valid A1 file and a SoftHSM2 token must sign XML that
 * javax.xml.crypto verifies against the certificate. An expired file, a file without a private
 * key, a missing token configuration and an unknown server chain must all be refused. Principal is
 * put in web mode once, so each refusal can be read from getMsgToWeb().
 */
package com.quadelor.nfs.nfe;

import static com.quadelor.StandIns.executa;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Comparator;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.quadelor.nfs.Principal;

class CertificadoTest {

	/**
	 * An absolute path, which is also written into the SoftHSM2 token directory setting.
	 */
	private static final Path DIR = Path.of("target/certificado-teste").toAbsolutePath();
	/**
	 * One password for every keystore, key and token PIN made here; setCertificado receives it
	 * too.
	 */
	private static final String SENHA = "senha123";

	@BeforeAll
	static void modoWeb() throws Exception {
		Principal.setIsWeb(true); // messages go to getMsgToWeb(), no dialog
		Files.createDirectories(DIR);
	}

	/** A keytool-made PFX with one RSA key, valid from inicio (keytool -startdate) for dias days. */
	private static String pfx(String nome, String inicio, int dias) throws Exception {
		Path pfx = DIR.resolve(nome);
		// keytool -genkeypair fails when the alias already exists in the store, so the old file is
		// removed first.
		Files.deleteIfExists(pfx);
		// Every key is stored under the alias 'empresa', which certificadoDe and the token copy
		// read back.
		executa("keytool", "-genkeypair", "-alias", "empresa", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=EMPRESA TESTE",
				"-startdate", inicio, "-validity", String.valueOf(dias), "-keystore", pfx.toString(), "-storetype", "PKCS12", "-storepass", SENHA);
		return pfx.toString();
	}

	/** Signs an event with assinaXml and checks the signature with javax.xml.crypto against the certificate. */
	private static void assinaEConfere(Certificado certificado, X509Certificate cert) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(
				"<evento xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infEvento Id=\"ID1101113\"><tpEvento>110111</tpEvento></infEvento></evento>".getBytes()));
		// assinaXml signs the infEvento element inside evento, and the signature is then found by
		// the XML-DSig namespace.
		doc = certificado.assinaXml(cert, doc, "evento", "infEvento", DIR.toString(), null, false);
		Element assinatura = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		// Validation uses the certificate's public key, so a signature made with any other key
		// fails.
		DOMValidateContext contexto = new DOMValidateContext(cert.getPublicKey(), assinatura);
		contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // NF-e signs with RSA-SHA1
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto));
	}

	@Test
	void a1AssinaComAssinaturaQueConfere() throws Exception {
		Certificado certificado = new Certificado();
		// A start one day back and 365 days of validity keep the certificate valid today.
		assertTrue(certificado.setCertificado(1, pfx("a1.pfx", "-1d", 365), SENHA), Principal.getMsgToWeb().toString());
		assinaEConfere(certificado, certificado.getCertificado(1));
		assertTrue(certificado.setCertificado(2, pfx("filial2.pfx", "-1d", 365), SENHA)); // another filial's certificate
		assinaEConfere(certificado, certificado.getCertificado(1)); // filial 1 still signs with its own key
	}

	@Test
	void a3AssinaPeloTokenSoftHsm2() throws Exception {
		// the token: SOFTHSM2_CONF (set for the test JVM in the pom) names the token folder
		Path tokens = DIR.resolve("tokens");
		// Deletes the old token folder deepest paths first, since a folder can only be deleted
		// once it is empty.
		if (Files.exists(tokens)) Files.walk(tokens).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		Files.createDirectories(tokens);
		// Overwrites the file SOFTHSM2_CONF names so that softhsm2-util uses this folder; Path.of
		// throws if the variable is unset.
		Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + tokens + "\n");
		// --free takes the first free slot, and the user PIN is SENHA, so the same password opens
		// the token.
		executa("softhsm2-util", "--init-token", "--free", "--label", "dfe", "--so-pin", "87654321", "--pin", SENHA);
		Path cfg = DIR.resolve("softhsm2.cfg");
		// slotListIndex 0 picks the first slot in the provider's list.
		Files.writeString(cfg, "name = SoftHSM2\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslotListIndex = 0\n");

		// the key and certificate of a PFX put on the token
		KeyStore pfx = KeyStore.getInstance("PKCS12");
		pfx.load(new FileInputStream(pfx("a3.pfx", "-1d", 365)), SENHA.toCharArray());
		Certificado certificado = new Certificado();
		KeyStore token = KeyStore.getInstance("PKCS11", certificado.getProvider(cfg.toString(), SENHA));
		// Loading with no stream logs into the token with the PIN.
		token.load(null, SENHA.toCharArray());
		// The key entry is stored with a null password, since the token's entries are guarded by
		// its PIN.
		token.setKeyEntry("empresa", pfx.getKey("empresa", SENHA.toCharArray()), null, pfx.getCertificateChain("empresa"));

		assertTrue(certificado.setCertificado(1, cfg.toString(), SENHA), Principal.getMsgToWeb().toString());
		assinaEConfere(certificado, certificado.getCertificado(1));
	}

	@Test
	void certificadoVencidoRecusado() throws Exception {
		// Started 30 days ago and valid for 10, so it expired about 20 days ago.
		assertFalse(new Certificado().setCertificado(1, pfx("vencido.pfx", "-30d", 10), SENHA)); // refused by valido
		assertTrue(Principal.getMsgToWeb().toString().contains("Data de validade do certificado expirou"));
	}

	@Test
	void arquivoSemChaveOuTokenAusenteRecusado() throws Exception {
		// A PKCS12 file holding only a trusted certificate entry, in which setCertificado must
		// find no private key.
		KeyStore soCertificado = KeyStore.getInstance("PKCS12"); // a certificate without its private key
		soCertificado.load(null, null);
		soCertificado.setCertificateEntry("sefaz", certificadoDe(pfx("sem-chave.pfx", "-1d", 365)));
		try (OutputStream out = Files.newOutputStream(DIR.resolve("sem-chave.p12"))) {
			soCertificado.store(out, SENHA.toCharArray());
		}
		assertFalse(new Certificado().setCertificado(1, DIR.resolve("sem-chave.p12").toString(), SENHA));
		assertTrue(Principal.getMsgToWeb().toString().contains("Nenhuma chave privada encontrada"));
		// A .cfg path that does not exist is refused with the token message.
		assertFalse(new Certificado().setCertificado(1, DIR.resolve("ausente.cfg").toString(), SENHA)); // no token configuration
		assertTrue(Principal.getMsgToWeb().toString().contains("Smart Card/Token não foi encontrada"));
	}

	@Test
	void cadeiaDesconhecidaRecusadaSemMudarALoja() throws Exception { // the SEFAZ trust store
		String loja = pfx("confiavel.pfx", "-1d", 365);
		CustomTrustManager trustManager = new CustomTrustManager(null);
		trustManager.loadKeyStore(loja, SENHA, false);
		trustManager.carregaTrustManager();
		X509Certificate[] cadeia = { certificadoDe(pfx("desconhecido.pfx", "-1d", 365)) };
		assertThrows(CertificateException.class, () -> trustManager.checkServerTrusted(cadeia, "RSA"));
		assertFalse(Principal.getSefazCertificadoIsAdicionado());
		KeyStore depois = KeyStore.getInstance("PKCS12");
		depois.load(new FileInputStream(loja), SENHA.toCharArray());
		assertEquals(1, depois.size());
	}

	/**
	 * Reads the certificate under alias 'empresa' from a file made by pfx.
	 */
	private static X509Certificate certificadoDe(String pfx) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(pfx), SENHA.toCharArray());
		return (X509Certificate) ks.getCertificate("empresa");
	}
}
