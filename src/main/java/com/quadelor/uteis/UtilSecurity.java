package com.quadelor.uteis;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Reading of the signing certificate.
 */
public class UtilSecurity {

	/**
	 * Mutable holder filled by readCertificateAndPrivateKey.
	 */
	public static class CertificateAndPrivateKey {
		public X509Certificate certificate;
		public PrivateKey privateKey;
	}

	/**
	 * Reads the certificate and private key of the first key entry of a PKCS12 (pfx) file.
	 * Returns null when the file cannot be read or holds no key entry.
	 */
	public static CertificateAndPrivateKey readCertificateAndPrivateKey(String pfxFile, char[] password) {
		try (InputStream in = new FileInputStream(pfxFile)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password);
			// Certificate-only entries are skipped. Only the first key entry in the store's
			// enumeration order is returned.
			Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (ks.isKeyEntry(alias)) {
					CertificateAndPrivateKey out = new CertificateAndPrivateKey();
					// The key is opened with the same password as the store.
					out.privateKey = (PrivateKey) ks.getKey(alias, password);
					out.certificate = (X509Certificate) ks.getCertificate(alias);
					return out;
				}
			}
		} catch (Exception e) {
			// Every failure, such as a missing file or wrong password, is printed and becomes
			// null, so callers must check for null.
			e.printStackTrace();
		}
		return null;
	}
}
