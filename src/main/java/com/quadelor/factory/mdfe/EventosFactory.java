/*
 * Loads MDF-e events from NFesEventos joined to their MDFe and wraps each one in an EventoManager
 * stored under its event id. readEventosFromDb runs the query and, for each row, calls
 * createEvento. That method fills the common infEvento fields and asks getDetEvento for the
 * type-specific detail. The detail builders share the factory's DOM Document to create namespaced
 * elements, and some of them read extra columns from the same row, so every builder must run while
 * the cursor is on that event's row.
 */
package com.quadelor.factory.mdfe;

import br.inf.portalfiscal.mdfe.TEvento;

import com.quadelor.database.DataSource;
import com.quadelor.dfe.EventStatus;
import com.quadelor.dfe.EventoManager;
import com.quadelor.dfe.Lote;
import com.quadelor.dfe.Manager;
import com.quadelor.dfe.Servico;
import com.quadelor.dfe.TipoEvento;
import com.quadelor.uteis.Uteis;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EventosFactory {

	/**
	 * The LEFT JOIN keeps only the unloading-municipality row with the highest id for each MDFe,
	 * giving at most one row per event; when none exists, cMun and cUF are NULL. cUF is the first
	 * two characters of cMun, and dtEnc is the event timestamp cast to a date.
	 */
	final static String query =
			"SELECT E.NFesEvento_ID, E.NETipoEvento tpEvento, E.NENumSeqEvento nSeqEvento, E.NEDataEvento dhEvento, E.NEStatus cStat, E.NEStatusEnvio StatusEnvio,\n" +
					"      N.MDFe_ID, N.MDFeNProt nProt, N.MDFeCMDF chMDFe, E.NExJustificativa Texto, N.MDFeEmit_CnpjCpf cnpjCpf,\n" +
					"      CAST(E.NEDataEvento AS DATE) dtEnc, D.MDFeMDCMun cMun, LEFT(D.MDFeMDCMun, 2) cUF\n" +
					"  FROM NFesEventos E\n" +
					"    INNER JOIN MDFes N ON N.MDFe_ID=E.NEMDFeID\n" +
					"    LEFT JOIN MDFesMunDescargas D ON D.MDFesMunDescarga_ID=(SELECT MAX(X.MDFesMunDescarga_ID) FROM MDFesMunDescargas X WHERE X.MDFeMDMDFEID=N.MDFe_ID)\n" +
					" WHERE {{condicao}}";

	static final String priKeyName = "NFesEvento_ID";

	final ResultSet resultSet;

	TipoEvento tpEvento;

	/**
	 * The factory holds one Document, used only to create elements; those elements are attached to
	 * detEvento's any list and never to the document itself.
	 */
	Document doc = getNewDocument();

	public EventosFactory(ResultSet resultSet) {
		this.resultSet   = resultSet;
	}


	/**
	 * Restricts the query to the events that LotesItems lists for this batch, splicing lote.loteId
	 * into a subquery, then delegates.
	 */
	static public TreeMap<Integer, EventoManager> readEventosFromDb(Manager manager, Lote lote) throws Exception {
		String condicao = "NFesEvento_ID IN(SELECT X.LtiEventoID FROM LotesItems X WHERE X.LtiLoteID = " + lote.loteId + ")";

		return readEventosFromDb(manager, condicao);
	}


	/**
	 * Never returns null; if nothing matches, the map is empty. Entries are keyed by event id, so
	 * each event of an MDFe is kept.
	 */
	static public TreeMap<Integer, EventoManager> readEventosFromDb(Manager manager, String condicao) throws Exception {
		TreeMap<Integer, EventoManager> eventoById = new TreeMap<Integer, EventoManager>();

		ResultSet resultSet = null;
		String query = EventosFactory.query.replace("{{condicao}}", condicao);
		DataSource dataSource = manager.dataSource;
		boolean debug = manager.debugReadFromDb;
		try {
			resultSet = dataSource.readFromDb(query);

			EventosFactory factory = new EventosFactory(resultSet);

			while (resultSet.next()) {
				int id = resultSet.getInt(EventosFactory.priKeyName);
				int mdfeId = resultSet.getInt("MDFe_ID");
				if (debug)
					System.out.println("*** Lendo o registro " + id + " da tabela Eventos!");
				TEvento evento = factory.createEvento();
				// tpAmb and cOrgao as in the MDFe itself (MDFeFactory.createIde)
				evento.getInfEvento().setTpAmb(manager.isProducao ? "1" : "2");
				evento.getInfEvento().setCOrgao(Servico.MDFE_RECEPCAO_EVENTO.getCodigoUF(manager.autorizador));

				// The manager ties the event to its MDFe id, and eventoId carries the
				// NFesEvento_ID that is also the map key.
				EventoManager eventoManager = new EventoManager(mdfeId, evento);
				eventoManager.eventoId = id;

				String eventStatusCod = resultSet.getString("StatusEnvio");
				// StatusEnvio is decoded only when it is exactly one character. NULL, empty or
				// longer values leave eventStatus as EventoManager's constructor set it.
				if (eventStatusCod != null && eventStatusCod.length() == 1)
					eventoManager.eventStatus = EventStatus.getEventStatus(eventStatusCod.charAt(0));

				// getObject with Integer.class keeps a NULL cStat as null, where getInt would
				// return 0.
				eventoManager.cStat = resultSet.getObject("cStat", Integer.class);

				eventoById.put(id, eventoManager);
			}

		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null)
				resultSet.close();
		}

		return eventoById;
	}

	/**
	 * Builds the event envelope from the current row. The document is sent as CPF only at 11
	 * characters, and every other non-NULL length goes to CNPJ. The dhEvento pattern asks for a
	 * zone offset in the form ±HH:MM through XXX.
	 */
	public TEvento createEvento() throws SQLException {
		TEvento evento = new TEvento();
		evento.setVersao(Servico.MDFE_RECEPCAO_EVENTO.getVersao());

		TEvento.InfEvento infEvento = new TEvento.InfEvento();
		evento.setInfEvento(infEvento);
		String chMDFe = resultSet.getString("chMDFe");
		String numSeqEvento = resultSet.getString("nSeqEvento");

		infEvento.setChMDFe(chMDFe);
		String docto = resultSet.getString("cnpjCpf");
		if (docto != null)
			if (docto.length() == 11) // CPF
				infEvento.setCPF(docto);
			else
				infEvento.setCNPJ(docto);

		infEvento.setDhEvento(Uteis.dateFormate(resultSet.getTimestamp("dhEvento"), "yyyy-MM-dd'T'HH:mm:ssXXX"));

		infEvento.setNSeqEvento(numSeqEvento);

		String strTpEvento = resultSet.getString("tpEvento");
		TipoEvento tpEvento = TipoEvento.getTipoEvento(strTpEvento);
		infEvento.setTpEvento(tpEvento.getTpEvento());

		// ID = "ID" + tipo do evento + chave de acesso da MDFe + número sequencial de evento, com 2 dígitos.
		infEvento.setId("ID" + tpEvento.getTpEvento() + chMDFe + ("00" + numSeqEvento).substring(("00" + numSeqEvento).length() - 2, ("00" + numSeqEvento).length()));

		TEvento.InfEvento.DetEvento detEvento = getDetEvento(tpEvento);
		infEvento.setDetEvento(detEvento);

		return evento;
	}

	/**
	 * CARTA_CORRECAO and any type without a case return null, and createEvento stores that null as
	 * the detail unchanged.
	 */
	public TEvento.InfEvento.DetEvento getDetEvento(TipoEvento tpEvento) throws SQLException {
		switch (tpEvento) {
		case CARTA_CORRECAO:
			// TODO: Não implementado!
			return null;
		case CANCELAMENTO:
			return createDetCancelamento();
		case MDFE_ENCERRAMENTO:
			return createMDFeEncerramento();
		case MANISFESTACAO_DESTINATARIO_CONFIRMACAO:
			return createDetConfirmacaoDestinatario();
		case MANISFESTACAO_DESTINATARIO_CIENCIA:
			return createDetCienciaDestinatario();
		case MANISFESTACAO_DESTINATARIO_DESCONHECIMENTO:
			return createDetDesconhecimentoDestinatario();
		case MANISFESTACAO_DESTINATARIO_NAO_REALIZADA:
			return createDetNaoRealizadaDestinatario();
		case EPEC:
			return createDetEpec();
		}
		return null;
	}

	/**
	 * Base of every detail: it sets versaoEvento and adds a single descEvento element in the MDF-e
	 * namespace, with the type's description as its text. The cancellation and closing builders
	 * rely on descEvento being element 0 of the any list.
	 */
	public TEvento.InfEvento.DetEvento createDetEvento(TipoEvento tpEvento) {
		TEvento.InfEvento.DetEvento detEvento = new TEvento.InfEvento.DetEvento();

		detEvento.setVersaoEvento(Servico.MDFE_RECEPCAO_EVENTO.getVersao());
		Element	elDescEvento = doc.createElementNS("http://www.portalfiscal.inf.br/mdfe", "descEvento");
		elDescEvento.setTextContent(tpEvento.getDescricao());
		detEvento.getAny().add(elDescEvento);

		return detEvento;
	}

	public TEvento.InfEvento.DetEvento createDetEpec() {
		return createDetEvento(TipoEvento.EPEC);
	}

	/**
	 * descEvento, nProt and xJust go inside evCancMDFe; nProt and xJust are read from the row the
	 * cursor is on.
	 */
	public TEvento.InfEvento.DetEvento createDetCancelamento() throws DOMException, SQLException {
		TEvento.InfEvento.DetEvento detEvento ;
		Element	elEvCancMDFe, elNProt, elXJust;

		detEvento = createDetEvento(TipoEvento.CANCELAMENTO);
		elEvCancMDFe = doc.createElementNS("http://www.portalfiscal.inf.br/mdfe", "evCancMDFe");
		// Removing descEvento from the any list before appending it moves it into evCancMDFe as
		// the first child. This leaves the list empty for the wrapper to be added.
		elEvCancMDFe.appendChild(detEvento.getAny().remove(0));

		elNProt	= doc.createElementNS("http://www.portalfiscal.inf.br/mdfe", "nProt");
		elNProt.setTextContent(	resultSet.getString("nProt"));
		elEvCancMDFe.appendChild(elNProt);

		elXJust = doc.createElementNS("http://www.portalfiscal.inf.br/mdfe", "xJust");
		elXJust.setTextContent(resultSet.getString("texto"));
		elEvCancMDFe.appendChild(elXJust);

		detEvento.getAny().add(elEvCancMDFe);
		return detEvento;
	}

	public TEvento.InfEvento.DetEvento createDetCienciaDestinatario() {
		return createDetEvento(TipoEvento.MANISFESTACAO_DESTINATARIO_CIENCIA);
	}

	public TEvento.InfEvento.DetEvento createDetConfirmacaoDestinatario() {
		return createDetEvento(TipoEvento.MANISFESTACAO_DESTINATARIO_CONFIRMACAO);
	}

	public TEvento.InfEvento.DetEvento createDetDesconhecimentoDestinatario() {
		return createDetEvento(TipoEvento.MANISFESTACAO_DESTINATARIO_DESCONHECIMENTO);
	}

	public TEvento.InfEvento.DetEvento createDetNaoRealizadaDestinatario() {
		return createDetEvento(TipoEvento.MANISFESTACAO_DESTINATARIO_NAO_REALIZADA);
	}

	/**
	 * Follows the cancellation pattern, wrapping descEvento, nProt, dtEnc, cUF and cMun in
	 * evEncMDFe in that order. The last three come from the unloading-municipality join and are
	 * NULL when the MDFe has none.
	 */
	public TEvento.InfEvento.DetEvento createMDFeEncerramento() throws DOMException, SQLException {
		TEvento.InfEvento.DetEvento detEvento ;
		Element	elEvEncMDFe, elNProt, elDtEnc, elCUF, elCMun;

		detEvento = createDetEvento(TipoEvento.MDFE_ENCERRAMENTO);
		elEvEncMDFe = doc.createElementNS("http://www.portalfiscal.inf.br/mdfe", "evEncMDFe");
		elEvEncMDFe.appendChild(detEvento.getAny().remove(0));

		elNProt	= doc.createElementNS("http://www.portalfiscal.inf.br/mdfe", "nProt");
		elNProt.setTextContent(	resultSet.getString("nProt"));
		elEvEncMDFe.appendChild(elNProt);

		elDtEnc = doc.createElementNS("http://www.portalfiscal.inf.br/mdfe", "dtEnc");
		elDtEnc.setTextContent(	resultSet.getString("dtEnc"));
		elEvEncMDFe.appendChild(elDtEnc);

		elCUF	= doc.createElementNS("http://www.portalfiscal.inf.br/mdfe", "cUF");
		elCUF.setTextContent(	resultSet.getString("cUF"));
		elEvEncMDFe.appendChild(elCUF);

		elCMun	= doc.createElementNS("http://www.portalfiscal.inf.br/mdfe", "cMun");
		elCMun.setTextContent(	resultSet.getString("cMun"));
		elEvEncMDFe.appendChild(elCMun);

		detEvento.getAny().add(elEvEncMDFe);
		return detEvento;
	}

	/**
	 * Namespace awareness is required for createElementNS. On a parser configuration failure the
	 * stack trace is printed and null is returned, which leaves doc null.
	 */
	public Document getNewDocument() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		try {
			return dbf.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return null;
	}


}
