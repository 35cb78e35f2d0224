package com.quadelor.nfs;

import com.quadelor.jbusiness.sys.SysConexao;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class Principal {
	/**
	 * Shared static buffer that gathers error text from every call; nothing here ever clears it,
	 * so messages pile up across calls.
	 */
	public static StringBuffer msgToWeb = new StringBuffer();
	/**
	 * Used only on the web path of openRecordset and must already be open before that path runs.
	 */
	private static Connection conexao;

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
					// held, so none are lost and the earliest failure stays at the head.
					SQLException sqlExceptionLast =  sqlException;
					while (sqlExceptionLast.getNextException() != null){
						sqlExceptionLast = sqlExceptionLast.getNextException();
					}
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
			// When getIsWeb() is false the query goes through SysConexao and parametros is not
			// used.
			rst = SysConexao.getSysConexao().openRecordset(strSql, null);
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
				int resultSetType = java.sql.ResultSet.TYPE_FORWARD_ONLY;
				int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
				// Forward-only and read-only, so callers may read the rows only once and in order.
				preparedStatement = conexao.prepareStatement(strSql, resultSetType, resultSetConcurrency);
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
	}
	
	/**
	 * Each nome is the base service name with no version suffix and no path, so it does not match
	 * the stored DadosSEFAZ paths directly.
	 */
	public enum Servico {
		NFESTATUSSERVICO("NFeStatusServico")
		, NFEAUTORIZACAO("NFeAutorizacao")
		, NFERETAUTORIZACAO("NFeRetAutorizacao")
		, NFECONSULTAPROTOCOLO("NFeConsultaProtocolo")
		, NFEINUTILIZACAO("NFeInutilizacao")
		, CADCONSULTACADASTRO("CadConsultaCadastro")
		, NFERECEPCAOEVENTO("NFeRecepcaoEvento")
		, NFEDISTRIBUICAODFE("NFeDistribuicaoDFe");
		private String nome;

		private Servico(String nome) {
			this.nome = nome;
		}

		public String getNome() {
			return nome;
		}
	}	

}
