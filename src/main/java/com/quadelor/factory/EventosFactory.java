/*
 * Loads rows from the Eventos table, joined with their pkgnfe_NFs record, and turns each row into
 * a TEvento request wrapped in an EventoManager. The static readEventosFromDb methods fill the
 * WHERE clause, run the query through the manager's DataSource and wrap the open cursor in one
 * EventosFactory. For each row, createEventoNFe fills the common event group. getDetEvento then
 * picks a builder by TipoEvento, and each builder adds DOM elements made from the shared doc to
 * the detEvento any list. Every instance method reads the row under the cursor, so call them only
 * after next() returns true and before the result set is closed.
 */
package com.quadelor.factory;

import br.inf.portalfiscal.eventos.generico.TEvento;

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

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EventosFactory
{
	/**
	 * The {{condicao}} placeholder is replaced by the caller's text unchanged, so that text is the
	 * entire WHERE clause. The aliases tpEvento, cnpjCpf and Texto are the column labels that the
	 * builder methods read by name.
	 */
	final static String query = 
			  "SELECT E.Evento_ID, E.cEvento tpEvento, E.nSeqEvento, E.dhEvento, E.Status, E.cStat, E.NFID, N.tpAmb, N.cUF, "
	  		+ "emit_cnpj_cpf cnpjCpf, N.nProt, N.chNFe, E.motivo Texto\n"
			+ "  FROM Eventos E\n"
			+ "    INNER JOIN pkgnfe_NFs N ON N.NF_ID=E.NFID\n"
			+ " WHERE {{condicao}};";

	/**
	 * Column label whose integer value becomes both the map key and EventoManager.eventoId.
	 */
	final static String priKeyName = "EVENTO_ID";

	/**
	 * Shared cursor; each builder reads the columns of its current row, so the builders hold no
	 * row state of their own.
	 */
	final ResultSet resultSet;
	TipoEvento tpEvento;

	/**
	 * Created once per factory through getNewDocument and used only to create elements for
	 * detEvento lists. The elements are never appended to this document.
	 */
	Document doc = getNewDocument();

	public EventosFactory(ResultSet resultSet)
	{
		this.resultSet = resultSet;
	}

	/**
	 * Lê todos os eventos de um determinado lote.
	 * 
	 * @param manager
	 * 		O gerenciador de dados da NFe. É o melhor jeito de obter os dados
	 * 		necessários para montar o objeto NFe através de um acesso ao
	 * 		banco de dados.
	 * @param lote
	 * 		A referência ao lote a ser montado para envio a SEFAZ.
	 * @return
	 * 		Um TreeMap com os eventos do lote. A key é o EVENTO_ID.
	 * @throws Exception
	 */
	public static TreeMap<Integer, EventoManager> readEventosFromDb(Manager manager, Lote lote)
  		throws Exception
	{
		// For loteId 7 this yields "EVENTO_ID IN(SELECT X.LtiEVENTOID FROM LotesItems X WHERE
		// X.LtiLOTEID = 7)", which selects only the events listed in that batch.
		String condicao = 
			  new StringBuilder("EVENTO_ID IN(SELECT X.LtiEVENTOID FROM LotesItems X WHERE X.LtiLOTEID = ")
			  .append(lote.loteId)
			  .append(")")
			  .toString();

		return readEventosFromDb(manager, condicao);
	}

	/**
	 * Lê todos os registros da tabela Eventos de acordo com a
	 * condição informada.
	 * @param manager
	 * 		O gerenciador de dados da NFe. É o melhor jeito de obter os dados
	 * 		necessários para montar o objeto NFe através de um acesso ao
	 * 		banco de dados.
	 * @param condicao
	 * 		A/As cláusula(s) WHERE a ser(em) usada(s) na query
	 * @return
	 * 		Um TreeMap com todos os eventos. A key é o EVENTO_ID.
	 * @throws Exception
	 */
	public static TreeMap<Integer, EventoManager> readEventosFromDb(Manager manager, String condicao)
	  		throws Exception
	{
		TreeMap<Integer, EventoManager> eventoById = new TreeMap<>();

		// String.replace swaps every occurrence of the placeholder with the condition text as
		// given.
		String query = 
			  EventosFactory.query
			  .replace("{{condicao}}", condicao);

		ResultSet resultSet = null;
		DataSource dataSource = manager.dataSource;
		boolean debug = manager.debugReadFromDb;

		try
		{
			resultSet = dataSource.readFromDb(query);

			// One factory serves all rows, because it only holds the cursor and moves forward with
			// resultSet.next().
			EventosFactory factory = new EventosFactory(resultSet);

			while (resultSet.next())
			{
				int id = resultSet.getInt(priKeyName);
				int nfId = resultSet.getInt("NFID");

				if (debug)
					System.out.println(
						new StringBuilder("*** Lendo o registro ")
						.append(id)
						.append(" da tabela Eventos!")
						.toString());

				TEvento evento = factory.createEventoNFe();
				EventoManager eventoManager = new EventoManager(nfId, evento);
				eventoManager.eventoId = id;

				// The status is mapped only when the column holds exactly one character. A null or
				// longer value leaves eventStatus as EventoManager set it.
				String eventStatusCod = resultSet.getString("STATUS");
				if (eventStatusCod != null && eventStatusCod.length() == 1)
					eventoManager.eventStatus = EventStatus.getEventStatus(eventStatusCod.charAt(0));

				// getObject with Integer.class yields null for SQL NULL, where getInt would return
				// 0.
				eventoManager.cStat = resultSet.getObject("cStat", Integer.class);

				// The map is keyed by Evento_ID, so several events of the same NF are all kept.
				eventoById.put(id, eventoManager);
			}
		}
		catch (SQLException sqlException)
		{
			throw sqlException;
		}
		finally
		{
			// Runs on success and on any exception, so the cursor is closed on both paths.
			if (resultSet != null)
				resultSet.close();
		}

		return eventoById;
	}

	public TEvento createEventoNFe()
  		throws SQLException
	{
		TEvento evento = new TEvento();

		// The envelope version comes from the event-reception service, not from the event type.
		evento.setVersao(Servico.RECEPCAOEVENTO.getVersao());

		// Grupo do Evento
		TEvento.InfEvento infEvento = new TEvento.InfEvento();
		evento.setInfEvento(infEvento);

		String chNFe = resultSet.getString("chNFe");
		String numSeqEvento = resultSet.getString("nSeqEvento");

		infEvento.setChNFe(chNFe);

		String docto = resultSet.getString("cnpjCpf");

		// A document of 11 characters is set as CPF and one of 14 as CNPJ. Null or any other
		// length leaves both unset.
		if (docto != null)
			if (docto.length() == 11) // CPF
				infEvento.setCPF(docto);
			else if (docto.length() == 14) // CNPJ
				infEvento.setCNPJ(docto);

		infEvento.setTpAmb(resultSet.getString("tpAmb"));
		infEvento.setCOrgao(resultSet.getString("cUF"));
		// The XXX pattern writes the zone offset in the form -03:00 after the seconds.
		infEvento.setDhEvento(Uteis.dateFormate(resultSet.getTimestamp("dhEvento"), "yyyy-MM-dd'T'HH:mm:ssXXX"));
		infEvento.setNSeqEvento(numSeqEvento);

		String strTpEvento = resultSet.getString("tpEvento");

		TipoEvento tpEvento = TipoEvento.getTipoEvento(strTpEvento);

		infEvento.setTpEvento(tpEvento.getTpEvento());
		// The Id set below is "ID" + event type code + chNFe + nSeqEvento padded to two digits.
		// Prefixing "00" and keeping the last two characters turns "1" into "01" and "12" into
		// "12", but truncates "123" to "23".
		infEvento.setVerEvento(tpEvento.getVersao());

		// Grupo do Id para assinatura
		infEvento.setId
		(
			new StringBuilder("ID")
			.append(tpEvento.getTpEvento())
			.append(chNFe)
			.append(new StringBuilder("00").append(numSeqEvento).toString()
					.substring(
							new StringBuilder("00").append(numSeqEvento).toString().length() - 2,
							new StringBuilder("00").append(numSeqEvento).toString().length()))
			.toString()
		);

		// For a type that getDetEvento does not handle this is null, and setDetEvento receives
		// null.
		TEvento.InfEvento.DetEvento detEvento = getDetEvento(tpEvento);

		infEvento.setDetEvento(detEvento);

		return evento;
	}

	/**
	 * Chooses the detail builder from the type resolved in createEventoNFe. The builders that read
	 * columns depend on the cursor still being on that row.
	 */
	public TEvento.InfEvento.DetEvento getDetEvento(TipoEvento tpEvento)
  		throws SQLException
	{
		switch (tpEvento)
		{
			case CARTA_CORRECAO:
				return createDetCartaCorrecao();
			case CANCELAMENTO:
				return createDetCancelamento();
			case MDFE_ENCERRAMENTO:
				return createDetMDFeEncerramento();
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
			default:
				return null;
		}
	}

	/**
	 * Puts the type's version in a versao attribute and adds descEvento in the NFe namespace. The
	 * specific builders append their elements after it, so descEvento always comes first.
	 */
	public TEvento.InfEvento.DetEvento createDetEvento(TipoEvento tpEvento)
	{
		TEvento.InfEvento.DetEvento detEvento =
		  new TEvento.InfEvento.DetEvento();

		detEvento.getOtherAttributes().put
		(
			new QName("versao"),
			tpEvento.getVersao()
		);

		Element elDescEvento = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "descEvento");
		elDescEvento.setTextContent(tpEvento.getDescricao());
		detEvento.getAny().add(elDescEvento);

		return detEvento;
	}

	/**
	 * EPEC detail carries only the version and the description.
	 */
	public TEvento.InfEvento.DetEvento createDetEpec()
	{
		return createDetEvento(TipoEvento.EPEC);
	}

	/**
	 * Cancellation adds the authorization protocol, then the justification taken from the Texto
	 * alias; JDBC matches column labels without regard to case.
	 */
	public TEvento.InfEvento.DetEvento createDetCancelamento()
  		throws DOMException, SQLException
	{
		TEvento.InfEvento.DetEvento detEvento =
				createDetEvento(TipoEvento.CANCELAMENTO);

		Element elNProt = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "nProt");
		elNProt.setTextContent(resultSet.getString("nProt"));
		detEvento.getAny().add(elNProt);

		Element elXJust = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "xJust");
		elXJust.setTextContent(resultSet.getString("texto"));
		detEvento.getAny().add(elXJust);

		return detEvento;
	}

	/**
	 * Correction letter adds the correction text from the Texto alias, then a fixed
	 * conditions-of-use text.
	 */
	public TEvento.InfEvento.DetEvento createDetCartaCorrecao()
	  	throws DOMException, SQLException
	{
		TEvento.InfEvento.DetEvento detEvento =
				createDetEvento(TipoEvento.CARTA_CORRECAO);

		Element elXCorrecao = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "xCorrecao");
		elXCorrecao.setTextContent(resultSet.getString("texto"));
		detEvento.getAny().add(elXCorrecao);

		String xCondUso = "A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.";
		Element elXCondUso = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "xCondUso");
		elXCondUso.setTextContent(xCondUso);
		detEvento.getAny().add(elXCondUso);

		return detEvento;
	}

	/**
	 * The four elements added here use the MDF-e namespace, while descEvento from createDetEvento
	 * stays in the NFe namespace.
	 */
	public TEvento.InfEvento.DetEvento createDetMDFeEncerramento()
  		throws DOMException, SQLException
	{
		TEvento.InfEvento.DetEvento detEvento =
				createDetEvento(TipoEvento.MDFE_ENCERRAMENTO);

		Element elNProt = doc.createElementNS("http://www.portalfiscal.inf.br/mdfe", "nProt");
		elNProt.setTextContent(resultSet.getString("nProt"));
		detEvento.getAny().add(elNProt);

		Element elDtEnc = doc.createElementNS("http://www.portalfiscal.inf.br/mdfe", "dtEnc");
		elDtEnc.setTextContent(resultSet.getString("dtEnc"));
		detEvento.getAny().add(elDtEnc);

		Element elCUF = doc.createElementNS("http://www.portalfiscal.inf.br/mdfe", "cUF");
		elCUF.setTextContent(resultSet.getString("cUF"));
		detEvento.getAny().add(elCUF);

		Element elCMun = doc.createElementNS("http://www.portalfiscal.inf.br/mdfe", "cMun");
		elCMun.setTextContent(resultSet.getString("cMun"));
		detEvento.getAny().add(elCMun);

		return detEvento;
	}

	/**
	 * The recipient-manifestation details carry only version and description.
	 */
	public TEvento.InfEvento.DetEvento createDetCienciaDestinatario()
	{
		return createDetEvento(TipoEvento.MANISFESTACAO_DESTINATARIO_CIENCIA);
	}

	public TEvento.InfEvento.DetEvento createDetConfirmacaoDestinatario()
	{
		return createDetEvento(TipoEvento.MANISFESTACAO_DESTINATARIO_CONFIRMACAO);
	}

	public TEvento.InfEvento.DetEvento createDetDesconhecimentoDestinatario()
	{
		return createDetEvento(TipoEvento.MANISFESTACAO_DESTINATARIO_DESCONHECIMENTO);
	}

	public TEvento.InfEvento.DetEvento createDetNaoRealizadaDestinatario()
	{
		return createDetEvento(TipoEvento.MANISFESTACAO_DESTINATARIO_NAO_REALIZADA);
	}

	/**
	 * Namespace awareness lets createElementNS keep the URIs given by the builders. On
	 * ParserConfigurationException the stack trace is printed and null is returned.
	 */
	public Document getNewDocument()
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);

		try
		{
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			return docBuilder.newDocument();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
