package com.quadelor.factory;

import br.inf.portalfiscal.nfe.TEnderEmi;
import br.inf.portalfiscal.nfe.TEndereco;
import br.inf.portalfiscal.nfe.TInfRespTec;
import br.inf.portalfiscal.nfe.TLocal;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TUf;
import br.inf.portalfiscal.nfe.TUfEmi;
import br.inf.portalfiscal.nfe.TVeiculo;

import com.quadelor.database.DataSource;
import com.quadelor.dfe.Chave;
import com.quadelor.dfe.DFeResult;
import com.quadelor.dfe.DFeStatus;
import com.quadelor.dfe.Lote;
import com.quadelor.dfe.Manager;
import com.quadelor.dfe.Servico;
import com.quadelor.dfe.TipoEmissao;
import com.quadelor.uteis.Uteis;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the NF-e (TNFe) objects from rows of pkgnfe_NFs. The create* methods all read the current
 * row of the shared resultSet, so they are only meaningful while that cursor sits on the row being
 * built.
 */
public class NFeFactory {

	/**
	 * The {{condicao}} placeholder is replaced verbatim with a SQL condition, so the whole
	 * condition, parentheses included, must be valid after WHERE.
	 */
	final static String query = "SELECT * FROM pkgnfe_NFs WHERE {{condicao}};";
	final static String priKeyName = "NF_ID";
	final static String foreignKeyName = null;
	final ResultSet resultSet;
	final DataSource dataSource;
	final boolean isProducao;
	final String autorizador;
	final boolean debug;
	
  /**
   * This form leaves resultSet null, so the create* methods cannot be used on an instance built
   * this way.
   */
  public NFeFactory(DataSource dataSource, boolean isProducao, String autorizador, boolean debug) {
  	this.resultSet = null;
  	this.dataSource = dataSource;
  	this.isProducao = isProducao;
  	this.autorizador = autorizador;
  	this.debug = debug;
	}
  public NFeFactory(ResultSet resultSet, DataSource dataSource, boolean isProducao, String autorizador, boolean debug) {
  	this.resultSet = resultSet;
  	this.dataSource = dataSource;
  	this.isProducao = isProducao;
  	this.autorizador = autorizador;
  	this.debug = debug;
	}


  /**
   * Leia os registros da tabela NFes correspondentes ao lote passado 
   * @param lote Lote que especifica quais as NFes que serão retornadas
   * @return Lista das Notas Fiscais contidas no Lote
   * @throws Exception
   */
  public static TreeMap<Integer, DFeResult> readNFesFromDb(Manager manager, Lote lote) throws Exception {
  	// Selects the notes through LotesItems. For example, loteId 7 yields "NF_ID IN(SELECT X.LtiNFID
  	// FROM LotesItems X WHERE X.LtiLOTEID = 7)".
  	String condicao = new StringBuilder("NF_ID IN(")
  			.append("SELECT X.LtiNFID FROM LotesItems X WHERE X.LtiLOTEID = ").append(lote.loteId)
  			.append(")").toString();
    return readNFesFromDb(manager, condicao);
  }
  /**
   * Leia os registros da tabela NFes correspondentes à condição passada 
   * @param condicao Condição SQL para a seleção de quais NFes serão lidas
   * @return Lista das Notas Fiscais contidas no conjunto
   * @throws Exception
   */
  public static TreeMap<Integer, DFeResult> readNFesFromDb(Manager manager, String condicao) throws Exception {
    // The TreeMap keys results by NF_ID, so they come back in ascending id order. A repeated id
    // would replace the earlier entry.
    TreeMap<Integer, DFeResult> nfeById = new TreeMap<Integer, DFeResult>();
    String query2 = query.replace("{{condicao}}", condicao);
    ResultSet resultSet = null;
    DataSource dataSource = manager.dataSource;
    boolean debug = manager.debugReadFromDb;
    try {
      resultSet = dataSource.readFromDb(query2);
      // One factory shares the result set, and each call below reads whatever row the cursor is
      // on. The TNFe must therefore be built before the next call to next().
      NFeFactory factory = new NFeFactory(resultSet, dataSource, manager.isProducao, manager.autorizador, debug);
      while (resultSet.next()) {
        int id = resultSet.getInt(priKeyName);
        if(debug)System.out.println(new StringBuilder("*** Lendo o registro ").append(id).append("da tabela NFes!").toString());
        TNFe nfe = factory.createTNFeFromRst(id);
        DFeResult dfeResult = new DFeResult(id, nfe);
        String dfeStatusCod = resultSet.getString("STATUS");
        // Only a one-character STATUS is mapped. A null value or any other length leaves dfeStatus
        // at its default.
        if(dfeStatusCod != null && dfeStatusCod.length()==1)
        	dfeResult.dfeStatus = DFeStatus.getDFeStatus(dfeStatusCod.charAt(0));
        dfeResult.nProt = resultSet.getString("nProt");
        dfeResult.dhRecbto = resultSet.getTimestamp("dhRecbto");
        // getObject with Integer.class keeps a SQL NULL as null instead of turning it into 0.
        dfeResult.cStat = resultSet.getObject("cStat", Integer.class);
        
        nfeById.put(id, dfeResult);
      }
    } catch (SQLException sqlException){ 
    	throw sqlException;
    } finally {
      // Closes the result set on success and on failure alike, since the factory never closes it
      // itself.
      if (resultSet != null){ resultSet.close(); }
    }
    return nfeById;
  }


  /**
   * Crie um objeto de um tipo TNFe a partir do resultset passado e do seu Id na tabela
   * @param id Id da NFe
   * @return TNFe -> Objeto gerado
   * @throws SQLException
   * @throws Exception
   */
   public TNFe createTNFeFromRst(int id) throws SQLException, Exception {
  	TNFe nfe = new TNFe();
  	TNFe.InfNFe infNFe = createInfNFe(id);
  	// A null infNFe yields a null TNFe rather than a half-filled one.
  	if(infNFe==null)return null;
  	nfe.setInfNFe(infNFe);
  	
  	// infNFeSupl is attached only when qrCode or urlChave is present in the row.
  	TNFe.InfNFeSupl infNFeSupl = createInfNFeSupl();
  	if(infNFeSupl != null)
  		nfe.setInfNFeSupl(infNFeSupl);
  	
  	return nfe;
	}
  /**
   * Popule o objeto InfNFe a partir da consulta do banco de dados
   */
	public TNFe.InfNFe createInfNFe(int id) throws SQLException, Exception {
  	TNFe.InfNFe infNFe = new TNFe.InfNFe();
    //*Versão do Leiaute
  	infNFe.setVersao(Servico.AUTORIZACAO.getVersao());
    //Identificação
  	TNFe.InfNFe.Ide ide = createIde(id);
  	infNFe.setIde(ide);
    //Identificação do Emitente
  	TNFe.InfNFe.Emit emit = createEmit();
  	infNFe.setEmit(emit);
    //Identificação do Destinatário
  	TNFe.InfNFe.Dest dest = createDest();
  	infNFe.setDest(dest);
  	//Identificação do Local de Retirada
  	TLocal retirada = createRetirada();
  	infNFe.setRetirada(retirada);
  	//Identificação do Local de Entrega
  	TLocal entrega = createEntrega();
  	infNFe.setEntrega(entrega);
  	//Pessoas autorizadas para o download do XML da NF-e
		List<TNFe.InfNFe.AutXML> autXMLs = AutXMLFactory.readAutXMLsFromDb(dataSource, new StringBuilder("NFID=").append(id).toString(), debug);
		if(autXMLs!=null && !autXMLs.isEmpty())
			infNFe.getAutXML().addAll(autXMLs);
		
    //Detalhamento de Produtos e Serviços
		List<TNFe.InfNFe.Det> dets = DetFactory.readDetsFromDb(infNFe, dataSource, new StringBuilder("NFID=").append(id).toString(), debug);
		// dets is added without a null check, so DetFactory has to return a list, even an empty
		// one.
		infNFe.getDet().addAll(dets);
    //Totais
  	TNFe.InfNFe.Total total = createTotal();
  	infNFe.setTotal(total);
    //Informações do Transporte
  	TNFe.InfNFe.Transp transp = createTransp(id);
  	infNFe.setTransp(transp);
    //Cobrança
  	TNFe.InfNFe.Cobr cobr = createCobr(id);
  	infNFe.setCobr(cobr);
    //Informações de Pagamento
  	TNFe.InfNFe.Pag pag = createPag(id);
  	infNFe.setPag(pag);
    //Informação do Intermediador da Transação (agenciador, plataforma de delivery, marketplace e similar)
  	TNFe.InfNFe.InfIntermed infIntermed = createInfIntermed();
  	infNFe.setInfIntermed(infIntermed);
    //Informações Adicionais da Nota Fiscal
  	TNFe.InfNFe.InfAdic infAdic = createInfAdic(id);
  	infNFe.setInfAdic(infAdic);
    //Informações de Comércio Exterior
  	TNFe.InfNFe.Exporta exporta = createExporta();
  	infNFe.setExporta(exporta);
    //Informações de Compras
  	TNFe.InfNFe.Compra compra = createCompra();
  	infNFe.setCompra(compra);
    //Informações dos itens do EAN relativas ao setor sucroalcooleiro
  	TNFe.InfNFe.Cana cana = createCana(id);
  	infNFe.setCana(cana);
    //Informações do responsável técnico pela emissão do DF-e
  	TInfRespTec infRespTec = createInfRespTec();
  	infNFe.setInfRespTec(infRespTec);

  	// The key is computed from the fields already set on infNFe, so this step must stay after
  	// every group above is filled in. Moving it earlier would hash incomplete data.
  	Chave chave = new Chave(infNFe);
  	// The Id attribute is "NFe" followed by the key digits.
  	infNFe.setId(new StringBuilder("NFe").append(chave.getChave()).toString());
  	// The check digit goes back into ide so that the ide fields match the key used in Id.
  	ide.setCDV(chave.getCDv());
  	
  	return infNFe;
	}
  
	public TNFe.InfNFeSupl createInfNFeSupl() throws SQLException {
  	boolean result = false; 
  	TNFe.InfNFeSupl infNFeSupl = new TNFe.InfNFeSupl();
  	infNFeSupl.setQrCode(resultSet.getString("qrCode"));
  	// wasNull() refers to the column read just before it, so each check must follow its own
  	// getString with no other read in between.
  	if(!resultSet.wasNull())result = true;
  	infNFeSupl.setUrlChave(resultSet.getString("urlChave"));
  	if(!resultSet.wasNull())result = true;
  	
  	// Returns null when both columns are SQL NULL, so that the optional group is left out.
  	return result?infNFeSupl:null;
	}


	/**
	 * Identificação da NF-e
	 * @throws Exception
	 * @throws SQLException
	 */
	public TNFe.InfNFe.Ide createIde(int id) throws SQLException, Exception {
		TNFe.InfNFe.Ide ide = new TNFe.InfNFe.Ide();
		//*Código do estado do senvido da NF-e
		ide.setCUF(Servico.AUTORIZACAO.getCodigoUF(autorizador));
		//*Código numérico que compõe a chave de acesso
		ide.setCNF(Uteis.texto2NFe(new StringBuilder("00000000").append(resultSet.getString("nf_id")).toString(), 8, Uteis.TipoTruncaFrase.ESQUERDA));
		//*Natureza da operação
		ide.setNatOp(resultSet.getString("natOp"));
		//*Código do Modelo de Documento Fiscal
		ide.setMod(resultSet.getString("mod_doc"));
		//*Série do Documento Fiscal
		ide.setSerie(resultSet.getString("serie"));
		//*Número do Documento Fiscal
		ide.setNNF(resultSet.getString("nnf"));
		//No caso da NFC-e: informar dhEmi com data e hora de emissão a ser
		//informada no DANFE NFC-e.
		//*Data e hora de emissão do Documento Fiscal
		String dhEmi = Uteis.dateFormate(resultSet.getTimestamp("dhEmi"),"yyyy-MM-dd'T'HH:mm:ssXXX");
		// A null date leaves dhEmi unset instead of setting a null string.
		if(dhEmi != null)
			ide.setDhEmi(dhEmi);
		//Data e hora de Saída ou da Entrada da Mercadoria/Produto
		String dhSaiEnt = Uteis.dateFormate(resultSet.getTimestamp("dhSaiEnt"),"yyyy-MM-dd'T'HH:mm:ssXXX");
		if(dhSaiEnt != null)
			ide.setDhSaiEnt(dhSaiEnt);
		//*Tipo de Operação:
		//0-entrada;
		//1-saída
		ide.setTpNF(resultSet.getString("tpNF"));
		//*Identificador de local de destino da operação:
		//1=Operação interna;
		//2=Operação interestadual;
		//3=Operação com exterior.
		ide.setIdDest(resultSet.getString("idDest"));
		//*Código do Município de Ocorrência do Fato Gerador.
		ide.setCMunFG(resultSet.getString("cMunFG"));
		//*Formato de Impressão do DANFE:
		//0=Sem geração de DANFE;
		//1=DANFE normal, Retrato;
		//2=DANFE normal, Paisagem;
		//3=DANFE Simplificado;
		//4=DANFE NFC-e;
		//5=DANFE NFC-e em mensagem eletrônica (o envio de mensagem
		//eletrônica pode ser feita de forma simultânea com a impressão do DANFE;
		//usar o tpImp=5 quando esta for a única forma de disponibilização do DANFE).
		ide.setTpImp(resultSet.getString("tpImp"));
		//*Forma de emissão da NF-e 
		//1=Normal – emissão normal;
		//2=Contingência FS-IA, com impressão do DANFE em formulário de
		//segurança;
		//3=Contingência SCAN(Sistema de Contingência do Ambiente Nacional)
		//4=Contingência DPEC(Declaração Prévia da Emissão em Contingência)
		//5=Contingência FS-DA, com impressão do DANFE em formulário de
		//segurança;
		//	6=Contingência SVC-AN (SEFAZ Virtual de Contingência do AN)
		//7=Contingência SVC-RS (SEFAZ Virtual de Contingência do RS)
		//9=Contingência off-line da NFC-e (as demais opções de contingência são
		//válidas também para a NFC-e)
		//Nota: Para a NFC-e somente estão disponíveis e são válidas as opções de
		//contingência 5 e 9.
		ide.setTpEmis(resultSet.getString("tpEmis"));
		//*Ambiente
		//Identificação do Ambiente:
		//1-Produção
		//2-Homologação
		String tpAmb = isProducao?"1":"2";
		ide.setTpAmb(tpAmb);
		//*Finalidade da emissão da NF-e
		//1=NF-e normal;
		//2=NF-e complementar;
		//3=NF-e de ajuste;
		//4=Devolução de mercadoria. 
		ide.setFinNFe(resultSet.getString("finNFe"));
		//* Indica operação com Consumidor final 
		//	0=Normal;
		//1=Consumidor final;
		ide.setIndFinal(resultSet.getString("indFinal"));

		//*Indicador de presença do comprador no estabelecimento comercial
		//no momento da operação:
		//0=Não se aplica (por exemplo, Nota Fiscal complementar ou de ajuste);
		//1=Operação presencial;
		//2=Operação não presencial, pela Internet;
		//3=Operação não presencial, Teleatendimento;
		//4=NFC-e em operação com entrega a domicílio;
		//9=Operação não presencial, outros.
		ide.setIndPres(resultSet.getString("indPres"));
		
		// indIntermed is copied as stored. The intermediary group itself is filled in separately
		// by createInfIntermed.
		ide.setIndIntermed(resultSet.getString("indIntermed"));
		
		//*Processo de emissão da NF-e 
		//0=emissão de NF-e com aplicativo do contribuinte;
		//1=emissão de NF-e avulsa pelo Fisco;
		//2=emissão de NF-e avulsa, pelo contribuinte com seu certificado digital,
		//através do site do Fisco;
		//3=emissão NF-e pelo contribuinte com aplicativo fornecido pelo Fisco. 
		ide.setProcEmi("0");
		//*Versão do processo de emissão
		ide.setVerProc("V1.0");
		
	  //Formato de data e hora de geração da Contingência: 
	  //AAAA-MM-DDTHH:MM:SSTZD (UTC)
	  //Para todas as situações de uso de contingência, exceto para a situação
	  //definida abaixo, informar a data e hora da entrada em contingência do
	  //modo de operação em contingência.
	  //Para o caso da NFC-e ao gerar a NFC-e em contingência off-line
	  //(tpEmis=9), informar a data e hora de emissão da NFC-e.
	  TipoEmissao tpEmissao = TipoEmissao.get(ide.getTpEmis());
	  // dhCont and xJust are read only for the contingency types. Normal emission leaves both
	  // unset, even when the row has values.
	  switch(tpEmissao) {
	  case Contingencia_FS:
	  case Contingencia_SCAN:
	  case Contingencia_DPEC:
	  case Contingencia_FS_DA:
	  case Contingência_SVC_AN:
	  case Contingência_SVC_RS:
	  case Contingência_NFCe:
	  	ide.setDhCont(resultSet.getString("dhCont"));
	    //*Justificativa da entrada em contingência
	  	ide.setXJust(resultSet.getString("xJust"));
	  	break;
	  	
	  default: 
	      break;
	  }

	  // nfRefs is added without a null check, so the factory must return a list.
	  List<TNFe.InfNFe.Ide.NFref> nfRefs = NFRefsFactory.readNFrefsFromDb(dataSource, new StringBuilder("NFID=").append(id).toString(), debug);
	  ide.getNFref().addAll(nfRefs);

		return ide;
	}
	
  
  /**
   * Identificação do Emitente
   * @return Objeto de tipo Emit
   * @throws SQLException
   */
  public TNFe.InfNFe.Emit createEmit() throws SQLException {
  	TNFe.InfNFe.Emit emit = new TNFe.InfNFe.Emit();
    //CPFCNPJ_Id é um CNPJ do emitente?
  	String nrDoc = resultSet.getString("emit_cnpj_cpf");
  	if (nrDoc != null) {
  		if( nrDoc.length()==14)
  			emit.setCNPJ(nrDoc);//CNPJ
  		else if(nrDoc.length()==11)
  			emit.setCPF(nrDoc);//CPF
  	}
  	//Razão Social ou Nome do Emitente
  	emit.setXNome(resultSet.getString("emit_xNome"));
  	//Nome Fantasia
    emit.setXFant(resultSet.getString("emit_xFant"));
    //Endereço do Emitente
  	TEnderEmi endereco = createEnderEmi();
  	emit.setEnderEmit(endereco);
    //Inscrição Estadual (Obrigatório nas operações com contribuintes do ICMS)
  	emit.setIE(resultSet.getString("emit_ie"));
    //IE do Substituto Tributário
  	emit.setIEST(resultSet.getString("emit_iest"));
  	//Inscrição Municipal
  	emit.setIM(resultSet.getString("emit_im"));
    //CNAE Fiscal
  	emit.setCNAE(resultSet.getString("emit_cnae"));
  	//Código de Regime Tributário
  	emit.setCRT(resultSet.getString("emit_crt"));
  	return emit;
	}
  /**
   * Endereço Emitente
   * @throws SQLException
   */
  public TEnderEmi createEnderEmi() throws SQLException {
  	TEnderEmi endereco = new TEnderEmi();
  	//Logradouro
  	endereco.setXLgr(resultSet.getString("emit_xLgr"));
  	//Número
  	endereco.setNro(resultSet.getString("emit_nro"));
  	//Complemento
  	endereco.setXCpl(resultSet.getString("emit_xCpl"));
  	//Bairro
  	endereco.setXBairro(resultSet.getString("emit_xBairro"));
  	//Código do Município (Tabela do IBGE, informar 9999999 para operações com o exterior.)
  	endereco.setCMun(resultSet.getString("emit_cMun"));
  	//Nome do município (Informar EXTERIOR para operações com o exterior.)
  	endereco.setXMun(resultSet.getString("emit_xMun"));
  	//Sigla da UF (Informar EX para operações com o exterior)
  	TUfEmi uf = Uteis.getEnumValue(TUfEmi.class, resultSet.getString("emit_uf"));
  	endereco.setUF(uf);
  	//CEP (Informar os zeros não significativos)
  	endereco.setCEP(resultSet.getString("emit_cep"));
  	//Código do País
  	endereco.setCPais(resultSet.getString("emit_cPais"));
  	//Nome do País
  	endereco.setXPais(resultSet.getString("emit_xPais"));
  	//Telefone
  	endereco.setFone(resultSet.getString("emit_fone"));

  	return endereco;
	}
  /**
   * Avulsa
   * Emitente avulso, pessoa física ou jurídica que realiza operações de saídas com mercadorias ou servi‐
   * ços e não possui inscrição nos cadastros de contribuintes estadual e municipal:
   * Infos:
       Dados do Fisco emitente
        CNPJ
        xOrgao do Org. Expedidor
        Matr. Agente Fiscal
        xAgente Nome do Agente Fiscal
        fone
        UF
        Data
   * @throws SQLException 
   */
  public TNFe.InfNFe.Avulsa createAvulsa() throws SQLException {
  	TNFe.InfNFe.Avulsa avulsa = new TNFe.InfNFe.Avulsa();
  	
  	return avulsa;
  }
  
  /**
   * Identificação do Destinatário
   * @throws SQLException
   */
  public TNFe.InfNFe.Dest createDest() throws SQLException {
  	TNFe.InfNFe.Dest dest = new TNFe.InfNFe.Dest();
  	//Nome / Razão Social
  	String xNome = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
  	if(isProducao) {
  		xNome = resultSet.getString("dest_xNome");
  	}
  	dest.setXNome(xNome);
  	//Endereçco
  	dest.setEnderDest(createEnderecoDest());
  	//Posição quanto ao IE do di(3 opções - números)
  	/*
  	 * 1 - Contribuinte ICMS (informar a IE do destinatário);
  	 * 2 - Contribuinte isento de Inscrição no cadastro de Contribuintes do ICMS;
  	 * 9 - Não Contribuinte, que pode ou não possuir Inscrição Estadual no Cadastro de Contribuintes do ICMS.
  	 * Nota 1: No caso de NFC-e informar indIEDest=9 e não informar a tag IE do destinatário;
  	 * Nota 2: No caso de operação com o Exterior informar indIEDest=9 e não informar a tag IE do destinatário;
  	 * Nota 3: No caso de Contribuinte Isento de Inscrição (indIEDest=2), não informar a tag IE do destinatário.
  	 */
  	dest.setIndIEDest(resultSet.getString("dest_indIEDest"));
  	//Inscrição Estadual
  	dest.setIE(resultSet.getString("dest_ie"));
  	//	Inscrição SUFRAMA
  	dest.setISUF(resultSet.getString("dest_isuf"));
  	//	Inscrição Municipal
  	dest.setIM(resultSet.getString("dest_im"));
  	//E-mail do Destinatário
  	dest.setEmail(resultSet.getString("dest_email"));
  	
  	//CPF/ CNPJ do Destinatário
  	String doc = resultSet.getString("dest_cnpj_cpf_id");
  	// A recipient counts as foreign only when its UF is EX.
  	boolean extrangeiro = false;
  	if(dest.getEnderDest()!=null) {
  		TUf uf = dest.getEnderDest().getUF();
  		extrangeiro = uf!=null && uf.compareTo(TUf.EX)==0;
  	}
  	if(doc!=null) {
			// For a foreign recipient the document goes to idEstrangeiro whatever its length.
			// Otherwise the 14-character and 11-character rule applies, and any other length sets
			// nothing.
			if(extrangeiro) {//No caso de documento estrangeiro: 
				//Informar o número do passaporte, do RNE ou outro documento legal
				dest.setIdEstrangeiro(doc);
			} else {
				if( doc.length()==14)//CNPJ
					dest.setCNPJ(doc);
				else if(doc.length()==11)//CPF
					dest.setCPF(doc);
			}
  	}  	
  	
  	return dest;
	}
  /**
   * Endereço Destinatário
   * @throws SQLException
   */
  public TEndereco createEnderecoDest() throws SQLException {
  	TEndereco endereco = new TEndereco();
  	//Logradouro
  	endereco.setXLgr(resultSet.getString("dest_xLgr"));
  	//Número
  	endereco.setNro(resultSet.getString("dest_nro"));
  	//Complemento
  	endereco.setXCpl(resultSet.getString("dest_xCpl"));
  	//Bairro
  	endereco.setXBairro(resultSet.getString("dest_xBairro"));
  	//Código do Município (Tabela do IBGE, informar 9999999 para operações com o exterior.)
  	endereco.setCMun(resultSet.getString("dest_cMun"));
  	//Nome do município (Informar EXTERIOR para operações com o exterior.)
  	endereco.setXMun(resultSet.getString("dest_xMun"));
  	//Sigla da UF (Informar EX para operações com o exterior)
  	TUf uf = Uteis.getEnumValue(TUf.class, resultSet.getString("dest_uf"));
  	endereco.setUF(uf);
  	//CEP (Informar os zeros não significativos)
  	endereco.setCEP(resultSet.getString("dest_cep"));
  	//Código do País
  	endereco.setCPais(resultSet.getString("dest_cPais"));
  	//Nome do País
  	endereco.setXPais(resultSet.getString("dest_xPais"));
  	//Telefone
  	endereco.setFone(resultSet.getString("dest_fone"));
  	return endereco;
	}

  /**
   * Identificação do Local de Retirada
   * @throws SQLException
   */
  public TLocal createRetirada() throws SQLException {
  	// Local de retirada returns null when every column it reads is SQL NULL, so the group is
  	// omitted from the XML.
  	boolean result = false;
  	TLocal retirada = new TLocal();
  	//CPF/ CNPJ
  	String doc = resultSet.getString("retirada_cnpj"); if(!resultSet.wasNull())result = true;
  	if(doc != null) {
  		if( doc.length()==14)//CNPJ
  			retirada.setCNPJ(doc);
  		else if(doc.length()==11)//CPF
  			retirada.setCPF(doc);
  	}
  	//Nome / Razão Social
  	retirada.setXNome(resultSet.getString("retirada_xNome"));if(!resultSet.wasNull())result = true;
  	//Logradouro
  	retirada.setXLgr(resultSet.getString("retirada_xLgr"));if(!resultSet.wasNull())result = true;
  	//Número
  	retirada.setNro(resultSet.getString("retirada_nro"));if(!resultSet.wasNull())result = true;
  	//Complemento
  	retirada.setXCpl(resultSet.getString("retirada_xCpl"));if(!resultSet.wasNull())result = true;
  	//Bairro
  	retirada.setXBairro(resultSet.getString("retirada_xBairro"));if(!resultSet.wasNull())result = true; 
  	//Código do Município (Tabela do IBGE, informar 9999999 para operações com o exterior.)
  	retirada.setCMun(resultSet.getString("retirada_cMun"));if(!resultSet.wasNull())result = true;
  	//Nome do município (Informar EXTERIOR para operações com o exterior.)
  	retirada.setXMun(resultSet.getString("retirada_xMun"));if(!resultSet.wasNull())result = true;
  	//Sigla da UF (Informar EX para operações com o exterior)
  	TUf uf = Uteis.getEnumValue(TUf.class, resultSet.getString("retirada_uf"));if(!resultSet.wasNull())result = true;
  	retirada.setUF(uf);
  	//CEP (Informar os zeros não significativos)
  	retirada.setCEP(resultSet.getString("retirada_cep"));if(!resultSet.wasNull())result = true;
  	//Código do País
  	retirada.setCPais(resultSet.getString("retirada_cPais"));if(!resultSet.wasNull())result = true;
  	//Nome do País
  	retirada.setXPais(resultSet.getString("retirada_xPais"));if(!resultSet.wasNull())result = true;
  	//Telefone
  	retirada.setFone(resultSet.getString("retirada_fone"));if(!resultSet.wasNull())result = true;
  	//E-mail
  	retirada.setEmail(resultSet.getString("retirada_email"));if(!resultSet.wasNull())result = true;
  	//Inscrição Estadual
  	retirada.setIE(resultSet.getString("retirada_ie"));if(!resultSet.wasNull())result = true;
  	return result?retirada:null;
	}
  /**
   * Identificação do Local de Entrega
   * @throws SQLException
   */
  public TLocal createEntrega() throws SQLException {
  	// Local de entrega follows the same rule: it returns null when every column it reads is SQL
  	// NULL.
  	boolean result = false;
  	TLocal entrega = new TLocal();
  	//CPF/ CNPJ
  	String doc = resultSet.getString("entrega_cnpj"); if(!resultSet.wasNull())result = true;
  	if(doc != null) {
  		if( doc.length()==14)//CNPJ
  			entrega.setCNPJ(doc);
  		else if(doc.length()==11)//CPF
  			entrega.setCPF(doc);
  	}
  	//Nome / Razão Social
  	entrega.setXNome(resultSet.getString("entrega_xNome"));if(!resultSet.wasNull())result = true;
  	//Logradouro
  	entrega.setXLgr(resultSet.getString("entrega_xLgr"));if(!resultSet.wasNull())result = true;
  	//Número
  	entrega.setNro(resultSet.getString("entrega_nro"));if(!resultSet.wasNull())result = true;
  	//Complemento
  	entrega.setXCpl(resultSet.getString("entrega_xCpl"));if(!resultSet.wasNull())result = true;
  	//Bairro
  	entrega.setXBairro(resultSet.getString("entrega_xBairro"));if(!resultSet.wasNull())result = true; 
  	//Código do Município (Tabela do IBGE, informar 9999999 para operações com o exterior.)
  	entrega.setCMun(resultSet.getString("entrega_cMun"));if(!resultSet.wasNull())result = true;
  	//Nome do município (Informar EXTERIOR para operações com o exterior.)
  	entrega.setXMun(resultSet.getString("entrega_xMun"));if(!resultSet.wasNull())result = true;
  	//Sigla da UF (Informar EX para operações com o exterior)
  	TUf uf = Uteis.getEnumValue(TUf.class, resultSet.getString("entrega_uf"));if(!resultSet.wasNull())result = true;
  	entrega.setUF(uf);
  	//CEP (Informar os zeros não significativos)
  	entrega.setCEP(resultSet.getString("entrega_cep"));if(!resultSet.wasNull())result = true;
  	//Código do País
  	entrega.setCPais(resultSet.getString("entrega_cPais"));if(!resultSet.wasNull())result = true;
  	//Nome do País
  	entrega.setXPais(resultSet.getString("entrega_xPais"));if(!resultSet.wasNull())result = true;
  	//Telefone
  	entrega.setFone(resultSet.getString("entrega_fone"));if(!resultSet.wasNull())result = true;
  	//E-mail
  	entrega.setEmail(resultSet.getString("entrega_email"));if(!resultSet.wasNull())result = true;
  	//Inscrição Estadual
  	entrega.setIE(resultSet.getString("entrega_ie"));if(!resultSet.wasNull())result = true;
  	return result?entrega:null;
	}
  
  
  /**
   * Totais
   * @throws SQLException
   */
  public TNFe.InfNFe.Total createTotal() throws SQLException {
  	// Each subgroup (ICMSTot, ISSQNtot, RetTrib) is attached only if at least one of its own
  	// columns is non-null. total is null only when all three are empty.
  	boolean result = false; boolean resultIcms = false; boolean resultIssqn = false; boolean resultTrib = false;
  	TNFe.InfNFe.Total total = new TNFe.InfNFe.Total();

  	//Totais relativos ao ICMS
  	TNFe.InfNFe.Total.ICMSTot icmsTot = new TNFe.InfNFe.Total.ICMSTot();
  	//Base de Cálculo do ICMS
  	icmsTot.setVBC(resultSet.getString("icms_vBC"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor Total do ICMS
  	icmsTot.setVICMS(resultSet.getString("icms_vICMS"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor Total do ICMS desonerado
  	icmsTot.setVICMSDeson(resultSet.getString("icms_vICMSDeson"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor Total do ICMS relativo Fundo de Combate à Pobreza (FCP) da UF de destino
  	icmsTot.setVFCPUFDest(resultSet.getString("icms_vFCPUFDest"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor Total do ICMS Interestadual para a UF de destino
  	icmsTot.setVICMSUFDest(resultSet.getString("icms_vICMSUFDest"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor Total do ICMS Interestadual para a UF do Remetente
  	icmsTot.setVICMSUFRemet(resultSet.getString("icms_vICMSUFRemet"));if(!resultSet.wasNull()) resultIcms = true;

  	//Valor Total do FCP (Fundo de Combate à Pobreza)
  	icmsTot.setVFCP(resultSet.getString("icms_vFCP"));if(!resultSet.wasNull()) resultIcms = true;
  	//Base de Cálculo do ICMS Substituição Tributária
  	icmsTot.setVBCST(resultSet.getString("icms_vBCST"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor Total do ICMS Substituição Tributária
  	icmsTot.setVST(resultSet.getString("icms_vST"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor Total do FCPST (Fundo de Combate à Pobreza)
  	icmsTot.setVFCPST(resultSet.getString("vFCPST"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor Total do FCP (Fundo de Combate à Pobreza) retido por Substituição Tributária
  	icmsTot.setVFCPSTRet(resultSet.getString("vFCPSTRet"));if(!resultSet.wasNull()) resultIcms = true;

  	//Valor Total dos produtos e serviços
  	icmsTot.setVProd(resultSet.getString("vProd"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor Total do Frete
  	icmsTot.setVFrete(resultSet.getString("vFrete"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor Total do Seguro
  	icmsTot.setVSeg(resultSet.getString("vSeg"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor Total do Desconto
  	icmsTot.setVDesc(resultSet.getString("vDesc"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor Total do II
  	icmsTot.setVII(resultSet.getString("vII"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor Total do IPI
  	icmsTot.setVIPI(resultSet.getString("vIPI"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor total do IPI devolvido
  	icmsTot.setVIPIDevol(resultSet.getString("vIPIDevol"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor do PIS
  	icmsTot.setVPIS(resultSet.getString("vPIS"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor do COFINS
  	icmsTot.setVCOFINS(resultSet.getString("vCOFINS"));if(!resultSet.wasNull()) resultIcms = true;
  	//Outras Despesas acessórias
  	icmsTot.setVOutro(resultSet.getString("vOutro"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor Total do Documento Fiscal
  	icmsTot.setVNF(resultSet.getString("vNF"));if(!resultSet.wasNull()) resultIcms = true;
  	//Valor Aproximado total de tributos federais, estaduais e municipais.
  	icmsTot.setVTotTrib(resultSet.getString("vTotTrib"));if(!resultSet.wasNull()) resultIcms = true;
  	// A single non-null column, even a zero, is enough to emit the whole ICMSTot group.
  	if(resultIcms) {
  		result = true;
  		total.setICMSTot(icmsTot);
  	}
  	

  	//Totais relativos ao ISSQN (informar somente para ISSQN)
  	TNFe.InfNFe.Total.ISSQNtot issqnTot = new TNFe.InfNFe.Total.ISSQNtot();
  	//Valor Total dos Serviços sob não-incidência ou não tributados pelo ICMS
  	issqnTot.setVServ(resultSet.getString("vServ"));if(!resultSet.wasNull()) resultIssqn = true;
  	//Base de Cálculo do ISS
  	issqnTot.setVBC(resultSet.getString("serv_vBC"));if(!resultSet.wasNull()) resultIssqn = true;
  	//Valor Total do ISSQN
  	issqnTot.setVISS(resultSet.getString("vISS"));if(!resultSet.wasNull()) resultIssqn = true;
  	//Valor do PIS sobre serviços
  	issqnTot.setVPIS(resultSet.getString("serv_vPIS"));if(!resultSet.wasNull()) resultIssqn = true;
  	//Valor do COFINS sobre serviços
  	issqnTot.setVCOFINS(resultSet.getString("serv_vCOFINS"));if(!resultSet.wasNull()) resultIssqn = true;
  	//Data da prestação do serviço
  	issqnTot.setDCompet(resultSet.getString("dCompet"));if(!resultSet.wasNull()) resultIssqn = true;
  	//Valor total dedução para redução da Base de Cálculo
  	issqnTot.setVDeducao(resultSet.getString("vDeducao"));if(!resultSet.wasNull()) resultIssqn = true;
  	//Valor total outras retenções
  	issqnTot.setVOutro(resultSet.getString("serv_vOutro"));if(!resultSet.wasNull()) resultIssqn = true;
  	//Valor total desconto incondicionado
  	issqnTot.setVDescIncond(resultSet.getString("vDescIncond"));if(!resultSet.wasNull()) resultIssqn = true;
  	//Valor total desconto condicionado
  	issqnTot.setVDescCond(resultSet.getString("vDescCond"));if(!resultSet.wasNull()) resultIssqn = true;
  	//Valor total retenção ISS
  	issqnTot.setVISSRet(resultSet.getString("vISSRet"));if(!resultSet.wasNull()) resultIssqn = true;
  	//Código do regime especial de tributação
  	issqnTot.setCRegTrib(resultSet.getString("cRegTrib"));if(!resultSet.wasNull()) resultIssqn = true;
  	if(resultIssqn) {
  		result = true;
  		total.setISSQNtot(issqnTot);
  	}
  	
  	
  	//Grupo de Tributos Retidos
  	TNFe.InfNFe.Total.RetTrib retTrib = new TNFe.InfNFe.Total.RetTrib();
  	//Valor Retido de PIS
  	retTrib.setVRetPIS(resultSet.getString("vRetPIS"));if(!resultSet.wasNull()) resultTrib = true;
  	//Valor Retido de COFINS
  	retTrib.setVRetCOFINS(resultSet.getString("vRetCOFINS"));if(!resultSet.wasNull()) resultTrib = true;
  	//Valor Retido de CSLL
  	retTrib.setVRetCSLL(resultSet.getString("vRetCSLL"));if(!resultSet.wasNull()) resultTrib = true;
  	//Base de Cálculo do IRRF
  	retTrib.setVBCIRRF(resultSet.getString("vBCIRRF"));if(!resultSet.wasNull()) resultTrib = true;
  	//Valor Retido do IRRF
  	retTrib.setVIRRF(resultSet.getString("vIRRF"));if(!resultSet.wasNull()) resultTrib = true;
  	//Base de Cálculo da Retenção da Previdência Social
  	retTrib.setVBCRetPrev(resultSet.getString("vBCRetPrev"));if(!resultSet.wasNull()) resultTrib = true;
  	//Valor da Retenção da Previdência Social
  	retTrib.setVRetPrev(resultSet.getString("vRetPrev"));if(!resultSet.wasNull()) resultTrib = true;
  	if(resultTrib) {
  		result = true;
  		total.setRetTrib(retTrib);
  	}
  	
  	return result?total:null;
	}
  
  /**
   * Informações do Transporte
   * @throws Exception 
   */
  public TNFe.InfNFe.Transp createTransp(int id) throws Exception {
  	// result marks whether any part of the transport group exists. The sub-flags decide whether
  	// Transporta and RetTransp are attached separately.
  	boolean result = false; boolean resultRetTransp = false; boolean resultTransporta = false;
  	
  	TNFe.InfNFe.Transp transp = new TNFe.InfNFe.Transp();
  	
  	//*Modalidade do frete
  	/*
  	 	'0'- Por conta do emitente;
			'1'- Por conta do destinatário/remetente;
			'2'- Por conta de terceiros;
			'9'- Sem Transporte.
  	 */
  	transp.setModFrete(resultSet.getString("modFrete"));if(!resultSet.wasNull()) result = true;

  	//Dados do Transportador 
  	TNFe.InfNFe.Transp.Transporta transporta = new TNFe.InfNFe.Transp.Transporta();
  	//CPF/CNPJ
  	String nrDoc = resultSet.getString("transp_CNPJ"); if(!resultSet.wasNull()) resultTransporta = true;
  	// The transporter document uses the same 14-character or 11-character rule as the other
  	// parties.
  	if(nrDoc != null) {
  		if( nrDoc.length()==14)//CNPJ
  			transporta.setCNPJ(nrDoc);
  		else if(nrDoc.length()==11)//CPF
  			transporta.setCPF(nrDoc);
  	}
  	//Razão Social ou nome
  	transporta.setXNome(resultSet.getString("transp_xNome"));if(!resultSet.wasNull()) resultTransporta = true;
  	//Inscrição Estadual
  	transporta.setIE(resultSet.getString("transp_IE"));if(!resultSet.wasNull()) resultTransporta = true;
  	//Endereço completo
  	transporta.setXEnder(resultSet.getString("transp_xEnder"));if(!resultSet.wasNull()) resultTransporta = true;
  	//	Nome do município
  	transporta.setXMun(resultSet.getString("transp_xMun"));if(!resultSet.wasNull()) resultTransporta = true;
  	//	UF
  	TUf uf = Uteis.getEnumValue(TUf.class, resultSet.getString("transp_UF"));if(!resultSet.wasNull()) resultTransporta = true;
  	transporta.setUF(uf);
  	if(resultTransporta) {
  		result = true;
  		transp.setTransporta(transporta);
  	}
  	
  	//Retenção do ICMS de Transporte
  	TNFe.InfNFe.Transp.RetTransp retTransp = new TNFe.InfNFe.Transp.RetTransp();
  	//	Valor do Serviço
  	retTransp.setVServ(resultSet.getString("transp_vServ"));if(!resultSet.wasNull()) resultRetTransp = true;
  	//	BC da Retenção do ICMS
  	retTransp.setVBCRet(resultSet.getString("transp_vBCRet"));if(!resultSet.wasNull()) resultRetTransp = true;
  	//	Alíquota da Retenção
  	retTransp.setPICMSRet(resultSet.getString("transp_pICMSRet"));if(!resultSet.wasNull()) resultRetTransp = true;
  	//	Valor do ICMS Retido
  	retTransp.setVICMSRet(resultSet.getString("transp_vICMSRet"));if(!resultSet.wasNull()) resultRetTransp = true;
  	//	CFOP
  	retTransp.setCFOP(resultSet.getString("transp_CFOP"));if(!resultSet.wasNull()) resultRetTransp = true;
  	//	Código do Município de Ocorrência do Fato Gerador
  	retTransp.setCMunFG(resultSet.getString("transp_cMunFG"));if(!resultSet.wasNull()) resultRetTransp = true;
  	if(resultRetTransp) {
  		result = true;
  		transp.setRetTransp(retTransp);
  	}
  	
		//Dados do Vagão
		String ident_Vagao = resultSet.getString("transp_IdentVagao"); if(!resultSet.wasNull()) result = true;
		//Dados da Balsa
		String ident_Balsa = resultSet.getString("transp_IdentBalsa"); if(!resultSet.wasNull()) result = true;

		// Only one of vagão and balsa is set, and vagão wins when both are filled.
		if(ident_Vagao != null && !ident_Vagao.isEmpty())
  		transp.setVagao(ident_Vagao);
		else if(ident_Balsa != null && !ident_Balsa.isEmpty())
  		transp.setBalsa(ident_Balsa);
  	
  	//Dados do Veículo
		TVeiculo veiculo = VeiculosFactory.readVeiculoFromDb(dataSource, new StringBuilder("NFID=").append(id).append(" AND tipo='V'").toString(), debug);
		if(veiculo!=null) {
			result = true;
			transp.setVeicTransp(veiculo);
		}
		
		List<TVeiculo> reboques = VeiculosFactory.readVeiculosFromDb(dataSource, new StringBuilder("NFID=").append(id).append(" AND tipo='R'").toString(), debug);
  	if(reboques!=null && !reboques.isEmpty()) {
  		result = true;
  		transp.getReboque().addAll(reboques);
  	}
  	
  	
  	
  	//Dados dos Volumes
		List<TNFe.InfNFe.Transp.Vol> volumes = VolumesFactory.readVolumesFromDb(dataSource, new StringBuilder("NFID=").append(id).toString(), debug);
  	
  	if(volumes!=null && !volumes.isEmpty()) {
  		result = true;
  		transp.getVol().addAll(volumes);
  	}
  	
  	// Returns null only when no column, vehicle, trailer or volume was found.
  	return result?transp:null;
	}

  /**
   * Cobrança
   * @throws SQLException
   */
  public TNFe.InfNFe.Cobr createCobr(int id) throws SQLException, Exception {
  	boolean result = false; 

  	TNFe.InfNFe.Cobr cobr = new TNFe.InfNFe.Cobr();
  	
  	//Dados da Fatura
  	TNFe.InfNFe.Cobr.Fat fat = new TNFe.InfNFe.Cobr.Fat();
  	//N° da fatura
  	String nFat = resultSet.getString("nnf");if(!resultSet.wasNull()) result = true;
  	if(nFat != null && !nFat.isEmpty())
  		fat.setNFat(nFat);
  	//Valor Original da Fatura
  	String vOrig = resultSet.getString("vNF");if(!resultSet.wasNull()) result = true;
  	if(vOrig != null && !vOrig.isEmpty())
  		fat.setVOrig(vOrig);
  	//Valor do desconto da fatura
  	String vDesc = resultSet.getString("fat_vDesc");if(!resultSet.wasNull()) result = true;
  	if(vDesc != null)
  		fat.setVDesc(vDesc);
  	//Valor Líquido da Fatura
  	String vLiq = resultSet.getString("fat_vLiq");if(!resultSet.wasNull()) result = true;
  	if(vLiq != null)
  		fat.setVLiq(vLiq);
  	// fat is always attached. When result stays false the whole cobr is discarded anyway.
  	cobr.setFat(fat);
  	
  	
  	//Parcelas de Cobrança
		List<TNFe.InfNFe.Cobr.Dup> dup = DupFactory.readDupsFromDb(dataSource, new StringBuilder("NFID=").append(id).toString(), debug);
  	// Dups do not set result, so installments alone do not keep cobr. They survive only if some
  	// fat column is non-null.
  	if(dup!=null && !dup.isEmpty()) {
  		cobr.getDup().addAll(dup);
  	}
  	
  	return result?cobr:null;
	}
  
  /**
   * Informações de Pagamento 
   * @throws SQLException
   * @throws Exception 
   */
  public TNFe.InfNFe.Pag createPag(int id) throws SQLException, Exception {
  	boolean result = false; 
  	TNFe.InfNFe.Pag pag = new TNFe.InfNFe.Pag();
  	
  	List<TNFe.InfNFe.Pag.DetPag> detPags = DetPagsFactory.readDetPagsFromDb(dataSource, new StringBuilder("NFID=").append(id).toString(), debug);
  	// Payment details alone, or vTroco alone, are enough to keep pag.
  	if(detPags!=null && !detPags.isEmpty()) {
  		result = true;
  		pag.getDetPag().addAll(detPags);
  	}
  	
  	//Valor do Troco
  	pag.setVTroco(resultSet.getString("vTroco"));if(!resultSet.wasNull()) result = true;
  	
  	return result?pag:null;
	}
  
  /**
   * Informação do Intermediador da Transação (agenciador, plataforma de delivery, marketplace e similar)
   * @throws SQLException 
   */
  public TNFe.InfNFe.InfIntermed createInfIntermed() throws SQLException {
  	boolean result = false; 

  	TNFe.InfNFe.InfIntermed infIntermed = new TNFe.InfNFe.InfIntermed();
  	//CNPJ
  	infIntermed.setCNPJ(resultSet.getString("intermediador_CNPJ"));if(!resultSet.wasNull()) result = true;
  	//Identificador cadastrado no intermediador
  	infIntermed.setIdCadIntTran(resultSet.getString("idCadIntTran"));if(!resultSet.wasNull()) result = true;
  	
  	return result?infIntermed:null;
	}
  
  
  /**
   * Informações Adicionais da Nota Fiscal
   * @throws SQLException
   * @throws Exception 
   */
  public TNFe.InfNFe.InfAdic createInfAdic(int id) throws SQLException, Exception {
  	boolean result = false; 
  	TNFe.InfNFe.InfAdic infAdic = new TNFe.InfNFe.InfAdic();
  	//Informações Adicionais de Interesse do Fisco
  	infAdic.setInfAdFisco(resultSet.getString("infAdFisco"));if(!resultSet.wasNull())result = true;
  	//Informações Complementares de interesse do Contribuinte
  	infAdic.setInfCpl(resultSet.getString("infCpl"));if(!resultSet.wasNull())result = true;
  	//S Grupo Observações do Contribuinte 
  	List<TNFe.InfNFe.InfAdic.ObsCont> obsConts = InfAdicsFactory.readObsContsFromDb(dataSource, new StringBuilder("NFID=").append(id).toString(), debug);
  	// The observation lists do not set result, so they are kept only if infAdFisco or infCpl is
  	// non-null.
  	if(obsConts!=null && !obsConts.isEmpty())
  		infAdic.getObsCont().addAll(obsConts);
  	
  	//S Grupo Observações de interesse do Fisco  
  	List<TNFe.InfNFe.InfAdic.ObsFisco> obsFiscos = InfAdicsFactory.readObsFiscosFromDb(dataSource, new StringBuilder("NFID=").append(id).toString(), debug);
  	if(obsFiscos!=null && !obsFiscos.isEmpty())
  		infAdic.getObsFisco().addAll(obsFiscos);
  	
  	//S Grupo Processo referenciado
  	List<TNFe.InfNFe.InfAdic.ProcRef> procRefs = ProcRefsFactory.readProcRefsFromDb(dataSource, new StringBuilder("NFID=").append(id).toString(), debug);
  	if(procRefs!=null && !procRefs.isEmpty())
  		infAdic.getProcRef().addAll(procRefs);
  	
  	return result?infAdic:null;
	}
  /**
   * Informações de Comércio Exterior
   * @throws SQLException 
   */
  public TNFe.InfNFe.Exporta createExporta() throws SQLException {
  	boolean result = false; 
  	TNFe.InfNFe.Exporta exporta = new TNFe.InfNFe.Exporta();
  	//Sigla da UF de embarque ou de transposição de fronteira
  	TUfEmi uf = Uteis.getEnumValue(TUfEmi.class, resultSet.getString("UFSaidaPais"));if(!resultSet.wasNull())result = true;
  	exporta.setUFSaidaPais(uf);
  	//	Descrição do Local de Embarque (por exemplo Porto, Aeroporto, ...)
  	exporta.setXLocExporta(resultSet.getString("xLocExporta"));if(!resultSet.wasNull())result = true;
  	//	Descrição do Local de Despacho
  	exporta.setXLocDespacho(resultSet.getString("xLocDespacho"));if(!resultSet.wasNull())result = true;
  	
  	return result?exporta:null;
	}
  
  
  /**
   * Informações de Compras
   * @throws SQLException 
   */
  public TNFe.InfNFe.Compra createCompra() throws SQLException {
  	boolean result = false; 
  	TNFe.InfNFe.Compra compra = new TNFe.InfNFe.Compra();
  	compra.setXNEmp(resultSet.getString("xNEmp"));if(!resultSet.wasNull())result = true;
  	compra.setXPed(resultSet.getString("xPed"));if(!resultSet.wasNull())result = true;
  	compra.setXCont(resultSet.getString("xCont"));if(!resultSet.wasNull())result = true;
  	
  	return result?compra:null;
	}  
  
  /**
   * Informações dos itens do EAN relativas ao setor sucroalcooleiro
	 * @throws SQLException 
	 * @throws Exception 
   */
  public TNFe.InfNFe.Cana createCana(int id) throws SQLException, Exception {
  	boolean result = false; 
  	TNFe.InfNFe.Cana cana = new TNFe.InfNFe.Cana();
  	cana.setSafra(resultSet.getString("safra"));if(!resultSet.wasNull())result = true;
  	cana.setRef(resultSet.getString("ref"));if(!resultSet.wasNull())result = true;
  	
		// As with infAdic, the fornecimento and dedução lists do not decide whether cana is
		// emitted. Only the row columns do.
		List<TNFe.InfNFe.Cana.ForDia> forDias = ForDiasFactory.readForDiasFromDb(dataSource, new StringBuilder("NFID=").append(id).toString(), debug);
  	if(forDias!=null && !forDias.isEmpty())
  		cana.getForDia().addAll(forDias);
  	cana.setQTotMes(resultSet.getString("qTotMes"));if(!resultSet.wasNull())result = true;
  	cana.setQTotAnt(resultSet.getString("qTotAnt"));if(!resultSet.wasNull())result = true;
  	cana.setQTotGer(resultSet.getString("qTotGer"));if(!resultSet.wasNull())result = true;

		List<TNFe.InfNFe.Cana.Deduc> deducs = DeducsFactory.readDeducsFromDb(dataSource, new StringBuilder("NFID=").append(id).toString(), debug);
  	if(deducs!=null && !deducs.isEmpty())
  		cana.getDeduc().addAll(deducs);
  	
  	cana.setVFor(resultSet.getString("vFor"));if(!resultSet.wasNull())result = true;
  	cana.setVTotDed(resultSet.getString("vTotDed"));if(!resultSet.wasNull())result = true;
  	cana.setVLiqFor(resultSet.getString("vLiqFor"));if(!resultSet.wasNull())result = true;
  	
  	return result?cana:null;
	}
  
  /**
   * Informações do responsável técnico pela emissão do DF-e
   * @throws SQLException 
   */
  public TInfRespTec createInfRespTec() throws SQLException {
  	boolean result = false; 
  	TInfRespTec infRespTec = new TInfRespTec();
  	// The technical responsible group is emitted only when at least one of its four columns is
  	// non-null.
  	infRespTec.setCNPJ(resultSet.getString("resptec_CNPJ"));if(!resultSet.wasNull())result = true;
  	infRespTec.setXContato(resultSet.getString("resptec_xContato"));if(!resultSet.wasNull())result = true;
  	infRespTec.setEmail(resultSet.getString("resptec_email"));if(!resultSet.wasNull())result = true;
  	infRespTec.setFone(resultSet.getString("resptec_fone"));if(!resultSet.wasNull())result = true;
  	
  	return result?infRespTec:null;
	}  
  
	/**
	 * Lê as NFes contidas no XML passado e exibe o Id de cada uma
	 */
  public static void readFromXml(Manager manager, String xml) {

  	Document doc = Uteis.getStringAsDocument(xml);
  	// Every NFe element in the document is handled, wherever it is nested.
  	NodeList elements = doc.getElementsByTagName("NFe");
  	for (int i = 0; i < elements.getLength(); i++) {
			Element el = (Element) elements.item(i);
			TNFe nfe = Uteis.getDocumentASObject(TNFe.class, el);
			// Prints the Id of each note as it is processed.
			System.out.println(nfe.getInfNFe().getId());
			
			// A new factory without a result set is created for each note. It uses the manager's
			// settings with debugReadFromDb as its debug flag.
			NFeFactory factory = new NFeFactory(manager.dataSource, manager.isProducao, manager.autorizador, manager.debugReadFromDb);
			factory.insertDB();
		}  	
  	
	}

  /**
   * Ainda não implementado: sempre retorna true
   * TODO: Fazer!!!
   */
  private boolean insertDB() {
  	// Always returns true and does nothing with the note.
  	return true;
	}


}
