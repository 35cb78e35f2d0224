/*
 * Builds CT-e JAXB objects from rows of the CTES table, one TCTe per row. The static read methods
 * run the query, walk the ResultSet and hand each row to one factory instance. Every create method
 * reads columns from the row the cursor currently sits on, so a row must be fully built before
 * next() is called again. Optional XML groups come back as null when every column they read is
 * null, which keeps empty elements out of the document. Child lists such as passes, components,
 * NF-e references and duplicates come from other factories queried by the CTe id. The access key,
 * Id and QR code are derived last, from the finished infCte.
 */
package com.quadelor.factory.cte;

import br.inf.portalfiscal.cte.ObjectFactory;
import br.inf.portalfiscal.cte.Rodo;
import br.inf.portalfiscal.cte.TCTe;
import br.inf.portalfiscal.cte.TEndeEmi;
import br.inf.portalfiscal.cte.TEndereco;
import br.inf.portalfiscal.cte.TImp;
import br.inf.portalfiscal.cte.TRespTec;
import br.inf.portalfiscal.cte.TUFSemEX;
import br.inf.portalfiscal.cte.TUf;

import com.quadelor.database.DataSource;
import com.quadelor.dfe.Chave;
import com.quadelor.dfe.DFeResult;
import com.quadelor.dfe.DFeStatus;
import com.quadelor.dfe.Lote;
import com.quadelor.dfe.Manager;
import com.quadelor.dfe.Servico;
import com.quadelor.dfe.TipoDocumento;
import com.quadelor.dfe.TipoEmissao;
import com.quadelor.uteis.Uteis;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds the open ResultSet and the manager settings it needs. One instance serves every row of a
 * single query, and it never advances or closes the cursor itself.
 */
public class CTeFactory {
	/**
	 * The {{condicao}} marker is replaced verbatim with the caller's SQL condition, so callers
	 * pass a complete WHERE expression such as CTE_ID = 5.
	 */
	final static String query = "SELECT * FROM CTES WHERE {{condicao}}";
	/**
	 * Column used to key each row; the same id is passed down to every child-table lookup.
	 */
	final static String priKeyName = "CTE_ID";
	final ResultSet resultSet;
	final DataSource dataSource;
	final boolean isProducao;
	final String autorizador;
	final boolean debug;

	/**
	 * Copies the production flag, authorizer and debug flag from the manager once. debugReadFromDb
	 * is forwarded as the debug argument to every child factory.
	 */
	public CTeFactory(ResultSet resultSet, Manager manager) {
		this.resultSet = resultSet;
		this.dataSource = manager.dataSource;
		this.isProducao = manager.isProducao;
		this.autorizador = manager.autorizador;
		this.debug = manager.debugReadFromDb;
	}

	/**
	 * Selects the CTes linked to a batch through LotesItems. With loteId 42 the condition becomes
	 * CTE_ID IN(SELECT X.LTICTEID FROM LotesItems X WHERE X.LTILOTEID = 42).
	 */
	public static TreeMap<Integer, DFeResult> readFromDb(Manager manager, Lote lote) throws Exception  {
		String condicao = new StringBuilder()
				.append("CTE_ID IN")
				.append("(SELECT X.LTICTEID FROM LotesItems X WHERE X.LTILOTEID = ")
				.append(lote.loteId).append(")").toString();
		return readFromDb(manager, condicao);
	}

	/**
	 * Returns each row as a DFeResult keyed by CTE_ID. The TreeMap orders results by ascending id,
	 * and a repeated id would keep only the last row read. Status, protocol, receipt time and
	 * cStat columns are copied next to the built TCTe.
	 */
	public static TreeMap<Integer, DFeResult> readFromDb(Manager manager, String condicao) throws Exception {
		TreeMap<Integer, DFeResult> cteById = new TreeMap<Integer, DFeResult>();
		String query2 = CTeFactory.query.replace("{{condicao}}", condicao);
		ResultSet resultSet = null;
		try {
			resultSet = manager.dataSource.readFromDb(query2);
			// The factory shares the cursor with this loop, so createCTe reads the row just
			// reached by next().
			CTeFactory factory = new CTeFactory(resultSet, manager);
			while(resultSet.next()) {
				int id = resultSet.getInt(priKeyName);
				if (manager.debugReadFromDb) {
					System.out.println("*** Lendo o registro da tabela CTes!");
				}
				TCTe cte = factory.createCTe(id);
				DFeResult dfeResult = new DFeResult(id, cte);
				String dfeStatusCod = resultSet.getString("CTeStatus");
				// Status is mapped only for a single-character code; null, empty or longer values
				// leave dfeStatus unset.
				if (dfeStatusCod != null && dfeStatusCod.length() == 1) {
					dfeResult.dfeStatus = DFeStatus.getDFeStatus(dfeStatusCod.charAt(0));
				}
				dfeResult.nProt = resultSet.getString("CTeNProt");
				dfeResult.dhRecbto = resultSet.getTimestamp("CTeDhRecbto");
				String cStat = resultSet.getString("CTeCStat");
				// A null cStat stays null. A non-numeric value makes Integer.parseInt throw
				// NumberFormatException, which aborts the whole read.
				dfeResult.cStat = (cStat == null ? null : Integer.parseInt(cStat));
				cteById.put(id, dfeResult);
			}
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			// Closes the ResultSet whether reading finished normally or threw.
			if (resultSet != null) {
				resultSet.close();
			}
		}
		return cteById;
	}

	/**
	 * Runs the same query and row walk as readFromDb but keeps only the TCTe objects, in the order
	 * the database returns rows, without status, protocol or receipt data.
	 */
	public static ArrayList<TCTe> readCTesFromDb(Manager manager, String condicao) throws Exception {
		ArrayList<TCTe> lista = new ArrayList<TCTe>();
		String query2 = CTeFactory.query.replace("{{condicao}}", condicao);
		ResultSet resultSet = null;
		try {
			resultSet = manager.dataSource.readFromDb(query2);
			CTeFactory factory = new CTeFactory(resultSet, manager);
			while(resultSet.next()) {
				int id = resultSet.getInt(priKeyName);
				if (manager.debugReadFromDb) {
					System.out.println("*** Lendo o registro da tabela CTes!");
				}
				TCTe cte = factory.createCTe(id);
				lista.add(cte);
			}
		} catch (SQLException sqlException) {
			throw sqlException;
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
		}
		return lista;
	}

	/**
	 * Builds infCte first because createInfCTeSupl derives the QR code from the finished infCte's
	 * access key and environment.
	 */
	public TCTe createCTe(int id) throws Exception {
		TCTe cte = new TCTe();

		//Criar o InfCTe
		TCTe.InfCte infCte = createInfCte(id);
		cte.setInfCte(infCte);

		//Criar o InfCTeSupl
		TCTe.InfCTeSupl infCTeSupl = createInfCTeSupl(infCte);
		cte.setInfCTeSupl(infCTeSupl);

		return cte;
	}

	/**
	 * Fills infCte from the current row, attaching each optional group only when its builder
	 * returns non-null.
	 */
	private TCTe.InfCte createInfCte(int id) throws Exception {
		TCTe.InfCte infCte = new TCTe.InfCte();

		//Atributo versao
		infCte.setVersao(Servico.CTE_RECEPCAO.getVersao());

		//Criar o Ide
		TCTe.InfCte.Ide ide = createIde();
		// createIde always returns an object, and ide is used again below to store the check
		// digit.
		if (ide != null) infCte.setIde(ide);

		//Criar o Compl
		TCTe.InfCte.Compl compl = createCompl(id);
		if (compl != null) infCte.setCompl(compl);

		//Criar o Emit
		TCTe.InfCte.Emit emit = createEmit();
		if (emit != null) infCte.setEmit(emit);

		//Criar o Rem
		TCTe.InfCte.Rem rem = createRem();
		if (rem != null) infCte.setRem(rem);

		//Criar o Exped
		TCTe.InfCte.Exped exped = createExped();
		if (exped != null) infCte.setExped(exped);

		//Criar o Receb
		TCTe.InfCte.Receb receb = createReceb();
		if (receb != null) infCte.setReceb(receb);

		//Criar o Dest
		TCTe.InfCte.Dest dest = createDest();
		if (dest != null) infCte.setDest(dest);

		//Criar o Vprest
		TCTe.InfCte.VPrest vPrest = createVPrest(id);
		if (vPrest != null) infCte.setVPrest(vPrest);

		//Criar o Imp
		TCTe.InfCte.Imp imp = createImp();
		if (imp != null) infCte.setImp(imp);

		//Criar o InfCTeNorm
		TCTe.InfCte.InfCTeNorm infCTeNorm = createInfCTeNorm(id);
		// createInfCTeNorm always returns an object, so infCTeNorm is set for every CTe even when
		// all of its subgroups are absent.
		if (infCTeNorm != null) infCte.setInfCTeNorm(infCTeNorm);

		//Criar o InfCteComp
		TCTe.InfCte.InfCteComp infCteComp = createInfCteComp();
		if (infCteComp != null) infCte.setInfCteComp(infCteComp);

		//Criar o InfCteAnu
		TCTe.InfCte.InfCteAnu infCteAnu = createInfCteAnu();
		if (infCteAnu != null) infCte.setInfCteAnu(infCteAnu);

		//AutXML
		//Lista de AutXML
		List<TCTe.InfCte.AutXML> autXMLs = AutXMLFactory.readFromDb(dataSource, "AutXAtivo=1", debug);
		// The filter AutXAtivo=1 does not involve the CTe id, so every CTe built here gets the
		// same list of active AutXML entries.
		if (autXMLs != null && !autXMLs.isEmpty()) infCte.getAutXML().addAll(autXMLs);

		//InfRespTec
		TRespTec infRespTec = createInfRespTec();
		// Filled from fixed literals in createInfRespTec, not from row columns.
		infCte.setInfRespTec(infRespTec);

		//Id
		Chave chave = new Chave(infCte);
		infCte.setId(new StringBuilder("CTe").append(chave.getChave()).toString());
		ide.setCDV(chave.getCDv());

		return infCte;
	}

	private TCTe.InfCte.Ide createIde() throws Exception {
		// cUF comes from the authorizer through Servico.CTE_RECEPCAO, not from the row. cCT is the
		// cte_id column preceded by eight zeros and fitted to 8 characters by Uteis.texto2NFe with
		// ESQUERDA truncation, giving a fixed-width code whatever the id's length.
		TCTe.InfCte.Ide ide = new TCTe.InfCte.Ide();
		//Código da UF do emitente
		ide.setCUF(Servico.CTE_RECEPCAO.getCodigoUF(this.autorizador));
		//Código Numérico que Compõe a Chave de Acesso
		ide.setCCT(Uteis.texto2NFe(new StringBuilder("00000000").append(resultSet.getString("cte_id")).toString(), 8, Uteis.TipoTruncaFrase.ESQUERDA));
		//Código Fiscal de Operações e Prestações
		ide.setCFOP(resultSet.getString("CTecfop"));
		//Natureza da Operação
		ide.setNatOp(resultSet.getString("CTenatOp"));
		//Modelo do Documento Fiscal
		ide.setMod(resultSet.getString("CTemod"));
		//Série do CT-e
		ide.setSerie(resultSet.getString("CTeserie"));
		//Número do Conhecimento
		ide.setNCT(resultSet.getString("CTenct"));
		//Data e Hora de Emissão do CT-e
		String dhEmi = Uteis.dateFormate(resultSet.getTimestamp("CTedhEmi"), "yyyy-MM-dd'T'HH:mm:ssXXX");
		// The pattern gives ISO-8601 with a numeric offset such as -03:00. A null timestamp leaves
		// dhEmi unset.
		if (dhEmi != null) ide.setDhEmi(dhEmi);
		//Formato de impressão do DACTE
		ide.setTpImp(resultSet.getString("CTetpImp"));
		//Forma de emissão do CT-e
		ide.setTpEmis(resultSet.getString("CTetpEmis"));
		//Tipo do Ambiente
		String tpAmb = this.isProducao ? "1" : "2";
		ide.setTpAmb(tpAmb);
		//Tipo do CT-e
		ide.setTpCTe(resultSet.getString("CTetpCTe"));
		//Processo de emissão do CT-e
		ide.setProcEmi("0");
		//Versão do Processo de emissão do CT-e
		ide.setVerProc("V1.0");
		//Indicador do CT-e Globalizado
		boolean indGlobalizado = resultSet.getBoolean("CTeIndGlobalizado");
		// getBoolean maps SQL NULL to false, so the indicator is written only when the column is
		// true and is otherwise absent.
		if (indGlobalizado) ide.setIndGlobalizado("1");
		//Código do Município de Envio
		ide.setCMunEnv(resultSet.getString("CTecMunEnv"));
		//Nome do Município de Envio
		ide.setXMunEnv(resultSet.getString("CTexMunEnv"));
		//Sigla da UF de Envio
		String ufe = resultSet.getString("CTeufEnv");
		// A null column omits the UF. TUf.valueOf throws IllegalArgumentException when the
		// uppercased text is not an enum constant.
		if (ufe != null) ide.setUFEnv(TUf.valueOf(ufe.toUpperCase()));
		//Modal
		ide.setModal(resultSet.getString("CTemodal"));
		//Tipo de Serviço
		ide.setTpServ(resultSet.getString("CTetpServ"));
		//Código do Município de Início da Prestação
		ide.setCMunIni(resultSet.getString("CTecMunIni"));
		//Nome do Município do Início da Prestação
		ide.setXMunIni(resultSet.getString("CTexMunIni"));
		//Sigla da UF do Início da Prestação
		String ufi = resultSet.getString("CTeufIni");
		// Same null and valueOf handling as the UF of sending.
		if (ufi != null) ide.setUFIni(TUf.valueOf(ufi.toUpperCase()));
		//Código do Município de Término da Prestação
		ide.setCMunFim(resultSet.getString("CTecMunFim"));
		//Nome do Município do Término da Prestação
		ide.setXMunFim(resultSet.getString("CTexMunFim"));
		//Sigla da UF do Término da Prestação
		String uff = resultSet.getString("CTeufFim");
		// Same null and valueOf handling as the UF of sending.
		if (uff != null) ide.setUFFim(TUf.valueOf(uff.toUpperCase()));
		//Indicador de Retira
		ide.setRetira(resultSet.getString("CTeretira"));
		//Detalhes do Retira
		ide.setXDetRetira(resultSet.getString("CTexDetRetira"));
		//Indicador do IE do Tomador
		ide.setIndIEToma(resultSet.getString("CTeindIEToma"));
		//Tomador
		String toma = resultSet.getString("CTetoma");
		// Matching is by substring of a fixed list, so a one-digit code 0 to 3 selects Toma3 and 4
		// selects Toma4. Any other value, or null, leaves both tomador groups unset.
		if (toma != null && "0,1,2,3".contains(toma)) {
			TCTe.InfCte.Ide.Toma3 toma3 = new TCTe.InfCte.Ide.Toma3();
			toma3.setToma(toma);
			ide.setToma3(toma3);
		} else if (toma != null && "4".contains(toma)) {
			TCTe.InfCte.Ide.Toma4 toma4 = createToma4(toma);
			ide.setToma4(toma4);
		}

		// TipoEmissao is looked up only when tpEmis was set. dhCont and xJust are read only for a
		// non-Normal emission type, so normal CTes never carry contingency data.
		TipoEmissao tpEmi = (ide.getTpEmis() == null ? null : TipoEmissao.get(ide.getTpEmis()));
		if (tpEmi != null && tpEmi.compareTo(TipoEmissao.Normal) != 0) {
			//Data e Hora de entrada em contingencia
			ide.setDhCont(resultSet.getString("CTeDhCont"));
			//Justificativa da entrada
			ide.setXJust(resultSet.getString("CTeXJust"));
		}
		return ide;
	}

	/**
	 * Builds the other-tomador group from the CTeT4 columns of the current row; toma is the code 4
	 * already checked by createIde.
	 */
	private TCTe.InfCte.Ide.Toma4 createToma4(String toma) throws SQLException {
		TCTe.InfCte.Ide.Toma4 toma4 = new TCTe.InfCte.Ide.Toma4();
		//Tipo do Tomador
		toma4.setToma(toma);
		//CNPJ/CPF
		String nrDoc = resultSet.getString("CTet4cnpjcpf");
		if (nrDoc != null) {
			// Only length 14 (CNPJ) and length 11 (CPF) are accepted; any other length leaves both
			// unset without an error.
			if (nrDoc.length() == 14) toma4.setCNPJ(nrDoc);
			else if (nrDoc.length() == 11) toma4.setCPF(nrDoc);
		}
		//IE
		String ie = resultSet.getString("CTeT4ie");
		if (ie != null) {
			// "isento" or "isenta" in any letter case is kept as written. Other values are reduced
			// to digits and fitted to 14 by texto2NFe, so "123.456.789" becomes 123456789 before
			// fitting.
			if ((ie.compareToIgnoreCase("isento")) != 0 && (ie.compareToIgnoreCase("isenta")) != 0) ie = Uteis.texto2NFe(Uteis.soNumeros(ie), 14);
			toma4.setIE(ie);
		}
		//Razão social
		toma4.setXNome(resultSet.getString("CTeT4xNome"));
		//Nome fantasia
		toma4.setXFant(resultSet.getString("CTeT4xFant"));
		//Telefone
		toma4.setFone(Uteis.soNumeros(resultSet.getString("CTeT4fone")));
		//Endereco
		TEndereco end = new TEndereco();
		end.setXLgr(resultSet.getString("CTeT4xLgr"));   //Logradouro
		end.setNro(resultSet.getString("CTeT4nro"));     //Número
		end.setXCpl(resultSet.getString("CTeT4xCpl"));   //Complemento
		end.setXBairro(resultSet.getString("CTeT4xBairro")); //Bairro
		end.setCMun(resultSet.getString("CTeT4cMun"));   //Código do Município
		end.setXMun(resultSet.getString("CTeT4xMun"));   //Nome do Município
		String uf = resultSet.getString("CTeT4uf");
		if (uf != null) end.setUF(TUf.valueOf(uf.toUpperCase()));   //Sigla da UF
		String cep = resultSet.getString("CTeT4cep");
		// The CEP gets eight leading zeros and is fitted to 8 characters with ESQUERDA truncation,
		// the same rule used for every CEP in this class.
		if (cep != null) end.setCEP(Uteis.texto2NFe(new StringBuilder("00000000").append(cep).toString(), 8, Uteis.TipoTruncaFrase.ESQUERDA));   //CEP
		end.setCPais(resultSet.getString("CTeT4cPais"));    //Código do País
		end.setXPais(resultSet.getString("CTeT4xPais"));    //Nome do Pais
		toma4.setEnderToma(end);
		//Endereço Eletrônico
		toma4.setEmail(resultSet.getString("CTeT4email"));
		return toma4;
	}

	/**
	 * compl is always returned. ObsCont and ObsFisco rows are both loaded with the same
	 * CTesObCTeID condition for this CTe.
	 */
	private TCTe.InfCte.Compl createCompl(int id) throws Exception {
		TCTe.InfCte.Compl compl = new TCTe.InfCte.Compl();
		compl.setXCaracAd(resultSet.getString("CTexCaracAd"));
		compl.setXCaracSer(resultSet.getString("CTexCaracSer"));
		compl.setXEmi(resultSet.getString("CTeFuncEmiss"));
		//Fluxo
		TCTe.InfCte.Compl.Fluxo fluxo = createFluxo(id);
		compl.setFluxo(fluxo);
		//Entrega
		TCTe.InfCte.Compl.Entrega entrega = createEntrega();
		// May be null when no valid delivery type is stored, which leaves Entrega out.
		compl.setEntrega(entrega);
		//OrigCalc
		compl.setOrigCalc(resultSet.getString("CTeOrigCalc"));
		//DestCalc
		compl.setDestCalc(resultSet.getString("CTeDestCalc"));
		//Observações
		compl.setXObs(resultSet.getString("CTexObs"));

		//ObsCont
		List<TCTe.InfCte.Compl.ObsCont> obsConts = ObsContrFiscosFactory.readObsContsFromDb(dataSource, new StringBuilder("CTesObCTeID=").append(id).toString(), debug);
		if (obsConts != null) compl.getObsCont().addAll(obsConts);

		//ObsFisco
		List<TCTe.InfCte.Compl.ObsFisco> obsFiscos = ObsContrFiscosFactory.readObsFiscosFromDb(dataSource, new StringBuilder("CTesObCTeID=").append(id).toString(), debug);
		if (obsFiscos != null) compl.getObsFisco().addAll(obsFiscos);

		return compl;
	}

	/**
	 * Pass entries come either from the single CTexPass column or, when it is null, from
	 * PassFactory rows for this CTe. The column wins when both exist.
	 */
	private TCTe.InfCte.Compl.Fluxo createFluxo(int id) throws Exception {
		TCTe.InfCte.Compl.Fluxo fluxo = new TCTe.InfCte.Compl.Fluxo();
		//Origem do fluxo
		fluxo.setXOrig(resultSet.getString("CTexOrig"));
		//Destino do fluxo
		fluxo.setXDest(resultSet.getString("CTexDest"));
		fluxo.setXRota(resultSet.getString("CTexRota"));
		//Lista de Pass
		List<TCTe.InfCte.Compl.Fluxo.Pass> passes = new ArrayList<TCTe.InfCte.Compl.Fluxo.Pass>();
		String xPass = resultSet.getString("CTexPass");
		if (xPass != null) {
			TCTe.InfCte.Compl.Fluxo.Pass p = new TCTe.InfCte.Compl.Fluxo.Pass();
			p.setXPass(xPass);
			passes.add(p);
		} else {
			passes = PassFactory.readFromDb(dataSource, new StringBuilder("CTesPCTeID=").append(id).toString(), debug);
		}
		// A null or empty list adds nothing, so fluxo keeps an empty pass list.
		if (passes != null && passes.size() > 0) fluxo.getPass().addAll(passes);
		return fluxo;
	}

	/**
	 * Chooses one date variant by CTetpPer and one time variant by CTetpHor. Both must be codes 0
	 * to 4, or the whole group is dropped even after a date variant was attached. Example: tpPer
	 * "2" with tpHor "0" gives ComData plus SemHora, while tpPer "2" with tpHor null returns null.
	 */
	private TCTe.InfCte.Compl.Entrega createEntrega() throws SQLException {
		TCTe.InfCte.Compl.Entrega entrega = new TCTe.InfCte.Compl.Entrega();
		String sTpPer = resultSet.getString("CTetpPer"); // 0-Sem data definida
		if (sTpPer == null || !"0,1,2,3,4".contains(sTpPer)) return null;
		// The code is matched against fixed lists by substring: "0" selects SemData, "1" to "3"
		// select ComData and "4" selects NoPeriodo.
		if ("0".contains(sTpPer)) {
			TCTe.InfCte.Compl.Entrega.SemData semData = createSemData(sTpPer);
			entrega.setSemData(semData);
		} else if ("1,2,3".contains(sTpPer)) {
			TCTe.InfCte.Compl.Entrega.ComData comData = createComData(sTpPer);
			entrega.setComData(comData);
		} else if ("4".contains(sTpPer)) {
			TCTe.InfCte.Compl.Entrega.NoPeriodo noPeriodo = createNoPeriodo(sTpPer);
			entrega.setNoPeriodo(noPeriodo);
		}
		String sTpHora = resultSet.getString("CTetpHor");	// 0-Sem hora definida
		if (sTpHora == null || !"0,1,2,3,4".contains(sTpHora)) return null;
		// Same split for the time: "0" selects SemHora, "1" to "3" select ComHora and "4" selects
		// NoInter.
		if ("0".contains(sTpHora)) {
			TCTe.InfCte.Compl.Entrega.SemHora semHora = createSemHora(sTpHora);
			entrega.setSemHora(semHora);
		} else if ("1,2,3".contains(sTpHora)) {
			TCTe.InfCte.Compl.Entrega.ComHora comHora = createComHora(sTpHora);
			entrega.setComHora(comHora);
		} else if ("4".contains(sTpHora)) {
			TCTe.InfCte.Compl.Entrega.NoInter noInter = createNoInter(sTpHora);
			entrega.setNoInter(noInter);
		}
		return entrega;
	}

	private TCTe.InfCte.Compl.Entrega.SemData createSemData(String tpPer) {
		TCTe.InfCte.Compl.Entrega.SemData semData = new TCTe.InfCte.Compl.Entrega.SemData();
		//Tipo de data/período programado para entrega
		semData.setTpPer(tpPer);
		return semData;
	}

	private TCTe.InfCte.Compl.Entrega.ComData createComData(String tpPer) throws SQLException {
		TCTe.InfCte.Compl.Entrega.ComData comData = new TCTe.InfCte.Compl.Entrega.ComData();
		//Tipo de data/período programado para entrega
		comData.setTpPer(tpPer);
		//Data programada
		String dProg = Uteis.dateFormate(resultSet.getDate("CTedtProg"), "yyyy-MM-dd");
		comData.setDProg(dProg);
		return comData;
	}

	private TCTe.InfCte.Compl.Entrega.NoPeriodo createNoPeriodo(String tpPer) throws SQLException {
		TCTe.InfCte.Compl.Entrega.NoPeriodo noPeriodo = new TCTe.InfCte.Compl.Entrega.NoPeriodo();
		//Tipo de data/período programado para entrega
		noPeriodo.setTpPer(tpPer);
		//Data inicial
		String dIni = Uteis.dateFormate(resultSet.getDate("CTedtIni"), "yyyy-MM-dd");
		noPeriodo.setDIni(dIni);
		//Data final
		String dFim = Uteis.dateFormate(resultSet.getDate("CTedtFim"), "yyyy-MM-dd");
		noPeriodo.setDFim(dFim);
		return noPeriodo;
	}

	private TCTe.InfCte.Compl.Entrega.SemHora createSemHora(String tpHora) {
		TCTe.InfCte.Compl.Entrega.SemHora semHora = new TCTe.InfCte.Compl.Entrega.SemHora();
		//Tipo de hora programada para entrega
		semHora.setTpHor(tpHora);
		return semHora;
	}

	private TCTe.InfCte.Compl.Entrega.ComHora createComHora(String tpHora) throws SQLException {
		TCTe.InfCte.Compl.Entrega.ComHora comHora = new TCTe.InfCte.Compl.Entrega.ComHora();
		//Tipo de hora programada para entrega
		comHora.setTpHor(tpHora);
		//Hora programada para entrega
		String hProg = Uteis.dateFormate(resultSet.getTimestamp("CTedtProg"), "HH:mm:ss");
		comHora.setHProg(hProg);
		return comHora;
	}

	private TCTe.InfCte.Compl.Entrega.NoInter createNoInter(String tpHora) throws SQLException {
		TCTe.InfCte.Compl.Entrega.NoInter noInter = new TCTe.InfCte.Compl.Entrega.NoInter();
		//Tipo de hora programada para entrega
		noInter.setTpHor(tpHora);
		//Hora inicial
		String hIni = Uteis.dateFormate(resultSet.getTimestamp("CTedtIni"), "HH:mm:ss");
		noInter.setHIni(hIni);
		//Hora final
		String hFim = Uteis.dateFormate(resultSet.getTimestamp("CTedtFim"), "HH:mm:ss");
		noInter.setHFim(hFim);
		return noInter;
	}

	/**
	 * The emitter group is always produced. The CNPJ is copied unchanged, while the IE follows the
	 * same exempt-or-digits rule as the other parties.
	 */
	private TCTe.InfCte.Emit createEmit() throws SQLException {
		TCTe.InfCte.Emit emit = new TCTe.InfCte.Emit();
		//CNPJ
		emit.setCNPJ(resultSet.getString("CTeEmitcnpj"));
		//IE
		String ie = resultSet.getString("CTeemitie");
		if (ie != null) {
			if ((ie.compareToIgnoreCase("isento")) != 0 && (ie.compareToIgnoreCase("isenta")) != 0) ie = Uteis.texto2NFe(Uteis.soNumeros(ie), 14);
			emit.setIE(ie);
		}
		//IE ST
		emit.setIEST(resultSet.getString("CTeemitiest"));
		//Razão social ou Nome
		emit.setXNome(resultSet.getString("CTeEmitRazSocial"));
		//Nome fantasia
		emit.setXFant(resultSet.getString("CTeEmitFantasia"));
		//Endereco
		TEndeEmi end = createEndeEmi();
		emit.setEnderEmit(end);
		return emit;
	}

	private TEndeEmi createEndeEmi() throws SQLException {
		TEndeEmi end = new TEndeEmi();
		//Logradouro
		end.setXLgr(resultSet.getString("CTeEmitLogradouro"));
		//Número
		end.setNro(resultSet.getString("CTeEmitNumero"));
		//Complemento
		end.setXCpl(resultSet.getString("CTeEmitComplemento"));
		//Bairro
		end.setXBairro(resultSet.getString("CTeEmitBairro"));
		//Código do Município
		end.setCMun(resultSet.getString("CTeEmitCodIBGECidade"));
		//Nome do Município
		end.setXMun(resultSet.getString("CTeEmitCidade"));
		//Sigla da UF
		String uf = resultSet.getString("CTeEmitUF");
		// The emitter UF uses the TUFSemEX enum instead of the TUf used for the other addresses;
		// unknown text throws IllegalArgumentException.
		if (uf != null) end.setUF(TUFSemEX.valueOf(uf.toUpperCase()));
		//CEP
		String cep = resultSet.getString("CTeEmitCep");
		if (cep != null) end.setCEP(Uteis.texto2NFe(new StringBuilder("00000000").append(cep).toString(), 8, Uteis.TipoTruncaFrase.ESQUERDA));
		//Telefone
		end.setFone(Uteis.soNumeros(resultSet.getString("CTeEmitTelefone")));
		return end;
	}

	/**
	 * The sender group is always produced. Outside production its name is replaced by the fixed
	 * homologation notice instead of the CTeRemRazSocial column.
	 */
	private TCTe.InfCte.Rem createRem() throws SQLException {
		TCTe.InfCte.Rem rem = new TCTe.InfCte.Rem();
		//CNPJ/CPF
		String nrDoc = Uteis.texto2NFe(resultSet.getString("CTeRemCNPJCPF"), 14);
		// nrDoc has already passed through texto2NFe with length 14 and is then classified by its
		// resulting length: 14 as CNPJ, 11 as CPF.
		if (nrDoc != null) {
			if (nrDoc.length() == 14) rem.setCNPJ(nrDoc);
			else if (nrDoc.length() == 11) rem.setCPF(nrDoc);
		}
		//IE
		String ie = resultSet.getString("CTeRemIE");
		if (ie != null) {
			if ((ie.compareToIgnoreCase("isento")) != 0 && (ie.compareToIgnoreCase("isenta")) != 0) ie = Uteis.texto2NFe(Uteis.soNumeros(ie), 14);
			rem.setIE(ie);
		}
		//Razão social ou Nome
		rem.setXNome(this.isProducao ? resultSet.getString("CTeRemRazSocial") : "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
		//Nome Fantasia
		rem.setXFant(resultSet.getString("CTeRemFantasia"));
		//Fone
		rem.setFone(Uteis.soNumeros(resultSet.getString("CTeRemTelefone")));
		//Endereço do Remetente
		TEndereco end = createEnderReme();
		rem.setEnderReme(end);
		//Endereço Eletrônico
		rem.setEmail(resultSet.getString("CTeRemEmail"));
		return rem;
	}

	private TEndereco createEnderReme() throws SQLException {
		TEndereco end = new TEndereco();
		//Logradouro
		end.setXLgr(resultSet.getString("CTeRemLogradouro"));
		//Número
		end.setNro(resultSet.getString("CTeRemNumero"));
		//Complemento
		end.setXCpl(resultSet.getString("CTeRemComplemento"));
		//Bairro
		end.setXBairro(resultSet.getString("CTeRemBairro"));
		//Código do Município
		end.setCMun(resultSet.getString("CTeRemCodIBGECidade"));
		//Nome do Município
		end.setXMun(resultSet.getString("CTeRemCidade"));
		//Sigla da UF
		String uf = resultSet.getString("CTeRemUF");
		if (uf != null) end.setUF(TUf.valueOf(uf.toUpperCase()));
		//CEP
		String cep = resultSet.getString("CTeRemCep");
		if (cep != null) end.setCEP(Uteis.texto2NFe(new StringBuilder("00000000").append(cep).toString(), 8, Uteis.TipoTruncaFrase.ESQUERDA));
		//Código do País
		end.setCPais(resultSet.getString("CTeRemCPais"));
		//Nome do Pais
		end.setXPais(resultSet.getString("CTeRemPais"));
		return end;
	}

	/**
	 * Returned only when one of its own columns is non-null. result tracks document, IE, name,
	 * phone and e-mail, but not the address, so a row holding only an expedidor address yields
	 * null.
	 */
	private TCTe.InfCte.Exped createExped() throws SQLException {
		boolean result = false;
		TCTe.InfCte.Exped exped = new TCTe.InfCte.Exped();
		//CNPJ/CPF
		String nrDoc = resultSet.getString("CTeExpedCNPJCPF");
		if (nrDoc != null)	{
			if (nrDoc.length() == 14) exped.setCNPJ(nrDoc);
			else if (nrDoc.length() == 11) exped.setCPF(nrDoc);
			result = true;
		}
		//* IE
		String ie = resultSet.getString("CTeExpedIE");
		if (ie != null) {
			if ((ie.compareToIgnoreCase("isento")) != 0 && (ie.compareToIgnoreCase("isenta")) != 0) ie = Uteis.texto2NFe(Uteis.soNumeros(ie), 14);
			exped.setIE(ie);
			result = true;
		}
		//Razão Social ou Nome
		exped.setXNome(resultSet.getString("CTeExpedRazSocial")); if (!resultSet.wasNull()) result = true;
		// The notice replaces the name after wasNull was checked, so result still reflects the
		// stored name. Outside production a kept group always carries the notice, even when the
		// stored name is null.
		if (!isProducao) exped.setXNome("CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
		//Fone
		exped.setFone(Uteis.soNumeros(resultSet.getString("CTeExpedTelefone"))); if (!resultSet.wasNull()) result = true;
		//Endereço Eletrônico
		exped.setEmail(resultSet.getString("CTeExpedEmail")); if (!resultSet.wasNull()) result = true;
		//Endereço
		TEndereco end = createEnderExped();
		// end is null when every address column is null, which leaves enderExped unset.
		if (end != null) exped.setEnderExped(end);
		return result ? exped : null;
	}

	/**
	 * Each getString is followed by wasNull on that same column, so result becomes true as soon as
	 * any address column is non-null. Each read must stay paired with its check, because wasNull
	 * only reflects the last column read.
	 */
	private TEndereco createEnderExped() throws SQLException {
		boolean result = false;
		TEndereco end = new TEndereco();
		//Logradouro
		end.setXLgr(resultSet.getString("CTeExpedLogradouro")); if (!resultSet.wasNull()) result = true;
		//Número
		end.setNro(resultSet.getString("CTeExpedNumero")); if (!resultSet.wasNull()) result = true;
		//Complemento
		end.setXCpl(resultSet.getString("CTeExpedComplemento")); if (!resultSet.wasNull()) result = true;
		//Bairro
		end.setXBairro(resultSet.getString("CTeExpedBairro")); if (!resultSet.wasNull()) result = true;
		//Código do Município
		end.setCMun(resultSet.getString("CTeExpedCodIBGECidade")); if (!resultSet.wasNull()) result = true;
		//Nome do Município
		end.setXMun(resultSet.getString("CTeExpedCidade")); if (!resultSet.wasNull()) result = true;
		//Sigla da UF
		String uf = resultSet.getString("CTeExpedUF");
		if (uf != null) {
			result = true;
			end.setUF(TUf.valueOf(uf.toUpperCase()));
		}
		//CEP
		String cep = resultSet.getString("CTeExpedCep");
		// The wasNull check after the if still refers to CTeExpedCep, the last column read,
		// whether or not the CEP was set.
		if (cep != null) end.setCEP(Uteis.texto2NFe(new StringBuilder("00000000").append(cep).toString(), 8, Uteis.TipoTruncaFrase.ESQUERDA)); if (!resultSet.wasNull()) result = true;
		//Código do País
		end.setCPais(resultSet.getString("CTeExpedCPais")); if (!resultSet.wasNull()) result = true;
		//Nome do Pais
		end.setXPais(resultSet.getString("CTeExpedPais")); if (!resultSet.wasNull()) result = true;
		return result ? end : null;
	}

	/**
	 * Mirrors createExped for the receiver columns: the group is kept only when a non-address
	 * column is non-null, and outside production the name becomes the homologation notice.
	 */
	private TCTe.InfCte.Receb createReceb() throws SQLException {
		boolean result = false;
		TCTe.InfCte.Receb receb = new TCTe.InfCte.Receb();
		//CNPJ/CPF
		String nrDoc = resultSet.getString("CTeRecebCNPJCPF");
		if (nrDoc != null) {
			if (nrDoc.length() == 14) receb.setCNPJ(nrDoc);
			else if (nrDoc.length() == 11) receb.setCPF(nrDoc);
			result = true;
		}
		//* IE
		String ie = resultSet.getString("CTeRecebIE");
		if (ie != null) {
			if ((ie.compareToIgnoreCase("isento")) != 0 && (ie.compareToIgnoreCase("isenta")) != 0) ie = Uteis.texto2NFe(Uteis.soNumeros(ie), 14);
			receb.setIE(ie);
			result = true;
		}
		//Razão Social ou Nome
		receb.setXNome(resultSet.getString("CTeRecebRazSocial")); if (!resultSet.wasNull()) result = true;
		if (!isProducao) receb.setXNome("CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
		//Fone
		receb.setFone(Uteis.soNumeros(resultSet.getString("CTeRecebTelefone"))); if (!resultSet.wasNull()) result = true;
		//Endereço Eletrônico
		receb.setEmail(resultSet.getString("CTeRecebEmail")); if (!resultSet.wasNull()) result = true;
		//Endereço
		TEndereco end = createEnderReceb();
		if (end != null) receb.setEnderReceb(end);
		return result ? receb : null;
	}

	/**
	 * Mirrors createEnderExped for the receiver columns, returning null when all of them are null.
	 */
	private TEndereco createEnderReceb() throws SQLException {
		boolean result = false;
		TEndereco end = new TEndereco();
		//Logradouro
		end.setXLgr(resultSet.getString("CTeRecebLogradouro")); if (!resultSet.wasNull()) result = true;
		//Número
		end.setNro(resultSet.getString("CTeRecebNumero")); if (!resultSet.wasNull()) result = true;
		//Complemento
		end.setXCpl(resultSet.getString("CTeRecebComplemento")); if (!resultSet.wasNull()) result = true;
		//Bairro
		end.setXBairro(resultSet.getString("CTeRecebBairro")); if (!resultSet.wasNull()) result = true;
		//Código do Município
		end.setCMun(resultSet.getString("CTeRecebCodIBGECidade")); if (!resultSet.wasNull()) result = true;
		//Nome do Município
		end.setXMun(resultSet.getString("CTeRecebCidade")); if (!resultSet.wasNull()) result = true;
		//Sigla da UF
		String uf = resultSet.getString("CTeRecebUF");
		if (uf != null) {
			result = true;
			end.setUF(TUf.valueOf(uf.toUpperCase()));
		}
		//CEP
		String cep = resultSet.getString("CTeRecebCep");
		// As with the expedidor, this wasNull refers to CTeRecebCep.
		if (cep != null) end.setCEP(Uteis.texto2NFe(new StringBuilder("00000000").append(cep).toString(), 8, Uteis.TipoTruncaFrase.ESQUERDA)); if (!resultSet.wasNull()) result = true;
		//Código do País
		end.setCPais(resultSet.getString("CTeRecebCPais")); if (!resultSet.wasNull()) result = true;
		//Nome do Pais
		end.setXPais(resultSet.getString("CTeRecebPais")); if (!resultSet.wasNull()) result = true;
		return result ? end : null;
	}

	/**
	 * Unlike the expedidor and receiver, xNome is replaced before it is set, ISUF counts toward
	 * result, and the address is attached before the e-mail is read.
	 */
	private TCTe.InfCte.Dest createDest() throws SQLException {
		boolean result = false;
		TCTe.InfCte.Dest dest = new TCTe.InfCte.Dest();
		//CNPJ/CPF
		String nrDoc = resultSet.getString("CTeDestCNPJCPF");
		if (nrDoc != null) {
			if (nrDoc.length() == 14) dest.setCNPJ(nrDoc);
			else if (nrDoc.length() == 11) dest.setCPF(nrDoc);
			result = true;
		}
		//* IE
		String ie = resultSet.getString("CTeDestIE");
		if (ie != null) {
			if ((ie.compareToIgnoreCase("isento")) != 0 && (ie.compareToIgnoreCase("isenta")) != 0) ie = Uteis.texto2NFe(Uteis.soNumeros(ie), 14);
			dest.setIE(ie);
			result = true;
		}
		//Razão Social ou Nome
		String xNome = resultSet.getString("CTeDestRazSocial");
		if (!resultSet.wasNull()) result = true;
		if (!isProducao) xNome = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
		dest.setXNome(xNome);
		//Fone
		dest.setFone(Uteis.soNumeros(resultSet.getString("CTeDestTelefone"))); if (!resultSet.wasNull()) result = true;
		//ISUF
		dest.setISUF(resultSet.getString("CTeDestCodSuframa")); if (!resultSet.wasNull()) result = true;
		//Endereço
		TEndereco end = createEnderDest();
		if (end != null) dest.setEnderDest(end);
		//Endereço Eletrônico
		dest.setEmail(resultSet.getString("CTeDestEmail")); if (!resultSet.wasNull()) result = true;
		return result ? dest : null;
	}

	/**
	 * Returns null when none of the tracked destination address columns is non-null. The CEP and
	 * UF flag result through explicit null checks rather than wasNull.
	 */
	private TEndereco createEnderDest() throws SQLException {
		boolean result = false;
		TEndereco end = new TEndereco();
		//Logradouro
		end.setXLgr(resultSet.getString("CTeDestLogradouro")); if (!resultSet.wasNull()) result = true;
		//Número
		end.setNro(resultSet.getString("CTeDestNumero")); if (!resultSet.wasNull()) result = true;
		//Complemento
		end.setXCpl(resultSet.getString("CTeDestComplemento")); if (!resultSet.wasNull()) result = true;
		//Bairro
		end.setXBairro(resultSet.getString("CTeDestBairro")); if (!resultSet.wasNull()) result = true;
		//Código do Município
		end.setCMun(resultSet.getString("CTeDestCodIBGECidade")); if (!resultSet.wasNull()) result = true;
		//Nome do Município
		end.setXMun(resultSet.getString("CTeDestCidade"));
		//Sigla da UF
		String uf = resultSet.getString("CTeDestUF");
		if (uf != null) {
			end.setUF(TUf.valueOf(uf.toUpperCase()));
			result = true;
		}
		//CEP
		String cep = resultSet.getString("CTeDestCep");
		if (cep != null) {
			end.setCEP(Uteis.texto2NFe(new StringBuilder("00000000").append(cep).toString(), 8, Uteis.TipoTruncaFrase.ESQUERDA));
			result = true;
		}
		//Código do País
		end.setCPais(resultSet.getString("CTeDestCPais")); if (!resultSet.wasNull()) result = true;
		//Nome do Pais
		end.setXPais(resultSet.getString("CTeDestPais")); if (!resultSet.wasNull()) result = true;
		return result ? end : null;
	}

	/**
	 * Always returned. The total and receivable values are copied as text, and the components come
	 * from ComponentesFactory by the CTe id.
	 */
	private TCTe.InfCte.VPrest createVPrest(int id) throws Exception {
		TCTe.InfCte.VPrest vPrest = new TCTe.InfCte.VPrest();
		//Valor Total do Serviço
		vPrest.setVTPrest(resultSet.getString("CTevTPrest"));
		//Valor a Receber
		vPrest.setVRec(resultSet.getString("CTevRec"));
		//Componentes do Valor da Prestação
		List<TCTe.InfCte.VPrest.Comp> comps = ComponentesFactory.readFromDb(dataSource, new StringBuilder("CTesCompCTeID=").append(id).toString(), debug);
		if (comps != null) vPrest.getComp().addAll(comps);
		return vPrest;
	}

	/**
	 * Imp is always returned; ICMS and ICMSUFFim are attached only when their builders find data.
	 */
	private TCTe.InfCte.Imp createImp() throws SQLException {
		TCTe.InfCte.Imp imp = new TCTe.InfCte.Imp();
		TImp icms = createIcms();
		if (icms != null) imp.setICMS(icms);
		//Valor aproximado de tributos
		imp.setVTotTrib(resultSet.getString("CTevTotTrib"));
		//Informações adicionais de interesse do fisco
		imp.setInfAdFisco(resultSet.getString("CTeInfAdFisco"));
		TCTe.InfCte.Imp.ICMSUFFim icmsUFFim = createICMSUFFim();
		if (icmsUFFim != null) imp.setICMSUFFim(icmsUFFim);
		return imp;
	}

	/**
	 * Returns null when CTeCST is null. The CST is tested as a substring of fixed lists in order,
	 * so "41" picks ICMS45 and keeps "41" as its CST, while a CST found in no list yields an empty
	 * TImp. For "90" up to three groups are set: ICMS90, ICMSOutraUF and, when CTeIndSN is true,
	 * ICMSSN.
	 */
	private TImp createIcms() throws SQLException {
		String cst = resultSet.getString("CTeCST");
		if (cst == null) return null;
		boolean indSN = resultSet.getBoolean("CTeIndSN");
		TImp icms = new TImp();
		if ("00".contains(cst)) {
			TImp.ICMS00 icms00 = createICMS00();
			icms.setICMS00(icms00);
		} else if ("20".contains(cst)) {
			TImp.ICMS20 icms20 = createICMS20();
			icms.setICMS20(icms20);
		} else if ("40,41,51".contains(cst)) {
			TImp.ICMS45 icms45 = createICMS45(cst);
			icms.setICMS45(icms45);
		} else if ("60".contains(cst)) {
			TImp.ICMS60 icms60 = createICMS60();
			icms.setICMS60(icms60);
		} else if ("90".contains(cst)) {
			TImp.ICMS90 icms90 = createICMS90();
			icms.setICMS90(icms90);
			TImp.ICMSOutraUF icmsOUF = createICMSOutraUF();
			icms.setICMSOutraUF(icmsOUF);
			if (indSN) {
				TImp.ICMSSN icmsSN = createICMSSN();
				icms.setICMSSN(icmsSN);
			}
		}
		return icms;
	}

	private TImp.ICMS00 createICMS00() throws SQLException {
		TImp.ICMS00 icms = new TImp.ICMS00();
		// The CST is a fixed literal for each group; only ICMS45 copies the row's value, because
		// it covers 40, 41 and 51.
		icms.setCST("00");
		icms.setVBC(resultSet.getString("CTevBC"));
		icms.setPICMS(resultSet.getString("CTepICMS"));
		icms.setVICMS(resultSet.getString("CTevICMS"));
		return icms;
	}

	private TImp.ICMS20 createICMS20() throws SQLException {
		TImp.ICMS20 icms = new TImp.ICMS20();
		icms.setCST("20");
		icms.setPRedBC(resultSet.getString("CTepRedBC"));
		icms.setVBC(resultSet.getString("CTevBC"));
		icms.setPICMS(resultSet.getString("CTepICMS"));
		icms.setVICMS(resultSet.getString("CTevICMS"));
		return icms;
	}

	private TImp.ICMS45 createICMS45(String cst) {
		TImp.ICMS45 icms = new TImp.ICMS45();
		icms.setCST(cst);
		return icms;
	}

	private TImp.ICMS60 createICMS60() throws SQLException {
		TImp.ICMS60 icms = new TImp.ICMS60();
		icms.setCST("60");
		icms.setVBCSTRet(resultSet.getString("CTevBCSTRet"));
		icms.setPICMSSTRet(resultSet.getString("CTepICMSSTRet"));
		icms.setVICMSSTRet(resultSet.getString("CTevICMSSTRet"));
		icms.setVCred(resultSet.getString("CTevCred"));
		return icms;
	}

	private TImp.ICMS90 createICMS90() throws SQLException {
		TImp.ICMS90 icms = new TImp.ICMS90();
		icms.setCST("90");
		icms.setPRedBC(resultSet.getString("CTepRedBC"));
		icms.setVBC(resultSet.getString("CTevBC"));
		icms.setPICMS(resultSet.getString("CTepICMS"));
		icms.setVICMS(resultSet.getString("CTevICMS"));
		icms.setVCred(resultSet.getString("CTevCred"));
		return icms;
	}

	/**
	 * Shares CST 90 with ICMS90 but reads the separate OutraUF columns.
	 */
	private TImp.ICMSOutraUF createICMSOutraUF() throws SQLException {
		TImp.ICMSOutraUF icms = new TImp.ICMSOutraUF();
		icms.setCST("90");
		icms.setPRedBCOutraUF(resultSet.getString("CTepRedBCOutraUF"));
		icms.setVBCOutraUF(resultSet.getString("CTevBCOutraUF"));
		icms.setPICMSOutraUF(resultSet.getString("CTepICMSOutraUF"));
		icms.setVICMSOutraUF(resultSet.getString("CTevICMSOutraUF"));
		return icms;
	}

	/**
	 * Carries no row data: it is always CST 90 with indSN 1.
	 */
	private TImp.ICMSSN createICMSSN() {
		TImp.ICMSSN icms = new TImp.ICMSSN();
		icms.setCST("90");
		icms.setIndSN("1");
		return icms;
	}

	/**
	 * Null unless at least one of its seven columns is non-null.
	 */
	private TCTe.InfCte.Imp.ICMSUFFim createICMSUFFim() throws SQLException {
		boolean result = false;
		TCTe.InfCte.Imp.ICMSUFFim icmsUFFim = new TCTe.InfCte.Imp.ICMSUFFim();
		//Base de Cálculo do ICMS na UF de término
		icmsUFFim.setVBCUFFim(resultSet.getString("CTeVBCUFFim")); if (!resultSet.wasNull()) result = true;
		//Percentual do ICMS relativo ao Fundo de Combate à Pobreza (FCP) na UF de término
		icmsUFFim.setPFCPUFFim(resultSet.getString("CTePFCPUFFim")); if (!resultSet.wasNull()) result = true;
		//Alíquota interna da UF de término
		icmsUFFim.setPICMSUFFim(resultSet.getString("CTePICMSUFFim")); if (!resultSet.wasNull()) result = true;
		//Alíquota interestadual das UF envolvidas
		icmsUFFim.setPICMSInter(resultSet.getString("CTePICMSInter")); if (!resultSet.wasNull()) result = true;
		//Valor do ICMS relativo ao Fundo de Combate à Pobreza (FCP) da UF de término da prestação
		icmsUFFim.setVFCPUFFim(resultSet.getString("CTeVFCPUFFim")); if (!resultSet.wasNull()) result = true;
		//Valor do ICMS de partilha para a UF de término da prestação
		icmsUFFim.setVICMSUFFim(resultSet.getString("CTeVICMSUFFim")); if (!resultSet.wasNull()) result = true;
		//Valor do ICMS de partilha para a UF de início da prestação
		icmsUFFim.setVICMSUFIni(resultSet.getString("CTeVICMSUFIni")); if (!resultSet.wasNull()) result = true;
		return result ? icmsUFFim : null;
	}

	/**
	 * Always returned; each subgroup is attached only when its builder yields non-null.
	 */
	private TCTe.InfCte.InfCTeNorm createInfCTeNorm(int id) throws Exception {
		TCTe.InfCte.InfCTeNorm infCTeNorm = new TCTe.InfCte.InfCTeNorm();
		//Informações da Carga do CT-e
		TCTe.InfCte.InfCTeNorm.InfCarga infCarga = createInfCarga(id);
		if (infCarga != null) infCTeNorm.setInfCarga(infCarga);

		//Informações dos documentos transportados pelo CT-e
		TCTe.InfCte.InfCTeNorm.InfDoc infDoc = createInfDoc(id);
		if (infDoc != null) infCTeNorm.setInfDoc(infDoc);

		//Documentos de transporte anterior
		TCTe.InfCte.InfCTeNorm.DocAnt docAnt = createDocAnt();
		if (docAnt != null) infCTeNorm.setDocAnt(docAnt);

		//Informações do modal
		TCTe.InfCte.InfCTeNorm.InfModal infModal = createInfModal(id);
		if (infModal != null) infCTeNorm.setInfModal(infModal);

		//Dados de cobrança do CT-e
		TCTe.InfCte.InfCTeNorm.Cobr cobr = createCobr(id);
		if (cobr != null) infCTeNorm.setCobr(cobr);

		//Informações do CT-e de substituição
		TCTe.InfCte.InfCTeNorm.InfCteSub infCteSub = createInfCteSub();
		if (infCteSub != null) infCTeNorm.setInfCteSub(infCteSub);

		//Informações do CT-e globalizado
		TCTe.InfCte.InfCTeNorm.InfGlobalizado infGlobalizado = createInfGlobalizado();
		if (infGlobalizado != null) infCTeNorm.setInfGlobalizado(infGlobalizado);

		//Informações relativas ao serviço vinculado a multimodal
		TCTe.InfCte.InfCTeNorm.InfServVinc infServVinc = createInfServVinc(id);
		if (infServVinc != null) infCTeNorm.setInfServVinc(infServVinc);

		return infCTeNorm;
	}

	/**
	 * Present when any of the four cargo columns is non-null, or when InfQuantFactory returns at
	 * least one quantity row for this CTe.
	 */
	private TCTe.InfCte.InfCTeNorm.InfCarga createInfCarga(int id) throws Exception {
		boolean result = false;
		TCTe.InfCte.InfCTeNorm.InfCarga infCarga = new TCTe.InfCte.InfCTeNorm.InfCarga();
		//Valor total da carga
		infCarga.setVCarga(resultSet.getString("CTevCarga"));
		if (!resultSet.wasNull()) result = true;
		//Produto predominante
		infCarga.setProPred(resultSet.getString("CTeproPred"));
		if (!resultSet.wasNull()) result = true;
		//Outras características da carga
		infCarga.setXOutCat(resultSet.getString("CTexOutCat"));
		if (!resultSet.wasNull()) result = true;
		//Valor da carga averbada
		infCarga.setVCargaAverb(resultSet.getString("CTeVCargaAverb"));
		if (!resultSet.wasNull()) result = true;
		//Informações de quantidades da Carga do CT-e
		List<TCTe.InfCte.InfCTeNorm.InfCarga.InfQ> infQs = InfQuantFactory.readFromDb(dataSource, new StringBuilder("CTesCQCTeID=").append(id).toString(), debug);
		if (infQs != null && !infQs.isEmpty()) {
			infCarga.getInfQ().addAll(infQs);
			result = true;
		}
		return result ? infCarga : null;
	}

	/**
	 * Always returned, with an empty InfNFe list when no rows match CTeNFCTeID.
	 */
	private TCTe.InfCte.InfCTeNorm.InfDoc createInfDoc(int id) throws Exception {
		TCTe.InfCte.InfCTeNorm.InfDoc infDoc = new TCTe.InfCte.InfCTeNorm.InfDoc();
		//Informação das NF-e
		List<TCTe.InfCte.InfCTeNorm.InfDoc.InfNFe> infNFes = InfNFesFactory.readFromDb(dataSource, new StringBuilder("CTeNFCTeID=").append(id).toString(), debug);
		if (infNFes != null) infDoc.getInfNFe().addAll(infNFes);
		return infDoc;
	}

	private TCTe.InfCte.InfCTeNorm.DocAnt createDocAnt() {
		boolean result = false;
		TCTe.InfCte.InfCTeNorm.DocAnt docAnt = new TCTe.InfCte.InfCTeNorm.DocAnt();
		return result ? docAnt : null;
	}

	/**
	 * The road-modal data go into the schema's any slot as a DOM Element, and versaoModal is the
	 * literal 3.00.
	 */
	private TCTe.InfCte.InfCTeNorm.InfModal createInfModal(int id) throws Exception {
		TCTe.InfCte.InfCTeNorm.InfModal infModal = new TCTe.InfCte.InfCTeNorm.InfModal();
		infModal.setVersaoModal("3.00");
		Element element = createModal(id);
		infModal.setAny(element);
		return infModal;
	}

	/**
	 * Marshals a Rodo through ObjectFactory.createRodo and Uteis.getJaxbElementASDocument, then
	 * returns the document's root element so it can be embedded in infModal.
	 */
	private Element createModal(int id) throws Exception {
		//modal
		Rodo rodo = new Rodo();
		//RNTRC da ESTA
		rodo.setRNTRC(resultSet.getString("CTeRNTRC"));

		//Informações de Ordens de Coleta associadas
		List<Rodo.Occ> occs = RodoOccsFactory.readFromDb(dataSource, new StringBuilder("CTeOCCCTeID=").append(id).toString(), debug);
		if (occs != null) rodo.getOcc().addAll(occs);

		//infModal
		ObjectFactory f = new ObjectFactory();
		Document doc = Uteis.getJaxbElementASDocument(f.createRodo(rodo));
		return doc.getDocumentElement();
	}

	/**
	 * Present when the invoice exists or at least one duplicate row is found by NFsDCTEID.
	 */
	private TCTe.InfCte.InfCTeNorm.Cobr createCobr(int id) throws Exception {
		boolean result = false;
		TCTe.InfCte.InfCTeNorm.Cobr cobr = new TCTe.InfCte.InfCTeNorm.Cobr();
		//Fatura
		TCTe.InfCte.InfCTeNorm.Cobr.Fat fat = createFat();
		if (fat != null) {
			result = true;
			cobr.setFat(fat);
		}
		//Duplicatas da Fatura
		List<TCTe.InfCte.InfCTeNorm.Cobr.Dup> dups = DupFactory.readFromDb(dataSource, new StringBuilder("NFsDCTEID=").append(id).toString(), debug);
		if (dups != null && !dups.isEmpty()) { result = true;cobr.getDup().addAll(dups); }
		return result ? cobr : null;
	}

	/**
	 * Null unless at least one of the four invoice columns is non-null.
	 */
	private TCTe.InfCte.InfCTeNorm.Cobr.Fat createFat() throws SQLException {
		boolean result = false;
		TCTe.InfCte.InfCTeNorm.Cobr.Fat fat = new TCTe.InfCte.InfCTeNorm.Cobr.Fat();
		//Número da Fatura
		fat.setNFat(resultSet.getString("CTeNFat")); if (!resultSet.wasNull()) result = true;
		//Valor Original da Fatura
		fat.setVOrig(resultSet.getString("CTeFatVOrig")); if (!resultSet.wasNull()) result = true;
		//Valor do Desconto da Fatura
		fat.setVDesc(resultSet.getString("CTeFatVDesc")); if (!resultSet.wasNull()) result = true;
		//Valor Líquido da Fatura
		fat.setVLiq(resultSet.getString("CTeFatVLiq")); if (!resultSet.wasNull()) result = true;
		return result ? fat : null;
	}

	/**
	 * refCteAnu and tomaICMS are alternatives. A non-null CTeRefCteAnu is used and tomaICMS is
	 * never read; otherwise tomaICMS is added when it has data. The group is kept if any of these
	 * or the tomador-change indicator is present.
	 */
	private TCTe.InfCte.InfCTeNorm.InfCteSub createInfCteSub() throws SQLException {
		boolean result = false;
		TCTe.InfCte.InfCTeNorm.InfCteSub infCteSub = new TCTe.InfCte.InfCTeNorm.InfCteSub();
		//Chave de acesso do CT-e a ser substituído
		infCteSub.setChCte(resultSet.getString("CTeChCteSub")); if (!resultSet.wasNull()) result = true;
		String refCteAnu = resultSet.getString("CTeRefCteAnu");
		if (refCteAnu != null) {
			//Chave de acesso do CT-e de Anulação 
			infCteSub.setRefCteAnu(refCteAnu);
			result = true;
		} else {
			TCTe.InfCte.InfCTeNorm.InfCteSub.TomaICMS tomaIcms = createTomaICMS();
			if (tomaIcms != null) {
				result = true;
				infCteSub.setTomaICMS(tomaIcms);
			}
		}

		//Indicador de alteração do tomador
		infCteSub.setIndAlteraToma(resultSet.getString("CTeIndAlteraToma")); if (!resultSet.wasNull()) result = true;
		return result ? infCteSub : null;
	}

	/**
	 * Present when either the referenced NF-e key or the referenced CT-e key is non-null; both may
	 * be set together.
	 */
	private TCTe.InfCte.InfCTeNorm.InfCteSub.TomaICMS createTomaICMS() throws SQLException {
		boolean result = false;
		TCTe.InfCte.InfCTeNorm.InfCteSub.TomaICMS tomaIcms = new TCTe.InfCte.InfCTeNorm.InfCteSub.TomaICMS();
		//Chave da NF-e referenciada
		tomaIcms.setRefNFe(resultSet.getString("CTeRefNFe")); if (!resultSet.wasNull()) result = true;
		//Chave do CT-e referenciado
		tomaIcms.setRefCte(resultSet.getString("CTeRefCte")); if (!resultSet.wasNull()) result = true;
		return result ? tomaIcms : null;
	}

	/**
	 * Present only when the globalized observation column is non-null.
	 */
	private TCTe.InfCte.InfCTeNorm.InfGlobalizado createInfGlobalizado() throws SQLException {
		boolean result = false;
		TCTe.InfCte.InfCTeNorm.InfGlobalizado infGlobalizado = new TCTe.InfCte.InfCTeNorm.InfGlobalizado();
		//Observações do CT-e globalizado
		infGlobalizado.setXObs(resultSet.getString("CTeInfGlobalXObs")); if (!resultSet.wasNull()) result = true;
		return result ? infGlobalizado : null;
	}

	/**
	 * Returns null when no multimodal rows exist, so the group appears only with at least one
	 * entry.
	 */
	private TCTe.InfCte.InfCTeNorm.InfServVinc createInfServVinc(int id) throws Exception {
		List<TCTe.InfCte.InfCTeNorm.InfServVinc.InfCTeMultimodal> infCTeMultimodal = InfCTeMultimodalsFactory.readFromDb(dataSource, new StringBuilder("CTesMMCTeID=").append(id).toString(), debug);
		if (infCTeMultimodal == null || infCTeMultimodal.isEmpty()) return null;
		TCTe.InfCte.InfCTeNorm.InfServVinc infServVinc = new TCTe.InfCte.InfCTeNorm.InfServVinc();
		infServVinc.getInfCTeMultimodal().addAll(infCTeMultimodal);
		return infServVinc;
	}

	/**
	 * Present only when the original CT-e key column is non-null.
	 */
	private TCTe.InfCte.InfCteComp createInfCteComp() throws SQLException {
		boolean result = false;
		TCTe.InfCte.InfCteComp infCteComp = new TCTe.InfCte.InfCteComp();
		//Chave de acesso do CT-e original conforme consta no próprio CT-e original.
		infCteComp.setChCTe(resultSet.getString("CTeCompChCTe")); if (!resultSet.wasNull()) result = true;
		return result ? infCteComp : null;
	}

	/**
	 * Present when the key or the emission date is non-null. The second wasNull refers to
	 * CTeAnuDEmi, because getDate is the last column read before that check.
	 */
	private TCTe.InfCte.InfCteAnu createInfCteAnu() throws SQLException {
		boolean result = false;
		TCTe.InfCte.InfCteAnu infCteAnu = new TCTe.InfCte.InfCteAnu();
		//Chave de acesso do CT_e a ser anulado
		infCteAnu.setChCte(resultSet.getString("CTeAnuChCTe")); if (!resultSet.wasNull()) result = true;
		infCteAnu.setDEmi(Uteis.dateFormate(resultSet.getDate("CTeAnuDEmi"), "yyyy-MM-dd")); if (!resultSet.wasNull()) result = true;
		return result ? infCteAnu : null;
	}

	/**
	 * Uses fixed literal values that depend neither on the row nor on the manager.
	 */
	private TRespTec createInfRespTec() throws SQLException {
		TRespTec infRespTec = new TRespTec();
		infRespTec.setCNPJ("00000000000000");
		infRespTec.setXContato("Contato");
		infRespTec.setEmail("contato@empresa.example");
		infRespTec.setFone("0000000000");
		return infRespTec;
	}

	/**
	 * Builds a separate Chave from infCte, which already holds Id and cDV. The text is the URL,
	 * then "chCTe=", the key, "&tpAmb=" and the environment; with tpAmb 2 it ends in "&tpAmb=2".
	 */
	private TCTe.InfCTeSupl createInfCTeSupl(TCTe.InfCte infCte) throws Exception {
		TCTe.InfCTeSupl infCTeSupl = new TCTe.InfCTeSupl();
		String url = Servico.CTE_RECEPCAO.getUrlConsultaQRCode(autorizador, TipoDocumento.CTE);
		Chave chave = new Chave(infCte);
		// The URL from getUrlConsultaQRCode is concatenated as given, with no separator added
		// before chCTe.
		String qrCode = new StringBuilder().append(url).append("chCTe=").append(chave.getChave()).append("&tpAmb=").append(infCte.getIde().getTpAmb()).toString();
		infCTeSupl.setQrCodCTe(qrCode);
		return infCTeSupl;
	}
}
