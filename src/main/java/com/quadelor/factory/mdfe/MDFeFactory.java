/*
 * Builds JAXB TMDFe manifest objects from rows of the MDFes table. readFromDb runs one query with
 * a caller-supplied WHERE condition. A single factory bound to that open ResultSet then turns each
 * row into a TMDFe through createMDFe. Most create* helpers read columns of whatever row the
 * cursor is on, so they are only valid inside the row loop and before the cursor is closed. Child
 * groups such as loading municipalities, vehicles, seals, insurance, CIOT and contractors come
 * from sibling factories, queried by the row's MDFe_ID. The access key is computed from the
 * finished InfMDFe and feeds the Id attribute, the check digit and the QR code link.
 */
package com.quadelor.factory.mdfe;

import br.inf.portalfiscal.mdfe.ObjectFactory;
import br.inf.portalfiscal.mdfe.Rodo;
import br.inf.portalfiscal.mdfe.Rodo.InfANTT.ValePed.Disp;
import br.inf.portalfiscal.mdfe.TEndeEmi;
import br.inf.portalfiscal.mdfe.TMDFe;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.AutXML;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.Emit;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.Ide;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.Ide.InfMunCarrega;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.Ide.InfPercurso;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.InfAdic;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.InfDoc;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.InfDoc.InfMunDescarga;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.InfModal;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.InfSolicNFF;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.Lacres;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.ProdPred;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.ProdPred.InfLotacao;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.ProdPred.InfLotacao.InfLocalCarrega;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.ProdPred.InfLotacao.InfLocalDescarrega;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.Seg;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFe.Tot;
import br.inf.portalfiscal.mdfe.TMDFe.InfMDFeSupl;
import br.inf.portalfiscal.mdfe.TRespTec;
import br.inf.portalfiscal.mdfe.TUf;

import com.quadelor.database.DataSource;
import com.quadelor.dfe.Chave;
import com.quadelor.dfe.Manager;
import com.quadelor.dfe.Servico;
import com.quadelor.dfe.TipoDocumento;
import com.quadelor.uteis.Uteis;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MDFeFactory {
    /**
     * The {{condicao}} placeholder is replaced literally by the caller's text, so that text must
     * be a complete SQL boolean expression over MDFes columns; for example, "MDFe_ID=5" yields
     * "SELECT * FROM MDFes WHERE MDFe_ID=5".
     */
    final static String query = "SELECT * FROM MDFes WHERE {{condicao}}";
    /**
     * Cursor shared by the row-reading helpers; none of them advances or closes it, because
     * readFromDb owns both steps.
     */
    final ResultSet resultSet;
    final DataSource dataSource;
    /**
     * Picks tpAmb in createIde: true gives "1" and false gives "2".
     */
    final boolean isProducao;
    /**
     * Passed to Servico.MDFE_RECEPCAO to obtain the cUF code and the QR code consultation URL.
     */
    final String autorizador;
    /**
     * Forwarded to every child factory call so that they print their per-row trace lines.
     */
    final boolean debug;

    /**
     * Copies the manager settings once, so every row built by this instance uses the same
     * environment, authorizer and debug flag.
     */
    public MDFeFactory(ResultSet resultSet, Manager manager) {
        this.resultSet = resultSet;
        dataSource = manager.dataSource;
        this.isProducao = manager.isProducao;
        this.debug = manager.debugReadFromDb;
        this.autorizador = manager.autorizador;
    }
    
    /**
     * Returns one TMDFe per matching row, in database order, or an empty list when nothing
     * matches; the finally block closes the cursor whether building succeeds or throws.
     */
    public static ArrayList<TMDFe> readFromDb(Manager manager, String condicao) throws Exception {
        ArrayList<TMDFe> lista = new ArrayList<>();
        String query = MDFeFactory.query.replace("{{condicao}}", condicao);
        ResultSet resultSet = null;
        try {
            resultSet = manager.dataSource.readFromDb(query);
            // One factory serves all rows because its helpers always read the row the cursor
            // currently points at.
            MDFeFactory factory = new MDFeFactory(resultSet, manager);
            while (resultSet.next()) {
                if (manager.debugReadFromDb) System.out.println("*** Lendo o registro da tabela MDFes!");
                // This id keys every child-table query issued while this row is built.
                int id = resultSet.getInt("MDFe_ID");
                TMDFe mdfe = factory.createMDFe(id);
                lista.add(mdfe);
            }
            return lista;
        } catch (SQLException sqlException) {
            throw sqlException;
        } finally {
            if (resultSet != null) resultSet.close();
        }
    }

    /**
     * InfMDFe must be built first because the supplementary group reads its ide and derives the QR
     * code key from it.
     */
    public TMDFe createMDFe(int id) throws Exception {
        TMDFe mdfe = new TMDFe();
        InfMDFe infMDFe = createInfMDFe(id);
        if (infMDFe != null)
            mdfe.setInfMDFe(infMDFe);
        InfMDFeSupl infMDFeSupl = createInfMDFeSupl(infMDFe);
        if (infMDFeSupl != null)
            mdfe.setInfMDFeSupl(infMDFeSupl);
        return mdfe;
    }

    /**
     * Sets each group only when its builder returns non-null, then computes the key last, after
     * every group is in place, because Chave is constructed from this populated object.
     */
    private InfMDFe createInfMDFe(int id) throws Exception {
        InfMDFe infMDFe = new InfMDFe();
        infMDFe.setVersao(Servico.MDFE_RECEPCAO.getVersao());
        Ide ide = createIde(id);
        if (ide != null)
            infMDFe.setIde(ide);
        Emit emit = createEmit();
        if (emit != null)
            infMDFe.setEmit(emit);
        InfModal infModal = createInfModal(id);
        if (infModal != null)
            infMDFe.setInfModal(infModal);
        InfDoc infDoc = createInfDoc(id);
        if (infDoc != null)
            infMDFe.setInfDoc(infDoc);
        ProdPred prodPred = createProdPred();
        if (prodPred != null)
            infMDFe.setProdPred(prodPred);
        Tot tot = createTot();
        if (tot != null)
            infMDFe.setTot(tot);
        InfAdic infAdic = createInfAdic();
        if (infAdic != null)
            infMDFe.setInfAdic(infAdic);
        TRespTec respTec = createRespTec();
        if (respTec != null)
            infMDFe.setInfRespTec(respTec);
        // The request group appears only when MDFeXSolic is non-null.
        String xSolic = resultSet.getString("MDFeXSolic");
        if (xSolic != null) {
            InfSolicNFF infSolicNFF = new InfSolicNFF();
            infSolicNFF.setXSolic(xSolic);
            infMDFe.setInfSolicNFF(infSolicNFF);
        }
        // Authorized XML downloaders are not filtered by manifest: every row matching AutXAtivo=1
        // is attached to each manifest built.
        List<AutXML> autXMLs = AutXMLFactory.readFromDb(dataSource, "AutXAtivo=1", debug);
        if (autXMLs != null)
            infMDFe.getAutXML().addAll(autXMLs);
        // Seals are read from the same table and condition that createLacRodo uses for the road
        // modal's lacRodo list.
        List<Lacres> lacres = LacresFactory.readFromDb(dataSource, "DFesLMDFeID="+id, debug);
        if (lacres != null)
            infMDFe.getLacres().addAll(lacres);
        List<Seg> segs = SegsFactory.readFromDb(dataSource, "MDFeSMDFeID="+id, debug);
        if (segs != null)
            infMDFe.getSeg().addAll(segs);
        // The Id is "MDFe" followed by the key, and the key's check digit is copied into ide; ide
        // is non-null here because createIde always returns an object.
        Chave chave = new Chave(infMDFe);
        infMDFe.setId("MDFe" +chave.getChave());
        ide.setCDV(chave.getCDv());
        return infMDFe;
    }

    /**
     * Fills identification from the current row plus the environment settings; the municipality
     * rows in MDFesMunCargas are split by Ordem into loading municipalities and route states.
     */
    private Ide createIde(int id) throws Exception {
        Ide ide = new Ide();
        ide.setCUF(Servico.MDFE_RECEPCAO.getCodigoUF(autorizador));
        String tpAmb = isProducao ? "1" : "2";
        ide.setTpAmb(tpAmb);
        ide.setTpEmit(resultSet.getString("MDFeTpEmit")); //Tipo de Emitente
        ide.setTpTransp(resultSet.getString("MDFeTpTransp")); //Tipo de Transportador: 1 - ETC (Empresa de Transporte de Cargas); 2 - TAC (Transportador Autônomo de Cargas); 3 - CTC (Cooperativa de Transportadores de Cargas)
        ide.setMod(resultSet.getString("MDFeMod")); //Modelo do Documento Fiscal: 58 - MDF-e
        ide.setSerie(resultSet.getString("MDFeSerie"));
        ide.setNMDF(resultSet.getString("MDFeNMDF")); //Número do Manifesto
        // Prefixes eight zeros to the row id and has Uteis.texto2NFe limit the result to 8
        // characters using the ESQUERDA truncation mode.
        ide.setCMDF(Uteis.texto2NFe("00000000" + resultSet.getString("MDFe_ID"), 8, Uteis.TipoTruncaFrase.ESQUERDA));
        ide.setModal(resultSet.getString("MDFeModal")); //Modalidade do transporte: 1 - Rodoviário; 2 - Aéreo; 3 - Aquaviário; 4 - Ferroviário
        // The XXX pattern letter writes the zone offset as +hh:mm or Z; dhEmi stays unset when the
        // helper returns null.
        String dhEmi = Uteis.dateFormate(resultSet.getTimestamp("MDFeDhEmi"), "yyyy-MM-dd'T'HH:mm:ssXXX");
        if (dhEmi != null)
            ide.setDhEmi(dhEmi);
        ide.setTpEmis(resultSet.getString("MDFeTpEmis")); //Forma de Emissão: 1 - Normal; 2 - Contingência
        ide.setProcEmi("0"); // Identificador do Processo de Emissão: 0 - emissão de MDF-e com aplicativo do contribuinte.
        ide.setVerProc("V1.0"); //Versão do Processo de emissão do MDF-e
        // TUf.valueOf throws IllegalArgumentException for text that is not exactly an enum
        // constant name, so padded or lowercase state codes fail here.
        String ufIni = resultSet.getString("MDFeUFIni");
        if (ufIni != null)
            ide.setUFIni(TUf.valueOf(ufIni));
        String ufFim = resultSet.getString("MDFeUFFim");
        if (ufFim != null)
            ide.setUFFim(TUf.valueOf(ufFim));
        // Rows with Ordem=0 are loading municipalities; rows with Ordem>0 supply the traversed
        // states, in Ordem sequence.
        List<InfMunCarrega> infMunCarrega = MunCarregaFactory.readFromDb(dataSource,
                "MDFeMCMDFEID="+id+" AND Ordem=0", debug);
        if (infMunCarrega != null)
            ide.getInfMunCarrega().addAll(infMunCarrega);
        List<InfPercurso> infPercurso = MunCarregaFactory.readPercursoFromDb(dataSource,
                "MDFeMCMDFEID="+id+" AND Ordem>0", debug);
        if (infPercurso != null)
            ide.getInfPercurso().addAll(infPercurso);
        String dhIniViagem = Uteis.dateFormate(resultSet.getTimestamp("MDFeDhIniViagem"), "yyyy-MM-dd'T'HH:mm:ssXXX");
        if (dhIniViagem != null)
            ide.setDhIniViagem(dhIniViagem);
        // Any non-null value other than "0" (case-insensitive) is normalised to "1"; null or "0"
        // leaves the field absent.
        String indCanalVerde = resultSet.getString("MDFeIndCanalVerde");
        if (indCanalVerde != null && !indCanalVerde.equalsIgnoreCase("0")) // Não obrigatório, só é informado quando marcado
            ide.setIndCanalVerde("1");
        String indCarregaPosterior = resultSet.getString("MDFeIndCarregaPosterior");
        if (indCarregaPosterior != null && !indCarregaPosterior.equalsIgnoreCase("0")) // Não obrigatório, só é informado quando marcado
            ide.setIndCarregaPosterior("1");
        return ide;
    }
    
    /**
     * Chooses the document type by length: 14 characters set CNPJ, 11 set CPF, and any other
     * length leaves both unset.
     */
    private Emit createEmit() throws SQLException {
        Emit emit = new Emit();
        String nrDoc = resultSet.getString("MDFeEmit_CnpjCpf");
        if (nrDoc != null) {
            if (nrDoc.length() == 14)
               emit.setCNPJ(nrDoc);
            else if (nrDoc.length() == 11)
                emit.setCPF(nrDoc);
        }
        String ie = resultSet.getString("MDFeEmit_Ie");
        // The exempt markers "isento" and "isenta" (any case) pass through unchanged; any other
        // value is reduced to digits and given to texto2NFe with a limit of 14.
        if (ie != null) {
            if (ie.compareToIgnoreCase("isento") != 0 && ie.compareToIgnoreCase("isenta") != 0)
                ie = Uteis.texto2NFe(Uteis.soNumeros(ie), 14);
            emit.setIE(ie);
        }
        emit.setXNome(resultSet.getString("MDFeEmit_XNome"));
        emit.setXFant(resultSet.getString("MDFeEmit_XFant"));
        TEndeEmi end = new TEndeEmi();
        end.setXLgr(resultSet.getString("MDFeEmit_XLgr"));
        end.setNro(resultSet.getString("MDFeEmit_Nro"));
        end.setXCpl(resultSet.getString("MDFeEmit_XCpl"));
        end.setXBairro(resultSet.getString("MDFeEmit_XBairro"));
        end.setCMun(resultSet.getString("MDFeEmit_CMun"));
        end.setXMun(resultSet.getString("MDFeEmit_XMun"));
        String uf = resultSet.getString("MDFeEmit_UF");
        if (uf != null)
            end.setUF(TUf.valueOf(uf));
        end.setCEP(Uteis.soNumeros(resultSet.getString("MDFeEmit_CEP")));
        end.setFone(Uteis.soNumeros(resultSet.getString("MDFeEmit_Fone")));
        // Email is set only when strToEmailsValido returns non-null.
        String email = Uteis.strToEmailsValido(resultSet.getString("MDFeEmit_Email"));
        if (email != null)
            end.setEmail(email);
        emit.setEnderEmit(end);
        return emit;
    }

    /**
     * versaoModal is fixed at "3.00"; the modal payload goes in as a DOM element through setAny.
     */
    private InfModal createInfModal(int id) throws Exception {
        InfModal infModal = new InfModal();
        infModal.setVersaoModal("3.00");
        Element element = createModalRodo(id);
        infModal.setAny(element);
        return infModal;
    }

    /**
     * Builds the road group from the current row and child tables, marshals it via the
     * ObjectFactory's rodo JAXBElement into a DOM Document, and returns that Document's root
     * element.
     */
    private Element createModalRodo(int id) throws Exception {
        Rodo rodo = new Rodo();
        Rodo.InfANTT infANTT = createInfANTT(id);
        if (infANTT != null)
            rodo.setInfANTT(infANTT);
        Rodo.VeicTracao veicTracao = VeicTracaoReboqueFactory.readVeicTracaoFromDb(dataSource, "MDFeVMDFeID="+id, debug);
        if (veicTracao != null)
            rodo.setVeicTracao(veicTracao);
        List<Rodo.VeicReboque> veicReboques = VeicTracaoReboqueFactory.readFromDb(dataSource, "MDFeVMDFeID="+id, debug);
        if (veicReboques != null)
            rodo.getVeicReboque().addAll(veicReboques);
        rodo.setCodAgPorto(resultSet.getString("MDFeCodAgPorto"));
        List<Rodo.LacRodo> lacRodos = createLacRodo(id);
        if (lacRodos != null)
            rodo.getLacRodo().addAll(lacRodos);
        ObjectFactory f = new ObjectFactory();
        Document doc = Uteis.getJaxbElementASDocument(f.createModalRodo(rodo));
        return doc.getDocumentElement();
    }

    private Rodo.InfANTT createInfANTT(int id) throws Exception {
        Rodo.InfANTT infANTT = new Rodo.InfANTT();
        // Número de registro do transportador no RNTRC (ANTT)
        infANTT.setRNTRC(resultSet.getString("MDFeRNTRC"));
        Rodo.InfANTT.ValePed valePed = new Rodo.InfANTT.ValePed();
        valePed.setCategCombVeic(resultSet.getString("MDFeCategCombVeic"));
        List<Disp> disps = ValePedagioDispFactory.readFromDb(dataSource, "MDFeVPDMDFeID="+id, debug);
        if (disps != null)
            valePed.getDisp().addAll(disps);
        // The group goes out only with its devices (disp is required); categCombVeic is optional.
        if (valePed.getDisp().isEmpty() == false)
            infANTT.setValePed(valePed);
        // CIOT and contractor lists are appended only when their factories return non-null.
        List<Rodo.InfANTT.InfCIOT> infCIOT = IOTFactory.readFromDb(dataSource, "MDFeIOMDFeID="+id, debug);
        if (infCIOT != null)
            infANTT.getInfCIOT().addAll(infCIOT);
        List<Rodo.InfANTT.InfContratante> infContratantes = ContratanteFactory.readFromDb(dataSource, "MDFeCOMDFeID="+id, debug);
        if (infContratantes != null)
            infANTT.getInfContratante().addAll(infContratantes);
        return infANTT;
    }

    /**
     * Returns null rather than an empty list whenever no seal numbers are read; otherwise it
     * returns one LacRodo per seal number, in the order returned.
     */
    private ArrayList<Rodo.LacRodo> createLacRodo(int id) throws Exception {
        ArrayList<Rodo.LacRodo> lacRodos = null;
        List<String> lacres = LacresFactory.readLacresFromDb(dataSource, "DFesLMDFeID="+id, debug);
        if (lacres == null)
            return null;
        for (String lacre : lacres) {
            Rodo.LacRodo lacRodo = new Rodo.LacRodo();
            lacRodo.setNLacre(lacre);
            if (lacRodos == null)
                lacRodos = new ArrayList<>();
            lacRodos.add(lacRodo);
        }
        return lacRodos;
    }

    /**
     * Returns null when the unloading factory returns null, which leaves infDoc unset on InfMDFe.
     */
    private InfDoc createInfDoc(int id) throws Exception {
        InfDoc infDoc = new InfDoc();
        List<InfMunDescarga> infMunDescargas = MunDescarregaFactory.readFromDb(dataSource, "MDFeMDMDFEID="+id, debug);
        if (infMunDescargas == null)
            return null;
        infDoc.getInfMunDescarga().addAll(infMunDescargas);
        return infDoc;
    }

    private ProdPred createProdPred() throws SQLException {
        ProdPred prodPred = new ProdPred();
        prodPred.setTpCarga(resultSet.getString("MDFeTpCarga")); //Tipo de Carga
        prodPred.setXProd(resultSet.getString("MDFeXProd"));
        prodPred.setCEAN(resultSet.getString("MDFeCEAN"));
        prodPred.setNCM(resultSet.getString("MDFeNCM")); //NCM (se houver)
        InfLotacao infLotacao = createInfLotacao();
        if (infLotacao != null) {
            prodPred.setInfLotacao(infLotacao);
        }
        return prodPred;
    }

    /**
     * Each place uses the CEP when soNumeros returns non-null, and otherwise the
     * latitude/longitude pair. A place is kept only if it has a CEP or both coordinates. The whole
     * group is dropped unless both places qualify: for example, a loading CEP together with an
     * unloading place that has only a latitude gives null.
     */
    private InfLotacao createInfLotacao() throws SQLException {
        InfLotacao infLotacao = new InfLotacao();
        InfLocalCarrega infLocalCarrega = new InfLocalCarrega();
        String cepCarrega = Uteis.soNumeros(resultSet.getString("MDFeCarrega_CEP"));
        if (cepCarrega != null)
            infLocalCarrega.setCEP(cepCarrega);
        else {
            infLocalCarrega.setLatitude(resultSet.getString("MDFeCarrega_Latitude"));
            infLocalCarrega.setLongitude(resultSet.getString("MDFeCarrega_Longitude"));
        }
        if (infLocalCarrega != null && (infLocalCarrega.getCEP() != null || (infLocalCarrega.getLatitude() != null && infLocalCarrega.getLongitude() != null)))
            infLotacao.setInfLocalCarrega(infLocalCarrega);
        InfLocalDescarrega infLocalDescarrega = new InfLocalDescarrega();
        String cepDescarrega = Uteis.soNumeros(resultSet.getString("MDFeDescarrega_CEP"));
        if (cepDescarrega != null)
            infLocalDescarrega.setCEP(cepDescarrega);
        else {
            infLocalDescarrega.setLatitude(resultSet.getString("MDFeDescarrega_Latitude"));
            infLocalDescarrega.setLongitude(resultSet.getString("MDFeDescarrega_Longitude"));
        }
        if (infLocalDescarrega != null && (infLocalDescarrega.getCEP() != null || (infLocalDescarrega.getLatitude() != null && infLocalDescarrega.getLongitude() != null)))
            infLotacao.setInfLocalDescarrega(infLocalDescarrega);
        if (infLotacao.getInfLocalCarrega() == null || infLotacao.getInfLocalDescarrega() == null)
            return null;
        return infLotacao;
    }

    /**
     * Totals are copied as text straight from the row, with no computation or cross-check against
     * the attached documents.
     */
    private Tot createTot() throws SQLException {
        Tot tot = new Tot();
        tot.setQCTe(resultSet.getString("MDFeQCTe"));
        tot.setQNFe(resultSet.getString("MDFeQNFe"));
        tot.setQMDFe(resultSet.getString("MDFeQMDFe"));
        tot.setVCarga(resultSet.getString("MDFeVCarga"));
        tot.setCUnid(resultSet.getString("MDFeCUnid")); // 01 - KG; 02 - TON;
        tot.setQCarga(resultSet.getString("MDFeQCarga"));
        return tot;
    }

    private InfAdic createInfAdic() throws SQLException {
        InfAdic infAdic = new InfAdic();
        infAdic.setInfAdFisco(resultSet.getString("MDFeInfAdFisco"));
        infAdic.setInfCpl(resultSet.getString("MDFeInfCpl"));
        return infAdic;
    }

    /**
     * Technical-responsible data is fixed in code rather than read from the row, so every manifest
     * carries identical values.
     */
    private TRespTec createRespTec() throws SQLException {
        TRespTec infRespTec = new TRespTec();
        infRespTec.setCNPJ("00000000000000");
        infRespTec.setXContato("Contato Exemplo");
        infRespTec.setEmail("contato@empresa.example");
        infRespTec.setFone("0000000000");
        return infRespTec;
    }

    /**
     * Appends chMDFe, the key from a new Chave built on the finished InfMDFe, and tpAmb to the
     * authorizer's consultation URL exactly as that URL is returned.
     */
    private InfMDFeSupl createInfMDFeSupl(InfMDFe infMDFe) throws Exception {
        //--- Grupo informações suplementares
        InfMDFeSupl infMDFeSupl = new InfMDFeSupl();
        //--- Monta o link de consulta do QR Code
        String url = Servico.MDFE_RECEPCAO.getUrlConsultaQRCode(autorizador, TipoDocumento.MDFE);
        Chave chave = new Chave(infMDFe);
        String qrCode = url + "chMDFe=" + chave.getChave() +
                "&tpAmb=" + infMDFe.getIde().getTpAmb();
        infMDFeSupl.setQrCodMDFe(qrCode);
        return infMDFeSupl;
    }
}
