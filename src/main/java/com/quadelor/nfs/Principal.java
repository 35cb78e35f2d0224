package com.quadelor.nfs;
import br.inf.portalfiscal.eventos.epec.TUf;
import br.inf.portalfiscal.eventos.generico.TEnvEvento;
import br.inf.portalfiscal.eventos.generico.TEvento;
import br.inf.portalfiscal.eventos.generico.TProcEvento;
import br.inf.portalfiscal.eventos.generico.TRetEnvEvento;
import br.inf.portalfiscal.eventos.generico.TRetEvento;
import br.inf.portalfiscal.inutilizacao.TInutNFe;
import br.inf.portalfiscal.inutilizacao.TRetInutNFe;
import br.inf.portalfiscal.nfe.ObjectFactory;
import br.inf.portalfiscal.nfe.TConsReciNFe;
import br.inf.portalfiscal.nfe.TEnderEmi;
import br.inf.portalfiscal.nfe.TEndereco;
import br.inf.portalfiscal.nfe.TEnviNFe;
import br.inf.portalfiscal.nfe.TInfRespTec;
import br.inf.portalfiscal.nfe.TIpi;
import br.inf.portalfiscal.nfe.TLocal;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSST;
import br.inf.portalfiscal.nfe.TNfeProc;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.TRetConsReciNFe;
import br.inf.portalfiscal.nfe.TRetEnviNFe;
import br.inf.portalfiscal.nfe.TUfEmi;
import br.inf.portalfiscal.nfe.consulta.cadastro.TConsCad;
import br.inf.portalfiscal.nfe.consulta.cadastro.TRetConsCad;
import br.inf.portalfiscal.nfe.consulta.cadastro.TUfCons;
import br.inf.portalfiscal.nfe.consulta.dfe.DistDFeInt;
import br.inf.portalfiscal.nfe.consulta.dfe.RetDistDFeInt;
import br.inf.portalfiscal.nfe.consulta.situacao.TConsSitNFe;
import br.inf.portalfiscal.nfe.consulta.situacao.TRetCancNFe;
import br.inf.portalfiscal.nfe.consulta.situacao.TRetConsSitNFe;
import br.inf.portalfiscal.servicos.consultastatus.TConsStatServ;
import br.inf.portalfiscal.servicos.consultastatus.TRetConsStatServ;
import com.quadelor.Conexao;
import com.quadelor.Conversion;
import com.quadelor.Execucao;
import com.quadelor.jbusiness.gui.components.CampoPassword;
import com.quadelor.jbusiness.sys.SysConexao;
import com.quadelor.jbusiness.sys.SysRuntime;
import com.quadelor.jbusiness.uteis.ObjetoComplexo;
import com.quadelor.nfs.nfe.Certificado;
import com.quadelor.nfs.nfe.NFe;
import com.quadelor.nfs.nfe.NFeServicos;
import com.quadelor.nfs.nfe.NFeValidadorSchema;
import com.quadelor.uteis.Uteis;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.sun.xml.messaging.saaj.soap.ver1_2.SOAPMessageFactory1_2Impl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import sun.net.www.protocol.https.Handler;

/**
 * Gerador de arquivo xml para Nota Fiscal Eletrônica (NFe) e <br> Nota Fiscal
 * de Consumidor (NFc-e).
 */
public class Principal {

	/**
	 * Serviços do webservice da NFe, cada um com o seu nome.
	 * <p>
	 * Each nome is the base service name with no version suffix and no path, so it does not match
	 * the stored DadosSEFAZ paths directly.
	 */
	public enum Servico {
		/**
		 * Each constant carries the service name expected by the webservice layer; the enum name
		 * itself is not sent.
		 */
		NFESTATUSSERVICO("NFeStatusServico"),
		NFEAUTORIZACAO("NFeAutorizacao"),	//Envio de NFE para autorização
		NFERETAUTORIZACAO("NFeRetAutorizacao"),
		NFECONSULTAPROTOCOLO("NFeConsultaProtocolo"),
		NFEINUTILIZACAO("NFeInutilizacao"),
		CADCONSULTACADASTRO("CadConsultaCadastro"),
		NFERECEPCAOEVENTO("NFeRecepcaoEvento"),
		NFEDISTRIBUICAODFE("NFeDistribuicaoDFe");

		private String nome;

		Servico(String nomeServico)
		{
			this.nome = nomeServico;
		}

		public String getNome() {return this.nome;}
	}

	private enum TipoCFOP {
        Importacao,
        Estadual,
        InterEstadual,
        Exportacao
    }
    
	/**
	 * All state is static and shared process-wide, so concurrent callers working with different
	 * filials overwrite each other's settings.
	 */
	private static NFe nfe;
	private static int nfId;
	private static int loteId;
	private static int nfItemId;
	private static int filialId;
	private static boolean isWeb;
	private static int processoId;
	
	private static TInfRespTec infRespTec;

	/**
	 * Public and static, so messages from every call in the process accumulate in this one buffer.
	 * StringBuffer synchronizes each append, but not a sequence of appends.
	 */
	public static StringBuffer	msgToWeb = new StringBuffer();

	private static boolean consCadastroMostraMsg = true;

	private static Connection conexao;
	private static TipoCFOP tipoCFOP;

	private static boolean erroCritico;
	/**
	 * Shared flag read by every builder: once true, each builder returns null, so it must be
	 * cleared before a new item or a single earlier error will void every later group.
	 */
	private static boolean erroArmazenado;
	private static boolean usarTabelaNFesEventos = true;
	private static boolean sefazCertificadoIsAdicionado;
	//Variavel usada para definir se o sistema deve ou não salvar por completo os arquivos no banco de dados.
	private static boolean salvaArquivoEmBancoDados = true;
	private static int erroVerificarStatus;
	private static ArrayList<String> erros = new ArrayList<String>();
	private static String nomeCampoNCM;
	private static String nomeCampoEAN13;
	private static String nomeCampoCodProdutoServico;
	private static boolean usarTabelaNFsDuplicatas;
	private static boolean usarTabelaNFesDadosServico;
	private static String condicaoAdicionalDadosDuplicata;
	private static boolean debug;
	private static int readTimeout;
	private static int connectTimeout;

	private static boolean 	sslDebug;
	private static String 	netDebug;
	private static String 	sslProtocolo;
	private static String	servidorProxy;
	private static String	portaProxy;
	private static String	usuarioProxy;
	private static String	pwdProxy;
	private static String 	tpAmb;
	private static String	ufSefaz;
	private static String 	ufDestinatario;
	private static String	ufEmitente;
	private static String	ieEmitente;
	private static String	imEmitente;
	private static String	cnpjEmitente;
	private static String	nfeTpEmissao;
	private static String	nfeTpImpressao;
	private static String	nfeFinalidade;
	private static String	enderecoEmitente;
	private static String	enderecoDestinatario;
	private static HashMap<String, NFeServicos.SefazServicos> servicosBySefaz;
	private static String	nfeTpRegimeTributario;
	private static String	justificativaEntradaContingencia;
	private static String	dataHoraEntradaContingencia;

	private static Map<Servico, JAXBContext> jaxbContexts = null;
	private static Servico servicoAtual = null;
	private static Certificado certificadoEmpresa = null;

	private static PreparedStatement preparedStatementNFs;
	private static PreparedStatement preparedStatementNFsItems;
	private static PreparedStatement preparedStatementFilials;

	private static String MODELO_NOTA;
	private static String INDICADOR_PRESENCA_COMPRADOR;
	private static String INDICADOR_INTERMEDIADOR;
	private static BigDecimal NFCE_VALOR_LIMITE_SEM_DESTINATARIO;
	
    /**
     * UF lists that are kept separate from the per-SEFAZ service map. A state appears in at most
     * one of the two arrays.
     */
    // Kept sorted: searched with Arrays.binarySearch
    private static String[] UFsSVRS = {"AC", "AL", "AM", "AP", "DF", "MS", "PB", "RJ", "RO", "RR", "SC", "SE", "TO"};
    /**
     * Also searched with Arrays.binarySearch, so it must stay sorted; an unsorted entry can make a
     * UF silently fall through to its own code.
     */
    private static String[] UFsSVAN = {"CE", "ES", "MA", "PA", "PI", "RN"};

	private final static String VersaoLeiaute_Evento = "1.00";
	private final static String VersaoLeiaute_NFE = "4.00";
	private final static String VersaoLeiaute_EnvNFe = "4.00";
	private final static String VersaoLeiaute_ConsReciNFe = "4.00";
	private final static String VersaoLeiaute_ProcNFe = "4.00";
	private final static String VersaoLeiaute_InutNFe = "4.00";
	private final static String VersaoLeiaute_ConsSitNFe = "4.00";
	private final static String VersaoLeiaute_ConsStatServ = "4.00";
    private final static String VersaoLeiaute_ConsCad = "2.00";
    private final static String VersaoLeiaute_DistDFeInt = "1.00";

	
	private static String arqCertDigitalEmpresa;
	private static String senhaCertDigitalEmpresa;
	private static String pathToGravarArquivosXml;
	private static String pathArquivosXmlRetorno;
	private static String versaoSistema;

	private static String consultaNFsAlternativo;
	private static String consultaNFsItemsAlternativo;
	private static String filialsConsultaAlternativa;

	private static void armazenaErros(String erro) {
		armazenaErros(erro ,false);
	}

	/**
	 * Optional errors are dropped only for model 65 when the buyer-presence indicator is not "4";
	 * every other error is appended to erros and raises erroArmazenado.
	 */
	private static void armazenaErros(String erro, boolean opcional) {
		// Erros opcionais são ignorados na NFC-e (modelo 65) quando o indicador de presença não é 4
		if(opcional) {
			// Wrapping both sides in "<<" and ">>" makes contains() an exact whole-token match, so
			// "6" or "5" never matches "65". A null MODELO_NOTA becomes "<<null>>" and never
			// matches, so optional errors are then always stored.
			if ("<<65>>".contains("<<" + MODELO_NOTA + ">>")) {
				// Same exact-token test as above. A null indicator gives "<<null>>", which does
				// not match, so the error is discarded.
				if(!"<<4>>".contains("<<" + INDICADOR_PRESENCA_COMPRADOR + ">>")) {
					return;
				}
			}
		}
		erros.add(erro);
		erroArmazenado = true;
	}

	public static void setConexao(Connection conexao) {
		Principal.conexao = conexao;
	}

	public static void setSysConexao(SysConexao sysConexao) {
		Principal.conexao = sysConexao.getConnection();
	}

	public static void setServico(Servico servico) {
		Principal.servicoAtual = servico;
	}

	public static Servico getServico() {
		return servicoAtual;
	}

	public static void setIsWeb(boolean web) {
		Principal.isWeb = web;
	}

	public static boolean getIsWeb() {
		return isWeb;
	}

	/**
	 * Unlike setFilialID, this never calls inicializa and always forces the note model to "65",
	 * overwriting any earlier setModeloNota.
	 */
	public static void setNFCeFilialID(int filialId) {
		Principal.filialId = filialId;
		MODELO_NOTA = "65";
	}

	public static void setFilialID(int filialId) throws Exception {
		// Re-initialisation runs only when the id actually changes, so calling this again with the
		// current filial costs nothing. The very first call with 0 never triggers inicializa,
		// because the static field also starts at 0.
		if(Principal.filialId != filialId) { // Alterou a filial
			Principal.inicializa(filialId);
		}
	}

	public static int getFilialID() {
		return filialId;
	}

	public static void setModeloNota(String modeloNota) {
		Principal.MODELO_NOTA = modeloNota;
	}

	public static void setSefazCertificadoIsAdicionado(boolean adicionado) {
		Principal.sefazCertificadoIsAdicionado = adicionado;
	}

	public static boolean getSefazCertificadoIsAdicionado() {
		return Principal.sefazCertificadoIsAdicionado;
	}

	public static void setSalvaArquivoEmBancoDados(boolean salva) {
		Principal.salvaArquivoEmBancoDados = salva;
	}

	public static void setUsarTabelaNFesEventos(boolean usar) {
		Principal.usarTabelaNFesEventos = usar;
	}

	public static boolean getUsarTabelaNFesEventos() {
		return Principal.usarTabelaNFesEventos;
	}

	public static void setUsarTabelaNFesDadosServico(boolean usar) {
		Principal.usarTabelaNFesDadosServico = usar;
	}

	public static void setUsarTabelaNFsDuplicatas(boolean usar) {
		Principal.usarTabelaNFsDuplicatas = usar;
	}
	
	public static void setNomeCampoCodProdutoServico(String nome) {
		Principal.nomeCampoCodProdutoServico = nome;
	}
	
	public static void setNomeCampoNCM(String nome) {
		Principal.nomeCampoNCM = nome;
	}
	
	public static void setNomeCampoEAN13(String nome) {
		Principal.nomeCampoEAN13 = nome;
	}

	public static void setCondicaoAdicionalDadosDuplicata(String condicao) {
		Principal.condicaoAdicionalDadosDuplicata = condicao;
	}

	public static void setDebug(boolean debug) {
		Principal.debug = debug;
	}

	public static boolean getDebug() {
		return debug;
	}

	public static void setSSLDebug(boolean debug) {
		Principal.sslDebug = debug;
	}

	public static boolean getSSLDebug() {
		return Principal.sslDebug;
	}

	public static void setNetDebug(String debug) {
		Principal.netDebug = debug;
	}

	public static String getNetDebug() {
		return Principal.netDebug;
	}

	public static void setSSLProtocolo(String protocolo) {
		Principal.sslProtocolo = protocolo;
	}

	public static String getSSLProtocolo() {
		return Principal.sslProtocolo;
	}

	/**
	 * Atualiza as configurações de proxy internamente, a partir dos dados presentes
	 * na tabela Filials do banco de dados.
	 */
	@Deprecated
	public static boolean setProxy(Connection conexao, int filialID) {
		return setProxy(filialID);
	}
	
	/**
	 * Atualiza as configurações de proxy internamente, a partir dos dados presentes
	 * na tabela Filials do banco de dados.
	 */
	public static boolean setProxy(int filialID) {
		// The filial id is concatenated straight into the SQL. That works only because it is an
		// int, so no quoting can occur.
		String query = "SELECT FiProxyHost, FiProxyPorta, FiProxyUser, CONVERT(VARBINARY, FiProxyPwd) FiProxyPwd "
				+ "FROM Filials WITH(NOLOCK) "
				+ "WHERE Filial_ID=" + filialID;
		ResultSet rst = openRecordset(query, null);

		try {
			// When no row exists for the filial, the proxy settings are left untouched and the
			// method still returns true.
			if(rst.next()) {
				String ipServidor = rst.getString("FiProxyHost");
				String porta = rst.getString("FiProxyPorta");
				String user = rst.getString("FiProxyUser");
				final String pwd;
				// The password column is read as VARBINARY because decryptText takes bytes. A null
				// column leaves pwd null, which the proxy getters report as an unauthenticated
				// proxy.
				byte[] xpwd = rst.getBytes("FiProxyPwd");
				if(xpwd != null) {
					pwd = decryptText(xpwd, "CHAVE_CRIPTOGRAFIA_PLACEHOLDER");
				} else {
					pwd = null;
				}
				setProxy(ipServidor, porta, user, pwd);
			}
		
			// rst is closed only on the success path. If next() or a getter throws, the result set
			// stays open.
			rst.close();
			
			return true;
		} catch (SQLException e) {
			Principal.showMessage("Erro: " + e.getErrorCode() + " - " + e.getMessage(), "NFe", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return false;
		}
	}

	
	/**
	 * Atualiza as configurações de proxy internamente, a partir dos dados presentes
	 * na tabela Filials do banco de dados.
	 */
	public boolean setProxy2(Integer filialID) {
		// Same query as setProxy(int), but it reads through readRegistroUnicoToArray. It returns
		// false only when no record comes back.
		String query = "SELECT FiProxyHost, FiProxyPorta, FiProxyUser, CONVERT(VARBINARY, FiProxyPwd) FiProxyPwd " +
				"FROM Filials WITH(NOLOCK) " +
				"WHERE Filial_ID=" + filialID;
		Object[] registro = Principal.readRegistroUnicoToArray(query, null);
		
		if (registro == null) {
			return false;
		}

		String ipServidor = (String) registro[0];
		// The port column is expected to arrive as a BigDecimal here, while setProxy(int) reads it
		// with getString. A different column type would make this cast throw ClassCastException.
		BigDecimal bPorta = (BigDecimal) registro[1];
		String porta = bPorta!=null?bPorta.toString():null;
		String user = (String) registro[2];
		String pwd = null;
		byte[] xpwd = null;

		if(registro[3] != null) {
			// The column's raw bytes, as setProxy(int) passes them.
			xpwd = (byte[]) registro[3];
		}

		if(xpwd != null) {
			pwd = decryptText(xpwd, "CHAVE_CRIPTOGRAFIA_PLACEHOLDER");
		}
		
		Principal.setProxy(ipServidor, porta, user, pwd);
		
		return true;
	}

	/**
	 * Atualiza as configurações de proxy internamente.
	 */
	public static boolean setProxy(String ipServidor, String porta, String user, String pwd) {
		Principal.setServidorProxy(ipServidor);
		Principal.setPortaProxy(porta);
		Principal.setUserProxy(user);
		Principal.setPwdProxy(pwd);

		return true;
	}

	public static void setServidorProxy(String ipServidor)
	{
		servidorProxy = ipServidor;
	}

	/**
	 * Obtém o endereço do servidor proxy, conforme foi setado através da função
	 * {@link setProxy()}.
	 * 
	 * @return o endereço do servidor proxy, ou <b>NULL</b> caso não seja um proxy.
	 */
	public static String getServidorProxy()
	{
		return servidorProxy;
	}

	public static void setPortaProxy(String porta)
	{
		portaProxy = porta;
	}

	/**
	 * Obtém a porta do servidor proxy.
	 * 
	 * @return a porta do servidor proxy, ou <b>NULL</b> caso não seja um proxy.
	 */
	public static String getPortaProxy()
	{
		return portaProxy;
	}

	public static void setUserProxy(String user)
	{
		usuarioProxy = user;
	}

	/**
	 * Obtém o usuário do proxy.
	 * 
	 * @return o Usuário do proxy, ou <b>NULL</b> caso não seja um proxy.
	 */
	public static String getUserProxy()
	{
		return Principal.usuarioProxy;
	}

	public static void setPwdProxy(String pwd)
	{
		pwdProxy = pwd;
	}

	/**
	 * Obtém a senha do proxy.
	 * 
	 * @return a senha do proxy, ou <b>NULL</b> caso não seja um
	 * proxy autenticado.
	 */
	public static String getPwdProxy()
	{
		return Principal.pwdProxy;
	}

	/**
	 * Lazily builds a single shared TInfRespTec with default contact data. The setters below
	 * change that same instance, so every later caller sees their changes.
	 */
	public static TInfRespTec getRespTecnico() {
		if(infRespTec == null) {
			infRespTec = new TInfRespTec();
			infRespTec.setCNPJ("11222333000181");
			infRespTec.setXContato("RESPONSAVEL TECNICO EXEMPLO");
			infRespTec.setFone("1100000000");
			infRespTec.setEmail("suporte@exemplo.example");
		}

		return infRespTec;
	}

	public static String getRespTecnicoCnpj() {
		return getRespTecnico().getCNPJ();
	}

	public static void setRespTecnicoCnpj(String cnpj) {
		getRespTecnico().setCNPJ(cnpj);
	}

	public static String getRespTecnicoNome() {
		return getRespTecnico().getXContato();
	}

	public static void setRespTecnicoNome(String nome) {
		getRespTecnico().setXContato(nome);
	}

	public static String getRespTecnicoEmail() {
		return getRespTecnico().getEmail();
	}

	public static void setRespTecnicoEmail(String email) {
		getRespTecnico().setEmail(email);
	}

	public static String getRespTecnicoFone() {
		return getRespTecnico().getFone();
	}

	public static void setRespTecnicoFone(String fone) {
		getRespTecnico().setFone(fone);
	}
	
	public static void setConsultaNFsAlternativo(String comando) {
		consultaNFsAlternativo = comando;
	}

	public static void setConsultaNFsItemsAlternativo(String comando) {
		consultaNFsItemsAlternativo = comando;
	}

	public static void setFilialsConsultaAlternativa(String comando) {	
		filialsConsultaAlternativa = comando;
	}

	@Deprecated
	public static void setPathToGravarArquivosXml(String path) {
		setPathArquivosXmlGerado(path);
	}

	@Deprecated
	public static String getPathToGravarArquivosXml() {
		return getPathArquivosXmlGerado();
	}

	public static void setPathArquivosXmlGerado(String path) {
		pathToGravarArquivosXml = path;
	}

	/** Obtém o diretório onde serão gravados os arquivos xml da NFe e demais eventos.
	 *
	 * @return retorna o diretório onde serão gravados os arquivos xml, ou
	 * null caso o diretório não tenha sido informado ou não exista.
	 */
	public static String getPathArquivosXmlGerado() {
		boolean encontrado;

		if(pathToGravarArquivosXml == null) {
			showMessage("Local para gravar os arquivos xml não informado.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		File file = new File(pathToGravarArquivosXml);
		encontrado = file.exists();
		if(!encontrado) {
			showMessage("Local: '" + pathToGravarArquivosXml + "' para gravar os arquivos xml não encontrado.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return pathToGravarArquivosXml;
	}

	public static void setPathArquivosXmlRetorno(String path) {
		pathArquivosXmlRetorno = path;
	}

	/** Obtém o diretório onde serão gravados os arquivos xml de retorno
	 * da NFe e demais eventos.
	 *
	 * @return retorna o diretório onde serão gravados os arquivos xml, ou
	 * null caso o diretório não tenha sido informado ou não exista.
	 */
	public static String getPathArquivosXmlRetorno() {
		boolean encontrado;

		if(pathArquivosXmlRetorno == null) {
			showMessage("Local para gravar os arquivos xml de retorno não informado.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		File file = new File(pathArquivosXmlRetorno);
		encontrado = file.exists();
		if(!encontrado) {
			showMessage("Local: '" + pathArquivosXmlRetorno + "' para gravar os arquivos xml de retorno não encontrado.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return pathArquivosXmlRetorno;
	}

	public static String getArqCertDigitalEmpresa() {
		boolean encontrado;

		if(arqCertDigitalEmpresa == null) {
			showMessage("Arquivo de repositório do certificado digital da empresa não informado.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		File file = new File(arqCertDigitalEmpresa);
		encontrado = file.exists();
		if(!encontrado) {
			showMessage("Arquivo: '" + arqCertDigitalEmpresa + "' não encontrado.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return arqCertDigitalEmpresa;
	}

	/**
	 * Informe o nome do arquivo de repositório do certificado digital da empresa.
	 * 
	 * @param nomeArquivo o nome completo (diretório + nome do arquivo + extensão) do
	 * arquivo de repositório do seu certificado.
	 */
	public static void setArqCertDigitalEmpresa(String nomeArquivo) {
		setPathArqCertDigitalEmpresa(nomeArquivo);
	}

	/**
	 * Informe o nome do arquivo de repositório do certificado digital da empresa.
	 * 
	 * @param nomeArquivo o nome completo (diretório + nome do arquivo + extensão) do
	 * arquivo de repositório do seu certificado.
	 */
	public static void setPathArqCertDigitalEmpresa(String nomeArquivo) {
		arqCertDigitalEmpresa = nomeArquivo;
	}

	/**
	 * Package-private on purpose to limit who can read the certificate password. A null value
	 * shows a message and returns null.
	 */
	static String getSenhaCertDigitalEmpresa() {
		if(senhaCertDigitalEmpresa == null) {
			showMessage("Senha do arquivo de repositório do certificado digital da empresa não informada.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return senhaCertDigitalEmpresa;
	}

	public static void setSenhaCertDigitalEmpresa(String senha) {
		senhaCertDigitalEmpresa = senha;
	}

	/**
	 * In web mode there is no dialog, so the method reports the missing password and returns null
	 * without prompting.
	 */
	public static String getPwd(String titulo) {
		if(Principal.getIsWeb()) {
			showMessage("Senha não encontrada.", titulo, JOptionPane.ERROR_MESSAGE);
			return null;
		}

		// A null from the dialog means the user cancelled, and callers treat that as abort.
		char[] pwd = CampoPassword.getPassword(titulo, "Senha:");
		if(pwd == null) {
			return null;
		}
		return new String(pwd);
	}

	/**
	 * Grava a senha de forma encriptada na tabela Filials do banco de dados da empresa.
	 * 
	 * @param pwd a senha. Se for nulo, solicita ao usuário.
	 * @param titulo o título da janela de solicitação da senha.
	 * @param campoPwd o nome do campo da tabela Filials onde será armazenada a senha.
	 * Se nulo, usa FiPwdCertDigitalEmpresa.
	 * @param confirmarPwd se true, pede para redigitar a senha para conferência.
	 * @return true se teve sucesso na gravação, ou false se ocorreu erro.
	 */
	public static boolean gravarPwd(String pwd, String titulo, String campoPwd, boolean confirmarPwd) {
		if(pwd == null) {
			pwd = getPwd(titulo);
			if(pwd == null) {
				return false;
			}
		}

		// This is checked after any prompt, so the user may type a password before learning that
		// no filial is set. filialId 0 means not set.
		if(filialId == 0) {
			showMessage("Código da filial não informado.", "NFe", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		if(confirmarPwd) {
			int n = 0;
			// Repeats until the confirmation matches. Cancelling the confirmation dialog is the
			// only way out without a match, and it returns false.
			while(n == 0) {
				String pwdConfirm = getPwd("Confirmação da Senha");
				if(pwdConfirm == null) {
					return false;
				}
				if(pwd.compareTo(pwdConfirm) == 0) {
					n = -1;
				} else {
					showMessage("Confirmação diferente da senha.", "NFe", JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		if(campoPwd == null) {
			campoPwd = "FiPwdCertDigitalEmpresa";
		}
		// campoPwd is a column name concatenated into the statement, so it cannot be bound as a
		// parameter. Only the encrypted value and the id are bound.
		String strSQL =
				"UPDATE Filials \n" +
						"    SET " + campoPwd + " = CONVERT(VARCHAR, ?) \n" +
						"  WHERE Filial_ID=?";
		if(!Principal.executaSQL(strSQL, new Object[] {encryptText(pwd, "CHAVE_CRIPTOGRAFIA_PLACEHOLDER"), filialId})) {
			return false;
		}
		return true;
	}
	
	/**
	 * Defaults to 10000 on first read. new BigDecimal(10000.0) yields exactly 10000 because the
	 * double is integral. After setValorLimiteSemDestinatario(null), the next read restores that
	 * default.
	 */
	public static BigDecimal getValorLimiteSemDestinatario() {
		if(NFCE_VALOR_LIMITE_SEM_DESTINATARIO == null) {
			NFCE_VALOR_LIMITE_SEM_DESTINATARIO = new BigDecimal(10000.0);
		}

		return NFCE_VALOR_LIMITE_SEM_DESTINATARIO;
	}

	/**
	 * O valor limite para permitir emitir uma NFCe sem destinatário.
	 * 
	 * @param valor o valor limite para permitir emitir uma NFCe sem destinatário.
	 * O valor padrão é R$ 10.000,00
	 */
	public static void setValorLimiteSemDestinatario(BigDecimal valor) {
		NFCE_VALOR_LIMITE_SEM_DESTINATARIO = valor;
	}

	/**
	 * Tempo máximo para o envio ou recebimento de informação (tráfego de dados)
	 * com a SEFAZ.
	 * 
	 * @param timeout O tempo máximo para o envio ou recebimento de informação (tráfego de dados)
	 * com a SEFAZ.
	 */
	public static void setReadTimeout(int timeout) {
		readTimeout = timeout;
	}

	/**
	 * Tempo máximo em que o sistema aguarda a conexão física com a SEFAZ.
	 * 
	 * @param timeout O tempo máximo em que o sistema aguarda a conexão física com a SEFAZ.
	 */
	public static void setConnectTimeout(int timeout) {
		connectTimeout = timeout;
	}

	public static void setUfSefaz(String uf) {
		Principal.ufSefaz = uf;
	}

	/**
	 * @return a sigla da UF(estado) da SEFAZ, ou null se não foi informada.
	 */
	public static String getUfSefaz() {
		if(ufSefaz == null) {
			showMessage("UF do estado da SEFAZ não informado.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return ufSefaz;
	}
	
	public static void setUfEmitente(String uf) {
		Principal.ufEmitente = uf;
	}

	/**
	 * 
	 * @return corresponde a unidade da federação. Ex: "SP"
	 */
	public static String getUfEmitente() {
		if(ufEmitente == null) {
			showMessage("UF do estado do emitente da NFe não informado.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return ufEmitente;
	}
	
	public static void setUfDestinatario(String uf) {
		Principal.ufDestinatario = uf;
	}

	/**
	 * 
	 * @return corresponde a unidade da federação. Ex: "SP"
	 */
	public static String getUfDestinatario() {
		if(ufDestinatario == null) {
			showMessage("UF do estado do destinatário da NFe não informado.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return ufDestinatario;
	}

	public static void setCnpjEmitente(String cnpj) {
		Principal.cnpjEmitente = cnpj;
	}

	public static String getCnpjEmitente() {
		if(cnpjEmitente == null) {
			showMessage("CNPJ do emitente da NFe não informado.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return cnpjEmitente;
	}
		
	public static void setIeEmitente(String ie) {
		Principal.ieEmitente = ie;
	}

	public static String getIeEmitente() {
		if(ieEmitente == null) {
			showMessage("IE do emitente da NFe não informado.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return ieEmitente;
	}

	public static void setImEmitente(String im) {
		Principal.imEmitente = im;
	}

	public static String getImEmitente() {
		if(imEmitente == null) {
			showMessage("IM do emitente da NFe não informado.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return imEmitente;
	}

	/** Finalidade de emissão da NFe.
	 * 
	 * @param finalidade a finalidade de emissão da NFe.
	 */
	public static void setFinalidade(String finalidade) {
		Principal.nfeFinalidade = finalidade;
	}

	/** Finalidade de emissão da NFe.
	 * 
	 * @return a finalidade de emissão da NFe, ou null se não foi informada.
	 */
	public static String getFinalidade() {
		if(nfeFinalidade == null) {
			showMessage("Finalidade de emissão da Nfe não informada.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;
		}

		return nfeFinalidade;
	}

	/**
	 * 
	 * @param ambiente tpAmb -> DOMÍNIO: 1=Produção/ 2=Homologação
	 * @return false se 'ambiente' for inválido
	 */
    public static boolean setAmbiente(String ambiente) {
    	// "1" - Produção
    	if(ambiente != null && (ambiente.equals("1") || ambiente.equals("2")))
    	{
    		tpAmb = ambiente;

    		return true;
    	}

    	showMessage("O campo Ambiente deve ser preenchido com o valor 1-Produção ou 2-Homologação/Testes.", "NFe", JOptionPane.ERROR_MESSAGE);
    	return false;
    }

    /**
	 * 
	 * @return tpAmb -> DOMÍNIO: 1=Produção/ 2=Homologação
	 */
    public static String getAmbiente() {
    	if(tpAmb == null) {
    		showMessage("Ambiente de execução do web service não informado.", "NFe", JOptionPane.ERROR_MESSAGE);
    		return null;
    	}

    	return tpAmb;
    }
    
	public static void setVersaoSistema(String versao) {
		Principal.versaoSistema = versao;	
	}

    /**
     * Falls back to the fixed version string when none was set, and caches that string so later
     * calls keep returning it.
     */
    public static String getVersaoSistema() {
    	if(versaoSistema == null) {
    		versaoSistema = "4.02rA7";
    	}
		return versaoSistema;
	} 
	
    /**
     * Justificativa do uso da contingência.
     * Exemplo de justificativa: "Problemas na Internet".
     *
     * @param justificativa justificativa do uso da contingência.
     */
    public static void setJustificativaEntradaContingencia(String justificativa) {
    	justificativaEntradaContingencia = justificativa;
    }

    /**
	 * Obtém a justificativa do uso da contingência.
	 */
    public static String getJustificativaEntradaContingencia() {
    	return justificativaEntradaContingencia;
    }

    /** Data e hora de entrada em contingência. Um valor nulo é ignorado.
	 */
    public static void setDataHoraEntradaContingencia(Date dataHora) {
    	// A null date is ignored, so the previous value is kept. The string can only be changed,
    	// never cleared, through this setter.
    	if(dataHora == null) {
    		return;
    	}
    	// Stored as text with an ISO 8601 offset (XXX), for example "2024-01-31T14:05:00-03:00"
    	// for a UTC-3 clock.
    	dataHoraEntradaContingencia = Uteis.dateFormate(dataHora, "yyyy-MM-dd'T'HH:mm:ssXXX");
    }
    
    /** Data e hora de entrada em contingência.
	 * Retorna NULL se não foi informada.
	 */
    public static String getDataHoraEntradaContingencia() {
    	return dataHoraEntradaContingencia;
    }
    
	public static void setTipoRegimeTributario(String tpRegime) {
	    Principal.nfeTpRegimeTributario = tpRegime;
	}

	public static String getTipoRegimeTributario() {
		return getTipoRegimeTributario(true);
	}

	public static String getTipoRegimeTributario(boolean notificar){
		if (nfeTpRegimeTributario == null && notificar){
			showMessage("Código do Regime Tributário não informado.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;

		} else { 
			return nfeTpRegimeTributario;
		}
	}	

	public static boolean setTipoEmissao(String tpEmissao){
		// Each code is wrapped in angle brackets before the search, so a partial value such as ""
		// or "12" can't match inside the list; 8 is not accepted.
		if (tpEmissao == null || !"<1><2><3><4><5><6><7><9>".contains("<"+tpEmissao+">")){
			showMessage("Tipo de emissão da NFe, inválido.", "NFe", JOptionPane.ERROR_MESSAGE);
			return false;

		} else if (tpEmissao.equals("6") && !"<AC><AL><AP><MG><PB><RJ><RS><RO><RR><SC><SE><SP><TO><DF>".contains("<"+getUfEmitente()+">")){
			showMessage("Tipo de emissão da NFe, inválido para a UF="+getUfEmitente(), "NFe", JOptionPane.ERROR_MESSAGE);
			return false;

		} else if (tpEmissao.equals("7") && !"<AM><BA><CE><ES><GO><MA><MT><MS><PA><PE><PI><PR><RN>".contains("<"+getUfEmitente()+">")){
			showMessage("Tipo de emissão da NFe, inválido para a UF="+getUfEmitente(), "NFe", JOptionPane.ERROR_MESSAGE);
			return false;

		} else { 
			nfeTpEmissao = tpEmissao;
			return true;
		}
	}

	public static String getTipoEmissao(){
		if (nfeTpEmissao == null){
			showMessage("Forma de emissão da NFe não informado.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;

		} else { 
			return nfeTpEmissao;
		}
	}	

	public static void setTipoImpressao(String tpImpressao){
		nfeTpImpressao = tpImpressao;
	}

	public static String getTipoImpressao(){
		if (nfeTpImpressao == null){
			showMessage("Tipo de impressão do DANFE não informado.", "NFe", JOptionPane.ERROR_MESSAGE);
			return null;

		} else { 
			return nfeTpImpressao;
		}
	}	

	/**
	 * The process id is reloaded only when the note id changes; if the note isn't found, nfId is
	 * still updated but processoId keeps the previous note's value.
	 */
	public static void setNFID(int nfID) {
		if (nfID != nfId){
			nfId = nfID;

			String query = "SELECT NFProcessoID FROM NFs (NOLOCK) WHERE NF_ID="+nfId;
			Object[] registro = readRegistroUnicoToArray(query, null);
			if (registro == null) return;

			// Unboxing fails with a NullPointerException when NFProcessoID is NULL.
			processoId = (Integer) registro[0];
		}

	}

	public static void setProcessoID(int processoID) {
		processoId = processoID;
	}    	

	public static void setLoteID(int loteID) {
		loteId = loteID;
	}    	

	public static void inicializaWeb(){
		msgToWeb = new StringBuffer();
	}

	@Deprecated
	public static boolean inicializa(Connection connection, int filialID) throws Exception{    	
		return inicializa(filialID);
	}

	@Deprecated
	public static boolean inicializa(Connection conexao) throws Exception{    	
		return inicializa(conexao, 0);
	}

	public static boolean inicializa(int filialID) throws Exception{    	
		// A custom query set beforehand is kept; the default is used only when it is null or
		// empty, and the same holds for the item and branch queries below.
		if (consultaNFsAlternativo == null || consultaNFsAlternativo.equals("")){
			setConsultaNFsAlternativo(""
			+" SELECT *,  "
			+"   (CASE WHEN NFValorDesc<0 THEN ABS(NFValorDesc) ELSE 0 END) NFValorDesconto, "
			+"   (CASE WHEN NFValorNota > NFValorFatura THEN NFValorNota - NFValorFatura ELSE 0 END) FatValorDesc  "
			+" FROM NFs WITH(NOLOCK)  "
			+" WHERE NF_ID=?"
			);
		}
		preparedStatementNFs = getPrepareStatement(consultaNFsAlternativo);        

		if (consultaNFsItemsAlternativo == null || consultaNFsItemsAlternativo.equals("")){

			// Column-name overrides must be set before inicializa, because they are concatenated
			// directly into the SQL text.
			if (nomeCampoNCM == null){
				setNomeCampoNCM("NFsItemNCM");
			}

			if (nomeCampoCodProdutoServico == null){
				setNomeCampoCodProdutoServico("NFsItemModeloID");
			}     

			if (nomeCampoEAN13 == null){
				setNomeCampoEAN13("EAN13");
			}          

			String queryNfsItems = "" 
			+" SELECT NFI.*, "
			+" NFsItemUnidade NFsItemUTrib, NFsItemQuant NFsItemQTrib, NFsItemValUnit NFsItemVUnTrib, "
			+" NFsItemQuant*NFsItemAcrDesc NFsItemTotalAcrDesc, "
			+" NFII, NFAliqISS, NFFiCodIBGECidade, NFI.NFsItemTotalUnit*NF.NFAliqISS/100 NFsItemISS, "
			+" "+nomeCampoEAN13+" EAN, "
			+" "+nomeCampoEAN13+" EANTrib, "
			+" "+nomeCampoCodProdutoServico+" codProdutoServico, "
			+" "+nomeCampoNCM+" NFsItemNCM, "
			+" CONVERT(DECIMAL(12,2), 100-ISNULL(NFI.NFsItemAliqICM/NULLIF(NFI.NFsItemAliqICMN,0),1)*100) PercReducaoBaseCalculoIcms, "
			+" CONVERT(DECIMAL(12,2), 100-NFI.NFsItemAliqICMSST/NULLIF(NFI.NFsItemAliqICMSSTN,0)*100) PercReducaoBCST, "
			+" (SELECT NCMCodExIPI FROM NCMs WITH(NOLOCK) WHERE NCM_ID=ModNCMID) codExIPI "
			+" FROM NFs NF WITH(NOLOCK) "
			+" INNER JOIN NFsItems NFI WITH(NOLOCK) ON NF_ID=NFsItemNFID "
			+" INNER JOIN Modelos M WITH(NOLOCK) ON NFsItemModeloID=Modelo_ID "
			+" WHERE NF_ID=?"
			+" ORDER BY NFsItemItem, NFsItem_ID"
			+"";

			// quando a tabela tiver os campos tributáveis próprios, usa-os no lugar dos valores comerciais
			if (campoExiste("NfsItems", "NFsItemTotalAcrDesc")){
				// Each replace() matches the exact text of the default SELECT; if a column
				// expression above is reworded, the matching replace silently does nothing and the
				// commercial value is used.
				queryNfsItems = queryNfsItems.replace("NFsItemQuant*NFsItemAcrDesc NFsItemTotalAcrDesc",
						"ISNULL(NFsItemTotalAcrDesc, NFsItemQuant*NFsItemAcrDesc) NFsItemTotalAcrDesc");            	
			}            

			if (campoExiste("NfsItems", "NFsItemUnidadeTrib")){
				queryNfsItems = queryNfsItems.replace("NFsItemUnidade NFsItemUTrib",
						"ISNULL(NFsItemUnidadeTrib, NFsItemUnidade) NFsItemUTrib");            	
			}

			if (campoExiste("NfsItems", "NFsItemQuantTrib")){
				queryNfsItems = queryNfsItems.replace("NFsItemQuant NFsItemQTrib",
						"ISNULL(NFsItemQuantTrib, NFsItemQuant) NFsItemQTrib");            	
			}

			if (campoExiste("NfsItems", "NFsItemValUnitTrib")){
				queryNfsItems = queryNfsItems.replace("NFsItemValUnit NFsItemVUnTrib",
						"ISNULL(NFsItemValUnitTrib, NFsItemValUnit) NFsItemVUnTrib");            	
			}

			if (campoExiste("NfsItems", "NFsItemEANTrib")){
				// This match depends on nomeCampoEAN13 being the same value that built the query,
				// and since "EAN" and "EANTrib" share the prefix, the search includes the "
				// EANTrib" alias so only the second column is wrapped.
				queryNfsItems = queryNfsItems.replace(nomeCampoEAN13+" EANTrib",
						"ISNULL(NFsItemEANTrib, "+nomeCampoEAN13+") EANTrib");            	
			}

			setConsultaNFsItemsAlternativo(queryNfsItems);
		}               

		preparedStatementNFsItems = getPrepareStatement(consultaNFsItemsAlternativo);        

		if (filialsConsultaAlternativa == null || filialsConsultaAlternativa.equals("")){

			// Older schemas without address columns on Empresas get a query without the emitter
			// address fields, so callers must not rely on Logradouro, Cep, CodigoIBGE and the like
			// being present.
			if (!campoExiste("Empresas", "EmpTipoLogradouro")){
				setFilialsConsultaAlternativa(""
				+" SELECT Filial_ID, FiUF, FiUFSefaz, FiNFeTpEmissao, FiNFeTpImpressao,  "
				+"     FiArqCertDigitalEmpresa, FiArqCertDigitalSefaz, FiPathToGravarArqXml, FiPathArqXmlRetorno, "
				+"     EmpCGC cnpjEmitente, "
				+"     EmpIE ieEmitente, "
				+"     EmpIM imEmitente, "
				+"     FiNFeCodRegimeTributario, "
				+"     ISNULL((SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=FiNFeTpAmbienteID),'2') TpAmbiente, "
				+"     CONVERT(VARBINARY, FiPwdCertDigitalEmpresa) FiPwdCertDigitalEmpresa, "
				+"     FiNFeEntradaContingencia, FiNFeMotivoContingencia, "
				+"     Filial_ID, EmpCGC CNPJ, EmpRazSocial RazSocial, "
				+"     EmpIE IE, FiNFeCodRegimeTributario CRT "
				+"   FROM Filials WITH(NOLOCK) "
				+"     LEFT JOIN Empresas (NOLOCK) ON FiEmpresaID=Empresa_ID "
				+"  WHERE Filial_ID=?"
				);

			} else {
				setFilialsConsultaAlternativa(""
				+" SELECT Filial_ID, FiUF, FiUFSefaz, FiNFeTpEmissao, FiNFeTpImpressao,  "
				+"     FiArqCertDigitalEmpresa, FiArqCertDigitalSefaz, FiPathToGravarArqXml, FiPathArqXmlRetorno, "
				+"     EmpCGC cnpjEmitente, "
				+"     EmpIE ieEmitente, "
				+"     EmpIM imEmitente, "
				+"     FiNFeCodRegimeTributario, "
				+"     ISNULL((SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=FiNFeTpAmbienteID),'2') TpAmbiente, "
				+"     CONVERT(VARBINARY, FiPwdCertDigitalEmpresa) FiPwdCertDigitalEmpresa, "
				+"     FiNFeEntradaContingencia, FiNFeMotivoContingencia, "					
				+"     Filial_ID, EmpCGC CNPJ, EmpRazSocial RazSocial, "
				+"     ISNULL(EmpTipoLogradouro + ' ','') + EmpLogradouro Logradouro, EmpNumero Numero, EmpBairro Bairro, EmpCidade Cidade, EmpUF UF, EmpCep Cep, "
				+"     (SELECT CidCodigoIBGE FROM Cidades (NOLOCK) WHERE Cidade_ID=EmpCidadeID) CodigoIBGE, EmpIE IE, FiNFeCodRegimeTributario CRT "
				+"   FROM Filials WITH(NOLOCK) "
				+"     LEFT JOIN Empresas (NOLOCK) ON FiEmpresaID=Empresa_ID "
				+"  WHERE Filial_ID=?"
				);
			}            
		}

		preparedStatementFilials = getPrepareStatement(filialsConsultaAlternativa);        

		ResultSet rst = null;

		// A branch id of 0 means "use the current user's parent branch"; if the user row isn't
		// found, 0 stays and the branch query below is run with 0.
		if (filialID == 0){
			String query = "SELECT dbo.GetParentFilialID(UsFilialID, 'F') FilialID FROM Usuarios WITH(NOLOCK) WHERE Usuario_ID=dbo.GetCurrentUserID()";
			rst = openRecordset(query, null);        
			if (rst.next()){
				filialID = rst.getInt("FilialID");
			}
			closeResultSet(rst);
		}

		preparedStatementFilials.setInt(1, filialID);        
		rst = preparedStatementFilials.executeQuery();
		if (rst.next()){
			// Only reached when the user lookup above found nothing usable, so the id read from
			// the returned row takes its place.
			if (filialID == 0){
				filialID = rst.getInt("Filial_ID");
			}

			setPathArqCertDigitalEmpresa(rst.getString("FiArqCertDigitalEmpresa"));
			setPathArquivosXmlGerado(rst.getString("FiPathToGravarArqXml"));
			setPathArquivosXmlRetorno(rst.getString("FiPathArqXmlRetorno"));
			setUfSefaz(rst.getString("FiUFSefaz"));
			setUfEmitente(rst.getString("FiUF"));
			setCnpjEmitente(rst.getString("cnpjEmitente"));
			setIeEmitente(rst.getString("ieEmitente"));

			// An invalid emission type only shows a message and leaves the previous value in
			// place; initialisation still returns true.
			setTipoEmissao(rst.getString("FiNFeTpEmissao"));
			setTipoImpressao(rst.getString("FiNFeTpImpressao"));
			setTipoRegimeTributario(rst.getString("FiNFeCodRegimeTributario"));
			setAmbiente(rst.getString("TpAmbiente"));
			setJustificativaEntradaContingencia(rst.getString("FiNFeMotivoContingencia"));
			setDataHoraEntradaContingencia(rst.getTimestamp("FiNFeEntradaContingencia"));						

			// The stored certificate password is cleared only when the branch changes, so a
			// re-initialisation for the same branch keeps a password already typed in and doesn't
			// prompt again.
			if (filialId != filialID){
				filialId = filialID;

				setSenhaCertDigitalEmpresa(null);
			}

			String pwd = null;
			byte[] xpwd = rst.getBytes("FiPwdCertDigitalEmpresa");
			if (xpwd != null){
				pwd = Principal.decryptText(xpwd, "CHAVE_CRIPTOGRAFIA_PLACEHOLDER");
			}

			// The password decrypted from the database is used only when none is held yet; when it
			// is missing or empty the user is asked, and cancelling (null) makes the whole
			// initialisation fail.
			if (senhaCertDigitalEmpresa == null || senhaCertDigitalEmpresa.isEmpty()){

				if (pwd == null || pwd.isEmpty()){
					pwd = getPwd("Certificado Digital (Empresa)");
					if (pwd == null) return false;
				}

				setSenhaCertDigitalEmpresa(pwd);
			}
			// On the path that returns false from the password prompt, this close is skipped and
			// the result set stays open.
			closeResultSet(rst);

			// If no return directory is configured, returned XML files go to the same directory as
			// generated ones.
			if (pathArquivosXmlRetorno == null){
				pathArquivosXmlRetorno = pathToGravarArquivosXml;
			}
			
			Execucao.gravaSystemErrToFileLog("NFe-Erros");
			return true;
			
		} else { 
			closeResultSet(rst);
			showMessage("Não foi possível obter os dados de inicialização da filial.", "NFe", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	public static TEnvEvento getEnvEvento(TipoEvento tpEvento) throws SQLException{
		return getEnvEventoNFe(tpEvento);
	}

	public static TEnvEvento getEnvEventoNFe(TipoEvento tpEvento) throws SQLException{
		TEnvEvento envEvento = initEnvEvento();

		String query = null;
		ArrayList<Object[]> registros = null;

		// Events come from NFesEventos when that table exists; when it yields no rows for the
		// batch, the older correction-letter table is read instead.
		if (usarTabelaNFesEventos && campoExiste("NFesEventos", "NFesEvento_ID")){
			query = ""
					+" SELECT NENFID NFID "
					+" FROM NFesEventos (NOLOCK) "
					+" WHERE NENFesLoteID="+loteId;		

			registros = Principal.readRegistrosToArrayListOfArray(query, null);
		}

		if (registros == null || registros.size() == 0){
			query = ""
					+" SELECT NCCNFID NFID "
					+" FROM NFesCartasCorrecaos (NOLOCK) "
					+" WHERE NCCNFesLoteID="+loteId;

			registros = Principal.readRegistrosToArrayListOfArray(query, null);
		}                    

        TEvento evento;
        Integer quantNotas = 0;
        // Each note is built independently: a critical error ends the loop, while a stored error
        // or a null event skips only that note.
        for (Object[] registro : registros) {
            erroCritico = false;
            erroArmazenado = false;
            setNFID((Integer) registro[0]);

            evento = getEvento(false, tpEvento);
            if (erroCritico){
                break;
            } else if (evento == null || erroArmazenado){
                continue;
            } 

			quantNotas +=1;
			// A batch holds at most 20 events; the 21st valid event triggers the message and is
			// not added.
			if (quantNotas > 20){
				showMessage("NFe id="+nfId+" excedeu a quantidade de eventos por lote, somente os 20 primeiros serão enviados.", "Envia de Lote", JOptionPane.ERROR_MESSAGE);	
				break;
			}
			envEvento.getEvento().add(evento);
        }

        // After a critical error nothing is sent and the stored errors are discarded without being
        // shown.
        if (erroCritico){
			showMessage("Não foi possível encontrar nenhum evento para gerar um lote.", "Envio de Lote", JOptionPane.ERROR_MESSAGE);
            erros.clear();
			return null;                
        }

		// Stored per-note errors are shown before the empty check, so the user sees why notes were
		// left out.
		NotificaErros();
        if (envEvento.getEvento().isEmpty() || erroCritico){
        	showMessage("Não foi possível enviar um lote com eventos válidos.", " Envio de Lote", JOptionPane.ERROR_MESSAGE);
        	return null;
        }

		return envEvento;
	}

	public static TEnvEvento initEnvEvento(){
		TEnvEvento envEvento = new TEnvEvento();
		envEvento.setVersao(VersaoLeiaute_Evento);

		envEvento.setIdLote(Integer.toString(loteId));
		return envEvento;		
	}

	public static TEvento getEvento(boolean notificaErros, TipoEvento tpEvento) throws SQLException{
		TEvento.InfEvento infoEvento = getInfoEvento(tpEvento);

		if (infoEvento == null){
			if (notificaErros){
				NotificaErros();
			}
			return null;
		}

		return getEvento(notificaErros, infoEvento);
	}

	/**
	 * Resets both error flags, so a caller checking them afterwards sees only errors raised from
	 * this point on.
	 */
	public static TEvento getEvento(boolean notificaErros, TEvento.InfEvento infoEvento) throws SQLException{

		erroCritico = false;
		erroArmazenado = false;
		TEvento evento = new TEvento();
		evento.setVersao(VersaoLeiaute_Evento);
		evento.setInfEvento(infoEvento);

		return evento;
	}

	private static TEvento.InfEvento getInfoEvento(TipoEvento tpEvento) throws SQLException{
		String query = null;
		Object[] registro = null;

		if (usarTabelaNFesEventos && campoExiste("NFesEventos", "NFesEvento_ID")){
			query = ""
					+" SELECT NFChNFe, NFFiCNPJ, NFnProt, NEDataEvento DataEvento, NExCorrecao Correcao, NExJustificativa Justificativa, NENumSeqEvento NumSeqEvento, "
					+"  NFUF UF_Destinatario, NFCNPJCPF CNPJCPF_Destinatario, NFNrDocDoEstrangeiro, NFIERG IE_Destinatario, "
					+"  NFValorNota, NFICMS, NFICMSSubst "
					+" FROM NFs (NOLOCK) "
					+"  INNER JOIN NFesEventos (NOLOCK) ON NF_ID=NENFID WHERE NF_ID=? AND NENFesLoteID=?";	

			registro = Principal.readRegistroUnicoToArray(query, new Object[]{nfId,loteId});
		} 

		// The fallback also runs when the row exists but NFChNFe is null; that query returns nulls
		// for the recipient and total columns, so those values are empty for correction letters.
		if (registro == null || registro[0] == null){
			query = ""
					+" SELECT NFChNFe, NFFiCNPJ, NFnProt, NCCDataEvento DataEvento, NCCxCorrecao Correcao, NCCxJustificativa Justificativa, NCCNumSeqEvento NumSeqEvento, "
					+"  NFUF UF_Destinatario, null CNPJCPF_Destinatario, null NFNrDocDoEstrangeiro, null IE_Destinatario, "
					+"  null ValorNota, null vICMS, null vICMSST "
					+" FROM NFs (NOLOCK) "
					+"  INNER JOIN NFesCartasCorrecaos (NOLOCK) ON NF_ID=NCCNFID WHERE NF_ID=? AND NCCNFesLoteID=?";	

			registro = Principal.readRegistroUnicoToArray(query, new Object[]{nfId,loteId});
		}             

		if (registro == null){
			armazenaErros("NFe id="+nfId+", não foi encontrado dados para gerar o evento.");
			return null;
		}

		String chNFe = (String) registro[0];
		String cnpjCPF = (String) registro[1];
		// Formatting with only '#' drops the decimal part and grouping, so a numeric protocol such
		// as 1.35E14 becomes plain digits.
		String nProt = Uteis.decimalFormate(registro[2],"####################");
		Date dataEvento = (Timestamp) registro[3];
		int numSeqEvento = Conversion.toInteger(Uteis.decimalFormate(registro[6],"####"));

		String uf_Destinatario = (String) registro[7];
		setUfDestinatario(uf_Destinatario);

		String cnpjCpf_Destinatario = (String) registro[8];
		String nrDocDoEstrangeiro = (String) registro[9];
		String ie_Destinatario = (String) registro[10];
		String vTotalNota = Uteis.decimalFormate(registro[11],"0.00");
		String vTotalIcms = Uteis.decimalFormate(registro[12],"0.00");
		String vTotalIcmsST = Uteis.decimalFormate(registro[13],"0.00");
		String correcaoJustificativa = null;

		if (tpEvento.equals(TipoEvento.CARTA_CORRECAO_ELETRONICA)){
			// Correction text is cut to 1000 characters and justifications to 255; other event
			// types send no text.
			correcaoJustificativa = Uteis.texto2NFe((String) registro[4], 1000);

		} else if (tpEvento.equals(TipoEvento.NFE_CANCELAMENTO) || tpEvento.equals(TipoEvento.MANISFESTACAO_DESTINATARIO_NAO_REALIZADA)){
			correcaoJustificativa = Uteis.texto2NFe((String) registro[5], 255);  
		}

		return Principal.getInfoEvento(tpEvento, chNFe, cnpjCPF, nProt, dataEvento, numSeqEvento, 
		   correcaoJustificativa, cnpjCpf_Destinatario, nrDocDoEstrangeiro, ie_Destinatario, vTotalNota, vTotalIcms, vTotalIcmsST, "NFe", nfId);
		

	}

	public static TEvento.InfEvento getInfoEvento(
			TipoEvento tpEvento, 
			String chNFe, 
			String cnpjCPF, 
			String nProt, 
			Date dataEvento, 
			int numSeqEvento,
			String correcaoJustificativa, 
			String tabela, 
			Integer id){
		
			// The overload without recipient data passes null for the recipient document, foreign
			// id, IE and the three totals.
			return getInfoEvento(tpEvento, chNFe, cnpjCPF, nProt, dataEvento, numSeqEvento, 
					   correcaoJustificativa, null, null, null, null, null, null, tabela, id);
	}			

    /**
     * Builds the infEvento of an event for one NFe. Returns null when the SEFAZ UF code or the
     * environment cannot be read, when the EPEC Dest cannot be marshalled, or when any error was
     * stored during the build; the messages name the row by tabela and id.
     */
    public static TEvento.InfEvento getInfoEvento(TipoEvento tpEvento, String chNFe, String cnpjCPF, String nProt, Date dataEvento, int numSeqEvento, String correcaoJustificativa, String CnpjCpf_Destinatario, String nrDocDoEstrangeiro, String ie_Destinatario, String vTotalNota, String vTotalIcms, String vTotalIcmsST, String tabela, Integer id) {
        TEvento.InfEvento infoEvento = new TEvento.InfEvento();
        // sequence number padded to its last two digits
        String seq = ("00" + numSeqEvento).substring(("00" + numSeqEvento).length()-2, ("00" + numSeqEvento).length());
        infoEvento.setId("ID" + tpEvento.getTpEvento() + chNFe + seq);
        
        String codUFSefaz = getCodigoUF(ufSefaz);
        if (codUFSefaz == null) {
            return null;
        }
        // EPEC and manifestação do destinatário belong to the Ambiente Nacional (91)
        infoEvento.setCOrgao(tpEvento == TipoEvento.EPEC || tpEvento.getTpEvento().startsWith("2102") ? "91" : codUFSefaz);
        
        String tpAmbiente = getAmbiente();
        if (tpAmbiente==null) {
            return null;
        }
        infoEvento.setTpAmb(tpAmbiente);
        
        if (cnpjCPF!=null && cnpjCPF.length()==14){
            infoEvento.setCNPJ(cnpjCPF);
        }else if (cnpjCPF!=null && cnpjCPF.length()==11){
            infoEvento.setCPF(cnpjCPF);
        } else {
            armazenaErros(tabela + " id=" + id + ", não foi possível identificar se documento é um cpf ou um cnpj - Informações do Evento.");
        }
        
        // An invalid key is stored as an error but still set, so the build can go on and report
        // every other problem in the same pass.
        if (chNFe==null || chNFe.length()!=44){
            armazenaErros(tabela + " id=" + id + ", chave de acesso, da NFe, não é válida - Informações do Evento.");
        }
        infoEvento.setChNFe(chNFe);
        
        String data = Uteis.dateFormate(dataEvento, "yyyy-MM-dd'T'HH:mm:ssXXX");
        infoEvento.setDhEvento(data);
        
        infoEvento.setTpEvento(tpEvento.getTpEvento());

        infoEvento.setNSeqEvento(String.valueOf(numSeqEvento));
        
        infoEvento.setVerEvento(tpEvento.getVersaoEvento());
        
        Document doc = Uteis.getNewDocument();
        
        TEvento.InfEvento.DetEvento detEvento = new TEvento.InfEvento.DetEvento();
        detEvento.getOtherAttributes().put(new QName("versao"), tpEvento.getVersaoEvento());
        
        Element elDescEvento = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "descEvento");
        elDescEvento.setTextContent(tpEvento.getDescricaoEvento());
        detEvento.getAny().add(elDescEvento);
        
        if (tpEvento.equals(TipoEvento.CARTA_CORRECAO_ELETRONICA)){
            if (correcaoJustificativa==null || correcaoJustificativa.length()<15){
                armazenaErros(tabela + " id=" + id + ", o texto da correção deve ter no mínimo 15 caracteres - Informações do Evento.");
            }
            Element elXCorrecao = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "xCorrecao"); 
            elXCorrecao.setTextContent(correcaoJustificativa);
            detEvento.getAny().add(elXCorrecao);
            
            String xCondUso = "A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.";
            Element elXCondUso = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "xCondUso");
            elXCondUso.setTextContent(xCondUso);
            detEvento.getAny().add(elXCondUso);
        } else if (tpEvento.equals(TipoEvento.MANISFESTACAO_DESTINATARIO_NAO_REALIZADA)){
            Element elXJust = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "xJust"); 
            elXJust.setTextContent(correcaoJustificativa);
            detEvento.getAny().add(elXJust);
        } else if (tpEvento.equals(TipoEvento.NFE_CANCELAMENTO)){
            Element elNProt = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "nProt"); 
            elNProt.setTextContent(nProt);
            detEvento.getAny().add(elNProt);
            // The nProt element is added before this check, so a null protocol still produces an
            // element, and the stored error drops the event at the end.
            if (nProt==null){
                armazenaErros(tabela + " id=" + id + ", número de protocolo, da NFe, não é válido - Informações do Evento.");
            }
            Element elXJust = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "xJust"); 
            elXJust.setTextContent(correcaoJustificativa);
            detEvento.getAny().add(elXJust);
        } else if (tpEvento.equals(TipoEvento.EPEC)) {
            Element elCOrgaoAutor = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "cOrgaoAutor"); 
            elCOrgaoAutor.setTextContent(getCodigoUF(getUfEmitente()));
            detEvento.getAny().add(elCOrgaoAutor);
            
            Element elTpAutor = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "tpAutor");
            elTpAutor.setTextContent("1");
            detEvento.getAny().add(elTpAutor);
            
            Element elVerAplic = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "verAplic");
            elVerAplic.setTextContent(getVersaoSistema());
            detEvento.getAny().add(elVerAplic);
            
            Element elDhEmi = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "dhEmi");
            elDhEmi.setTextContent(Uteis.dateFormate(dataEvento,"yyyy-MM-dd'T'HH:mm:ssXXX"));
            detEvento.getAny().add(elDhEmi);
            
            Element elTpNF = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "tpNF");
            elTpNF.setTextContent("1");
            detEvento.getAny().add(elTpNF);
            
            Element elIE = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "ie");
            elIE.setTextContent(Uteis.texto2NFe(Uteis.soNumeros(getIeEmitente()),14));
            detEvento.getAny().add(elIE);
            
            br.inf.portalfiscal.eventos.epec.TEvento.InfEvento.DetEvento.Dest dest = new br.inf.portalfiscal.eventos.epec.TEvento.InfEvento.DetEvento.Dest();
            String uf = getUfDestinatario();
            if (uf == null || uf.isEmpty()) {
                armazenaErros("NFe id=" + nfId + " sigla da UF do destinatário inválida. (destinatário - EPEC)");
            } else {
                // TUf.valueOf throws IllegalArgumentException when the upper-cased text is not one
                // of the enum's constants; only null and empty are caught as stored errors.
                dest.setUF(TUf.valueOf(uf.toUpperCase()));
            }

            if (CnpjCpf_Destinatario!=null) {
                CnpjCpf_Destinatario = Uteis.soNumeros(CnpjCpf_Destinatario);
                if (CnpjCpf_Destinatario.length() == 14) {
                    dest.setCNPJ(CnpjCpf_Destinatario);
                } else if (CnpjCpf_Destinatario.length() == 11) {
                    dest.setCPF(CnpjCpf_Destinatario);
                } else {
                    armazenaErros("NFe id=" + nfId + " documento: " + CnpjCpf_Destinatario + " inválido, deve ser informado com 14 dígitos para cnpj e 11 dígitos para cpf. (destinatário - EPEC)");
                }
            }
            
            // A foreign id is used only when no CNPJ or CPF was accepted, so a valid Brazilian
            // document always takes precedence over it.
            if (nrDocDoEstrangeiro!=null && !nrDocDoEstrangeiro.isEmpty() && dest.getCNPJ()==null && dest.getCPF()==null) {
                dest.setIdEstrangeiro(nrDocDoEstrangeiro);
            }
            
            if (dest.getCNPJ()==null && dest.getCPF()==null && dest.getIdEstrangeiro()==null) {
                armazenaErros("NFe id=" + nfId + " documento cnpj/cpf/id estrangeiro não informado. (destinatário - EPEC)");
            }
            
            if (ie_Destinatario != null) {
                // "isento" and "isenta" are kept as written in any letter case; any other value is
                // reduced to digits and passed through texto2NFe with 14, and is left out if that
                // yields an empty string.
                if (ie_Destinatario.compareToIgnoreCase("isento") != 0 && ie_Destinatario.compareToIgnoreCase("isenta") != 0) {
                    ie_Destinatario = Uteis.texto2NFe(Uteis.soNumeros(ie_Destinatario), 14);
                }
                if (!ie_Destinatario.isEmpty()) dest.setIE(ie_Destinatario);
            }

            dest.setVNF(vTotalNota);
            dest.setVICMS(vTotalIcms);
            dest.setVST(vTotalIcmsST);
            
            // The Dest element comes from the EPEC schema classes, not the generic event classes,
            // so it is marshalled on its own under a context registered for the event service and
            // then grafted into the generic detEvento as a DOM element.
            setJAXBContexts(Servico.NFERECEPCAOEVENTO, br.inf.portalfiscal.eventos.epec.TEvento.InfEvento.DetEvento.Dest.class);
            Document document = getDocumentMarshal(dest);
            // Returning here skips removeJAXBContexts, so the Dest context registered just above
            // stays in place for the next use of the event service.
            if (document==null) return null;
            removeJAXBContexts(Servico.NFERECEPCAOEVENTO);
                        
            Element elDest = document.getDocumentElement();            
            detEvento.getAny().add(elDest);
        }
        
        infoEvento.setDetEvento(detEvento);
        
        // Validation problems above only queue messages through armazenaErros and let the build go
        // on, so every problem in one event is collected; this flag then drops the whole event
        // while the messages stay queued for display.
        if (erroArmazenado){
            return null;
        }
        
        return infoEvento;
    }
    
    /**
     * Starts an empty lot for the current loteId; the notes are added by the caller.
     */
    public static TEnviNFe getStartLote(){
        TEnviNFe lote = new TEnviNFe();
        //Versão do layout do lote de notas  
        lote.setVersao(VersaoLeiaute_EnvNFe);
        //Número de  controle do envio do Lote de NFe
        lote.setIdLote(String.valueOf(loteId));
        //  Indicativo de processamento síncrono do Lote.
        lote.setIndSinc("0");
        return lote;
    }
//------------------------------------------------------------------------------------ 
    public static TEnviNFe getEnviNFe () throws SQLException {
        return getEnviNFe (false);
    }
//------------------------------------------------------------------------------------    
    public static TEnviNFe getEnviNFe (boolean preencheCampos) throws SQLException {
        TEnviNFe lote = getStartLote();
        String query = "SELECT NF_ID FROM NFs WITH(NOLOCK) WHERE NFNFesLoteID=" + loteId;
        ResultSet rst = openRecordset(query, null);
        TNFe tNfe;
        Integer quantNotas = 0;
        while(rst.next()){
            // Both flags are cleared before each note so a failure in one note does not mark the
            // next; getNFe sets them while it builds.
            erroCritico = false;
            erroArmazenado = false;
            setNFID(rst.getInt("NF_ID"));
            tNfe = getNFe(false, preencheCampos);
            // A critical error stops the whole lot, while a stored error only skips this note and
            // the loop moves on to the next row.
            if (erroCritico){
                break;
            }
            if (tNfe==null || erroArmazenado) {
                continue;
            }
            quantNotas++;
            // The counter goes up before the check, so the 51st valid note triggers the warning
            // and is never added; the lot holds at most 50 notes.
            if (quantNotas > 50) {
                showMessage("NFe id=" + nfId + " excedeu a quantidade de notas por lote, somente as primeiras 50 notas serão enviadas." , "NFe", JOptionPane.ERROR_MESSAGE);
                break;
            }
            lote.getNFe().add(tNfe);
        }
        closeResultSet(rst);
        // On a critical error the queued messages are cleared without being shown, and only the
        // generic failure message is displayed.
        if (erroCritico) {
            showMessage("Não foi possível gerar um lote com notas válidas.", "NFe - Envio de Lote", JOptionPane.ERROR_MESSAGE);
            erros.clear();
            return null;
        }
        
        // NotificaErros resets erroCritico, so the erroCritico test on the next condition is
        // always false at that point; only an empty lot reaches the message there.
        NotificaErros();
        
        if (lote.getNFe().isEmpty() || erroCritico) {
            showMessage("Não foi possível gerar um lote com notas válidas.", "NFe - Envio de Lote", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return lote;        
    }
//------------------------------------------------------------------------------------    
    private static void NotificaErros() {
        NotificaErros("A(s) nf(s) abaixo não será(ão) processada(s):", "NFe - Envio de Lote");
    }
//------------------------------------------------------------------------------------    
    private static void NotificaErros(String mensagem, String titulo) {
        NotificaErros(mensagem, titulo, JOptionPane.ERROR_MESSAGE);
    }
//------------------------------------------------------------------------------------    
    private static void NotificaErros(String titulo, int messageType) {
        NotificaErros(null, titulo, messageType);
    }
//------------------------------------------------------------------------------------    
    private static void NotificaErros(String mensagem, String titulo, int messageType) {        
        // Both flags are reset even when no error text is queued, so calling this method also ends
        // any error state left by the last note.
        erroCritico = false;
        erroArmazenado = false;
        if (titulo == null) {
            titulo = "NFe";
        }
        // 0 is JOptionPane.ERROR_MESSAGE itself, so this only swaps a value for the same value.
        if (messageType == 0) {
            messageType = JOptionPane.ERROR_MESSAGE;
        }

        StringBuilder texto = new StringBuilder();
        for (String erro : erros) {
            texto.append(erro +  "\n");
        }
        // Nothing is shown when no errors were queued; the list is cleared only after a message
        // has been displayed.
        if (texto.length() > 0) {
            mensagem = (mensagem != null ? mensagem + "\n" : "") + texto.toString();
            showMessage(mensagem, titulo, messageType);
            erros.clear();       
        }
    }
//------------------------------------------------------------------------------------        
    public static boolean enviaEvento(int loteID) throws SQLException{
        TipoEvento tpEvento = validaLoteEnvio(loteID);
        if (tpEvento==null) return false;    
        setServico(Servico.NFERECEPCAOEVENTO);
        TEnvEvento envEvento = getEnvEvento(tpEvento);
        if (envEvento==null) return false;
        if (!enviaEvento(envEvento, tpEvento)) return false;
        return true;
    }
//------------------------------------------------------------------------------------
    public static TipoEvento validaLoteEnvio(int loteID) {
        // The lot id is stored first because the queries and messages below, and the later send
        // steps, read the static loteId rather than the parameter.
        setLoteID(loteID);

        if (getPathArquivosXmlGerado()==null) return null;
        if (getPathArquivosXmlRetorno()==null) return null;
        
        Object[] registro = readRegistroUnicoToArray("SELECT NltTipo, (SELECT DadCodigo FROM Dados D (NOLOCK) WHERE D.Dado_ID=NltStatuID) StatusLote FROM NFesLotes (NOLOCK) WHERE NFeslote_ID=?", new Object[]{loteId});
        if ( registro == null) return null;
        // Status code "128" marks a lot already processed; sending it again is refused.
        if ( registro[1]!=null && registro[1].equals("128")){
            showMessage("Lote id=" + loteId + " já processado, não pode ser enviado novamente.", "Envio de Eventos", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        
        if (registro[0]==null) {
            showMessage("Lote id=" + loteId + " tipo de lote não informado.", "Envio de Eventos", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        
        TipoEvento tpEvento = null;
        String codTipoEvento = (String) registro[0];
        // A lot type "C" stands for the correction letter and is mapped to its event code before
        // the lookup; any other value must match a TipoEvento code exactly.
        if (codTipoEvento.equals("C")){
            codTipoEvento = TipoEvento.CARTA_CORRECAO_ELETRONICA.getTpEvento();
        }
        for (TipoEvento tipoEvento : TipoEvento.values()) {
            if (codTipoEvento.equals(tipoEvento.getTpEvento())) {
                tpEvento = tipoEvento;
                break;
            }
        }
        
        if (tpEvento == null) {
            showMessage("Lote id=" + loteId + " tipo de lote inválido.", "Envio de Eventos", JOptionPane.ERROR_MESSAGE);
            return null;
        }  
        return tpEvento;
    }    
//-----------------------------------------------------------------------------------
    public static boolean enviaEvento(TEnvEvento envEvento, TipoEvento tpEvento) throws SQLException{
        TRetEnvEvento retEnvio = getRetEvento(envEvento, tpEvento);
        if (retEnvio==null) return false;
        if (!setRetEnviaEvento(loteId, retEnvio, tpEvento)) return false;
        return true;
    }
//-----------------------------------------------------------------------------------
    public static TRetEnvEvento getRetEvento(TEnvEvento envEvento, TipoEvento tpEvento) {
        if (envEvento==null) return null;
            
        // The file name joins the lot id, the event code and "-lot.xml", so each lot and event
        // type writes its own file.
        TRetEnvEvento retEnvio = (TRetEnvEvento) request(envEvento, VersaoLeiaute_Evento, Servico.NFERECEPCAOEVENTO, loteId + "-envEvento" + tpEvento.getTpEvento() + "-lot.xml");

        if (retEnvio==null) {
            showMessage("Não foi possível obter o retorno", "Envio do Lote", JOptionPane.INFORMATION_MESSAGE);
            return null;
        } else if (!retEnvio.getCStat().equals("128")){
            showMessage(retEnvio.getXMotivo(), "Retorno Envio do Lote", JOptionPane.INFORMATION_MESSAGE);
        }

        return retEnvio;
    }
//-----------------------------------------------------------------------------------
    public static boolean setLoteRetEvento(int loteID, TRetEnvEvento retEnvio) {
        String strSQL = "update NFesLotes\n" +
                        "  set NltStatuID=(select Dado_ID from Dados with(nolock) where DadCodigo=? and DadDadosTipoID in(select DadosTipo_ID from DadosTipos with(nolock) where DadosTipo like '%nfe%')),\n" +
                        "      NltcUF=?\n" +
                        "  where NFesLote_ID=?";

        // The status is matched by its DadCodigo among the Dados entries whose type name contains
        // "nfe", and the lot also stores the cOrgao from the return.
        if (!executaSQL(strSQL, new Object[]{retEnvio.getCStat(), retEnvio.getCOrgao(), loteID})){
            return false;
        }            
        return true;
    }
//-----------------------------------------------------------------------------------

	/**
	 * Records the reply to an event batch. Each returned event is matched to its invoice through
	 * its access key. A logged occurrence and a status update are written for each event. The
	 * result is true only if no error was stored for any event.
	 */
	public static boolean setRetEnviaEvento(int loteID, TRetEnvEvento retEnvio, TipoEvento tpEvento) throws SQLException {
		if (!setLoteRetEvento(loteID, retEnvio)) return false;
		Object[] registro = null;
		for (int i = 0, n = retEnvio.getRetEvento().size(); i < n; i++) {
			// The error flags are reset for every event. A failure on one note is therefore not
			// carried into the next; the returned value comes from the errors queued for all.
			erroCritico = false; erroArmazenado = false;
			TRetEvento retEvento = retEnvio.getRetEvento().get(i);
			TRetEvento.InfEvento infEvento = retEvento.getInfEvento();
			if (infEvento != null) {
				String chNFe = infEvento.getChNFe();
				// the numeric code inside the access key holds the NF_ID
				Integer nfid = Integer.valueOf(chNFe.substring(35, 43));
				registro = readRegistroUnicoToArray("SELECT NF_ID, NFChNFe, (SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=NFStatusProcessadoID) StatusProcessamento FROM NFs WITH(NOLOCK) WHERE NF_ID=?", new Object[] {nfid});
				if (registro == null) {
					armazenaErros("Não foi possível encontrar o registro da nota com esta chave de acesso: " + infEvento.getChNFe());
				} else {
					// From here on the static nfId identifies the note. Later messages and the
					// saved XML file use it, so the lookup must succeed before procEvento runs.
					setNFID((Integer) registro[0]);
					String nfChNFe = (String) registro[1];
					if (nfChNFe == null || !nfChNFe.equals(infEvento.getChNFe())) {
						armazenaErros("NFe id=" + nfId + ", a chave de acesso, " + infEvento.getChNFe() + ", enviada neste lote, está diferente da chave atual " + nfChNFe);
					}
				}
				// Two column layouts of NFesOcorrencias are supported. The insert includes the
				// access key and audit columns only when NFOchNFe exists.
				if (campoExiste("NFesOcorrencias", "NFOchNFe")) {
					String query = "insert NFesOcorrencias (NFONFID, NFONFesLoteID, NFOchNFe, NFOStatuID, NFOData, UltAtual, UltUsuID, NFOTipoEvento, NFONumSeqEvento)\n"+
					  "  select NF_ID, NENFesLoteID, NFchNFe, ?, GETDATE(), GETDATE(), dbo.GetCurrentUserID(), NETipoEvento, NENumSeqEvento "+
					  "\n    from NFs inner join NFesEventos on NF_ID=NENFID \n  where NF_ID=? \n    and NENFesLoteID=?";
						if (!executaSQL(query, new Object[] {infEvento.getCStat(), nfid, loteID}))
							return false;
				} else {
					String query = "insert NFesOcorrencias (NFONFID, NFONFesLoteID, NFOStatuID, NFOData, NFOTipoEvento, NFONumSeqEvento)\n"+
					  "  select NF_ID, NENFesLoteID, ?, GETDATE(), NETipoEvento, NENumSeqEvento "+
					  "\n    from NFs inner join NFesEventos on NF_ID=NENFID \n  where NF_ID=? \n    and NENFesLoteID=?";
					if (!executaSQL(query, new Object[] {infEvento.getCStat(), nfid, loteID}))
						return false;
				}
				String strSQL = null;
				// The update goes to NFesEventos only when the flag is set, the table has the
				// column, and a row already exists for this note and batch. In every other case it
				// goes to NFesCartasCorrecaos.
				if (usarTabelaNFesEventos && campoExiste("NFesEventos", "NFesEvento_ID") && (readRegistroUnicoToArray("select NFesEvento_ID from NFesEventos (nolock) where NENFID=? and NENFesLoteID=?", new Object[] {nfid, loteID}) != null)) 
					strSQL = "update NFesEventos\n  set NEDataRecebimento=?,\n      NEProtocolo=?,\n      NEStatus=?\n  where NENFID=?\n    and NENFesLoteID=?";
				else
					strSQL = "update NFesCartasCorrecaos\n  set NCCDataRecebimento=?,\n      NCCProtocolo=?,\n      NCCStatus=?\n  where NCCNFID=?\n    and NCCNFesLoteID=?";
				if (!executaSQL(strSQL, new Object[] {Uteis.strToDate(infEvento.getDhRegEvento(), "yyyy-MM-dd'T'HH:mm:ss"), infEvento.getNProt(), infEvento.getCStat(), nfid, loteID}))
					return false;
				// Status 135 is the only one treated as a registered event. Only that status
				// produces the processed-event XML. Any other status is stored as an error on the
				// next check.
				if (infEvento.getCStat().equals("135") && !procEvento(retEvento, tpEvento)) {
					armazenaErros("NFe id=" + nfId + ", erro ao tentar gerar o arquivo xml de processamento do evento com o protocolo.");
				}
				if (!infEvento.getCStat().equals("135")) {
					armazenaErros("NFe id=" + nfId + ", erro=" + infEvento.getCStat() + ": " + infEvento.getXMotivo() + " .");
				}
			}
		}
		boolean semErros = erros.isEmpty();
		NotificaErros("Retorno do Envio de Lote", JOptionPane.INFORMATION_MESSAGE);
		return semErros;
	}
 
	/**
	 * This overload saves to the default return directory and passes false for file recording when
	 * the message is built.
	 */
	public static boolean procEvento(TRetEvento retEvento, TipoEvento tpEvento) throws SQLException {
		return procEvento(retEvento, null, false, tpEvento);
	}
 
	public static boolean procEvento(TRetEvento retEvento, String pathRetorno, boolean gravarArquivo, TipoEvento tpEvento)  throws SQLException {
		TEvento evento = getEvento(false, tpEvento);
		TProcEvento procEvento = new TProcEvento();
		procEvento.setVersao(VersaoLeiaute_Evento);
		procEvento.setEvento(evento);
		procEvento.setRetEvento(retEvento);
		String strDados = getDadosMsg(procEvento, Servico.NFERECEPCAOEVENTO, null, gravarArquivo);
		if (strDados == null)
			return false;
		// The file name joins the protocol number, "-procEvento" and the event type. For example,
		// protocol 123 with type 110110 gives 123-procEvento110110NFe.xml.
		String fileName = procEvento.getRetEvento().getInfEvento().getNProt() + "-procEvento" + tpEvento.getTpEvento() + "NFe.xml"; 
		if (pathRetorno == null) {
			pathRetorno = getPathArquivosXmlRetorno();
			if (pathRetorno == null)
				return false;
		}
		// The file is stored against the note in the database before it is written to disk. If the
		// database save fails, no file is created.
		if (!salvaArquivo(fileName, strDados, nfId))
			return false;
		if (!Uteis.criaArquivo(strDados, fileName, pathRetorno))
			return false;
		return true;
	}
 
	public static boolean enviaLote(int loteID) throws SQLException {
		setLoteID(loteID);
		TEnviNFe lote = getEnviNFe();
		return enviaLote(lote);
	}
 
	public static boolean enviaLote(TEnviNFe lote) {
		TRetEnviNFe retEnvio = getRetEnviNFe(lote);
		if (retEnvio == null) return false;
		if (!setRetEnviaLote(retEnvio, loteId)) return false;
		return true;
	}
 
	/**
	 * Wraps a single unmarshalled XML invoice in a new batch and sends it. The XML must describe a
	 * TNFe, or the cast throws.
	 */
	public static boolean enviaLote(Integer loteID, String xml) {
		setLoteID(loteID);
		setServico(Servico.NFEAUTORIZACAO);
		Object o = unmarchalObject(xml);
		TEnviNFe lote = getStartLote();
		lote.getNFe().add((TNFe) o);
		return enviaLote(lote);
	}
 
	public static TRetEnviNFe getRetEnviNFe(final TEnviNFe lote) {
		if (lote == null) return null;
		TRetEnviNFe retEnvio =  (TRetEnviNFe)request(lote, VersaoLeiaute_EnvNFe, Servico.NFEAUTORIZACAO, lote.getIdLote() + "-env-lot.xml");
		if (retEnvio == null) {
			showMessage("Não foi possível enviar o lote.", "NFe - Envio do Lote", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		// Status 103 means the batch was received and 104 means it was processed. Any other status
		// is shown to the user, but the reply is still returned so it can be recorded.
		if (!retEnvio.getCStat().equals("103") && !retEnvio.getCStat().equals("104")) {
			showMessage(retEnvio.getXMotivo(), "NFe - Retorno Envio do Lote", JOptionPane.INFORMATION_MESSAGE);	
		}
		return retEnvio;
	}
 
	private static boolean setRetEnviaLote(TRetEnviNFe retEnvio, int loteID) {
		String strSQL = "update NFesLotes\n  set NltStatuID=(select Dado_ID from Dados with(nolock) where DadCodigo=? and DadDadosTipoID in(select DadosTipo_ID from DadosTipos with(nolock) where DadosTipo like '%nfe%')),\n      NltcUF=?\n  where NFesLote_ID=?";
		if (!executaSQL(strSQL, new Object[] {retEnvio.getCStat(), retEnvio.getCUF(), loteID}))
			return false;
		if (retEnvio.getInfRec() != null) {
			// The next query time is the receipt time plus the average processing time in seconds.
			// For example, a receipt at 10:00:00 with tMed 5 gives 10:00:05.
			strSQL = "declare @segundos int\nset @segundos=?\nupdate NFesLotes\n  set NltnRec=?,\n      NltdhRecbto=?,\n      NltdhProximaConsulta=DATEADD(s, @segundos, ?)\n  where NFesLote_ID=?";
			if (!executaSQL(strSQL, new Object[] {retEnvio.getInfRec().getTMed(), retEnvio.getInfRec().getNRec(), Uteis.strToDate(retEnvio.getDhRecbto(), "yyyy-MM-dd'T'HH:mm:ss"), Uteis.strToDate(retEnvio.getDhRecbto(), "yyyy-MM-dd'T'HH:mm:ss"), loteID}))
				return false;
		}
		return true;
	}
 
	/**
	 * Looks up the receipt number of the stored batch. The query is skipped when there is no
	 * receipt yet, or when the batch is already marked as processed (104).
	 */
	public static boolean consLote(int loteID) {
		String query = "SELECT NltnRec, (SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=NltStatuID) StatusLote FROM NFesLotes WITH(NOLOCK) WHERE NFesLote_ID=?";
		Object[] registro = readRegistroUnicoToArray(query, new Object[] {loteID});
		if (registro == null) return false;
		Object nRecibo = registro[0];
		if (nRecibo == null) return false;
		String statusLote = (String) registro[1];
		if ("104".equals(statusLote)) {
			showMessage("Lote já processado", "NFe - Consulta de Lote", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		return consLote(nRecibo.toString());
	}
 
	public static boolean consLote(String nRec) {
		TRetConsReciNFe retRecibo = getRetRecibo(nRec);
		if (retRecibo == null) return false;
		if (!setRetConsLote(retRecibo)) return false;
		return true;
	}
 
	public static TRetConsReciNFe getRetRecibo(String nRec) {
		TConsReciNFe recibo = new TConsReciNFe();
		recibo.setVersao(VersaoLeiaute_ConsReciNFe);
		String tpAmb = getAmbiente();
		if (tpAmb == null) return null;
		recibo.setTpAmb(tpAmb);
		recibo.setNRec(nRec);
		TRetConsReciNFe retRecibo = (TRetConsReciNFe) request(recibo, VersaoLeiaute_ConsReciNFe, Servico.NFERETAUTORIZACAO, null);
		if (retRecibo == null) return null;
		if (!retRecibo.getCStat().equals("104"))
			showMessage(retRecibo.getXMotivo(), "NFe - Retorno Consulta Recibo", JOptionPane.INFORMATION_MESSAGE);
		return retRecibo;
	}
 
	public static boolean setRetConsLote(TRetConsReciNFe retRecibo) {
		String strSQL = null;
		Object[] registro = null;
		// Per-note protocols are handled only when the whole batch is processed (104). The batch
		// row is updated with the returned status in every case.
		if (retRecibo.getCStat().equals("104")) {
			for (int i = 0, n = retRecibo.getProtNFe().size(); i < n; i++) {
				erroCritico = false; erroArmazenado = false;
				TProtNFe protNfe = retRecibo.getProtNFe().get(i);
				TProtNFe.InfProt infProt = protNfe.getInfProt();
				if (infProt != null) {
					String chNFe = infProt.getChNFe();
					Integer nfid = Integer.valueOf(chNFe.substring(35, 43));
					registro = readRegistroUnicoToArray("SELECT NF_ID, NFChNFe, (SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=NFStatusProcessadoID) StatusProcessamento, NFNFesLoteID FROM NFs WITH(NOLOCK) WHERE NF_ID=?", new Object[] {nfid});
					if (registro == null) {
						armazenaErros("Não foi possível encontrar o registro da nota com esta chave de acesso: " + infProt.getChNFe());
					} else {
						setNFID((Integer) registro[0]);
						String nfChNFe = (String) registro[1];
						if (nfChNFe == null || !nfChNFe.equals(infProt.getChNFe())) {
							armazenaErros("NF_ID " + nfId + ", a chave de acesso, " + infProt.getChNFe() + ", enviada neste lote, está diferente da chave atual " + nfChNFe);
						}
						String statusProcessamento = (String) registro[2];
						// Uses the batch ID stored on the note rather than a parameter. An
						// occurrence is linked to the batch the note currently points to.
						Integer loteID = (Integer) registro[3];
						if (campoExiste("NFesOcorrencias", "NFOchNFe")) {
							strSQL = "insert NFesOcorrencias (NFONFID, NFONFesLoteID, NFOchNFe, NFOStatuID, NFOData, UltAtual, UltUsuID) values(?, ?, ?, ?, GETDATE(), GETDATE(), dbo.GetCurrentUserID())";
							if (!executaSQL(strSQL, new Object[] {nfId, loteID, nfChNFe, infProt.getCStat()}))
								return false;
						} else {
							strSQL = "insert NFesOcorrencias (NFONFID, NFONFesLoteID, NFOStatuID, NFOData) values(?, ?, ?, GETDATE())";
							if (!executaSQL(strSQL, new Object[] {nfId, loteID, infProt.getCStat()}))
								return false;
						}
						// Status 204 means a duplicate. If the note is not yet authorized locally,
						// its real status is fetched from the situation query and that result is
						// recorded.
						if (infProt.getCStat().equals("204") && (statusProcessamento == null || !statusProcessamento.equals("100"))) {
							TRetConsSitNFe retConsSitNFe = consSituacaoNFe(nfId);
							if (retConsSitNFe != null) {
								TProtNFe.InfProt infProtConsSitNFe = null;
								if (retConsSitNFe.getProtNFe() != null)
									infProtConsSitNFe = retConsSitNFe.getProtNFe().getInfProt();
								if (infProtConsSitNFe != null) {
									if (!setRetConsSituacaoNFe(retConsSitNFe))
										armazenaErros("NFe id=" + nfId + ", erro ao registrar o retorno da consulta, chave de acesso: " + chNFe);
								}
							} else {
								armazenaErros("NFe id=" + nfId + ", erro ao consultar a situação da chave de acesso: " + chNFe);
							}
						}
						// A note already authorized (100) is never overwritten, nor a duplicate
						// (204), whose real status the situation query above recorded. Otherwise
						// the update runs when the local status is missing or differs from the
						// one returned.
						else if (statusProcessamento == null || (!infProt.getCStat().equals(statusProcessamento) && !statusProcessamento.equals("100"))) {
							strSQL = "update NFs\n  set NFdhRecbto=?,\n      NFnProt=?,\n      NFStatusProcessadoID=(select Dado_ID from Dados with(nolock) where DadCodigo=? and DadDadosTipoID in(select DadosTipo_ID from DadosTipos with(nolock) where DadosTipo like '%nfe%')),\n      NFNFeDigestValue=?\n  where NF_ID=?\n"; 
							if (!executaSQL(strSQL, new Object[] {Uteis.strToDate(infProt.getDhRecbto(), "yyyy-MM-dd'T'HH:mm:ss"), infProt.getNProt(), infProt.getCStat(), getDigestValue(protNfe), nfId}))
								return false;
						}
						// Only status 100 yields the final XML with the protocol. Every other
						// status is stored as an error for this note.
						if (infProt.getCStat().equals("100")) {
							if (!geraProcNFe(protNfe))
								armazenaErros("NFe id=" + nfId + ", erro tentar gerar o arquivo xml da NFe com protocolo.");
						} else {
							armazenaErros("NFe id=" + nfId + ", erro=" + infProt.getCStat() + ": " + infProt.getXMotivo() + " .");
						}
					}
				}
			}
			NotificaErros("NFe - Retorno da Consulta de Lote", JOptionPane.INFORMATION_MESSAGE);
		}
		// The batch is found by its receipt number, not by the loteId field. Replies to a receipt
		// unknown locally are rejected.
		registro = readRegistroUnicoToArray("SELECT NFesLote_ID, (SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=NltStatuID) StatusLote FROM NFesLotes WITH(NOLOCK) WHERE NltnRec=?", new Object[] {retRecibo.getNRec()});
		if (registro == null) {
			showMessage("Não foi possível identificar o registro do lote consultado.", "NFe - Retorno da Consulta de Lote", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		Integer loteId = (Integer) registro[0];
		String statusLote = (String) registro[1];
		if (statusLote == null || !retRecibo.getCStat().equals(statusLote)) {
			strSQL = "update NFesLotes\n  set NltStatuID=(select Dado_ID from Dados with(nolock) where DadCodigo=? and DadDadosTipoID in(select DadosTipo_ID from DadosTipos with(nolock) where DadosTipo like '%nfe%')),\n      NltcUF=?\n  where NFesLote_ID=?\n";
			if (!executaSQL(strSQL, new Object[] {retRecibo.getCStat(), retRecibo.getCUF(), loteId}))
				return false;
		}
		return true;
	}
 
	public static Document getDocumentMarshal(Object object) {
		// All marshalling helpers return null or false when no JAXB context is available. They
		// never throw.
		if (getJAXBContext() == null) return null;
		Document document = Uteis.getNewDocument();
		try {
			Marshaller marshaller = getJAXBContext().createMarshaller();
			marshaller.marshal(object, document);
			return document;
		} catch (JAXBException e) {
	        showMessage(e.getMessage() == null ? "Erro ao tentar transformar os dados. " + e.toString() : e.getMessage(), "NFe", JOptionPane.ERROR_MESSAGE);
	        e.printStackTrace();
		}
		return null;
	}
 
	/**
	 * The DOM is converted to an object and marshalled again, so the text comes from the JAXB
	 * mapping and not from the tree as it stands.
	 */
	public static String marshalDocumentToXml(Document document) {
		return marshalObjectToXml(unmarchalObject(document));
	}
 
	public static String marshalObjectToXml(Object object) {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		if (getJAXBContext() == null) return null;
		try {
			StreamResult result = new StreamResult(xml);
			Marshaller marshaller = getJAXBContext().createMarshaller();
			marshaller.marshal(object, result);
		} catch (JAXBException e) {
	        showMessage(e.getMessage(), "NFe", JOptionPane.ERROR_MESSAGE);
	        e.printStackTrace();
	        return null;
		}
		// Empty output is reported as null rather than as an empty string.
		if ((xml == null) || (xml.size() == 0)) return null; 
		return xml.toString(StandardCharsets.UTF_8);
	}
 
	public static boolean marshalDocumentToFile(Element element, File file) {
		Document doc = Uteis.getNewDocument();
		Node n = doc.importNode(element, true);
		doc.appendChild(n);
		return marshalDocumentToFile(doc, file);
	}
 
	/**
	 * The ns2 and ns3 prefix declarations are removed from the root element before it is
	 * unmarshalled again. The rewritten file then carries no leftover prefix declarations.
	 */
	public static boolean marshalDocumentToFile(Document document, File file) {
		if (document == null) return false;
		document.getDocumentElement().removeAttribute("xmlns:ns2");
		document.getDocumentElement().removeAttribute("xmlns:ns3");
		return marshalObjectToFile(unmarchalObject(document), file);
	}
 
	public static boolean marshalObjectToFile(Object object, File file) {
		if (getJAXBContext() == null) return false;
		try {
			StreamResult result = new StreamResult(file);
			Marshaller marshaller = getJAXBContext().createMarshaller();
			marshaller.marshal(object, result);
			return true;
		} catch (JAXBException e) {
	        showMessage(e.getMessage(), "NFe", JOptionPane.ERROR_MESSAGE);
	        e.printStackTrace();
	        return false;
		}
	}
 
	/**
	 * The process document is marshalled through the authorization message builder and then read
	 * back into a new object.
	 */
	@Deprecated
	public static TNfeProc getNFeProcAssinado(TProtNFe protNFe, TNFe nfe) {
		TNfeProc nfeProc = getNFeProc(protNFe, nfe);
		String xmlNFe = getDadosMsg(nfeProc, Servico.NFEAUTORIZACAO, null, false);
		return (TNfeProc) unmarchalObject(xmlNFe);
	}
	
	public static TNfeProc getNFeProc(TProtNFe protNFe, TNFe nfe) {
		TNfeProc nfeProc = new TNfeProc();
		nfeProc.setNFe(nfe);
		nfeProc.setProtNFe(protNFe);
		nfeProc.setVersao(VersaoLeiaute_ProcNFe);
		return nfeProc;
	}

    public static boolean geraProcNFe(String nomeArquivoOrigem, String pathRetorno) {
        // Error state is static and shared, so it is cleared at the start of each lot run.
        erros.clear();
        erroCritico =false;
        erroArmazenado=false;
        TProtNFe protNFe = null;         
        

        Document documentNFesLotes = Uteis.getNewDocument(nomeArquivoOrigem, "NFe");      
        if (documentNFesLotes == null) {
            return false;
        }
        
        Element elementEnviNFe = (Element) documentNFesLotes.getElementsByTagName("enviNFe").item(0);
        if (elementEnviNFe==null) {
            armazenaErros("Tag enviNFe não encontrada.");
            return false;
        }  
        Element elementIdLote = (Element) elementEnviNFe.getElementsByTagName("idLote").item(0);
        Integer loteId = Integer.valueOf(elementIdLote.getTextContent());
        NodeList nodeListNFes = elementEnviNFe.getElementsByTagName("NFe");
        if (nodeListNFes==null) {
            armazenaErros("Tag NFe não encontrada.");
            return false;
        }  
        
        for(int index=0;index<nodeListNFes.getLength();index++) {        
                       
            Element elementNFe = (Element) nodeListNFes.item(index);
            Node nodeInfNFe = elementNFe.getElementsByTagName("infNFe").item(0);
            String chNFe = nodeInfNFe.getAttributes().getNamedItem("Id").getNodeValue();
            // The Id attribute is "NFe" followed by the 44-digit access key; characters 3 to 46
            // are exactly that key, so an Id shorter than 47 characters throws here.
            chNFe = chNFe.substring(3, 47);
           
            TRetConsSitNFe retConsSitNFe = consSituacaoNFe(chNFe);
            if (retConsSitNFe == null) {
                armazenaErros("Lote id: "+loteId+", não foi possível consultar a NFe com a chave de acesso: " + chNFe);
            }         
            // Codes 100, 101 and 110 all carry a protocol worth attaching; any other status is
            // stored as an error with its reason and the loop moves on to the next note.
            if (retConsSitNFe != null && (retConsSitNFe.getCStat().equals("100") || retConsSitNFe.getCStat().equals("101") || retConsSitNFe.getCStat().equals("110"))) {
                protNFe = getProtNFe(retConsSitNFe.getProtNFe().getInfProt());
                if (protNFe == null) {
                    // A note with no protocol aborts the whole lot without showing stored errors,
                    // unlike a failed consultation.
                    return false;
                }
                TNfeProc nfeProc = getNFeProc(protNFe, null);
                final Document doc = getDocumentMarshal(nfeProc);
                // The marshalled nfeProc holds only protNFe at this point; the original NFe
                // element is imported and put before it so the file keeps the NFe-then-protNFe
                // order.
                Element elementNFeProc=(Element) doc.getElementsByTagName("nfeProc").item(0);
                Node nodeProtNFe= elementNFeProc.getFirstChild();
                Node nodeNFe = doc.importNode(elementNFe, true);
                elementNFeProc.insertBefore(nodeNFe, nodeProtNFe);                            
                
                // The extra namespace prefix left by marshalling is stripped, and the text
                // replacements below restore the default NFe namespace on the inserted element.
                doc.getDocumentElement().removeAttribute("xmlns:ns2");

                String strDados = Uteis.documentToString(doc);                
                strDados = strDados.replace(" standalone=\"no\"", "").replace("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
                String fileName = protNFe.getInfProt().getNProt() + "-procNFe.xml";
                if (!Uteis.criaArquivo(strDados, fileName, pathRetorno)) {
                    return false;
                }
            } else if (retConsSitNFe != null) {
                armazenaErros("Lote id: "+loteId+", chave de acesso: "+chNFe+". " + retConsSitNFe.getXMotivo());                
            }
        }      
        // Individual notes that fail to be found or authorized do not stop the loop; all stored
        // errors are shown together once the whole lot has been processed.
        if (erroArmazenado) {
            NotificaErros("Não foi possível gerar o arquivo xml das notas abaixo:","Protocolo NFe (Arquivo xml)");
            return false;
        }
        
        return true;
    }   
    
    
    public static boolean geraArquivoCancNFe(Integer nfId) {
        TRetConsSitNFe retConsSitNFe = consSituacaoNFe(nfId);
        if (retConsSitNFe == null) {
            return false;
        }
        TRetCancNFe retCancNFe = retConsSitNFe.getRetCancNFe();        
        if (retCancNFe==null) {
            return false;
        }
        final Document doc = getDocumentMarshal(retCancNFe);
        doc.getDocumentElement().removeAttribute("xmlns:ns2");
        String strDados = Uteis.documentToString(doc);
        strDados = strDados.replace(" standalone=\"no\"", "").replace("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
        String fileName = retCancNFe.getInfCanc().getNProt() + "-procCancNFe.xml";
        // Cancellation files always go to the configured return directory, with no choice of path.
        String pathRetorno =pathArquivosXmlRetorno;
        if (!Uteis.criaArquivo(strDados, fileName, pathRetorno)) {
            return false;
        }
        
        return true;
    } 
      
    public static boolean geraProcNFe(final TProtNFe protNFe) {       
        return geraProcNFe(protNFe,null,false);     
    }

    public static boolean geraProcNFe(final TProtNFe protNFe, String pathRetorno, boolean AlteraFileName) {
        TNFe nfe = getNFe(true);
        if (nfe == null) {
            return false;
        }
        return geraProcNFe(nfe, protNFe,pathRetorno,AlteraFileName);
    }

    public static boolean geraProcNFe(final TNFe nfe, final TProtNFe protNFe, String pathRetorno, boolean AlteraFileName) {
        return geraProcNFe(nfe, protNFe, pathRetorno, AlteraFileName, true);
    }

    public static boolean geraProcNFe(final TNFe nfe, final TProtNFe protNFe, String pathRetorno, boolean AlteraFileName, boolean gravarArquivo) {
        TNfeProc nfeProc = getNFeProc(protNFe, nfe);
        String strDados = getDadosMsg(nfeProc,Servico.NFEAUTORIZACAO,null,gravarArquivo);
        if (strDados == null) {
            return false;
        }
        String fileName = protNFe.getInfProt().getNProt() + "-procNFe.xml";
        // A null path falls back to the configured return directory, and a missing configuration
        // aborts.
        if (pathRetorno == null) {
            pathRetorno=getPathArquivosXmlRetorno();
            if (pathRetorno==null) {
                return false;
            }
        } 
        // When renaming is allowed the user picks the target in a save dialog; cancelling returns
        // false and writes nothing.
        if (AlteraFileName) {
            JFileChooser fileChooser = new JFileChooser();            
            File fileRetorno = new File(pathRetorno+fileName);
            fileChooser.setSelectedFile(fileRetorno);        
            int retorno = fileChooser.showSaveDialog(null);
            if (retorno != JFileChooser.APPROVE_OPTION) {
                return false;
            }
            fileName=fileChooser.getSelectedFile().getName();
            pathRetorno=fileChooser.getCurrentDirectory().getPath();
        }  
        // The NFe copy is saved through salvaArquivo before the procNFe file is written; if that
        // save fails, no procNFe file is created.
        if (!salvaArquivo(protNFe.getInfProt().getChNFe()+"-nfe.xml", strDados, nfId)) {
            return false;
        }
        if (!Uteis.criaArquivo(strDados, fileName, pathRetorno)) {
            return false;
        }
        
        return true;
    }  

    public static boolean enviaInutilizacao(int Id) throws SQLException {
        String query;

        query = "SELECT NINTAno, NINTNumeroInicial, NINTNumeroFinal, NINTModeloNF, NINTSerieNF, NINTJustificativa\n"
                + "  FROM NFesInutilizacaos WITH(NOLOCK)\n"
                + " WHERE NFesInutilizacao_ID=" + Id;
        ResultSet rst = openRecordset(query, null);
        if (!rst.next()) {
            return false;
        }

        String ano = rst.getString("NINTAno");
        String modeloNF = rst.getString("NINTModeloNF");
        // The model is kept in a static field, so later calls in the same run see the model of the
        // last disabled range.
        MODELO_NOTA=modeloNF;
        String nfNumSerie = rst.getString("NINTSerieNF");
        // A null series in the table defaults to series 1.
        if (rst.wasNull()) {
            nfNumSerie = "1";
        }
        // In emission type 3 the series is moved into the 900 range, e.g. series 1 becomes 901; a
        // series already starting with 9 is kept as is.
        if (getTipoEmissao().equals("3") && !nfNumSerie.startsWith("9")) {
            nfNumSerie = String.valueOf(900 + Integer.valueOf(nfNumSerie));
        }
        String numInicial = rst.getString("NINTNumeroInicial");
        String numFinal = rst.getString("NINTNumeroFinal");
        String justificativa = rst.getString("NINTJustificativa");
        closeResultSet(rst);

        TInutNFe inutNFe = new TInutNFe();
        inutNFe.setVersao(VersaoLeiaute_InutNFe);
        TInutNFe.InfInut infInut = new TInutNFe.InfInut();

        String tpAmb = getAmbiente();
        if (tpAmb == null) {
            return false;
        }
        infInut.setTpAmb(tpAmb);
        infInut.setXServ("INUTILIZAR");

        infInut.setCUF(getCodigoUF(getUfSefaz()));
        infInut.setAno(ano);
        infInut.setCNPJ(getCnpjEmitente());
        infInut.setMod(modeloNF);
        infInut.setSerie(nfNumSerie);
        infInut.setNNFIni(numInicial);
        infInut.setNNFFin(numFinal);

        infInut.setXJust(Uteis.texto2NFe(justificativa, 255));

        /*
         * Criar ID que e a TAG onde e preenchida com os dados da TAG 
         * UF, Ano, CNPJ, Mod. Doc. Fiscal, Serie do Doc. Fiscal, Nro Inicial, Nro Final)
         */
        ano = "00" + ano;
        // Each part is left-padded and cut to fixed width: year "2024" becomes "24", series "1"
        // becomes "001", number "123" becomes "000000123". Longer values are truncated from the
        // left.
        ano = ano.substring(ano.length() - 2);
        nfNumSerie = "000" + nfNumSerie;
        nfNumSerie = nfNumSerie.substring(nfNumSerie.length() - 3);
        numInicial = "000000000" + numInicial;
        numInicial = numInicial.substring(numInicial.length() - 9);
        numFinal = "000000000" + numFinal;
        numFinal = numFinal.substring(numFinal.length() - 9);
        // The Id concatenates UF code, 2-digit year, issuer CNPJ, model, 3-digit series and the
        // 9-digit start and end numbers; the file name below repeats the same sequence without the
        // "ID" prefix.
        String tagID = "ID" + getCodigoUF(getUfSefaz()) + ano + getCnpjEmitente() + modeloNF + nfNumSerie + numInicial + numFinal;

        infInut.setId(tagID);
        inutNFe.setInfInut(infInut);

        String fileName = getCodigoUF(getUfSefaz()) + ano + getCnpjEmitente() + modeloNF + nfNumSerie + numInicial + numFinal + "-ped-inu.xml";
        TRetInutNFe retInut = (TRetInutNFe) request(inutNFe, VersaoLeiaute_InutNFe, Servico.NFEINUTILIZACAO, fileName);
        if (retInut == null) {
            return false;
        }
        // Only status 102 is written to the table; any other answer is shown to the user and
        // reported as failure.
        if (!setRetInutilizacao(Id, retInut)) {
            return false;
        }

        return true;
    }

    public static boolean setRetInutilizacao(int Id, TRetInutNFe retInut) {
        String strSQL;
        TRetInutNFe.InfInut infInut = retInut.getInfInut();
        // infInut is read before this null check, so a null retInut fails on the previous line and
        // never reaches the else branch.
        if (retInut != null) {
            if (retInut.getInfInut().getCStat().equals("102")) {
                strSQL = "update NFesInutilizacaos\n"
                        + "  set NINTdhRecbto=?,\n"
                        + "      NINTnProt=?,\n"
                        + "      NINTStatuID=(select Dado_ID from Dados with(nolock) where DadCodigo=? and DadDadosTipoID in(select DadosTipo_ID from DadosTipos with(nolock) where DadosTipo like '%nfe%'))\n"
                        + "  where NFesInutilizacao_ID="+Id;
                if (!executaSQL(strSQL,
                        new Object[]{Uteis.strToDate(infInut.getDhRecbto().toString(), "yyyy-MM-dd'T'HH:mm:ss"),
                            infInut.getNProt(), infInut.getCStat()})) {
                    return false;
                }
            } else {
                showMessage(infInut.getCStat() + ": " + infInut.getXMotivo(), "NFe - Retorno Inutilização", JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        }
        return true;
    }

    public static TRetConsSitNFe consSituacaoNFe(int nfID) {
        String query = "SELECT NFchNFe FROM NFs WITH(NOLOCK) WHERE NF_ID=?";
        Object[] registro = readRegistroUnicoToArray(query, new Object[]{nfID});
        Object chNFe = (registro == null ? null : registro[0]);
        if (chNFe == null) {
            showMessage("NF_ID " + nfID + ", não foi possível obter a chave de acesso.", "NFe - Consulta de Situação", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return consSituacaoNFe(chNFe.toString());
    }
    
    public static TRetConsSitNFe consSituacaoNFe(String chNFe) {
        if (chNFe == null) {
            showMessage("Chave de acesso não pode ser nula", "NFe", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        // Characters 21 and 22 of the access key hold the model; a model 65 key switches the
        // shared model setting before the request is built. Keys shorter than 22 characters throw
        // here.
        if (chNFe.substring(20, 22).equals("65")) {
            setModeloNota("65");
        }
        
        TConsSitNFe consSit = new TConsSitNFe();
        consSit.setVersao(VersaoLeiaute_ConsSitNFe);

        String tpAmb = getAmbiente();
        if (tpAmb == null) {
            return null;
        }
        consSit.setTpAmb(tpAmb);
        consSit.setXServ("CONSULTAR");
        consSit.setChNFe(chNFe);

        return (TRetConsSitNFe) request(consSit, VersaoLeiaute_ConsSitNFe, Servico.NFECONSULTAPROTOCOLO, null);
    }
       
    public static boolean setRetConsSituacaoNFe(TRetConsSitNFe retConsSit) {
        String strSQL;
        TProtNFe.InfProt infProt = retConsSit.getProtNFe().getInfProt();
        TRetCancNFe.InfCanc infCanc = null;
        if (retConsSit.getRetCancNFe() != null) {
            infCanc = retConsSit.getRetCancNFe().getInfCanc();
        }        
        Integer nfid=nfId;
        String chNFe=retConsSit.getChNFe();
        // The row is located by digits 36 to 43 of the access key rather than by the nfId field,
        // so a key whose slice is not numeric throws NumberFormatException before any query runs.
        nfid=Integer.valueOf(chNFe.substring(35, 43));
        
        if (infProt != null) {
            strSQL = "SELECT NF_ID, (SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=NFStatusProcessadoID) StatusProcessamento, "
                   + "(SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=NFStatusCanceladoID) StatusCancelamento "
                   + "FROM NFs WITH(NOLOCK) WHERE NF_ID=?";
            Object[] registro = readRegistroUnicoToArray(strSQL, new Object[]{nfid});
   
             if (registro==null) {
                armazenaErros("Não foi possível encontrar o registro da nota com esta chave de acesso: "+infProt.getChNFe());
                return false;
            }
            String statusProcessamento = (String) registro[1];
            String statusCancelamento = (String) registro[2];
            // Reprocessing is skipped only when the note is already authorized (100 or 110);
            // otherwise it proceeds unless the cancellation status already equals the returned
            // code. Because && binds tighter than ||, a null processing status always enters the
            // block.
            if (statusProcessamento == null || !statusProcessamento.equals("100") && !statusProcessamento.equals("110") && (statusCancelamento == null || !statusCancelamento.equals(infProt.getCStat()))) {
                if (infProt.getCStat().equals("100") || infProt.getCStat().equals("110")) {
                    strSQL = "update NFs\n"
                            + "  set NFdhRecbto=?,\n"
                            + "      NFnProt=?,\n"
                            + "      NFStatusProcessadoID=(select Dado_ID from Dados with(nolock) where DadCodigo=? and DadDadosTipoID in(select DadosTipo_ID from DadosTipos with(nolock) where DadosTipo like '%nfe%')),\n"
                            + "      NFNFeDigestValue=?\n"
                            + "  where NF_ID=?\n";
                    if (!executaSQL(strSQL, new Object[]{Uteis.strToDate(infProt.getDhRecbto(), "yyyy-MM-dd'T'HH:mm:ss"), infProt.getNProt(), infProt.getCStat(), getDigestValue(retConsSit.getProtNFe()), nfid})) {
                        return false;
                    }
                } else {
                    strSQL = "update NFs\n"
                            + "  set NFStatusProcessadoID=(select Dado_ID from Dados with(nolock) where DadCodigo=? and DadDadosTipoID in(select DadosTipo_ID from DadosTipos with(nolock) where DadosTipo like '%nfe%'))\n"
                            + "  where NF_ID=?\n";
                    if (!executaSQL(strSQL, new Object[]{infProt.getCStat(),nfid})) {
                        return false;
                    }
                    // The status row is updated before the message is stored, so a rejected note
                    // still records its rejection code even though this method reports failure.
                    armazenaErros("NF_ID " + nfId + ", " + infProt.getCStat() + ": " + infProt.getXMotivo());
                    return false;
                }
            }
            // A cancellation is written only once: it is skipped when the stored cancellation
            // status is already 101 or equals the returned code.
            if (infCanc != null && (statusCancelamento == null || !statusCancelamento.equals("101") && !statusCancelamento.equals(infCanc.getCStat()))) {
                if (infCanc.getCStat().equals("101")) {
                    strSQL = "update NFs\n"
                            + "  set NFdhRecbtoCanc=?,\n"
                            + "      NFnProtCanc=?,\n"
                            + "      NFStatusCanceladoID=(select Dado_ID from Dados with(nolock) where DadCodigo=? and DadDadosTipoID in(select DadosTipo_ID from DadosTipos with(nolock) where DadosTipo like '%nfe%'))\n"
                            + "  where NF_ID=?\n";
                    if (!executaSQL(strSQL, new Object[]{Uteis.strToDate(infCanc.getDhRecbto().toString(), "yyyy-MM-dd'T'HH:mm:ss"), infCanc.getNProt(), infCanc.getCStat(), nfid})) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static TProtNFe.InfProt getInfProt(int nfId) {
        TProtNFe.InfProt infProt = new TProtNFe.InfProt();
        String query = "SELECT NFChNFe, NFdhRecbto, NFnProt,\n"
                + "      (SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=ISNULL(NFStatusCanceladoID,NFStatusProcessadoID)) Status,\n"
                + "      (SELECT Dado FROM Dados WITH(NOLOCK) WHERE Dado_ID=ISNULL(NFStatusCanceladoID,NFStatusProcessadoID)) Motivo,\n"
                + "      (SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=NltTpAmbienteID) Ambiente,\n"
                + "       NFNFeDigestValue, NFNFeVersaoAplicativoLote\n"
                + "  FROM NFs WITH(NOLOCK) INNER JOIN NFesLotes WITH(NOLOCK) ON NFesLote_ID=NFNFesLoteID\n"
                + "  WHERE NF_ID=?";
        Object[] registro = readRegistroUnicoToArray(query, new Object[]{nfId});
        if (registro == null) {
            return null;
        }
        infProt.setChNFe((String) registro[0]);
        Timestamp dhRecbto = (Timestamp) registro[1];
        // Stored timestamps are formatted with an offset (XXX), matching the dhRecbto format used
        // in the protocol.
        infProt.setDhRecbto(Uteis.dateFormate(dhRecbto, "yyyy-MM-dd'T'HH:mm:ssXXX"));
        BigDecimal nProt = (BigDecimal) registro[2];
        // Notes without a protocol number get neither nProt nor an Id; the remaining fields are
        // still filled.
        if (nProt!=null) {
            infProt.setNProt(nProt.toString()); 
        }        
        infProt.setCStat((String) registro[3]);
        infProt.setXMotivo((String) registro[4]);
        infProt.setTpAmb((String) registro[5]);
        // The digest column must not be null here, since it is converted to bytes without a check.
        infProt.setDigVal(((String) registro[6]).getBytes());//NFNFeDigestValue
        infProt.setVerAplic((String) registro[7]);
        if (nProt!=null) {
            infProt.setId("ID" + nProt.toString());
        }

        return infProt;
    }

    /**
     * Builds a new protocol wrapper at version 4.00, copying every field of the given infProt into
     * a fresh element. A null input yields null.
     */
    public static TProtNFe getProtNFe(final TProtNFe.InfProt infProt) {
        if (infProt == null) {
            return null;
        }
        TProtNFe protNFe = new TProtNFe();
        protNFe.setVersao("4.00");
        TProtNFe.InfProt protNFeInf = new TProtNFe.InfProt();
        protNFeInf.setChNFe(infProt.getChNFe());
        protNFeInf.setCStat(infProt.getCStat());
        protNFeInf.setDhRecbto(infProt.getDhRecbto());
        protNFeInf.setNProt(infProt.getNProt());
        protNFeInf.setDigVal(infProt.getDigVal());
        protNFeInf.setId(infProt.getId());
        protNFeInf.setTpAmb(infProt.getTpAmb());
        protNFeInf.setVerAplic(infProt.getVerAplic());
        protNFeInf.setXMotivo(infProt.getXMotivo());

        protNFe.setInfProt(protNFeInf);

        return protNFe;
    }
  
    public static void setConsCadastroMostraMsg(boolean m) {
        consCadastroMostraMsg = m;
    }

    public static TRetConsCad getConsCadastro(String uf, String nrDoc) {
        if (nrDoc==null || nrDoc.isEmpty()) {
            return null;
        }        
        // Only 11-digit (CPF) or 14-digit (CNPJ) documents are queried; any other length returns
        // null with no message.
        if (nrDoc.length() != 11 && nrDoc.length() != 14) {
            return null;
        }
        if (nrDoc.length() == 14) {
            // A 14-digit number goes in the CNPJ slot and an 11-digit one in the CPF slot of the
            // four-argument overload.
            return getConsCadastro(uf, null, nrDoc, null);
        }    
        if (nrDoc.length() == 11) {
            return getConsCadastro(uf, null, null, nrDoc);
        }
        
        return null;
    }

	/**
	 * Operation names used in the SOAP action, one per Servico value in the same order.
	 */
	private enum NomeOperacaoSoapAction {
		NFESTATUSSERVICO("nfeStatusServicoNF"),
		NFEAUTORIZACAOLOTE("nfeAutorizacaoLote"), 
		NFERETAUTORIZACAOLOTE("nfeRetAutorizacaoLote"),
		NFECONSULTANF("nfeConsultaNF"),
		NFEINUTILIZACAO("nfeInutilizacaoNF"),
		CONSULTACADASTRO("consultaCadastro"),  
		NFERECEPCAOEVENTO("nfeRecepcaoEventoNF"),
		NFEDISTRIBUICAODFE("nfeDistDFeInteresse");
		
		private String nome;
		
		private NomeOperacaoSoapAction(String nomeSoapAction) {
			this.nome = nomeSoapAction;
		}
		
		public String getNome() {
			return nome;
		}
	}

	public static TRetConsCad getConsCadastro(String uf, String ie, String cnpj, String cpf) {
		TConsCad consCad = new TConsCad();

		consCad.setVersao(VersaoLeiaute_ConsCad);

		TConsCad.InfCons infCons = new TConsCad.InfCons();

		infCons.setXServ("CONS-CAD");
		// TUfCons.fromValue throws on a UF it does not know.
		infCons.setUF(TUfCons.fromValue(uf));
		infCons.setIE(ie);
		infCons.setCNPJ(cnpj);
		infCons.setCPF(cpf);

		consCad.setInfCons(infCons);

		// Returns null on failure; a reply without InfCons shows a message and also yields null,
		// so callers only ever receive replies with InfCons. The queried UF picks the authorizer
		// for this request only; the filial's UF is restored after it.
		String ufFilial = ufSefaz;
		setUfSefaz(uf);
		TRetConsCad retConsCad = (TRetConsCad) Principal.request(consCad, VersaoLeiaute_ConsCad, Servico.CADCONSULTACADASTRO, null,
				false);
		setUfSefaz(ufFilial);

		if (retConsCad == null) {
			return null;
		}

		TRetConsCad.InfCons retInfCon = retConsCad.getInfCons();

		if (retInfCon == null) {
			showMessage("Não foi possível obter o retorno", "Consulta Cadastro", JOptionPane.INFORMATION_MESSAGE);
			return null;
		}

		return retConsCad;
	}

	/**
	 * With isIE false the document is told apart only by length: 14 digits as CNPJ, 11 as CPF,
	 * anything else returns null without a request.
	 */
	public static String consCadastro(String uf, String nrDoc, boolean isIE) {
		if (isIE)
			return consCadastro(uf, nrDoc, null, null);
		return consCadastro(uf, nrDoc);
	}

	public static String consCadastro(String uf, String nrDoc) {
		if ((nrDoc == null) || nrDoc.isEmpty())
			return null;

		if ((nrDoc.length() == 11) || (nrDoc.length() == 14)) {
			if (nrDoc.length() == 14)
				return consCadastro(uf, null, nrDoc, null);
			if (nrDoc.length() == 11) {
				return consCadastro(uf, null, null, nrDoc);
			}
		}

		return null;
	}

	public static String consCadastro(String uf, String ie, String cnpj, String cpf) {
		TRetConsCad retConsCad = getConsCadastro(uf, ie, cnpj, cpf);
		if (retConsCad == null) {
			return null;
		}
		TRetConsCad.InfCons retInfCon = retConsCad.getInfCons();

		// Only cStat 111 and 112 produce the JSON text; any other status returns "cStat-xMotivo",
		// e.g. "259-Rejeicao", and shows it while consCadastroMostraMsg is true.
		if ((retInfCon.getCStat().equals("111")) || (retInfCon.getCStat().equals("112"))) {
			StringBuilder sbDados = new StringBuilder();
			sbDados.append("{");
			if (retInfCon.getDhCons() == null)
				Uteis.appendSBFmtJSon(sbDados, "DhCons", null, null, null);
			else {
				Uteis.appendSBFmtJSon(sbDados, "DhCons", retInfCon.getDhCons().toString(), null, null);
			}

			Uteis.appendSBFmtJSon(sbDados, "CStat", retInfCon.getCStat());
			Uteis.appendSBFmtJSon(sbDados, "XMotivo", retInfCon.getXMotivo());

			Uteis.appendSBFmtJSon(sbDados, "CNPJConsultado", retInfCon.getCNPJ());
			// Each InfCad opens a "Situacao Cadastral" object that the closing brace after the
			// address shuts; the address gets its own inner brace only when present.
			for (Iterator<TRetConsCad.InfCons.InfCad> infCadIterator = retInfCon.getInfCad().iterator(); infCadIterator
					.hasNext();) {
				TRetConsCad.InfCons.InfCad infcad = infCadIterator.next();

				Uteis.appendSBFmtJSon(sbDados, "Situacao Cadastral", "{");
				Uteis.appendSBFmtJSon(sbDados, "CSit", infcad.getCSit(), null, null);
				if (infcad.getDBaixa() == null) {
					Uteis.appendSBFmtJSon(sbDados, "DBaixa", null);
				} else {
					Uteis.appendSBFmtJSon(sbDados, "DBaixa", infcad.getDBaixa().toString());
				}

				if (infcad.getDIniAtiv() == null) {
					Uteis.appendSBFmtJSon(sbDados, "DIniAtiv", null);
				} else {
					Uteis.appendSBFmtJSon(sbDados, "DIniAtiv", infcad.getDIniAtiv().toString());
				}

				if (infcad.getDUltSit() == null) {
					Uteis.appendSBFmtJSon(sbDados, "DUltSit", null);
				} else {
					Uteis.appendSBFmtJSon(sbDados, "DUltSit", infcad.getDUltSit().toString());
				}

				Uteis.appendSBFmtJSon(sbDados, "IEAtual", infcad.getIEAtual());
				Uteis.appendSBFmtJSon(sbDados, "IEUnica", infcad.getIEUnica());
				Uteis.appendSBFmtJSon(sbDados, "IndCredNFe", infcad.getIndCredNFe());
				Uteis.appendSBFmtJSon(sbDados, "IndCredCTe", infcad.getIndCredCTe());
				Uteis.appendSBFmtJSon(sbDados, "XRegApur", infcad.getXRegApur());
				Uteis.appendSBFmtJSon(sbDados, "XNome", infcad.getXNome());
				Uteis.appendSBFmtJSon(sbDados, "XFant", infcad.getXFant());
				Uteis.appendSBFmtJSon(sbDados, "CNPJ", infcad.getCNPJ());
				Uteis.appendSBFmtJSon(sbDados, "CPF", infcad.getCPF());
				Uteis.appendSBFmtJSon(sbDados, "IE", infcad.getIE());
				Uteis.appendSBFmtJSon(sbDados, "CNAE", infcad.getCNAE());
				if (infcad.getUF() == null) {
					Uteis.appendSBFmtJSon(sbDados, "UF", null);
				} else {
					Uteis.appendSBFmtJSon(sbDados, "UF", infcad.getUF().toString());
				}

				TEndereco endereco = infcad.getEnder();
				if (endereco != null) {
					Uteis.appendSBFmtJSon(sbDados, "Endereco", "{");
					Uteis.appendSBFmtJSon(sbDados, "Fone", endereco.getFone(), null, null);
					Uteis.appendSBFmtJSon(sbDados, "CEP", endereco.getCEP());
					Uteis.appendSBFmtJSon(sbDados, "XLgr", endereco.getXLgr());
					Uteis.appendSBFmtJSon(sbDados, "Nro", endereco.getNro());
					Uteis.appendSBFmtJSon(sbDados, "XCpl", endereco.getXCpl());
					Uteis.appendSBFmtJSon(sbDados, "XBairro", endereco.getXBairro());
					Uteis.appendSBFmtJSon(sbDados, "XMun", endereco.getXMun());
					if (endereco.getUF() == null) {
						Uteis.appendSBFmtJSon(sbDados, "UF", null);
					} else {
						Uteis.appendSBFmtJSon(sbDados, "UF", endereco.getUF().toString());
					}
					Uteis.appendSBFmtJSon(sbDados, "XPais", endereco.getXPais());
					sbDados.append("}");
				}

				sbDados.append("}");
			}

			// Closes the outer object opened before DhCons, so the braces must stay balanced with
			// every nested "{" added above.
			sbDados.append("}");

			return sbDados.toString();
		}
		if (consCadastroMostraMsg) {
			showMessage(retInfCon.getCStat() + "-" + retInfCon.getXMotivo(), "Retorno Consulta Cadastro",
					JOptionPane.INFORMATION_MESSAGE);
		}
		return retInfCon.getCStat() + "-" + retInfCon.getXMotivo();
	}

	public static boolean consStServico() {
		TRetConsStatServ retConsStServ = getRetConsStatServ();

		if (retConsStServ == null) {
			return false;
		}

		showMessage(retConsStServ.getXMotivo(), "NFe", JOptionPane.INFORMATION_MESSAGE);
		return true;
	}

	public static String getStServico() {
		TRetConsStatServ retConsStServ = getRetConsStatServ();
		if (retConsStServ == null) {
			return null;
		}
		return retConsStServ.getCStat();
	}

	public static TRetConsStatServ getRetConsStatServ() {
		TConsStatServ consStServ = new TConsStatServ();
		String codUF = null;

		// getCodigoUF uses DadosSEFAZ.valueOf, which throws IllegalArgumentException for an
		// unknown name and NullPointerException for null, so the null check only catches a
		// constant whose code is null.
		codUF = getCodigoUF(getUfSefaz());

		if (codUF == null) {
			return null;
		}
		consStServ.setVersao(VersaoLeiaute_ConsStatServ);
		String identAmbiente = getAmbiente();
		if (identAmbiente == null) {
			return null;
		}
		consStServ.setTpAmb(identAmbiente);

		consStServ.setCUF(codUF);

		consStServ.setXServ("STATUS");

		return (TRetConsStatServ) request(consStServ, VersaoLeiaute_ConsStatServ, Servico.NFESTATUSSERVICO, null,
				false);
	}

	public static RetDistDFeInt getRetDistDFeInt(String ufAutor, String chave, String cnpjCpf) {
		String identAmbiente = getAmbiente();
		if (identAmbiente == null) {
			return null;
		}

		DistDFeInt distDFeInt = new DistDFeInt();

		distDFeInt.setTpAmb(identAmbiente);
		distDFeInt.setCUFAutor(ufAutor);

		distDFeInt.setVersao(VersaoLeiaute_DistDFeInt);

		// A cnpjCpf of any length other than 14 or 11 is sent with neither CNPJ nor CPF set.
		if (cnpjCpf != null) {
			if (cnpjCpf.length() == 14)
				distDFeInt.setCNPJ(cnpjCpf);
			else if (cnpjCpf.length() == 11) {
				distDFeInt.setCPF(cnpjCpf);
			}
		}

		DistDFeInt.ConsChNFe consChNFe = new DistDFeInt.ConsChNFe();
		consChNFe.setChNFe(chave);

		distDFeInt.setConsChNFe(consChNFe);

		return (RetDistDFeInt) request(distDFeInt, VersaoLeiaute_DistDFeInt, Servico.NFEDISTRIBUICAODFE, null, false);
	}

	public static String getCodigoUF(String xUF) {
		return DadosSEFAZ.valueOf(xUF).getCodigoUF();
	}

	private static String getNameSpaceServico(Servico servico) {
		// The service name is appended as is, so Servico.getNome values must match the WSDL names
		// exactly.
		return "http://www.portalfiscal.inf.br/nfe/wsdl/" + servico.getNome();
	}

	// NomeOperacaoSoapAction is declared in the same order as Servico
	private static String getNomeOperacaoSoapAction(Servico servico) {
		// Servico.ordinal() indexes NomeOperacaoSoapAction.values(), so adding, removing or
		// reordering a constant in either enum maps services to the wrong SOAP action.
		return NomeOperacaoSoapAction.values()[servico.ordinal()].getNome();
	}

	private static NFeServicos.DadosServico getDadosServico(Servico servico, String tpEmissao) {
		NFeServicos.SefazServicos servicos = getSefazServicos(tpEmissao);
		if (servicos == null) return null;
		return servicos.getDadosServicos().get(servico);
	}

	private static NFeServicos.SefazServicos getSefazServicos(String tpEmissao) {
		String siglaAutorizador = null;
		if (campoExiste("Filials", "FiNFeSiglaAutorizador")) {
			String query = "SELECT FiNFeSiglaAutorizador FROM Filials (NOLOCK) WHERE Filial_ID=?";
			Object[] registro = readRegistroUnicoToArray(query, new Object[] { getFilialID() });
			if (registro != null) {
				siglaAutorizador = (String) registro[0];
			}
		}
		if (siglaAutorizador == null) {
			siglaAutorizador = getUfSefaz();
		}
		if (siglaAutorizador == null) {
			return null;
		}

		// Emission types 4 and 6 go to SVC-AN, 7 to SVC-RS; otherwise the UF's authorizer
		if (!tpEmissao.equals("4") && !tpEmissao.equals("6")) {
			if (tpEmissao.equals("7")) {
				siglaAutorizador = "SVCRS";
			} else if (Arrays.binarySearch(UFsSVAN, siglaAutorizador) >= 0) {
				siglaAutorizador = "SVAN";
			} else if (Arrays.binarySearch(UFsSVRS, siglaAutorizador) >= 0) {
				siglaAutorizador = "SVRS";
			}
		} else {
			siglaAutorizador = "SVCAN";
		}

		// The map is built once and cached; a load that returns false leaves it null, so the next
		// call loads it again.
		if (servicosBySefaz == null && !carregaDadosServico()) {
			return null;
		}

		// Returns null when no entry matches the sigla, and getDadosServico then returns null too.
		return servicosBySefaz.get(siglaAutorizador);
	}

	private static boolean carregaDadosServico() {
		// Assigned before loading; a failed read sets servicosBySefaz back to null.
		servicosBySefaz = new HashMap<>();

		if (usarTabelaNFesDadosServico && objetoExiste("NFesDadosServicos")) {
			// The namespace and soapAction columns are read but never copied into DadosServico.
			String query = "SELECT NFesDadosServico servico, NDSSefaz sefaz, NDSRUrlProducao urlProducao, NDSRUrlHomologacao urlHomologacao, NDSRUrlNameSpace urlNameSpace, NDSRUrlSoapAction urlSoapAction FROM NFesDadosServicos WITH(NOLOCK)";
			ArrayList<Object[]> registros = readRegistrosToArrayListOfArray(query, null);
			if (registros == null) {
				servicosBySefaz = null;
				return false;
			}

			for (Object[] registro : registros) {
				String sefaz = (String) registro[1];
				// Rows for one sefaz are merged into a single SefazServicos; a repeated servico
				// for the same sefaz overwrites the earlier row's URLs.
				NFeServicos.SefazServicos ufServicos = servicosBySefaz.get(sefaz);
				if (ufServicos == null) {
					ufServicos = new NFeServicos.SefazServicos();
					ufServicos.setSefaz(sefaz);
				}

				NFeServicos.DadosServico dadosServico = new NFeServicos.DadosServico();
				dadosServico.setUrlProducao((String) registro[2]);
				dadosServico.setUrlHomologacao((String) registro[3]);

				// The servico column holds the Servico ordinal
				Short indexServico = (Short) registro[0];
				ufServicos.setDadosServico(Servico.values()[indexServico], dadosServico);
				servicosBySefaz.put(sefaz, ufServicos);
			}

			return true;
		}

		// Fallback: one entry per DadosSEFAZ constant, keyed by its name, with URLs for
		// environment "1" (production) and "2" (homologation).
		for (DadosSEFAZ dadosSEFAZ : DadosSEFAZ.values()) {
			String sefaz = dadosSEFAZ.toString();
			NFeServicos.SefazServicos sefazServicos = servicosBySefaz.get(sefaz);
			if (sefazServicos == null) {
				sefazServicos = new NFeServicos.SefazServicos();
				sefazServicos.setSefaz(sefaz);
			}

			for (Servico servico : Servico.values()) {
				NFeServicos.DadosServico dadosServico = new NFeServicos.DadosServico();
				dadosServico.setUrlProducao(dadosSEFAZ.getUrlServico(servico, "1"));
				dadosServico.setUrlHomologacao(dadosSEFAZ.getUrlServico(servico, "2"));
				sefazServicos.setDadosServico(servico, dadosServico);
				// These two setters and the put do not depend on servico, so repeating them per
				// service only rewrites the same values.
				sefazServicos.setUrlConsultaNFCe(dadosSEFAZ.getUrlConsultaNFCe());
				sefazServicos.setUrlConsultaNFCeQRCode(dadosSEFAZ.getUrlConsultaQRCode());
				servicosBySefaz.put(sefaz, sefazServicos);
			}
		}

		return true;
	}

	public static TNFe getNFe() {
		return getNFe(false, false);
	}

	public static TNFe getNFe(boolean notificaErros) {
		return getNFe(notificaErros, false);
	}

	/**
	 * Resets the shared nfe and error flags on every call; these statics make concurrent calls
	 * overwrite each other.
	 */
	public static TNFe getNFe(boolean notificaErros, boolean preencheCampos) {
		nfe = new NFe();
		nfe.setRespTecnico(getRespTecnico());

		erroCritico = false;
		erroArmazenado = false;

		try {
			TNFe.InfNFe infNFe = getInfNFe(preencheCampos);
			// A null InfNFe means the build failed; errors are reported only when notificaErros is
			// true and no NFe is returned.
			if (infNFe == null) {
				if (notificaErros) {
					NotificaErros();
				}
				return null;
			}

			// Validation errors are stored but the NFe is still returned; only a SQLException
			// marks a critical error and returns null.
			if (!nfe.valida()) {
				armazenaErros(nfe.getErros());
			}
		} catch (SQLException e) {
			erroCritico = true;
			showMessage("Erro: " + e.getErrorCode() + " - " + e.getMessage(), "NFe", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return null;
		}

		return nfe;
	}

	private static TNFe.InfNFe getInfNFe(boolean preencheCampos) throws SQLException {
		
		// The shared statement is bound to the current nfId. The static fields it reads must be
		// set before this call.
		preparedStatementNFs.setInt(1, nfId);
		ResultSet rst = preparedStatementNFs.executeQuery();
		if(!rst.next()) {
			armazenaErros("NFe id=" + nfId + ", não foi possível obter os dados desta nota.");
			return null;
		} // if
		
		// valida tipo de emissão
		String tpEmissao = getTipoEmissao();
		if(tpEmissao == null) tpEmissao = "1"; 
		// The tags around each code stop partial matches, so "12" is rejected. Types 1 to 7 and 9
		// are accepted. An invalid type is recorded as an error but building continues.
		if(!"<<1>><<2>><<3>><<4>><<5>><<6>><<7>><<9>>".contains("<<" + tpEmissao + ">>"))
			armazenaErros("NF id=" + nfId + ", código da forma de emissão da NFe inválido.");
		setTipoEmissao(tpEmissao);

		// 1. ************************************************ Dados da NFe
		TNFe.InfNFe infNFe = new TNFe.InfNFe();
		nfe.setInfNFe(infNFe);
		infNFe.setVersao(VersaoLeiaute_NFE);
		
		// verifica qual o modelo de nota esta sendo usado
		MODELO_NOTA = rst.getString("NFModeloNota");
		INDICADOR_PRESENCA_COMPRADOR = rst.getString("NFCodPresencaComprador");
		// This column is read only where the table has it. Otherwise the previous static value is
		// kept.
		if(campoExiste("NFs", "NFCodIndIntermed"))
			INDICADOR_INTERMEDIADOR = rst.getString("NFCodIndIntermed");
			
		// getIde pode inserir campos no infNFe (NFe)
		TNFe.InfNFe.Ide ide = getIde(rst, infNFe, preencheCampos); // 1.1 ide = Identificação da NF-e, campo obrigatório
		if(ide != null) infNFe.setIde(ide);

		TNFe.InfNFe.Emit emit = getEmit(rst); // 1.2 emit = Identificação do Emitente da NF-e
		if(emit != null) infNFe.setEmit(emit);

		TNFe.InfNFe.Dest dest = getDest(rst); // 1.4 dest = Identificação do Destinatário da NF-e
		if(dest != null) infNFe.setDest(dest);

		TLocal localRetirada = getLocalRetirada(rst); // 1.5 retira=Identificação do Local de Retirada.
		if (localRetirada != null) infNFe.setRetirada(localRetirada);

		TLocal localEntrega = getLocalEntrega(rst); // 1.5 entrega = Identificação do Local de Entrega
		if(localEntrega != null) infNFe.setEntrega(localEntrega);

		// 1.7 Autorização NFe (vide 1.7.1 layout NFe)
		if(campoExiste("AutorizacaoXmls", "AutorizacaoXml")) {
			String query =
					"SELECT AutorizacaoXml"
							+ " FROM AutorizacaoXmls (NOLOCK)"
							+ " WHERE ISNULL(AutXFilialID, ?)=?"
							+ " AND AutXAtivo=1";
			ArrayList<Object[]> registros =
					readRegistrosToArrayListOfArray(query, new Object[]{filialId, filialId});
			if(registros != null) {
				for(Object[] registro : registros) {
					TNFe.InfNFe.AutXML autXML = new TNFe.InfNFe.AutXML();
					String nrDoc = (String) registro[0];
					// Only 11-character (CPF) or 14-character (CNPJ) entries are used. Any other
					// length is skipped silently.
					if((nrDoc == null) || ((nrDoc != null) && (nrDoc.length() != 14) && (nrDoc.length() != 11))) {
						continue;
					} // if
					if(nrDoc.length() == 11) {
						autXML.setCPF(nrDoc);
					} else if(nrDoc.length() == 14) {
						autXML.setCNPJ(nrDoc);
					} // if
					infNFe.getAutXML().add(autXML);
					// At most ten authorized documents are added. Extra rows are ignored.
					if(infNFe.getAutXML().size() >= 10) { // permissão de até dez autorizadores
						break;
					} // if
				} // for registros
			} // if resultado da leitura dos autorizadores de download do xml
		} // 1.7 campoExiste AutorizacaoXmls AutorizacaoXml
			
		// 1.8 pegar todos os itens (produtos e serviços) da nota juntamente com os seus impostos
		if(!getItems(infNFe)) {
			return null;
		} // if

		// 1.18 Totais da NF-e total = Área de Totais da NF-e
		TNFe.InfNFe.Total total = getTotal(rst);
		if(total != null) infNFe.setTotal(total); // 1.18 Totais

		// 1.28 Informações do transporte
		TNFe.InfNFe.Transp transp = getTransporte(rst);
		if(transp != null) infNFe.setTransp(transp);

		// 1.30 Informações Adicionais
		TNFe.InfNFe.InfAdic infAdic = getInfAdic(rst);
		if(infAdic != null) infNFe.setInfAdic(infAdic); 

		// 1.30a Intermediador da transação
		// verifica se existe o campo na tabela
		if(campoExiste("NFs", "NFIntermedCNPJ")) {
			TNFe.InfNFe.InfIntermed infIntermed = getInfIntermed(rst);
			if(infIntermed != null) infNFe.setInfIntermed(infIntermed);
		} // 1.30a

		// 1.32 Finalidade da emissão da NF-e getFinalidade
		String finalidade = getFinalidade(); // Finalidade (1 Normal NFe; 2 Complementar; 3 Ajuste; 4 Devolução;)
		// A missing finalidade aborts with null and leaves rst open.
		if(finalidade == null) return null;

		int faturaID = rst.getInt("NFFaturaID");
		String tPag = null;
		if(campoExiste("NFs", "NFTipoPagamento"))
			tPag = rst.getString("NFTipoPagamento");
		
		// Se a NF-e for de ajuste ou de devolução o tipo de pagamento é "90"
		if("3,4".contains(finalidade)) { // finalidade == tipo reajuste de preço ou devolução de mercadoria
			tPag = "90";
		} //if

		// Se a nota for complementar não coloca a tag cobr
		if(!finalidade.equals("2")) { // nota complementar
			// 1.26 Informações de cobrança cobr = Dados da Cobrança da NF-e
			if((faturaID > 0) && ("55".contains(MODELO_NOTA))) {
				TNFe.InfNFe.Cobr cobr = getDadosCobranca(rst, nfId);
				if(cobr != null) {
					infNFe.setCobr(cobr);
				} // if cobr
			} // if N Fatura e Nota NFe
		} // if

		// 1.1 Dados do Pagamento pag = Informações de Pagamento
		TNFe.InfNFe.Pag pag = getDadosPagamento(rst, nfId, tPag);
		if(pag != null) infNFe.setPag(pag);


		// 1.32.1 infRespTec = Informações do Responsável Técnico
		if((getRespTecnico().getCNPJ() != null) && (!getRespTecnico().getCNPJ().isEmpty())) {
			infNFe.setInfRespTec(getRespTecnico());
		} // if Responsável Técnico

		// 1.32 Exportação
		if(tipoCFOP == TipoCFOP.Exportacao) {
			TNFe.InfNFe.Exporta exporta = new TNFe.InfNFe.Exporta();
			String uf = rst.getString("NFUFEmbarque"); // UF
			if((uf != null) && (!uf.isEmpty())) {
				exporta.setUFSaidaPais(getTUfEmi(uf, "UF de Embarque"));
			} // if UF
			if(exporta.getUFSaidaPais() == null)
				armazenaErros("NFe id=" + nfId + ", sigla da uf do local de embarque não informado. (exportação)");
			exporta.setXLocExporta(rst.getString("NFLocalEmbarque")); // Local de Embarque
			if(exporta.getXLocExporta() == null) armazenaErros("NFe id=" + nfId + ", local de embarque não informado. (exportação)");
			exporta.setXLocDespacho(rst.getString("NFLocalDespacho")); // Local de Despacho
			if(exporta.getXLocDespacho() == null) armazenaErros("NFe id=" + nfId + ", Descrição do local de despacho não informado. (exportação)");
			// The export block is attached when either the UF or the shipping place is present,
			// even if errors were recorded.
			if(exporta.getUFSaidaPais() != null || exporta.getXLocExporta() != null)
				infNFe.setExporta(exporta);
		} // fim 1.32

		closeResultSet(rst);
		// Errors recorded anywhere along the way, including in the helpers, discard the whole
		// result.
		if(erroArmazenado) return null;
		return infNFe;
	} // getInfNFe

	public static String montaChaveNFe(ResultSet rst) throws SQLException {
		String cUF = getCodigoUF(getUfEmitente());
		if(cUF == null) return null;

		// data de emissão da nota
		Date dtEmissao = rst.getDate("NFDataEmissao");
		// In debug mode, a missing date or number is replaced so a key can still be built.
		if(debug && dtEmissao == null) dtEmissao = new Date();

		if(dtEmissao == null) return null;
		String cnpj = getCnpjEmitente();
		if(cnpj == null) return null;
		// The tag markers stop partial matches, so only models 55 and 65 pass.
		if (!"<<55>>,<<65>>".contains("<<" + MODELO_NOTA + ">>"))
			return null; // modelo NFe/NFC-e
        String nfNumSerie = rst.getString("NFSerieNota");
		// wasNull reflects the getString call just above, so this check must directly follow it.
		if(rst.wasNull()) nfNumSerie = "1"; // serie da nota não informada

        // emissão tipo 3: série na faixa 900
		if(getTipoEmissao().equals("3")) {
			if(!nfNumSerie.startsWith("9"))
				nfNumSerie = String.valueOf(900 + Integer.valueOf(nfNumSerie));
		} // if

		String numNota = rst.getString("NFNumNota");
		if(debug && numNota == null) numNota = "999999999";
		if(numNota == null) return null;

		String tpEmissao = getTipoEmissao();
		if(tpEmissao == null) tpEmissao = "1";
		String cNF = rst.getString("NF_ID");

        // The key is built in this fixed order: UF code, emission yyMM, 14-digit CNPJ, model,
        // 3-digit series, 9-digit number, emission type, then 8 digits from NF_ID. Zero prefixes
        // with left truncation pad each field to its width, so an 18-digit CNPJ string keeps its
        // last 14.
        String chNFeAux = cUF + Uteis.dateFormate(dtEmissao, "yyMM") +
				Uteis.texto2NFe("00000000000000" + Uteis.soNumeros(cnpj), 14, Uteis.TipoTruncaFrase.ESQUERDA) +
				MODELO_NOTA +
				Uteis.texto2NFe("000" + nfNumSerie, 3, Uteis.TipoTruncaFrase.ESQUERDA) +
				Uteis.texto2NFe("000000000" + numNota, 9, Uteis.TipoTruncaFrase.ESQUERDA) +
				tpEmissao + Uteis.texto2NFe("00000000" + cNF , 8, Uteis.TipoTruncaFrase.ESQUERDA);
		// The check digit is computed over the 43 characters built above and appended as the 44th.
		chNFeAux += calcDv(chNFeAux);

		// chave de acesso atualmente gravada no banco de dados
		String chNFe = rst.getString("NFchNFe");
		Integer statuId = rst.getInt("NFStatusProcessadoID");
		Object[] registro =
				readRegistroUnicoToArray("SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=?", new Object[] { statuId });
		String cStat = (registro == null ? null : (String) registro[0]);
		String strSQL;
		// grava a nova chave se ainda não existir ou se for diferente e a nota não estiver autorizada (cStat 100)
		if(((chNFe == null) && (chNFeAux != null)) || (
				(!chNFeAux.equalsIgnoreCase(chNFe)) && (
						(cStat == null) || ((cStat != null) && (!cStat.equals("100")))
				))) {
			chNFe = chNFeAux;
			strSQL = "UPDATE NFs SET NFchNFe=?\n"
					+ "  WHERE NF_ID=?";
			if(!executaSQL(strSQL, new Object[] {chNFe, nfId})) {
				return null;
			} // if erro
		} // if
        return chNFe;
	} // montaChaveNFe

	/**
	 * Obtém o dígito verificador (DV)
	 * @param chave chave de acesso sem o dígito verificador
	 * @return number - dígito verificador (DV)
	 */
	public static String calcDv(String chave) {
		byte nPeso = 2;
		int soma = 0;
		// percorre a chave da direita para a esquerda com pesos de 2 a 9
		for (byte i = (byte) chave.length(); i > 0; i--) {
			if (nPeso > 9) nPeso = 2;
			soma += (Integer.parseInt(chave.substring(i-1, i)) * nPeso++);
		} // for
		int dv = soma % 11;
		// Remainders 0 and 1 both give digit 0, so the result is always a single digit from 0 to
		// 9. Example: if soma % 11 is 3, the digit is 8.
		if(dv <= 1) {
			dv = 0;
		} else {
			dv = 11 - dv;
		} // if
		return String.valueOf(dv);
	} // calcDv

    /**
     * Builds the ide group from the current row of rst and adds referenced notes from a second
     * query. Problems are collected through armazenaErros rather than thrown. The method returns
     * null when any error has been stored, when the print type is invalid, or when the environment
     * or system version is missing. When preencheCampos is true, a missing note number or issue
     * date gets a placeholder value.
     */
    private static TNFe.InfNFe.Ide getIde(ResultSet rst, TNFe.InfNFe infNFe, boolean preencheCampos) throws SQLException {
        String nomeCampoChaveAcessoNF, xNatOpe, identDestino;
        TNFe.InfNFe.Ide ide = new TNFe.InfNFe.Ide();

        //Código da UF do emitente do Documento Fiscal
        Pattern pattern;
        Matcher matcherNNF;
        String cUF = rst.getString("NFFiCodIBGECidade");
        if(cUF != null && !cUF.isEmpty()) {
            // The first two digits of the IBGE city code are the state code. The same city code is
            // reused below for cMunFG.
            ide.setCUF(cUF.substring(0, 2));
        }
        if(ide.getCUF() == null)
            armazenaErros("NF id=" + nfId + ", código (IBGE) da uf não informado. (emitente)");
        //Código numérico sequencial
        String cNF = rst.getString("NF_ID");
        if (cNF != null) {
            // Pads with nine zeros and keeps the rightmost 8 digits. For example, NF_ID "123"
            // becomes "000000000123" and then "00000123". Longer ids lose their leftmost digits.
            cNF = Uteis.texto2NFe("000000000" + Uteis.soNumeros(cNF), 8, Uteis.TipoTruncaFrase.ESQUERDA);
            if (!cNF.isEmpty())
                ide.setCNF(cNF);
        }
        if (ide.getCNF() == null)
            armazenaErros("NF id=" + nfId + ", código númerico sequencial (NF_ID) não informado.");

        //Descrição da Natureza da Operação
        xNatOpe = rst.getString("NFNatOperacaoNota");
        if(xNatOpe != null) {
            xNatOpe = Uteis.texto2NFe(xNatOpe, 60);
            if(!xNatOpe.isEmpty())
                ide.setNatOp(xNatOpe);
        }
        if (ide.getNatOp() == null)
            armazenaErros("NF id=" + nfId + ", descrição da natureza da operação não informado.");

        //Código do modelo do Documento Fiscal
        ide.setMod(MODELO_NOTA);
        if (ide.getMod() == null)
            armazenaErros("NF id=" + nfId + ", código do modelo do documento fiscal não informado.");
        else if (!"<<55>>,<<65>>".contains("<<" + MODELO_NOTA + ">>"))
            armazenaErros("NF id=" + nfId + ", código do modelo do documento fiscal inválido." + " (" + MODELO_NOTA + ")");

        //Série do Documento Fiscal
        String nfNumSerie = rst.getString("NFSerieNota");
        if(nfNumSerie == null)
            nfNumSerie = "1";
        // For emission type 3 the series is moved into the 900 range, so "1" becomes "901". A
        // series that already starts with 9 is kept. A non-numeric series makes Integer.valueOf
        // throw NumberFormatException.
        if (getTipoEmissao().equals("3") && !nfNumSerie.startsWith("9"))
            nfNumSerie = String.valueOf(900 + Integer.valueOf(nfNumSerie));
        ide.setSerie(nfNumSerie);
        if (ide.getSerie() == null)
            armazenaErros("NF id=" + nfId + ", série do documento fiscal não informada.");

        //Número do Documento Fiscal
        String numNota = rst.getString("NFNumNota");
        // The placeholder number is used only when preencheCampos is set. Otherwise a missing
        // number is reported.
        if ((numNota == null || numNota.isEmpty()) && preencheCampos)
            numNota = "999999999";
        if (numNota != null && !numNota.isEmpty())
            ide.setNNF(numNota);
        if (ide.getNNF() == null)
            armazenaErros("NF id=" + nfId + ", número do documento fiscal não informado.");

        //Data e hora de emissão do Documento Fiscal
        Date dataEmissao = rst.getTimestamp("NFDataEmissao");
        // Falls back to the current time only when preencheCampos is set.
        if (dataEmissao == null && preencheCampos)
            dataEmissao = new Date();
        if(dataEmissao != null)
            ide.setDhEmi(Uteis.dateFormate(dataEmissao, "yyyy-MM-dd'T'HH:mm:ssXXX"));
        if (ide.getDhEmi() == null) {
            armazenaErros("NF id=" + nfId + ", data de emissão não informada.");
        }

        //Data e hora da Saída ou da Entrada da Mercadoria
        // somente para notas de modelo 55
        Date dataSaiEnt = rst.getTimestamp("NFDataEntrega");
        if(dataSaiEnt != null && "55".contains(MODELO_NOTA)) {
            ide.setDhSaiEnt(Uteis.dateFormate(dataSaiEnt,"yyyy-MM-dd'T'HH:mm:ssXXX"));
        }

        //Tipo de Operação
        String tpNF = rst.getString("NFTipoNF");
        if(tpNF != null && !tpNF.isEmpty()){
            // E maps to 0 (entry) and S maps to 1 (exit). Any other non-empty value is passed
            // through unchanged.
            if(tpNF.compareToIgnoreCase("E") == 0)
                tpNF = "0";
            else if(tpNF.compareToIgnoreCase("S") == 0)
                tpNF = "1";
            ide.setTpNF(tpNF);
        }
        if(ide.getTpNF() == null)
            armazenaErros("NF id=" + nfId + ", tipo (Entrada/Saída) de documento fiscal não informado.");

        //Identificador de local de destino da operação
        identDestino = rst.getString("NFIdentDestino");
        // The value is set before validation, so an invalid code still ends up in ide.
        ide.setIdDest(identDestino);
        if(ide.getIdDest() == null) {
            armazenaErros("NF id=" + nfId + ", Identificador de local de destino da operação não informado." +
                    " (1=Operação Interna, 2=Operação Interestadual, 3=Operação com Exterior)");
        } else if(!"<<1>>,<<2>>,<<3>>".contains("<<" + identDestino + ">>")) {
            armazenaErros("NF id=" + nfId + ", Identificador de local de destino da operação inválido." +
                    " (" + identDestino + ", são válidos 1=Operação Interna, 2=Operação Interestadual, 3=Operação com Exterior)");
        }

        //Código do Município de Ocorrência do Fato Gerador
        String cMunFG = rst.getString("NFFiCodIBGECidade");
        if (cMunFG != null && !cMunFG.isEmpty())
            ide.setCMunFG(cMunFG);
        if (ide.getCMunFG() == null)
            armazenaErros("NF id=" + nfId + ", código do município de ocorrência do fato gerador não informado. (icms)");

        //Chave de acesso do Documento Fiscal
        if (campoExiste("NFsReferenciadas", "NFsRefChNfReferenciada"))
            nomeCampoChaveAcessoNF = "ISNULL(NFsRefChNfReferenciada, NFchNFe) NFchNFe";
        else
            nomeCampoChaveAcessoNF = "NFchNFe";
        ResultSet rstTemp = null;
        // When the NFsRefChNfReferenciada column exists, the stored referenced key takes
        // precedence over the referenced note's own NFchNFe through ISNULL.
        String query = "SELECT NF_ID, " + nomeCampoChaveAcessoNF +",\n" +
                "\t    NFUF, NFCNPJCPF, NFNumNota, NFDataEmissao, NFsReferenciada TpNFReferenciada, NFModeloNota, NFnECF, NFSerieNota \n" +
                "  FROM NFs WITH(NOLOCK) \n" +
                "    LEFT JOIN NFsReferenciadas WITH(NOLOCK) ON NF_ID=NFsRefNFReferenciadaID \n" +
                "  WHERE NFsRefNFID=" + nfId + " \n";
        rstTemp = openRecordset(query, null);
        // Each row becomes one NFref. It is added only while no error has been stored, counting
        // errors from earlier fields and earlier rows too.
        while(rstTemp.next()){
            TNFe.InfNFe.Ide.NFref nfRef = new TNFe.InfNFe.Ide.NFref();
            //Tipo da NF referenciada
            String tpNFReferenciada = rstTemp.getString("TpNFReferenciada");
            if(tpNFReferenciada != null && "<<0>>,<<1>>,<<3>>".contains("<<" + tpNFReferenciada + ">>")){
                if(tpNFReferenciada.equals("0")) {
                    String refNFe = rstTemp.getString("NFchNFe");
                    if (refNFe != null && !refNFe.isEmpty())
                        nfRef.setRefNFe(refNFe);
                    if(nfRef.getRefNFe() == null)
                        armazenaErros("NF id=" + nfId + ", chave de acesso não informada. (nota referenciada)");
                }else if(tpNFReferenciada.equals("1")) {
                    TNFe.InfNFe.Ide.NFref.RefNF refNF = new TNFe.InfNFe.Ide.NFref.RefNF();
                    //Código da UF do emitente
                    String uf = rstTemp.getString("NFUF");
                    if(uf != null && !uf.isEmpty())
                        refNF.setCUF(getCodigoUF(uf));
                    if(refNF.getCUF() == null)
                        armazenaErros("NF id=" + nfId + ", uf não informada. (nota referenciada)");
                    //Ano e Mês de emissão da NF-e
                    Date dtEmissao = rstTemp.getDate("NFDataEmissao");
                    if(dtEmissao != null){
                        // Year and month as four digits, for example a date in March 2021 gives
                        // "2103".
                        String aamm = Uteis.dateFormate(dtEmissao,"yyMM");
                        refNF.setAAMM(aamm);
                    }
                    if(refNF.getAAMM() == null)
                        armazenaErros("NF id=" + nfId + ", data de emissão não informada. (nota referenciada)");
                    //CNPJ do emitente
                    String cnpj = rstTemp.getString("NFCNPJCPF");
                    if (cnpj != null && !cnpj.isEmpty()) {
                        // Keeps only the digits of the CNPJ. If nothing is left, the CNPJ stays
                        // unset and is reported.
                        cnpj = Uteis.soNumeros(cnpj);
                        if(!cnpj.isEmpty())
                            refNF.setCNPJ(cnpj);
                    }
                    if(refNF.getCNPJ() == null)
                        armazenaErros("NF id=" + nfId + ", cnpj não informado. (nota referenciada)");
                    //Modelo do documento fiscal
                    String modeloNF = rstTemp.getString("NFModeloNota");
                    // Any model other than 01 or 02, including a missing one, is forced to "01".
                    if(modeloNF == null || modeloNF.isEmpty() || !"<01>,<02>".contains("<"+modeloNF+">"))
                        modeloNF = "01";
                    refNF.setMod(modeloNF);
                    //Serie do documento fiscal
                    String serieNF = rstTemp.getString("NFSerieNota");
                    // A missing series defaults to "0".
                    if(serieNF == null || serieNF.isEmpty())
                        serieNF = "0";
                    refNF.setSerie(serieNF);
                    //Número do Documento Fiscal referenciado
                    String nNF = rstTemp.getString("NFNumNota");
                    if (nNF != null && !nNF.isEmpty()){
                        // Strips leading zeros, so "000123" becomes "123". An all-zero number
                        // becomes an empty string, which is still set.
                        pattern = Pattern.compile("^0*");  // remove zeros a esquerda
                        matcherNNF = pattern.matcher(nNF);
                        if(matcherNNF.find())
                            nNF = matcherNNF.replaceAll(Matcher.quoteReplacement(""));
                        refNF.setNNF(nNF);
                    }
                    if(refNF.getNNF() == null)
                        armazenaErros("NF id=" + nfId + ", número da nota não informado. (nota referenciada)");
                    // The paper-note reference is attached only if no error has been stored so
                    // far.
                    if(!erroArmazenado)
                        nfRef.setRefNF(refNF);
                } else if(tpNFReferenciada.equals("3")) {
                    TNFe.InfNFe.Ide.NFref.RefECF refECF = new TNFe.InfNFe.Ide.NFref.RefECF();
                    String modCupom = rstTemp.getString("NFModeloNota");
                    // For referenced receipts, the model, ECF number and COO are copied as stored,
                    // with no format change.
                    if (modCupom != null && !modCupom.isEmpty())
                        refECF.setMod(modCupom);
                    if (refECF.getMod() == null)
                        armazenaErros("NF id=" + nfId + ", modelo do documento fiscal não informado. (cupom referenciado)");

                    String nECF = rstTemp.getString("NFnECF");
                    if (nECF != null && !nECF.isEmpty())
                        refECF.setNECF(nECF);
                    if (refECF.getNECF() == null)
                        armazenaErros("NF id=" + nfId + ", número do ECF não informado. (cupom referenciado)");

                    String nCOO = rstTemp.getString("NFNumNota");
                    if (nCOO != null && !nCOO.isEmpty()) {
                        refECF.setNCOO(nCOO);
                    }
                    if (refECF.getNCOO() == null)
                        armazenaErros("NF id=" + nfId + ", número do cupom não informado. (cupom referenciado)");

                    if (!erroArmazenado) {
                        nfRef.setRefECF(refECF);
                    }
                }
            } else {
                // Missing or unrecognised reference types are reported, and that row's NFref is
                // then skipped through the error flag.
                armazenaErros("NF id=" + nfId + ", tipo NF referenciada inválido ou não informado. (nota referenciada)");
            }
            if (!erroArmazenado) {
                ide.getNFref().add(nfRef);
            }
        }
        closeResultSet(rstTemp);

        //Tipo de impressão do DANFE
        String tpImp = getTipoImpressao();
        // An invalid print type is critical. It sets erroCritico and returns at once, skipping
        // every later check.
        if(tpImp != null && "<<0>>,<<1>>,<<2>>,<<3>>,<<4>>,<<5>>".contains("<<" + tpImp + ">>")){
            ide.setTpImp(tpImp);
        } else {
            erroCritico = true;
            armazenaErros("NF id=" + nfId + ", formato de impressão do DANFE inválido.");
            return null;
        }

        //forma de emissão da NFe
        String tpEmissao = getTipoEmissao();
        // Model 65 accepts only emission types 1, 5 and 9 on top of the general list. This check and
        // the next can both store the same message.
        if (tpEmissao == null || !"<<1>>,<<2>>,<<3>>,<<4>>,<<5>>,<<6>>,<<7>>,<<9>>".contains("<<" + tpEmissao + ">>")
                || ((ide.getMod()!=null && ide.getMod().contains("65")) && !"<<1>>,<<5>>,<<9>>".contains("<<" + tpEmissao + ">>"))){
            armazenaErros("NF id=" + nfId + ", código da forma de emissão da NFe inválido.");
        }

        //tipo de emissão da NFe
        ide.setTpEmis(tpEmissao);
        if (ide.getTpEmis() == null || !"<<1>>,<<2>>,<<3>>,<<4>>,<<5>>,<<6>>,<<7>>,<<9>>".contains("<<" + tpEmissao + ">>")){
            armazenaErros("NF id=" + nfId + ", código da forma de emissão da NFe inválido.");
        }

        //Identificador da NFe e o Dígito Verificador da chave de acesso
        String chNFe = montaChaveNFe(rst);
        if (chNFe == null) {
            armazenaErros("NF id=" + nfId + ", código da chave de acesso, da NFe, inválido");
        } else {
            // The Id is "NFe" followed by the key, so a 44-character key gives the required length
            // of 47.
            chNFe = "NFe" + chNFe;
            infNFe.setId(chNFe);
            if(infNFe.getId().length() != 47)
                armazenaErros("NF id=" + nfId + ", campo identificador da assinatura, da NFe, inválido.");

            // Keeps only the last character of the Id, which is the key's check digit.
            ide.setCDV(Uteis.texto2NFe(chNFe, 1, Uteis.TipoTruncaFrase.ESQUERDA));
            if(ide.getCDV() == null)
                armazenaErros("NF id=" + nfId + ", dígito verificador da chave de acesso da NFe inválido.");
        }

        //Identificação do Ambiente
        String identAmbiente = getAmbiente();
        ide.setTpAmb(identAmbiente);
        // A missing environment is critical. It returns without storing any message.
        if (ide.getTpAmb() == null) {
            erroCritico = true;
            return null;
        }

        //Finalidade de emissão da NF-e
        String finNFe = rst.getString("NFFinalidade");// 1 – NF-e normal; 2 – NF-e complementar; 3 – NF-e de ajuste; 4 – Devolução/Retorno.
        if (finNFe == null || !"<<1>>,<<2>>,<<3>>,<<4>>".contains("<<" + finNFe + ">>"))
            armazenaErros("NF id=" + nfId + ", código da finalidade de emissão, inválido. (NFe)");
        // The finality is recorded and set even when it failed validation above.
        setFinalidade(finNFe);
        ide.setFinNFe(finNFe);

        //Indica operação com Consumidor final
        String indFinal = rst.getString("NFCodConsumidorFinal");// 0=Normal; 1=Consumidor final;
        if(indFinal == null || !"<<0>>,<<1>>".contains("<<" + indFinal + ">>"))
            armazenaErros("NF id=" + nfId + ", código da operação com consumidor final, inválido. (NFe)");
        ide.setIndFinal(indFinal);

        //Indicador de presença do comprador no estabelecimento comercial (0=Não se aplica (ex: NF-e emissa para finalidade de devolução));
        //1=Operação presencial; 2=Operação NÃO presencial pela Internet; 3=Operação NÃO presencial Teleatendimento
        //4=NFC-e em operação com entrega a domicílio; 9=Operação NÃO presencial, outros
        if("<<0>>,<<1>>,<<2>>,<<3>>,<<4>><<5>>,<<9>>".contains("<<" + INDICADOR_PRESENCA_COMPRADOR + ">>")){
            // The indicator is set only when it is in the accepted list. Otherwise an invalid-code
            // error is stored.
            ide.setIndPres(INDICADOR_PRESENCA_COMPRADOR);
            if (ide.getIndPres() == null) {
                armazenaErros("NF id=" + nfId + ", código indicador de presença do comprador, não informado. (NFe)");
            }
        } else {
            armazenaErros("NF id=" + nfId + ", código indicador de presença do comprador, inválido. (NFe)");
        }

        //Indicador de intermediador/marketplace (0=Operação sem intermediador (em site ou plataforma própria));
        //1=Operação em site ou plataforma de terceiros (intermediadores/marketplace))
        if("<<0>>,<<1>>".contains("<<" + INDICADOR_INTERMEDIADOR + ">>")){
            // An intermediary value outside 0 or 1 is silently left unset. It is reported only
            // under the rule below.
            ide.setIndIntermed(INDICADOR_INTERMEDIADOR);
        }

        //Indicador de intermediador obrigatório nas operações não presenciais
        if("<<2>>,<<3>>,<<4>>,<<9>>".contains("<<" + INDICADOR_PRESENCA_COMPRADOR + ">>")){
            // The intermediary is required for non-presential operations only while
            // Uteis.dataVigente is true for that date.
            if (ide.getIndIntermed() == null && Uteis.dataVigente("04/04/2022", null)) {
                armazenaErros("NF id=" + nfId + ", tipo de intermediador, não informado. (NFe)");
            }
        }

        //Processo de emissão
        ide.setProcEmi("0");// 0 – emissão de NF-e com aplicativo do contribuinte;

        //Identificador da versão do processo de emissão (informar a versão do aplicativo emissor de NF-e)
        ide.setVerProc(getVersaoSistema());
        // A missing system version returns null without storing a message.
        if (ide.getVerProc() == null) {
            return null;
        }

        // Any emission type other than normal (1) must carry the contingency date and time and a
        // justification.
        if(!tpEmissao.equals("1")) {
            //Data e hora da entrada em contingência
            ide.setDhCont(getDataHoraEntradaContingencia());
            if (ide.getDhCont() == null) {
                armazenaErros("NF id=" + nfId + ", faltou informar a data e a hora da entrada em contingência. (NFe)");
            }

            //Justificativa da entrada em contingência
            ide.setXJust(getJustificativaEntradaContingencia());
            if (ide.getXJust() == null) {
                armazenaErros("NF id=" + nfId + ", faltou informar a justificativa da entrada em contingência. (NFe)");
            }
        }

        // erroArmazenado is a static flag and is not reset here, so an error stored before this
        // call also makes the method return null.
        if(erroArmazenado)
            return null;

        return ide;
    }

// Builds the issuer and recipient data of an electronic invoice from a database row,
// including their addresses, and records validation errors along the way.
    /**
     * Builds the issuer group from the current row. Every missing or malformed field is recorded
     * through armazenaErros rather than stopping early, so one pass reports all problems. It
     * returns null once any error is stored.
     */
    private static TNFe.InfNFe.Emit getEmit(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Emit emit = new TNFe.InfNFe.Emit();
        String cnpj_cpf;

        //informa o cnpj/cpf
        cnpj_cpf = Uteis.soNumeros(rst.getString("NFFiCNPJ"));
        // wasNull refers to the last column read, which is NFFiCNPJ. A null document therefore
        // skips the length checks and falls through to the "not informed" message below.
        if (!rst.wasNull()) {
            // Only the digit count separates CNPJ from CPF. For example, "12.345.678/0001-90"
            // reduces to 14 digits and goes to CNPJ, and "123.456.789-01" reduces to 11 digits and
            // goes to CPF.
            if (cnpj_cpf.length() == 14)
                emit.setCNPJ(cnpj_cpf);
            else if (cnpj_cpf.length() == 11)
                emit.setCPF(cnpj_cpf);
            else
                armazenaErros("NFe id="+nfId+" documento: "+cnpj_cpf+" inválido, deve ser informado com 14 dígitos para cnpj e 11 dígitos para cpf. (emitente)");
        }
        // This also fires after a wrong-length document, so such a row gets two messages.
        if (emit.getCNPJ() == null && emit.getCPF() == null) {
            armazenaErros("NFe id="+nfId+" documento cnpj/cpf não informado. (emitente)");
        }

        //informa o nome/razão social
        String xNome;
        xNome = rst.getString("NFFiRazSocial");
        if (xNome != null) {
            xNome = Uteis.texto2NFe(xNome, 60);
            if (!xNome.isEmpty())
                emit.setXNome(xNome);
        }
        if (emit.getXNome() == null) {
            armazenaErros("NFe id="+nfId+" nome/razão social não informado. (emitente)");
        }

        //informa o endereço
        TEnderEmi endereco = getEmitEndereco(rst);
        if (endereco != null)
            emit.setEnderEmit(endereco);

        //informa o IE (isento/isenta é mantido como informado)
        String ie = rst.getString("NFFiIE");
        if (ie != null) {
            // "isento" and "isenta", in any letter case, are kept verbatim. Any other value is
            // reduced to digits and limited to 14 characters.
            if ((ie.compareToIgnoreCase("isento") != 0) && (ie.compareToIgnoreCase("isenta") != 0))
                ie = Uteis.texto2NFe(Uteis.soNumeros(ie), 14);
            if (!ie.isEmpty())
                emit.setIE(ie);
        }
        if (emit.getIE() == null) {
            //Armazena mas não retorna null ainda.
            armazenaErros("NF id=" + nfId + ", inscrição estadual não informada.");
        }

        //informa o IE do substituto tributário
        String ieST;
        ieST = rst.getString("NFInsEstSubstituto");
        if (ieST != null) {
            ieST = Uteis.texto2NFe(Uteis.soNumeros(ieST), 14);
            if (!ieST.isEmpty())
                emit.setIEST(ieST);
        }

        //informa a IM
        String im = rst.getString("NFFiIM");
        if (im != null)
            if (!im.isEmpty())
                emit.setIM(im);

        //informa o CNAE
        String cnae = rst.getString("NFFiCNAE");
        if (cnae != null)
            if (!cnae.isEmpty())
                emit.setCNAE(cnae);

        //informa o CRT
        String crt = getTipoRegimeTributario(false);
        if (crt != null) {
            crt = Uteis.soNumeros(crt);
            if (!crt.isEmpty())
                emit.setCRT(crt);
        }
        // Only the codes 1, 2 and 3 are accepted. When getCRT() is null the check short-circuits,
        // so crt is never compared while null.
        if (emit.getCRT() == null || (crt.compareTo("1") != 0 && crt.compareTo("2") != 0 && crt.compareTo("3") != 0)) {
            armazenaErros("NF id="+nfId+", código de regime tributário inválido. (emitente)");
        }

        // erroArmazenado is read as it stands and is not reset here. An error stored earlier in
        // the same run, including one from getEmitEndereco, also makes this return null.
        if (erroArmazenado)
            return null;
        else
            return emit;
    }

    /**
     * Builds the issuer address and appends each accepted part to enderecoEmitente in a fixed
     * order: street, number, complement, district, city code, city name, UF. CEP, country and
     * phone are validated but never appended.
     */
    private static TEnderEmi getEmitEndereco(ResultSet rst) throws SQLException {
        TEnderEmi endereco = new TEnderEmi();
        String xEndereco;

        //informa o(s) logradouro(s)
        xEndereco = rst.getString("NFFiLogradouro");
        if (xEndereco != null) {
            xEndereco = Uteis.texto2NFe(xEndereco, 60);
            if (!xEndereco.isEmpty())
                endereco.setXLgr(xEndereco);
        }
        // enderecoEmitente is assigned here rather than appended, so the street starts the
        // concatenation.
        if (endereco.getXLgr() == null)
            armazenaErros("NF id="+nfId+", logradouro não informado. (endereço do emitente)");
        else
            enderecoEmitente = endereco.getXLgr();

        //informa o número
        String xNro;
        xNro = rst.getString("NFFiNumero");
        if (xNro != null) {
            xNro = Uteis.texto2NFe(xNro, 14);
            if (!xNro.isEmpty())
                endereco.setNro(xNro);
        }
        if (endereco.getNro() == null)
            armazenaErros("NF id="+nfId+", número não informado. (endereço do emitente)");
        else
            enderecoEmitente += endereco.getNro();

        //informa o complemento
        String xCpl;
        xCpl = rst.getString("NFFiComplemento");
        if (xCpl != null) {
            xCpl = Uteis.texto2NFe(xCpl, 60);
            if (!xCpl.isEmpty())
                endereco.setXCpl(xCpl);
        }
        if (endereco.getXCpl() != null)
            enderecoEmitente += endereco.getXCpl();

        //informa o bairro
        String xBairro;
        xBairro = rst.getString("NFFiBairro");
        if (xBairro != null) {
            xBairro = Uteis.texto2NFe(xBairro, 60);
            if (!xBairro.isEmpty())
                endereco.setXBairro(xBairro);
        }
        if (endereco.getXBairro() == null)
            armazenaErros("NF id="+nfId+", bairro não informado. (endereço do emitente)");
        else
            enderecoEmitente += endereco.getXBairro();

        //informa o código do município
        String codMun;
        codMun = rst.getString("NFFiCodIBGECidade");
        if (codMun != null) {
            if (!codMun.isEmpty())
                endereco.setCMun(codMun);
        }
        if (endereco.getCMun() == null)
            armazenaErros("NF id="+nfId+", código IBGE, do município, não informado. (endereço do emitente)");
        else
            enderecoEmitente += endereco.getCMun();

        //informa o nome do município
        String xMun;
        xMun = rst.getString("NFFiCidade");
        if (xMun != null) {
            xMun = Uteis.texto2NFe(xMun, 60);
            if (!xMun.isEmpty())
                endereco.setXMun(xMun);
        }
        if (endereco.getXMun() == null)
            armazenaErros("NF id="+nfId+", nome do município não informado. (endereço do emitente)");
        else
            enderecoEmitente += endereco.getXMun();

        //informa a UF
        String uf;
        uf = rst.getString("NFFiUF");
        if (uf != null) {
            if (!uf.isEmpty())
                endereco.setUF(getTUfEmi(uf, "endereço do emitente"));
        }
        // The error applies only when no UF text was given. A non-empty UF that getTUfEmi does not
        // map still takes the append branch.
        if (endereco.getUF() == null && (uf == null || uf.isEmpty()))
            armazenaErros("NF id="+nfId+", sigla da uf não informada. (endereço do emitente)");
        else
            enderecoEmitente += endereco.getUF();

        //informa o CEP
        String cep;
        cep = rst.getString("NFFiCep");
        if (cep != null) {
            cep = Uteis.texto2NFe(Uteis.soNumeros(cep), 8);
            if (!cep.isEmpty())
                endereco.setCEP(cep);
        }

        //informa o código do país
        String cPais;
        cPais = rst.getString("NFFiCPais");
        if (cPais != null) {
            if (!cPais.isEmpty())
                endereco.setCPais(cPais);
        }

        //informa o nome do país
        String xPais;
        xPais = rst.getString("NFFiPais");
        if (xPais != null) {
            xPais = Uteis.texto2NFe(xPais, 60);
            if (!xPais.isEmpty())
                endereco.setXPais(xPais);
        }

        //informa o telefone
        String xFone;
        xFone = rst.getString("NFFiFone");
        if (xFone != null) {
            // Only digits are kept, and the phone is cut to 14 characters using the ESQUERDA mode,
            // unlike the other fields.
            xFone = Uteis.texto2NFe(Uteis.soNumeros(xFone), 14, Uteis.TipoTruncaFrase.ESQUERDA);
            if (!xFone.isEmpty())
                endereco.setFone(xFone);
        }

        if (erroArmazenado)
            return null;
        else
            return endereco;
    }

    /**
     * Builds the recipient group. The NFIdentDestino value decides between a CNPJ/CPF and a
     * foreign document.
     */
    private static TNFe.InfNFe.Dest getDest(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Dest dest = new TNFe.InfNFe.Dest();
        String cnpj_cpf, isuf, email;

        //Analisa se deverá preencher o grupo dest
        String identDestino = rst.getString("NFIdentDestino");
        // Any indicator that contains "3" is treated as foreign, and the CNPJ/CPF block is
        // skipped. A null indicator fills neither group.
        if ((identDestino != null) && (!identDestino.contains("3"))) {
            //informa o cnpj/cpf
            cnpj_cpf = rst.getString("NFCNPJCPF");
            if (cnpj_cpf != null) {
                cnpj_cpf = Uteis.soNumeros(cnpj_cpf);
                if (!cnpj_cpf.isEmpty()) {
                    if (cnpj_cpf.length() == 14)
                        dest.setCNPJ(cnpj_cpf);
                    else if (cnpj_cpf.length() == 11)
                        dest.setCPF(cnpj_cpf);
                    else
                        armazenaErros("NFe id="+nfId+" documento: "+cnpj_cpf+" inválido, deve ser informado com 14 dígitos para cnpj e 11 dígitos para cpf. (destinatário)");
                }
            }
            // A document with digits but the wrong length has already been reported above. This
            // message is only for an absent or digit-less document.
            if (dest.getCNPJ() == null && dest.getCPF() == null && (cnpj_cpf == null || cnpj_cpf.isEmpty()))
                armazenaErros("NFe id="+nfId+" documento cnpj/cpf não informado. (destinatário)");
        }

        //Analisa se deverá preencher o grupo idEstrangeiro
        if ((identDestino != null) && (identDestino.contains("3"))) {
            //informa o número do documento no país do Estrangeiro
            String idEstrangeiro = rst.getString("NFNrDocDoEstrangeiro");
            // A null foreign document becomes an empty string, so the idEstrangeiro element is
            // still set.
            if (idEstrangeiro == null)
                idEstrangeiro = "";
            dest.setIdEstrangeiro(idEstrangeiro);
        }

        //informa o nome/razão social
        String xNome;
        xNome = rst.getString("NFRazSocial");
        if (xNome != null) {
            xNome = Uteis.texto2NFe(xNome, 60);
            if (!xNome.isEmpty()) {
                //Alimenta campo indicador/texto quando Ambiente for Homologação
                String tpAmb = getAmbiente();
                // In ambiente "2" the real name is replaced by the fixed homologation text. This
                // happens only when the row has a non-empty name. The local tpAmb hides the static
                // field of the same name.
                if (tpAmb != null && tpAmb.equals("2"))
                    dest.setXNome("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
                else
                    dest.setXNome(xNome);
            }
        }
        if (dest.getXNome() == null)
            armazenaErros("NF id="+nfId+", nome/razão social não informada. (destinatário)", true);

        //informa o endereço do destinatário
        TEndereco endereco = getDestEndereco(rst);
        if (endereco != null)
            dest.setEnderDest(endereco);

        //informa o tipo de contribuinte IE com o destinatário
        String indIEDest;
        indIEDest = rst.getString("NFNFeIndIEDest");
        // The indicator is stored exactly as read, without trimming or validation. Only null
        // counts as missing.
        dest.setIndIEDest(indIEDest);
        if (dest.getIndIEDest() == null)
            armazenaErros("NF id="+nfId+", Indicador da IE do Destinatário(Tipo de Contribuinte) não informado. (destinatário)");

        //informa a IE do destinatário
        if ((dest.getIndIEDest() != null) && ("<1><9>".contains("<"+dest.getIndIEDest()+">")) && ((identDestino != null) && (!identDestino.contains("3"))) && (!("<<65>>".contains("<<"+MODELO_NOTA+">>")))) {
            String ie = rst.getString("NFIERG");
            if (ie != null) {
                // Exempt markers become empty and so leave IE unset. Other values are reduced to
                // digits and limited to 14 characters.
                if ((ie.compareToIgnoreCase("isento") == 0) || (ie.compareToIgnoreCase("isenta") == 0))
                    ie = "";
                else
                    ie = Uteis.texto2NFe(Uteis.soNumeros(ie), 14);
            } else
                ie = "";
            if (!ie.isEmpty()) {
                dest.setIE(ie);
            }
        }
        // Indicator 2 together with a non-exempt IE is reported as a conflict.
        if (dest.getIndIEDest() != null && ("<2>".contains("<"+dest.getIndIEDest()+">")) && dest.getIE() != null) {
            if ((dest.getIE().compareToIgnoreCase("isento") != 0) && (dest.getIE().compareToIgnoreCase("isenta") != 0))
                armazenaErros("NF id="+nfId+", informado IE e contribuinte isento. (destinatário)");
        }

        //informa a inscrição na SUFRAMA
        isuf = rst.getString("NFCodSuframa");
        if (isuf != null) {
            isuf = Uteis.texto2NFe(isuf, 9);
            if (!isuf.isEmpty())
                dest.setISUF(isuf);
        }

        //informa o e-mail de envio da NFe para o destinatário
        email = rst.getString("NFEmail");
        if (email != null) {
            email = Uteis.texto2NFe(email, 60);
            if (!email.isEmpty())
                dest.setEmail(email);
        }

        // As in getEmit, any stored error from this run makes this return null, including errors
        // raised in getDestEndereco.
        if (erroArmazenado)
            return null;
        else
            return dest;
    }

    /**
     * Builds the recipient address and appends its parts to enderecoDestinatario in the same order
     * as the issuer address.
     */
    private static TEndereco getDestEndereco(ResultSet rst) throws SQLException {
        // This reset makes the later += calls start from empty, even when the street is missing.
        enderecoDestinatario = "";
        TEndereco endereco = new TEndereco();
        String xEndereco;

        //informa o(s) logradouro(s)
        xEndereco = rst.getString("NFLogradouro");
        if (xEndereco != null) {
            xEndereco = Uteis.texto2NFe(xEndereco, 60);
            if (!xEndereco.isEmpty())
                endereco.setXLgr(xEndereco);
        }
        if (endereco.getXLgr() == null)
            armazenaErros("NF id="+nfId+", logradouro não informado. (endereço do destinatário)", true);
        else
            enderecoDestinatario = endereco.getXLgr();

        //informa o número
        String xNro;
        xNro = rst.getString("NFNumero");
        if (xNro != null) {
            // The recipient number allows up to 60 characters. The issuer number allows 14.
            xNro = Uteis.texto2NFe(xNro, 60);
            if (!xNro.isEmpty())
                endereco.setNro(xNro);
        }
        if (endereco.getNro() == null)
            armazenaErros("NF id="+nfId+", número não informado. (endereço do destinatário)", true);
        else
            enderecoDestinatario += endereco.getNro();

        //informa o complemento
        String xCpl;
        xCpl = rst.getString("NFComplemento");
        if (xCpl != null) {
            xCpl = Uteis.texto2NFe(xCpl, 60);
            if (!xCpl.isEmpty())
                endereco.setXCpl(xCpl);
        }
        if (endereco.getXCpl() != null)
            enderecoDestinatario += endereco.getXCpl();

        //informa o bairro
        String xBairro;
        xBairro = rst.getString("NFBairro");
        if (xBairro != null) {
            xBairro = Uteis.texto2NFe(xBairro, 60);
            if (!xBairro.isEmpty())
                endereco.setXBairro(xBairro);
        }
        if (endereco.getXBairro() == null)
            armazenaErros("NF id="+nfId+", bairro não informado. (endereço do destinatário)", true);
        else
            enderecoDestinatario += endereco.getXBairro();

        //informa o código do município
        String codMun;
        codMun = rst.getString("NFCodIBGECidade");
        if (codMun != null) {
            if (!codMun.isEmpty())
                endereco.setCMun(codMun);
        }
        if (endereco.getCMun() == null)
            armazenaErros("NF id="+nfId+", código (IBGE) do município não informado. (endereço do destinatário)", true);
        else
            enderecoDestinatario += endereco.getCMun();

        //informa o nome do município
        String xMun;
        xMun = rst.getString("NFCidade");
        if (xMun != null) {
            xMun = Uteis.texto2NFe(xMun, 60);
            if (!xMun.isEmpty())
                endereco.setXMun(xMun);
        }
        if (endereco.getXMun() == null)
            armazenaErros("NF id="+nfId+", nome do município não informado. (endereço do destinatário)", true);
        else
            enderecoDestinatario += endereco.getXMun();

        //informa a UF
        String uf;
        uf = rst.getString("NFUF");
        if (uf != null) {
            if (!uf.isEmpty())
                endereco.setUF(getTUf(uf, "endereço do destinatário"));
        }
        // As with the issuer, an unmapped but non-empty UF skips the error and is appended.
        if (endereco.getUF() == null && (uf == null || uf.isEmpty()))
            armazenaErros("NF id="+nfId+", sigla da uf não informada. (endereço do destinatário)", true);
        else
            enderecoDestinatario += endereco.getUF();

        // This runs even when uf is null or empty, so the stored recipient UF always reflects this
        // row.
        setUfDestinatario(uf);

        //informa o CEP
        String cep;
        cep = rst.getString("NFCep");
        if (cep != null) {
            cep = Uteis.texto2NFe(Uteis.soNumeros(cep), 8);
            if (!cep.isEmpty())
                endereco.setCEP(cep);
        }

        //informa o código do país
        String cPais;
        cPais = rst.getString("NFCPais");
        if (cPais != null) {
            if (!cPais.isEmpty())
                endereco.setCPais(cPais);
        }

        //informa o nome do país
        String xPais;
        xPais = rst.getString("NFPais");
        if (xPais != null) {
            xPais = Uteis.texto2NFe(xPais, 60);
            if (!xPais.isEmpty())
                endereco.setXPais(xPais);
        }

        //informa o telefone
        String xFone;
        xFone = rst.getString("NFFone");
        if (xFone != null) {
            xFone = Uteis.texto2NFe(Uteis.soNumeros(xFone), 14, Uteis.TipoTruncaFrase.ESQUERDA);
            if (!xFone.isEmpty())
                endereco.setFone(xFone);
        }

        if (erroArmazenado)
            return null;
        else
            return endereco;
    }

  /**
   * Builds the pickup location (retirada) from the NFFiDep* columns of the current row. Each field
   * is normalized and only set when non-empty; absent fields become queued messages that are
   * stored only if the location differs from the issuer address.
   */
  private static TLocal getLocalRetirada(ResultSet rst) throws SQLException {
    TLocal local = new TLocal();
    String endereco;
    String cnpj_cpf;
    String xLgr;
    String nro;
    String xBairro;
    String cMun;
    String xMun;
    String uf;
    ArrayList<String> errosAux = new ArrayList<String>();
    //documento
    cnpj_cpf = rst.getString("NFFiDepCNPJ");
    if (cnpj_cpf != null) {
      cnpj_cpf = Uteis.soNumeros(cnpj_cpf);
      if (!cnpj_cpf.isEmpty()) {
        if (cnpj_cpf.length() == 14) {
          local.setCNPJ(cnpj_cpf);
        }
        else if (cnpj_cpf.length() == 11) {
          local.setCPF(cnpj_cpf);
        }
        else {
          errosAux.add("NFe id=" + nfId + " documento: " + cnpj_cpf + 
              " inválido, deve ser informado com 14 dígitos para cnpj ou 11 dígitos para cpf. (endereço do local de retirada)");
        }
      }
    }
    if (local.getCNPJ() == null && local.getCPF() == null) {
      errosAux.add("NFe id=" + nfId + " documento cnpj/cpf não informado. (endereço do local de retirada)");
    }
    
    endereco = "";
    
    //nome/logradouro
    xLgr = rst.getString("NFFiDepLogradouro");
    if (xLgr != null) {
      xLgr = Uteis.texto2NFe(xLgr, 60);
      if (!xLgr.isEmpty()) {
        local.setXLgr(xLgr);
      }
    }
    if (local.getXLgr() == null) {
      errosAux.add("logradouro não informado. (endereço do local de retirada)");
    }
    else
      endereco = local.getXLgr();
    
    //número
    nro = rst.getString("NFFiDepNumero");
    if (nro != null) {
      nro = Uteis.texto2NFe(nro, 60);
      if (!nro.isEmpty()) {
        local.setNro(nro);
      }
    }
    if (local.getNro() == null) {
      errosAux.add("número não informado. (endereço do local de retirada)");
    }
    else
      endereco += local.getNro();
    
    //bairro
    xBairro = rst.getString("NFFiDepBairro");
    if (xBairro != null) {
      xBairro = Uteis.texto2NFe(xBairro, 60);
      if (!xBairro.isEmpty()) {
        local.setXBairro(xBairro);
      }
    }
    if (local.getXBairro() == null) {
      errosAux.add("bairro não informado. (endereço do local de retirada)");
    }
    else
      endereco += local.getXBairro();
    
    //cMun
    cMun = rst.getString("NFFiDepCodIBGECidade");
    if (cMun != null) {
      if (!cMun.isEmpty()) {
        local.setCMun(cMun);
      }
    }
    if (local.getCMun() == null) {
      errosAux.add("código IBGE, do município, não informado. (endereço do local de retirada)");
    }
    else
      endereco += local.getCMun();
    
    //município
    xMun = rst.getString("NFFiDepCidade");
    if (xMun != null) {
      xMun = Uteis.texto2NFe(xMun, 60);
      if (!xMun.isEmpty()) {
        local.setXMun(xMun);
      }
    }
    if (local.getXMun() == null) {
      errosAux.add("nome do município não informado. (endereço do local de retirada)");
    }
    else
      endereco += local.getXMun();
    
    //uf
    uf = rst.getString("NFFiDepUF");
    if (uf != null) {
      if (!uf.isEmpty()) {
        local.setUF(getTUf(uf, "endereço do local de retirada"));
      }
    }
    // The UF counts as informed when the raw value was non-empty even if getTUf returned null, so
    // a bad sigla does not add this message; getTUf receives the context label for its own
    // reporting.
    if (local.getUF() == null && (uf == null || uf.isEmpty())) {
      errosAux.add("sigla da uf não informada. (endereço do local de retirada)");
    }
    else
      endereco += local.getUF();
    
    //testa se o endereço do local de retirada é igual ao endereço do emitente, se não for irá montar o TLocal, caso contrário não
    if ((!endereco.isEmpty()) && (endereco.compareToIgnoreCase(enderecoEmitente) != 0)) {
      //armazena os erros encontrados
      for (String erro : errosAux) {
        armazenaErros("NF id=" + nfId + ", " + erro);
      }
      // erroArmazenado is a class-wide flag, so an error stored earlier for the same note (or any
      // not yet cleared) also makes this return null, not just the errors collected here.
      if (erroArmazenado)
        return null;
      else
        return local;
    }
    else
      return null;
    
  }

  /**
   * Mirror of getLocalRetirada for the delivery location, using the NFDep* columns and comparing
   * against enderecoDestinatario; it also reads the complemento, which is optional and never
   * produces an error.
   */
  private static TLocal getLocalEntrega(ResultSet rst) throws SQLException {
    TLocal local = new TLocal();
    String endereco;
    //documento
    String cnpj_cpf;
    //nome/logradouro
    String xLgr;
    //número
    String nro;
    //complemento
    String xCpl;
    //bairro
    String xBairro;
    //cod IBGE do município
    String cMun;
    //município
    String xMun;
    //uf
    String uf;
    //identifica o tipo de destino da operação (com "3" o cnpj fica vazio)
    String identDestino;
    ArrayList<String> errosAux = new ArrayList<String>();
    
    //identDestino
    identDestino = rst.getString("NFIdentDestino");
    // Any value containing "3" sets an empty CNPJ instead of reading the document, so the "not
    // informed" check below is satisfied because getCNPJ is non-null.
    if (identDestino != null && identDestino.contains("3")) {
        local.setCNPJ("");
    }
    else {
      //documento
      cnpj_cpf = rst.getString("NFDepCNPJ");
      if (cnpj_cpf != null) {
        cnpj_cpf = Uteis.soNumeros(cnpj_cpf);
        if (!cnpj_cpf.isEmpty()) {
          if (cnpj_cpf.length() == 14) {
            local.setCNPJ(cnpj_cpf);
          }
          else if (cnpj_cpf.length() == 11) {
            local.setCPF(cnpj_cpf);
          }
          else {
            errosAux.add("NFe id=" + nfId + " documento: " + cnpj_cpf + 
                " inválido, deve ser informado com 14 dígitos para cnpj ou 11 dígitos para cpf. (endereço do local de entrega)");
          }
        }
      }
    }
    if (local.getCNPJ() == null && local.getCPF() == null) {
        errosAux.add("NFe id=" + nfId + " documento cnpj/cpf não informado. (endereço do local de entrega)");
    }
    
    endereco = "";
    
    //nome/logradouro
    xLgr = rst.getString("NFDepLogradouro");
    if (xLgr != null) {
      xLgr = Uteis.texto2NFe(xLgr, 60);
      if (!xLgr.isEmpty()) {
        local.setXLgr(xLgr);
      }
    }
    if (local.getXLgr() == null) {
      errosAux.add("logradouro não informado. (endereço do local de entrega)");
    }
    else
      endereco = local.getXLgr();
    
    //número
    nro = rst.getString("NFDepNumero");
    if (nro != null) {
      nro = Uteis.texto2NFe(nro, 60);
      if (!nro.isEmpty()) {
        local.setNro(nro);
      }
    }
    if (local.getNro() == null) {
      errosAux.add("número não informado. (endereço do local de entrega)");
    }
    else
      endereco += local.getNro();
    
    //complemento
    xCpl = rst.getString("NFDepComplemento");
    if (xCpl != null) {
      xCpl = Uteis.texto2NFe(xCpl, 60);
      if (!xCpl.isEmpty()) {
        local.setXCpl(xCpl);
      }
    }
    if (local.getXCpl() != null)
      endereco += local.getXCpl();
    
    //bairro
    xBairro = rst.getString("NFDepBairro");
    if (xBairro != null) {
      xBairro = Uteis.texto2NFe(xBairro, 60);
      if (!xBairro.isEmpty()) {
        local.setXBairro(xBairro);
      }
    }
    if (local.getXBairro() == null) {
      errosAux.add("bairro não informado. (endereço do local de entrega)");
    }
    else
      endereco += local.getXBairro();
    
    //cMun
    cMun = rst.getString("NFDepCodIBGECidade");
    if (cMun != null) {
      if (!cMun.isEmpty()) {
        local.setCMun(cMun);
      }
    }
    if (local.getCMun() == null) {
      errosAux.add("código IBGE, do município. não informado, (endereço do local de entrega)");
    }
    else
      endereco += local.getCMun();
    
    //município
    xMun = rst.getString("NFDepCidade");
    if (xMun != null) {
      xMun = Uteis.texto2NFe(xMun, 60);
      if (!xMun.isEmpty()) {
        local.setXMun(xMun);
      }
    }
    if (local.getXMun() == null) {
      errosAux.add("nome do município. não informado, (endereço do local de entrega)");
    }
    else
      endereco += local.getXMun();
    
    //uf
    uf = rst.getString("NFDepUF");
    if (uf != null) {
      if (!uf.isEmpty()) {
        local.setUF(getTUf(uf, "endereço do local de entrega"));
      }
    }
    if (local.getUF() == null && (uf == null || uf.isEmpty())) {
      errosAux.add("sigla da uf, não informada. (endereço do local de entrega)");
    }
    else
      endereco += local.getUF();
    
    //testa se o endereço do local de entrega é igual ao endereço do destinatário, se não for irá montar o TLocal, caso contrário não
    if ((!endereco.isEmpty()) && (endereco.compareToIgnoreCase(enderecoDestinatario) != 0)) {
      //armazena os erros encontrados
      for (String erro : errosAux) {
        armazenaErros("NF id=" + nfId + ", " + erro);
      }
      if (erroArmazenado)
        return null;
      else
        return local;
    }
    else
      return null;
  }

  /**
   * Appends one Det per item row of the current note to infNFe and returns true only when at least
   * one was added. The count query runs first so notes with zero or more than 990 items are
   * rejected before the item statement is executed.
   */
  private static boolean getItems(TNFe.InfNFe infNFe) throws SQLException {
    String query;
    TNFe.InfNFe.Det det;
    int quantRegistros;
    ResultSet rstItems;
    ResultSet rstTemp; 
    int item = 0;
    
    query = "SELECT COUNT(*) QuantRegistros FROM NFsItems WITH(NOLOCK) " +
               "WHERE NFsItemNFID=" + nfId;
    
    rstTemp = openRecordset(query, null);
    // An empty COUNT result only stores an error; the getInt below still runs on a ResultSet not
    // positioned on a row.
    if (!rstTemp.next()) {
      armazenaErros("NFe id=" + nfId + ", não tem itens.");
    }
    quantRegistros = rstTemp.getInt("QuantRegistros");
    if (quantRegistros == 0) {
      armazenaErros("NFe id=" + nfId + ", não tem itens.");
      closeResultSet(rstTemp);
      return false;
    }
    else if (quantRegistros > 990) {
      armazenaErros("NFe id=" + nfId + ", excedeu a quantidade máxima de 990 itens.");
      closeResultSet(rstTemp);
      return false;
    }
    
    closeResultSet(rstTemp);

    // The shared prepared statement expects the note id as its only parameter; nfId must already
    // be set for the current note.
    preparedStatementNFsItems.setInt(1, nfId);
    rstItems = preparedStatementNFsItems.executeQuery();
    
    while (rstItems.next())
    {
      // Item numbers start at 1 and count every row read, so a row whose Det is null leaves a gap,
      // e.g. items 1 and 3 when row 2 fails.
      item++;
      // nfItemId is kept in a static so error messages from getDet and its helpers can name the
      // item.
      nfItemId = rstItems.getInt("NFsItem_ID");
      det = getDet(rstItems, item);
      if (det != null) {
        infNFe.getDet().add(det);
      }
    }
    
    closeResultSet(rstItems);
    
    if (infNFe.getDet() == null || infNFe.getDet().isEmpty())
      return false;
    else
      return true;
  }

  /**
   * Builds one item (nItem, product, taxes, returned IPI, extra info) from the current row.
   * Returns null whenever erroArmazenado is set, which includes errors from earlier items of the
   * same note.
   */
  private static TNFe.InfNFe.Det getDet(ResultSet rst, int item) throws SQLException {
    //itens (produto, imposto, dados adicionais)
    TNFe.InfNFe.Det det = new TNFe.InfNFe.Det();
    TNFe.InfNFe.Det.Prod prod;
    //informações adicionais do produto
    String infAdProd;
    
    det.setNItem(String.valueOf(item));
    
    //produto
    prod = getProduto(rst);
    if (prod != null)
      det.setProd(prod);

    //imposto
    TNFe.InfNFe.Det.Imposto imposto;
    imposto = getImposto(rst);
    if (imposto != null)
      det.setImposto(imposto);

    //impostoDevol (ipi devolvido, finalidade=4/devolução)
    if (getFinalidade() != null && getFinalidade().equals("4")) {
      String vIPIDevol = rst.getString("NFsItemIpiDevolvido");
      if (!rst.wasNull() && !vIPIDevol.equals("0.00")) {
        TNFe.InfNFe.Det.ImpostoDevol impostoDevol = new TNFe.InfNFe.Det.ImpostoDevol();
        String pDevol = rst.getString("NFsItemPercDevolvido");
        impostoDevol.setPDevol(pDevol);
        // A missing percentage stores an error but the group is still attached; the final
        // erroArmazenado check then discards the whole item.
        if (impostoDevol.getPDevol() == null) {
          armazenaErros("NF id=" + nfId + " item id=" + nfItemId 
                + ", " + "Percentual da mercadoria devolvida, não informado. (produto ou serviço)");
        }
        TNFe.InfNFe.Det.ImpostoDevol.IPI ipi = new TNFe.InfNFe.Det.ImpostoDevol.IPI();
        //vIPIDevol
        ipi.setVIPIDevol(vIPIDevol);
        //adiciona o ipi ao impostoDevol
        impostoDevol.setIPI(ipi);
        det.setImpostoDevol(impostoDevol);
      }
    }
    
    //informações adicionais
    infAdProd = rst.getString("NFsItemDadosAdicionais");
    if (infAdProd != null) {
      // Additional product information is limited to 500 characters, unlike the 60 used for
      // address fields.
      infAdProd = Uteis.texto2NFe(infAdProd, 500);
      if (!infAdProd.isEmpty()) {
        det.setInfAdProd(infAdProd);
      }
    }
    
    if (erroArmazenado)
      return null;
    else
      return det;
  }

    /**
     * Builds one item's product group from the current row; returns null once erroArmazenado is
     * set, even by an earlier item, so a single stored error drops every later product too.
     */
    private static TNFe.InfNFe.Det.Prod getProduto(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Det.Prod prod = new TNFe.InfNFe.Det.Prod();

        // Tipo da operação conforme o primeiro dígito do CFOP
        String cfop = rst.getString("NFsItemCodCFOP");
        if (cfop != null) {
            // Only the first character decides; a CFOP starting with any other digit leaves
            // tipoCFOP unchanged from the previous item.
            if (cfop.startsWith("3")) {
                tipoCFOP = TipoCFOP.Importacao;
            } else if (cfop.startsWith("1") || cfop.startsWith("5")) {
                tipoCFOP = TipoCFOP.Estadual;
            } else if (cfop.startsWith("2") || cfop.startsWith("6")) {
                tipoCFOP = TipoCFOP.InterEstadual;
            } else if (cfop.startsWith("7")) {
                tipoCFOP = TipoCFOP.Exportacao;
            }
        }

        // <cProd> Código do produto ou serviço
        String cProd = rst.getString("codProdutoServico");
        if (cProd == null) {
            // With no product code the CFOP stands in, so a null CFOP yields the text "CFOPnull",
            // which passes the emptiness check below.
            cProd = "CFOP" + cfop;
        }
        if (cProd != null && !cProd.isEmpty()) {
            prod.setCProd(cProd);
        }
        if (prod.getCProd() == null) {
            armazenaErros("NF id=" + nfId + ", código não informado. (produto ou serviço)");
        }

        // <cEAN> GTIN com 12 a 14 dígitos ou "SEM GTIN"; caso contrário, vazio
        String cEAN = rst.getString("EAN");     // Global Trade Item Number
        // && binds tighter than ||, so a null value or any value that is neither 12 to 14 digits
        // nor "SEM GTIN" becomes empty; "sem gtin" in any case is kept as typed.
        if (cEAN == null || (!Pattern.matches("[0-9]{12,14}", cEAN)) && (!cEAN.equalsIgnoreCase("SEM GTIN"))) {
            cEAN = "";
        }
        prod.setCEAN(cEAN);

        // <xProd> Descrição do produto ou serviço
        String xProd = rst.getString("NFsItemModelo");
        if (xProd != null) {
            xProd = Uteis.texto2NFe(xProd, 120);
            if (!xProd.isEmpty()) {
                prod.setXProd(xProd);
            }
        }
        if (prod.getXProd() == null) {
            armazenaErros("NF id=" + nfId + ", descrição não informada. (produto ou serviço)");
        }

        // <NCM> somente números; para serviço usa "00"
        String ncm = Uteis.soNumeros(rst.getString("NFsItemNCM")); // NFsItems.NFsItemNCM
        // getBoolean returns false for SQL NULL, so a null flag is treated as a product, not a
        // service; the Boolean is unboxed below and is never null.
        Boolean modServico = rst.getBoolean("NFsItemServico");
        // For services the NCM read above is discarded and "00" is always sent.
        if (modServico) {
            ncm = "00";
        }
        if (ncm != null && !ncm.isEmpty()) {
            prod.setNCM(ncm);
        }
        if (prod.getNCM() == null) {
            armazenaErros("NF id=" + nfId + ", código ncm não informado. (produto ou serviço)");
        }

        // <NVE> código identificador da nomenclatura de valor aduaneiro e estatística
        String NVE = rst.getString("NFsItemNVE");
        // wasNull refers to the last column read, here NFsItemNVE, so it must stay right after
        // that getString.
        if (!rst.wasNull()) {
            prod.getNVE().add(NVE);
        }

        // <CEST> Código Especificador da Substituição Tributária
        if (campoExiste("NfsItems", "NFsItemCEST")) {
            String cEST = rst.getString("NFsItemCEST");
            if (cEST != null && !cEST.isEmpty()) {
                prod.setCEST(cEST);
            }
        }

        // <indEscala> - Indicador de Produção em Escala Relevante
        if (campoExiste("NfsItems", "NFsItemIndEscala")) {
            String indEscala = rst.getString("NFsItemIndEscala");
            if (indEscala != null && !indEscala.isEmpty()) {
                prod.setIndEscala(indEscala);
            }
        }

        // <cBenef> Código de benefício fiscal
        if (campoExiste("NfsItems", "NFsItemCBeneFiscal")) {
            // The existence check uses "NFsItemCBeneFiscal" while the read uses
            // "NFsItemCBenefiscal"; both names are kept as they stand.
            String cBenef = rst.getString("NFsItemCBenefiscal");
            if (cBenef != null && !cBenef.isEmpty()) {
                prod.setCBenef(cBenef);
            }
        }
        if (!modServico) {
            // <EXTIPI> somente para produtos
            String exTIPI = rst.getString("codExIPI");     //  Produtos.EXIPI
            // Checks codExIPI, the column read just above; any read inserted between them would
            // change what wasNull tests.
            if (!rst.wasNull()) {
                prod.setEXTIPI(exTIPI);
            }
        }

        // <CFOP> Código fiscal de operações e prestações
        if (cfop != null && !cfop.isEmpty()) {
            prod.setCFOP(cfop);
        }
        if (prod.getCFOP() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", código fiscal de operações e prestações, não informado. (produto ou serviço)");
        }

        // <comb> grupo de combustível, quando informado o código ANP
        if (campoExiste("NfsItems", "NFsItemCProdANP")) {
            String cProdANP = rst.getString("NFsItemCProdANP");
            if (cProdANP != null && !cProdANP.isEmpty()) {
                TNFe.InfNFe.Det.Prod.Comb comb = new TNFe.InfNFe.Det.Prod.Comb();
                comb.setCProdANP(cProdANP);

                // <descANP> descrição do produto conforme ANP
                comb.setDescANP(rst.getString("NFsItemDescANP"));

                // <UFCons> uf consumo combustivel
                br.inf.portalfiscal.nfe.TUf uf = getTUf(rst.getString("NFsItemUFCons"), "uf de consumo do combustível");
                comb.setUFCons(uf);
                prod.setComb(comb);
            }
        }

        if (campoExiste("NfsItems", "NFsItemCProdANVISA")) {
            String cProdANVISA = rst.getString("NFsItemCProdANVISA");
            if (cProdANVISA != null && !cProdANVISA.isEmpty()) {
                TNFe.InfNFe.Det.Prod.Med med = new TNFe.InfNFe.Det.Prod.Med();
                med.setCProdANVISA(cProdANVISA);
                med.setXMotivoIsencao(rst.getString("NFsItemMedXMotivoIsencao"));
                // getDouble returns 0 for SQL NULL, so a missing price is formatted as a zero
                // value rather than skipped.
                String vPMC = Uteis.decimalFormate(rst.getDouble("NFsItemMedVPMC"), 2);  // Formato NFe 2 casas
                if (vPMC != null) {
                    med.setVPMC(vPMC);
                }
                prod.setMed(med);
            }
        }

        // <uCom> unidade de comércio
        String uCom = rst.getString("NFsItemUnidade"); // NFsItems.NFsItemUnidade
        if (uCom != null) {
            uCom = Uteis.texto2NFe(uCom, 6);
            if (!uCom.isEmpty()) {
                prod.setUCom(uCom);

            }
        }
        if (prod.getUCom() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", sigla da unidade de comercialização, não informada. (produto ou serviço)");
        }

        // <qCom> quantidade de comércio
        String qCom = Uteis.decimalFormate(rst.getDouble("NFsItemQuant"), 4);     // NFsItems.NFsItemQuant --> Formato NFe 4 casas
        // wasNull here tests NFsItemQuant; a zero quantity is accepted only for finalidade "2" or
        // CFOP 5602, 5605, 6602 or 6605, otherwise the error below is stored.
        if (!rst.wasNull()) {
            // The angle brackets make the lookup an exact code match: "<5602>" matches, but a
            // partial code such as "560" does not.
            if ((!qCom.equals("0.0000")) || (getFinalidade().equals("2")) || "<5602><5605><6602><6605>".contains("<" + cfop + ">")) {
                prod.setQCom(qCom);
            }
        }
        if (prod.getQCom() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", quantidade de comercialização, não informada. (produto ou serviço)");
        }

        // <vUnCom> valor unit. com.
        String vUnCom = Uteis.decimalFormate(rst.getDouble("NFsItemValUnit"), 10);  // NFsItems.NFsItemValUnit --> Formato NFe 10 casas
        if (!rst.wasNull()) {
            // Ten decimals, so zero compares against "0.0000000000"; the string must match the
            // scale passed to decimalFormate.
            if ((!vUnCom.equals("0.0000000000")) || getFinalidade().equals("2") || "<5602><5605><6602><6605>".contains("<" + cfop + ">")) {
                prod.setVUnCom(vUnCom);
            }
        }
        if (prod.getVUnCom() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", valor unitário de comercialização, não informado. (produto ou serviço)");
        }

        // <vProd> valor total bruto de produtos ou serviços
        String vProd = Uteis.decimalFormate(rst.getDouble("NFsItemTotalUnit"), 2);    // Formato NFe 2 casas
        if (!rst.wasNull()) {
            // Same zero rule as qCom; a zero total is only valid for finalidade "2" or the listed
            // CFOPs.
            if ((!vProd.equals("0.00")) || (getFinalidade().equals("2")) || "<5602><5605><6602><6605>".contains("<" + cfop + ">")) {
                prod.setVProd(vProd);
            }
        }
        if (prod.getVProd() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", valor total bruto, não informado. (produto ou serviço)");
        }

        // <cEANTrib> GTIN com 12 a 14 dígitos ou "SEM GTIN"; caso contrário, vazio
        String cEANTrib = rst.getString("EANTrib");
        if (cEANTrib == null || (!Pattern.matches("[0-9]{12,14}", cEANTrib)) && (!cEANTrib.equalsIgnoreCase("SEM GTIN"))) {
            cEANTrib = "";
        }
        prod.setCEANTrib(cEANTrib);

        // <uTrib> - unidade de medida tributaria
        String uTrib = rst.getString("NFsItemUTrib");
        if (uTrib != null) {
            uTrib = Uteis.texto2NFe(uTrib, 6);
            if (!uTrib.isEmpty()) {
                prod.setUTrib(uTrib);
            }
        }
        if (prod.getUTrib() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", sigla da unidade para tributação, não informada. (produto ou serviço)");
        }

        // <qTrib> quantidade tributaria
        String qTrib = Uteis.decimalFormate(rst.getDouble("NFsItemQTrib"), 4);    // Formato NFe 4 casas
        if (!rst.wasNull()) {
            if ((!qTrib.equals("0.0000")) || (getFinalidade().equals("2")) || "<5602><5605><6602><6605>".contains("<" + cfop + ">")) {
                prod.setQTrib(qTrib);
            }
        }
        if (prod.getQTrib() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", quantidade para tributação, não informada. (produto ou serviço)");
        }

        // <vUnTrib> - valor unitário tributável com 10 casas decimais
        String vUnTrib = Uteis.decimalFormate(rst.getDouble("NFsItemVUnTrib"), 10);    // Formato NFe 10 casas
        if (!rst.wasNull()) {
            if ((!vUnTrib.equals("0.0000000000")) || (getFinalidade().equals("2")) || "<5602><5605><6602><6605>".contains("<" + cfop + ">")) {
                prod.setVUnTrib(vUnTrib);
            }
        }
        if (prod.getVUnTrib() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", valor unitário para tributação, não informado. (produto ou serviço)");
        }

        // <vFrete> - valor do frete
        String vFrete = Uteis.decimalFormate(rst.getDouble("NFsItemFrete"), 2); // Formato NFe 2 casas
        // Freight, insurance and other costs are left out when null or when they round to "0.00";
        // they are optional, so no error is stored.
        if (!rst.wasNull() && !vFrete.equals("0.00")) {
            prod.setVFrete(vFrete);
        }

        // <vSeg> - valor do seguro
        String vSeg = Uteis.decimalFormate(rst.getDouble("NFsItemSeguro"), 2); // Formato NFe 2 casas
        if (!rst.wasNull() && !vSeg.equals("0.00")) {
            prod.setVSeg(vSeg);
        }

        // <vDesc> - valor do desconto: só valores negativos (desconto), informados como positivos
        Double vDesconto = rst.getDouble("NFsItemTotalAcrDesc");
        // Only negative values become a discount, sent as positive: -12.5 becomes "12.50".
        // Positive values, which are surcharges, are dropped here.
        if (!rst.wasNull() && vDesconto != 0d) {
            if (vDesconto < 0) {
                vDesconto *= -1;
                String vDesc = Uteis.decimalFormate(vDesconto, 2);      // Formato NFe 2 casas
                prod.setVDesc(vDesc);
            }
        }
        // <vOutro> - outras despesas acessorias (OD)
        String vOutro = Uteis.decimalFormate(rst.getDouble("NFsItemOD"), 2);      // Formato NFe 2 casas
        if (!rst.wasNull() && !vOutro.equals("0.00")) {
            prod.setVOutro(vOutro);
        }

        // <indTot> Indica se valor do Item (vProd) entra no valor total da NF-e (vProd)
        String indTot = rst.getString("NFsItemIndTot");
        if (indTot == null) {
            // A null flag defaults to "1", so the check that follows can only fire if setIndTot
            // itself stores null.
            indTot = "1";
        }
        prod.setIndTot(indTot);
        if (prod.getIndTot() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", campo que indica se o item compõe o total da nota, não informado. (produto ou serviço)");
        }

        if (campoExiste("NFsItems", "NFsItemNumPedido")) {
            String xPed = rst.getString("NFsItemNumPedido");
            if (xPed != null && !xPed.isEmpty()) {
                // Text is cut to 15 characters; the item number of the order is only read when an
                // order number exists.
                xPed = Uteis.texto2NFe(xPed, 15);
                if (!xPed.isEmpty()) {
                    prod.setXPed(xPed);
                }

                // <nItemPed> Informe o número do item do pedido de compra
                String nItemPed = rst.getString("NFsItemNumItemPedido");
                if (nItemPed != null && !nItemPed.isEmpty()) {
                    prod.setNItemPed(nItemPed);
                }
            }
        }

        // Rastreamento da mercadoria
        if (objetoExiste("NFsItemsRastros")) {
            // The trace lookup uses the item's ModeloID and the current processoId, so all items
            // sharing a model within the process receive the same lots.
            Integer modeloId = rst.getInt("NFsItemModeloID");
            String query = "SELECT NFIRNLote, NFIRQLote, NFIRDFab, NFIRDVal, NFIRCAgreg \n"
                    + "  FROM NFsItemsRastros (NOLOCK) \n"
                    + " WHERE ProcessoID=" + processoId + "\n"
                    + "   AND ModeloID=" + modeloId;
            ResultSet rstTemp = openRecordset(query, null);
            while (rstTemp.next()) {
                TNFe.InfNFe.Det.Prod.Rastro rastro = new TNFe.InfNFe.Det.Prod.Rastro();

                rastro.setNLote(rstTemp.getString("NFIRNLote"));

                // getDouble never returns null, so qLote is always set; a null quantity is sent as
                // zero.
                Double qLote = rstTemp.getDouble("NFIRQLote");
                if (qLote != null) {
                    rastro.setQLote(Uteis.decimalFormate(qLote, 3));
                }

                // Dates are sent as yyyy-MM-dd; null timestamps leave the date out.
                Date dFab = rstTemp.getTimestamp("NFIRDFab");
                if (dFab != null) {
                    rastro.setDFab(Uteis.dateFormate(dFab, "yyyy-MM-dd"));
                }
                Date dVal = rstTemp.getTimestamp("NFIRDVal");
                if (dVal != null) {
                    rastro.setDVal(Uteis.dateFormate(dVal, "yyyy-MM-dd"));
                }
                String cAgreg = rstTemp.getString("NFIRCAgreg");
                if (cAgreg != null && cAgreg.length() > 0) {
                    rastro.setCAgreg(cAgreg);
                }
                prod.getRastro().add(rastro);
            }
            // The result set is only closed after the loop; an exception while reading skips this
            // close.
            closeResultSet(rstTemp);
        }

        // Número de controle da Ficha de Conteúdo de Importação
        String nFCI = rst.getString("NFsItemNFCI");
        if (nFCI != null && !nFCI.isEmpty()) {
            prod.setNFCI(nFCI);
        }


        // DI
        int adicaoId = rst.getInt("NFsItemNFsDIsAdicaoID");
        // NOLOCK reads can see uncommitted rows; the item is matched to its declaration through
        // NFsItemNFsDIsAdicaoID, so a zero or missing id finds no row and no DI is added.
        String query = "SELECT * \n"
                + "  FROM NFsDIs WITH(NOLOCK) \n"
                + "    INNER JOIN NFsDIsAdicaos WITH(NOLOCK) ON NFsDI_ID=NFDANFsDIID \n"
                + " WHERE NFDNFID=" + nfId + "\n"
                + "   AND NFsDIsAdicao_ID=" + adicaoId;
        ResultSet rstTemp = openRecordset(query, null);
        while (rstTemp.next()) {
            // getDI may return null, in which case the addition data is not built for that row.
            TNFe.InfNFe.Det.Prod.DI di = getDI(rstTemp);
            if (di != null) {
                prod.getDI().add(di);

                TNFe.InfNFe.Det.Prod.DI.Adi adi = new TNFe.InfNFe.Det.Prod.DI.Adi();

                // Número sequencial da adição
                String nAdicao = rst.getString("NFsItemNumAdicao"); // NFsItems.NFsItemNumAdicao
                if (nAdicao != null && !nAdicao.isEmpty()) {
                    adi.setNAdicao(nAdicao);
                }
                if (adi.getNAdicao() == null) {
                    armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", número da adição, não informado. (declaração de importação)");
                }

                // Número sequencial do item dentro da adição // NFsItems.NFsItemNumSeqAdicao
                String nSeqAdic = rst.getString("NFsItemNumSeqAdicao");
                if (nSeqAdic != null && !nSeqAdic.isEmpty()) {
                    adi.setNSeqAdic(nSeqAdic);
                }
                if (adi.getNSeqAdic() == null) {
                    armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", número sequencial do item dentro da adição, não informado. (declaração de importação)");
                }

                // Código do fabricante estrangeiro
                String cFabricante = rst.getString("NFsItemFabricanteID"); // NFsItems.NFsItemFabricanteID
                if (cFabricante != null && !cFabricante.isEmpty()) {
                    adi.setCFabricante(cFabricante);
                }
                if (adi.getCFabricante() == null) {
                    armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", código do fabricante estrangeiro, não informado. (declaração de importação)");
                }

                // Valor do desconto do item da DI - Adição
                String vDescDI = rst.getString("NFsItemVDescDI"); // NFsItems.NFsItemVDescDI
                if (vDescDI != null && !vDescDI.isEmpty()) {
                    adi.setVDescDI(vDescDI);
                }

                // Número do ato concessório de Drawback, exigido para os CFOP 3127 e 3211
                String nDraw = rst.getString("NFsItemAdiNDraw"); // NFsItems.NFsItemAdiNDraw
                // nDraw is set even when null; its absence is only an error for CFOP 3127 and
                // 3211.
                adi.setNDraw(nDraw);
                if (adi.getNDraw() == null) {
                    if (prod.getCFOP() != null && "<3127><3211>".contains("<" + prod.getCFOP() + ">")) {
                        armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", Número do ato concessório de Drawback, não informado. (declaração de importação)");
                    }
                }

                // Atribui a adição à DI somente se os campos obrigatórios foram informados
                if (adi.getNAdicao() != null
                        && adi.getNSeqAdic() != null
                        && adi.getCFabricante() != null) {
                    di.getAdi().add(adi);
                }
            }
        }
        closeResultSet(rstTemp);

        // erroArmazenado is a static flag set by armazenaErros and never cleared here, so the
        // caller must reset it between notes.
        if (erroArmazenado) {
            return null;
        } else {
            return prod;
        }
    }

	/**
	 * Builds the import declaration (DI) for the current item, using nfId and nfItemId only to
	 * label error messages. Each missing required field is recorded through armazenaErros, and the
	 * method returns null whenever erroArmazenado is set. That flag can come from an earlier item
	 * too, not only from this call.
	 */
	private static TNFe.InfNFe.Det.Prod.DI getDI(ResultSet rst) throws SQLException {
		TNFe.InfNFe.Det.Prod.DI di = new TNFe.InfNFe.Det.Prod.DI();

        String nDI = rst.getString("NFDNumDocumento");
        if(nDI != null && !nDI.isEmpty()) {
        	di.setNDI(nDI);
        }
        if (di.getNDI() == null) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", número do documento de importação, DI/DSI/DA não informado. (declaração de importação)");
	    }

	    Date dDI = rst.getDate("NFDDataDocumento");
	    if (dDI != null) {
		    di.setDDI(dDI.toString());
	    }

		if (di.getDDI() == null) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", data de registro da DI/DSI/DA, não informada. (declaração de importação)");
		}

		String xLocDesemb = rst.getString("NFDLocalDesembaraco");
		if (xLocDesemb != null) {
			// The text is run through texto2NFe with a limit of 60. If that leaves an empty
			// string, the field counts as not provided.
			xLocDesemb = Uteis.texto2NFe(xLocDesemb, 60);
			if (!xLocDesemb.isEmpty()) {
				di.setXLocDesemb(xLocDesemb);
			}
		}
		if (di.getXLocDesemb() == null) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", local de desembaraço, não informado. (declaração de importação)");
		}

		String ufDesemb = rst.getString("NFDUFDesembaraco");
		if (ufDesemb != null && !ufDesemb.isEmpty()) {
        	di.setUFDesemb(getTUfEmi(ufDesemb, "declaração de importação"));
		}
		// An empty or null UF is reported here. A UF that is present but gets no TUfEmi from
		// getTUfEmi is left to that method.
		if (di.getUFDesemb() == null && ( ufDesemb == null || ufDesemb.isEmpty())) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", sigla da UF onde ocorreu o desembaraço aduaneiro, não informada. (declaração de importação)");
		}

		Date dDesemb = rst.getDate("NFDDataDesembaraco");
		if (dDesemb != null) {
			di.setDDesemb(dDesemb.toString());
		}
		if (di.getDDesemb() == null) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", data do desembaraço aduaneiro, não informada. (declaração de importação)");
		}

		String tpViaTransp = rst.getString("NFDTpViaTransp");
		di.setTpViaTransp(tpViaTransp);
		if (di.getTpViaTransp() == null) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", código da via de transporte internacional, não informado. (declaração de importação)");
		}

		String vAFRMM = rst.getString("NFDVAFRMM");
		di.setVAFRMM(vAFRMM);
		// AFRMM is required only when tpViaTransp is "1". A null transport type skips this check,
		// because that case was already reported above.
		if (di.getVAFRMM() == null && di.getTpViaTransp() != null && di.getTpViaTransp().equals("1")) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", valor do Adicional ao Frete para Renovação da Marinha Mercante, não informado. (declaração de importação)");
		}

		String tpIntermedio = rst.getString("NFDTpIntermedio");
		di.setTpIntermedio(tpIntermedio);
		if (di.getTpIntermedio() == null) {
			armazenaErros("NF id="+nfId+" item id="+nfItemId+", código da Forma de importação quanto a intermediação, não informado. (declaração de importação)");
		}

		String CNPJ = rst.getString("NFDCNPJ");
		di.setCNPJ(CNPJ);
		// Both sides are wrapped in "<<" and ">>", so only an exact "2" or "3" matches. "12" does
		// not, and a null tpIntermedio becomes "<<null>>", which also does not match.
		if (di.getCNPJ() == null && "<<2>>,<<3>>".contains("<<" + di.getTpIntermedio() + ">>")) {
			armazenaErros("NF id="+nfId+" item id="+nfItemId+", CNPJ do adquirente ou do encomendante, não informado. (declaração de importação)");
		}
		
		String ufTerceiro = rst.getString("NFDUFTerceiro");
		if (ufTerceiro != null) {
			// Unlike ufDesemb, an empty string is still passed to getTUfEmi here.
			di.setUFTerceiro(getTUfEmi(ufTerceiro, "getDI"));
		}
		if (di.getUFTerceiro() == null && "<<2>>,<<3>>".contains("<<" + di.getTpIntermedio() + ">>")) {
			armazenaErros("NF id="+nfId+" item id="+nfItemId+", Sigla da UF do adquirente ou do encomendante, não informado. (declaração de importação)");
		}
		
		String cExportador = rst.getString("NFDExportadorID");
		if (cExportador != null && !cExportador.isEmpty()) {
			di.setCExportador(cExportador);
		}
		if (di.getCExportador() == null) {
        	armazenaErros("NF id="+nfId+" item id="+nfItemId+", código do exportador, não informado. (declaração de importação)");
		}

	    if (erroArmazenado) {
		    return null;
	    } else {
		    return di;
	    }
	}

	/**
	 * Builds the imposto group for one item. It returns null when no tax group was added.
	 */
	private static TNFe.InfNFe.Det.Imposto getImposto(ResultSet rst) throws SQLException {
		TNFe.InfNFe.Det.Imposto imposto = new TNFe.InfNFe.Det.Imposto();

		// campoExiste guards columns that may be missing from the table, so an older schema
		// doesn't fail on getDouble. A total of zero is left out, as well as SQL NULL.
		if (campoExiste("NfsItems", "NFsItemVTotTrib")) {
			String vTotTrib = Uteis.decimalFormate(rst.getDouble("NFsItemVTotTrib"), 2);
			// wasNull refers to the getDouble call on the line above. decimalFormate runs between
			// the two but does not read rst.
			if (!rst.wasNull() && !vTotTrib.equals("0.00")) {
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoVTotTrib(vTotTrib));
			}
		}

		// ICMS, IPI and II are built only for goods, and ISSQN only for services. PIS and COFINS
		// are built for both.
		if (!rst.getBoolean("NFsItemServico")) {
			TNFe.InfNFe.Det.Imposto.ICMS ICMS = getIcms(rst);
			if (ICMS != null) {
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMS(ICMS));
			}

			TIpi IPI = getIpi(rst);
			if (IPI != null) {
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoIPI(IPI));
			}

			TNFe.InfNFe.Det.Imposto.II II = getII(rst);
			if (II != null) {
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoII(II));
			}
		}

		TNFe.InfNFe.Det.Imposto.PIS PIS = getPis(rst);
		if (PIS != null) {
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(PIS));
		}

		TNFe.InfNFe.Det.Imposto.COFINS COFINS = getCofins(rst);
		if (COFINS != null) {
			imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(COFINS));
		}

		if (rst.getBoolean("NFsItemServico")) {
			TNFe.InfNFe.Det.Imposto.ISSQN ISS = getIssqn(rst);
			if (ISS != null) {
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoISSQN(ISS));
			}
		}

		String cfop = rst.getString("NFsItemCodCFOP");
		// The ICMSUFDest group is only built for goods in an interstate sale to a final consumer
		// who is not a taxpayer, and only when the CFOP does not contain "923".
		if (!rst.getBoolean("NFsItemServico") && nfe.tipoOperacaoDestinoIgual(NFe.TipoOperacaoDestino.INTERESTADUAL) &&
				nfe.isConsumidorFinal() && nfe.tipoContribuinteIgual(NFe.TipoContribuinte.NAO_CONTRIBUINTE) && cfop != null &&
				!cfop.contains("923")) {
			TNFe.InfNFe.Det.Imposto.ICMSUFDest ICMSUFDest = new TNFe.InfNFe.Det.Imposto.ICMSUFDest();

			String vBCUFDest = Uteis.decimalFormate(rst.getDouble("NFsItemVBCUFDest"), 2);
			if (!rst.wasNull()) {
				ICMSUFDest.setVBCUFDest(vBCUFDest);
			}

			if (campoExiste("NfsItems", "NFsItemVBCFCPUFDest")) {
				String vBCFCPUFDest = Uteis.decimalFormate(rst.getDouble("NFsItemVBCFCPUFDest"), 2);
				if (!rst.wasNull()) {
					ICMSUFDest.setVBCFCPUFDest(vBCFCPUFDest);
				}
			}

			String pFCPUFDest = Uteis.decimalFormate(rst.getDouble("NFsItemPFCPUFDest"), 2);
			if (!rst.wasNull()) {
				ICMSUFDest.setPFCPUFDest(pFCPUFDest);
			}

			// Com alíquota do FCP e sem base do FCP, usa a base da UF de destino
			if ((ICMSUFDest.getVBCFCPUFDest() == null || ICMSUFDest.getVBCFCPUFDest().isEmpty()) &&
					(ICMSUFDest.getPFCPUFDest() != null && !ICMSUFDest.getPFCPUFDest().isEmpty())) {
				ICMSUFDest.setVBCFCPUFDest(ICMSUFDest.getVBCUFDest());
			}

			String pICMSUFDest = Uteis.decimalFormate(rst.getDouble("NFsItemPICMSUFDest"), 2);
			if (!rst.wasNull()) {
				ICMSUFDest.setPICMSUFDest(pICMSUFDest);
			}

			if (campoExiste("NfsItems", "NFsItemPICMSInter")) {
				String pICMSInter = Uteis.decimalFormate(rst.getDouble("NFsItemPICMSInter"), 2);
				// pICMSInter is only set when pICMSUFDest was set just before, so this block must
				// stay after it.
				if (!rst.wasNull() && ICMSUFDest.getPICMSUFDest() != null) {
					ICMSUFDest.setPICMSInter(pICMSInter);
				}
			}

			if (campoExiste("NfsItems", "NFsItemPICMSInterPart")) {
				String pICMSInterPart = Uteis.decimalFormate(rst.getDouble("NFsItemPICMSInterPart"), 2);
				if (!rst.wasNull()) {
					ICMSUFDest.setPICMSInterPart(pICMSInterPart);
				}
			}

			String vFCPUFDest = Uteis.decimalFormate(rst.getDouble("NFsItemVFCPUFDest"), 2);
			if (!rst.wasNull()) {
				ICMSUFDest.setVFCPUFDest(vFCPUFDest);
			}

			if (campoExiste("NfsItems", "NFsItemVICMSUFDest")) {
				String vICMSUFDest = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSUFDest"), 2);
				if (!rst.wasNull()) {
					ICMSUFDest.setVICMSUFDest(vICMSUFDest);
				}
			}

			if (campoExiste("NfsItems", "NFsItemVICMSUFRemet")) {
				String vICMSUFRemet = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSUFRemet"), 2);
				if (!rst.wasNull()) {
					ICMSUFDest.setVICMSUFRemet(vICMSUFRemet);
				}
			}

			// The group is attached only if at least one field was filled. pICMSInterPart alone
			// does not count.
			if (ICMSUFDest.getVBCUFDest() != null ||
			    ICMSUFDest.getVBCFCPUFDest() != null ||
			    ICMSUFDest.getPFCPUFDest() != null ||
			    ICMSUFDest.getPICMSUFDest() != null ||
			    ICMSUFDest.getPICMSInter() != null ||
			    ICMSUFDest.getVFCPUFDest() != null ||
 				ICMSUFDest.getVICMSUFDest() != null ||
			    ICMSUFDest.getVICMSUFRemet() != null) {
				imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMSUFDest(ICMSUFDest));
			}
		}

		if (imposto.getContent() == null ||
				imposto.getContent().size() == 0 ||
				(
					imposto.getContent().get(0) == null &&
					imposto.getContent().get(1) == null &&
					imposto.getContent().get(2) == null &&
					imposto.getContent().get(3) == null &&
					imposto.getContent().get(4) == null &&
					imposto.getContent().get(5) == null &&
					imposto.getContent().get(6) == null &&
					imposto.getContent().get(7) == null
				)
			) {
			return null;
		} else {
			return imposto;
		}
	}

    private static TNFe.InfNFe.Det.Imposto.ICMS getIcms(ResultSet rst) throws SQLException {
	    TNFe.InfNFe.Det.Imposto.ICMS icms = new TNFe.InfNFe.Det.Imposto.ICMS();

	    String cst = rst.getString("NFsItemCST");
		// wasNull must be checked right after getString on the same column, before any other read
		// on rst.
		if (rst.wasNull()) {
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", código de situação tributária, vazio. (icms)");
			return null;
		}

	    // The first character of the stored CST is dropped: a 3-character value such as "000"
	    // gives "00", and a 4-character value such as "0101" gives the 3-digit Simples Nacional
	    // code "101". Any other trimmed length is reported as invalid, and the item gets no ICMS
	    // group.
	    String cstAux = cst.trim();
	    if (cstAux.length() == 3) {
		    cstAux = cst.substring(1, 3);
	    } else if (cstAux.length() == 4) {
		    cstAux = cst.substring(1, 4);
	    } else {
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", código de situação tributária inválido. (icms)");
		    return null;
	    }

	    boolean partilha_icms_st = false;
	    // A positive NFsItemDifAliqIcms turns CST 10 into the ICMSPart group instead of ICMS10.
	    // When the column is absent, the flag stays false.
	    if (campoExiste("NFsItems", "NFsItemDifAliqIcms")) {
		    double difAliq = rst.getDouble("NFsItemDifAliqIcms");
		    if (difAliq > 0) {
				partilha_icms_st = true;
		    }
	    }

		if (cstAux.equals("00")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 x = getIcms00(rst, cst);
    		if (x != null) {
    			icms.setICMS00(x);
    		}
		} else if (cstAux.equals("10") && !partilha_icms_st) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 x = getIcms10(rst, cst);
    		if (x != null) {
    			icms.setICMS10(x);
    		}
		} else if (cstAux.equals("20")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 x = getIcms20(rst, cst);
			if (x != null) {
				icms.setICMS20(x);
			}
		} else if (cstAux.equals("30")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 x = getIcms30(rst, cst);
    		if (x != null) {
    			icms.setICMS30(x);
    		}
		} else if (cstAux.equals("40") || cstAux.equals("41") || cstAux.equals("50")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 x = getIcms40(rst, cst);
			if (x != null) {
				icms.setICMS40(x);
			}
		} else if (cstAux.equals("51")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 x = getIcms51(rst, cst);
			if (x != null) {
				icms.setICMS51(x);
			}
		} else if (cstAux.equals("60")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 x = getIcms60(rst, cst);
			if (x != null) {
				icms.setICMS60(x);
			}
		} else if (cstAux.equals("70")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 x = getIcms70(rst, cst);
			if (x != null) {
				icms.setICMS70(x);
			}
		} else if (cstAux.equals("90")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 x = getIcms90(rst, cst);
			if (x != null) {
				icms.setICMS90(x);
			}
		} else if (cstAux.equals("10") && partilha_icms_st) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart x = getIcmsPart(rst, cst);
			if (x != null) {
				icms.setICMSPart(x);
			}
		} else if (cstAux.equals("??")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSST x = getIcmsST(rst, cst);
			if (x != null) {
				icms.setICMSST(x);
			} else {
	            armazenaErros("NF id="+nfId+" item id="+nfItemId+", código de situação tributária inválido. (icms)");
	            return null;
			}
		} else if (cstAux.equals("101")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 x = getIcmsSN101(rst, cst);
			if (x != null) {
				icms.setICMSSN101(x);
			}
		} else if (cstAux.equals("102") || cstAux.equals("103") || cstAux.equals("300") || cstAux.equals("400")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 x = getIcmsSN102(rst, cst);
			if (x != null) {
				icms.setICMSSN102(x);
			}
   	    } else if (cstAux.equals("201")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 x = getIcmsSN201(rst, cst);
			if (x != null) {
				icms.setICMSSN201(x);
			}
        } else if (cstAux.equals("202") || cstAux.equals("203")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 x = getIcmsSN202(rst, cst);
			if (x != null) {
				icms.setICMSSN202(x);
			}
        } else if (cstAux.equals("500")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 x = getIcmsSN500(rst, cst);
			if (x != null) {
				icms.setICMSSN500(x);
			}
        } else if (cstAux.equals("900")) {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 x = getIcmsSN900(rst, cst);
			if (x != null) {
				icms.setICMSSN900(x);
			}
		} else {
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", código de situação tributária inválido. (icms)");
            return null;
        }

		// This returns null when the matching builder produced no group, so the caller adds no
		// ICMS element for the item.
		if (icms.getICMS00()      == null &&
			icms.getICMS10()      == null &&
			icms.getICMS20()      == null &&
			icms.getICMS30()      == null &&
			icms.getICMS40()      == null &&
			icms.getICMS51()      == null &&
			icms.getICMS60()      == null &&
			icms.getICMS70()      == null &&
			icms.getICMS90()      == null &&
			icms.getICMSSN101()   == null &&
			icms.getICMSSN102()   == null &&
			icms.getICMSSN201()   == null &&
			icms.getICMSSN202()   == null &&
			icms.getICMSSN500()   == null &&
			icms.getICMSSN900()   == null &&
			icms.getICMSPart()    == null)
			return null;
		else
			return icms;
	}

/**
 * Builds the ICMS groups of an NF-e item from the current row of a ResultSet; each builder
 * validates the row and records problems through armazenaErros instead of throwing.
 */
    /**
     * Builds the CST 00 group; cst must have at least one character, or substring throws
     * StringIndexOutOfBoundsException.
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 getIcms00(ResultSet rst, String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS00();

        //Origem mercadoria
        icms00.setOrig(cst.substring(0, 1));
        // Origin is the first character of cst and must be 0 to 8; an invalid one is still set on
        // the group and only reported.
        if (!icms00.getOrig().equals("0") && !icms00.getOrig().equals("1") && !icms00.getOrig().equals("2")
         && !icms00.getOrig().equals("3") && !icms00.getOrig().equals("4") && !icms00.getOrig().equals("5")
         && !icms00.getOrig().equals("6") && !icms00.getOrig().equals("7") && !icms00.getOrig().equals("8")) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", origem da mercadoria, inválido. (icms cst='00')");
        }

        //CST
        icms00.setCST("00");

        //Mod BC
        final String modBC = rst.getString("NFsItemModBCICMS");
        // Null and empty are both treated as "not informed", so the check below reports them the
        // same way.
        if ((modBC != null) && !modBC.isEmpty()) {
            icms00.setModBC(modBC);
        }

        if (icms00.getModBC() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", modalidade de determinação da base de cálculo, não informada. (icms cst='00')");
        } else if (!icms00.getModBC().equals("0") && !icms00.getModBC().equals("1") && !icms00.getModBC().equals("2")
                && !icms00.getModBC().equals("3")) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", modalidade '" + icms00.getModBC() + "' de determinação da base de cálculo, inválida. (icms cst='00')");
        }

        //vBC
        final String vbc = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"), 2);
        // A present zero is kept: "0.00" still counts as informed here.
        if (!rst.wasNull()) {
            icms00.setVBC(vbc);
        }

        if (icms00.getVBC() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", valor da base de cálculo, não informado. (icms cst='00')");
        }

        //pICMS
        final String picms = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"), 2);
        if (!rst.wasNull()) {
            icms00.setPICMS(picms);
        }
        if (icms00.getPICMS() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", alíquota do imposto do icms, não informada. (icms cst='00')");
        }

        //vICMS
        final String vicms = Uteis.decimalFormate(rst.getDouble("NFsItemICMS"), 2);
        if (!rst.wasNull()) {
            icms00.setVICMS(vicms);
        }
        if (icms00.getVICMS() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", valor do icms, não informado. (icms cst='00')");
        }
        
        //pFCPUF
        if (campoExiste("NFsItems", "NFsItemPFCPUF")) {
            // Percentages use 4 decimals here, e.g. 2 becomes "2.0000", while the money values use
            // 2.
            final String pFCP = Uteis.decimalFormate(rst.getDouble("NFsItemPFCPUF"), 4);
            if (!rst.wasNull()) {
                icms00.setPFCP(pFCP);
            }
        }
        
        //vFCPUF
        if (campoExiste("NFsItems", "NFsItemVFCPUF")) {
            final String vFCP = Uteis.decimalFormate(rst.getDouble("NFsItemVFCPUF"), 2);
            if (!rst.wasNull()) {
                icms00.setVFCP(vFCP);
            }
        }

        // Returns null if any error was stored, including one from an earlier call, because the
        // flag is shared and not reset here.
        if (erroArmazenado) {
            return null;
        }
        return icms00;
    }

    /**
     * Builds the CST 10 group, which carries both the normal ICMS and the substitution (ST)
     * fields.
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 getIcms10(ResultSet rst, String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 icms10 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS10();

        //Origem mercadoria
        icms10.setOrig(cst.substring(0, 1));
        if (!icms10.getOrig().equals("0") && !icms10.getOrig().equals("1") && !icms10.getOrig().equals("2")
         && !icms10.getOrig().equals("3") && !icms10.getOrig().equals("4") && !icms10.getOrig().equals("5")
         && !icms10.getOrig().equals("6") && !icms10.getOrig().equals("7") && !icms10.getOrig().equals("8")) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", código de origem da mercadoria, inválido. (icms cst=10)");
        }

        //CST
        icms10.setCST("10");

        //Mod BC
        final String modBC = rst.getString("NFsItemModBCICMS");
        // wasNull is checked instead of a null test; it covers the same case because it follows
        // the getString call.
        if (!rst.wasNull() && !modBC.isEmpty()) {
            icms10.setModBC(modBC);
        }

        // Unlike CST 00 and 20, the normal modality is only checked for presence here, not for its
        // range.
        if (icms10.getModBC() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", modalidade de determinação da base de cálculo do icms, não informada. (icms cst=10)");
        }

        //vBC
        final String vbc = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"), 2);
        if (!rst.wasNull()) {
            icms10.setVBC(vbc);
        }
        if (icms10.getVBC() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor da base de cálculo do icms, não informado. (icms cst=10)");
        }

        //pICMS
        final String picms = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"), 2);
        if (!rst.wasNull()) {
            icms10.setPICMS(picms);
        }
        if (icms10.getPICMS() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", alíquota do imposto do icms, não informada. (icms cst=10)");
        }

        //vICMS
        final String vicms = Uteis.decimalFormate(rst.getDouble("NFsItemICMS"), 2);
        if (!rst.wasNull()) {
            icms10.setVICMS(vicms);
        }
        if (icms10.getVICMS() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor do icms, não informado. (icms cst=10)");
        }
        
        //vBCFCP
        if (campoExiste("NFsItems", "NFsItemVBCFCP")) {
            final String vBCFCP = Uteis.decimalFormate(rst.getDouble("NFsItemVBCFCP"), 2);
            if (!rst.wasNull()) {
                icms10.setVBCFCP(vBCFCP);
            }
        }
        
        //pFCPUF
        if (campoExiste("NFsItems", "NFsItemPFCPUF")) {
            final String pFCP = Uteis.decimalFormate(rst.getDouble("NFsItemPFCPUF"), 4);
            if (!rst.wasNull()) {
                icms10.setPFCP(pFCP);
            }
        }
        
        //vFCPUF
        if (campoExiste("NFsItems", "NFsItemVFCPUF")) {
            final String vFCP = Uteis.decimalFormate(rst.getDouble("NFsItemVFCPUF"), 2);
            if (!rst.wasNull()) {
                icms10.setVFCP(vFCP);
            }
        }

        //Mod BC ST
        final String modBCST = rst.getString("NFsItemModBCICMSST");
        if ((modBCST != null) && !modBCST.isEmpty()) {
            icms10.setModBCST(modBCST);
        }
        
        // ST modality must be 0 to 6, a wider range than the normal modality.
        if (icms10.getModBCST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", modalidade de determinação da base de cálculo do icms substituição tributária, não informada. (icms cst=10)");
        } else if (!icms10.getModBCST().equals("0") && !icms10.getModBCST().equals("1") && !icms10.getModBCST().equals("2")
                && !icms10.getModBCST().equals("3") && !icms10.getModBCST().equals("4") && !icms10.getModBCST().equals("5")
                && !icms10.getModBCST().equals("6")) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", modalidade de determinação da base de cálculo do icms substituição tributária, inválida. (icms cst=10)");
        }
        
        //p MVA ST
        final String pMVAST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"), 2);
        // MVA and ST reduction are optional: both NULL and an exact 0.00 leave the field unset and
        // are not reported.
        if (!rst.wasNull() && !pMVAST.equals("0.00")) {
            icms10.setPMVAST(pMVAST);
        }
        
        //% Red BC ST
        final String pRedBCST = Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"), 2);
        // Same rule as MVA: a zero reduction is treated as absent.
        if (!rst.wasNull() && !pRedBCST.equals("0.00")) {
            icms10.setPRedBCST(pRedBCST);
        }
        
        //v BC ICMS ST
        final String vBCST = Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"), 2);
        if (!rst.wasNull()) {
            icms10.setVBCST(vBCST);
        }
        if (icms10.getVBCST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor da base de cálculo do icms substituição tributária, não informado. (icms cst=10)");
        }

        //alíquota do imposto do icms ST
        final String pICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"), 2);
        if (!rst.wasNull()) {
            icms10.setPICMSST(pICMSST);
        }
        if (icms10.getPICMSST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", alíquota do imposto do icms substituição tributária, não informada. (icms cst=10)");
        }
        
        //valor do icms ST
        final String vICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"), 2);
        if (!rst.wasNull()) {
            icms10.setVICMSST(vICMSST);
        }
        if (icms10.getVICMSST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor do icms substituição tributária, não informada. (icms cst=10)");
        }

        if (erroArmazenado) {
            return null;
        }
        return icms10;
    }
    
    /**
     * Builds the CST 20 group (reduced base of calculation); the reduction percentage is required
     * here.
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 getIcms20(ResultSet rst, String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS20();

        //Origem mercadoria
        icms20.setOrig(cst.substring(0, 1));
        if (!icms20.getOrig().equals("0") && !icms20.getOrig().equals("1") && !icms20.getOrig().equals("2")
         && !icms20.getOrig().equals("3") && !icms20.getOrig().equals("4") && !icms20.getOrig().equals("5")
         && !icms20.getOrig().equals("6") && !icms20.getOrig().equals("7") && !icms20.getOrig().equals("8")) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", código de origem da mercadoria, inválido. (icms cst=20)");
        }

        //CST
        icms20.setCST("20");

        //Mod BC
        final String modBC = rst.getString("NFsItemModBCICMS");
        if (!rst.wasNull() && !modBC.isEmpty()) {
            icms20.setModBC(modBC);
        }

        if (icms20.getModBC() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", modalidade de determinação da base de cálculo do icms, não informada. (icms cst=20)");
        } else if (!icms20.getModBC().equals("0") && !icms20.getModBC().equals("1") && !icms20.getModBC().equals("2")
                && !icms20.getModBC().equals("3")) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", modalidade de determinação da base de cálculo do icms, inválida. (icms cst=20)");
        }
        
        //Percentual de Redução de Base de Cálculo
        final String pRedBC = Uteis.decimalFormate(rst.getDouble("PercReducaoBaseCalculoIcms"), 2);
        // A present 0.00 reduction is accepted and set, unlike the optional ST reduction in CST 10
        // and 30.
        if (!rst.wasNull()) {
            icms20.setPRedBC(pRedBC);
        }
        if (icms20.getPRedBC() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", percentual da redução de base de cálculo, não informado. (icms cst=20)");
        }

        //vBC
        final String vbc = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"), 2);
        if (!rst.wasNull()) {
            icms20.setVBC(vbc);
        }
        if (icms20.getVBC() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor da base de cálculo do icms, não informado. (icms cst=20)");
        }
        
        //pICMS
        final String picms = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"), 2);
        if (!rst.wasNull()) {
            icms20.setPICMS(picms);
        }
        if (icms20.getPICMS() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", alíquota do imposto do icms, não informada. (icms cst=20)");
        }
        
        //vICMS
        final String vicms = Uteis.decimalFormate(rst.getDouble("NFsItemICMS"), 2);
        // Here vICMS is set when present, but a missing value is not reported, unlike CST 00 and
        // 10.
        if (!rst.wasNull()) {
            icms20.setVICMS(vicms);
        }
        
        //vBCFCP
        if (campoExiste("NFsItems", "NFsItemVBCFCP")) {
            final String vBCFCP = Uteis.decimalFormate(rst.getDouble("NFsItemVBCFCP"), 2);
            if (!rst.wasNull()) {
                icms20.setVBCFCP(vBCFCP);
            }
        }
        
        //pFCPUF
        if (campoExiste("NFsItems", "NFsItemPFCPUF")) {
            final String pFCP = Uteis.decimalFormate(rst.getDouble("NFsItemPFCPUF"), 4);
            if (!rst.wasNull()) {
                icms20.setPFCP(pFCP);
            }
        }
        
        //vFCPUF
        if (campoExiste("NFsItems", "NFsItemVFCPUF")) {
            final String vFCP = Uteis.decimalFormate(rst.getDouble("NFsItemVFCPUF"), 2);
            if (!rst.wasNull()) {
                icms20.setVFCP(vFCP);
            }
        }
        
        //vICMSDeson
        if (campoExiste("NFsItems", "NFsItemvICMSDeson")) {
            final String vICMSDeson = Uteis.decimalFormate(rst.getDouble("NFsItemvICMSDeson"), 2);
            // A zero exempted value is left unset rather than written as 0.00.
            if (!rst.wasNull() && !vICMSDeson.equals("0.00")) {
                icms20.setVICMSDeson(vICMSDeson);
            }

            //motivo da desoneração do icms
            final String motDesICMS = Uteis.decimalFormate(rst.getDouble("NFsItemMotDesICMS"), 0);
            if (!rst.wasNull() && !motDesICMS.equals("0")) {
                icms20.setMotDesICMS(motDesICMS);
            }
        }

        if (erroArmazenado) {
            return null;
        }
        return icms20;
    }

    /**
     * Builds the CST 30 group: ST only, with no normal base of calculation or rate.
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 getIcms30(ResultSet rst, String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms30 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS30();

        //Origem mercadoria
        icms30.setOrig(cst.substring(0, 1));
        if (!icms30.getOrig().equals("0") && !icms30.getOrig().equals("1") && !icms30.getOrig().equals("2")
         && !icms30.getOrig().equals("3") && !icms30.getOrig().equals("4") && !icms30.getOrig().equals("5")
         && !icms30.getOrig().equals("6") && !icms30.getOrig().equals("7") && !icms30.getOrig().equals("8")) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", código de origem da mercadoria, inválido. (icms cst=30)");
        }

        //CST
        icms30.setCST("30");

        //Mod BC ST
        final String modBCST = rst.getString("NFsItemModBCICMSST");
        // Null and empty are both reported as missing; any other value outside 0 to 6 is reported
        // with the value shown.
        if ((modBCST != null) && !modBCST.isEmpty()) {
            icms30.setModBCST(modBCST);
        }

        if (icms30.getModBCST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", modalidade de determinação da base de cálculo do icms substituição tributária, não informada. (icms cst=30)");
        } else if (!icms30.getModBCST().equals("0") && !icms30.getModBCST().equals("1") && !icms30.getModBCST().equals("2")
                && !icms30.getModBCST().equals("3") && !icms30.getModBCST().equals("4") && !icms30.getModBCST().equals("5")
                && !icms30.getModBCST().equals("6")) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", modalidade '" + icms30.getModBCST() + "' de determinação da base de cálculo do icms substituição tributária, inválida. (icms cst=30)");
        }
        
        //p MVA ST
        final String pMVAST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"), 2);
        if (!rst.wasNull() && !pMVAST.equals("0.00")) {
            icms30.setPMVAST(pMVAST);
        }
        
        //% Red BC ST
        final String pRedBCST = Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"), 2);
        if (!rst.wasNull() && !pRedBCST.equals("0.00")) {
            icms30.setPRedBCST(pRedBCST);
        }
        
        //v BC ICMS ST
        final String vBCST = Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"), 2);
        if (!rst.wasNull()) {
            icms30.setVBCST(vBCST);
        }
        if (icms30.getVBCST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor da base de cálculo do icms substituição tributária, não informado. (icms cst=30)");
        }

        //alíquota do imposto do ICMS ST
        final String pICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"), 2);
        if (!rst.wasNull()) {
            icms30.setPICMSST(pICMSST);
        }
        if (icms30.getPICMSST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", alíquota do imposto do icms substituição tributária, não informada. (icms cst=30)");
        }

        //valor do ICMS ST
        final String vICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"), 2);
        if (!rst.wasNull()) {
            icms30.setVICMSST(vICMSST);
        }
        if (icms30.getVICMSST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor do icms substituição tributária, não informado. (icms cst=30)");
        }
        
        //vICMSDeson
        if (campoExiste("NFsItems", "NFsItemvICMSDeson")) {
            // The existence check uses NFsItemvICMSDeson while the read uses NFsItemVICMSDeson;
            // both spellings are used as they stand.
            final String vICMSDeson = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSDeson"), 2);
            if (!rst.wasNull() && !vICMSDeson.equals("0.00")) {
                icms30.setVICMSDeson(vICMSDeson);
            }
            
            //motivo ligação com icmsDeson
            final String motDesICMS = Uteis.decimalFormate(rst.getDouble("NFsItemMotDesICMS"), 0);
            // Zero means no exemption reason and leaves the field unset.
            if (!rst.wasNull() && !motDesICMS.equals("0")) {
                icms30.setMotDesICMS(motDesICMS);
            }
        }

        // Callers receive null whenever any error has been stored so far, so they must test for it
        // before adding the group to the item.
        if (erroArmazenado) {
            return null;
        }
        return icms30;
    }

/**
 * Builds ICMS groups for one invoice item. nfId and nfItemId only label the error messages, so
 * they must hold the current invoice and item before any getIcms* call.
 */
    /**
     * Builds the ICMS40 group. cst is one origin digit followed by the two-digit CST, for example
     * "041" gives orig "0" and CST "41". Returns null when cst is too short or any error has been
     * stored.
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 getIcms40(final ResultSet rst, final String cst)
    throws SQLException {
        String s;

        // Checked before the substring calls below, which would throw on a string shorter than
        // three characters.
        if (cst == null || cst.length() < 3) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", cst icms inválido.");
            return null;
        }

        final TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS40();
        ////////////////////////////////////
        // Origem da mercadoria.
        icms.setOrig(cst.substring(0, 1));
        // An invalid origin is recorded but does not stop processing, so the same item can report
        // several problems in one pass.
        if (!icms.getOrig().equals("0") &&
            !icms.getOrig().equals("1") &&
            !icms.getOrig().equals("2") &&
            !icms.getOrig().equals("3") &&
            !icms.getOrig().equals("4") &&
            !icms.getOrig().equals("5") &&
            !icms.getOrig().equals("6") &&
            !icms.getOrig().equals("7") &&
            !icms.getOrig().equals("8")) {

            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", código de origem da mercadoria, "+
                          "inválido. (icms cst="+ cst.substring(1, 3) +")");
        }
        ////////////////////////////////////
        // Tributação do icms.
        icms.setCST(cst.substring(1, 3));
        // Only 40, 41 and 50 are accepted here. Any other CST leaves an error stored, and the
        // method returns null.
        if (!icms.getCST().equals("40") &&    // Não Tributada
            !icms.getCST().equals("41") &&    // Não Tributada
            !icms.getCST().equals("50")) {    // Suspensão

            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", código de tributação "+
                          "do icms, inválido. (icms cst="+ cst.substring(1, 3) +")");
        }
        ////////////////////////////////////
        // Valor do ICMS desonerado.
        if (campoExiste("NFsItems", "NFsItemvICMSDeson")) {
            // getDouble returns 0 for SQL NULL, so wasNull must be called straight after it and
            // before any other read of rst.
            s = Uteis.decimalFormate(rst.getDouble("NFsItemvICMSDeson"), 2);
            // A zero amount is left out, just like a NULL, so the group carries no desonerated
            // value.
            if (!rst.wasNull() && !s.equals("0.00")) {
                icms.setVICMSDeson(s);
            }
            ////////////////////////////////////
            // Motivo da desoneração do ICMS.
            s = Uteis.decimalFormate(rst.getDouble("NFsItemMotDesICMS"), 0);
            // The reason is formatted with zero decimals, so code 0 becomes "0" and is treated as
            // not informed.
            if (!rst.wasNull() && !s.equals("0")) {
                icms.setMotDesICMS(s);
            }
        }
        ////////////////////////////////////
        if (erroArmazenado) {
            return null;
        }

        return icms;
    }

    /**
     * Builds the ICMS51 group. The CST is fixed at "51", and only the first character of cst (the
     * origin) is read, so cst must not be empty.
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 getIcms51(final ResultSet rst, final String cst)
    throws SQLException {
        String s;

        final TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS51();
        ////////////////////////////////////
        // Origem da mercadoria.
        icms.setOrig(cst.substring(0, 1));
        if (!icms.getOrig().equals("0") &&
            !icms.getOrig().equals("1") &&
            !icms.getOrig().equals("2") &&
            !icms.getOrig().equals("3") &&
            !icms.getOrig().equals("4") &&
            !icms.getOrig().equals("5") &&
            !icms.getOrig().equals("6") &&
            !icms.getOrig().equals("7") &&
            !icms.getOrig().equals("8")) {

            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", código de origem da mercadoria, "+
                          "inválido. (icms cst=51)");
        }
        ////////////////////////////////////
        // Tributação do ICMS.
        icms.setCST("51");
        ////////////////////////////////////
        // Modalidade de determinação da BC do ICMS.
        s = rst.getString("NFsItemModBCICMS");
        // Unlike CST 70, a missing modality is not an error here. The field is just left unset.
        if (!rst.wasNull() && !s.isEmpty()) {
            icms.setModBC(s);
        }
        ////////////////////////////////////
        // Percentual da Redução de BC.
        s = Uteis.decimalFormate(rst.getDouble("PercReducaoBaseCalculoIcms"), 2);
        // A NULL reduction leaves pRedBC unset, while a stored 0 is still sent as the formatted
        // zero.
        if (!rst.wasNull()) {
            icms.setPRedBC(s);
        }
        ////////////////////////////////////
        // Valor da BC do ICMS.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"), 2);
        // A zero base is left out, but a zero rate or zero amount is still written.
        if (!rst.wasNull() && !s.equals("0.00")) {
            icms.setVBC(s);
        }
        ////////////////////////////////////
        // Alíquota do imposto do ICMS.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"), 2);
        if (!rst.wasNull()) {
            icms.setPICMS(s);
        }
        ////////////////////////////////////
        // Valor do ICMS da Operação.
        if (campoExiste("NFsItems", "NFsItemICMsOperacao")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemICMsOperacao"), 2);
            if (!rst.wasNull()) {
                icms.setVICMSOp(s);
            }
        }
        ////////////////////////////////////
        // Percentual do diferimento. (4 casas decimais).
        if (campoExiste("NFsItems", "NFsItemPercDiferimento")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemPercDiferimento"), 4);
            if (!rst.wasNull()) {
                icms.setPDif(s);
            }
        }
        ////////////////////////////////////
        // Valor do ICMS diferido.
        if (campoExiste("NFsItems", "NFsItemICMSDiferido")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemICMSDiferido"), 2);
            if (!rst.wasNull()) {
                icms.setVICMSDif(s);
            }
        }
        ////////////////////////////////////
        // Valor do ICMS da operação.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemICMS"), 2);
        if (!rst.wasNull()) {
            icms.setVICMS(s);
        }
        ////////////////////////////////////
        // Valor da BC do FCP.
        if (campoExiste("NFsItems", "NFsItemVBCFCP")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVBCFCP"), 2);
            if (!rst.wasNull()) {
                icms.setVBCFCP(s);
            }
        }
        ////////////////////////////////////
        // Percentual do FCP.
        if (campoExiste("NFsItems", "NFsItemPFCPUF")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemPFCPUF"), 4);
            if (!rst.wasNull()) {
                icms.setPFCP(s);
            }
        }
        ////////////////////////////////////
        // Valor do FCP.
        if (campoExiste("NFsItems", "NFsItemVFCPUF")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVFCPUF"), 2);
            if (!rst.wasNull()) {
                icms.setVFCP(s);
            }
        }
        ////////////////////////////////////
        if (erroArmazenado) {
            return null;
        }

        return icms;
    }

    /**
     * Builds the ICMS60 group with the CST fixed at "60".
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 getIcms60(final ResultSet rst, final String cst)
    throws SQLException {
        String s;

        final TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS60();
        ////////////////////////////////////
        // Origem da mercadoria.
        icms.setOrig(cst.substring(0, 1));
        if (!icms.getOrig().equals("0") &&
            !icms.getOrig().equals("1") &&
            !icms.getOrig().equals("2") &&
            !icms.getOrig().equals("3") &&
            !icms.getOrig().equals("4") &&
            !icms.getOrig().equals("5") &&
            !icms.getOrig().equals("6") &&
            !icms.getOrig().equals("7") &&
            !icms.getOrig().equals("8")) {

            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", código de origem da mercadoria, "+
                          "inválido. (icms cst=60)");
        }
        ////////////////////////////////////
        // Tributação do ICMS.
        icms.setCST("60");
        ////////////////////////////////////
        // Valor da BC do ICMS ST retido.
        if (campoExiste("NFsItems", "NFsItemVBCSTRet")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVBCSTRet"), 2);
            if (!rst.wasNull()) {
                icms.setVBCSTRet(s);
            }
        }
        // The retained ST base is always filled, with "0.00" when the column is absent or NULL.
        if (icms.getVBCSTRet() == null) {
            icms.setVBCSTRet("0.00");
        }
        ////////////////////////////////////
        // Alíquota suportada pelo consumidor final.
        if (campoExiste("NFsItems", "NFsItemPST")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemPST"), 2);
            // This tests the formatted text, not wasNull, so a NULL value still goes through as
            // its formatted zero.
            if (s != null && !s.isEmpty()) {
                icms.setPST(s);
            }
        }
        // Like vBCSTRet, pST always ends up with a value.
        if (icms.getPST() == null) {
            icms.setPST("0.00");
        }
        ////////////////////////////////////
        // Valor do ICMS próprio do substituto.
        if (campoExiste("NFsItems", "NFsItemVICMSSubstituto")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSSubstituto"), 2);
            if (!rst.wasNull()) {
                icms.setVICMSSubstituto(s);
            }
        }
        ////////////////////////////////////
        // Valor do ICMS retido.
        if (campoExiste("NFsItems", "NFsItemVICMSSTRet")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSSTRet"), 2);
            if (!rst.wasNull()) {
                icms.setVICMSSTRet(s);
            }
        }
        // The retained ICMS value is always filled, with "0.00" as the fallback.
        if (icms.getVICMSSTRet() == null) {
            icms.setVICMSSTRet("0.00");
        }
        ////////////////////////////////////
        if (erroArmazenado) {
            return null;
        }

        return icms;
    }

    /**
     * Builds the ICMS70 group. Unlike CST 51, most fields here are required: each one that is
     * missing stores an error, and the method then returns null.
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 getIcms70(final ResultSet rst, final String cst)
    throws SQLException {
        String s;

        final TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS70();
        ////////////////////////////////////
        // Origem da mercadoria.
        icms.setOrig(cst.substring(0, 1));
        if (!icms.getOrig().equals("0") &&
            !icms.getOrig().equals("1") &&
            !icms.getOrig().equals("2") &&
            !icms.getOrig().equals("3") &&
            !icms.getOrig().equals("4") &&
            !icms.getOrig().equals("5") &&
            !icms.getOrig().equals("6") &&
            !icms.getOrig().equals("7") &&
            !icms.getOrig().equals("8")) {

            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", código de origem da mercadoria, "+
                          "inválido. (icms cst=70)");
        }
        ////////////////////////////////////
        // Tributação do ICMS.
        icms.setCST("70");
        ////////////////////////////////////
        // Modalidade de determinação da BC do ICMS.
        s = rst.getString("NFsItemModBCICMS");
        // A NULL or empty modality leaves modBC unset, and the check below then reports it as not
        // informed.
        if (s != null && !s.isEmpty()) {
            icms.setModBC(s);
        }
        // The modality is first reported as not informed, and only when present is it checked
        // against the allowed range 0 to 3.
        if (icms.getModBC() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", modalidade de determinação da base "+
                          "de cálculo do icms, não informada. (icms cst=70)");
        }
        else if (!icms.getModBC().equals("0") &&
            !icms.getModBC().equals("1") &&
            !icms.getModBC().equals("2") &&
            !icms.getModBC().equals("3")) {

            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", modalidade '"+ icms.getModBC() +
                          "' de determinação da base "+ "de cálculo do icms, inválida. (icms cst=70)");
        }
        ////////////////////////////////////
        // Percentual da Redução de BC.
        s = Uteis.decimalFormate(rst.getDouble("PercReducaoBaseCalculoIcms"), 2);
        if (!rst.wasNull()) {
            icms.setPRedBC(s);
        }
        // pRedBC is still null only when the column was SQL NULL, because a stored zero is set as
        // text.
        if (icms.getPRedBC() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", percentual da redução de base de cálculo, "+
                          "não informado. (icms cst=70)");
        }
        ////////////////////////////////////
        // Valor da BC do ICMS.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"), 2);
        if (!rst.wasNull()) {
            icms.setVBC(s);
        }
        if (icms.getVBC() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", valor da base de cálculo do icms, "+
                          "não informado. (icms cst=70)");
        }
        ////////////////////////////////////
        // Alíquota do imposto do ICMS.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"), 2);
        if (!rst.wasNull()) {
            icms.setPICMS(s);
        }
        if (icms.getPICMS() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", alíquota do imposto do icms, "+
                          "não informado. (icms cst=70)");
        }
        ////////////////////////////////////
        // Valor do ICMS da Operação.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemICMS"), 2);
        if (!rst.wasNull()) {
            icms.setVICMS(s);
        }
        if (icms.getVICMS() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", valor do icms, não informado. "+
                          "(icms cst=70)");
        }
        ////////////////////////////////////
        // Valor da BC do FCP.
        if (campoExiste("NFsItems", "NFsItemVBCFCP")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVBCFCP"), 2);
            if (!rst.wasNull()) {
                icms.setVBCFCP(s);
            }
        }
        ////////////////////////////////////
        // Percentual do FCP.
        if (campoExiste("NFsItems", "NFsItemPFCPUF")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemPFCPUF"), 4);
            if (!rst.wasNull()) {
                icms.setPFCP(s);
            }
        }
        ////////////////////////////////////
        // Valor do FCP.
        if (campoExiste("NFsItems", "NFsItemVFCPUF")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVFCPUF"), 2);
            if (!rst.wasNull()) {
                icms.setVFCP(s);
            }
        }
        ////////////////////////////////////
        // Modalidade de determinação da BCST do ICMS.
        s = rst.getString("NFsItemModBCICMSST");
        if (s != null && !s.isEmpty()) {
            icms.setModBCST(s);
        }
        if (icms.getModBCST() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", modalidade de determinação da base "+
                          "de cálculo do icms substituição tributária, não informado. (icms cst=70)");
        }
        else if ( !icms.getModBCST().equals("0") &&
            !icms.getModBCST().equals("1") &&
            !icms.getModBCST().equals("2") &&
            !icms.getModBCST().equals("3") &&
            !icms.getModBCST().equals("4") &&
            !icms.getModBCST().equals("5") &&
            !icms.getModBCST().equals("6")) {

            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", modalidade '"+ icms.getModBCST()+ "' "+
                          "de determinação da base de cálculo do icms substituição tributária, não "+
                          "informado. (icms cst=70)");
        }
        ////////////////////////////////////
        // Percentual de Margem de Valor Adicionado do ICMS ST.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"), 2);
        // A zero MVA is left out, while a zero ST base, rate or amount is still written.
        if (!rst.wasNull() && !s.equals("0.00")) {
            icms.setPMVAST(s);
        }
        ////////////////////////////////////
        // Percentual da Redução de BC do ICMS ST.
        s = Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"), 2);
        if (!rst.wasNull() && !s.equals("0.00")) {
            icms.setPRedBCST(s);
        }
        ////////////////////////////////////
        // Valor da BC do ICMS ST.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"), 2);
        if (!rst.wasNull()) {
            icms.setVBCST(s);
        }
        if (icms.getVBCST() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", valor da base de cálculo do "+
                          "icms substituição tributária, não informado. (icms cst=70)");
        }
        ////////////////////////////////////
        // Alíquota do imposto do ICMS ST.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"), 2);
        if (!rst.wasNull()) {
            icms.setPICMSST(s);
        }
        if (icms.getPICMSST() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", alíquota do imposto do icms "+
                          "substituição tributária, não informada. (icms cst=70)");
        }
        ////////////////////////////////////
        // Valor do ICMS ST.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"), 2);
        if (!rst.wasNull()) {
            icms.setVICMSST(s);
        }
        if (icms.getVICMSST() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", valor do icms substituição "+
                          "tributária, não informado. (icms cst=70)");
        }
        ////////////////////////////////////
        // Valor do ICMS desonerado.
        if (campoExiste("NFsItems", "NFsItemvICMSDeson")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSDeson"), 2);
            if (!rst.wasNull() && !s.equals("0.00")) {
                icms.setVICMSDeson(s);
            }
            ////////////////////////////////////
            // Motivo da desoneração do ICMS.
            s = Uteis.decimalFormate(rst.getDouble("NFsItemMotDesICMS"), 0);
            if (!rst.wasNull() && !s.equals("0")) {
                icms.setMotDesICMS(s);
            }
        }
        ////////////////////////////////////
        if (erroArmazenado) {
            return null;
        }

        return icms;
    }

    /**
     * Builds the CST 90 ICMS group from the current ResultSet row. The first character of cst is
     * the origin code. Returns null if any error has been stored.
     */
    private static ICMS90 getIcms90(ResultSet rst, String cst) throws SQLException {     
        ICMS90 icms=new ICMS90();

        // Only the first character is read, so cst must hold at least one character or substring
        // throws.
        icms.setOrig(cst.substring(0, 1));
        if(!icms.getOrig().equals("0") && !icms.getOrig().equals("1")
                && !icms.getOrig().equals("2") && !icms.getOrig().equals("3")
                && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
                && !icms.getOrig().equals("6") && !icms.getOrig().equals("7")
                && !icms.getOrig().equals("8"))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", código de origem da mercadoria, inválido. (icms cst=90)");
        // The CST is fixed at "90" here rather than taken from cst.
        icms.setCST("90");        
        
        String modBC = rst.getString("NFsItemModBCICMS");
        if(modBC != null && !modBC.isEmpty())
            icms.setModBC(modBC);        
        if(icms.getModBC()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", modalidade de determinação da base de cálculo, não informada. (icms cst=90)");
        else if(!icms.getModBC().equals("0") && !icms.getModBC().equals("1")
                && !icms.getModBC().equals("2") && !icms.getModBC().equals("3"))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", modalidade '"+icms.getModBC()+"' de determinação da base de cálculo, inválida. (icms cst=90)");

        // getDouble returns 0 for SQL NULL, so the wasNull() right after it is what tells a
        // missing value apart from a real zero. Nothing else may read a column between the two
        // calls.
        String redBC = Uteis.decimalFormate(rst.getDouble("PercReducaoBaseCalculoIcms"),2);
        // A reduction of zero counts as absent, so the optional percentage is left unset instead
        // of being sent as "0.00".
        if(!rst.wasNull() && !redBC.equals("0.00"))
            icms.setPRedBC(redBC);
                
        // Unlike the optional percentages, a zero base is still set, because here only NULL counts
        // as missing.
        String vbc = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"),2);
        if(!rst.wasNull())
            icms.setVBC(vbc);
        if(icms.getVBC()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da base de cálculo do icms, não informado. (icms cst=90)");

        String picms=Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"),2);
        if(!rst.wasNull())
            icms.setPICMS(picms);
        if(icms.getPICMS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota do imposto do icms, não informado. (icms cst=90)");

        String vicms=Uteis.decimalFormate(rst.getDouble("NFsItemICMS"),2);
        if(!rst.wasNull())
            icms.setVICMS(vicms);
        if(icms.getVICMS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do icms, não informado. (icms cst=90)");
        
        // Guarded by campoExiste because this column may not exist in the table, and reading an
        // absent column from the ResultSet throws SQLException.
        if(campoExiste("NFsItems", "NFsItemVBCFCP")){
            String vBCFCP = Uteis.decimalFormate(rst.getDouble("NFsItemVBCFCP"),2);
            if(!rst.wasNull())
                icms.setVBCFCP(vBCFCP);
        }

        if(campoExiste("NFsItems", "NFsItemPFCPUF")){
            // The FCP percentage is formatted with four decimals, unlike the other values here,
            // which use two.
            String pFCP = Uteis.decimalFormate(rst.getDouble("NFsItemPFCPUF"),4);
            if(!rst.wasNull())
                icms.setPFCP(pFCP);
        }

        if(campoExiste("NFsItems", "NFsItemVFCPUF")){
            String vFCP = Uteis.decimalFormate(rst.getDouble("NFsItemVFCPUF"),2);
            if(!rst.wasNull())
                icms.setVFCP(vFCP);
        }

        // modBCST is set only when it is non-null and non-empty. Because the setter is skipped
        // otherwise, the null check below covers both cases.
        String modBCST=rst.getString("NFsItemModBCICMSST");
        if(modBCST != null && !modBCST.isEmpty()){
            icms.setModBCST(modBCST);
        }
        if(icms.getModBCST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", modalidade de determinação da base de cálculo do icms substituição tributária, não informado. (icms cst=90)");
        else if(!icms.getModBCST().equals("0") && !icms.getModBCST().equals("1")
                && !icms.getModBCST().equals("2") && !icms.getModBCST().equals("3")
                && !icms.getModBCST().equals("4") && !icms.getModBCST().equals("5")
                && !icms.getModBCST().equals("6"))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", modalidade '"+icms.getModBCST()+"' de determinação da base de cálculo do icms substituição tributária, inválida. (icms cst=90)");
            
        // As with the other optional percentages, a zero MVA is left unset rather than sent as
        // "0.00".
        String pMVAST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"),2);
        if(!rst.wasNull() && !pMVAST.equals("0.00"))
            icms.setPMVAST(pMVAST);

        String pRedBCST=Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"),2);
        if(!rst.wasNull() && !pRedBCST.equals("0.00"))
            icms.setPRedBCST(pRedBCST);

        String vBCST=Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"),2);
        if(!rst.wasNull())
            icms.setVBCST(vBCST);
        if(icms.getVBCST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da base de cálculo do icms substituição tributária, não informado. (icms cst=90)");

        String pICMSST=Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"),2);
        if(!rst.wasNull())
            icms.setPICMSST(pICMSST);
        if(icms.getPICMSST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota do imposto do icms substituição tributária, não informado. (icms cst=90)");

        String vICMSST=Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"),2);
        if(!rst.wasNull())
            icms.setVICMSST(vICMSST);
        if(icms.getVICMSST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do icms substituição tributária, não informado. (icms cst=90)");
                
        // The existence check uses "NFsItemvICMSDeson" while the read uses "NFsItemVICMSDeson".
        // The read relies on the driver matching column labels regardless of case.
        if(campoExiste("NFsItems", "NFsItemvICMSDeson")){
            String vICMSDeson = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSDeson"), 2);
            if(!rst.wasNull() && !vICMSDeson.equals("0.00"))
                icms.setVICMSDeson(vICMSDeson);

            // The reason code is formatted with no decimals, so "0" means no reason and is
            // omitted.
            String motDesICMS = Uteis.decimalFormate(rst.getDouble("NFsItemMotDesICMS"), 0);
            if(!rst.wasNull() && !motDesICMS.equals("0"))
                icms.setMotDesICMS(motDesICMS);
        }
        
        // The object is discarded if any error was stored, including one stored before this call.
        if(erroArmazenado)
            return null;
        return icms;
    }        
    
    /**
     * Builds the ICMS sharing (partilha) group. cst is origin plus a two-character CST, so it
     * needs at least three characters because substring(1, 3) is taken.
     */
    private static ICMSPart getIcmsPart(ResultSet rst, String cst) throws SQLException {     
        ICMSPart icms=new ICMSPart();

        icms.setOrig(cst.substring(0, 1));
        if(!icms.getOrig().equals("0") && !icms.getOrig().equals("1")
                && !icms.getOrig().equals("2") && !icms.getOrig().equals("3")
                && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
                && !icms.getOrig().equals("6") && !icms.getOrig().equals("7")
                && !icms.getOrig().equals("8"))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", código de origem da mercadoria, inválido. (partilha do icms cst=10)");
        // Unlike the other builders, here the CST comes from the input string.
        icms.setCST(cst.substring(1, 3));
        
        String modBC=rst.getString("NFsItemModBCICMS");
        // The null test uses wasNull() after getString. For a NULL column it is true before modBC
        // would be dereferenced, so isEmpty() is never called on null.
        if(!rst.wasNull() && !modBC.isEmpty())
            icms.setModBC(modBC);
        if(icms.getModBC() == null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", modalidade de determinação da base de cálculo do icms, não informada. (partilha do icms cst=10)");
        
        String pRedBC = Uteis.decimalFormate(rst.getDouble("PercReducaoBaseCalculoIcms"),2);
        if(!rst.wasNull() && !pRedBC.equals("0.00"))
            icms.setPRedBC(pRedBC);
        
        String vbc = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"),2);
        if(!rst.wasNull())
            icms.setVBC(vbc);
        if(icms.getVBC() == null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da base de cálculo do icms, não informado. (partilha do icms cst=10)");

        String picms=Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"),2);
        if(!rst.wasNull())
            icms.setPICMS(picms);
        if(icms.getPICMS() == null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota do imposto do icms, não informada. (icms cst=10)");

        String vicms=Uteis.decimalFormate(rst.getDouble("NFsItemICMS"),2);
        if(!rst.wasNull())
            icms.setVICMS(vicms);
        if(icms.getVICMS() == null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do icms, não informado. (partilha do icms cst=10)");
        
        String modBCST=rst.getString("NFsItemModBCICMSST");
        if(modBCST != null && !modBCST.isEmpty()){
            icms.setModBCST(modBCST);
        }
        if(icms.getModBCST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", modalidade de determinação da base de cálculo do icms substituição tributária, não informada. (partilha do icms cst=10)");
        else if(!icms.getModBCST().equals("0") && !icms.getModBCST().equals("1")
                && !icms.getModBCST().equals("2") && !icms.getModBCST().equals("3")
                && !icms.getModBCST().equals("4") && !icms.getModBCST().equals("5")
                && !icms.getModBCST().equals("6"))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", modalidade de determinação da base de cálculo do icms substituição tributária, inválida. (partilha do icms cst=10)");
            
        String pMVAST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"),2);
        if(!rst.wasNull() && !pMVAST.equals("0.00"))
            icms.setPMVAST(pMVAST);

        String pRedBCST=Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"),2);
        if(!rst.wasNull() && !pRedBCST.equals("0.00"))
            icms.setPRedBCST(pRedBCST);

        String vBCST=Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"),2);
        if(!rst.wasNull())
            icms.setVBCST(vBCST);
        if(icms.getVBCST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da base de cálculo do icms substituição tributária, não informado. (partilha do icms cst=10)");

        String pICMSST=Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"),2);
        if(!rst.wasNull())
            icms.setPICMSST(pICMSST);
        if(icms.getPICMSST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota do imposto do icms substituição tributária, não informada. (partilha do icms cst=10)");

        String vICMSST=Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"),2);
        if(!rst.wasNull())
            icms.setVICMSST(vICMSST);
        if(icms.getVICMSST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do icms substituição tributária, não informada. (partilha do icms cst=10)");        

        // The destination state is the ST state for the sharing group. If it is missing, UFST
        // stays null and an error is stored below.
        String ufdestino = getUfDestinatario();
        if(ufdestino!=null)
            icms.setUFST(getTUf(ufdestino,"getIcmsPart"));
        if(icms.getUFST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", silga da UF destino, não informada. (partilha do icms cst=10)");
        
        // The operation's own base percentage is always sent as 100.00.
        icms.setPBCOp("100.00");
        
        if(erroArmazenado)
            return null;
        return icms;
    }          
    
    /**
     * Builds the group for ST withheld earlier (CST fixed at "41"). The retained and destination
     * values are read from the ST columns of the item row.
     */
    private static ICMSST getIcmsST(ResultSet rst, String cst) throws SQLException {     
        ICMSST icms=new ICMSST();

        icms.setOrig(cst.substring(0, 1));
        if(!icms.getOrig().equals("0") && !icms.getOrig().equals("1")
                && !icms.getOrig().equals("2") && !icms.getOrig().equals("3")
                && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
                && !icms.getOrig().equals("6") && !icms.getOrig().equals("7")
                && !icms.getOrig().equals("8"))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", código de origem da mercadoria, inválido. (icms st cst=41)");        
        icms.setCST("41");
        
        // Each wasNull() refers to the getDouble call immediately before it, so the
        // read-then-check pairs must stay together.
        String vBCSTRet=Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"),2);
        if(!rst.wasNull())
            icms.setVBCSTRet(vBCSTRet);
        if(icms.getVBCSTRet()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da base de cálculo do icms substituição tributária retido, não informado. (icms st cst="+cst.substring(1, 3)+")");
                    
        String vICMSSTRet=Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"),2);
        if(!rst.wasNull())
            icms.setVICMSSTRet(vICMSSTRet);
        if(icms.getVICMSSTRet()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do icms substituição tributária retido, não informado. (icms st cst="+cst.substring(1, 3)+")");  
                    
        String vBCSTDest=Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"),2);
        if(!rst.wasNull())
            icms.setVBCSTDest(vBCSTDest);
        if(icms.getVBCSTDest()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do icms substituição tributária da UF de destino, não informado. (icms st cst="+cst.substring(1, 3)+")");     
            
        String vICMSSTDest=Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"),2);
        if(!rst.wasNull())
            icms.setVICMSSTDest(vICMSSTDest);
        if(icms.getVICMSSTDest()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do icms substituição tributária da UF de destino, não informado. (icms st cst="+cst.substring(1, 3)+")");     
                                                        
        if(erroArmazenado)
            return null;
        return icms;
    }      
    
    /**
     * Builds the Simples Nacional CSOSN 101 group (credit allowed). Only the credit rate and
     * credit value are required.
     */
    private static ICMSSN101 getIcmsSN101(ResultSet rst, String cst) throws SQLException {     
        ICMSSN101 icms=new ICMSSN101();

        icms.setOrig(cst.substring(0, 1));
        if(!icms.getOrig().equals("0") && !icms.getOrig().equals("1")
                && !icms.getOrig().equals("2") && !icms.getOrig().equals("3")
                && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
                && !icms.getOrig().equals("6") && !icms.getOrig().equals("7")
                && !icms.getOrig().equals("8"))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", código de origem da mercadoria, inválido. (icms csosn=101)");        
        icms.setCSOSN("101");
        
        // A zero credit rate is still set. Only NULL makes it count as missing.
        String pCredSN=Uteis.decimalFormate(rst.getDouble("NFsItemAliqSNCredito"),2);
        if(!rst.wasNull())
            icms.setPCredSN(pCredSN);
        if(icms.getPCredSN()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota aplicável de cálculo do crédito, não informado. (icms csosn=101)");
                    
        String vCredICMSSN=Uteis.decimalFormate(rst.getDouble("NFsItemCredICMSSN"),2);
        if(!rst.wasNull())
            icms.setVCredICMSSN(vCredICMSSN);
        if(icms.getVCredICMSSN()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do crédito do icms (simples nacional), não informado. (icms csosn=101)");  
                                                                    
        // As in the other builders, any stored error turns the result into null, so callers must
        // handle a null group.
        if(erroArmazenado)
            return null;
        return icms;
    }      

	/**
	 * Builds the ICMSSN102 group from the first four characters of cst. The first character is the
	 * origin and the next three are the CSOSN, so cst shorter than four characters throws
	 * StringIndexOutOfBoundsException. Returns null whenever erroArmazenado is set, including by a
	 * call made before this one.
	 */
	private static TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 getIcmsSN102(ResultSet rst, String cst) throws SQLException {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102();

		// For cst "0102", origin is "0" and CSOSN is "102".
		icms.setOrig(cst.substring(0, 1));
		// Only origins "0" through "8" are accepted. Any other value is reported but still kept on
		// the object, and the null return below makes sure it is never used.
		if (!icms.getOrig().equals("0") && !icms.getOrig().equals("1") && !icms.getOrig().equals("2")
				&& !icms.getOrig().equals("3") && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
				&& !icms.getOrig().equals("6") && !icms.getOrig().equals("7") && !icms.getOrig().equals("8")) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", código de origem da mercadoria, inválido. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		// Unlike the 201, 500 and 900 builders, the CSOSN here is copied from cst instead of being
		// fixed, so this one method serves every code that maps to this group.
		icms.setCSOSN(cst.substring(1, 4));

		// erroArmazenado is static and is not cleared here. A flag left over from an earlier item
		// or field also makes this method return null.
		if (erroArmazenado) {
			return null;
		}

		return icms;
	}

	/**
	 * Builds the ICMSSN201 group with substitution-tax fields and Simples Nacional credit fields.
	 * Each missing required value is reported on its own, so a single row can add several errors
	 * before the null return.
	 */
	private static TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 getIcmsSN201(ResultSet rst, String cst) throws SQLException {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201();

		icms.setOrig(cst.substring(0, 1));
		if (!icms.getOrig().equals("0") && !icms.getOrig().equals("1") && !icms.getOrig().equals("2")
				&& !icms.getOrig().equals("3") && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
				&& !icms.getOrig().equals("6") && !icms.getOrig().equals("7") && !icms.getOrig().equals("8")) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", código de origem da mercadoria, inválido. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		// The CSOSN is fixed to "201" whatever cst holds after its first character, while the
		// error messages still quote cst.
		icms.setCSOSN("201");

		// A NULL or empty column leaves modBCST unset, and the check below reports it as not
		// informed. The range check runs only when a value is present.
		String modBCST = rst.getString("NFsItemModBCICMSST");
		if (modBCST != null && !modBCST.isEmpty()) {
			icms.setModBCST(modBCST);
		}
		// Accepted modalities are "0" through "6".
		if (icms.getModBCST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", modalidade de determinação da base de cálculo do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		} else {
			if (!icms.getModBCST().equals("0") && !icms.getModBCST().equals("1") && !icms.getModBCST().equals("2")
					&& !icms.getModBCST().equals("3") && !icms.getModBCST().equals("4") && !icms.getModBCST().equals("5")
					&& !icms.getModBCST().equals("6")) {
				armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
						+ ", modalidade '" + icms.getModBCST() + "' de determinação da base de cálculo do icms substituição tributária, inválida. (icms csosn=" + cst.substring(1, 4) + ")");
			}
		}

		// getDouble returns 0 for SQL NULL, so wasNull must be read right after it to tell a NULL
		// from a real zero. decimalFormate does not touch rst, so it can run in between.
		String pMVAST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"), 2);
		// A zero MVA percentage is left out entirely. For example, 0 becomes "0.00", which is
		// skipped, while 35.5 becomes "35.50", which is set.
		if (!rst.wasNull()) {
			if (!pMVAST.equals("0.00")) {
				icms.setPMVAST(pMVAST);
			}
		}
		// The base-reduction percentage follows the same rule: it is optional and is omitted when
		// NULL or zero.
		String pRedBCST = Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"), 2);
		if (!rst.wasNull()) {
			if (!pRedBCST.equals("0.00")) {
				icms.setPRedBCST(pRedBCST);
			}
		}
		// Unlike the percentages, the base value is set even when it is zero. Only a NULL column
		// leaves it unset.
		String vBCST = Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"), 2);
		if (!rst.wasNull()) {
			icms.setVBCST(vBCST);
		}
		// A missing ST base is always reported, because this group requires it.
		if (icms.getVBCST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor da base de cálculo do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String pICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"), 2);
		if (!rst.wasNull()) {
			icms.setPICMSST(pICMSST);
		}
		if (icms.getPICMSST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", alíquota do imposto do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String vICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"), 2);
		if (!rst.wasNull()) {
			icms.setVICMSST(vICMSST);
		}
		if (icms.getVICMSST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		// In this group the credit rate and credit value are required and are read from the
		// Credito and CredICMSSN columns.
		String pCredSN = Uteis.decimalFormate(rst.getDouble("NFsItemAliqSNCredito"), 2);
		if (!rst.wasNull()) {
			icms.setPCredSN(pCredSN);
		}
		if (icms.getPCredSN() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", alíquota aplicável de cálculo do crédito, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String vCredICMSSN = Uteis.decimalFormate(rst.getDouble("NFsItemCredICMSSN"), 2);
		if (!rst.wasNull()) {
			icms.setVCredICMSSN(vCredICMSSN);
		}
		if (icms.getVCredICMSSN() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor do crédito do icms (simples nacional), não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		if (erroArmazenado) {
			return null;
		}

		return icms;
	}

	/**
	 * Same rules as getIcmsSN201, but without the credit fields. The CSOSN is taken from cst, so
	 * codes sharing this group keep their own value.
	 */
	private static TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 getIcmsSN202(ResultSet rst, String cst) throws SQLException {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202();

		icms.setOrig(cst.substring(0, 1));
		if (!icms.getOrig().equals("0") && !icms.getOrig().equals("1") && !icms.getOrig().equals("2")
				&& !icms.getOrig().equals("3") && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
				&& !icms.getOrig().equals("6") && !icms.getOrig().equals("7") && !icms.getOrig().equals("8")) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", código de origem da mercadoria, inválido. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		icms.setCSOSN(cst.substring(1, 4));

		String modBCST = rst.getString("NFsItemModBCICMSST");
		if (modBCST != null && !modBCST.isEmpty()) {
			icms.setModBCST(modBCST);
		}
		if (icms.getModBCST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", modalidade de determinação da base de cálculo do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		} else {
			if (!icms.getModBCST().equals("0") && !icms.getModBCST().equals("1") && !icms.getModBCST().equals("2")
					&& !icms.getModBCST().equals("3") && !icms.getModBCST().equals("4") && !icms.getModBCST().equals("5")
					&& !icms.getModBCST().equals("6")) {
				armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
						+ ", modalidade '" + icms.getModBCST() + "' de determinação da base de cálculo do icms substituição tributária, inválida. (icms csosn=" + cst.substring(1, 4) + ")");
			}
		}

		String pMVAST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"), 2);
		if (!rst.wasNull()) {
			if (!pMVAST.equals("0.00")) {
				icms.setPMVAST(pMVAST);
			}
		}
		String pRedBCST = Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"), 2);
		if (!rst.wasNull()) {
			if (!pRedBCST.equals("0.00")) {
				icms.setPRedBCST(pRedBCST);
			}
		}
		String vBCST = Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"), 2);
		if (!rst.wasNull()) {
			icms.setVBCST(vBCST);
		}
		if (icms.getVBCST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor da base de cálculo do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String pICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"), 2);
		if (!rst.wasNull()) {
			icms.setPICMSST(pICMSST);
		}
		if (icms.getPICMSST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", alíquota do imposto do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String vICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"), 2);
		if (!rst.wasNull()) {
			icms.setVICMSST(vICMSST);
		}
		if (icms.getVICMSST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		if (erroArmazenado) {
			return null;
		}

		return icms;
	}

	/**
	 * Builds the ICMSSN500 group for retained substitution tax. The optional columns are probed
	 * with campoExiste so that a table without them still produces a group.
	 */
	private static TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 getIcmsSN500(ResultSet rst, String cst) throws SQLException {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500();

		icms.setOrig(cst.substring(0, 1));
		if (!icms.getOrig().equals("0") && !icms.getOrig().equals("1") && !icms.getOrig().equals("2")
				&& !icms.getOrig().equals("3") && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
				&& !icms.getOrig().equals("6") && !icms.getOrig().equals("7") && !icms.getOrig().equals("8")) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", código de origem da mercadoria, inválido. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		// The CSOSN is fixed to "500".
		icms.setCSOSN("500");

		// When the column exists but holds NULL, the field stays unset. When the column does not
		// exist, the field becomes "0.00".
		if (campoExiste("NFsItems", "NFsItemVBCSTRet")) {
			String vBCSTRet = Uteis.decimalFormate(rst.getDouble("NFsItemVBCSTRet"), 2);
			if (!rst.wasNull()) {
				icms.setVBCSTRet(vBCSTRet);
			}
		} else {
			// Absence of the column is treated as a zero value rather than a missing one.
			icms.setVBCSTRet("0.00");
		}

		// This read has no wasNull check, so a NULL column is formatted the same as a zero value.
		if (campoExiste("NFsItems", "NFsItemPST")) {
			String pST = Uteis.decimalFormate(rst.getDouble("NFsItemPST"), 2);
			if (pST != null && !pST.isEmpty()) {
				icms.setPST(pST);
			}
		} else {
			icms.setPST("0.00");
		}

		// This field has no fallback and stays unset when the column is absent or NULL.
		if (campoExiste("NFsItems", "NFsItemVICMSSubstituto")) {
			String vICMSSubstituto = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSSubstituto"), 2);
			if (!rst.wasNull()) {
				icms.setVICMSSubstituto(vICMSSubstituto);
			}
		}

		// Same fallback rule as NFsItemVBCSTRet.
		if (campoExiste("NFsItems", "NFsItemVICMSSTRet")) {
			String vICMSSTRet = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSSTRet"), 2);
			if (!rst.wasNull()) {
				icms.setVICMSSTRet(vICMSSTRet);
			}
		} else {
			icms.setVICMSSTRet("0.00");
		}

		if (erroArmazenado) {
			return null;
		}

		return icms;
	}

	/**
	 * Builds the ICMSSN900 group, which carries both the normal ICMS fields and the
	 * substitution-tax fields. All of them are required except the percentages and the credit.
	 */
	private static TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 getIcmsSN900(ResultSet rst, String cst) throws SQLException {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900();

		icms.setOrig(cst.substring(0, 1));
		if (!icms.getOrig().equals("0") && !icms.getOrig().equals("1") && !icms.getOrig().equals("2")
				&& !icms.getOrig().equals("3") && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
				&& !icms.getOrig().equals("6") && !icms.getOrig().equals("7") && !icms.getOrig().equals("8")) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", código de origem da mercadoria, inválido. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		icms.setCSOSN("900");

		// Accepted normal-base modalities are "0" through "3", which is narrower than the "0"
		// through "6" accepted for the ST modality below.
		String modBC = rst.getString("NFsItemModBCICMS");
		if (modBC != null && !modBC.isEmpty()) {
			icms.setModBC(modBC);
		}
		if (icms.getModBC() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", modalidade de determinação da base de cálculo, não informada. (icms csosn=" + cst.substring(1, 4) + ")");
		} else {
			if (!icms.getModBC().equals("0") && !icms.getModBC().equals("1") && !icms.getModBC().equals("2")
					&& !icms.getModBC().equals("3")) {
				armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
						+ ", modalidade '" + icms.getModBC() + "' de determinação da base de cálculo, inválida. (icms csosn=" + cst.substring(1, 4) + ")");
			}
		}

		// The normal base reduction is omitted when NULL or "0.00", just like the ST reduction.
		String redBC = Uteis.decimalFormate(rst.getDouble("PercReducaoBaseCalculoIcms"), 2);
		if (!rst.wasNull()) {
			if (!redBC.equals("0.00")) {
				icms.setPRedBC(redBC);
			}
		}

		String vbc = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"), 2);
		if (!rst.wasNull()) {
			icms.setVBC(vbc);
		}
		if (icms.getVBC() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor da base de cálculo do icms, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		// The column name NFsItemAliqICMN is used exactly as the table defines it.
		String picms = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"), 2);
		if (!rst.wasNull()) {
			icms.setPICMS(picms);
		}
		if (icms.getPICMS() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", alíquota do imposto do icms, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String vicms = Uteis.decimalFormate(rst.getDouble("NFsItemICMS"), 2);
		if (!rst.wasNull()) {
			icms.setVICMS(vicms);
		}
		if (icms.getVICMS() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor do icms, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String modBCST = rst.getString("NFsItemModBCICMSST");
		if (modBCST != null && !modBCST.isEmpty()) {
			icms.setModBCST(modBCST);
		}
		if (icms.getModBCST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", modalidade de determinação da base de cálculo do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		} else {
			if (!icms.getModBCST().equals("0") && !icms.getModBCST().equals("1") && !icms.getModBCST().equals("2")
					&& !icms.getModBCST().equals("3") && !icms.getModBCST().equals("4") && !icms.getModBCST().equals("5")
					&& !icms.getModBCST().equals("6")) {
				armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
						+ ", modalidade '" + icms.getModBCST() + "' de determinação da base de cálculo do icms substituição tributária, inválida. (icms csosn=" + cst.substring(1, 4) + ")");
			}
		}

		String pMVAST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"), 2);
		if (!rst.wasNull()) {
			if (!pMVAST.equals("0.00")) {
				icms.setPMVAST(pMVAST);
			}
		}
		String pRedBCST = Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"), 2);
		if (!rst.wasNull()) {
			if (!pRedBCST.equals("0.00")) {
				icms.setPRedBCST(pRedBCST);
			}
		}
		String vBCST = Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"), 2);
		if (!rst.wasNull()) {
			icms.setVBCST(vBCST);
		}
		if (icms.getVBCST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor da base de cálculo do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String pICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"), 2);
		if (!rst.wasNull()) {
			icms.setPICMSST(pICMSST);
		}
		if (icms.getPICMSST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", alíquota do imposto do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		String vICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"), 2);
		if (!rst.wasNull()) {
			icms.setVICMSST(vICMSST);
		}
		if (icms.getVICMSST() == null) {
			armazenaErros("NF id=" + nfId + ", item id=" + nfItemId
					+ ", valor do icms substituição tributária, não informado. (icms csosn=" + cst.substring(1, 4) + ")");
		}

		// In this group the credit fields are optional, are read from NFsItemAliqICMSSN and
		// NFsItemICMSSN, and raise no error when NULL.
		String pCredSN = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSSN"), 2);
		if (!rst.wasNull()) {
			icms.setPCredSN(pCredSN);
		}

		String vCredICMSSN = Uteis.decimalFormate(rst.getDouble("NFsItemICMSSN"), 2);
		if (!rst.wasNull()) {
			icms.setVCredICMSSN(vCredICMSSN);
		}

		// Every check above runs before this return, so all problems found in one row are stored
		// together.
		if (erroArmazenado) {
			return null;
		}

		return icms;
	}

    /**
     * Builds the IPI group for the current item. Returns null when the CST is null, when the CST
     * is not in either list below, or when the chosen subgroup could not be built, so the caller
     * must treat null as "no IPI group".
     */
    private static TIpi getIpi(ResultSet rst) throws SQLException {
        TIpi ipi = new TIpi();
        // NFsItemCEnq is read only when campoExiste reports the column, so databases without it
        // still work. Without this check, getString would throw SQLException on a missing column.
        if(campoExiste("NFsItems","NFsItemCEnq")){
            String cEnq = rst.getString("NFsItemCEnq");
            if(!rst.wasNull())
                ipi.setCEnq(cEnq);
        }

        // A missing, null or empty enquadramento code falls back to "999", so cEnq is never empty
        // in a returned group.
        if(ipi.getCEnq()==null || ipi.getCEnq().isEmpty())
            ipi.setCEnq("999");

        String cst = rst.getString("NFsItemCSTIPI");
        // A null IPI CST is not an error here. No subgroup gets set, and the check at the end
        // returns null. PIS and COFINS instead record an error for a null CST.
        if(!rst.wasNull()) {
            if (cst.equals("00") || cst.equals("49") || cst.equals("50") || cst.equals("99")) {
                TIpi.IPITrib ipiTrib = getIpiTrib(rst, cst);
                if (ipiTrib != null)
                    ipi.setIPITrib(ipiTrib);
            } else if (cst.equals("01") || cst.equals("02") || cst.equals("03") || cst.equals("04") || cst.equals("05") || cst.equals("51")
                        || cst.equals("52") || cst.equals("53") || cst.equals("54") || cst.equals("55")) {
                TIpi.IPINT ipiNT = getIpiNT(rst, cst);
                if (ipiNT != null)
                    ipi.setIPINT(ipiNT);
            } else {
                // An unknown CST records an error and returns null straight away, so no partial
                // IPI group is returned.
                armazenaErros("NF id="+nfId+" item id="+nfItemId +", código da situação tributária '" + cst + "', inválido para o ipi.");
                return null;
            }
        }

        // This also covers a subgroup builder that returned null after an error, because the empty
        // group is dropped instead of returned.
        if(ipi.getIPITrib()==null && ipi.getIPINT()==null)
            return null;

        return ipi;
    }

    /**
     * Builds the taxed IPI subgroup. It returns null whenever erroArmazenado is set. That flag is
     * only read in these methods, never reset, so an error recorded earlier for the same note also
     * makes this return null.
     */
    private static TIpi.IPITrib getIpiTrib(ResultSet rst, String cst) throws SQLException {
        TIpi.IPITrib ipi = new TIpi.IPITrib();
        ipi.setCST(cst);

        // getIpi already limits the CST to these four codes. This check only fires if another
        // caller passes a different code.
        if(!(ipi.getCST().equals("00") || ipi.getCST().equals("49") || ipi.getCST().equals("50") || ipi.getCST().equals("99")))
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", código '" + ipi.getCST() + "' da situação tributária, inválido. (ipi)");

        // getDouble returns 0 for SQL NULL, so the value is formatted before the null test.
        // wasNull must come right after getDouble and before any other column read, because it
        // reports only on the last column read.
        String vBC = Uteis.decimalFormate(rst.getDouble("NFsItemBaseIPI"),2);
        if(!rst.wasNull())
            ipi.setVBC(vBC);

        if(ipi.getVBC()==null)
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", valor da base de cálculo, não informado. (ipi)");

        String pIPI = Uteis.decimalFormate(rst.getDouble("NFsItemAliqIPI"),2);
        if(!rst.wasNull())
            ipi.setPIPI(pIPI);

        if(ipi.getPIPI()==null)
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", alíquota do ipi, não informada. (ipi)");

        String vIPI = Uteis.decimalFormate(rst.getDouble("NFsItemIPI"),2);
        if(!rst.wasNull())
            ipi.setVIPI(vIPI);

        if(ipi.getVIPI()==null)
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", valor do ipi, não informado. (ipi)");

        // Each missing value records its own error first, so one call can report several gaps
        // before returning null.
        if(erroArmazenado)
            return null;

        return ipi;
    }

    /**
     * The non-taxed subgroup carries only the CST. No database values are read.
     */
    private static TIpi.IPINT getIpiNT(ResultSet rst, String cst) throws SQLException {
        TIpi.IPINT ipi = new TIpi.IPINT();
        ipi.setCST(cst);
        return ipi;
    }

    // Imposto de importação: only for CFOPs starting with "3" (imports)
    private static TNFe.InfNFe.Det.Imposto.II getII(ResultSet rst)  throws SQLException{
        // A null CFOP, or one not starting with "3", means no II group and no error.
        String codCFOP = rst.getString("NFsItemCodCFOP");
        if(codCFOP!=null && codCFOP.startsWith("3")) {
            TNFe.InfNFe.Det.Imposto.II ii = new TNFe.InfNFe.Det.Imposto.II();

            // Same pattern as the IPI values: 0 comes back for NULL, so each value is set only
            // when wasNull confirms the column was really filled.
            String vBC = Uteis.decimalFormate(rst.getDouble("NFsItemBaseII"), 2);
            if (!rst.wasNull())
                ii.setVBC(vBC);

            if(ii.getVBC()==null)
                armazenaErros("NF id="+nfId+" item id="+nfItemId+", valor da base de cálculo, não informado. (ii)");

            String vDespAdu = Uteis.decimalFormate(rst.getDouble("NFsItemDespAduaneira"), 2);
            if (!rst.wasNull())
                ii.setVDespAdu(vDespAdu);

            if(ii.getVDespAdu()==null)
                armazenaErros("NF id="+nfId+" item id="+nfItemId+", valor das despesas aduaneiras, não informado. (ii)");

            String vII = Uteis.decimalFormate(rst.getDouble("NFsItemII"), 2);
            if (!rst.wasNull())
                ii.setVII(vII);

            if(ii.getVII()==null)
                armazenaErros("NF id="+nfId+" item id="+nfItemId+", valor do imposto, não informado. (ii)");

            String vIOF = Uteis.decimalFormate(rst.getDouble("NFsItemIOF"), 2);
            if (!rst.wasNull())
                ii.setVIOF(vIOF);

            if(ii.getVIOF()==null)
                armazenaErros("NF id="+nfId+" item id="+nfItemId+", valor do imposto sobre operações financeiras, não informado. (ii)");

            // Returns null if any error is flagged, including errors from earlier taxes or items
            // that are still flagged.
            if(erroArmazenado)
                return null;

            return ii;
        }

        return null;
    }

    /**
     * Picks exactly one PIS subgroup by CST: 01/02 rate, 03 quantity, 04–09 non-taxed, and
     * the listed 49–99 codes "other". The CST must match as an exact string, so "1" or " 01" falls
     * into the error branch.
     */
    private static TNFe.InfNFe.Det.Imposto.PIS getPis(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.PIS pis = new TNFe.InfNFe.Det.Imposto.PIS();
        String cst = rst.getString("NFsItemCSTPIS");
        if(!rst.wasNull()) {
            if (cst.equals("01") || cst.equals("02")) {
                TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisAliq = getPisAliq(rst, cst);
                if (pisAliq != null)
                    pis.setPISAliq(pisAliq);
            } else if (cst.equals("03")) {
                TNFe.InfNFe.Det.Imposto.PIS.PISQtde pisQtde = getPisQtde(rst);
                if (pisQtde != null)
                    pis.setPISQtde(pisQtde);
            } else if (cst.equals("04") || cst.equals("05") || cst.equals("06") || cst.equals("07") || cst.equals("08") || cst.equals("09")) {
                TNFe.InfNFe.Det.Imposto.PIS.PISNT pisNt = getPisNT(rst, cst);
                if (pisNt != null)
                    pis.setPISNT(pisNt);
            } else if (Arrays.asList(new String[]{"49", "50", "51", "52", "53", "54", "55", "56", "60", "61", "62",
                    "63", "64", "65", "66", "67", "70", "71", "72", "73", "74", "75", "98", "99"}).contains(cst)) {
                TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisOutr = getPisOutros(rst, cst);
                if (pisOutr != null)
                    pis.setPISOutr(pisOutr);
            } else {
                armazenaErros("NF id="+nfId+" item id="+nfItemId+", código da situação tributária '"+cst+"' inválido para o pis.");
                return null;
            }
        }else{
            // Unlike IPI, a null PIS CST is an error. It goes to the two-argument overload with
            // true, which the non-null branches do not use.
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", código da situação tributária do pis, não informado.",true);
            return null;
        }

        // If the chosen subgroup builder returned null, this still returns a PIS object with no
        // subgroup set.
        return pis;
    }

    private static TNFe.InfNFe.Det.Imposto.PIS.PISAliq getPisAliq(ResultSet rst,String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.PIS.PISAliq pis = new TNFe.InfNFe.Det.Imposto.PIS.PISAliq();
        pis.setCST(cst);

        if(!(pis.getCST().equals("01") || pis.getCST().equals("02")))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", código '"+pis.getCST()+"' de situação tributária, inválido. (pis - aliquota)");

        String vBC = Uteis.decimalFormate(rst.getDouble("NFsItemBasePIS"),2);
        if(!rst.wasNull())
            pis.setVBC(vBC);

        if(pis.getVBC()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da base de cálculo, não informado. (pis - aliquota)",true);

        String pPIS = Uteis.decimalFormate(rst.getDouble("NFsItemAliqPIS"),2);
        if(!rst.wasNull())
            pis.setPPIS(pPIS);

        if(pis.getPPIS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota do pis, não informada. (pis - aliquota)",true);

        String vPIS = Uteis.decimalFormate(rst.getDouble("NFsItemPIS"),2);
        if(!rst.wasNull())
            pis.setVPIS(vPIS);

        if(pis.getVPIS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do pis, não informado. (pis - aliquota)",true);

        if(erroArmazenado)
            return null;

        return pis;
    }

    /**
     * The CST is fixed to "03" because getPis calls this only for that code.
     */
    private static TNFe.InfNFe.Det.Imposto.PIS.PISQtde getPisQtde(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.PIS.PISQtde pis = new TNFe.InfNFe.Det.Imposto.PIS.PISQtde();
        pis.setCST("03");

        // The quantity is formatted to four places, matching the unit-rate field below.
        String qBCProd = Uteis.decimalFormate(rst.getDouble("NFsItemQuant"), 4);
        if(!rst.wasNull()) {
            // A zero quantity counts as not informed, the same as NULL. Any quantity that formats
            // to "0.0000" is rejected by the check below.
            if(!qBCProd.equals("0.0000"))
                pis.setQBCProd(qBCProd);
        }

        if(pis.getQBCProd()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", quantidade vendida, não informada. (pis - qtde)");

        String vAliqProd = Uteis.decimalFormate(rst.getDouble("NFsItemVAliqPIS"),4);
        if(!rst.wasNull())
            pis.setVAliqProd(vAliqProd);

        if(pis.getVAliqProd()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota do pis (em reais), não informada. (pis - qtde)");

        String vPIS = Uteis.decimalFormate(rst.getDouble("NFsItemPIS"),2);
        if(!rst.wasNull())
            pis.setVPIS(vPIS);

        if(pis.getVPIS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do pis, não informada. (pis - qtde)");

        if(erroArmazenado)
            return null;

        return pis;
    }

    private static TNFe.InfNFe.Det.Imposto.PIS.PISNT getPisNT(ResultSet rst,String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.PIS.PISNT pis = new TNFe.InfNFe.Det.Imposto.PIS.PISNT();
        pis.setCST(cst);

        // Another CST check that callers already guarantee. When it passes, the result depends
        // only on the erroArmazenado flag.
        if(!(pis.getCST().equals("04") || pis.getCST().equals("05") || pis.getCST().equals("06") || pis.getCST().equals("07") || pis.getCST().equals("08") || pis.getCST().equals("09")))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", código '"+pis.getCST()+"' de situação tributária, inválido. (pis - não tributado)");

        if(erroArmazenado)
            return null;

        return pis;
    }

    private static TNFe.InfNFe.Det.Imposto.PIS.PISOutr getPisOutros(ResultSet rst,String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.PIS.PISOutr pis = new TNFe.InfNFe.Det.Imposto.PIS.PISOutr();
        pis.setCST(cst);

        // calculation type: "0" = percentage, otherwise value per unit
        String tpCalculo = rst.getString("NFsItemTpCalcPIS");
        // A NULL calculation type falls back to "0", so such items take the percentage path.
        if(rst.wasNull())
            tpCalculo = "0";

        // Only one pair is filled: base and rate for "0", or quantity and unit rate for any other
        // value. Both paths then require vPIS.
        if(tpCalculo.equals("0")) {
            String vBC = Uteis.decimalFormate(rst.getDouble("NFsItemBasePIS"), 2);
            if (!rst.wasNull())
                pis.setVBC(vBC);

            if(pis.getVBC()==null)
                armazenaErros("NF id="+nfId+", item id="+nfItemId+", base de cálculo (percentual), não informada. (pis - outros)");

            String pPIS = Uteis.decimalFormate(rst.getDouble("NFsItemAliqPIS"), 2);
            if (!rst.wasNull())
                pis.setPPIS(pPIS);

            if(pis.getPPIS()==null)
                armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota (percentual), não informada. (pis - outros)");
        }else{
            // Unlike getPisQtde, a zero quantity is accepted here.
            String qBCProd = Uteis.decimalFormate(rst.getDouble("NFsItemQuant"), 4);
            if (!rst.wasNull())
                pis.setQBCProd(qBCProd);

            if(pis.getQBCProd()==null)
                armazenaErros("NF id="+nfId+", item id="+nfItemId+", base de cálculo (em valor), não informada. (pis - outros)");

            String vAliqProd = Uteis.decimalFormate(rst.getDouble("NFsItemVAliqPIS"), 4);
            if (!rst.wasNull())
                pis.setVAliqProd(vAliqProd);

            if(pis.getVAliqProd()==null)
                armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota (em valor), não informada. (pis - outros)");
        }

        String vPIS = Uteis.decimalFormate(rst.getDouble("NFsItemPIS"),2);
        if(!rst.wasNull())
            pis.setVPIS(vPIS);

        if(pis.getVPIS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do pis, não informado. (pis - outros)");

        if(erroArmazenado)
            return null;

        return pis;
    }

    /**
     * Mirrors getPis with the COFINS columns. The same CST sets, null handling and empty-subgroup
     * behaviour apply.
     */
    private static TNFe.InfNFe.Det.Imposto.COFINS getCofins(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.COFINS cofins = new TNFe.InfNFe.Det.Imposto.COFINS();
        String cst = rst.getString("NFsItemCSTCOFINS");
        if(!rst.wasNull()) {
            if (cst.equals("01") || cst.equals("02")) {
                TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofinsAliq = getCofinsAliq(rst, cst);
                if (cofinsAliq != null)
                    cofins.setCOFINSAliq(cofinsAliq);
            } else if (cst.equals("03")) {
                TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde cofinsQtde = getCofinsQtde(rst);
                if (cofinsQtde != null)
                    cofins.setCOFINSQtde(cofinsQtde);
            } else if (cst.equals("04") || cst.equals("05") || cst.equals("06") || cst.equals("07") || cst.equals("08") || cst.equals("09")) {
                TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofinsNt = getCofinsNT(rst, cst);
                if (cofinsNt != null)
                    cofins.setCOFINSNT(cofinsNt);
            } else if (Arrays.asList(new String[]{"49", "50", "51", "52", "53", "54", "55", "56", "60", "61", "62",
                    "63", "64", "65", "66", "67", "70", "71", "72", "73", "74", "75", "98", "99"}).contains(cst)) {
                TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsOutr = getCofinsOutros(rst, cst);
                if (cofinsOutr != null)
                    cofins.setCOFINSOutr(cofinsOutr);
            } else {
                armazenaErros("NF id="+nfId+" item id="+nfItemId+", código da situação tributária '"+cst+"' inválido para o cofins.");
                return null;
            }
        }else{
            // A null COFINS CST is an error reported through the true overload, as with PIS.
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", código da situação tributária do cofins, não informado.",true);
            return null;
        }

        return cofins;
    }

    private static TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq getCofinsAliq(ResultSet rst,String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofins = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq();
        cofins.setCST(cst);

        // Callers already limit the CST to 01/02, so this only fires if another caller passes a
        // different code.
        if(!(cofins.getCST().equals("01") || cofins.getCST().equals("02")))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", código '"+cofins.getCST()+"'de situação tributária, inválido. (cofins - alíquota)");

        String vBC = Uteis.decimalFormate(rst.getDouble("NFsItemBaseCOFINS"),2);
        if(!rst.wasNull())
            cofins.setVBC(vBC);

        if(cofins.getVBC()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da base de cálculo da cofins, não informado. (cofins - alíquota)",true);

        String pCOFINS = Uteis.decimalFormate(rst.getDouble("NFsItemAliqCOFINS"),2);
        if(!rst.wasNull())
            cofins.setPCOFINS(pCOFINS);

        if(cofins.getPCOFINS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota da cofins, não informada. (cofins - alíquota)",true);

        String vCOFINS = Uteis.decimalFormate(rst.getDouble("NFsItemCOFINS"),2);
        if(!rst.wasNull())
            cofins.setVCOFINS(vCOFINS);

        if(cofins.getVCOFINS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da cofins, não informado. (cofins - alíquota)",true);

        // Returns null if this or any earlier still-flagged error exists.
        if(erroArmazenado)
            return null;

        return cofins;
    }

/**
 * Builds the NF-e total, tax and transport groups from a result set row. The static fields carry
 * context between calls: nfId and nfItemId only label error messages, and erroArmazenado stays set
 * once any error is stored, so every later builder that checks it also returns null.
 */
    /**
     * Builds the COFINS group taxed by quantity, with CST always "03". getDouble returns 0 for SQL
     * NULL, so wasNull must be checked right after each read. Any missing field is recorded, and
     * the method returns null if any error has been stored, including one from an earlier item.
     */
    private static TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde getCofinsQtde(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde cofins = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde();

        cofins.setCST("03");

        String qBCProd = Uteis.decimalFormate(rst.getDouble("NFsItemQuant"), 4);

        if (!rst.wasNull()) {
            cofins.setQBCProd(qBCProd);
        }

        if (cofins.getQBCProd() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", quantidade vendida, não informada. (cofins - qtde)");
        }

        String vAliqProd = Uteis.decimalFormate(rst.getDouble("NFsItemVAliqCOFINS"), 4);

        if (!rst.wasNull()) {
            cofins.setVAliqProd(vAliqProd);
        }

        if (cofins.getVAliqProd() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", alíquota do cofins (em reais), não informada. (cofins - qtde)");
        }

        String vCOFINS = Uteis.decimalFormate(rst.getDouble("NFsItemCOFINS"), 2);

        if (!rst.wasNull()) {
            cofins.setVCOFINS(vCOFINS);
        }

        if (cofins.getVCOFINS() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor do cofins, não informado. (cofins - qtde)");
        }

        if (erroArmazenado) {
            return null;
        }

        return cofins;
    }

    /**
     * Accepts only CST 04, 06, 07, 08 and 09 for the non-taxed COFINS group. Any other code is
     * recorded as an error, and the method then returns null.
     */
    private static TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT getCofinsNT(ResultSet rst, String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofins = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT();

        cofins.setCST(cst);

        if (
            (!cofins.getCST().equals("04")) &&
            (!cofins.getCST().equals("05")) &&
            (!cofins.getCST().equals("06")) &&
            (!cofins.getCST().equals("07")) &&
            (!cofins.getCST().equals("08")) &&
            (!cofins.getCST().equals("09"))
        ) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", código '" + cofins.getCST() + "' de situação tributária, inválido. (cofins - não tributado)");
        }

        if (erroArmazenado) {
            return null;
        }

        return cofins;
    }

    /**
     * Builds the "other" COFINS group. When NFsItemTpCalcCOFINS is NULL it counts as "0", which
     * selects the percentage branch (base and rate). Any other value selects the quantity branch
     * (quantity and rate per unit).
     */
    private static TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr getCofinsOutros(ResultSet rst, String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofins = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr();

        cofins.setCST(cst);

        String tpCalculo = rst.getString("NFsItemTpCalcCOFINS");

        if (rst.wasNull()) {
            tpCalculo = "0";
        }

        if (tpCalculo.equals("0")) {
            String vBC = Uteis.decimalFormate(rst.getDouble("NFsItemBaseCOFINS"), 2);

            if (!rst.wasNull()) {
                cofins.setVBC(vBC);
            }

            if (cofins.getVBC() == null) {
                armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", base de cálculo (percentual), não informada. (cofins - outros)");
            }

            String pCOFINS = Uteis.decimalFormate(rst.getDouble("NFsItemAliqCOFINS"), 2);

            if (!rst.wasNull()) {
                cofins.setPCOFINS(pCOFINS);
            }

            if (cofins.getPCOFINS() == null) {
                armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", alíquota (percentual), não informada. (cofins - outros)");
            }
        } else {
            String qBCProd = Uteis.decimalFormate(rst.getDouble("NFsItemQuant"), 4);

            if (!rst.wasNull()) {
                cofins.setQBCProd(qBCProd);
            }

            if (cofins.getQBCProd() == null) {
                armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", base de cálculo (em valor), não informada. (cofins - outros)");
            }

            String vAliqProd = Uteis.decimalFormate(rst.getDouble("NFsItemVAliqCOFINS"), 4);

            if (!rst.wasNull()) {
                cofins.setVAliqProd(vAliqProd);
            }

            if (cofins.getVAliqProd() == null) {
                armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", alíquota (em valor), não informada. (cofins - outros)");
            }
        }

        // The COFINS value is required in both branches.
        String vCOFINS = Uteis.decimalFormate(rst.getDouble("NFsItemCOFINS"), 2);

        if (!rst.wasNull()) {
            cofins.setVCOFINS(vCOFINS);
        }

        if (cofins.getVCOFINS() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor do cofins, não informado. (cofins - outro)");
        }

        if (erroArmazenado) {
            return null;
        }

        return cofins;
    }

    /**
     * Errors are gathered locally rather than stored straight away. This lets an item with no
     * ISSQN data at all yield null without raising errors.
     */
    private static TNFe.InfNFe.Det.Imposto.ISSQN getIssqn(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.ISSQN issqn = new TNFe.InfNFe.Det.Imposto.ISSQN();
        ArrayList<String> errosAux = new ArrayList<String>();

        String vBC = Uteis.decimalFormate(rst.getDouble("NFsItemTotalUnit"), 2);

        if (!rst.wasNull()) {
            issqn.setVBC(vBC);
        }

        if (issqn.getVBC() == null) {
            errosAux.add("valor da base de cálculo do ISSQN, não informado.");
        }

        String vAliq = Uteis.decimalFormate(rst.getDouble("NFAliqISS"), 2);

        if (!rst.wasNull()) {
            issqn.setVAliq(vAliq);
        }

        if (issqn.getVAliq() == null) {
            errosAux.add("alíquota do ISSQN, não informado.");
        }

        String vIssqn = Uteis.decimalFormate(rst.getDouble("NFsItemISS"), 2);

        if (!rst.wasNull()) {
            issqn.setVISSQN(vIssqn);
        }

        if (issqn.getVISSQN() == null) {
            errosAux.add("valor do ISSQN, não informado.");
        }

        String cMunFG = rst.getString("NFFiCodIBGECidade");

        if (cMunFG != null) {
            issqn.setCMunFG(cMunFG);
        }

        if (issqn.getCMunFG() == null) {
            errosAux.add("código IBGE, do município, de ocorrência do fato gerador do ISSQN, não informado.");
        }

        String cListServ = rst.getString("NFsItemCodServico");

        if (!rst.wasNull()) {
            issqn.setCListServ(cListServ);
        }

        if (issqn.getCListServ() == null) {
            errosAux.add("código do serviço, não informado.");
        }

        // If at least one of the five fields is present, the item counts as a service item. Every
        // missing field is then reported, and the group is still returned even when errors were
        // stored.
        if (issqn.getVBC() != null || issqn.getVAliq() != null || issqn.getVISSQN() != null || issqn.getCMunFG() != null || issqn.getCListServ() != null) {
            for (String erro : errosAux) {
                armazenaErros("NF id=" + nfId + ", " + erro);
            }

            return issqn;
        } else {
            return null;
        }
    }

    /**
     * The total is returned only when ICMSTot or ISSQNtot exists. RetTrib on its own is not
     * enough, and a stored error always yields null.
     */
    private static TNFe.InfNFe.Total getTotal(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Total total = new TNFe.InfNFe.Total();

        TNFe.InfNFe.Total.ICMSTot icmsTotal = getIcmsTotal(rst);

        if (icmsTotal != null) {
            total.setICMSTot(icmsTotal);
        }

        TNFe.InfNFe.Total.ISSQNtot issqnTotal = getISSQNTotal(rst);

        if (issqnTotal != null) {
            total.setISSQNtot(issqnTotal);
        }

        TNFe.InfNFe.Total.RetTrib retTrib = getRetencaoTributos(rst);

        if (retTrib != null) {
            total.setRetTrib(retTrib);
        }

        if (erroArmazenado) {
            return null;
        }

        if (total.getICMSTot() != null || total.getISSQNtot() != null) {
            return total;
        }

        return null;
    }

    /**
     * Required monetary totals are recorded as errors when NULL. Fields the return needs but the
     * row may lack fall back to "0.00" instead.
     */
    private static TNFe.InfNFe.Total.ICMSTot getIcmsTotal(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Total.ICMSTot icmsTotal = new TNFe.InfNFe.Total.ICMSTot();

        String vBC = Uteis.decimalFormate(rst.getDouble("NFBaseICMS"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVBC(vBC);
        }

        if (icmsTotal.getVBC() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total da base de cálculo do ICMS vazio.");
        }

        String vICMS = Uteis.decimalFormate(rst.getDouble("NFICMS"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVICMS(vICMS);
        }

        if (icmsTotal.getVICMS() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total do ICMS vazio.");
        }

        String vICMSDeson = Uteis.decimalFormate(rst.getDouble("NFICMSDesonerado"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVICMSDeson(vICMSDeson);
        }

        if (icmsTotal.getVICMSDeson() == null) {
            armazenaErros("NF id=" + nfId + ", campo Valor Total do ICMS desonerado vazio.");
        }

        // The interstate destination fields are filled only when some item carries ICMSUFDest and
        // the column exists in the table. When they are absent, no error is raised.
        if (nfe.existeDetImpostoICMSUFDest()) {
            if (campoExiste("Nfs", "NFVFCPUFDest")) {
                String vFCPUFDest = Uteis.decimalFormate(rst.getDouble("NFVFCPUFDest"), 2);

                if (!rst.wasNull()) {
                    icmsTotal.setVFCPUFDest(vFCPUFDest);
                }
            }

            if (campoExiste("Nfs", "NFVICMSUFDest")) {
                String vICMSUFDest = Uteis.decimalFormate(rst.getDouble("NFVICMSUFDest"), 2);

                if (!rst.wasNull()) {
                    icmsTotal.setVICMSUFDest(vICMSUFDest);
                }
            }

            if (campoExiste("Nfs", "NFVICMSUFRemet")) {
                String vICMSUFRemet = Uteis.decimalFormate(rst.getDouble("NFVICMSUFRemet"), 2);

                if (!rst.wasNull()) {
                    icmsTotal.setVICMSUFRemet(vICMSUFRemet);
                }
            }
        }

        // The FCP total is summed from the items already built, not read from the row, so the
        // items must be processed before this call.
        icmsTotal.setVFCP(Uteis.decimalFormate(nfe.getSomaItemsVFCP(), 2));

        String vBCST = Uteis.decimalFormate(rst.getDouble("NFBaseICMSSubst"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVBCST(vBCST);
        }

        // A NULL substitution base becomes "0.00" rather than an error.
        if (icmsTotal.getVBCST() == null) {
            icmsTotal.setVBCST("0.00");
        }

        String vST = Uteis.decimalFormate(rst.getDouble("NFICMSSubst"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVST(vST);
        }

        if (icmsTotal.getVST() == null) {
            icmsTotal.setVST("0.00");
        }

        // FCP-ST totals are always sent as zero.
        icmsTotal.setVFCPST("0.00");
        icmsTotal.setVFCPSTRet("0.00");

        String vProd = Uteis.decimalFormate(rst.getDouble("NFProdutos"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVProd(vProd);
        }

        if (icmsTotal.getVProd() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total dos produtos e serviços vazio.");
        }

        String vFrete = Uteis.decimalFormate(rst.getDouble("NFFRE"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVFrete(vFrete);
        }

        if (icmsTotal.getVFrete() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total do frete vazio.");
        }

        String vSeguro = Uteis.decimalFormate(rst.getDouble("NFSeg"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVSeg(vSeguro);
        }

        if (icmsTotal.getVSeg() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total do seguro vazio.");
        }

        String vDesc = Uteis.decimalFormate(rst.getDouble("NFValorDesconto"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVDesc(vDesc);
        }

        if (icmsTotal.getVDesc() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total do desconto vazio.");
        }

        String vII = Uteis.decimalFormate(rst.getDouble("NFII"), 2);

        icmsTotal.setVII(vII);

        if (icmsTotal.getVII() == null) {
            armazenaErros("NF id=" + nfId + ", valor do imposto de importação, não informado.");
        }

        String vIPI = Uteis.decimalFormate(rst.getDouble("NFIPI"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVIPI(vIPI);
        }

        if (icmsTotal.getVIPI() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total do IPI vazio.");
        }

        // The returned-IPI total is also summed from the items.
        icmsTotal.setVIPIDevol(Uteis.decimalFormate(nfe.getSomaItemsVIPIDevolvido(), 2));

        String vPIS = Uteis.decimalFormate(rst.getDouble("NFPIS"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVPIS(vPIS);
        }

        if (icmsTotal.getVPIS() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total do PIS vazio.");
        }

        String vCOFINS = Uteis.decimalFormate(rst.getDouble("NFCOF"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVCOFINS(vCOFINS);
        }

        if (icmsTotal.getVCOFINS() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total do COFINS vazio.");
        }

        String vOutro = Uteis.decimalFormate(rst.getDouble("NFOD"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVOutro(vOutro);
        }

        if (icmsTotal.getVOutro() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor outras despesas acessórias vazio.");
        }

        String vNF = Uteis.decimalFormate(rst.getDouble("NFValorNota"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVNF(vNF);
        }

        if (icmsTotal.getVNF() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total da NFe vazio.");
        }

        // The approximate tax total is optional. It is set only when the column exists, is not
        // NULL and is not zero.
        if (campoExiste("NFs", "NFvTotTrib")) {
            String vTotTrib = Uteis.decimalFormate(rst.getDouble("NFvTotTrib"), 2);

            if (!rst.wasNull()) {
                if (!vTotTrib.equals("0.00")) {
                    icmsTotal.setVTotTrib(vTotTrib);
                }
            }
        }

        if (erroArmazenado) {
            return null;
        }

        return icmsTotal;
    }

    /**
     * Zero amounts are left out, so a note with no services and no ISS yields null and the
     * ISSQNtot group is omitted. The service value fills both vServ and vBC.
     */
    private static TNFe.InfNFe.Total.ISSQNtot getISSQNTotal(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Total.ISSQNtot issqnTotal = new TNFe.InfNFe.Total.ISSQNtot();

        String vServ = Uteis.decimalFormate(rst.getDouble("NFServicos"), 2);

        if (!rst.wasNull()) {
            if (vServ.compareTo("0.00") != 0) {
                issqnTotal.setVServ(vServ);
            }
        }

        if (!rst.wasNull()) {
            if (vServ.compareTo("0.00") != 0) {
                issqnTotal.setVBC(vServ);
            }
        }

        String vISS = Uteis.decimalFormate(rst.getDouble("NFISS"), 2);

        if (!rst.wasNull()) {
            if (vISS.compareTo("0.00") != 0) {
                issqnTotal.setVISS(vISS);
            }
        }

        if (erroArmazenado) {
            return null;
        }

        // vPIS and vCOFINS are never set here, so in practice only the first three fields decide
        // the outcome.
        if (issqnTotal.getVServ() == null && issqnTotal.getVBC() == null &&
                issqnTotal.getVISS() == null && issqnTotal.getVPIS() == null &&
                issqnTotal.getVCOFINS() == null) {
            return null;
        }

        return issqnTotal;
    }

    /**
     * Each withheld tax is set only when it is not NULL and not "0.00". If none is set, the method
     * returns null so the RetTrib group is omitted.
     */
    private static TNFe.InfNFe.Total.RetTrib getRetencaoTributos(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Total.RetTrib retTrib = new TNFe.InfNFe.Total.RetTrib();
        String vRetPIS = Uteis.decimalFormate(rst.getDouble("NFPisRetido"), 2);

        if (!rst.wasNull()) {
            if (vRetPIS.compareTo("0.00") != 0) {
                retTrib.setVRetPIS(vRetPIS);
            }
        }

        String vRetCOFINS = Uteis.decimalFormate(rst.getDouble("NFCofinsRetido"), 2);

        if (!rst.wasNull()) {
            if (vRetCOFINS.compareTo("0.00") != 0) {
                retTrib.setVRetCOFINS(vRetCOFINS);
            }
        }

        String vRetCSLL = Uteis.decimalFormate(rst.getDouble("NFCSLLRetido"), 2);

        if (!rst.wasNull()) {
            if (vRetCSLL.compareTo("0.00") != 0) {
                retTrib.setVRetCSLL(vRetCSLL);
            }
        }

        String vBCIRRF = Uteis.decimalFormate(rst.getDouble("NFBaseIRRFRetido"), 2);

        if (!rst.wasNull()) {
            if (vBCIRRF.compareTo("0.00") != 0) {
                retTrib.setVBCIRRF(vBCIRRF);
            }
        }

        String vIRRF = Uteis.decimalFormate(rst.getDouble("NFIRRFRetido"), 2);

        if (!rst.wasNull()) {
            if (vIRRF.compareTo("0.00") != 0) {
                retTrib.setVIRRF(vIRRF);
            }
        }

        String vBCRetPrev = Uteis.decimalFormate(rst.getDouble("NFBasePrevSocRetido"), 2);

        if (!rst.wasNull()) {
            if (vBCRetPrev.compareTo("0.00") != 0) {
                retTrib.setVBCRetPrev(vBCRetPrev);
            }
        }

        String vRetPrev = Uteis.decimalFormate(rst.getDouble("NFPrevSocRetido"), 2);

        if (!rst.wasNull()) {
            if (vRetPrev.compareTo("0.00") != 0) {
                retTrib.setVRetPrev(vRetPrev);
            }
        }

        if (erroArmazenado) {
            return null;
        }

        if (retTrib.getVRetPIS() == null && retTrib.getVRetCOFINS() == null
                && retTrib.getVRetCSLL() == null && retTrib.getVBCIRRF() == null
                && retTrib.getVIRRF() == null && retTrib.getVBCRetPrev() == null
                && retTrib.getVRetPrev() == null) {
            return null;
        }

        return retTrib;
    }

    /**
     * Builds the transport group. modFrete is always set. The carrier and volume sub-groups are
     * added only when their builders return a value.
     */
    private static TNFe.InfNFe.Transp getTransporte(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Transp transp = new TNFe.InfNFe.Transp();
        String modFrete = null;

        if (campoExiste("Nfs", "NFModFrete")) {
            modFrete = rst.getString("NFModFrete");
        }

        // Without NFModFrete, derive the freight mode from whether the issuer pays the freight
        if (modFrete == null) {
            modFrete = rst.getString("NFEmitentePagaFrete");

            if (modFrete != null && !modFrete.isEmpty()) {
                // A payer flag of "1" (the issuer pays) maps to mode "0". Any other non-empty
                // value maps to "1", and a NULL or empty value defaults to "0".
                if (modFrete.compareTo("1") == 0) {
                    modFrete = "0";
                } else {
                    modFrete = "1";
                }
            } else {
                modFrete = "0";
            }
        }

        transp.setModFrete(modFrete);

        TNFe.InfNFe.Transp.Transporta transporta = getTransportador(rst);

        if (transporta != null) {
            transp.setTransporta(transporta);
        }

        TNFe.InfNFe.Transp.Vol vol = getVolume(rst);

        if (vol != null) {
            transp.getVol().add(vol);
        }

        // The check comes after the carrier and volume lookups so that errors they store also
        // discard the transport group.
        if (erroArmazenado) {
            return null;
        }

        return transp;
    }

	private static TNFe.InfNFe.Transp.Transporta getTransportador(ResultSet rst) throws SQLException {

		TNFe.InfNFe.Transp.Transporta transporta = new TNFe.InfNFe.Transp.Transporta();

		String cnpj_cpf = Uteis.soNumeros(rst.getString("NFTranspCNPJCPF"));
		if (cnpj_cpf != null && ! cnpj_cpf.isEmpty()) {
			// Only the digit count after stripping decides the field: 14 digits go to CNPJ, 11 to
			// CPF, and any other length is recorded as an error without setting either.
			if (cnpj_cpf.length() == 14) {
			    transporta.setCNPJ(cnpj_cpf);
			}
			else if (cnpj_cpf.length() == 11) {
				transporta.setCPF(cnpj_cpf);
			}
			else {
				armazenaErros("NFe id=" + nfId + " documento: " + cnpj_cpf + " inválido, deve ser informado com 14 dígitos para cnpj e 11 dígitos para cpf. (transportadora)");
			}
		}

		String xNome = rst.getString("NFTranspRazSocial");
		if (xNome != null) {
			xNome = Uteis.texto2NFe(xNome, 60);
			if (! xNome.isEmpty()) transporta.setXNome(xNome);
		}

		String ie = rst.getString("NFTranspIERG");
		if (ie != null) {
			// "isento" and "isenta" are kept as text and only upper-cased. Any other value is
			// reduced to digits and limited to 14 characters.
			if ((0 != ie.compareToIgnoreCase("isento")) && (0 != ie.compareToIgnoreCase("isenta")))
				ie = Uteis.texto2NFe(Uteis.soNumeros(ie), 14);
			if (! ie.isEmpty()) transporta.setIE(ie.toUpperCase());
		}

		String xEndereco = rst.getString("NFTranspEndereco");
		if (xEndereco != null) {
			xEndereco = Uteis.texto2NFe(xEndereco, 60);
			if (! xEndereco.isEmpty()) transporta.setXEnder(xEndereco);
		}

		String xMunicipio = rst.getString("NFTranspCidade");
		if (xMunicipio != null) {
			xMunicipio = Uteis.texto2NFe(xMunicipio, 60);
			if (! xMunicipio.isEmpty()) transporta.setXMun(xMunicipio);
		}

		String uf = rst.getString("NFTranspUF");
		if (uf != null && ! uf.isEmpty())  	{
			transporta.setUF(getTUf(uf, "transportadora"));
		}

		// Any error stored so far, even one from another block, discards the transporter group, so
		// a partly valid <transporta> is never emitted.
		if (erroArmazenado) return null;

		// The transporter group is omitted when no field could be filled.
		if ((transporta.getCNPJ() == null) && (transporta.getCPF() == null) &&
				(transporta.getIE() == null) && (transporta.getXNome() == null) &&
				(transporta.getXEnder() == null) && (transporta.getXMun() == null) &&
				(transporta.getUF() == null)) return null;

		return transporta;
	}

	private static TNFe.InfNFe.Transp.Vol getVolume(ResultSet rst) throws SQLException {

		TNFe.InfNFe.Transp.Vol vol = new TNFe.InfNFe.Transp.Vol();

		String qVol = rst.getString("NFQuantidadeVolumes");
		if (qVol != null && ! qVol.isEmpty()) vol.setQVol(qVol);

		String especie = rst.getString("NFEspecie");
		if (especie != null) {
			especie = Uteis.texto2NFe(especie, 60);
			if (! especie.isEmpty()) vol.setEsp(especie);
		}

		String marca = rst.getString("NFMarca");
		if (marca != null) {
			marca = Uteis.texto2NFe(marca, 60);
			if (! marca.isEmpty()) vol.setMarca(marca);
		}

		String nVol = rst.getString("NFNumVolumes");
		if (nVol != null) {
			nVol = Uteis.texto2NFe(nVol, 60);
			if (! nVol.isEmpty()) vol.setNVol(nVol);
		}

		// wasNull() reports on the most recent getDouble, so it must stay directly after that
		// read. A NULL column reads as 0 and must not become "0.000".
		String pesoLiquido = Uteis.decimalFormate(rst.getDouble("NFPesoLiquidoKg"), 3);
		if (! rst.wasNull()) {
			if (! pesoLiquido.isEmpty()) vol.setPesoL(pesoLiquido);
		}

		String pesoBruto = Uteis.decimalFormate(rst.getDouble("NFPesoBrutoKg"), 3);
		if (! rst.wasNull()) {
			if (! pesoBruto.isEmpty()) vol.setPesoB(pesoBruto);
		}

		// The volume group is omitted when no field could be filled.
		if ((vol.getQVol() == null) && (vol.getEsp() == null) &&
				(vol.getMarca() == null) && (vol.getNVol() == null) &&
				(vol.getPesoL() == null) &&	(vol.getPesoB() == null)) return null;

		return vol;
	}

	private static TNFe.InfNFe.Cobr getDadosCobranca(ResultSet rst, int nfId) throws SQLException {
		// <cobr>
		TNFe.InfNFe.Cobr cobr = new TNFe.InfNFe.Cobr() ;

		// <cobr><fat>
		TNFe.InfNFe.Cobr.Fat fat = getFatura(rst);
		if (fat != null) cobr.setFat(fat);

		// <cobr><dup>
		String query = null;
		// The NFsDuplicatas table is used only when it is enabled and it exists in the database.
		// Otherwise installments come from MovContas entries with negative values, reported as
		// absolute values.
		if (usarTabelaNFsDuplicatas && objetoExiste("NFsDuplicatas"))
			query = "SELECT NFNumNota duplicata, NFsDVencimento vencimento, NFsDValor valor FROM NFs WITH(NOLOCK)"
					+ " INNER JOIN NFsDuplicatas WITH(NOLOCK) ON NF_ID=NFsDNFID"
					+ " WHERE NF_ID=?"
					+ " ORDER BY vencimento";
		else {
			// The fallback "0=1" is always false, so when no extra condition was configured, only
			// entries whose status has MCSTitulo=1 are returned as installments.
			if (condicaoAdicionalDadosDuplicata == null) setCondicaoAdicionalDadosDuplicata("0=1");
			query = "SELECT CONVERT(VARCHAR, MovConta_ID) duplicata, MCDataVencimento vencimento, ABS(MCValor) valor FROM NFs"
					+ " INNER JOIN MovContas WITH(NOLOCK) ON NFProcessoID=MCProcessoID AND MCValor<0"
					// TODO: condicao(ões) para verificar uma lógica que indique que o título deve ser retornado.
					+ " WHERE NF_ID=? AND (MCStatuID IN(SELECT MovContasStatu_ID FROM MovContasStatus WITH(NOLOCK) WHERE ISNULL(MCSTitulo,0)=1) OR (" + condicaoAdicionalDadosDuplicata + "))";
		}
		ArrayList<Object[]> registros = readRegistrosToArrayListOfArray(query, new Object[]{nfId});
		// A null result, as opposed to an empty list, drops the whole <cobr> block, including the
		// invoice group already built.
		if (registros == null) return null;

		short nrParcela =1;
		for(Object[] registro : registros) {
			String nDuplicata = null;
    		String vencimento = null;
    		String valor = null;
    		// The installment number is the sequence number, not the stored duplicata column. It
    		// is left-padded to three digits: 1 becomes "0001" and is cut from the left to "001";
    		// 12 becomes "00012" and then "012".
    		nDuplicata = Uteis.texto2NFe(("000" + nrParcela++), 3, Uteis.TipoTruncaFrase.ESQUERDA);
    		Object dataVencimento = registro[1];
    		if (dataVencimento == null)	{
    			armazenaErros("NFe id=" + nfId + " parcela com data de vencimento vazia.");
    		} else {
    			vencimento = Uteis.dateFormate(((Date)dataVencimento), "yyyy-MM-dd");
    		}
    		Object valorDuplicata = registro[2];
    		if (valorDuplicata == null)	{
    			armazenaErros("NFe id=" + nfId + " parcela com valor vazio.");
    		} else {
    			valor = Uteis.decimalFormate(valorDuplicata, "0.00");
    		}

    		// erroArmazenado is static and may have been set by an earlier step of the same note.
    		// Once any error is stored, the whole <cobr> block is dropped instead of emitting
    		// partial installments.
    		if (erroArmazenado && ((nDuplicata != null) || (vencimento != null) || (valor != null))) return null;

    		TNFe.InfNFe.Cobr.Dup dup = getParcela(nDuplicata, vencimento, valor);
			if (dup != null) cobr.getDup().add(dup);
		}

		// The group is omitted when it has neither an invoice nor any installment.
		if (null == cobr.getFat() && cobr.getDup().isEmpty()) return null;

		return cobr;
	}

	private static TNFe.InfNFe.Cobr.Fat getFatura(ResultSet rst) throws SQLException {
		// <cobr><fat></fat>
		TNFe.InfNFe.Cobr.Fat fat = new TNFe.InfNFe.Cobr.Fat() ;

		// <cobr><fat><nFat>
		String nFat = rst.getString("NFNumNota");
		// In debug mode a missing note number is replaced by a placeholder, so the invoice group
		// is still produced.
		if (debug && nFat == null) nFat = "999999999";
		if (nFat != null && ! nFat.isEmpty()) fat.setNFat(nFat);

		// <cobr><fat><vOrig>
		String vOrig = Uteis.decimalFormate(rst.getDouble("NFValorNota"), 2);
		if (! rst.wasNull()) {
			if (! vOrig.isEmpty()) fat.setVOrig(vOrig);
		}

		// <cobr><fat><vDesc>
		String vDesc = Uteis.decimalFormate(rst.getDouble("FatValorDesc"), 2);
		// vDesc is always set, at least to "0.00". Because of this, the all-null check below never
		// matches and this method always returns a Fat.
		if (rst.wasNull() || vDesc.isEmpty()) vDesc = "0.00";
		fat.setVDesc(vDesc);

		// <cobr><fat><vLiq>
		String vLiq = Uteis.decimalFormate(rst.getDouble("NFValorFatura"), 2);
		if (! rst.wasNull()) {
			if (! vLiq.isEmpty()) fat.setVLiq(vLiq);
		}

		if ((fat.getNFat() == null) && (fat.getVOrig() == null) &&
				(fat.getVDesc() == null) && (fat.getVLiq() == null)) return null;

		return fat;
	}

	private static TNFe.InfNFe.Cobr.Dup getParcela(String nDup, String dVenc, String vDup) {
		TNFe.InfNFe.Cobr.Dup dup = new TNFe.InfNFe.Cobr.Dup() ;

		if (nDup != null && ! nDup.isEmpty()) dup.setNDup(nDup);
		if (dVenc != null) dup.setDVenc(dVenc);
		if (vDup != null && ! vDup.isEmpty()) dup.setVDup(vDup);

		if ((dup.getNDup() == null) && (dup.getDVenc() == null) && (dup.getVDup() == null)) return null;

		return dup;
	}

	private static TNFe.InfNFe.Pag getDadosPagamento(ResultSet rst, int nfId, String tPag) throws SQLException {
		TNFe.InfNFe.Pag pag = new TNFe.InfNFe.Pag();
		// A payment type of "90" skips the lookup entirely. The fallback below then emits a single
		// detPag with tPag 90 and vPag 0.00.
		if (tPag == null || ! tPag.equalsIgnoreCase("90")) {
			String query = "SELECT NULL Forma, NFsDValor, NULL CNPJ, NULL Bandeira, NULL Autorizacao, NULL TipoIntegracaoPagto FROM NFsDuplicatas (NOLOCK) WHERE NFsDNFID=" + nfId;
			// The columns are probed so the same six-column layout (Forma, valor, CNPJ, Bandeira,
			// Autorizacao, TipoIntegracaoPagto) is kept whatever the table version. The row
			// indexes below depend on this order.
			if (campoExiste("NFsDuplicatas", "NFsDFormaPagto")) {
				if (campoExiste("NFsDuplicatas", "NFsDTpIntegra"))
					query = "SELECT NFsDFormaPagto Forma, NFsDValor, NFsDCreCNPJ CNPJ, NFsDCodBandeira Bandeira, NFsDAutorizacao Autorizacao, NFsDTpIntegra TipoIntegracaoPagto FROM NFsDuplicatas (NOLOCK) WHERE NFsDNFID=" + nfId;
				else
					query = "SELECT NFsDFormaPagto Forma, NFsDValor, NFsDCreCNPJ CNPJ, NFsDCodBandeira Bandeira, NFsDAutorizacao Autorizacao, NULL TipoIntegracaoPagto FROM NFsDuplicatas (NOLOCK) WHERE NFsDNFID=" + nfId;
			}
			ArrayList<Object[]> registros = readRegistrosToArrayListOfArray(query, null);
			if (registros != null && registros.size() > 0) {
				for(Object[] registro : registros) {
					// <pag><detPag>
					TNFe.InfNFe.Pag.DetPag detPag = new TNFe.InfNFe.Pag.DetPag();

					// <pag><detPag><tPag>
					String formaPagto = (String)registro[0];
					// A form of payment read from a row replaces tPag and is kept for the
					// following rows. A row without its own form inherits the previous row's type,
					// or "99" if there is none.
					if (formaPagto != null && ! formaPagto.isEmpty()) tPag = formaPagto;
					if (tPag == null) tPag = "99";

					// The check looks for the code as a substring of the list. For example, "01"
					// is found at index 0, and anything not found gives -1 and an error.
					if (0 > "01,02,03,04,05,10,11,12,13,15,16,17,18,19,90,99".indexOf(tPag))
						armazenaErros("Forma de pagamento inválida.");
					detPag.setTPag(tPag);

					// <pag><detPag><vPag>
					BigDecimal valor = (BigDecimal) registro[1];
					String vPag = (valor != null) ? Uteis.decimalFormate(valor.doubleValue(), 2) : null;
					if (vPag == null || vPag.isEmpty()) vPag = "0.00";
					detPag.setVPag(vPag);

					// <pag><detPag><card>
					if (tPag != null && 0 <= "03,04,05".indexOf(tPag)) {
						TNFe.InfNFe.Pag.DetPag.Card card = new TNFe.InfNFe.Pag.DetPag.Card();

						// <pag><detPag><card><tpIntegra>
						Integer tpIntegra = (Integer)registro[5];
						if (tpIntegra != null) card.setTpIntegra(tpIntegra + "");

						// <pag><detPag><card><CNPJ>
						String CNPJ = (String)registro[2];
						if (CNPJ != null && ! CNPJ.isEmpty()) card.setCNPJ(CNPJ);

						// <pag><detPag><card><tBand>
						String tBand = (String)registro[3];
						if (tBand != null && ! tBand.isEmpty()) card.setTBand(tBand);

						// <pag><detPag><card><cAut>
						String cAut = (String)registro[4];
						if (cAut != null && ! cAut.isEmpty()) card.setCAut(cAut);

						detPag.setCard(card);
					}

					pag.getDetPag().add(detPag);
				}
			}
		}

		// At least one detPag is always returned. When there are no rows, it carries the given
		// tPag (or "90" when none was given) with value 0.00.
		if (pag.getDetPag().size() == 0) {
			if (tPag == null) tPag = "90";
			TNFe.InfNFe.Pag.DetPag detPag = new TNFe.InfNFe.Pag.DetPag();
			detPag.setTPag(tPag);
			detPag.setVPag("0.00");
			pag.getDetPag().add(detPag);
		}

		return pag;
	}

	private static TNFe.InfNFe.InfAdic getInfAdic(ResultSet rst) throws SQLException {
		TNFe.InfNFe.InfAdic infAdic = new TNFe.InfNFe.InfAdic();

		// <infAdic><infAdFisco>
		String infAdFisco = rst.getString("NFDadosAdicionais");
		if (infAdFisco != null) {
			infAdFisco = Uteis.texto2NFe(infAdFisco, 2000);
			if (! infAdFisco.isEmpty()) infAdic.setInfAdFisco(infAdFisco);
		}

		// <infAdic><infCpl>
		String infCpl = rst.getString("NFInfoComplementar");
		if (infCpl != null) {
			infCpl = Uteis.texto2NFe(infCpl, 5000);
			if (! infCpl.isEmpty()) infAdic.setInfCpl(infCpl);
		}

		// obsCont is never filled here, so in practice the group is dropped only when both text
		// fields are empty.
		if ((infAdic.getInfAdFisco() == null) &&
				(infAdic.getInfCpl() == null) &&
				(infAdic.getObsCont().isEmpty())) return null;

		return infAdic;
	}

	private static TNFe.InfNFe.InfIntermed getInfIntermed(ResultSet rst) throws SQLException {
		// <infIntermed>
		TNFe.InfNFe.InfIntermed infIntermed = new TNFe.InfNFe.InfIntermed();

		// <infIntermed><CNPJ>
		String valor = rst.getString("NFIntermedCNPJ");
		if (valor != null) {
			infIntermed.setCNPJ(valor);
		}

		// <infIntermed><idCadIntTran>
		valor = rst.getString("NFIdCadIntTran");
		if (valor != null) {
			infIntermed.setIdCadIntTran(valor);
		}

		// Only non-null values are copied; an empty string still creates the group.
		if ((infIntermed.getCNPJ() == null) && (infIntermed.getIdCadIntTran() == null)) return null;

		return infIntermed;
	}

	public static void removeJAXBContexts(Servico servico) {
        if (jaxbContexts == null) return;
        jaxbContexts.remove(servico);
	}

	/**
	 * The map is created lazily. A failed context creation leaves any previous entry for the
	 * service unchanged.
	 */
	public static void setJAXBContexts(Servico servico, Class<?> classe) {
        if (jaxbContexts == null) {
        	jaxbContexts = new HashMap<Servico, JAXBContext>();
        }
        JAXBContext jaxbContext = getJAXBContext(classe);
        if (jaxbContext != null)
        	jaxbContexts.put(servico, jaxbContext);
	}

	public static JAXBContext getJAXBContext(Servico servico) {
        if (jaxbContexts == null) return null;
        return jaxbContexts.get(servico);
	}

	/**
	 * The context is cached per service. With no service set, a new context for the base NFe
	 * factory is created on every call and is not cached.
	 */
	public static JAXBContext getJAXBContext() {
		Servico servico = getServico();
		JAXBContext jaxbContext = getJAXBContext(servico);
		if (jaxbContext != null) return jaxbContext;

		Class<?> classe = br.inf.portalfiscal.nfe.ObjectFactory.class ;

		if (servico == null) {
			jaxbContext = getJAXBContext(classe);
		}
		else {
			switch (servico) {
			case NFESTATUSSERVICO:
				classe = br.inf.portalfiscal.servicos.consultastatus.ObjectFactory.class;
				break;
			case NFEAUTORIZACAO:
				classe = br.inf.portalfiscal.nfe.ObjectFactory.class;
				break;
			case NFERETAUTORIZACAO:
				classe = br.inf.portalfiscal.nfe.ObjectFactory.class;
				break;
			case NFECONSULTAPROTOCOLO:
				classe = br.inf.portalfiscal.nfe.consulta.situacao.ObjectFactory.class;
				break;
			case NFEINUTILIZACAO:
				classe = br.inf.portalfiscal.inutilizacao.ObjectFactory.class;
				break;
			case CADCONSULTACADASTRO:
				classe = br.inf.portalfiscal.nfe.consulta.cadastro.ObjectFactory.class;
				break;
			case NFERECEPCAOEVENTO:
				classe = br.inf.portalfiscal.eventos.generico.ObjectFactory.class;
				break;
			case NFEDISTRIBUICAODFE:
				classe = br.inf.portalfiscal.nfe.consulta.dfe.ObjectFactory.class;
				break;
			default:
				classe = br.inf.portalfiscal.nfe.ObjectFactory.class ;
				break;
			}

			// If context creation fails, nothing is stored and this returns null; the next call
			// tries again.
			setJAXBContexts(servico, classe);
			jaxbContext = getJAXBContext(servico);
		}

		return jaxbContext;
	}

	/**
	 * On failure the error is shown to the user and null is returned instead of throwing.
	 */
	public static JAXBContext getJAXBContext(Class<?> classe) {
        if (classe == null) return null;
        try {
        	return JAXBContext.newInstance(classe);
    	} catch (JAXBException error) {
    		showMessage("Erro: " + error.getErrorCode() + " - " + error.getMessage() , "NFe", JOptionPane.ERROR_MESSAGE);
    		error.printStackTrace();
    	}

		return null;
	}

	/**
	 * This overload always passes true for the last argument of the five-argument request.
	 */
	public static Object request(Object object, String verDados, Servico servico, String fileName) {
		return request(object, verDados, servico, fileName, true);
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
				showMessage("Não foi possível verificar o status do serviço.", "NFe", JOptionPane.ERROR_MESSAGE);
				return null;
			} else if (!retConsStServ.getCStat().equals("107")) {
				showMessage(retConsStServ.getXMotivo(), "NFe", JOptionPane.ERROR_MESSAGE);			
				return null;
			} 
			erroVerificarStatus = 0;
		}
		String tpEmissao = getTipoEmissao();
		if (tpEmissao == null) return null;
		// Events of cOrgao 91 go to the Ambiente Nacional's web service
		String urlServico = object instanceof TEnvEvento && "91".equals(((TEnvEvento) object).getEvento().get(0).getInfEvento().getCOrgao())
				? DadosSEFAZ.AN.getUrlServico(servico, tpAmb) : getUrlServico(servico);
		
		// The "4" suffix selects the version-4 namespace of each service; DistribuicaoDFe strips
		// it again, so a namespace that already contains a "4" elsewhere would also lose it.
		String strNameSpaceServico = getNameSpaceServico(servico) + "4";
		if (Servico.NFEDISTRIBUICAODFE.equals(servico)) strNameSpaceServico = strNameSpaceServico.replace("4", "");
		String strRetorno = null;
		
		try {
			SOAPMessage message = null;
			message = new SOAPMessageFactory1_2Impl().createMessage();
			message.setProperty(SOAPMessage.WRITE_XML_DECLARATION, "true");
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
			elementDadosMsg.appendChild(doc.importNode(document.getDocumentElement(), true));
			message.getSOAPBody().addDocument(doc);
			if (debug) {
				XMLSerializer serializer = new XMLSerializer(System.out, new OutputFormat("xml", "UTF-8", false));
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
		    		showMessage("Retorno inválido ou vazio.", "NFe", JOptionPane.ERROR_MESSAGE);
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
				showMessage("Retorno inválido. " + e.getMessage(), "NFe", JOptionPane.ERROR_MESSAGE);
				return null;
	        }
        	Node nodeResposta = response.getSOAPBody().getFirstChild();
        	if (nodeResposta == null || nodeResposta.getLocalName() == null) {
				anotaOcorrencias(null, null, "método Principal.request: node nulo.");
				return null;
        	}
			// SOAP Fault: mostra o texto do motivo, que segue o elemento Code
			if (nodeResposta.getLocalName().compareToIgnoreCase("Fault") == 0) {
	        	// Walks down first children until the Code element; the motive text is expected in
	        	// the first child of Code's next sibling. A Fault without that shape ends in a
	        	// NullPointerException, caught by the generic handler.
	        	while (nodeResposta.getLocalName().compareToIgnoreCase("code") != 0) {
	        		nodeResposta = nodeResposta.getFirstChild();
	        	}
	        	nodeResposta = nodeResposta.getNextSibling();
	        	nodeResposta = nodeResposta.getFirstChild();
	        	showMessage(nodeResposta.getFirstChild().getNodeValue(), "NFe", JOptionPane.ERROR_MESSAGE);
	        	return null;
			}
			// Takes the first descendant with the service's return tag; for a service not listed
			// in the switch the name stays null.
			nodeResposta = ((Element)nodeResposta).getElementsByTagName(nomeServicoRetorno).item(0);
	        
	        strRetorno = Uteis.documentToString(nodeResposta, "NFe", "omit-xml-declaration");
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
				    	showMessage("Falha de comunicação com a receita.", "NFe", JOptionPane.ERROR_MESSAGE);
			    	} else {
			    		showMessage(e.getMessage(), "NFe", JOptionPane.ERROR_MESSAGE);
			    	}
					e.printStackTrace();
		    	}
				return null;
			}
			e.printStackTrace();
			anotaOcorrencias(null, null, "método Principal.request: SOAPException. " + e.getMessage());
			showMessage(e.getMessage(), "NFe", JOptionPane.ERROR_MESSAGE);
			return null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			anotaOcorrencias(null, null, "método Principal.request: MalformedURLException. " + e.getMessage());
			showMessage(e.getMessage(), "NFe", JOptionPane.ERROR_MESSAGE);
       		return null;
		} catch (IOException e) {
			e.printStackTrace();
			anotaOcorrencias(null, null, "método Principal.request: IOException. " + e.getMessage());
			showMessage(e.getMessage(), "NFe", JOptionPane.ERROR_MESSAGE);
       		return null;
		} catch (Exception e) {
			e.printStackTrace();
			anotaOcorrencias(null, null, "método NFe2.request: Exception. " + e.getMessage());
			showMessage(e.getMessage(), "NFe", JOptionPane.ERROR_MESSAGE);
       		return null;
		}
		return unmarchalObject(strRetorno);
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
                showMessage("Arquivo não localizado.\n" + getPathExecucao() + File.separator + "sefazcerts.jks", "NFe", JOptionPane.ERROR_MESSAGE);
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
		return validaCertSefaz(getUrlServico(servico));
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
            // Any exception here leaves httpsURLConnection null; like a failed connect below, the
            // check then ends with true.
            URL wsURL = new URL(null, urlServico, new Handler());
            httpsURLConnection = (HttpsURLConnection) wsURL.openConnection();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (httpsURLConnection == null) return true;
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
        		showMessage("Novos certificados, da sefaz, foram adicionados, feche o sistema e abra novamente.", "NFe", JOptionPane.ERROR_MESSAGE);
        		setSefazCertificadoIsAdicionado(false);
        	} 
        }
        return true;
	}

	public static Object unmarchalObject(String strRetorno) {
		StreamSource source = new StreamSource(new ByteArrayInputStream(strRetorno.getBytes(StandardCharsets.UTF_8)));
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
			showMessage("Erro: " + e.getMessage(), "NFe", JOptionPane.ERROR_MESSAGE);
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
			showMessage("Erro: " + e.getMessage(), "NFe", JOptionPane.ERROR_MESSAGE);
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
    	return certificadoEmpresa.assinaXml(certificado, document, nomeTagRaiz, nomeTagToAssinar, path, fileName, gravarArquivo);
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

	private static class MetaData {
		public int indiceColuna;
		public String nomeColuna;
		public int tipoColuna;

		/**
		 * The array is zero-based while JDBC columns start at 1, so column n lands at index
		 * n-1.
		 */
		protected static MetaData[] getMetaDatas(ResultSetMetaData rstMd) throws SQLException {
			
			MetaData[] metaDatas = new MetaData[rstMd.getColumnCount()];

			for (int column=1;column<=rstMd.getColumnCount();column++) {
				MetaData metaData = new MetaData(rstMd, column);
				metaDatas[column - 1] = metaData;
			}

			return metaDatas;
		}
		protected MetaData(ResultSetMetaData rstMd, int column) throws SQLException {
			indiceColuna = column;
			nomeColuna = rstMd.getColumnName(column);
			tipoColuna = rstMd.getColumnType(column);
		}
	}
	
	/**
	 * Receives the column metadata first, then one row at a time as an array in column order.
	 */
	private interface RegistroArrayReader {
		void setMetaDatas(MetaData[] metaDatas);
		void read(Object[] registro);
	}
	
	private static br.inf.portalfiscal.nfe.TUf getTUf(String uf, String nomeRotina) {
		try {
			return br.inf.portalfiscal.nfe.TUf.valueOf(uf.toUpperCase());
		}
		catch (IllegalArgumentException e) {
			armazenaErros("NFe id="+nfId+" UF: "+uf+" inválida. ("+nomeRotina+")");
			e.printStackTrace();
			return null;
		}
	}
	
	private static br.inf.portalfiscal.nfe.TUfEmi getTUfEmi(String uf, String nomeRotina) {
		try {
			if(uf==null) {
				return null;
			}
			return br.inf.portalfiscal.nfe.TUfEmi.valueOf(uf.toUpperCase());
		}
		catch (IllegalArgumentException e) {
			armazenaErros("NFe id="+nfId+" UF: "+uf+" inválida. ("+nomeRotina+")");
			e.printStackTrace();
			return null;
		}
	}
	
	public static Object getObjectFromXml(String pathFileXml) {
		return getObjectFromXml(pathFileXml, "NFe");
	}
	
	public static Object getObjectFromXml(String pathFileXml, String titulo) {
		Document doc = Uteis.getNewDocument(pathFileXml, titulo);
		if(doc==null) {
			return null;
		}
		return unmarchalObject(doc);
	}
	
	public static boolean salvaArquivo(String nomeArquivo, String conteudo, Integer nfId) {
		return salvaArquivo(nomeArquivo, "ArqNFID", conteudo, nfId);
	}
	
	public static boolean salvaArquivo(String nomeArquivo, String nomeCampoLigacaoID, String conteudo, Integer ligacaoId) {
		if(!salvaArquivoEmBancoDados) {
			return true;
		}
		
		if(campoExiste("Arquivos", nomeCampoLigacaoID) && campoExiste("Arquivos", "ArqVersao")) {	
			int id = insereSQL("Arquivos", new String[] {"Arquivo", nomeCampoLigacaoID, "ArqVersao"}, new Object[] {nomeArquivo, ligacaoId, Uteis.dateFormate(new Date(), "yyyyMMddHHmmss")});
			ObjetoComplexo objetoComplexo = new ObjetoComplexo();
			objetoComplexo.setValor(ObjetoComplexo.TipoConteudo.TextoPlano, nomeArquivo, conteudo.getBytes(StandardCharsets.UTF_8));
			if(!updateValor("ArqConteudo", objetoComplexo.getArquivo(), "Arquivos", "Arquivo_ID="+id)) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean anotaOcorrencias(String status, String protocolo, String observacao) {		
		
		String chNFe = nfe == null || nfe.getInfNFe() == null ? null : nfe.getInfNFe().getId();
		if(chNFe!=null) {
			chNFe = chNFe.replace("NFe", "");
		}
		boolean existe = campoExiste("NFesOcorrencias", "NFesOcorrencia");
        String query = "INSERT NFesOcorrencias (NFONFID, NFONFesLoteID, NFOData, NFOchNFe, NFOStatuID, NFOTipoEvento, NFOProtocolo " +
        	(existe ? ", NFesOcorrencia" : "")+ ")\n"+
        	"\tVALUES(?, ?, GETDATE(), ?, ?, 'N', ?" + (existe ? ", ?" : "") + ")";

        Object[] parametros = null;
        if(existe) {
        	parametros = new Object[] {nfId, loteId, chNFe, status, protocolo, observacao};
        }
        else {
        	parametros = new Object[] {nfId, loteId, chNFe, status, protocolo};
        }
        
        if(!executaSQL(query, parametros)) {
        	return false;
        }
		
		return true;
	}
	
	@SuppressWarnings("resource")
	public static SOAPMessage callSoapWebService(URL url, SOAPMessage soapMessage) {
		Element soapRequestElement = soapMessage.getSOAPPart().getDocumentElement();
		String soapRequestString = Uteis.documentToString(soapRequestElement);

		soapRequestString = soapRequestString.replace("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		
		byte[] soapRequest = soapRequestString.getBytes(StandardCharsets.UTF_8);

		HttpsURLConnection httpsUrlConnection = null;
		try {
			httpsUrlConnection = (HttpsURLConnection) url.openConnection();
		} catch (IOException e3) {
			e3.printStackTrace();
			return null;
		}

		DataOutputStream dataOutputStream = null;

	    try {
	        httpsUrlConnection.setRequestMethod("POST");
	        httpsUrlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
	        httpsUrlConnection.setRequestProperty("Content-Type", "application/soap+xml; charset=UTF-8");
	        httpsUrlConnection.setDoOutput(true);
	        
	        dataOutputStream = new DataOutputStream(httpsUrlConnection.getOutputStream());
	        dataOutputStream.write(soapRequest);
	    
	    } catch (IOException e2) {
	    	e2.printStackTrace();
	    	return null;
		} finally {
	    	try {
		        if (dataOutputStream != null) {
		        	dataOutputStream.flush();
		        	dataOutputStream.close();
		        }
				
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
	    }
	
	    SOAPMessage soapResponse = null;
		int responseCode=-1;
		try {
			responseCode = httpsUrlConnection.getResponseCode();
		} catch (IOException e2) {
			e2.printStackTrace();
			return null;
		}
		
	    try {
			if (responseCode != 200) {
			    String responseStatus = httpsUrlConnection.getResponseMessage();
				String message = "O servidor recusou a requisi\u00c3\u00a7\u00c3\u00a3o com o c\u00c3\u00b3digo: " + responseStatus + "("+responseCode+") \n";
				message += "\tURL: " + httpsUrlConnection.getURL() + "\n";				
				message += "SOAP Request \n";
				message += new String(soapRequest, StandardCharsets.UTF_8);
				throw new RuntimeException(message);
			}
	    	InputStream inputStream = httpsUrlConnection.getInputStream();
	    	soapResponse = javax.xml.soap.MessageFactory.newInstance("SOAP 1.2 Protocol").createMessage(null, inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SOAPException e) {
			e.printStackTrace();
		} finally {
			httpsUrlConnection.disconnect();
		}
	    
	    return soapResponse;
	}
	
	public static boolean validaXml(Servico servico, String xmlPath) {
		String pathArquivoSchema = null;

		if (servico != null) {
			if (servico==Servico.NFEAUTORIZACAO) {
				//Envio de NFE para autorização
				pathArquivoSchema = Principal.class.getResource("/schemas/nfe/enviNFe_v4.00.xsd").getPath();
			}
			else if (servico==Servico.NFERECEPCAOEVENTO) {
				pathArquivoSchema = Principal.class.getResource("/schemas/eventos/generico/envEvento_v1.00.xsd").getPath();
			}
			else if (servico==Servico.NFEINUTILIZACAO) {
				pathArquivoSchema = Principal.class.getResource("/schemas/inutilizacao/inutNFe_v4.00.xsd").getPath();
			}
		}
		
		NFeValidadorSchema nfeValidaXml = new NFeValidadorSchema();
		try {
			return nfeValidaXml.validaXML(xmlPath, pathArquivoSchema) && nfeValidaXml.getEventos().isEmpty();
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return false;
	}
	
	public static String getPathExecucao() {
		String path = null;
		if(!getIsWeb()) {
			path = SysRuntime.getPathExecucao();
		}
		else {
			String dir = System.getProperty("user.dir");
			
			try {
				dir = URLDecoder.decode(dir, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}

			path = dir;
		}
		return path;
	}
	
	private static String getPathPlugins() {
		String path = null;
		if(!getIsWeb()) {
			path = SysRuntime.getPathPlugins();
		}
		else {
			String dir = System.getProperty("user.dir");
			
			try {
				dir = URLDecoder.decode(dir, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}

			path = dir;
		}
		return path;
	}
	
	private static String decryptText(byte[] encriptedText, String strPwd) {
		String pwd = null;

		if(getIsWeb()) {
			Charset charset = Charset.forName("WINDOWS-1252");
			byte[] decriptedText = new byte[encriptedText.length];
			byte[] byteArrayPwd = charset.encode(strPwd).array();
			for (int i=0;i<encriptedText.length;i++) {
				byte c = encriptedText[i];
				byte d = byteArrayPwd[((i + 1) % byteArrayPwd.length)];
				c = (byte)(c - d);
				decriptedText[i] = c;
			}
			pwd = new String(decriptedText, charset);
		}
		else {
			pwd = Conversion.decryptText(encriptedText, strPwd);
		}

		return pwd;
	}

	private static byte[] encryptText(String strText, String strPwd) {
		byte[] pwd = null;

		if(getIsWeb()) {
			Charset charset = Charset.forName("WINDOWS-1252");
			byte[] unencriptedText = charset.encode(strText).array();
			byte[] encriptedText = new byte[unencriptedText.length];
			byte[] byteArrayPwd = charset.encode(strPwd).array();
			for (int i=0;i<unencriptedText.length;i++) {
				byte c = unencriptedText[i];
				byte d = byteArrayPwd[((i + 1) % byteArrayPwd.length)];
				c = (byte)(c + d);
				encriptedText[i] = c;
			}
			pwd = encriptedText;
		}
		else {
			pwd = Conversion.encryptText(strText, strPwd);
		}
		return pwd;
	}
	
	private static PreparedStatement getPrepareStatement(String sql) throws Exception {
		PreparedStatement preparedStatement=null;
		
		if(!getIsWeb()) {			
			preparedStatement = SysConexao.getSysConexao().prepareStatement(sql);
		}
		else {
			preparedStatement = conexao.prepareStatement(sql);
		}
		
		return preparedStatement;		
	}
	
	public static void showMessage(String msg, String titulo, int messageType) {
		Uteis.showMessage(msg, titulo, messageType);
	}
		
	private static boolean objetoExiste(String nomeObjeto) {
		String query = "SELECT ID FROM sysObjects WHERE id=object_id(?) ";
		Object[] registro = readRegistroUnicoToArray(query, new Object[] {nomeObjeto});
		Object valor = (registro==null ? null : registro[0]);
		if(valor==null || valor=="ERRO" || (Integer)valor==0) {
			return false;
		}
		return true;
	}
	
	private static boolean campoExiste(String nomeTabela, String nomeCampo) {
		String query = "SELECT name FROM sysColumns WHERE id=object_id(?) AND name=? ";
		Object[] registro = readRegistroUnicoToArray(query, new Object[] {nomeTabela, nomeCampo});
		Object valor = (registro==null ? null : registro[0]);
		if(valor==null || valor==Conexao.ERRO) {
			return false;
		}
		return true;
	}
	
	public static boolean executaSQL(String comando, Object[] parametros) {
		boolean resultado = false;
		if(!getIsWeb()) {
			resultado = SysConexao.getSysConexao().executaSQL(comando, parametros);
		}
		else {
			if(comando==null || comando.isEmpty()) {
				return true;
			}
			if(parametros==null) {
				parametros = new Object[] {};
			}
			
			String mensagem = "";
			PreparedStatement preparedStatement;
			try {
				preparedStatement = conexao.prepareStatement(comando);
				int index = 1;
				for(Object valor : parametros) {
					if(valor == null) {
						mensagem += "Parametro "+index+" nulo \n";
					}
					setParametroToPreparedStatement(preparedStatement, index, valor);
					index++;
				}
				resultado = tryExecuteStatement(preparedStatement);
			} catch (SQLException e) {
				resultado = false;
				msgToWeb.append(comando);
				msgToWeb.append("\r\n");
				msgToWeb.append(mensagem);
				msgToWeb.append("\r\n");
			}
		}
		
		return resultado;
	}
	
	private static int insereSQL(String from, String[] campos, Object[] valores) {
		Integer id = null;
		if((campos!=null && valores!=null) && (campos.length != valores.length)) {
			return 0;
		}
		
		if(!getIsWeb()) {
			id = SysConexao.getSysConexao().insereSQL(from, 0, campos, valores);
		}
		else {
			String query = "SET NOCOUNT ON \n";
			
			//se for para inserir em um campo específico.
			if (campos!=null && valores!=null) {
				String queryCampos = "";
				String queryValores = "";
				
				for (int i = 0; i < campos.length; i++) {
					if (i>0) {
						queryCampos += ", ";
						queryValores += ", ";
					}
					queryCampos += campos[i];
					queryValores += "?";				
				}
				
				query += "INSERT INTO "+from+" ("+ queryCampos + ") " + "\n" +
						"  VALUES("+queryValores+")";
			}
			else {
				query += "INSERT INTO "+from+" DEFAULT VALUES";
			}			
			query += "\n";
			query += "IF @@ROWCOUNT>0 SELECT CONVERT(INT, SCOPE_IDENTITY()) \n";
			query += "ELSE SELECT CONVERT(INT, 0)";

			Object[] registro = readRegistroUnicoToArray(query, valores);
			Object valor = (registro==null ? null : registro[0]);
			if(valor==null) {
				return 0;
			}
			id = (Integer) valor;
		}
		return id;
	}
	
	private static boolean updateValor(String campo, Object valor, String tabela, String where) {
		String query = "UPDATE "+tabela+" SET "+campo+"=? WHERE "+where;
		return executaSQL(query, new Object[] {valor});
	}
	
	private static Object[] readRegistroUnicoToArray(String query, Object[] parametros) {
		Object[] registro = null;
		
		ArrayList<Object[]> registros = null;
		if(getIsWeb()) {
			ResultSet rst = openRecordset(query, parametros);
			if(rst==null) {
				return null;
			}
			registros = readRegistrosToArrayListOfArray(rst);
			closeResultSet(rst);
			for(Object[] reg : registros) {
				registro = reg;
			}
		}
		else {
			registro = SysConexao.getSysConexao().readRegistroUnicoToArray(query, parametros);
		}
		
		return registro;
	}	
	
	private static ArrayList<Object[]> readRegistrosToArrayListOfArray(String query, Object[] parametros) {
		
		ArrayList<Object[]> registros = null;
		if(!getIsWeb()) {
			registros = SysConexao.getSysConexao().readRegistrosToArrayListOfArray(query, parametros);
			return registros;
		}
		
		ResultSet rst = openRecordset(query, parametros);
		if(rst==null) {
			return null;
		}
		registros = readRegistrosToArrayListOfArray(rst);
		closeResultSet(rst);
		return registros;
	}
	
	private static ArrayList<Object[]> readRegistrosToArrayListOfArray(ResultSet rst) {
		
		if(rst==null) {
			return null;
		}

		final ArrayList<Object[]> registros = new ArrayList<Object[]>();
		RegistroArrayReader registroArrayReader = new RegistroArrayReader() {

			@Override
			public void setMetaDatas(MetaData[] metaDatas) {				
			}

			@Override
			public void read(Object[] registro) {
				registros.add(registro);				
			}
		};
		readRegistrosToArrayListOfArray(rst, registroArrayReader);
		return registros;
	}
	
	private static void readRegistrosToArrayListOfArray(ResultSet rst, RegistroArrayReader registroArrayReader) {
		if(rst==null) {
			return;
		}
		try {
			MetaData[] metaDatas = MetaData.getMetaDatas(rst.getMetaData());
			registroArrayReader.setMetaDatas(metaDatas);
			while(rst.next()) {
				Object[] registro = readRegistroToArray(rst, metaDatas);
				registroArrayReader.read(registro);
			}
		} catch (SQLException e) {
			msgToWeb.append(e.getMessage());
			msgToWeb.append("\r\n");
		}
	}
	
	private static Object[] readRegistroToArray(ResultSet rst, MetaData[] metaDatas) throws SQLException {
		
		int len = metaDatas.length;
		
		Object[] valores = new Object[len];
		
		for (MetaData metaData : metaDatas) {

			valores[metaData.indiceColuna-1] = readColumn(rst, metaData);
		}
		return valores;
	}
	
	private static Object readColumn(ResultSet rst, MetaData metaData) throws SQLException {
		int column = metaData.indiceColuna;
		int metaDado = metaData.tipoColuna;
		try {
			if(metaDado==Types.INTEGER) {
				Integer valor = rst.getInt(column);
				if(rst.wasNull()) {
					return null;
				}
				return valor;
			}
			else if (metaDado==Types.TINYINT) {
				Short valor = rst.getShort(column);
				if(rst.wasNull()) {
					return null;
				}
				return valor;
			}	
			else if (metaDado==Types.BIGINT) {
				Long valor = rst.getLong(column);
				if(rst.wasNull()) {
					return null;
				}
				return valor;
			}	
			else if (metaDado==Types.SMALLINT) {
				Short valor = rst.getShort(column);
				if(rst.wasNull()) {
					return null;
				}
				return valor;
			}	
			else if (metaDado==Types.VARCHAR
				|| metaDado==Types.NVARCHAR
				|| metaDado==Types.CHAR
				|| metaDado==-8
				|| metaDado==Types.LONGVARCHAR
					) {
				return rst.getString(column);
			}	
			else if (metaDado==Types.TIMESTAMP) {
				return rst.getTimestamp(column);
			}	
			else if (metaDado==Types.NUMERIC
				|| metaDado==Types.DECIMAL) {
				return rst.getBigDecimal(column);
			}	
			else if (metaDado==Types.BIT) {
				Boolean valor = rst.getBoolean(column);
				if(rst.wasNull()) {
					return null;
				}
				return valor;
			}	
			else if (metaDado==Types.REAL) {
				Float valor = rst.getFloat(column);
				if(rst.wasNull()) {
					return null;
				}
				return valor;
			}	
			else if (metaDado==Types.FLOAT 
	            || metaDado==Types.DOUBLE) {
				Double valor = rst.getDouble(column);
				if(rst.wasNull()) {
					return null;
				}
				return valor;
			}	
			else if (metaDado==Types.VARBINARY|| metaDado==Types.LONGVARBINARY) {
				return rst.getBytes(column);
			}	
			else {
				return "Tipo ñ reconhecido: "+metaDado;
			}
		}
		catch (Throwable e) {
			return "ERRO[nome: \""+metaData.nomeColuna+"\", Tipo: "+metaDado+", coluna: "+column+"]";
		}
	}

	/**
	 * Binds one value at the 1-based index i, choosing the setter from the runtime type of the
	 * value.
	 */
	private static void setParametroToPreparedStatement(PreparedStatement preparedStatement, int i,
			Object o) throws SQLException {
		try {
			if (o == null) {
				// Every null is bound as an INTEGER null, whatever the column type is.
				preparedStatement.setNull(i, Types.INTEGER);
			} else if (o instanceof String) {
				String valor = (String) o;
				preparedStatement.setString(i, valor);
			} else if (o instanceof Integer) {
				int valor = (Integer) o;
				preparedStatement.setInt(i, valor);
			} else if (o instanceof BigDecimal) {
				BigDecimal valor = (BigDecimal) o;
				preparedStatement.setBigDecimal(i, valor);
			} else if (o instanceof Float) {
				float valor = (Float) o;
				preparedStatement.setFloat(i, valor);
			} else if (o instanceof Double) {
				double valor = (Double) o;
				preparedStatement.setDouble(i, valor);
			} else if (o instanceof Byte) {
				byte valor = (Byte) o;
				preparedStatement.setByte(i, valor);
			} else if (o instanceof Boolean) {
				boolean valor = (Boolean) o;
				preparedStatement.setBoolean(i, valor);
			} else if (o instanceof Date) {
				Date date = (Date) o;
				// Any java.util.Date, including java.sql.Date and Time, is bound as a full
				// Timestamp built from its milliseconds.
				preparedStatement.setTimestamp(i, new Timestamp(date.getTime()));
			} else if (o instanceof byte[]) {
				byte[] byteArray = (byte[]) o;
				preparedStatement.setBytes(i, byteArray);
			} else if (o instanceof Serializable) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(os);
				objectOutputStream.writeObject(o);
				preparedStatement.setBytes(i, os.toByteArray());
			} else {
				// Objects that are not Serializable are bound as a text marker holding only the
				// class name, not their content.
				preparedStatement.setString(i,
						"/*Classe: \"" + o.getClass().getName() + "\"*/");
			}
		} catch (SQLException e) {
			// Binding errors whose message ends with this text are swallowed and the parameter is
			// left unbound; any other SQLException propagates to the caller.
			if (!e.getMessage().endsWith("Invalid parameter binding(s).")){
				throw e;
			}
		} catch (IOException e) {
			// A serialization failure is printed and swallowed, so that parameter stays unbound
			// and execution continues.
			e.printStackTrace();
		}
	}

	/**
	 * Executes the statement and consumes all of its results before reporting any failure.
	 */
	private static boolean tryExecuteStatement(PreparedStatement preparedStatement) throws SQLException {
		SQLException sqlException = null;
		try {
			preparedStatement.execute();
		} catch (SQLException sqlExceptionI) {
			sqlException = sqlExceptionI;
		}
		do {
			try {
				while (preparedStatement.getMoreResults() || preparedStatement.getUpdateCount() != -1);
			} catch (SQLException sqlExceptionI) {
				// A driver message of this exact text means the statement never reached an
				// executed state, so it is ignored and the drain loop ends normally.
				if (sqlExceptionI.getMessage().equals("[Microsoft][SQLServer 2000 Driver for JDBC]Invalid operation.  Statement not in an executed state.")){
					// OK
				} else if (sqlException == null){
					sqlException = sqlExceptionI;
					continue;
				} else {
					// Further errors are appended to the end of the chain of the exception already
					// held, so none are lost and the earliest failure stays at the head. The same
					// failure again means the driver got no further (e.g. a broken connection), and
					// the drain ends.
					SQLException sqlExceptionLast =  sqlException;
					while (sqlExceptionLast.getNextException() != null){
						sqlExceptionLast = sqlExceptionLast.getNextException();
					}
					if (sqlExceptionI.getMessage().equals(sqlExceptionLast.getMessage())) break;
					sqlExceptionLast.setNextException(sqlExceptionI);
					continue;
				}
			}
			break;
		} while (true); 
		// An error from execute() or from draining is thrown only after all results are consumed;
		// the method never returns false.
		if (sqlException != null){
			throw sqlException;
		}
		return true;
	}

	/**
	 * Returns null on failure instead of throwing, with the SQL, the parameter notes and the
	 * driver message appended to msgToWeb.
	 */
	private static ResultSet openRecordset(String strSql, Object[] parametros) {
		ResultSet rst = null;
		if(!getIsWeb()){
			// When getIsWeb() is false the query goes through SysConexao.
			rst = SysConexao.getSysConexao().openRecordset(strSql, parametros);
		} else {
			PreparedStatement preparedStatement = null;
			// A null parameter array is treated as empty, so a query without placeholders runs
			// unchanged.
			if (parametros == null){				
				parametros = new Object[0];
			}
			int indexParametros = 0;
			String mensagem = "";
		
			try {
				// Forward-only and read-only, so callers may read the rows only once and in order.
				preparedStatement = conexao.prepareStatement(strSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				int indexStatement = 1;
				for (Object valor: parametros){
					++indexParametros;
					// A "nulo" line is added for every parameter bound so far, whether or not it
					// is null; on failure this shows how many were reached, e.g. two lines mean
					// the error came at or after the second.
					mensagem = mensagem + "Parametro " + indexParametros + " nulo \n";
					setParametroToPreparedStatement(preparedStatement, indexStatement, valor);
					++indexStatement;
				}				
				rst = preparedStatement.executeQuery();
			} catch (SQLException e) {
				// rst is always null here, since executeQuery is the last call that can fail, so
				// this close does nothing.
				closeResultSet(rst);
				msgToWeb.append(strSql);
				msgToWeb.append("\r\n");
				msgToWeb.append(mensagem);
				msgToWeb.append("\r\n");
				msgToWeb.append(e.getMessage());
				msgToWeb.append("\r\n");
			}
		}
		return rst;
	}
	
	/**
	 * Returns true for null or a successful close; any error is appended to msgToWeb and reported
	 * as false instead of thrown.
	 */
	private static boolean closeResultSet(ResultSet resultSet) {
		try {
			if(resultSet == null){
				return true;
			}
			resultSet.close();
			return true;
		} catch (SQLException e) {
			msgToWeb.append(e.getMessage());
			msgToWeb.append("\r\n");
			return false;
		} catch (Throwable e) {
			msgToWeb.append(e.getMessage());
			msgToWeb.append("\r\n");
			return false;
		}
	}

	public static StringBuffer getMsgToWeb() {
		return msgToWeb;
	}
	
	/**
	 * Empty entry point; it runs nothing.
	 */
	public static void main(String[] args) {
	}

	/**
	 * Per-state and contingency endpoint table; each constructor takes 21 strings in the order of
	 * the constructor parameters, so a value placed in the wrong slot is accepted silently.
	 */
	private enum DadosSEFAZ{
		AC("12", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, AL("27", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, AM("13", "nfe.sefaz.am.gov.br/services2/services/", "homnfe.sefaz.am.gov.br/services2/services/", "NfeAutorizacao4", "NfeRetAutorizacao4", "NfeInutilizacao4", "NfeConsulta4", "NfeStatusServico4", "cadconsultacadastro2", "RecepcaoEvento4", null, null, null, null, null, null, null, null, null, null, null)
		, AP("16", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, BA("29", "nfe.sefaz.ba.gov.br/webservices/", "hnfe.sefaz.ba.gov.br/webservices/", "NFeAutorizacao4/NFeAutorizacao4.asmx", "NFeRetAutorizacao4/NFeRetAutorizacao4.asmx", "NFeInutilizacao4/NFeInutilizacao4.asmx", "NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx", "NFeStatusServico4/NFeStatusServico4.asmx", "CadConsultaCadastro4/CadConsultaCadastro4.asmx", "NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx", null, null, null, null, null, null, null, null, null, null, null)
		, CE("23", "nfe.sefaz.ce.gov.br/nfe4/services/", "nfeh.sefaz.ce.gov.br/nfe4/services/", "NFeAutorizacao4?wsdl", "NFeRetAutorizacao4?wsdl", "NFeInutilizacao4?wsdl", "NFeConsultaProtocolo4?wsdl", "NFeStatusServico4?wsdl", "CadConsultaCadastro4?wsdl", "NFeRecepcaoEvento4?wsdl", null, null, null, null, null, null, null, null, null, null, null)
		, DF("53", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, ES("32", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, GO("52", "nfe.sefaz.go.gov.br/nfe/services/", "homolog.sefaz.go.gov.br/nfe/services/", "NFeAutorizacao4?wsdl", "NFeRetAutorizacao4?wsdl", "NFeInutilizacao4?wsdl", "NFeConsultaProtocolo4?wsdl", "NFeStatusServico4?wsdl", "CadConsultaCadastro4?wsdl", "NFeRecepcaoEvento4?wsdl", null, null, null, null, null, null, null, null, null, null, null)
		, MA("21", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, MG("31", "nfe.fazenda.mg.gov.br/nfe2/services/", "hnfe.fazenda.mg.gov.br/nfe2/services/", "NFeAutorizacao4", "NFeRetAutorizacao4", "NFeInutilizacao4", "NFeConsultaProtocolo4", "NFeStatusServico4", "cadconsultacadastro2", "NFeRecepcaoEvento4", null, null, null, null, null, null, null, null, null, null, null)
		, MS("50", "nfe.fazenda.ms.gov.br/ws/", "homologacao.nfe.ms.gov.br/ws/", "NFeAutorizacao4", "NFeRetAutorizacao4", "NFeInutilizacao4", "NFeConsultaProtocolo4", "NFeStatusServico4", "CadConsultaCadastro4", "NFeRecepcaoEvento4", null, null, null, null, null, null, null, null, null, null, null)
		, MT("51", "nfe.sefaz.mt.gov.br/nfews/v2/services/", "homologacao.sefaz.mt.gov.br/nfews/v2/services/", "NfeAutorizacao4?wsdl", "NfeRetAutorizacao4?wsdl", "NfeInutilizacao4?wsdl", "NfeConsulta4?wsdl", "NfeStatusServico4?wsdl", "CadConsultaCadastro4?wsdl", "RecepcaoEvento4?wsdl", null, null, null, null, null, null, null, null, null, null, null)
		, PA("15", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, PB("25", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, PE("26", "nfe.sefaz.pe.gov.br/nfe-service/services/", "nfehomolog.sefaz.pe.gov.br/nfe-service/services/", "NFeAutorizacao4", "NFeRetAutorizacao4", "NFeInutilizacao4", "NFeConsultaProtocolo4", "NFeStatusServico4", "CadConsultaCadastro2", "NFeRecepcaoEvento4", null, null, null, null, null, null, null, null, null, null, null)
		, PI("22", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, PR("41", 
				"nfe.sefa.pr.gov.br/", 
				"homologacao.nfe.sefa.pr.gov.br/", 
				"nfe/NFeAutorizacao4", 
				"nfe/NFeRetAutorizacao4", 
				"nfe/NFeInutilizacao4",
				"nfe/NFeConsultaProtocolo4", 
				"nfe/NFeStatusServico4", 
				"nfe/CadConsultaCadastro4", 
				"nfe/NFeRecepcaoEvento4", 
				"nfce.sefa.pr.gov.br/nfce/", 
				"homologacao.nfce.sefa.pr.gov.br/nfce/",
				"NFeAutorizacao4", 
				"NFeRetAutorizacao4", 
				"NFeInutilizacao4", 
				"NFeConsultaProtocolo4", 
				"NFeStatusServico4", 
				"CadConsultaCadastro4", 
				"NFeRecepcaoEvento4", 
				"www.fazenda.pr.gov.br/nfce/qrcode?", 
				"http://www.fazenda.pr.gov.br")
		, RJ("33", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, RN("24", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, RO("11", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, RR("14", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, RS("43", "nfe.sefazrs.rs.gov.br/ws/", "nfe-homologacao.sefazrs.rs.gov.br/ws/", "NfeAutorizacao/NFeAutorizacao4.asmx", "NfeRetAutorizacao/NFeRetAutorizacao4.asmx", "nfeinutilizacao/nfeinutilizacao4.asmx", "NfeConsulta/NfeConsulta4.asmx", "NfeStatusServico/NfeStatusServico4.asmx", "cadconsultacadastro/cadconsultacadastro4.asmx", "recepcaoevento/recepcaoevento4.asmx", null, null, null, null, null, null, null, null, null, null, null)
		, SC("42", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, SE("28", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, SP("35", "nfe.fazenda.sp.gov.br/ws/", "homologacao.nfe.fazenda.sp.gov.br/ws/", "nfeautorizacao4.asmx", "nferetautorizacao4.asmx", "nfeinutilizacao4.asmx", "nfeconsultaprotocolo4.asmx", "nfestatusservico4.asmx", "cadconsultacadastro4.asmx", "nferecepcaoevento4.asmx", null, null, null, null, null, null, null, null, null, null, null)
		, TO("17", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, DPEC(null, "www.nfe.fazenda.gov.br/", null, "SCERecepcaoRFB/SCERecepcaoRFB.asmx", null, null, "SCEConsultaRFB/SCEConsultaRFB.asmx", null, null, null, null, null, null, null, null, null, null, null, null, null, null)
		, AN(null, "www.nfe.fazenda.gov.br/", "hom.nfe.fazenda.gov.br/", null, null, null, null, null, null, "NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx", null, null, null, null, null, null, null, null, null, null, null)
		, SVAN(null, "www.sefazvirtual.fazenda.gov.br/", "hom.sefazvirtual.fazenda.gov.br/", "NFeAutorizacao4/NFeAutorizacao4.asmx", "NFeRetAutorizacao4/NFeRetAutorizacao4.asmx", "NFeInutilizacao4/NFeInutilizacao4.asmx", "NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx", "NFeStatusServico4/NFeStatusServico4.asmx", null, "NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx", null, null, null, null, null, null, null, null, null, null, null)
		, SVRS(null, "nfe.svrs.rs.gov.br/ws/", "nfe-homologacao.svrs.rs.gov.br/ws/", "NfeAutorizacao/NFeAutorizacao4.asmx", "NfeRetAutorizacao/NFeRetAutorizacao4.asmx", "nfeinutilizacao/nfeinutilizacao4.asmx", "NfeConsulta/NfeConsulta4.asmx", "NfeStatusServico/NfeStatusServico4.asmx", "cadconsultacadastro/cadconsultacadastro4.asmx", "recepcaoevento/recepcaoevento4.asmx", null, null, null, null, null, null, null, null, null, null, null)
		, SVCAN(null, "www.svc.fazenda.gov.br/", "hom.svc.fazenda.gov.br/", "NFeAutorizacao4/NFeAutorizacao4.asmx", "NFeRetAutorizacao4/NFeRetAutorizacao4.asmx", null, "NFeConsultaProtocolo4/NFeConsultaProtocolo4.asmx", "NFeStatusServico4/NFeStatusServico4.asmx", null, "NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx", null, null, null, null, null, null, null, null, null, null, null)
		, SVCRS(null, "nfe.svrs.rs.gov.br/ws/", "nfe-homologacao.svrs.rs.gov.br/ws/", "NfeAutorizacao/NFeAutorizacao4.asmx", "NfeRetAutorizacao/NFeRetAutorizacao4.asmx", null, "NfeConsulta/NfeConsulta4.asmx", "NfeStatusServico/NfeStatusServico4.asmx", null, "recepcaoevento/recepcaoevento4.asmx", null, null, null, null, null, null, null, null, null, null, null)
		;
		/**
		 * codigoUF is null for the contingency and national entries, which have no state code.
		 */
		private final String codigoUF;
		private final String urlProducaoNFe;
		private final String urlHomologacaoNFe;
		private final String nomeServicoRecepcaoNFe;
		private final String nomeServicoRetRecepcaoNFe;
		private final String nomeServicoInutilizacaoNFe;
		private final String nomeServicoConsultaNFe;
		private final String nomeServicoStatusNFe;
		private final String nomeServicoConsultaCadastroNFe;
		private final String nomeServicoRecepcaoEventoNFe;
		private final String urlProducaoNFCe;
		private final String urlHomologacaoNFCe;
		private final String nomeServicoRecepcaoNFCe;
		private final String nomeServicoRetRecepcaoNFCe;
		private final String nomeServicoInutilizacaoNFCe;
		private final String nomeServicoConsultaNFCe;
		private final String nomeServicoStatusNFCe;
		private final String nomeServicoConsultaCadastroNFCe;
		private final String nomeServicoRecepcaoEventoNFCe;
				
		/**
		 * Only PR sets these last two fields and the NFC-e fields; every other entry leaves them
		 * null, so callers must check for null.
		 */
		private final String urlConsultaQRCode;
		private final String urlConsultaNFCe;

		/**
		 * Host prefixes have no scheme and end with a slash, and the service names are appended to
		 * them; for example BA's production prefix plus its status service name gives the full
		 * status path.
		 */
		DadosSEFAZ(String codigoUF
				, String urlProducaoNFe, String urlHomologacaoNFe
				, String nomeServicoRecepcaoNFe, String nomeServicoRetRecepcaoNFe, String nomeServicoInutilizacaoNFe
				, String nomeServicoConsultaNFe, String nomeServicoStatusNFe, String nomeServicoConsultaCadastroNFe
				, String nomeServicoRecepcaoEventoNFe
				, String urlProducaoNFCe, String urlHomologacaoNFCe
				, String nomeServicoRecepcaoNFCe, String nomeServicoRetRecepcaoNFCe, String nomeServicoInutilizacaoNFCe
				, String nomeServicoConsultaNFCe, String nomeServicoStatusNFCe, String nomeServicoConsultaCadastroNFCe
				, String nomeServicoRecepcaoEventoNFCe
				, String urlConsultaQRCode, String urlConsultaNFCe) {
			this.codigoUF = codigoUF;
			this.urlProducaoNFe = urlProducaoNFe;
			this.urlHomologacaoNFe = urlHomologacaoNFe;
			this.nomeServicoRecepcaoNFe = nomeServicoRecepcaoNFe;
			this.nomeServicoRetRecepcaoNFe = nomeServicoRetRecepcaoNFe;
			this.nomeServicoInutilizacaoNFe = nomeServicoInutilizacaoNFe;
			this.nomeServicoConsultaNFe = nomeServicoConsultaNFe;
			this.nomeServicoStatusNFe = nomeServicoStatusNFe;
			this.nomeServicoConsultaCadastroNFe = nomeServicoConsultaCadastroNFe;
			this.nomeServicoRecepcaoEventoNFe = nomeServicoRecepcaoEventoNFe;
			this.urlProducaoNFCe = urlProducaoNFCe;
			this.urlHomologacaoNFCe = urlHomologacaoNFCe;
			this.nomeServicoRecepcaoNFCe = nomeServicoRecepcaoNFCe;
			this.nomeServicoRetRecepcaoNFCe = nomeServicoRetRecepcaoNFCe;
			this.nomeServicoInutilizacaoNFCe = nomeServicoInutilizacaoNFCe;
			this.nomeServicoConsultaNFCe = nomeServicoConsultaNFCe;
			this.nomeServicoStatusNFCe = nomeServicoStatusNFCe;
			this.nomeServicoConsultaCadastroNFCe = nomeServicoConsultaCadastroNFCe;
			this.nomeServicoRecepcaoEventoNFCe = nomeServicoRecepcaoEventoNFCe;			
			this.urlConsultaQRCode = urlConsultaQRCode;
			this.urlConsultaNFCe = urlConsultaNFCe;
		}
		
		public String getCodigoUF() {
			return codigoUF;
		}
		public String getUrlConsultaQRCode() {
			return urlConsultaQRCode;
		}
		
		public String getUrlConsultaNFCe() {
			return urlConsultaNFCe;
		}

	   /**
	    * Builds the full endpoint for a service: the base URL chosen by note model and
	    * environment, followed by that service's name. NFC-e entries get no host rewrite.
	    */
	   public String getUrlServico(Servico servico, String tpAmbiente) {
		    String nomeServico = null;
			String urlServico = null;
			
			// "65".contains matches any substring of "65", so a MODELO_NOTA of "6" or "5" also
			// takes the NFC-e branch; null takes the NF-e branch.
			if (MODELO_NOTA != null && "65".contains(MODELO_NOTA)) {
				// Any tpAmbiente other than "1" selects homologation; a null value throws
				// NullPointerException.
				if (tpAmbiente.equals("1")) {
					urlServico = urlProducaoNFCe;
				}
				else {
					urlServico = urlHomologacaoNFCe;
				}
				
				switch (servico) {
					case  NFESTATUSSERVICO: 
						nomeServico = nomeServicoStatusNFCe;
						break;
					case  NFEAUTORIZACAO:
						nomeServico = nomeServicoRecepcaoNFCe;
						break;
					case  NFERETAUTORIZACAO:
						nomeServico = nomeServicoRetRecepcaoNFCe;
						break;
					case  NFECONSULTAPROTOCOLO:
						nomeServico = nomeServicoConsultaNFCe;
						break;
					case  NFEINUTILIZACAO:
						nomeServico = nomeServicoInutilizacaoNFCe;
						break;
					case  CADCONSULTACADASTRO:
						nomeServico = nomeServicoConsultaCadastroNFCe;
						break;
					case  NFERECEPCAOEVENTO:
						nomeServico = nomeServicoRecepcaoEventoNFCe;
						break;	
					case  NFEDISTRIBUICAODFE:
						// The distribution service has a fixed name shared by both models.
						nomeServico = "NFeDistribuicaoDFe.asmx";
						break;	
				}
			}
			else {
				if (tpAmbiente.equals("1")) {
					urlServico = urlProducaoNFe;
				}
				else {
					urlServico = urlHomologacaoNFe;
				}
				
				switch (servico) {
					case  NFESTATUSSERVICO: 
						nomeServico = nomeServicoStatusNFe;
						break;
					case  NFEAUTORIZACAO:
						nomeServico = nomeServicoRecepcaoNFe;
						break;
					case  NFERETAUTORIZACAO:
						nomeServico = nomeServicoRetRecepcaoNFe;
						break;
					case  NFECONSULTAPROTOCOLO:
						nomeServico = nomeServicoConsultaNFe;
						break;
					case  NFEINUTILIZACAO:
						nomeServico = nomeServicoInutilizacaoNFe;
						break;
					case  CADCONSULTACADASTRO:
						nomeServico = nomeServicoConsultaCadastroNFe;
						break;
					case  NFERECEPCAOEVENTO:
						nomeServico = nomeServicoRecepcaoEventoNFe;
						break;	
					case  NFEDISTRIBUICAODFE:
						nomeServico = "NFeDistribuicaoDFe.asmx";
						break;	
				}
				
				if (urlServico != null) {
					// The host rewrite applies only when the chosen service name equals this
					// entry's consulta-cadastro name, so another service sharing that name would
					// be rewritten too.
					if (nomeServico != null && nomeServico.equals(nomeServicoConsultaCadastroNFe)) {
						// Code 43 swaps "nfe" for "cad" in both environments; replace changes
						// every occurrence in the host, not just the first.
						if (codigoUF != null && codigoUF.equals("43")) { //RS
							urlServico = urlServico.replace("nfe", "cad");
						}
						else {
							// Outside code 43, only the production URL of the SVRS entry is
							// rewritten; homologation keeps the original host.
							if (tpAmbiente.equals("1")) {
								if (this.name().equals("SVRS")) 
								{
							    	urlServico = urlServico.replace("nfe", "cad");
								}
							}
						}
					}
				}
				
				// Runs after the consulta-cadastro rewrite and replaces the host entirely, so the
				// distribution service always resolves to one national address whatever the
				// state's URLs are.
				if (nomeServico != null && nomeServico.equals("NFeDistribuicaoDFe.asmx")) { 
					urlServico = "www1.nfe.fazenda.gov.br/NFeDistribuicaoDFe/";
				}
			}
				
			// The stored URLs carry no scheme and must end where the service name can be appended
			// directly, e.g. "host/ws/" + "NFeStatusServico4.asmx". A null URL or name becomes the
			// text "null" here.
			urlServico = "https://" +  urlServico + nomeServico;
			
			return urlServico;
		}
	}

		/**
		 * Each event keeps its type code, description and layout version, all sent as strings.
		 */
		public enum TipoEvento {
			CARTA_CORRECAO_ELETRONICA("110110","Carta de Correcao","1.00"),
			NFE_CANCELAMENTO("110111","Cancelamento","1.00"),
			MANISFESTACAO_DESTINATARIO_CONFIRMACAO("210200","Confirmacao da Operacao","1.00"),
			MANISFESTACAO_DESTINATARIO_CIENCIA("210210","Ciencia da Operacao","1.00"),
			MANISFESTACAO_DESTINATARIO_DESCONHECIMENTO("210220","Desconhecimento da Operacao","1.00"),
			MANISFESTACAO_DESTINATARIO_NAO_REALIZADA("210240","Operacao nao Relaizada","1.00"),
			
			EPEC("110140","EPEC","1.00");
			
			private final String tpEvento;
			private final String descricaoEvento;
			private final String versaoEvento; 
			
			private TipoEvento(String tpEvento, String descricaoEvento, String versaoEvento) {
				this.tpEvento = tpEvento;
				this.descricaoEvento = descricaoEvento;
				this.versaoEvento = versaoEvento; 
			}

			public String getTpEvento() {
				return tpEvento;
			}

			public String getDescricaoEvento() {
				return descricaoEvento;
			}

			public String getVersaoEvento() {
				return versaoEvento;
			}
		}

}
