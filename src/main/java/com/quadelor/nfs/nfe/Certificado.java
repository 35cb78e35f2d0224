/*
 * Holds the material for signing XML fiscal documents. The constructor prepares SHA-1 and RSA-SHA1
 * XML-signature parameters. setCertificado loads a certificate and its private key from a PKCS12
 * file or from a PKCS11 smart card or token, checks its expiry with valido, and caches both per
 * filialId. getCertificado returns the cached certificate or loads it on first use, and assinaXml
 * signs each root element with the key stored for that certificate, optionally writing each signed
 * element to disk. initContext and getContext separately build a single SSLContext whose trust
 * decisions go through CustomTrustManager.
 */
package com.quadelor.nfs.nfe;

import com.quadelor.nfs.Principal;
import com.quadelor.uteis.Uteis;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.swing.JOptionPane;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class Certificado {
	/**
	 * Static, so a token provider set by setCertificado is shared by every instance and is
	 * replaced by the next token load.
	 */
	protected static Provider provider = null;
	protected SignatureMethod sm        = null;
	protected CanonicalizationMethod cm = null;
	protected PrivateKey privateKey     = null;
	protected XMLSignatureFactory fac   = null;
	protected DigestMethod digestMethod = null;
	protected SSLContext context        = null;
	/**
	 * Static flag that limits the near-expiry check in valido to one run per JVM.
	 */
	protected static boolean notificado = false;
	/**
	 * Created on the first successful setCertificado; while it is null, both getCertificado
	 * overloads find nothing in the cache.
	 */
	protected HashMap<Integer, X509Certificate> certificadosByFilialId;
	/**
	 * Lets assinaXml pick the key that was loaded together with a given certificate when different
	 * filialIds use different certificates.
	 */
	protected HashMap<X509Certificate, PrivateKey> privateKeysByCertificado = new HashMap<X509Certificate, PrivateKey>();
	/**
	 * Filled by init with the enveloped transform first and inclusive canonicalisation second; the
	 * Signature element must be removed before the content is canonicalised and digested.
	 */
	protected ArrayList<Transform> transformList = new ArrayList<Transform>(); 

	/**
	 * Construtor da classe.
	 */
	public Certificado() {
		// Builds the signature parameters once at construction; if an algorithm is unavailable,
		// the error is shown and the fields involved stay null.
		init();
	}

	/**
	 * Inicializa as propriedades de digestMethod, Transform.
	 * @return true se inicializado da forma correta.
	 */
	private boolean init() {
		String msg = null;
		if(fac==null)
			fac = XMLSignatureFactory.getInstance("DOM");
		if(digestMethod==null) {
			try {
				TransformParameterSpec tps      = null;
				C14NMethodParameterSpec c14Nmps = null;
				// SHA-1 digest, RSA-SHA1 signature and inclusive canonicalisation are the values
				// used by every Reference and SignedInfo that assinaXml builds.
				digestMethod = fac.newDigestMethod(DigestMethod.SHA1, null);
				Transform uriEnveloped = fac.newTransform(Transform.ENVELOPED,tps);
				Transform uriCN14      = fac.newTransform(CanonicalizationMethod.INCLUSIVE, tps);
				cm = fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, c14Nmps);
				sm = fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null);
				transformList.add(uriEnveloped);
				transformList.add(uriCN14);
			} catch (NoSuchAlgorithmException e) {
				msg=e.getMessage();
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e1) {
				msg=e1.getMessage();
				e1.printStackTrace();
			}
		}
		// Any caught algorithm error is reported through a dialog and makes the result false.
		if(msg!=null) {
			Uteis.showMessage(msg, "Certificado", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Inicializar o "context" utilizado no SSL para comunicação com a instância segura HTTPS.<br>
     * Neste context é definido qual é o "TrustManager" padrão.
	 * @return true se inicializado da forma correta.
	 */
	public boolean initContext() {
		// The context is built only once; later calls reuse the same instance.
		if(context==null) {
			try {
				context = SSLContext.getInstance("SSL");
				// With no key managers the client presents no certificate, and server certificates
				// are judged by CustomTrustManager.
				context.init(null, new TrustManager[] { new CustomTrustManager()},null);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {				
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Obter o Provider do cartão ou Token.
	 * @return provider ou null.
	 */
	public Provider getProvider() {
		return provider;
	}

	/**
	 * Obter o provider do cartão ou Token a partir do arquivo de configuração (.cfg) ou da biblioteca (.dll).
	 * @return provider ou null.
	 */
	public Provider getProvider(String caminhoArquivo, String senha) {
		long[] portasDisponiveis = null;
		File certFile = new File(caminhoArquivo);
		// Both file checks report through a dialog and return null before any native library is
		// touched.
		if (!certFile.exists()) {
			String msg = MessageFormat.format("A biblioteca ou arquivo de configuração associado a este Smart Card/Token não foi encontrada.", caminhoArquivo);
			Uteis.showMessage(msg, "Provider", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		if (!certFile.canRead()) {
			String msg = MessageFormat.format("A biblioteca ou arquivo de configuração associado a este Smart Card/Token não possui permissão de leitura.", caminhoArquivo);
			Uteis.showMessage(msg, "Provider", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		SunPKCS11 pkcs = null; 
		// A .cfg path is handed to SunPKCS11 as a configuration file, and a .dll is loaded
		// directly to find a slot before a configuration is built in memory; any other extension
		// leaves the result null.
		if(certFile.getName().toLowerCase().endsWith(".cfg")) {
			pkcs = (SunPKCS11) new SunPKCS11().configure(caminhoArquivo);
		}else if(certFile.getName().toLowerCase().endsWith(".dll")) {
			CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
			initArgs.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
			try {
				PKCS11 pkcs11 = PKCS11.getInstance(caminhoArquivo, "C_GetFunctionList", initArgs, false);
				// Asks only for slots that currently hold a token, so an empty reader gives a
				// length of 0.
				portasDisponiveis = pkcs11.C_GetSlotList(true);
				if (portasDisponiveis.length == 0) {
					Uteis.showMessage("Nenhum Smart Card/Token encontrado no leitor.", "Provider", JOptionPane.ERROR_MESSAGE);
					return null;
				}
			} catch (IOException e) {
				Uteis.showMessage(e.getMessage(), "Provider", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
				return null;
			} catch (PKCS11Exception e) {
				Uteis.showMessage(e.getMessage(), "Provider", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
				return null;
			}
			// Criando configuração providenciada para o Token/CartaoSmartcard
			String pkcs11config = "name = PKCS11\n";
			// The inline configuration names the first slot that has a token, e.g. slots [2, 5]
			// produce "slot = 2".
			pkcs11config += "library = " + caminhoArquivo+'\n';
			pkcs11config += "slot = " + portasDisponiveis[0]+'\n';
			// The leading "--" tells SunPKCS11.configure that the argument is configuration text
			// rather than a file name.
			pkcs = (SunPKCS11) new SunPKCS11().configure("--" + pkcs11config);
		}
		return pkcs;
	}

	/**
	 * Obter o Context criado anteriormente.
	 * @return context ou null.
	 */
	public SSLContext getContext() {
		// Builds the context on first request, so callers need not call initContext beforehand.
		boolean ok = initContext();
		if(!ok) return null;
		return context;
	}

	/**
	 * Obter o certificado digital.
	 * @return certificado digital.
	 */
	public X509Certificate getCertificado(int filialId) {
		// Cache lookup only: returns null when nothing has been loaded for this filialId and does
		// not try to load it.
		if(certificadosByFilialId==null) return null;
		return certificadosByFilialId.get(filialId);
	}

	/**
	 * Obter o certificado digital.
	 * @return certificado digital.
	 */
	public X509Certificate getCertificado(int filialId, String nomeArquivoCertDigital, String senha) {
		X509Certificate certificado = null;
		if(certificadosByFilialId!=null) {
			certificado = certificadosByFilialId.get(filialId);
		}
		// Loads only on a cache miss; a failed load caches nothing, so each later call tries again
		// and may show the same error dialog.
		if(certificado==null) {
			setCertificado(filialId, nomeArquivoCertDigital, senha);
			if(certificadosByFilialId!=null) {
				certificado = certificadosByFilialId.get(filialId);
			}
		}
		return certificado;
	}

	/**
	 * Loads the certificate and private key for filialId and caches them; on any failure it shows
	 * a dialog and returns false.
	 */
	public boolean setCertificado(int filialId, String nomeArquivoCertDigital, String senha) {
		KeyStore ks   = null; //obtem o keyStore.
		String alias  = "";
		String msg    = null;
		String tipoKeyStore = null;
		KeyStore.PrivateKeyEntry pkEntry = null;
		// The file extension picks the store: .cfg or .dll mean a hardware token through PKCS11,
		// and anything else means a PKCS12 file.
		if(!nomeArquivoCertDigital.toLowerCase().endsWith(".cfg") && !nomeArquivoCertDigital.toLowerCase().endsWith(".dll")) {
			tipoKeyStore = "PKCS12"; //Este formato deve ser usado no certificado instalado não é hardware. Smart card ou token.
		} else {
			provider = getProvider(nomeArquivoCertDigital, senha);
			if (provider == null) return false; // getProvider has shown why
			// Makes the token provider the keystore provider for JSSE as well.
			System.setProperty("javax.net.ssl.keyStoreProvider", provider.getName());
			Security.addProvider(provider); // assinaXml finds the token's key through it
			tipoKeyStore = "PKCS11";
		}
		try {
			// Carregar o certificado.
			ks = tipoKeyStore.equals("PKCS11") ? KeyStore.getInstance(tipoKeyStore, provider) : KeyStore.getInstance(tipoKeyStore);
			try {
				if(tipoKeyStore.equals("PKCS11")) {
					// A token store has no stream to read; senha serves as the token PIN.
					ks.load(null, senha.toCharArray());	
				} else {
					// The PKCS12 path must exist; a wrong password shows up as the IOException
					// handled below.
					if(!new File(nomeArquivoCertDigital).exists()) {
						Uteis.showMessage("Arquivo do certificado não encontrado, "+nomeArquivoCertDigital, "Certificado", JOptionPane.ERROR_MESSAGE);
						return false;
					}
					ks.load(new FileInputStream(nomeArquivoCertDigital),senha.toCharArray());
				}
			} catch(IOException ioe) {
				msg = "Erro ao ler o certificado do arquivo \""+nomeArquivoCertDigital+"\", por favor verifique a sua senha.";
				Uteis.showMessage(msg, "Certificado", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		    Enumeration<String> aliasesEnum = ks.aliases();
			    // Takes the first alias that holds a key and ignores the other entries, including
			    // later keys; senha must also unlock that entry.
			    while (aliasesEnum.hasMoreElements()) {
		           	alias = aliasesEnum.nextElement();
		            if (ks.isKeyEntry(alias)) {
						pkEntry  = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(senha.toCharArray()));
						// Also stored in the shared field that assinaXml falls back to when a
						// certificate has no key of its own in the map.
						privateKey = pkEntry.getPrivateKey();
						break;
			        }
		        }
			    // A store without any key entry becomes an error message, which makes the method
			    // return false below.
			    if (pkEntry == null) msg = "Nenhuma chave privada encontrada no certificado \""+nomeArquivoCertDigital+"\".";
		    } catch (KeyStoreException e) {
		    	msg = e.getMessage();
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				msg = e.getMessage();
				e.printStackTrace();
			} catch (CertificateException e) {
				msg=e.getMessage();
				e.printStackTrace();
			} catch (UnrecoverableEntryException e) {
				msg=e.getMessage();
				e.printStackTrace();
			}
		    if(msg!=null) {
		    	Uteis.showMessage(msg, "Certificado", JOptionPane.ERROR_MESSAGE);
		    	return false;
		    }
		    if(ks==null) {
		    	return false;
		    }
		    // The certificate is the one attached to the chosen key entry; an expired certificate
		    // is rejected before anything is cached, so the maps hold only certificates that
		    // passed valido.
		    X509Certificate certificado = (X509Certificate) pkEntry.getCertificate();
	        boolean ok = valido(certificado);
	        if(!ok) return false;
	        if(certificadosByFilialId==null) {
	        	certificadosByFilialId = new HashMap<Integer, X509Certificate>();
	        }
			// A later load for the same filialId replaces its certificate; the key map is keyed by
			// certificate so assinaXml can find the key from the value getCertificado returns.
			certificadosByFilialId.put(filialId, certificado);
			privateKeysByCertificado.put(certificado, pkEntry.getPrivateKey());
			return true;
	}

	/**
	 * Assina o documento XML e grava o arquivo no HD.
	 * @return Document assinado.
	 */
	public Document assinaXml(X509Certificate certificado, Document doc, String nomeTagRaiz, String nomeTagToAssinar, String path) {
		// Writes the signed XML under the name derived from the Id, which happens only when
		// nomeTagRaiz is NFe.
		return assinaXml(certificado, doc, nomeTagRaiz, nomeTagToAssinar, path, null, true);
	}

	/**
	 * Assina o documento XML e grava o arquivo no HD.
	 * @return Document assinado.
	 */
	public Document assinaXml(X509Certificate certificado, Document doc, String nomeTagRaiz, String nomeTagToAssinar,
			String path, String fileName, boolean gravaArquivo) {
		String msg = null;
		// Each nomeTagRaiz element is paired by index with the nomeTagToAssinar element at the
		// same position, so the document must hold one element to sign per root, in the same
		// order.
		NodeList elements = doc.getElementsByTagName(nomeTagToAssinar);
		for (int i = 0; i < doc.getElementsByTagName(nomeTagRaiz).getLength(); i++) {
			Element el = (Element) elements.item(i);
			// The Id value becomes the reference URI "#"+Id; setIdAttribute registers it as an ID
			// so the signer can resolve that URI in the DOM.
			String id = el.getAttribute("Id");
			el.setIdAttribute("Id", true);
			Reference ref = fac.newReference("#" + id, digestMethod, transformList, null,	null);
			// Criar o SignedInfo.
			SignedInfo si = fac.newSignedInfo(cm, sm, Collections.singletonList(ref));
			// Criar o KeyInfo contendo o X509Data.
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			List<X509Certificate> x509Content = new ArrayList<X509Certificate>();
			x509Content.add(certificado);
			X509Data xd = kif.newX509Data(x509Content);
			KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

			XMLSignature signature = fac.newXMLSignature(si, ki);
			// The Signature is appended inside the i-th root element, which makes it an enveloped
			// signature; the key is the one stored with this certificate, or else the last key
			// loaded.
			DOMSignContext dsc = new DOMSignContext(privateKeysByCertificado.getOrDefault(certificado, privateKey), doc.getElementsByTagName(nomeTagRaiz).item(i));
			try {
				signature.sign(dsc);
			} catch (MarshalException e) {
				msg = e.getMessage();
				e.printStackTrace();
			} catch (XMLSignatureException e) {
				msg = e.getMessage();
				e.printStackTrace();
			}
	        // On a signing error the method stops and returns null; roots handled earlier stay
	        // signed and may already be written.
	        if(msg!=null) {
				Uteis.showMessage(msg, "Assinatura", JOptionPane.ERROR_MESSAGE);
				return null;
			}
			String nomeArquivo = fileName; // each NFe of a lote gets its own file
			if(nomeArquivo==null && (nomeTagRaiz.compareTo("NFe")==0)) {
				// Drops the first three characters of Id and keeps the next 44, e.g. a
				// 47-character Id yields characters 4 to 47 plus "-nfe.xml"; an Id shorter than 47
				// characters throws StringIndexOutOfBoundsException.
				nomeArquivo=id.substring(3,47)+"-nfe.xml";
			}
			// With gravaArquivo false, or with no name for a non-NFe root, the element is signed
			// in memory only.
			if(nomeArquivo!=null && gravaArquivo) {
				File file = Uteis.getNewFile(nomeArquivo, path);
				Principal.marshalDocumentToFile((Element)(doc.getElementsByTagName(nomeTagRaiz).item(i)), file);
			}
		}
		// Returns the same Document instance that was passed in, now modified in place.
		return doc; //documento assinado.
	}

	/**
	 * Checar a validade do certificado digital.
	 * @param cert certificado digital.
	 * @return true or false.
	 */
    public boolean valido(X509Certificate cert) {
		// Both dates are formatted as dd/MM/yyyy and parsed back, which drops the time of day so
		// only calendar days are compared.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		Date dataAtual      = null;
		Date dataExpiraCert = null;
		try {
			dataAtual = df.parse(df.format(new Date()));
			dataExpiraCert = df.parse(df.format(cert.getNotAfter()));
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
		// A certificate that expired before today is refused; one that expires today still counts
		// as valid.
		if(dataExpiraCert.before(dataAtual)) {
			Uteis.showMessage("Data de validade do certificado expirou, "+df.format(cert.getNotBefore())+" até "+df.format(cert.getNotAfter())+".", "Certificado", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// compareTo returns 1 only when expiry is after today; notificado is set before the period
		// is measured, so this check runs once per JVM even when no warning is shown.
		if(dataExpiraCert.compareTo(dataAtual)==1 && !notificado) { //válido.
			notificado = true;
			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy");
			LocalDate data1 = LocalDate.parse(Uteis.dateFormate(dataAtual, "dd/MM/yyyy"), dtf);
			LocalDate data2 = LocalDate.parse(Uteis.dateFormate(dataExpiraCert, "dd/MM/yyyy"), dtf);
		    Period periodo = Period.between(data1, data2);
		    // Warns only when expiry is at most two days away, e.g. expiry at today plus two days
		    // gives 0 years, 0 months and 2 days and shows the warning, while today plus three
		    // days returns silently.
		    if(periodo.getYears()>0 || periodo.getMonths()>0 || periodo.getDays()>2) {
		    	return true;
		    }
			Uteis.showMessage("Data de validade do certificado vai expirar em: "+df.format(cert.getNotAfter())+".", "Certificado", JOptionPane.WARNING_MESSAGE);
		}
		return true;
    }
}
