package com.quadelor.nfs;
import br.inf.portalfiscal.nfe.TInfRespTec;
import com.quadelor.jbusiness.gui.components.CampoPassword;
import com.quadelor.jbusiness.sys.SysConexao;
import com.quadelor.nfs.nfe.Certificado;
import com.quadelor.nfs.nfe.NFe;
import com.quadelor.nfs.nfe.NFeServicos;
import com.quadelor.uteis.Uteis;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javax.xml.bind.JAXBContext;

public class Principal {

	public enum Servico {
		NFESTATUSSERVICO("NFeStatusServico"),
		NFEAUTORIZACAO("NFeAutorizacao"),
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
	private static boolean erroArmazenado;
	private static boolean usarTabelaNFesEventos = true;
	private static boolean sefazCertificadoIsAdicionado;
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
	private static Servico servicoL = null;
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
    private static String[] UFsSVRS = {"AC", "AL", "AM", "AP", "DF", "MS", "PB", "RJ", "RO", "RR", "SC", "SE", "TO"};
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
		Principal.servicoL = servico;
	}

	public static Servico getServico() {
		return servicoL;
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
			Principal.filialId = filialId;
			Principal.inicializa(Principal.filialId);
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
			Principal.showMessage("Erro: " + e.getErrorCode() + " - " + e.getMessage(), "NFe", 0);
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
			// The bytes passed to decryptText are the Java serialization of the column object,
			// stream header included, not the raw column bytes that setProxy(int) passes.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream os;
			try {
				os = new ObjectOutputStream(out);
				os.writeObject(registro[3]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// If the stream write fails, toByteArray still returns whatever was written so far,
			// and that partial buffer is then decrypted.
			xpwd = out.toByteArray();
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
			showMessage("Local para gravar os arquivos xml não informado.", "NFe", 0);
			return null;
		}
		File file = new File(pathToGravarArquivosXml);
		encontrado = file.exists();
		if(!encontrado) {
			showMessage("Local: '" + pathToGravarArquivosXml + "' para gravar os arquivos xml não encontrado.", "NFe", 0);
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
			showMessage("Local para gravar os arquivos xml de retorno não informado.", "NFe", 0);
			return null;
		}
		File file = new File(pathArquivosXmlRetorno);
		encontrado = file.exists();
		if(!encontrado) {
			showMessage("Local: '" + pathArquivosXmlRetorno + "' para gravar os arquivos xml de retorno não encontrado.", "NFe", 0);
			return null;
		}

		return pathArquivosXmlRetorno;
	}

	public static String getArqCertDigitalEmpresa() {
		boolean encontrado;

		if(arqCertDigitalEmpresa == null) {
			showMessage("Arquivo de repositório do certificado digital da empresa não informado.", "NFe", 0);
			return null;
		}
		File file = new File(arqCertDigitalEmpresa);
		encontrado = file.exists();
		if(!encontrado) {
			showMessage("Arquivo: '" + arqCertDigitalEmpresa + "' não encontrado.", "NFe", 0);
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
			showMessage("Senha do arquivo de repositório do certificado digital da empresa não informada.", "NFe", 0);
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
			showMessage("Senha não encontrada.", titulo, 0);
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
			showMessage("Código da filial não informado.", "NFe", 2);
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
					showMessage("Confirmação diferente da senha.", "NFe", 0);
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
			showMessage("UF do estado da SEFAZ não informado.", "NFe", 0);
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
			showMessage("UF do estado do emitente da NFe não informado.", "NFe", 0);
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
			showMessage("UF do estado do destinatário da NFe não informado.", "NFe", 0);
			return null;
		}

		return ufDestinatario;
	}

	public static void setCnpjEmitente(String cnpj) {
		Principal.cnpjEmitente = cnpj;
	}

	public static String getCnpjEmitente() {
		if(cnpjEmitente == null) {
			showMessage("CNPJ do emitente da NFe não informado.", "NFe", 0);
			return null;
		}

		return cnpjEmitente;
	}
		
	public static void setIeEmitente(String ie) {
		Principal.ieEmitente = ie;
	}

	public static String getIeEmitente() {
		if(ieEmitente == null) {
			showMessage("IE do emitente da NFe não informado.", "NFe", 0);
			return null;
		}

		return ieEmitente;
	}

	public static void setImEmitente(String im) {
		Principal.imEmitente = im;
	}

	public static String getImEmitente() {
		if(imEmitente == null) {
			showMessage("IM do emitente da NFe não informado.", "NFe", 0);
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
			showMessage("Finalidade de emissão da Nfe não informada.", "NFe", 0);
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

    	showMessage("O campo Ambiente deve ser preenchido com o valor 1-Produção ou 2-Homologação/Testes.", "NFe", 0);
    	return false;
    }

    /**
	 * 
	 * @return tpAmb -> DOMÍNIO: 1=Produção/ 2=Homologação
	 */
    public static String getAmbiente() {
    	if(tpAmb == null) {
    		showMessage("Ambiente de execução do web service não informado.", "NFe", 0);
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

}
