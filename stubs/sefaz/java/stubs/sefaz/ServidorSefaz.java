/*
 * Stand-in for SEFAZ (the NF-e 4.00, CT-e 3.00 and MDF-e 3.00 web services and the national
 * environment's services the code calls): an HTTPS server on this machine that takes the SOAP 1.2
 * requests the code sends to the SEFAZ host names (mapped here by stubs/sefaz/hosts) and answers
 * them as SEFAZ does, through Autorizador.
 *
 * Start: java @jvm.args -cp target/classes stubs.sefaz.ServidorSefaz [keys folder [port]]
 * (defaults target/sefaz-keys and 443); tests: ServidorSefaz.start(port, folder) / stop().
 */
package stubs.sefaz;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLParameters;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public final class ServidorSefaz {

	private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	/** The operation each payload root asks for. */
	private static final Map<String, String> OPERACAO = Map.ofEntries(
			Map.entry("consStatServ", "status"), Map.entry("consStatServCte", "status"), Map.entry("consStatServMDFe", "status"),
			Map.entry("enviNFe", "recepcao"), Map.entry("enviCTe", "recepcao"), Map.entry("enviMDFe", "recepcao"),
			Map.entry("consReciNFe", "retRecepcao"), Map.entry("consReciCTe", "retRecepcao"), Map.entry("consReciMDFe", "retRecepcao"),
			Map.entry("consSitNFe", "consulta"), Map.entry("inutNFe", "inutilizacao"), Map.entry("inutCTe", "inutilizacao"),
			Map.entry("ConsCad", "cadastro"), Map.entry("envEvento", "evento"), Map.entry("eventoCTe", "evento"),
			Map.entry("eventoMDFe", "evento"), Map.entry("distDFeInt", "distribuicao"));

	/** The operation of an endpoint, by a word of its path (lower case, first match wins). */
	private static final List<String[]> CAMINHO = List.of(new String[] { "retautorizacao", "retRecepcao" },
			new String[] { "retrecepcao", "retRecepcao" }, new String[] { "recepcaoevento", "evento" },
			new String[] { "autorizacao", "recepcao" }, new String[] { "recepcao", "recepcao" },
			new String[] { "statusservico", "status" }, new String[] { "consultacadastro", "cadastro" },
			new String[] { "consulta", "consulta" }, new String[] { "inutilizacao", "inutilizacao" },
			new String[] { "distribuicaodfe", "distribuicao" });

	/** The wsdl result element of CT-e and MDF-e answers, by operation. */
	private static final Map<String, String> RESULTADO = Map.of("status", "StatusServico", "recepcao", "RecepcaoLote",
			"retRecepcao", "RetRecepcao", "inutilizacao", "Inutilizacao", "evento", "RecepcaoEvento");

	private static HttpsServer servidor;
	private static Autorizador autorizador;

	private ServidorSefaz() {
	}

	public static void main(String[] args) throws Exception {
		Path dir = Path.of(args.length > 0 ? args[0] : "target/sefaz-keys");
		int porta = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		start(porta, dir);
		System.out.println("SEFAZ stand-in: https://127.0.0.1:" + porta + " for " + hosts() + "; keys in " + dir.toAbsolutePath()
				+ ", trust store " + Path.of(System.getProperty("user.dir"), Certificados.TRUSTSTORE));
	}

	/** Starts the server on 127.0.0.1:porta with fresh state; key stores in dir (made when missing). */
	public static synchronized void start(int porta, Path dir) throws Exception {
		stop();
		Certificados.prepara(dir, hosts());
		// Listens on loopback only, so only this machine reaches it, unlike the real SEFAZ
		// services, which are public.
		HttpsServer novo = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		novo.setHttpsConfigurator(new HttpsConfigurator(Certificados.contexto(dir)) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
				ssl.setNeedClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		novo.createContext("/", ServidorSefaz::atende);
		autorizador = new Autorizador();
		novo.start();
		servidor = novo;
	}

	public static synchronized void stop() {
		if (servidor != null) servidor.stop(0);
		servidor = null;
	}

	/** The host names of the hosts file the JVM uses (jdk.net.hosts.file), or of stubs/sefaz/hosts. */
	static Set<String> hosts() throws Exception {
		Set<String> nomes = new LinkedHashSet<>();
		for (String linha : Files.readAllLines(Path.of(System.getProperty("jdk.net.hosts.file", "stubs/sefaz/hosts")))) {
			String[] campos = linha.replaceAll("#.*", "").trim().split("\\s+");
			for (int i = 1; i < campos.length; i++) nomes.add(campos[i]);
		}
		return nomes;
	}

	private static void atende(HttpExchange troca) {
		int codigo = 200;
		String resposta;
		try {
			// Every GET is refused here, a ?wsdl request included, whereas the real endpoints hand
			// out their WSDL on GET.
			if (!"POST".equals(troca.getRequestMethod())) throw new Falha(405, "Método não permitido: " + troca.getRequestMethod());
			String host = String.valueOf(troca.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			resposta = responde(host, troca.getRequestURI().getPath(), troca.getRequestBody().readAllBytes());
		} catch (Falha falha) {
			codigo = falha.codigo;
			resposta = envelope("<soap:Fault><soap:Code><soap:Value>soap:" + (codigo == 500 ? "Receiver" : "Sender")
					+ "</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"pt-BR\">" + Autorizador.escapa(falha.getMessage())
					+ "</soap:Text></soap:Reason></soap:Fault>");
		} catch (Exception e) {
			e.printStackTrace();
			codigo = 500;
			resposta = envelope("<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason>"
					+ "<soap:Text xml:lang=\"pt-BR\">" + Autorizador.escapa(String.valueOf(e)) + "</soap:Text></soap:Reason></soap:Fault>");
		}
		try (troca) {
			byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
			troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
			troca.sendResponseHeaders(codigo, bytes.length);
			try (OutputStream saida = troca.getResponseBody()) {
				saida.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Body → [consultaCadastro →] xxxDadosMsg → payload. The operation comes from the URL path and
	 * must be the payload's; the document type (nfe, cte, mdfe) from the DadosMsg namespace.
	 */
	private static String responde(String host, String caminho, byte[] corpo) throws Exception {
		DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
		fabrica.setNamespaceAware(true);
		DocumentBuilder construtor = fabrica.newDocumentBuilder();
		Element envelope;
		try {
			envelope = construtor.parse(new ByteArrayInputStream(corpo)).getDocumentElement();
		} catch (Exception e) {
			throw new Falha(400, "XML mal formado: " + e.getMessage());
		}
		if (!SOAP12.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName()))
			throw new Falha(400, "Esperado um envelope SOAP 1.2");
		Element dados = Autorizador.filho(envelope, "Body");
		do {
			dados = Autorizador.primeiro(dados);
		} while (dados != null && !dados.getLocalName().endsWith("DadosMsg"));
		Element payload = Autorizador.primeiro(dados);
		if (payload == null) throw new Falha(400, "Mensagem sem DadosMsg");
		String operacao = OPERACAO.get(payload.getLocalName());
		if (operacao == null) throw new Falha(400, "Elemento não tratado: " + payload.getLocalName());
		String doCaminho = null;
		// Any path holding one of these words is accepted, unlike the real services, which answer
		// only at their own endpoint paths.
		for (String[] palavra : CAMINHO) {
			if (caminho.toLowerCase().contains(palavra[0])) {
				doCaminho = palavra[1];
				break;
			}
		}
		if (doCaminho == null) throw new Falha(404, "Serviço não encontrado: " + caminho);
		if (!doCaminho.equals(operacao)) throw new Falha(400, payload.getLocalName() + " não é aceito em " + caminho);
		String nsServico = dados.getNamespaceURI();
		Autorizador.Tipo tipo = nsServico.contains("/cte/") ? Autorizador.Tipo.CTE
				: nsServico.contains("/mdfe/") ? Autorizador.Tipo.MDFE : Autorizador.Tipo.NFE;

		// the payload alone in a document, as the client signed it (without the envelope's
		// namespaces), with its Id attributes registered for the signature references
		Document documento = construtor.newDocument();
		Element raiz = (Element) documento.importNode(payload, true);
		documento.appendChild(raiz);
		NodeList todos = documento.getElementsByTagName("*");
		for (int i = 0; i < todos.getLength(); i++) {
			Element e = (Element) todos.item(i);
			if (e.hasAttribute("Id")) e.setIdAttribute("Id", true);
		}
		// cUF of the answers: the request's first (CabecMsg, payload, document), else the
		// authoriser's, by host
		NodeList cUFs = envelope.getElementsByTagNameNS("*", "cUF");
		String cUF = cUFs.getLength() > 0 ? cUFs.item(0).getTextContent()
				: host.endsWith("sp.gov.br") ? "35" : host.endsWith("rs.gov.br") ? "43" : "91";

		String retorno = autorizador.responde(tipo, raiz, cUF);
		String abre, fecha;
		if (operacao.equals("distribuicao")) {
			abre = "<nfeDistDFeInteresseResponse xmlns=\"" + nsServico + "\"><nfeDistDFeInteresseResult>";
			fecha = "</nfeDistDFeInteresseResult></nfeDistDFeInteresseResponse>";
		} else {
			String resultado = tipo == Autorizador.Tipo.NFE ? "nfeResultMsg"
					: tipo.prefixo + RESULTADO.get(operacao) + (operacao.equals("status") || operacao.equals("inutilizacao")
							? (tipo == Autorizador.Tipo.CTE ? "CT" : "MDF") : "") + "Result";
			abre = "<" + resultado + " xmlns=\"" + nsServico + "\">";
			fecha = "</" + resultado + ">";
		}
		return envelope(abre + retorno + fecha);
	}

	/** No whitespace anywhere: the client takes the Body's first child as the result element. */
	private static String envelope(String corpo) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP12
				+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + corpo + "</soap:Body></soap:Envelope>";
	}

	private static final class Falha extends Exception {
		private static final long serialVersionUID = 1L;
		final int codigo;

		Falha(int codigo, String mensagem) {
			super(mensagem);
			this.codigo = codigo;
		}
	}
}
