package com.quadelor.nfs;

import br.inf.portalfiscal.eventos.epec.TUf;
import br.inf.portalfiscal.nfe.TUfEmi;

import com.quadelor.Conexao;
import com.quadelor.Conversion;
import com.quadelor.jbusiness.sys.SysConexao;
import com.quadelor.jbusiness.sys.SysRuntime;
import com.quadelor.jbusiness.uteis.ObjetoComplexo;
import com.quadelor.nfs.nfe.NFe;
import com.quadelor.nfs.nfe.NFeValidaXml;
import com.quadelor.uteis.Uteis;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Principal {

	private static NFe nfe = null;
	
	private static int nfId = 0;
	private static int loteId;
	
	public static StringBuffer msgToWeb = new StringBuffer();
	
	private static Connection conexao;
	
	//Variavel usada para definir se o sistema deve ou não salvar por completo os arquivos no banco de dados.
	private static boolean salvaArquivoEmBancoDados = true;
	
	private static class MetaData {
		public int indiceColuna;
		public String nomeColuna;
		public int tipoColuna;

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
	
	private interface RegistroArrayReader {
		void setMetaDatas(MetaData[] metaDatas);
		void read(Object[] registro);
	}
	
	public static enum Servico {
		NFESTATUSSERVICO("NFeStatusServico"),
		NFEAUTORIZACAO("NFeAutorizacao"),	//Envio de NFE para autorização
		NFERETAUTORIZACAO("NFeRetAutorizacao"),
		NFECONSULTAPROTOCOLO("NFeConsultaProtocolo"),
		NFEINUTILIZACAO("NFeInutilizacao"),
		CADCONSULTACADASTRO("CadConsultaCadastro"),
		NFERECEPCAOEVENTO("NFeRecepcaoEvento"),
		NFEDISTRIBUICAODFE("NFeDistribuicaoDFe")
		;
		
		private String nome;
		
		private Servico(String nomeServico) {
			this.nome=nomeServico;
		}
		
		public String getNome()
	    {
	        return this.nome;
	    }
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
		Object o = null;
		Document doc = Uteis.getNewDocument(pathFileXml, titulo);
		if(doc==null) {
			return null;
		}
		o = unmarchalObject(doc);
		return o;
	}
	
	public static boolean salvaArquivo(String nomeArquivo, String conteudo, Integer nfId) {
		return salvaArquivo(nomeArquivo, "ArqNFID", conteudo, nfId);
	}
	
	public static boolean salvaArquivo(String nomeArquivo, String nomeCampoLigacaoID, String conteudo, Integer ligacaoId) {
		if(!salvaArquivoEmBancoDados) {
			return true;
		}
		
		if(campoExiste("Arquivos", nomeCampoLigacaoID) && campoExiste("Arquivos", "ArqVersao")) {	
			int id = insereSQL("Arquivos", new String[] {"Arquivo", nomeCampoLigacaoID, "ArqVersao"}, new Object[] {nomeArquivo, ligacaoId, new String(Uteis.dateFormate(new Date(), "yyyyMMddHHmmss"))});
			ObjetoComplexo objetoComplexo = new ObjetoComplexo();
			objetoComplexo.setValor(ObjetoComplexo.TipoConteudo.TextoPlano, nomeArquivo, conteudo.getBytes());
			if(!updateValor("ArqConteudo", objetoComplexo.getArquivo(), "Arquivos", "Arquivo_ID="+id)) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean anotaOcorrencias(String status, String protocolo, String observacao) {		
		
		String chNFe = nfe.getInfNFe().getId();
		if(chNFe!=null) {
			chNFe = chNFe.replace("NFe", "");
		}
		boolean existe = campoExiste("NFesOcorrencias", "NFesOcorrencia");
        String query = "INSERT NFesOcorrencias (NFONFID, NFONFesLoteID, NFOData, NFOchNFe, NFOStatuID, NFOTipoEvento, NFOProtocolo " +
        	(existe ? ", NFesOcorrencia" : "")+ ")\n"+
        	"\tVALUES(?, ?, GETDATE(), ?, ?, 'N', ?)";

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
		
		byte[] soapRequest = soapRequestString.getBytes();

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
				message += new String(soapRequest);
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
				pathArquivoSchema = getPathExecucao()+"\\schemas\\enviNFe_v3.10.xsd";
			}
			else if (servico==Servico.NFERECEPCAOEVENTO) {
				pathArquivoSchema = getPathExecucao()+"/schemas/????";
			}
			else if (servico==Servico.NFEINUTILIZACAO) {
				pathArquivoSchema = getPathExecucao()+"/schemas/inutNFe_v3.10.xsd";
			}
		}
		
		NFeValidaXml nfeValidaXml = new NFeValidaXml();
		try {
			nfeValidaXml.validateXml(xmlPath, pathArquivoSchema);
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return true;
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

			Object valor = readColumn(rst, metaData);			
			valores[metaData.indiceColuna-1] = valor;
		}
		return valores;
	}
	
	private static Object readColumn(ResultSet rst, MetaData metaData) throws SQLException {
		int column = metaData.indiceColuna;
		int metaDado = metaData.tipoColuna;
		try {
			if(metaDado==Types.INTEGER) {
				Integer valor = (Integer) rst.getInt(column);
				if(rst.wasNull()) {
					return null;
				}
				return valor;
			}
			else if (metaDado==Types.TINYINT) {
				Short valor = (Short) rst.getShort(column);
				if(rst.wasNull()) {
					return null;
				}
				return valor;
			}	
			else if (metaDado==-5) {//BIGINT
				Long valor = (Long) rst.getLong(column);
				if(rst.wasNull()) {
					return null;
				}
				return valor;
			}	
			else if (metaDado==Types.SMALLINT) {
				Short valor = (Short) rst.getShort(column);
				if(rst.wasNull()) {
					return null;
				}
				return valor;
			}	
			else if (metaDado==Types.VARCHAR
				|| metaDado==Types.NVARCHAR
				|| metaDado==Types.CHAR
				|| metaDado==-8
				|| metaDado==-1
					) {
				return (String) rst.getString(column);
			}	
			else if (metaDado==Types.TIMESTAMP) {
				return (Timestamp) rst.getTimestamp(column);
			}	
			else if (metaDado==Types.NUMERIC
				|| metaDado==Types.DECIMAL) {
				return (BigDecimal) rst.getBigDecimal(column);
			}	
			else if (metaDado==Types.BIT) {
				Boolean valor = new Boolean(rst.getBoolean(column));
				if(rst.wasNull()) {
					return null;
				}
				return valor;
			}	
			else if (metaDado==Types.REAL) {
				Float valor = (Float) rst.getFloat(column);
				if(rst.wasNull()) {
					return null;
				}
				return valor;
			}	
			else if (metaDado==Types.FLOAT 
	            || metaDado==Types.DOUBLE) {
				Double valor = (Double) rst.getDouble(column);
				if(rst.wasNull()) {
					return null;
				}
				return valor;
			}	
			else if (metaDado==Types.VARBINARY|| metaDado==Types.LONGVARBINARY) {
				return (byte[]) rst.getBytes(column);
			}	
			else {
				return "Tipo ñ reconhecido: "+metaDado;
			}
		}
		catch (Throwable e) {
			return "ERRO[nome: \""+metaData.nomeColuna+"\", Tipo: "+metaDado+", coluna: "+column+"]";
		}
	}
}
