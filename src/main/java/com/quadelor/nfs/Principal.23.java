package com.quadelor.nfs;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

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
		
		private Servico(String nomeServico) {
			this.nome = nomeServico;
		}
		
		public String getNome() {
			return nome;
		}
	}	
	
	private static String MODELO_NOTA;
	
	/**
	 * Operation names used in the SOAP action, one per Servico value in the same order.
	 */
	private enum NomeOperacaoSoapAction {
		NFESTATUSSERVICO("nfeStatusServicoNF"),
		NFEAUTORIZACAOLOTE("nfeAutorizacaoLote"), 
		NFERETAUTORIZACAOLOTE("NFeRetAutorizacaoLote"),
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
	
	/**
	 * Per-state endpoint table; each constant keeps separate NF-e and NFC-e URLs and service
	 * names.
	 */
	private enum DadosSEFAZ {
		;
		
		private String codigoUF;
		private String urlProducaoNFe;
		private String urlHomologacaoNFe;
		private String nomeServicoRecepcaoNFe;
		private String nomeServicoRetRecepcaoNFe;
		private String nomeServicoInutilizacaoNFe;
		private String nomeServicoConsultaNFe;
		private String nomeServicoStatusNFe;
		private String nomeServicoConsultaCadastroNFe;
		private String nomeServicoRecepcaoEventoNFe;
		private String urlProducaoNFCe;
		private String urlHomologacaoNFCe;
		private String nomeServicoRecepcaoNFCe;
		private String nomeServicoRetRecepcaoNFCe;
		private String nomeServicoInutilizacaoNFCe;
		private String nomeServicoConsultaNFCe;
		private String nomeServicoStatusNFCe;
		private String nomeServicoConsultaCadastroNFCe;
		private String nomeServicoRecepcaoEventoNFCe;
		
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
						// Code 43 swaps "nfe" for "sef" in both environments; replace changes
						// every occurrence in the host, not just the first.
						if (codigoUF != null && codigoUF.equals("43")) { //RS
							urlServico = urlServico.replace("nfe", "sef");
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
	
		private enum TipoCFOP {
			Importacao,
			Estadual,
			InterEstadual,
			Exportacao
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
		
		private static class MetaData {
			public int indiceColuna;
			public String nomeColuna;
			public int tipoColuna;
			
			/**
			 * The array is zero-based while JDBC columns start at 1, so column n lands at index
			 * n-1.
			 */
			protected static MetaData[] getMetaDatas(ResultSetMetaData rstMd) throws SQLException{
				MetaData[] metaDatas = new MetaData[rstMd.getColumnCount()];
				
				for (int column = 1; column<=rstMd.getColumnCount(); column++) {
					MetaData metaData = new MetaData(rstMd, column);
					metaDatas[column-1] = metaData;
				}
				
				return metaDatas;
			}
			
			protected MetaData(ResultSetMetaData rstMd, int column) throws SQLException{
				this.indiceColuna = column;
				this.nomeColuna = rstMd.getColumnName(column);
				this.tipoColuna = rstMd.getColumnType(column);
			}
		}
		
		/**
		 * Receives the column metadata first, then one row at a time as an array in column order.
		 */
		private interface RegistroArrayReader {
			
			public void setMetaDatas(MetaData[] metaDatas);
			
			public void read(Object[] registro);
		}

	}
