/*
 * Stand-in for SEFAZ (the NF-e, CT-e and MDF-e web services): the authoriser behind ServidorSefaz.
 * It checks each signature and access key, numbers receipts and protocols, and keeps in memory
 * what it received (authorised documents, receipts, events, inutilized ranges, emitters), so that
 * later queries answer from it.
 */
package stubs.sefaz;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Autorizador {

	/** The three layouts: wsdl prefix, document root, signed element, version, article and name, number field. */
	enum Tipo {
		NFE("nfe", "NFe", "infNFe", "4.00", "a", "NF-e", "nNF"),
		CTE("cte", "CTe", "infCte", "3.00", "o", "CT-e", "nCT"),
		MDFE("mdfe", "MDFe", "infMDFe", "3.00", "o", "MDF-e", null);

		final String prefixo, raiz, inf, versao, artigo, nome, numero;

		Tipo(String prefixo, String raiz, String inf, String versao, String artigo, String nome, String numero) {
			this.prefixo = prefixo;
			this.raiz = raiz;
			this.inf = inf;
			this.versao = versao;
			this.artigo = artigo;
			this.nome = nome;
			this.numero = numero;
		}
	}

	private static final String VER_APLIC = "SEFAZ-STANDIN-1.0";
	private static final XMLSignatureFactory ASSINATURAS = XMLSignatureFactory.getInstance("DOM");
	private static final Map<String, String> CODIGO_UF = new HashMap<>();
	static {
		for (String uf : ("RO11 AC12 AM13 RR14 PA15 AP16 TO17 MA21 PI22 CE23 RN24 PB25 PE26 AL27 SE28 BA29 MG31 ES32 RJ33 SP35 "
				+ "PR41 SC42 RS43 MS50 MT51 GO52 DF53").split(" "))
			CODIGO_UF.put(uf.substring(0, 2), uf.substring(2));
	}

	private static final class Documento {
		Tipo tipo;
		String chave, tpAmb, nProt, dhRecbto, digVal, nsu, cancNProt, cancDh;
		Element xml;
	}

	private record Recibo(Tipo tipo, String cUF, List<String> protocolos) {
	}

	private record Emitente(Element emit, String dIniAtiv, Set<Tipo> tipos) {
	}

	private record Faixa(Tipo tipo, String cnpj, String mod, int serie, String ano, long ini, long fin) {
		boolean sobrepoe(Faixa outra) {
			return tipo == outra.tipo && cnpj.equals(outra.cnpj) && mod.equals(outra.mod) && serie == outra.serie
					&& ano.equals(outra.ano) && ini <= outra.fin && outra.ini <= fin;
		}

		/** Key: cUF(2) AAMM(4) CNPJ(14) mod(2) serie(3) número(9) tpEmis(1) código(8) DV(1). */
		boolean contem(Documento doc) {
			String c = doc.chave;
			long numero = Long.parseLong(c.substring(25, 34));
			return doc.tipo == tipo && c.substring(6, 20).equals(cnpj) && c.substring(20, 22).equals(mod)
					&& Integer.parseInt(c.substring(22, 25)) == serie && ini <= numero && numero <= fin;
		}
	}

	/**
	 * Documents, receipts, events, inutilized ranges and emitters live only in these maps, so a
	 * restart forgets every authorisation, unlike SEFAZ, whose database keeps them.
	 */
	private final Map<String, Documento> documentos = new HashMap<>();
	private final Map<String, Recibo> recibos = new HashMap<>();
	private final Set<String> eventos = new HashSet<>();
	private final List<Faixa> inutilizadas = new ArrayList<>();
	private final Map<String, Emitente> emitentes = new LinkedHashMap<>();
	private final AtomicLong numero = new AtomicLong(System.currentTimeMillis() / 1000);
	private long nsu;

	/** The answer's return element to the payload pedido (in its own document, Ids registered). */
	synchronized String responde(Tipo tipo, Element pedido, String cUF) throws Exception {
		String nome = pedido.getLocalName();
		String ret = nome.equals("enviCTe") ? "retEnviCte"
				: nome.equals("envEvento") && tipo != Tipo.NFE ? "retEvento" + tipo.raiz
				: "ret" + Character.toUpperCase(nome.charAt(0)) + nome.substring(1);
		switch (nome) {
		case "consStatServ":
		case "consStatServCte":
		case "consStatServMDFe":
			return raiz(ret, pedido, el("tpAmb", texto(pedido, "tpAmb")) + el("verAplic", VER_APLIC) + el("cStat", "107")
					+ el("xMotivo", "Serviço em Operação") + el("cUF", cUF) + el("dhRecbto", agora()) + el("tMed", "1"));
		case "enviNFe":
		case "enviCTe":
		case "enviMDFe":
			return recepcao(tipo, pedido, ret, cUF);
		case "consReciNFe":
		case "consReciCTe":
		case "consReciMDFe":
			return retRecepcao(tipo, pedido, ret, cUF);
		case "consSitNFe":
			return consulta(pedido, ret, cUF);
		case "inutNFe":
		case "inutCTe":
			return inutilizacao(tipo, pedido, ret);
		case "ConsCad":
			return cadastro(pedido, ret);
		case "distDFeInt":
			return distribuicao(pedido, ret);
		default: // envEvento, eventoCTe, eventoMDFe
			return evento(tipo, pedido, ret, cUF);
		}
	}

	/** A lote: each document authorised or rejected now; the protocols wait for the receipt query. */
	private String recepcao(Tipo tipo, Element lote, String ret, String cUF) {
		List<Element> docs = filhos(lote, tipo.raiz);
		String tpAmb = docs.isEmpty() ? null : texto(filho(filho(docs.get(0), tipo.inf), "ide"), "tpAmb");
		String dh = agora(), cStat = "103", xMotivo = "Lote recebido com sucesso", infRec = "";
		// Only an empty lote or one with more than 50 documents is refused here. SEFAZ validates
		// the whole lote against the XML schema before receiving it.
		if (docs.isEmpty() || docs.size() > 50) {
			cStat = "225";
			xMotivo = "Rejeição: Falha no Schema XML do lote de " + tipo.nome;
		} else {
			List<String> protocolos = new ArrayList<>();
			// Each document is judged while its lote is received, so the receipt query never
			// answers 105 (lote em processamento), as SEFAZ can while it processes asynchronously.
			for (Element doc : docs) protocolos.add(autoriza(tipo, doc));
			String nRec = cUF + numero(13);
			recibos.put(nRec, new Recibo(tipo, cUF, protocolos));
			infRec = "<infRec>" + el("nRec", nRec) + (tipo == Tipo.NFE ? "" : el("dhRecbto", dh)) + el("tMed", "1") + "</infRec>";
		}
		if (tipo == Tipo.NFE)
			return raiz(ret, lote, el("tpAmb", tpAmb) + el("verAplic", VER_APLIC) + el("cStat", cStat) + el("xMotivo", xMotivo)
					+ el("cUF", cUF) + el("dhRecbto", dh) + infRec);
		return raiz(ret, lote, el("tpAmb", tpAmb) + el("cUF", cUF) + el("verAplic", VER_APLIC) + el("cStat", cStat)
				+ el("xMotivo", xMotivo) + infRec);
	}

	/** One document: its protocol (100), or a rejection (297 signature, 502 key, 204 duplicate). */
	private String autoriza(Tipo tipo, Element doc) {
		Element inf = filho(doc, tipo.inf);
		String id = inf == null ? "" : inf.getAttribute("Id");
		String chave = id.startsWith(tipo.raiz) ? id.substring(tipo.raiz.length()) : id;
		String tpAmb = texto(filho(inf, "ide"), "tpAmb"), cDV = texto(filho(inf, "ide"), "cDV"), dh = agora();
		// The signature is checked only against the certificate in its own KeyInfo. Unlike SEFAZ,
		// nothing checks the certificate's chain, validity or revocation, or that it belongs to
		// the emitter.
		String digVal = digest(doc, id);
		if (digVal == null) return prot(tipo, tpAmb, chave, dh, null, null, "297", "Rejeição: Assinatura difere do calculado");
		registraEmitente(tipo, inf);
		// Only the key's check digit and cDV are tested. SEFAZ also requires the key to match the
		// ide fields and the emitter's CNPJ.
		if (!chaveValida(chave) || (cDV != null && !chave.endsWith(cDV)))
			return prot(tipo, tpAmb, chave, dh, null, digVal, "502",
					"Rejeição: Erro na Chave de Acesso - Campo Id não corresponde à concatenação dos campos correspondentes");
		Documento autorizado = documentos.get(chave);
		if (autorizado != null)
			return prot(tipo, tpAmb, chave, dh, null, digVal, "204",
					"Rejeição: Duplicidade de " + tipo.nome + " [nProt:" + autorizado.nProt + "][dhAut:" + autorizado.dhRecbto + "]");
		Documento novo = new Documento();
		novo.tipo = tipo;
		novo.chave = chave;
		novo.tpAmb = tpAmb;
		novo.nProt = protocolo(tpAmb, chave.substring(0, 2));
		novo.dhRecbto = dh;
		novo.digVal = digVal;
		novo.nsu = String.format("%015d", ++nsu);
		novo.xml = doc;
		documentos.put(chave, novo);
		return protocolo(novo);
	}

	private String retRecepcao(Tipo tipo, Element cons, String ret, String cUF) {
		String nRec = texto(cons, "nRec");
		Recibo recibo = recibos.get(nRec);
		if (recibo != null && recibo.tipo() != tipo) recibo = null;
		return raiz(ret, cons, el("tpAmb", texto(cons, "tpAmb")) + el("verAplic", VER_APLIC) + el("nRec", nRec)
				+ el("cStat", recibo == null ? "106" : "104") + el("xMotivo", recibo == null ? "Lote não localizado" : "Lote processado")
				+ el("cUF", recibo == null ? cUF : recibo.cUF()) + (tipo == Tipo.NFE ? el("dhRecbto", agora()) : "")
				+ (recibo == null ? "" : String.join("", recibo.protocolos())));
	}

	/** consSitNFe: 100 with protNFe, 101 with protNFe and retCancNFe after a cancellation, 217 unknown. */
	private String consulta(Element cons, String ret, String cUF) {
		String chave = texto(cons, "chNFe"), cStat, xMotivo, protocolos = "";
		Documento doc = documento(Tipo.NFE, chave);
		if (!chaveValida(chave)) {
			cStat = "236";
			xMotivo = "Rejeição: Chave de Acesso com dígito verificador inválido";
		} else if (doc == null) {
			cStat = "217";
			xMotivo = "Rejeição: NF-e não consta na base de dados da SEFAZ";
		} else if (doc.cancNProt == null) {
			cStat = "100";
			xMotivo = "Autorizado o uso da NF-e";
			protocolos = protocolo(doc);
		} else {
			cStat = "101";
			xMotivo = "Cancelamento de NF-e homologado";
			protocolos = protocolo(doc) + "<retCancNFe versao=\"" + cons.getAttribute("versao") + "\"><infCanc Id=\"ID" + doc.cancNProt
					+ "\">" + el("tpAmb", doc.tpAmb) + el("verAplic", VER_APLIC) + el("cStat", cStat) + el("xMotivo", xMotivo)
					+ el("cUF", chave.substring(0, 2)) + el("chNFe", chave) + el("dhRecbto", doc.cancDh) + el("nProt", doc.cancNProt)
					+ "</infCanc></retCancNFe>";
		}
		return raiz(ret, cons, el("tpAmb", texto(cons, "tpAmb")) + el("verAplic", VER_APLIC) + el("cStat", cStat)
				+ el("xMotivo", xMotivo) + el("cUF", chaveValida(chave) ? chave.substring(0, 2) : cUF) + el("dhRecbto", agora())
				+ el("chNFe", chave) + protocolos);
	}

	/** inutNFe/inutCTe: 102, or 256 for a range overlapping one inutilized before, 241 for a number used. */
	private String inutilizacao(Tipo tipo, Element inut, String ret) {
		Element inf = filho(inut, "infInut");
		String n = tipo.numero, tpAmb = texto(inf, "tpAmb"), cUF = texto(inf, "cUF"), ano = texto(inf, "ano"), cnpj = texto(inf, "CNPJ"),
				mod = texto(inf, "mod"), serie = texto(inf, "serie"), ini = texto(inf, n + "Ini"), fin = texto(inf, n + "Fin");
		String cStat, xMotivo, nProt = null;
		if (digest(inut, inf == null ? "" : inf.getAttribute("Id")) == null) {
			cStat = "297";
			xMotivo = "Rejeição: Assinatura difere do calculado";
		} else {
			Faixa faixa = new Faixa(tipo, cnpj, mod, Integer.parseInt(serie), ano, Long.parseLong(ini), Long.parseLong(fin));
			if (inutilizadas.stream().anyMatch(faixa::sobrepoe)) {
				cStat = "256";
				xMotivo = "Rejeição: Um" + (tipo == Tipo.NFE ? "a " : " ") + tipo.nome + " da faixa já está inutilizad" + tipo.artigo
						+ " na Base de dados da SEFAZ";
			} else if (documentos.values().stream().anyMatch(faixa::contem)) {
				cStat = "241";
				xMotivo = "Rejeição: Um número da faixa já foi utilizado";
			} else {
				cStat = "102";
				xMotivo = "Inutilização de número homologado";
				nProt = protocolo(tpAmb, cUF);
				inutilizadas.add(faixa);
			}
		}
		return raiz(ret, inut, "<infInut" + (nProt == null ? "" : " Id=\"ID" + nProt + "\"") + ">" + el("tpAmb", tpAmb)
				+ el("verAplic", VER_APLIC) + el("cStat", cStat) + el("xMotivo", xMotivo) + el("cUF", cUF) + el("ano", ano)
				+ el("CNPJ", cnpj) + el("mod", mod) + el("serie", serie) + el(n + "Ini", ini) + el(n + "Fin", fin)
				+ el("dhRecbto", agora()) + el("nProt", nProt) + "</infInut>");
	}

	/** ConsCad: the emitters seen in signed documents of that UF with that CNPJ, CPF or IE (111/112), else 259. */
	private String cadastro(Element cons, String ret) {
		Element inf = filho(cons, "infCons");
		String uf = texto(inf, "UF"), campo = "CNPJ", valor = "";
		for (String c : List.of("CNPJ", "CPF", "IE")) {
			if (valor.isEmpty() && texto(inf, c) != null) {
				campo = c;
				valor = texto(inf, c);
			}
		}
		List<Emitente> achados = new ArrayList<>();
		// ConsCad answers only from emitters seen in signed documents, with cSit fixed at 1 and
		// dIniAtiv the day the emitter was first seen. SEFAZ answers from its taxpayer registry.
		for (Emitente e : emitentes.values())
			if (valor.equals(texto(e.emit(), campo)) && uf != null && uf.equals(texto(filho(e.emit(), "enderEmit"), "UF"))) achados.add(e);
		StringBuilder infCons = new StringBuilder("<infCons>").append(el("verAplic", VER_APLIC))
				.append(el("cStat", achados.isEmpty() ? "259" : achados.size() == 1 ? "111" : "112"))
				.append(el("xMotivo", achados.isEmpty() ? "Rejeição: " + campo + " da consulta não cadastrado como contribuinte na UF"
						: achados.size() == 1 ? "Consulta cadastro com uma ocorrência" : "Consulta cadastro com mais de uma ocorrência"))
				.append(el("UF", uf)).append(el(campo, valor)).append(el("dhCons", agora())).append(el("cUF", CODIGO_UF.get(uf)));
		for (Emitente e : achados) {
			Element emit = e.emit();
			infCons.append("<infCad>").append(copia(emit, "IE", "CNPJ", "CPF")).append(el("UF", uf)).append(el("cSit", "1"))
					.append(el("indCredNFe", e.tipos().contains(Tipo.NFE) ? "1" : "0"))
					.append(el("indCredCTe", e.tipos().contains(Tipo.CTE) ? "1" : "0")).append(copia(emit, "xNome", "xFant", "CNAE"))
					.append(el("dIniAtiv", e.dIniAtiv())).append("<ender>")
					.append(copia(filho(emit, "enderEmit"), "xLgr", "nro", "xCpl", "xBairro", "cMun", "xMun", "CEP")).append("</ender></infCad>");
		}
		return raiz(ret, cons, infCons.append("</infCons>").toString());
	}

	/** envEvento (a lote; the CT-e and MDF-e jobs send it too) or eventoCTe/eventoMDFe (one event), received by the órgão cUF. */
	private String evento(Tipo tipo, Element pedido, String ret, String cUF) {
		if (!pedido.getLocalName().equals("envEvento")) return raiz(ret, pedido, registra(tipo, pedido));
		List<Element> lote = filhos(pedido, "evento");
		Element primeiro = lote.isEmpty() ? null : filho(lote.get(0), "infEvento");
		String cabecalho = el("idLote", texto(pedido, "idLote")) + el("tpAmb", texto(primeiro, "tpAmb")) + el("verAplic", VER_APLIC)
				+ el("cOrgao", texto(primeiro, "cOrgao"));
		if (lote.isEmpty() || lote.size() > 20)
			return raiz(ret, pedido, cabecalho + el("cStat", "225") + el("xMotivo", "Rejeição: Falha no Schema XML do lote de eventos"));
		if ("91".equals(texto(primeiro, "cOrgao")) && !"91".equals(cUF)) // the Ambiente Nacional's events, sent to a UF
			return raiz(ret, pedido, cabecalho + el("cStat", "250") + el("xMotivo", "Rejeição: UF diverge da UF autorizadora"));
		StringBuilder retEventos = new StringBuilder();
		for (Element evento : lote)
			retEventos.append("<retEvento versao=\"").append(evento.getAttribute("versao")).append("\">").append(registra(tipo, evento))
					.append("</retEvento>");
		return raiz(ret, pedido, cabecalho + el("cStat", "128") + el("xMotivo", "Lote de evento processado") + retEventos);
	}

	/**
	 * One event, checked against what the stand-in holds: cancelamento (110111) and carta de
	 * correção (110110) need the document authorised and not cancelled, a cancellation its nProt;
	 * any other event (manifestação, EPEC, ...) is registered, linked to the document when known.
	 */
	private String registra(Tipo tipo, Element evento) {
		Element inf = filho(evento, "infEvento"), det = filho(inf, "detEvento");
		String campo = filho(inf, "chCTe") != null ? "chCTe" : filho(inf, "chMDFe") != null ? "chMDFe" : "chNFe";
		String chave = texto(inf, campo), tpEvento = texto(inf, "tpEvento"), nSeq = texto(inf, "nSeqEvento"), tpAmb = texto(inf, "tpAmb"),
				cOrgao = texto(inf, "cOrgao"), cStat, xMotivo, nProt = null, dh = agora();
		boolean noDocumento = "110111".equals(tpEvento) || "110110".equals(tpEvento);
		Documento doc = documento(tipo, chave);
		if (digest(evento, inf == null ? "" : inf.getAttribute("Id")) == null) {
			cStat = "297";
			xMotivo = "Rejeição: Assinatura difere do calculado";
		} else if (!chaveValida(chave)) {
			cStat = "236";
			xMotivo = "Rejeição: Chave de Acesso com dígito verificador inválido";
		} else if (eventos.contains(chave + tpEvento + nSeq)) {
			cStat = "573";
			xMotivo = "Rejeição: Duplicidade de Evento";
		} else if (noDocumento && doc == null) {
			cStat = "217";
			xMotivo = "Rejeição: " + tipo.nome + " não consta na base de dados da SEFAZ";
		} else if (noDocumento && doc.cancNProt != null) {
			cStat = "218";
			xMotivo = "Rejeição: " + tipo.nome + " já está cancelad" + tipo.artigo + " na base de dados da SEFAZ";
		} else if ("110111".equals(tpEvento) && !doc.nProt.equals(descendente(det, "nProt"))) {
			cStat = "222";
			xMotivo = "Rejeição: Protocolo de Autorização de Uso difere do cadastrado";
		} else {
			cStat = doc == null ? "136" : "135";
			xMotivo = doc == null ? "Evento registrado, mas não vinculado a " + tipo.nome : "Evento registrado e vinculado a " + tipo.nome;
			nProt = protocolo(tpAmb, cOrgao);
			eventos.add(chave + tpEvento + nSeq);
			if ("110111".equals(tpEvento)) {
				doc.cancNProt = nProt;
				doc.cancDh = dh;
			}
		}
		return "<infEvento" + (nProt == null ? "" : " Id=\"ID" + nProt + "\"") + ">" + el("tpAmb", tpAmb) + el("verAplic", VER_APLIC)
				+ el("cOrgao", cOrgao) + el("cStat", cStat) + el("xMotivo", xMotivo) + el(campo, chave) + el("tpEvento", tpEvento)
				+ el("xEvento", descendente(det, "descEvento")) + el("nSeqEvento", nSeq) + el("dhRegEvento", dh) + el("nProt", nProt)
				+ "</infEvento>";
	}

	/** distDFeInt by consChNFe: the authorised NF-e as a procNFe (gzip, Base64) for its emitter, dest or autXML (138), else 137. */
	private String distribuicao(Element dist, String ret) throws Exception {
		// Only consChNFe is read. A distNSU or consNSU request has no chNFe here and ends in 137,
		// whereas SEFAZ serves those from its NSU sequence.
		String chave = texto(filho(dist, "consChNFe"), "chNFe"), cStat, xMotivo, ultNSU = "000000000000000", lote = "";
		String interessado = texto(dist, "CNPJ") != null ? texto(dist, "CNPJ") : texto(dist, "CPF");
		Documento doc = documento(Tipo.NFE, chave);
		if (doc == null) {
			cStat = "137";
			xMotivo = "Nenhum documento localizado";
		} else if (!interessados(doc).contains(interessado)) {
			cStat = "640";
			xMotivo = "Rejeição: CNPJ/CPF do interessado não possui permissão para consultar esta NF-e";
		} else {
			cStat = "138";
			xMotivo = "Documento localizado";
			ultNSU = doc.nsu;
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter nfe = new StringWriter();
			transformer.transform(new DOMSource(doc.xml), new StreamResult(nfe));
			String procNFe = "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + Tipo.NFE.versao + "\">" + nfe
					+ protocolo(doc) + "</nfeProc>";
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zip)) {
				gzip.write(procNFe.getBytes(StandardCharsets.UTF_8));
			}
			lote = "<loteDistDFeInt><docZip NSU=\"" + doc.nsu + "\" schema=\"procNFe_v" + Tipo.NFE.versao + ".xsd\">"
					+ Base64.getEncoder().encodeToString(zip.toByteArray()) + "</docZip></loteDistDFeInt>";
		}
		return raiz(ret, dist, el("tpAmb", texto(dist, "tpAmb")) + el("verAplic", VER_APLIC) + el("cStat", cStat) + el("xMotivo", xMotivo)
				+ el("dhResp", agora()) + el("ultNSU", ultNSU) + el("maxNSU", String.format("%015d", nsu)) + lote);
	}

	/** The emitter (from the key), dest and autXML of an NF-e. */
	private static Set<String> interessados(Documento doc) {
		Set<String> cnpjs = new HashSet<>(Set.of(doc.chave.substring(6, 20)));
		Element inf = filho(doc.xml, Tipo.NFE.inf);
		List<Element> partes = new ArrayList<>(filhos(inf, "autXML"));
		partes.addAll(filhos(inf, "dest"));
		for (Element parte : partes) {
			if (texto(parte, "CNPJ") != null) cnpjs.add(texto(parte, "CNPJ"));
			if (texto(parte, "CPF") != null) cnpjs.add(texto(parte, "CPF"));
		}
		return cnpjs;
	}

	private void registraEmitente(Tipo tipo, Element inf) {
		Element emit = filho(inf, "emit");
		String id = texto(emit, "CNPJ") != null ? texto(emit, "CNPJ") : texto(emit, "CPF");
		if (id == null) return;
		Emitente antes = emitentes.get(id);
		Set<Tipo> tipos = antes == null ? EnumSet.noneOf(Tipo.class) : antes.tipos();
		tipos.add(tipo);
		emitentes.put(id, new Emitente(emit, antes == null ? LocalDate.now().toString() : antes.dIniAtiv(), tipos));
	}

	private Documento documento(Tipo tipo, String chave) {
		Documento doc = documentos.get(chave);
		return doc != null && doc.tipo == tipo ? doc : null;
	}

	private String protocolo(Documento doc) {
		return prot(doc.tipo, doc.tpAmb, doc.chave, doc.dhRecbto, doc.nProt, doc.digVal, "100", "Autorizado o uso d" + doc.tipo.artigo + " " + doc.tipo.nome);
	}

	/** protNFe/protCTe/protMDFe. */
	private static String prot(Tipo tipo, String tpAmb, String chave, String dh, String nProt, String digVal, String cStat, String xMotivo) {
		return "<prot" + tipo.raiz + " versao=\"" + tipo.versao + "\"><infProt" + (nProt == null ? "" : " Id=\"ID" + nProt + "\"") + ">"
				+ el("tpAmb", tpAmb) + el("verAplic", VER_APLIC) + el("ch" + tipo.raiz, chave) + el("dhRecbto", dh) + el("nProt", nProt)
				+ el("digVal", digVal) + el("cStat", cStat) + el("xMotivo", xMotivo) + "</infProt></prot" + tipo.raiz + ">";
	}

	/** 15 digits: tpAmb(1) cUF(2) AA(2) sequence(10). */
	private String protocolo(String tpAmb, String cUF) {
		return (tpAmb == null ? "2" : tpAmb) + (cUF == null ? "91" : cUF) + agora().substring(2, 4) + numero(10);
	}

	private String numero(int digitos) {
		String n = "0".repeat(digitos) + numero.incrementAndGet();
		return n.substring(n.length() - digitos);
	}

	private static String agora() {
		return OffsetDateTime.now(ZoneOffset.ofHours(-3)).truncatedTo(ChronoUnit.SECONDS)
				.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
	}

	/** 44 digits, the last one the mod 11 check digit of the others (weights 2 to 9 from the right). */
	static boolean chaveValida(String chave) {
		if (chave == null || !chave.matches("\\d{44}")) return false;
		int soma = 0, peso = 2;
		for (int i = 42; i >= 0; i--) {
			soma += (chave.charAt(i) - '0') * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		int resto = soma % 11;
		return chave.charAt(43) - '0' == (resto < 2 ? 0 : 11 - resto);
	}

	/**
	 * The DigestValue (Base64) of the Signature child of pai when it is valid and signs the element
	 * Id alone, enveloped + inclusive C14N, with the certificate of its KeyInfo; otherwise null.
	 */
	static String digest(Element pai, String id) {
		Element assinatura = filho(pai, "Signature");
		if (assinatura == null || id.isEmpty()) return null;
		try {
			DOMValidateContext contexto = new DOMValidateContext(new KeySelector() {
				@Override
				public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
						throws KeySelectorException {
					for (Object conteudo : keyInfo == null ? List.of() : keyInfo.getContent())
						if (conteudo instanceof X509Data)
							for (Object x509 : ((X509Data) conteudo).getContent())
								if (x509 instanceof X509Certificate) {
									PublicKey chave = ((X509Certificate) x509).getPublicKey();
									return () -> chave;
								}
					throw new KeySelectorException("KeyInfo sem certificado X509");
				}
			}, assinatura);
			// the layouts sign with RSA-SHA1, which the JDK's secure validation refuses
			contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			XMLSignature signature = ASSINATURAS.unmarshalXMLSignature(contexto);
			List<?> referencias = signature.getSignedInfo().getReferences();
			if (referencias.size() != 1) return null;
			Reference referencia = (Reference) referencias.get(0);
			List<String> transformacoes = new ArrayList<>();
			for (Object t : referencia.getTransforms()) transformacoes.add(((Transform) t).getAlgorithm());
			if (!("#" + id).equals(referencia.getURI()) || !List.of(Transform.ENVELOPED, CanonicalizationMethod.INCLUSIVE).equals(transformacoes)
					|| !CanonicalizationMethod.INCLUSIVE.equals(signature.getSignedInfo().getCanonicalizationMethod().getAlgorithm())
					|| !signature.validate(contexto))
				return null;
			return Base64.getEncoder().encodeToString(referencia.getDigestValue());
		} catch (Exception e) {
			return null;
		}
	}

	/** The return element, unprefixed, in the request's namespace, with its versao. */
	private static String raiz(String nome, Element pedido, String conteudo) {
		return "<" + nome + " xmlns=\"" + pedido.getNamespaceURI() + "\" versao=\"" + pedido.getAttribute("versao") + "\">" + conteudo
				+ "</" + nome + ">";
	}

	private static String copia(Element origem, String... nomes) {
		StringBuilder copia = new StringBuilder();
		for (String nome : nomes) copia.append(el(nome, texto(origem, nome)));
		return copia.toString();
	}

	static String el(String nome, String valor) {
		return valor == null ? "" : "<" + nome + ">" + escapa(valor) + "</" + nome + ">";
	}

	static String escapa(String texto) {
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static Element primeiro(Element pai) {
		for (Node n = pai == null ? null : pai.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) return (Element) n;
		return null;
	}

	/** Child elements by local name: the client may declare a different namespace on signed parts. */
	static List<Element> filhos(Element pai, String nome) {
		List<Element> filhos = new ArrayList<>();
		for (Node n = pai == null ? null : pai.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && nome.equals(n.getLocalName())) filhos.add((Element) n);
		return filhos;
	}

	static Element filho(Element pai, String nome) {
		List<Element> filhos = filhos(pai, nome);
		return filhos.isEmpty() ? null : filhos.get(0);
	}

	static String texto(Element pai, String nome) {
		Element filho = filho(pai, nome);
		return filho == null ? null : filho.getTextContent();
	}

	private static String descendente(Element pai, String nome) {
		NodeList lista = pai == null ? null : pai.getElementsByTagNameNS("*", nome);
		return lista == null || lista.getLength() == 0 ? null : lista.item(0).getTextContent();
	}
}
