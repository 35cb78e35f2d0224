/*
 * Builds CTe event messages (TEvento) from rows of Eventos joined with their CTes, and wraps each
 * one in an EventoManager together with its id, CTe id, status and cStat. readEventosFromDb runs
 * the query and, for each row, calls createEvento, which fills infEvento and asks getDetEvento for
 * the event-specific detail. The detail builders read further columns from the same current row
 * and create their DOM elements in the factory's shared Document. They are therefore only valid
 * while the cursor sits on the row being converted.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.EvCCeCTe;
import br.inf.portalfiscal.cte.EvCCeCTe.InfCorrecao;
import br.inf.portalfiscal.cte.ObjectFactory;
import br.inf.portalfiscal.cte.TEvento;
import br.inf.portalfiscal.cte.TEvento.InfEvento.DetEvento;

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

	final ResultSet resultSet;
	/**
	 * The aliases tpEvento, cnpjCpf, nProt, chCTe and Texto are the labels the builders read, so
	 * renaming one here requires the matching getter to change as well.
	 */
	static final String query = 
			"SELECT E.Evento_ID, E.cEvento tpEvento, E.nSeqEvento, E.dhEvento, E.Status, E.cStat, E.CTeID, N.tpAmb, N.cUF, N.CTeEmitcnpj cnpjCpf, N.CTenProt nProt, N.CTechCTe chCTe, E.motivo Texto,\n" +
			"      E.grupoAlterado, E.campoAlterado, E.valorAlterado\n" +
			"  FROM Eventos E\n" +
			"    INNER JOIN CTes N ON N.CTe_ID=E.CTeID\n" +
			" WHERE {{condicao}}";

	final static String priKeyName = "EVENTO_ID";
	TipoEvento tpEvento;

	// Documento auxiliar para criar os elementos DOM dos detalhes do evento
	Document doc = getNewDocument();

	public EventosFactory(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	public static TreeMap<Integer, EventoManager> readEventosFromDb(Manager manager, Lote lote) throws Exception {
		// Selects the events whose ids are listed in LotesItems for this lot; lote.loteId is
		// concatenated into the SQL as is.
		String condicao = "EVENTO_ID IN(SELECT X.LtiEVENTOID FROM LotesItems X WHERE X.LtiLOTEID = " + lote.loteId + ")";
		return readEventosFromDb(manager, condicao);
	}

	/**
	 * Keys the map by event id, so each event of a CTe is kept.
	 */
	public static TreeMap<Integer, EventoManager> readEventosFromDb(Manager manager, String condicao) throws Exception {
		// The TreeMap keeps events in ascending id order; a repeated id would replace the earlier
		// entry.
		TreeMap<Integer, EventoManager> eventoById = new TreeMap<Integer, EventoManager>();
		String query = EventosFactory.query.replace("{{condicao}}", condicao);
		ResultSet resultSet = null;
		DataSource dataSource = manager.dataSource;
		boolean debug = manager.debugReadFromDb;
		try {
			resultSet = dataSource.readFromDb(query);
			EventosFactory factory = new EventosFactory(resultSet);
			while (resultSet.next()) {
				// Read before createEvento moves through the row.
				int id = resultSet.getInt(priKeyName);
				int cteId = resultSet.getInt("CTeID");

				if (debug) System.out.println("*** Lendo o registro " + id + " da tabela Eventos!");
				TEvento evento = factory.createEvento();
				EventoManager eventoManager = new EventoManager(cteId, evento);
				eventoManager.eventoId = id;

				String eventStatusCod = resultSet.getString("STATUS");
				// Only a one-character code is mapped through EventStatus; NULL or longer values
				// leave eventStatus untouched.
				if (eventStatusCod != null && eventStatusCod.length() == 1) {
					eventoManager.eventStatus = EventStatus.getEventStatus(eventStatusCod.charAt(0));
				}
				// Read as an Integer through getObject rather than with getInt, which would turn
				// NULL into 0.
				eventoManager.cStat = resultSet.getObject("cStat", Integer.class);

				eventoById.put(id, eventoManager);
			}
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
		}
		return eventoById;
	}


	public TEvento createEvento() throws SQLException {
		TEvento evento = new TEvento();
		evento.setVersao(Servico.CTE_RECEPCAO_EVENTO.getVersao());
		TEvento.InfEvento infEvento = new TEvento.InfEvento();
		evento.setInfEvento(infEvento);

		String chCTe = resultSet.getString("chCTe");
		String numSeqEvento = resultSet.getString("nSeqEvento");

		infEvento.setChCTe(chCTe);
		String docto = resultSet.getString("cnpjCpf");
		if (docto != null) {
			infEvento.setCNPJ(docto);
		}
		infEvento.setTpAmb(resultSet.getString("tpAmb"));

		infEvento.setCOrgao(resultSet.getString("cUF"));

		// The pattern keeps seconds and adds a zone offset such as -03:00.
		infEvento.setDhEvento(Uteis.dateFormate(resultSet.getTimestamp("dhEvento"), "yyyy-MM-dd'T'HH:mm:ssXXX"));
		infEvento.setNSeqEvento(numSeqEvento);

		String strTpEvento = resultSet.getString("tpEvento");
		TipoEvento tpEvento = TipoEvento.getTipoEvento(strTpEvento);
		infEvento.setTpEvento(tpEvento.getTpEvento());

		// The Id is ID, then the event type code, the CTe key and the sequence number left-padded
		// to two digits. For nSeqEvento 1, "001" is built and its last two characters, "01", are
		// appended. For 12, "0012" is built, giving "12".
		infEvento.setId("ID" + tpEvento.getTpEvento() + chCTe + ("00" + numSeqEvento).substring(("00" + numSeqEvento).length() - 2, ("00" + numSeqEvento).length()));

		TEvento.InfEvento.DetEvento detEvento = getDetEvento(tpEvento);
		infEvento.setDetEvento(detEvento);

		return evento;
	}

	/**
	 * Picks the detail builder by event type. MDFE_ENCERRAMENTO, and any type not listed, gets no
	 * detail (null).
	 */
	public DetEvento getDetEvento(TipoEvento tpEvento) throws SQLException {
		switch (tpEvento) {
			case CARTA_CORRECAO:
				return createDetCartaCorrecao();

			case CANCELAMENTO:
				return createDetCancelamento();

			case MDFE_ENCERRAMENTO:
				return null;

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
	 * Base detail used by every builder: versaoEvento comes from the event reception service, plus
	 * one descEvento element in the CTe namespace holding the type's description, created in the
	 * shared doc.
	 */
	public DetEvento createDetEvento(TipoEvento tpEvento) {
		TEvento.InfEvento.DetEvento detEvento = new TEvento.InfEvento.DetEvento();
		detEvento.setVersaoEvento(Servico.CTE_RECEPCAO_EVENTO.getVersao());
		Element elDescEvento = doc.createElementNS("http://www.portalfiscal.inf.br/cte", "descEvento");
		elDescEvento.setTextContent(tpEvento.getDescricao());
		detEvento.setAny(elDescEvento);
		return detEvento;
	}

	public DetEvento createDetEpec() {
		return createDetEvento(TipoEvento.EPEC);
	}

	/**
	 * descEvento, nProt and xJust go inside evCancCTe, the one element detEvento holds.
	 */
	public DetEvento createDetCancelamento() throws DOMException, SQLException {
		// The descEvento set here is taken back out with getAny and moved under evCancCTe, which
		// then replaces it as the detail.
		DetEvento detEvento = createDetEvento(TipoEvento.CANCELAMENTO);
		Element elEvCancCTe = doc.createElementNS("http://www.portalfiscal.inf.br/cte", "evCancCTe");
			elEvCancCTe.appendChild(detEvento.getAny());
		Element elNProt = doc.createElementNS("http://www.portalfiscal.inf.br/cte", "nProt");
			elNProt.setTextContent(resultSet.getString("nProt"));
			elEvCancCTe.appendChild(elNProt);
		Element elXJust = doc.createElementNS("http://www.portalfiscal.inf.br/cte", "xJust");
			// xJust comes from the motivo column through its Texto alias.
			elXJust.setTextContent(resultSet.getString("texto"));
			elEvCancCTe.appendChild(elXJust);
		detEvento.setAny(elEvCancCTe);
		return detEvento;
	}

	/**
	 * Here the detail is built through JAXB instead of raw DOM. The descEvento from
	 * createDetEvento is discarded and replaced by the root element of the marshalled evCCeCTe.
	 */
	public DetEvento createDetCartaCorrecao() throws DOMException, SQLException {
		DetEvento detEvento = createDetEvento(TipoEvento.CARTA_CORRECAO);
		EvCCeCTe evCCeCTe = new EvCCeCTe();
		evCCeCTe.setDescEvento(TipoEvento.CARTA_CORRECAO.getDescricao());
		// Fixed condition-of-use text, sent unchanged in every correction letter.
		String xCondUso = "A Carta de Correção é disciplinada pelo Art. 58-B do CONVÊNIO/SINIEF 06/89: Fica permitida a utilização de carta de correção, para regularização de erro ocorrido na emissão de documentos fiscais relativos à prestação de serviço de transporte, desde que o erro não esteja relacionado com: I - as variáveis que determinam o valor do imposto tais como: base de cálculo, alíquota, diferença de preço, quantidade, valor da prestação;II - a correção de dados cadastrais que implique mudança do emitente, tomador, remetente ou do destinatário;III - a data de emissão ou de saída.";
		evCCeCTe.setXCondUso(xCondUso);
		InfCorrecao infCorrecao = new InfCorrecao();
		infCorrecao.setGrupoAlterado(resultSet.getString("grupoAlterado"));
		infCorrecao.setCampoAlterado(resultSet.getString("campoAlterado"));
		infCorrecao.setValorAlterado(resultSet.getString("valorAlterado"));
		// Only one correction is added per event, taken from the current row's three columns.
		evCCeCTe.getInfCorrecao().add(infCorrecao);

		ObjectFactory objectFactory = new ObjectFactory();
		// This local Document hides the shared field: the result comes from marshalling through
		// Uteis, not from the factory's doc.
		Document doc = Uteis.getJaxbElementASDocument(objectFactory.createEvCCeCTe(evCCeCTe));

		detEvento.setAny(doc.getDocumentElement());
		return detEvento;
	}

	public DetEvento createDetCienciaDestinatario() {
		return createDetEvento(TipoEvento.MANISFESTACAO_DESTINATARIO_CIENCIA);
	}

	public DetEvento createDetConfirmacaoDestinatario() {
		return createDetEvento(TipoEvento.MANISFESTACAO_DESTINATARIO_CONFIRMACAO);
	}

	public DetEvento createDetDesconhecimentoDestinatario() {
		return createDetEvento(TipoEvento.MANISFESTACAO_DESTINATARIO_DESCONHECIMENTO);
	}

	public DetEvento createDetNaoRealizadaDestinatario() {
		return createDetEvento(TipoEvento.MANISFESTACAO_DESTINATARIO_NAO_REALIZADA);
	}

	/**
	 * Namespace awareness is needed for createElementNS. On a parser configuration failure the
	 * trace is printed and null is returned, which leaves doc null for later element creation.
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
