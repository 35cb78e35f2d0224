package com.quadelor.nfs;

import br.inf.portalfiscal.eventos.generico.TEnvEvento;
import br.inf.portalfiscal.eventos.generico.TEvento;
import com.quadelor.Conversion;
import com.quadelor.Execucao;
import com.quadelor.uteis.Uteis;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class Principal {
	private static int nfId;
	private static int loteId;
	private static int filialId;	
	private static int processoId;
	public static StringBuffer msgToWeb = new StringBuffer();
	private static boolean erroCritico;
	private static boolean erroArmazenado;
	private static boolean usarTabelaNFesEventos = true;

	private static ArrayList<String> erros = new ArrayList<String>();

	private static String nomeCampoNCM;
	private static String nomeCampoEAN13;	
	private static String nomeCampoCodProdutoServico;
	private static String nfeTpEmissao;
	private static String nfeTpImpressao;
	private static String nfeTpRegimeTributario;
	private static PreparedStatement preparedStatementNFs;
	private static PreparedStatement preparedStatementNFsItems;
	private static PreparedStatement preparedStatementFilials;
	private static String senhaCertDigitalEmpresa;
	private static String pathToGravarArquivosXml;	
	private static String pathArquivosXmlRetorno;	
	private static String consultaNFsAlternativo;
	private static String consultaNFsItemsAlternativo;
	private static String filialsConsultaAlternativa;

	public static String getTipoRegimeTributario() {
		return getTipoRegimeTributario(true);
	}

	public static String getTipoRegimeTributario(boolean notificar){
		if (nfeTpRegimeTributario == null && notificar){
			showMessage("Código do Regime Tributário não informado.", "NFe", 0);
			return null;

		} else { 
			return nfeTpRegimeTributario;
		}
	}	

	public static boolean setTipoEmissao(String tpEmissao){
		// Each code is wrapped in angle brackets before the search, so a partial value such as ""
		// or "12" can't match inside the list; 8 is not accepted.
		if (tpEmissao == null || !"<1><2><3><4><5><6><7><9>".contains("<"+tpEmissao+">")){
			showMessage("Tipo de emissão da NFe, inválido.", "NFe", 0);
			return false;

		} else if (tpEmissao.equals("6") && !"<AC><AL><AP><MG><PB><RJ><RS><RO><RR><SC><SE><SP><TO><DF>".contains("<"+getUfEmitente()+">")){
			showMessage("Tipo de emissão da NFe, inválido para a UF="+getUfEmitente(), "NFe", 0);
			return false;

		} else if (tpEmissao.equals("7") && !"<AM><BA><CE><ES><GO><MA><MT><MS><PA><PE><PI><PR><RN>".contains("<"+getUfEmitente()+">")){
			showMessage("Tipo de emissão da NFe, inválido para a UF="+getUfEmitente(), "NFe", 0);
			return false;

		} else { 
			nfeTpEmissao = tpEmissao;
			return true;
		}
	}

	public static String getTipoEmissao(){
		if (nfeTpEmissao == null){
			showMessage("Forma de emissão da NFe não informado.", "NFe", 0);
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
			showMessage("Tipo de impressão do DANFE não informado.", "NFe", 0);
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
				pwd = Principal.decryptText(xpwd, "CERT_PASSWORD_KEY_PLACEHOLDER");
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
			showMessage("Não foi possível obter os dados de inicialização da filial.", "NFe", 0);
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

        TEvento evento = new TEvento();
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
				showMessage("NFe id="+nfId+" excedeu a quantidade de eventos por lote, somente os 20 primeiros serão enviados.", "Envia de Lote", 0);	
				break;
			}
			envEvento.getEvento().add(evento);
        }

        // After a critical error nothing is sent and the stored errors are discarded without being
        // shown.
        if (erroCritico){
			showMessage("Não foi possível encontrar nenhum evento para gerar um lote.", "Envio de Lote", 0);
            erros.clear();
			return null;                
        }

		// Stored per-note errors are shown before the empty check, so the user sees why notes were
		// left out.
		NotificaErros();
        if (envEvento.getEvento().isEmpty() || erroCritico){
        	showMessage("Não foi possível enviar um lote com eventos válidos.", " Envio de Lote", 0);
        	return null;
        }

		return envEvento;
	}

	public static TEnvEvento initEnvEvento(){
		TEnvEvento envEvento = new TEnvEvento();
		envEvento.setVersao("1.00");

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
		evento.setVersao("1.00");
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

}
