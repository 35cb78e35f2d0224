/*
 * Wraps the platform's default X509 trust manager, built from a keystore file whose path and
 * password come from the system properties javax.net.ssl.trustStore and
 * javax.net.ssl.trustStorePassword. Loading the file deletes every expired certificate and
 * rewrites the file if anything was removed. All trust checks are passed to the wrapped manager
 * held in trustManager. That manager must be built by carregaTrustManager before any check runs.
 * Adding certificates from a chain changes the keystore, saves it to the same path, rebuilds the
 * wrapped manager and raises a flag on Principal.
 */
package com.quadelor.nfs.nfe;

import com.quadelor.nfs.Principal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {
	private static final String TRUST_STORE_VAR = "javax.net.ssl.trustStore";
	private static final String SENHA_KEYSTORE_VAR = "javax.net.ssl.trustStorePassword";
	/**
	 * Path and password used to read the keystore, and used again to overwrite it after entries
	 * are added or removed.
	 */
	private String keyStorePath;
	private String senhaKeystore;
	private KeyStore keyStore;
	/**
	 * Every method of X509TrustManager is passed to this object, so it must be non-null before the
	 * first handshake.
	 */
	private X509TrustManager trustManager;

	/**
	 * Loads and cleans the keystore first, because carregaTrustManager needs keyStore set. It then
	 * builds the trust manager unconditionally, since loadKeyStore only rebuilds it when an
	 * expired entry was deleted.
	 */
	public CustomTrustManager() throws Exception {
		this.setKeyStorePath();
		this.carregaTrustManager();
	}

	/**
	 * Only stores the keystore: trustManager, keyStorePath and senhaKeystore stay null until
	 * carregaTrustManager or loadKeyStore is called.
	 */
	public CustomTrustManager(KeyStore keyStore) throws Exception {
		this.keyStore = keyStore;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.trustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.trustManager.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return this.trustManager.getAcceptedIssuers();
	}

	/**
	 * Adds each certificate in the chain that is not already in the keystore, found by equals
	 * against every entry. The alias joins the serial number with the current time in
	 * milliseconds, so a new certificate gets its own alias even if its serial number is already
	 * used. The file is written only if at least one certificate was added.
	 */
	private void adicionarCertificado(X509Certificate[] chain) throws CertificateException {
		boolean certAdicionado = false;
		for (X509Certificate cert : chain) {
			try {

				boolean certExiste = false;
				for (Enumeration<String> aliases = this.keyStore.aliases(); aliases.hasMoreElements();) {
					String alias = aliases.nextElement();
					X509Certificate certKeyStore = (X509Certificate)keyStore.getCertificate(alias);
					if (certKeyStore.equals(cert)) {
						certExiste = true;
						break;
					}
				}

				if (!certExiste) {
					certAdicionado = true;
					this.keyStore.setCertificateEntry(
							"Certificado_" + cert.getSerialNumber() + "_" + System.currentTimeMillis(), cert);
				}
			} catch (KeyStoreException e) {
				throw new CertificateException("Erro ao aceitar o certificado.", e);
			}
		}

		try {
			if (certAdicionado) {
				// Overwrites the file at keyStorePath, so loadKeyStore must have set the path
				// beforehand.
				OutputStream streamKeyStore = new FileOutputStream(new File(this.keyStorePath));
				this.keyStore.store(streamKeyStore, this.senhaKeystore != null ? this.senhaKeystore.toCharArray() : "changeit".toCharArray());

				// Rebuilds the trust manager so that later checks trust the certificates just
				// added.
				this.carregaTrustManager();
				// sinaliza que o certificado foi adicionado ao keyStore
				Principal.setSefazCertificadoIsAdicionado(true);
			}
		} catch (Exception e) {
			throw new CertificateException("Erro ao aceitar o certificado.", e);
		}
	}

	/**
	 * Builds a factory for the platform's default algorithm over keyStore and keeps the first
	 * X509TrustManager it returns. With a null keyStore the factory falls back to the JVM's
	 * default trust store.
	 */
	protected void carregaTrustManager() throws Exception {
		String algoritmo = TrustManagerFactory.getDefaultAlgorithm();

		TrustManagerFactory fabricaTM = TrustManagerFactory.getInstance(algoritmo);
		fabricaTM.init(this.keyStore);
		TrustManager[] tms = fabricaTM.getTrustManagers();
		for(TrustManager tm : tms) {
			if(tm instanceof X509TrustManager) {
				this.trustManager = (X509TrustManager)tm;
				return;
			}
		}
		
		
		throw new NoSuchAlgorithmException("TrustManager não encontrado!");
	}

	protected void setKeyStorePath() throws Exception {
		String caminhoKeystore = System.getProperty(TRUST_STORE_VAR);
		String senhaKeystore = System.getProperty(SENHA_KEYSTORE_VAR);
		this.loadKeyStore(caminhoKeystore, senhaKeystore, true);
	}

	/**
	 * Replaces keyStore with a freshly loaded one of the default type. With a null password,
	 * KeyStore.load reads the file without checking its integrity.
	 */
	public void loadKeyStore(String path, String senha, boolean carregaTrustManager) throws Exception {
		this.keyStorePath = path;
		this.senhaKeystore = senha;
		
		if (this.keyStorePath == null)
			throw new KeyStoreException(
					"O caminho do keystore não pode ser null. Informe em " + TRUST_STORE_VAR);

		this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

		InputStream streamKeyStore = null;
		try {
			char[] csk = null;
			if (this.senhaKeystore != null) {
				csk = this.senhaKeystore.toCharArray();
			}

			streamKeyStore = new FileInputStream(new File(this.keyStorePath));
			this.keyStore.load(streamKeyStore, csk);
			// verifica se o certificado expirou, se sim remover
			boolean certDeletado = false;
			// Iterates over a copy of the aliases, so deleting entries inside the loop does not
			// disturb the enumeration.
			for (Enumeration<String> aliases = Collections.enumeration(Collections.list(this.keyStore.aliases())); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);
				// An entry is removed once its notAfter instant is earlier than the current time.
				// A certificate that expired yesterday is deleted, and one that expires tomorrow
				// is kept.
				if (cert.getNotAfter().before(new Date())) {
					System.out.println("removendo cert: " + alias);
					keyStore.deleteEntry(alias);
					certDeletado = true;
				}
			}

			// resalva o keyStore se nescessario
			if (certDeletado) {
				OutputStream outStreamKeyStore = new FileOutputStream(new File(this.keyStorePath));
				// Saves with the load password, or with the fixed fallback password when none was
				// given.
				keyStore.store(outStreamKeyStore, csk != null ? csk : "changeit".toCharArray());
				// The no-argument constructor passes true here. Even so, it still calls
				// carregaTrustManager afterwards, because nothing is rebuilt when no entry was
				// deleted.
				if (carregaTrustManager)
					this.carregaTrustManager(); 
			}
		} finally {
			// Closes only the input stream opened for loading.
			if (streamKeyStore != null)
				streamKeyStore.close();
		}
	}

}
