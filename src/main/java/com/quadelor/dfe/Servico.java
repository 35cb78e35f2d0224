/*
 * Lists each authorizer web service with its WSDL service name, reply element name, SOAP action
 * and layout version, and derives names and addresses from them. The document prefix comes from
 * the constant's own name, and getNameSpace, getNameSpaceServico, getUrlSoapAction and getTpDoc
 * are all built from that prefix. The methods that take an autorizador name resolve it through
 * getSefaz and pass the work to the returned Sefaz, handing over this service where the address
 * depends on it.
 */
package com.quadelor.dfe;

public enum Servico {

	STATUSSERVICO("NFeStatusServico4", "retConsStatServ", "nfeStatusServicoNF",
			"4.00"),
	AUTORIZACAO("NFeAutorizacao4", "retEnviNFe", "nfeAutorizacaoLote", "4.00"),
	RETAUTORIZACAO("NFeRetAutorizacao4", "retConsReciNFe", "nfeRetAutorizacaoLote",
			"4.00"),
	CONSULTAPROTOCOLO("NFeConsultaProtocolo4", "retConsSitNFe", "nfeConsultaNF",
			"4.00"),
	INUTILIZACAO("NFeInutilizacao4", "retInutNFe", "nfeInutilizacaoNF", "4.00"),
	CONSULTACADASTRO("CadConsultaCadastro4", "retConsCad", "consultaCadastro",
			"4.00"),
	RECEPCAOEVENTO("NFeRecepcaoEvento4", "retEnvEvento", "nfeRecepcaoEventoNF",
			"1.00"),
	CTE_RECEPCAO("CteRecepcao", "retEnviCte", "cteRecepcaoLote", "3.00"),
	CTE_RET_RECEPCAO("CteRetRecepcao", "retConsReciCTe", "cteRetRecepcao", "3.00"),
	CTE_INUTILIZACAO("CteInutilizacao", "retInutCTe", "cteInutilizacaoCT", "3.00"),
	CTE_CONSULTA("CteConsulta", "retConsSitCTe", "cteConsultaCT", "3.00"),
	CTE_STATUS_SERVICO("CteStatusServico", "retConsStatServCte", "cteStatusServicoCT",
			"3.00"),
	CTE_RECEPCAO_EVENTO("RecepcaoEvento", "retEventoCTe", "cteRecepcaoEvento", "3.00"),
	CTE_RECEPCAO_OS("CteRecepcaoOS", "retCTeOS", "cteRecepcaoOS", "3.00"),

	MDFE_RECEPCAO("MDFeRecepcao", "retEnviMDFe", "mdfeRecepcaoLote", "3.00"),
	MDFE_RET_RECEPCAO("MDFeRetRecepcao", "retConsReciMDFe", "mdfeRetRecepcao", "3.00"),
	MDFE_RECEPCAO_EVENTO("MDFeRecepcaoEvento", "retEventoMDFe", "mdfeRecepcaoEvento", "3.00"),
	MDFE_CONSULTA("MDFeConsulta", "retConsSitMDFe", "mdfeConsultaMDF", "3.00"),
	MDFE_STATUS_SERVICO("MDFeStatusServico", "retConsStatServMDFe", "mdfeStatusServicoMDF", "3.00"),
	/**
	 * MDFE_CONS_NAO_ENC and MDFE_DISTRIBUICAO have an empty action, so getUrlSoapAction for them
	 * ends with a bare "/".
	 */
	MDFE_CONS_NAO_ENC("MDFeConsNaoEnc", "", "", "3.00"),
	MDFE_DISTRIBUICAO("MDFeDistribuicaoDFe", "", "", "3.00"),
	MDFE_RECEPCAO_SINC("MDFeRecepcaoSinc", "retMDFe", "mdfeRecepcao", "3.00");

	private String versao;
	private String action;
	private String nomeServico;
	private final String nomeRetorno;
	private final String portalFiscalNameSpace = "http://www.portalfiscal.inf.br/";

	/**
	 * The arguments come as service name, reply name, action and version, which is not the field
	 * order; for example, AUTORIZACAO sets action to nfeAutorizacaoLote and versao to 4.00.
	 */
	private Servico(String nomeServico, String nomeRetorno, String action,
			String versao) {

		this.versao = versao;
		this.action = action;
		this.nomeServico = nomeServico;

		this.nomeRetorno = nomeRetorno;
	}

	/**
	 * Upper-cases the prefix and looks it up by name, so CONSULTAPROTOCOLO gives NFE and
	 * MDFE_RECEPCAO_SINC gives MDFE. CTE_RECEPCAO_OS also gives CTE, because only the text before
	 * the first underscore counts.
	 */
	public TipoDocumento getTpDoc(){
		String prefixo = this.getPrefixo().toUpperCase();
		return TipoDocumento.valueOf(prefixo);
	}
	
	public String getNameSpace() {
		return portalFiscalNameSpace + this.getPrefixo();
	}
	
	/**
	 * Prefixo do documento: parte do nome antes do primeiro "_", ou "nfe" se nao houver.
	 */
	public String getPrefixo() {
		String prefixo = "nfe";
		// Only the first underscore matters, so MDFE_RECEPCAO_SINC yields mdfe, while names
		// without one, such as RECEPCAOEVENTO or CONSULTACADASTRO, fall back to nfe.
		int i = name().indexOf("_");
		if (i >= 0) {
			prefixo = name().substring(0, i).toLowerCase();
		}
		return prefixo;
	}

	public String getVersao() {
		return this.versao;
	}

	public String getNomeServico() {
		return this.nomeServico;
	}

	public String getNomeRetorno() {
		return this.nomeRetorno;
	}

	public String getAction() {
		return this.action;
	}

	public String getNameSpaceServico() {
		return portalFiscalNameSpace + this.getPrefixo() + "/wsdl/" + 
				this.getNomeServico();
	}

	/**
	 * Joins the namespace, prefix, wsdl segment, service name and action with slashes. For
	 * AUTORIZACAO the part after the namespace is nfe/wsdl/NFeAutorizacao4/nfeAutorizacaoLote, and
	 * getNameSpaceServico returns the same without the last segment.
	 */
	public String getUrlSoapAction() {
		return portalFiscalNameSpace + this.getPrefixo() + "/wsdl/" + this.getNomeServico()
				+ "/" + this.getAction();
	}

	/**
	 * Retorna o autorizador específico para este tipo de serviço.
	 */
	public Sefaz getSefaz(String autorizador) throws Exception {
		// getCodigoUF, getUrlServico and getUrlConsultaQRCode all go through this lookup, so the
		// autorizador string must be a name that Sefaz.valueOf accepts.
		if (Sefaz.valueOf(autorizador) == null) {
			throw new Exception("Autorizador inv\u00e1lido: " + autorizador);
		}
		return Sefaz.valueOf(autorizador);
	}

	/**
	 * Retorna o CODIGO da UF deste autorizador específico.
	 */
	public String getCodigoUF(String autorizador) throws Exception {
		return getSefaz(autorizador).getCodigoUF();
	}

	/**
	 * Retorna a url deste serviço para o autorizador específico.
	 */
	public String getUrlServico(String autorizador, boolean isProducao, TipoDocumento tpDoc)
			throws Exception {
		// Passes this service, the environment flag and tpDoc on to the resolved Sefaz, which
		// returns the address.
		return getSefaz(autorizador).getUrlServico(this, isProducao, tpDoc);
	}

	public String getUrlConsultaQRCode(String autorizador, TipoDocumento tpDoc) throws Exception {
		return getSefaz(autorizador).getUrlConsultaQRCode(tpDoc);
	}
}
