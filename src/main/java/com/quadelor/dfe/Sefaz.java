package com.quadelor.dfe;

/**
 * Autorizadores: cada UF pela sua sigla e os autorizadores virtuais/nacionais. Cada constante
 * guarda o codigo da UF e o autorizador que a atende em NF-e, CT-e e MDF-e (as UFs de UFsSVRS e
 * UFsSVAN de Principal vao para SVRS/SVAN na NF-e; na CT-e AP, PE e RR vao para SVSP, que usa os
 * enderecos de SP, e as demais sem autorizador proprio para SVRS; a MDF-e e sempre SVRS). Os
 * autorizadores virtuais levam o codigo de quem os hospeda: 43 (RS) ou 91 (Ambiente Nacional).
 */
public enum Sefaz {

	/**
	 * Arguments are codigoUF, then the NF-e, CT-e and MDF-e autorizador. Each autorizador must
	 * equal column 1 of a SERVICOS row of that document type, or every URL for it is null. For
	 * example, AP's CT-e "SP" gives it SP's CT-e row.
	 */
	AC("12", "SVRS", "SVRS", "SVRS"), AL("27", "SVRS", "SVRS", "SVRS"), AM("13", "SVRS", "SVRS", "SVRS"),
	AP("16", "SVRS", "SP", "SVRS"), BA("29", "BA", "SVRS", "SVRS"), CE("23", "SVAN", "SVRS", "SVRS"),
	DF("53", "SVRS", "SVRS", "SVRS"), ES("32", "SVAN", "SVRS", "SVRS"), GO("52", "GO", "SVRS", "SVRS"),
	MA("21", "SVAN", "SVRS", "SVRS"), MG("31", "MG", "MG", "SVRS"), MS("50", "SVRS", "MS", "SVRS"),
	MT("51", "MT", "MT", "SVRS"), PA("15", "SVAN", "SVRS", "SVRS"), PB("25", "SVRS", "SVRS", "SVRS"),
	PE("26", "PE", "SP", "SVRS"), PI("22", "SVAN", "SVRS", "SVRS"), PR("41", "PR", "PR", "SVRS"),
	RJ("33", "SVRS", "SVRS", "SVRS"), RN("24", "SVAN", "SVRS", "SVRS"), RO("11", "SVRS", "SVRS", "SVRS"),
	RR("14", "SVRS", "SP", "SVRS"), RS("43", "RS", "SVRS", "SVRS"), SC("42", "SVRS", "SVRS", "SVRS"),
	SE("28", "SVRS", "SVRS", "SVRS"), SP("35", "SP", "SP", "SVRS"), TO("17", "SVRS", "SVRS", "SVRS"),
	/**
	 * SVAN, SVCAN and AN have no CT-e or MDF-e autorizador, so all their CT-e and MDF-e URLs are
	 * null. SVCRS uses the SVRS CT-e row. codigoUF is not unique: RS, SVRS and SVCRS all hold 43.
	 */
	SVAN("91", "SVAN", null, null), SVRS("43", "SVRS", "SVRS", "SVRS"), SVCAN("91", "SVCAN", null, null),
	SVCRS("43", "SVCRS", "SVRS", null), AN("91", "AN", null, null);

	/**
	 * Por tipo de documento e autorizador: host de producao, host de homologacao (sem esquema,
	 * terminados em "/"), url do QR Code e o caminho de cada servico na ordem em que Servico
	 * declara os servicos do tipo; null onde o autorizador nao oferece o servico. Os enderecos de
	 * NF-e sao os de DadosSEFAZ em Principal.
	 */
	private static final String[][] SERVICOS = {
		{"NFE", "BA", "nfe.sefaz.ba.gov.br/webservices/", "hnfe.sefaz.ba.gov.br/webservices/", null,
			"NFeStatusServico4/NFeStatusServico4.asmx", "NFeAutorizacao4/NFeAutorizacao4.asmx",
			"NFeRetAutorizacao4/NFeRetAutorizacao4.asmx", "NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx",
			"NFeInutilizacao4/NFeInutilizacao4.asmx", "CadConsultaCadastro4/CadConsultaCadastro4.asmx",
			"NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx"},
		{"NFE", "GO", "nfe.sefaz.go.gov.br/nfe/services/", "homolog.sefaz.go.gov.br/nfe/services/", null,
			"NFeStatusServico4?wsdl", "NFeAutorizacao4?wsdl", "NFeRetAutorizacao4?wsdl", "NFeConsultaProtocolo4?wsdl",
			"NFeInutilizacao4?wsdl", "CadConsultaCadastro4?wsdl", "NFeRecepcaoEvento4?wsdl"},
		{"NFE", "MG", "nfe.fazenda.mg.gov.br/nfe2/services/", "hnfe.fazenda.mg.gov.br/nfe2/services/", null,
			"NFeStatusServico4", "NFeAutorizacao4", "NFeRetAutorizacao4", "NFeConsultaProtocolo4",
			"NFeInutilizacao4", "cadconsultacadastro2", "NFeRecepcaoEvento4"},
		{"NFE", "MT", "nfe.sefaz.mt.gov.br/nfews/v2/services/", "homologacao.sefaz.mt.gov.br/nfews/v2/services/", null,
			"NfeStatusServico4?wsdl", "NfeAutorizacao4?wsdl", "NfeRetAutorizacao4?wsdl", "NfeConsulta4?wsdl",
			"NfeInutilizacao4?wsdl", "CadConsultaCadastro4?wsdl", "RecepcaoEvento4?wsdl"},
		{"NFE", "PE", "nfe.sefaz.pe.gov.br/nfe-service/services/", "nfehomolog.sefaz.pe.gov.br/nfe-service/services/", null,
			"NFeStatusServico4", "NFeAutorizacao4", "NFeRetAutorizacao4", "NFeConsultaProtocolo4",
			"NFeInutilizacao4", "CadConsultaCadastro2", "NFeRecepcaoEvento4"},
		{"NFE", "PR", "nfe.sefa.pr.gov.br/nfe/", "homologacao.nfe.sefa.pr.gov.br/nfe/", null,
			"NFeStatusServico4", "NFeAutorizacao4", "NFeRetAutorizacao4", "NFeConsultaProtocolo4",
			"NFeInutilizacao4", "CadConsultaCadastro4", "NFeRecepcaoEvento4"},
		{"NFE", "RS", "nfe.sefazrs.rs.gov.br/ws/", "nfe-homologacao.sefazrs.rs.gov.br/ws/", null,
			"NfeStatusServico/NfeStatusServico4.asmx", "NfeAutorizacao/NFeAutorizacao4.asmx",
			"NfeRetAutorizacao/NFeRetAutorizacao4.asmx", "NfeConsulta/NfeConsulta4.asmx",
			"nfeinutilizacao/nfeinutilizacao4.asmx", "cadconsultacadastro/cadconsultacadastro4.asmx",
			"recepcaoevento/recepcaoevento4.asmx"},
		{"NFE", "SP", "nfe.fazenda.sp.gov.br/ws/", "homologacao.nfe.fazenda.sp.gov.br/ws/", null,
			"nfestatusservico4.asmx", "nfeautorizacao4.asmx", "nferetautorizacao4.asmx", "nfeconsultaprotocolo4.asmx",
			"nfeinutilizacao4.asmx", "cadconsultacadastro4.asmx", "nferecepcaoevento4.asmx"},
		{"NFE", "SVRS", "nfe.svrs.rs.gov.br/ws/", "nfe-homologacao.svrs.rs.gov.br/ws/", null,
			"NfeStatusServico/NfeStatusServico4.asmx", "NfeAutorizacao/NFeAutorizacao4.asmx",
			"NfeRetAutorizacao/NFeRetAutorizacao4.asmx", "NfeConsulta/NfeConsulta4.asmx",
			"nfeinutilizacao/nfeinutilizacao4.asmx", "cadconsultacadastro/cadconsultacadastro4.asmx",
			"recepcaoevento/recepcaoevento4.asmx"},
		{"NFE", "SVCRS", "nfe.svrs.rs.gov.br/ws/", "nfe-homologacao.svrs.rs.gov.br/ws/", null,
			"NfeStatusServico/NfeStatusServico4.asmx", "NfeAutorizacao/NFeAutorizacao4.asmx",
			"NfeRetAutorizacao/NFeRetAutorizacao4.asmx", "NfeConsulta/NfeConsulta4.asmx", null, null,
			"recepcaoevento/recepcaoevento4.asmx"},
		{"NFE", "SVAN", "www.sefazvirtual.fazenda.gov.br/", "hom.sefazvirtual.fazenda.gov.br/", null,
			"NFeStatusServico4/NFeStatusServico4.asmx", "NFeAutorizacao4/NFeAutorizacao4.asmx",
			"NFeRetAutorizacao4/NFeRetAutorizacao4.asmx", "NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx",
			"NFeInutilizacao4/NFeInutilizacao4.asmx", null, "NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx"},
		{"NFE", "SVCAN", "www.svc.fazenda.gov.br/", "hom.svc.fazenda.gov.br/", null,
			"NFeStatusServico4/NFeStatusServico4.asmx", "NFeAutorizacao4/NFeAutorizacao4.asmx",
			"NFeRetAutorizacao4/NFeRetAutorizacao4.asmx", "NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx",
			null, null, "NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx"},
		{"NFE", "AN", "www.nfe.fazenda.gov.br/", "hom.nfe.fazenda.gov.br/", null,
			null, null, null, null, null, null, "NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx"},

		{"CTE", "MG", "cte.fazenda.mg.gov.br/cte/services/", "hcte.fazenda.mg.gov.br/cte/services/",
			"https://cte.fazenda.mg.gov.br/portalcte/sistema/qrcode.xhtml?",
			"CteRecepcao", "CteRetRecepcao", "CteInutilizacao", "CteConsulta", "CteStatusServico",
			"RecepcaoEvento", "CteRecepcaoOS"},
		{"CTE", "MS", "producao.cte.ms.gov.br/ws/", "homologacao.cte.ms.gov.br/ws/",
			"http://www.dfe.ms.gov.br/cte/qrcode?",
			"CteRecepcao", "CteRetRecepcao", "CteInutilizacao", "CteConsulta", "CteStatusServico",
			"CteRecepcaoEvento", "CteRecepcaoOS"},
		{"CTE", "MT", "cte.sefaz.mt.gov.br/", "homologacao.sefaz.mt.gov.br/",
			"https://www.sefaz.mt.gov.br/cte/qrcode?",
			"ctews/services/CteRecepcao", "ctews/services/CteRetRecepcao", "ctews/services/CteInutilizacao",
			"ctews/services/CteConsulta", "ctews/services/CteStatusServico", "ctews2/services/CteRecepcaoEvento",
			"ctews/services/CteRecepcaoOS"},
		{"CTE", "PR", "cte.fazenda.pr.gov.br/cte/", "homologacao.cte.fazenda.pr.gov.br/cte/",
			"http://www.fazenda.pr.gov.br/cte/qrcode?",
			"CteRecepcao", "CteRetRecepcao", "CteInutilizacao", "CteConsulta", "CteStatusServico",
			"CteRecepcaoEvento", "CteRecepcaoOS"},
		{"CTE", "SP", "nfe.fazenda.sp.gov.br/cteWEB/services/", "homologacao.nfe.fazenda.sp.gov.br/cteWEB/services/",
			"https://nfe.fazenda.sp.gov.br/CTeConsulta/qrCode?",
			"cteRecepcao.asmx", "cteRetRecepcao.asmx", "cteInutilizacao.asmx", "cteConsulta.asmx",
			"cteStatusServico.asmx", "cteRecepcaoEvento.asmx", "cteRecepcaoOS.asmx"},
		{"CTE", "SVRS", "cte.svrs.rs.gov.br/ws/", "cte-homologacao.svrs.rs.gov.br/ws/",
			"https://dfe-portal.svrs.rs.gov.br/cte/qrCode?",
			"cterecepcao/CteRecepcao.asmx", "cteretrecepcao/cteRetRecepcao.asmx",
			"cteinutilizacao/cteinutilizacao.asmx", "cteconsulta/CteConsulta.asmx",
			"ctestatusservico/CteStatusServico.asmx", "cterecepcaoevento/cterecepcaoevento.asmx",
			"cterecepcaoos/cterecepcaoos.asmx"},

		{"MDFE", "SVRS", "mdfe.svrs.rs.gov.br/ws/", "mdfe-homologacao.svrs.rs.gov.br/ws/",
			"https://dfe-portal.svrs.rs.gov.br/mdfe/qrCode?",
			"MDFeRecepcao/MDFeRecepcao.asmx", "MDFeRetRecepcao/MDFeRetRecepcao.asmx",
			"MDFeRecepcaoEvento/MDFeRecepcaoEvento.asmx", "MDFeConsulta/MDFeConsulta.asmx",
			"MDFeStatusServico/MDFeStatusServico.asmx", "MDFeConsNaoEnc/MDFeConsNaoEnc.asmx",
			"MDFeDistribuicaoDFe/MDFeDistribuicaoDFe.asmx", "MDFeRecepcaoSinc/MDFeRecepcaoSinc.asmx"}
	};

	private final String codigoUF;
	private final String nfe;
	private final String cte;
	private final String mdfe;

	private Sefaz(String codigoUF, String nfe, String cte, String mdfe) {
		this.codigoUF = codigoUF;
		this.nfe = nfe;
		this.cte = cte;
		this.mdfe = mdfe;
	}

	public String getCodigoUF() {
		return codigoUF;
	}

	/**
	 * Url https do servico no autorizador que atende este tipo de documento, ou null se ele nao
	 * oferece o servico.
	 */
	public String getUrlServico(Servico servico, boolean isProducao, TipoDocumento tpDoc) {
		// Null when no row exists for this document type and autorizador.
		String[] dados = getDados(tpDoc);
		if (dados == null) {
			return null;
		}
		// coluna do servico: 5 mais os servicos do mesmo tipo declarados antes dele
		int i = 5;
		// The column depends on the declaration order in Servico. Reordering or inserting a
		// Servico constant of this type shifts the columns, and every SERVICOS row must follow.
		// For the third service of its type, i = 5 + 2 = 7. The result is only that service's
		// column when servico is itself of type tpDoc.
		for (Servico s : Servico.values()) {
			if (s == servico) {
				break;
			}
			if (s.getTpDoc() == tpDoc) {
				i++;
			}
		}
		// NF-e and CT-e rows hold 12 cells and MDF-e rows 13. A service past the row's end and a
		// null cell both give null.
		if (i >= dados.length || dados[i] == null) {
			return null;
		}
		// Hosts have no scheme and end in "/", so the path is appended directly.
		String host = isProducao ? dados[2] : dados[3];
		// Como em DadosSEFAZ: a consulta cadastro do RS fica em "sef...", a de producao do SVRS em
		// "cad...".
		if (servico == Servico.CONSULTACADASTRO && dados[1].equals("RS")) {
			// Production "nfe.sefazrs.rs.gov.br/ws/" becomes "sef.sefazrs.rs.gov.br/ws/".
			// Homologation becomes "sef-homologacao.sefazrs.rs.gov.br/ws/". replace changes every
			// "nfe" in the host, and each host here has one.
			host = host.replace("nfe", "sef");
		} else if (servico == Servico.CONSULTACADASTRO && isProducao && dados[1].equals("SVRS")) {
			// The test is on the row's autorizador, not the UF, so every UF served by SVRS gets
			// "cad.svrs.rs.gov.br/ws/". SVRS homologation keeps its host.
			host = host.replace("nfe", "cad");
		}
		return "https://" + host + dados[i];
	}

	/**
	 * Url de consulta do QR Code, terminada em "?", ou null.
	 */
	public String getUrlConsultaQRCode(TipoDocumento tpDoc) {
		String[] dados = getDados(tpDoc);
		// Column 4 is the QR Code URL. It is null in every NF-e row.
		return dados == null ? null : dados[4];
	}

	private String[] getDados(TipoDocumento tpDoc) {
		// Any other TipoDocumento leaves autorizador null, so no row matches. A null tpDoc throws
		// a NullPointerException at tpDoc.name().
		String autorizador = tpDoc == TipoDocumento.NFE ? nfe
				: tpDoc == TipoDocumento.CTE ? cte : tpDoc == TipoDocumento.MDFE ? mdfe : null;
		// The first match wins, so each type and autorizador pair must appear only once.
		for (String[] dados : SERVICOS) {
			if (dados[0].equals(tpDoc.name()) && dados[1].equals(autorizador)) {
				return dados;
			}
		}
		return null;
	}
}
