package com.quadelor.nfs;
import br.inf.portalfiscal.eventos.generico.TEvento;
import br.inf.portalfiscal.eventos.generico.TProcEvento;
import br.inf.portalfiscal.eventos.generico.TRetEnvEvento;
import br.inf.portalfiscal.eventos.generico.TRetEvento;
import br.inf.portalfiscal.nfe.TConsReciNFe;
import br.inf.portalfiscal.nfe.TEnviNFe;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TNfeProc;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.TRetConsReciNFe;
import br.inf.portalfiscal.nfe.TRetEnviNFe;
import br.inf.portalfiscal.nfe.consulta.situacao.TRetConsSitNFe;
import com.quadelor.uteis.Uteis;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Principal {
	
     private static int nfId;
	 private static int loteId;
	 private static boolean erroCritico;
	 private static boolean erroArmazenado;
	 private static boolean usarTabelaNFesEventos = true;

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

		Servico(String nomeServico) {
			nome = nomeServico;
		}

		public String getNome() {
			return nome;
		}
	}
 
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
			// carried into the next, and the returned value reflects only the last event
			// processed.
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
		NotificaErros("Retorno do Envio de Lote", 1);
		return !erroArmazenado;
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
		procEvento.setVersao("1.00");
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
		if (!salvaArquivo(fileName, strDados, Integer.valueOf(nfId)))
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
		Object o = unmarchalObject(xml);
		TEnviNFe lote = getStartLote();
		lote.getNFe().add((TNFe) o);
		return enviaLote(lote);
	}
 
	public static TRetEnviNFe getRetEnviNFe(final TEnviNFe lote) {
		if (lote == null) return null;
		TRetEnviNFe retEnvio =  (TRetEnviNFe)request(lote, "4.00", Servico.NFEAUTORIZACAO, lote.getIdLote() + "-env-lot.xml");
		if (retEnvio == null) {
			showMessage("Não foi possível enviar o lote.", "NFe - Envio do Lote", 1);
			return null;
		}
		// Status 103 means the batch was received and 104 means it was processed. Any other status
		// is shown to the user, but the reply is still returned so it can be recorded.
		if (!retEnvio.getCStat().equals("103") && !retEnvio.getCStat().equals("104")) {
			showMessage(retEnvio.getXMotivo(), "NFe - Retorno Envio do Lote", 1);	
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
			showMessage("Lote já processado", "NFe - Consulta de Lote", 1);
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
		recibo.setVersao("4.00");
		String tpAmb = getAmbiente();
		if (tpAmb == null) return null;
		recibo.setTpAmb(tpAmb);
		recibo.setNRec(nRec);
		TRetConsReciNFe retRecibo = (TRetConsReciNFe) request(recibo, "4.00", Servico.NFERETAUTORIZACAO, null);
		if (retRecibo == null) return null;
		if (!retRecibo.getCStat().equals("104"))
			showMessage(retRecibo.getXMotivo(), "NFe - Retorno Consulta Recibo", 1);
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
						// A note already authorized (100) is never overwritten. Otherwise the
						// update runs when the local status is missing or differs from the one
						// returned.
						if (statusProcessamento == null || (!infProt.getCStat().equals(statusProcessamento) && !statusProcessamento.equals("100"))) {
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
			NotificaErros("NFe - Retorno da Consulta de Lote", 1);
		}
		// The batch is found by its receipt number, not by the loteId field. Replies to a receipt
		// unknown locally are rejected.
		registro = readRegistroUnicoToArray("SELECT NFesLote_ID, (SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=NltStatuID) StatusLote FROM NFesLotes WITH(NOLOCK) WHERE NltnRec=?", new Object[] {retRecibo.getNRec()});
		if (registro == null) {
			showMessage("Não foi possível identificar o registro do lote consultado.", "NFe - Retorno da Consulta de Lote", 1);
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
	        showMessage(e.getMessage() == null ? "Erro ao tentar transformar os dados. " + e.toString() : e.getMessage(), "NFe", 0);
	        e.printStackTrace();
		}
		return null;
	}
 
	/**
	 * The DOM is converted to an object and marshalled again, so the text comes from the JAXB
	 * mapping and not from the tree as it stands.
	 */
	public static String marshalDocumentToXml(Document documet) {
		Object o = unmarchalObject(documet);
		return marshalObjectToXml(o);
	}
 
	public static String marshalObjectToXml(Object object) {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		if (getJAXBContext() == null) return null;
		try {
			StreamResult result = new StreamResult(xml);
			Marshaller marshaller = getJAXBContext().createMarshaller();
			marshaller.marshal(object, result);
		} catch (JAXBException e) {
	        showMessage(e.getMessage(), "NFe", 0);
	        e.printStackTrace();
	        return null;
		}
		// Empty output is reported as null rather than as an empty string.
		if ((xml == null) || (xml.size() == 0)) return null; 
		return xml.toString();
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
		Object o = unmarchalObject(document);
		return marshalObjectToFile(o, file);
	}
 
	public static boolean marshalObjectToFile(Object object, File file) {
		if (getJAXBContext() == null) return false;
		try {
			StreamResult result = new StreamResult(file);
			Marshaller marshaller = getJAXBContext().createMarshaller();
			marshaller.marshal(object, result);
			return true;
		} catch (JAXBException e) {
	        showMessage(e.getMessage(), "NFe", 0);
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
		nfeProc = (TNfeProc) unmarchalObject(xmlNFe);
		return nfeProc;
	}
	
	public static TNfeProc getNFeProc(TProtNFe protNFe, TNFe nfe) {
		TNfeProc nfeProc = new TNfeProc();
		nfeProc.setNFe(nfe);
		nfeProc.setProtNFe(protNFe);
		nfeProc.setVersao("4.00");
		return nfeProc;
	}
	
}
