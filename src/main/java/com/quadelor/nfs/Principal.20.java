package com.quadelor.nfs;
import br.inf.portalfiscal.servicos.consultastatus.TRetConsStatServ;
import com.quadelor.nfs.nfe.Certificado;
import com.quadelor.nfs.nfe.NFeServicos;
import com.quadelor.uteis.Uteis;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.sun.xml.internal.messaging.saaj.soap.ver1_2.SOAPMessageFactory1_2Impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sun.net.www.protocol.https.Handler;

public class Principal {
	private static int filialId, erroVerificarStatus, readTimeout, connectTimeout;
	private static String netDebug, sslProtocolo, servidorProxy, portaProxy, usuarioProxy, pwdProxy, tpAmb;
	private static boolean debug, sslDebug;
	private static Certificado certificadoEmpresa = null;
	
	public enum Servico {
		NFESTATUSSERVICO          ("NFeStatusServico"),
		NFEAUTORIZACAO           ("NFeAutorizacao"),
		NFERETAUTORIZACAO        ("NFeRetAutorizacao"),
		NFECONSULTAPROTOCOLO     ("NFeConsultaProtocolo"),
		NFEINUTILIZACAO          ("NFeInutilizacao"),
		CADCONSULTACADASTRO      ("CadConsultaCadastro"),
		NFERECEPCAOEVENTO        ("NFeRecepcaoEvento"),
		NFEDISTRIBUICAODFE	     ("NFeDistribuicaoDFe");
		private String nome;
		Servico(String nomeServico) {
			nome = nomeServico;
		}
		public String getNome() {
			return nome;
		}
	}
	
	public static Object request (Object object, String verDados, Servico servico, String fileName, boolean validaStatusServico) {
		TRetConsStatServ retConsStServ = null;
		setServico(servico);
		// The status check only runs after a previous SOAPException raised erroVerificarStatus,
		// and it is reset to 0 only when the status query answers cStat 107.
		if (validaStatusServico && erroVerificarStatus > 0) {
			retConsStServ = getRetConsStatServ();
			if (retConsStServ == null) {
				// When no status answer came back, validaCertSefaz is tried first; since it
				// returns true whenever the certificate stores could be set, the generic message
				// below is shown only when that setup failed.
				if (validaCertSefaz(Servico.NFESTATUSSERVICO)) {
					return null;
				}
				showMessage("Não foi possível verificar o status do serviço.", "NFe", 0);
				return null;
			} else if (!retConsStServ.getCStat().equals("107")) {
				showMessage(retConsStServ.getXMotivo(), "NFe", 0);			
				return null;
			} 
			erroVerificarStatus = 0;
		}
		String tpEmissao = getTipoEmissao();
		if (tpEmissao == null) return null;
		String urlServico = getUrlServico(servico);
		
		// The "4" suffix selects the version-4 namespace of each service; DistribuicaoDFe strips
		// it again, so a namespace that already contains a "4" elsewhere would also lose it.
		String strNameSpaceServico = getNameSpaceServico(servico) + "4";
		if (Servico.NFEDISTRIBUICAODFE.equals(servico)) strNameSpaceServico = strNameSpaceServico.replace("4", "");
		String strRetorno = null;
		
		try {
			SOAPMessage message = null;
			message = new SOAPMessageFactory1_2Impl().createMessage();
			message.setProperty(message.WRITE_XML_DECLARATION, "true");
	        message.getMimeHeaders().addHeader("SOAPAction", strNameSpaceServico + "/" + getNomeOperacaoSoapAction(servico));
	        SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
			envelope.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
			envelope.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	        
			String codUF = getCodigoUF(getUfSefaz());
			if (codUF == null) return null;
			Element elementDadosMsg = null;
			Document doc = Uteis.getNewDocument();
			Document document = assinaDocumento(object, servico, true);
			if (document == null) return null;
			if (fileName != null) {
				String path = getPathArquivosXmlGerado();
				if (path == null) return null;
				if (!marshalDocumentToFile(document, Uteis.getNewFile(fileName, path))) return null;
			}

			Node nodeDadosMsg = null;
			elementDadosMsg = doc.createElementNS(strNameSpaceServico, "nfeDadosMsg");
			// CadConsultaCadastro wraps nfeDadosMsg inside a consultaCadastro element; every other
			// service places nfeDadosMsg directly in the body.
			if (servico.compareTo(Servico.CADCONSULTACADASTRO) == 0) {
				nodeDadosMsg = doc.createElementNS(strNameSpaceServico, "consultaCadastro");
				nodeDadosMsg.appendChild(elementDadosMsg);
			} else {
				nodeDadosMsg = elementDadosMsg;
			}
			doc.appendChild(nodeDadosMsg);
			
			// The signed document belongs to another DOM tree and must be imported before it can
			// be appended under nfeDadosMsg.
			Node tempNode = doc.importNode(document.getDocumentElement(), true);
			elementDadosMsg.appendChild(tempNode);
			message.getSOAPBody().addDocument(doc);
			if (debug) {
				XMLSerializer serializer = new XMLSerializer(System.out, new OutputFormat(message.getSOAPPart(), "UTF-8", false));
				serializer.setOutputByteStream(System.out);
				serializer.serialize(message.getSOAPPart());
			}

			if (debug) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				try {
					message.writeTo(outputStream);
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				System.out.println(outputStream.toString());
			}
			// Trust store and client key store are published as JVM-wide system properties, so
			// they must be set before the SOAP call opens its connection.
			if (!setCertsRepositorios()) return null;
			// Proxy settings are applied only when both host and port are present; user and
			// password are optional and set independently.
			if (servidorProxy != null && !servidorProxy.isEmpty() && portaProxy != null && !portaProxy.isEmpty()) {
				System.setProperty("https.proxyHost", servidorProxy);
				System.setProperty("https.proxyPort", portaProxy);

				if (usuarioProxy != null && !usuarioProxy.isEmpty()) {
					System.setProperty("https.proxyUser", usuarioProxy);
				}
				if (pwdProxy != null && !pwdProxy.isEmpty()) {
					System.setProperty("https.proxyPassword", pwdProxy);
				}
			}
			if (sslProtocolo != null) {
				System.setProperty("https.protocols", sslProtocolo);
			}
			if (sslDebug) {
				// netDebug keeps its first value, so once it has been set to "ssl" it is not
				// recomputed; debug mode below overrides it with "all".
				if (netDebug == null) {
					netDebug = "ssl";
				}
				System.setProperty("javax.net.debug", netDebug);
			}

			if (debug) {
				System.setProperty("javax.net.debug", "all");
				System.setProperty("com.sun.xml.ws.transport.http.client.HttpTransportPipe.dump", "true");
				System.setProperty("com.sun.xml.internal.ws.transport.http.client.HttpTransportPipe.dump", "true");
				System.setProperty("com.sun.xml.ws.transport.http.HttpAdapter.dump", "true");
				System.setProperty("com.sun.xml.internal.ws.transport.http.HttpAdapter.dump", "true");
			}

			// The handler ignores the URL it receives and always opens urlServico, so the connect
			// and read timeouts are applied to every connection the SOAP call makes through this
			// URL.
			URLStreamHandler urlStreamHandler = new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(final URL u) throws IOException {
					final HttpsURLConnection conn = (HttpsURLConnection) new URL(urlServico).openConnection();
					conn.setConnectTimeout(connectTimeout);
					conn.setReadTimeout(readTimeout);
					return conn;
				}
			};
			final URL url = new URL(null, urlServico, urlStreamHandler);
			SOAPMessage response = callSoapWebService(url, message);
			String nomeServicoRetorno = null;
			switch (servico) {
				case NFESTATUSSERVICO:
				    nomeServicoRetorno = "retConsStatServ";
					break;
				case NFEAUTORIZACAO:
					nomeServicoRetorno = "retEnviNFe";
					break;
				case NFERETAUTORIZACAO:
					nomeServicoRetorno = "retConsReciNFe";
					break;
				case NFECONSULTAPROTOCOLO:
					nomeServicoRetorno = "retConsSitNFe";
					break;
				case NFEINUTILIZACAO:
					nomeServicoRetorno = "retInutNFe";
					break;
				case CADCONSULTACADASTRO:
					nomeServicoRetorno = "retConsCad";
					break;
				case NFERECEPCAOEVENTO:
					nomeServicoRetorno = "retEnvEvento";
					break;
				case NFEDISTRIBUICAODFE:
					nomeServicoRetorno = "retDistDFeInt";
					break;
				default:
					break;
			}
		    try {
		    	// getSOAPBody may throw on a malformed response; in that case the outgoing message
		    	// is printed to help compare what was sent.
		    	if (response == null || response.getSOAPBody() == null) {
		    		showMessage("Retorno inválido ou vazio.", "NFe", 0);
		    		return null;
		    	}
		    } catch(Exception e) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				try {
					message.writeTo(outputStream);
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				System.out.println(outputStream.toString());
				showMessage("Retorno inválido. " + e.getMessage(), "NFe", 0);
				return null;
	        }
        	Node node2 = response.getSOAPBody().getFirstChild();
        	if (node2 == null || node2.getLocalName() == null) {
				anotaOcorrencias(null, null, "método Principal.request: node nulo.");
				return null;
        	}
			// SOAP Fault: mostra o texto do motivo, que segue o elemento Code
			if (node2.getLocalName().compareToIgnoreCase("Fault") == 0) {
	        	// Walks down first children until the Code element; the motive text is expected in
	        	// the first child of Code's next sibling. A Fault without that shape ends in a
	        	// NullPointerException, caught by the generic handler.
	        	while (node2.getLocalName().compareToIgnoreCase("code") != 0) {
	        		node2 = node2.getFirstChild();
	        	}
	        	node2 = node2.getNextSibling();
	        	node2 = node2.getFirstChild();
	        	showMessage(node2.getFirstChild().getNodeValue(), "NFe", 0);
	        	return null;
			}
			// Takes the first descendant with the service's return tag; for a service not listed
			// in the switch the name stays null.
			node2 = ((Element)node2).getElementsByTagName(nomeServicoRetorno).item(0);
	        
	        strRetorno = Uteis.documentToString(node2, "NFe", "omit-xml-declaration");
		    // Escaped angle brackets are turned back into markup so that embedded XML content is
		    // parsed as elements by the unmarshaller.
		    strRetorno = strRetorno.replace("&lt;", "<");
		    strRetorno = strRetorno.replace("&gt;", ">");
		} catch (SOAPException e) {
			// Each SOAP failure makes the next request with validaStatusServico query the service
			// status first.
			erroVerificarStatus++;
			if (validaCertSefaz(Servico.NFESTATUSSERVICO)) {
		    	// The error is shown only if no new Sefaz certificate was added; otherwise
		    	// validaCertSefaz has already asked for a restart.
		    	if (!getSefazCertificadoIsAdicionado()) {
			    	if (e.getMessage() != null && 
			    			e.getMessage().equals("com.sun.xml.internal.messaging.saaj.SOAPExceptionImpl: Message send failed")) {
				    	showMessage("Falha de comunicação com a receita.", "NFe", 0);
			    	} else {
			    		showMessage(e.getMessage(), "NFe", 0);
			    	}
					e.printStackTrace();
		    	}
				return null;
			}
			e.printStackTrace();
			anotaOcorrencias(null, null, "método Principal.request: SOAPException. " + e.getMessage());
			showMessage(e.getMessage(), "NFe", 0);
			return null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			anotaOcorrencias(null, null, "método Principal.request: MalformedURLException. " + e.getMessage());
			showMessage(e.getMessage(), "NFe", 0);
       		return null;
		} catch (IOException e) {
			e.printStackTrace();
			anotaOcorrencias(null, null, "método Principal.request: IOException. " + e.getMessage());
			showMessage(e.getMessage(), "NFe", 0);
       		return null;
		} catch (Exception e) {
			e.printStackTrace();
			anotaOcorrencias(null, null, "método NFe2.request: Exception. " + e.getMessage());
			showMessage(e.getMessage(), "NFe", 0);
       		return null;
		}
		object = unmarchalObject(strRetorno);
		return object;
	}

	private static String getUrlServico(Servico servico) {
		String tpEmissao = getTipoEmissao();
		if (tpEmissao == null) return null;
		NFeServicos.DadosServico dadosServico = getDadosServico(servico, tpEmissao);
		if (dadosServico == null) return null;
		return dadosServico.getUrlServico(tpAmb);
	}

	public static String getUrlConsultaNFCe() {
		String tpEmissao = getTipoEmissao();
		if (tpEmissao == null) return null;
		NFeServicos.SefazServicos dadosServico = getSefazServicos(tpEmissao);
		if (dadosServico == null) return null;
		return dadosServico.getUrlConsultaNFCe();
	}

	public static String getUrlConsultaNFCeQRCode() {
		String tpEmissao = getTipoEmissao();
		if (tpEmissao == null) return null;
		NFeServicos.SefazServicos dadosServico = getSefazServicos(tpEmissao);
		if (dadosServico == null) return null;
		return dadosServico.getUrlConsultaNFCeQRCode();
	}

	public static boolean setCertsRepositorios() {
		// Repositório de certificados da Sefaz
		String pathArqCertificadoSefaz = getPathExecucao() + File.separator + "sefazcerts.jks";
        File arqjks = new File(pathArqCertificadoSefaz);
        if (!arqjks.exists()) {
    		pathArqCertificadoSefaz = getPathExecucao() + File.separator + getPathPlugins() + File.separator + "sefazcerts.jks";
            arqjks = new File(pathArqCertificadoSefaz);
            if (!arqjks.exists()) {
                showMessage("Arquivo não localizado.\n" + getPathExecucao() + File.separator + "sefazcerts.jks", "NFe", 0);
            	return false;
            }
        }
		System.setProperty("javax.net.ssl.trustStoreType", "JKS");
		System.setProperty("javax.net.ssl.trustStore", pathArqCertificadoSefaz);
		System.setProperty("javax.net.ssl.trustStorePassword", "sefazjks");

        //Repositorio de certificados do cliente que vai acessar o Web Service
        String nomeArquivo = getArqCertDigitalEmpresa();
   		if (nomeArquivo == null) return false;

   		String pwd = getSenhaCertDigitalEmpresa();
        if (pwd == null) return false;
		if (certificadoEmpresa == null) certificadoEmpresa = new Certificado();
    	X509Certificate certificado = certificadoEmpresa.getCertificado(filialId, nomeArquivo, pwd);
    	// An unreadable or invalid company certificate clears the stored password, so the next
    	// attempt has to obtain it again.
    	if (certificado == null || !certificadoEmpresa.valido(certificado)) {
    		setSenhaCertDigitalEmpresa(null);
    		return false;
    	}
		
		// A .cfg or .dll file names a PKCS#11 module; the token is reached through its security
		// provider instead of a key store file, hence keyStore "NONE".
		if (nomeArquivo.toLowerCase().endsWith(".cfg") || nomeArquivo.toLowerCase().endsWith(".dll")) {
			Provider provider = certificadoEmpresa.getProvider();
			Security.addProvider(provider);
			System.setProperty("javax.net.ssl.keyStore", "NONE");
			System.setProperty("javax.net.ssl.keyStoreType", "PKCS11");
			System.setProperty("javax.net.ssl.keyStoreProvider", provider.getName());
			System.setProperty("javax.net.ssl.keyStorePassword", pwd);
		} else {
			System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
			System.setProperty("javax.net.ssl.keyStore", nomeArquivo);
			System.setProperty("javax.net.ssl.keyStorePassword", pwd);
		}
		return true;
	}
	/**
	 * Conecta ao serviço da sefaz com o contexto SSL do certificado da empresa.
	 * Se novos certificados da sefaz foram adicionados, avisa que o sistema
	 * deve ser fechado e aberto novamente.
	 * 
	 * @param servico
	 * @return false se os repositórios de certificados não puderam ser configurados, senão true
	 */
	public static boolean validaCertSefaz(Servico servico) {
		String urlServico = getUrlServico(servico);
		return validaCertSefaz(urlServico);
	}
	/**
	 * Conecta ao serviço da sefaz com o contexto SSL do certificado da empresa.
	 * Se novos certificados da sefaz foram adicionados, avisa que o sistema
	 * deve ser fechado e aberto novamente.
	 * 
	 * @param urlServico
	 * @return false se os repositórios de certificados não puderam ser configurados, senão true
	 */
	public static boolean validaCertSefaz(String urlServico) {
		if (!setCertsRepositorios()) return false;
        HttpsURLConnection httpsURLConnection = null;
        try {
            // Any exception here leaves httpsURLConnection null, and the call on the next lines
            // would then throw a NullPointerException.
            URL wsURL = new URL(null, urlServico, new Handler());
            httpsURLConnection = (HttpsURLConnection) wsURL.openConnection();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (certificadoEmpresa == null) certificadoEmpresa = new Certificado();
        httpsURLConnection.setSSLSocketFactory(certificadoEmpresa.getContext().getSocketFactory());
        // The connect is done only to run the TLS handshake with the company context; its failure
        // is ignored, and the method returns true regardless.
        try {
            httpsURLConnection.connect();
        } catch (IOException e1) {
        } finally {
        	if (httpsURLConnection != null) {
        		httpsURLConnection.disconnect();
        	}
        	// The restart notice is shown once, and the flag is cleared after it.
        	if (getSefazCertificadoIsAdicionado()) {
        		showMessage("Novos certificados, da sefaz, foram adicionados, feche o sistema e abra novamente.", "NFe", 0);
        		setSefazCertificadoIsAdicionado(false);
        	} 
        }
        return true;
	}

	public static Object unmarchalObject(String strRetorno) {
		// getBytes uses the platform default charset, so non-ASCII content depends on that charset
		// matching what the parser expects.
		StreamSource source = new StreamSource(new ByteArrayInputStream(strRetorno.getBytes()));
		return unmarchalObject(source);
	}
	
	public static Object unmarchalObject(StreamSource source) {
		Object object = null;
		// Returns null without a message when no JAXB context is available.
		if (getJAXBContext() == null) return null;
		try {
			Unmarshaller u = getJAXBContext().createUnmarshaller();
			object = u.unmarshal(source);
		} catch (JAXBException e) {
			showMessage("Erro: " + e.getMessage(), "NFe", 0);
			e.printStackTrace();
			return null;
		}
		return object;
	}

	public static Object unmarchalObject(Document doc) {
		Object object = null;
		if (getJAXBContext() == null) return null;
		try {
			Unmarshaller u = getJAXBContext().createUnmarshaller();
			object = u.unmarshal(doc);
		} catch (JAXBException e) {
			showMessage("Erro: " + e.getMessage(), "NFe", 0);
			e.printStackTrace();
			return null;
		}
		return object;
	}

	public static String getDigestValue(Object object) {
		return getDigestValue(object, null);
	}

	public static String getDigestValue(Object object, String tagName) {
 		String digestValue = null;
		if (tagName == null) tagName = "digVal";
		Document document = getDocumentMarshal(object);
		if (document == null) return null;
		// The JAXB-generated ns2 and ns3 prefixes are removed from the root before reading, as
		// also done before signing.
		document.getDocumentElement().removeAttribute("xmlns:ns3");
		document.getDocumentElement().removeAttribute("xmlns:ns2");
		Element el;
		NodeList elements = document.getElementsByTagName(tagName);
		// When the tag occurs more than once, the last occurrence wins; null when it is absent.
		for  (int i = 0; i < elements.getLength(); i++) {
			el = (Element)elements.item(i);
			Node n = el.getFirstChild();
			digestValue = n.getTextContent();
		}
		return digestValue;
	}

	public static String getDadosMsg(Object object, Servico servico) {
		return getDadosMsg(object, servico, null);
	}

	public static String getDadosMsg(Object object, Servico servico, Document document) {
		return getDadosMsg(object, servico, document, true);
	}

	/**
	 * Marshals the object, declares the portal namespace on NFe or evento elements, and signs the
	 * tag matching the service; other services pass empty tag names to assinaXml.
	 */
	public static Document assinaDocumento(Object object, Servico servico, boolean gravarArquivo) {
		return assinaDocumento(object, servico, gravarArquivo, null);
	}

	public static Document assinaDocumento(Object object, Servico servico, boolean gravarArquivo, String fileName) {
		if (object == null) return null;
		setServico(servico);
		Document document = getDocumentMarshal(object);
		if (document == null) return null;
		document.getDocumentElement().removeAttribute("xmlns:ns3");
		document.getDocumentElement().removeAttribute("xmlns:ns2");

		String nomeTagRaiz = "";
		String nomeTagToAssinar = "";
		if (servico == Servico.NFEAUTORIZACAO) {
			nomeTagRaiz = "NFe";
			nomeTagToAssinar = "infNFe";
			Element el;
			NodeList elements = document.getElementsByTagName(nomeTagRaiz);
			for  (int i = 0; i < elements.getLength(); i++) {
				el = (Element)elements.item(i);
				// The default namespace is declared explicitly on each root element so that the
				// signed element carries it after removal of the generated prefixes.
				el.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.portalfiscal.inf.br/nfe");
			}
		} else if (servico == Servico.NFEINUTILIZACAO) {
			nomeTagRaiz = "inutNFe";
			nomeTagToAssinar = "infInut";
		} else if (servico == Servico.NFERECEPCAOEVENTO) {
			nomeTagRaiz = "evento";
			nomeTagToAssinar = "infEvento";
			Element el;
			NodeList elements = document.getElementsByTagName(nomeTagRaiz);
			for  (int i = 0; i < elements.getLength(); i++) {
				el = (Element)elements.item(i);
				el.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.portalfiscal.inf.br/nfe");
			}
		}

		String nomeArquivo = getArqCertDigitalEmpresa();
   		if (nomeArquivo == null) return null;
   		String pwd = getSenhaCertDigitalEmpresa();
        if (pwd == null) return null;
		if (certificadoEmpresa == null) certificadoEmpresa = new Certificado();

		String path = getPathArquivosXmlGerado();
		if (path == null) return null;
    	X509Certificate certificado = certificadoEmpresa.getCertificado(filialId, nomeArquivo, pwd);
    	if (certificado == null) {
    		setSenhaCertDigitalEmpresa(null);
    		return null;
    	}
    	document = certificadoEmpresa.assinaXml(certificado, document, nomeTagRaiz, nomeTagToAssinar, path, fileName, gravarArquivo);
		return document;
	}

	/**
	 * Only authorization, disablement and event messages are signed; other services serialize the
	 * given document as is, which must then not be null.
	 */
	public static String getDadosMsg(Object object, Servico servico, Document document, boolean gravarArquivo) {
		if (object == null) return null;
		String strDados = "";
		if (servico == null || (servico != Servico.NFEAUTORIZACAO 
				&& servico != Servico.NFEINUTILIZACAO
				&& servico != Servico.NFERECEPCAOEVENTO)) {
			// The standalone="no" attribute emitted by the serializer is dropped from the XML
			// declaration.
			return Uteis.documentToString(document).replaceAll(" standalone=\"no\"", "");
		}
		document = assinaDocumento(object, servico, gravarArquivo);
		strDados = Uteis.documentToString(document);
		strDados = strDados.replace(" standalone=\"no\"", "");
		return strDados;
	}
}
