package com.quadelor.nfs;

import br.inf.portalfiscal.inutilizacao.TInutNFe;
import br.inf.portalfiscal.inutilizacao.TRetInutNFe;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TNfeProc;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.consulta.cadastro.TRetConsCad;
import br.inf.portalfiscal.nfe.consulta.situacao.TConsSitNFe;
import br.inf.portalfiscal.nfe.consulta.situacao.TRetCancNFe;
import br.inf.portalfiscal.nfe.consulta.situacao.TRetConsSitNFe;
import com.quadelor.uteis.Uteis;
import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Principal {
    private static int nfId;   
    private static boolean consCadastroMostraMsg=true;   
    private static boolean erroCritico=false;
    private static boolean erroArmazenado=false;
    private static ArrayList<String> erros = new ArrayList<String>();
    private static String MODELO_NOTA;
    private static String pathArquivosXmlRetorno;
    
    /**
     * Serviços do webservice da NFe, cada um com o seu nome.
     */
    public enum Servico {
        /**
         * Each constant carries the service name expected by the webservice layer; the enum name
         * itself is not sent.
         */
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
            nome = nomeServico;          
        }
        
        public String getNome() {
            return nome;
        }
    }   


    public static boolean geraProcNFe(String nomeArquivoOrigem, String pathRetorno) {
        // Error state is static and shared, so it is cleared at the start of each lot run.
        erros.clear();
        erroCritico =false;
        erroArmazenado=false;
        TProtNFe protNFe = null;         
        

        Document documentNFesLotes = Uteis.getNewDocument(nomeArquivoOrigem, "NFe");      
        if (documentNFesLotes == null) {
            return false;
        }
        
        Element elementEnviNFe = (Element) documentNFesLotes.getElementsByTagName("enviNFe").item(0);
        if (elementEnviNFe==null) {
            armazenaErros("Tag enviNFe não encontrada.");
            return false;
        }  
        Element elementIdLote = (Element) elementEnviNFe.getElementsByTagName("idLote").item(0);
        Integer loteId = Integer.valueOf(elementIdLote.getTextContent());
        NodeList nodeListNFes = elementEnviNFe.getElementsByTagName("NFe");
        if (nodeListNFes==null) {
            armazenaErros("Tag NFe não encontrada.");
            return false;
        }  
        
        for(int index=0;index<nodeListNFes.getLength();index++) {        
                       
            Element elementNFe = (Element) nodeListNFes.item(index);
            Node nodeInfNFe = elementNFe.getElementsByTagName("infNFe").item(0);
            String chNFe = nodeInfNFe.getAttributes().getNamedItem("Id").getNodeValue();
            // The Id attribute is "NFe" followed by the 44-digit access key; characters 3 to 46
            // are exactly that key, so an Id shorter than 47 characters throws here.
            chNFe = chNFe.substring(3, 47);
           
            TRetConsSitNFe retConsSitNFe = consSituacaoNFe(chNFe);
            if (retConsSitNFe == null) {
                armazenaErros("Lote id: "+loteId+", não foi possível consultar a NFe com a chave de acesso: " + chNFe);
            }         
            // Codes 100, 101 and 110 all carry a protocol worth attaching; any other status is
            // stored as an error with its reason and the loop moves on to the next note.
            if (retConsSitNFe != null && (retConsSitNFe.getCStat().equals("100") || retConsSitNFe.getCStat().equals("101") || retConsSitNFe.getCStat().equals("110"))) {
                protNFe = getProtNFe(retConsSitNFe.getProtNFe().getInfProt());
                if (protNFe == null) {
                    // A note with no protocol aborts the whole lot without showing stored errors,
                    // unlike a failed consultation.
                    return false;
                }
                TNfeProc nfeProc = getNFeProc(protNFe, null);
                final Document doc = getDocumentMarshal(nfeProc);
                // The marshalled nfeProc holds only protNFe at this point; the original NFe
                // element is imported and put before it so the file keeps the NFe-then-protNFe
                // order.
                Element elementNFeProc=(Element) doc.getElementsByTagName("nfeProc").item(0);
                Node nodeProtNFe= elementNFeProc.getFirstChild();
                Node nodeNFe = doc.importNode(elementNFe, true);
                elementNFeProc.insertBefore(nodeNFe, nodeProtNFe);                            
                
                // The extra namespace prefix left by marshalling is stripped, and the text
                // replacements below restore the default NFe namespace on the inserted element.
                doc.getDocumentElement().removeAttribute("xmlns:ns2");

                String strDados = Uteis.documentToString(doc);                
                strDados = strDados.replace(" standalone=\"no\"", "").replace("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
                String fileName = protNFe.getInfProt().getNProt() + "-procNFe.xml";
                if (!Uteis.criaArquivo(strDados, fileName, pathRetorno)) {
                    return false;
                }
            } else if (retConsSitNFe != null) {
                armazenaErros("Lote id: "+loteId+", chave de acesso: "+chNFe+". " + retConsSitNFe.getXMotivo());                
            }
        }      
        // Individual notes that fail to be found or authorized do not stop the loop; all stored
        // errors are shown together once the whole lot has been processed.
        if (erroArmazenado) {
            NotificaErros("Não foi possível gerar o arquivo xml das notas abaixo:","Protocolo NFe (Arquivo xml)");
            return false;
        }
        
        return true;
    }   
    
    
    public static boolean geraArquivoCancNFe(Integer nfId) {
        TRetConsSitNFe retConsSitNFe = consSituacaoNFe(nfId.intValue());
        if (retConsSitNFe == null) {
            return false;
        }
        TRetCancNFe retCancNFe = retConsSitNFe.getRetCancNFe();        
        if (retCancNFe==null) {
            return false;
        }
        final Document doc = getDocumentMarshal(retCancNFe);
        doc.getDocumentElement().removeAttribute("xmlns:ns2");
        String strDados = Uteis.documentToString(doc);
        strDados = strDados.replace(" standalone=\"no\"", "").replace("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
        String fileName = retCancNFe.getInfCanc().getNProt() + "-procCancNFe.xml";
        // Cancellation files always go to the configured return directory, with no choice of path.
        String pathRetorno =pathArquivosXmlRetorno;
        if (!Uteis.criaArquivo(strDados, fileName, pathRetorno)) {
            return false;
        }
        
        return true;
    } 
      
    public static boolean geraProcNFe(final TProtNFe protNFe) {       
        return geraProcNFe(protNFe,null,false);     
    }

    public static boolean geraProcNFe(final TProtNFe protNFe, String pathRetorno, boolean AlteraFileName) {
        TNFe nfe = getNFe(true);
        if (nfe == null) {
            return false;
        }
        return geraProcNFe(nfe, protNFe,pathRetorno,AlteraFileName);
    }

    public static boolean geraProcNFe(final TNFe nfe, final TProtNFe protNFe, String pathRetorno, boolean AlteraFileName) {
        return geraProcNFe(nfe, protNFe, pathRetorno, AlteraFileName, true);
    }

    public static boolean geraProcNFe(final TNFe nfe, final TProtNFe protNFe, String pathRetorno, boolean AlteraFileName, boolean gravarArquivo) {
        TNfeProc nfeProc = getNFeProc(protNFe, nfe);
        String strDados = getDadosMsg(nfeProc,Servico.NFEAUTORIZACAO,null,gravarArquivo);
        if (strDados == null) {
            return false;
        }
        String fileName = protNFe.getInfProt().getNProt() + "-procNFe.xml";
        // A null path falls back to the configured return directory, and a missing configuration
        // aborts.
        if (pathRetorno == null) {
            pathRetorno=getPathArquivosXmlRetorno();
            if (pathRetorno==null) {
                return false;
            }
        } 
        // When renaming is allowed the user picks the target in a save dialog; cancelling returns
        // false and writes nothing.
        if (AlteraFileName) {
            JFileChooser fileChooser = new JFileChooser();            
            File fileRetorno = new File(pathRetorno+fileName);
            fileChooser.setSelectedFile(fileRetorno);        
            int retorno = fileChooser.showSaveDialog(null);
            if (retorno != JFileChooser.APPROVE_OPTION) {
                return false;
            }
            fileName=fileChooser.getSelectedFile().getName();
            pathRetorno=fileChooser.getCurrentDirectory().getPath();
        }  
        // The NFe copy is saved through salvaArquivo before the procNFe file is written; if that
        // save fails, no procNFe file is created.
        if (!salvaArquivo(protNFe.getInfProt().getChNFe()+"-nfe.xml", strDados, nfId)) {
            return false;
        }
        if (!Uteis.criaArquivo(strDados, fileName, pathRetorno)) {
            return false;
        }
        
        return true;
    }  

    public static boolean enviaInutilizacao(int Id) throws SQLException {
        String query;

        query = "SELECT NINTAno, NINTNumeroInicial, NINTNumeroFinal, NINTModeloNF, NINTSerieNF, NINTJustificativa\n"
                + "  FROM NFesInutilizacaos WITH(NOLOCK)\n"
                + " WHERE NFesInutilizacao_ID=" + Id;
        ResultSet rst = openRecordset(query, null);
        if (!rst.next()) {
            return false;
        }

        String ano = rst.getString("NINTAno");
        String modeloNF = rst.getString("NINTModeloNF");
        // The model is kept in a static field, so later calls in the same run see the model of the
        // last disabled range.
        MODELO_NOTA=modeloNF;
        String nfNumSerie = rst.getString("NINTSerieNF");
        // A null series in the table defaults to series 1.
        if (rst.wasNull()) {
            nfNumSerie = "1";
        }
        // In emission type 3 the series is moved into the 900 range, e.g. series 1 becomes 901; a
        // series already starting with 9 is kept as is.
        if (getTipoEmissao().equals("3") && !nfNumSerie.startsWith("9")) {
            nfNumSerie = String.valueOf(900 + Integer.valueOf(nfNumSerie));
        }
        String numInicial = rst.getString("NINTNumeroInicial");
        String numFinal = rst.getString("NINTNumeroFinal");
        String justificativa = rst.getString("NINTJustificativa");
        closeResultSet(rst);

        TInutNFe inutNFe = new TInutNFe();
        inutNFe.setVersao("4.00");
        TInutNFe.InfInut infInut = new TInutNFe.InfInut();

        String tpAmb = getAmbiente();
        if (tpAmb == null) {
            return false;
        }
        infInut.setTpAmb(tpAmb);
        infInut.setXServ("INUTILIZAR");

        infInut.setCUF(getCodigoUF(getUfSefaz()));
        infInut.setAno(ano);
        infInut.setCNPJ(getCnpjEmitente());
        infInut.setMod(modeloNF);
        infInut.setSerie(nfNumSerie);
        infInut.setNNFIni(numInicial);
        infInut.setNNFFin(numFinal);

        infInut.setXJust(Uteis.texto2NFe(justificativa, 255));

        /*
         * Criar ID que e a TAG onde e preenchida com os dados da TAG 
         * UF, Ano, CNPJ, Mod. Doc. Fiscal, Serie do Doc. Fiscal, Nro Inicial, Nro Final)
         */
        ano = "00" + ano;
        // Each part is left-padded and cut to fixed width: year "2024" becomes "24", series "1"
        // becomes "001", number "123" becomes "000000123". Longer values are truncated from the
        // left.
        ano = ano.substring(ano.length() - 2);
        nfNumSerie = "000" + nfNumSerie;
        nfNumSerie = nfNumSerie.substring(nfNumSerie.length() - 3);
        numInicial = "000000000" + numInicial;
        numInicial = numInicial.substring(numInicial.length() - 9);
        numFinal = "000000000" + numFinal;
        numFinal = numFinal.substring(numFinal.length() - 9);
        // The Id concatenates UF code, 2-digit year, issuer CNPJ, model, 3-digit series and the
        // 9-digit start and end numbers; the file name below repeats the same sequence without the
        // "ID" prefix.
        String tagID = "ID" + getCodigoUF(getUfSefaz()) + ano + getCnpjEmitente() + modeloNF + nfNumSerie + numInicial + numFinal;

        infInut.setId(tagID);
        inutNFe.setInfInut(infInut);

        String fileName = getCodigoUF(getUfSefaz()) + ano + getCnpjEmitente() + modeloNF + nfNumSerie + numInicial + numFinal + "-ped-inu.xml";
        TRetInutNFe retInut = (TRetInutNFe) request(inutNFe, "4.00", Servico.NFEINUTILIZACAO, fileName);
        if (retInut == null) {
            return false;
        }
        // Only status 102 is written to the table; any other answer is shown to the user and
        // reported as failure.
        if (!setRetInutilizacao(Id, retInut)) {
            return false;
        }

        return true;
    }

    public static boolean setRetInutilizacao(int Id, TRetInutNFe retInut) {
        String strSQL;
        TRetInutNFe.InfInut infInut = retInut.getInfInut();
        // infInut is read before this null check, so a null retInut fails on the previous line and
        // never reaches the else branch.
        if (retInut != null) {
            if (retInut.getInfInut().getCStat().equals("102")) {
                strSQL = "update NFesInutilizacaos\n"
                        + "  set NINTdhRecbto=?,\n"
                        + "      NINTnProt=?,\n"
                        + "      NINTStatuID=(select Dado_ID from Dados with(nolock) where DadCodigo=? and DadDadosTipoID in(select DadosTipo_ID from DadosTipos with(nolock) where DadosTipo like '%nfe%'))\n"
                        + "  where NFesInutilizacao_ID="+Id;
                if (!executaSQL(strSQL,
                        new Object[]{Uteis.strToDate(infInut.getDhRecbto().toString(), "yyyy-MM-dd'T'HH:mm:ss"),
                            infInut.getNProt(), infInut.getCStat()})) {
                    return false;
                }
            } else {
                showMessage(infInut.getCStat() + ": " + infInut.getXMotivo(), "NFe - Retorno Inutilização", JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        }
        return true;
    }

    public static TRetConsSitNFe consSituacaoNFe(int nfID) {
        String query = "SELECT NFchNFe FROM NFs WITH(NOLOCK) WHERE NF_ID=?";
        Object[] registro = readRegistroUnicoToArray(query, new Object[]{nfID});
        Object chNFe = (registro == null ? null : registro[0]);
        if (chNFe == null) {
            showMessage("NF_ID " + nfID + ", não foi possível obter a chave de acesso.", "NFe - Consulta de Situação", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return consSituacaoNFe(chNFe.toString());
    }
    
    public static TRetConsSitNFe consSituacaoNFe(String chNFe) {
        if (chNFe == null) {
            showMessage("Chave de acesso não pode ser nula", "NFe", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        // Characters 21 and 22 of the access key hold the model; a model 65 key switches the
        // shared model setting before the request is built. Keys shorter than 22 characters throw
        // here.
        if (chNFe.substring(20, 22).equals("65")) {
            setModeloNota("65");
        }
        
        TConsSitNFe consSit = new TConsSitNFe();
        consSit.setVersao("4.00");

        String tpAmb = getAmbiente();
        if (tpAmb == null) {
            return null;
        }
        consSit.setTpAmb(tpAmb);
        consSit.setXServ("CONSULTAR");
        consSit.setChNFe(chNFe);

        return (TRetConsSitNFe) request(consSit, "4.00", Servico.NFECONSULTAPROTOCOLO, null);
    }
       
    public static boolean setRetConsSituacaoNFe(TRetConsSitNFe retConsSit) {
        String strSQL;
        TProtNFe.InfProt infProt = retConsSit.getProtNFe().getInfProt();
        TRetCancNFe.InfCanc infCanc = null;
        if (retConsSit.getRetCancNFe() != null) {
            infCanc = retConsSit.getRetCancNFe().getInfCanc();
        }        
        Integer nfid=nfId;
        String chNFe=retConsSit.getChNFe();
        // The row is located by digits 36 to 43 of the access key rather than by the nfId field,
        // so a key whose slice is not numeric throws NumberFormatException before any query runs.
        nfid=Integer.valueOf(chNFe.substring(35, 43));
        
        if (infProt != null) {
            strSQL = "SELECT NF_ID, (SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=NFStatusProcessadoID) StatusProcessamento, "
                   + "(SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=NFStatusCanceladoID) StatusCancelamento "
                   + "FROM NFs WITH(NOLOCK) WHERE NF_ID=?";
            Object[] registro = readRegistroUnicoToArray(strSQL, new Object[]{nfid});
   
             if (registro==null) {
                armazenaErros("Não foi possível encontrar o registro da nota com esta chave de acesso: "+infProt.getChNFe());
                return false;
            }
            String statusProcessamento = (String) registro[1];
            String statusCancelamento = (String) registro[2];
            // Reprocessing is skipped only when the note is already authorized (100 or 110);
            // otherwise it proceeds unless the cancellation status already equals the returned
            // code. Because && binds tighter than ||, a null processing status always enters the
            // block.
            if (statusProcessamento == null || !statusProcessamento.equals("100") && !statusProcessamento.equals("110") && (statusCancelamento == null || !statusCancelamento.equals(infProt.getCStat()))) {
                if (infProt.getCStat().equals("100") || infProt.getCStat().equals("110")) {
                    strSQL = "update NFs\n"
                            + "  set NFdhRecbto=?,\n"
                            + "      NFnProt=?,\n"
                            + "      NFStatusProcessadoID=(select Dado_ID from Dados with(nolock) where DadCodigo=? and DadDadosTipoID in(select DadosTipo_ID from DadosTipos with(nolock) where DadosTipo like '%nfe%')),\n"
                            + "      NFNFeDigestValue=?\n"
                            + "  where NF_ID=?\n";
                    if (!executaSQL(strSQL, new Object[]{Uteis.strToDate(infProt.getDhRecbto(), "yyyy-MM-dd'T'HH:mm:ss"), infProt.getNProt(), infProt.getCStat(), getDigestValue(retConsSit.getProtNFe()), nfid})) {
                        return false;
                    }
                } else {
                    strSQL = "update NFs\n"
                            + "  set NFStatusProcessadoID=(select Dado_ID from Dados with(nolock) where DadCodigo=? and DadDadosTipoID in(select DadosTipo_ID from DadosTipos with(nolock) where DadosTipo like '%nfe%'))\n"
                            + "  where NF_ID=?\n";
                    if (!executaSQL(strSQL, new Object[]{infProt.getCStat(),nfid})) {
                        return false;
                    }
                    // The status row is updated before the message is stored, so a rejected note
                    // still records its rejection code even though this method reports failure.
                    armazenaErros("NF_ID " + nfId + ", " + infProt.getCStat() + ": " + infProt.getXMotivo());
                    return false;
                }
            }
            // A cancellation is written only once: it is skipped when the stored cancellation
            // status is already 101 or equals the returned code.
            if (infCanc != null && (statusCancelamento == null || !statusCancelamento.equals("101") && !statusCancelamento.equals(infCanc.getCStat()))) {
                if (infCanc.getCStat().equals("101")) {
                    strSQL = "update NFs\n"
                            + "  set NFdhRecbtoCanc=?,\n"
                            + "      NFnProtCanc=?,\n"
                            + "      NFStatusCanceladoID=(select Dado_ID from Dados with(nolock) where DadCodigo=? and DadDadosTipoID in(select DadosTipo_ID from DadosTipos with(nolock) where DadosTipo like '%nfe%'))\n"
                            + "  where NF_ID=?\n";
                    if (!executaSQL(strSQL, new Object[]{Uteis.strToDate(infCanc.getDhRecbto().toString(), "yyyy-MM-dd'T'HH:mm:ss"), infCanc.getNProt(), infCanc.getCStat(), nfid})) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static TProtNFe.InfProt getInfProt(int nfId) {
        TProtNFe.InfProt infProt = new TProtNFe.InfProt();
        String query = "SELECT NFChNFe, NFdhRecbto, NFnProt,\n"
                + "      (SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=ISNULL(NFStatusCanceladoID,NFStatusProcessadoID)) Status,\n"
                + "      (SELECT Dado FROM Dados WITH(NOLOCK) WHERE Dado_ID=ISNULL(NFStatusCanceladoID,NFStatusProcessadoID)) Motivo,\n"
                + "      (SELECT DadCodigo FROM Dados WITH(NOLOCK) WHERE Dado_ID=NltTpAmbienteID) Ambiente,\n"
                + "       NFNFeDigestValue, NFNFeVersaoAplicativoLote\n"
                + "  FROM NFs WITH(NOLOCK) INNER JOIN NFesLotes WITH(NOLOCK) ON NFesLote_ID=NFNFesLoteID\n"
                + "  WHERE NF_ID=?";
        Object[] registro = readRegistroUnicoToArray(query, new Object[]{nfId});
        if (registro == null) {
            return null;
        }
        infProt.setChNFe((String) registro[0]);
        Timestamp dhRecbto = (Timestamp) registro[1];
        // Stored timestamps are formatted with an offset (XXX), matching the dhRecbto format used
        // in the protocol.
        infProt.setDhRecbto(Uteis.dateFormate(dhRecbto, "yyyy-MM-dd'T'HH:mm:ssXXX"));
        BigDecimal nProt = (BigDecimal) registro[2];
        // Notes without a protocol number get neither nProt nor an Id; the remaining fields are
        // still filled.
        if (nProt!=null) {
            infProt.setNProt(nProt.toString()); 
        }        
        infProt.setCStat((String) registro[3]);
        infProt.setXMotivo((String) registro[4]);
        infProt.setTpAmb((String) registro[5]);
        // The digest column must not be null here, since it is converted to bytes without a check.
        infProt.setDigVal(((String) registro[6]).getBytes());//NFNFeDigestValue
        infProt.setVerAplic((String) registro[7]);
        if (nProt!=null) {
            infProt.setId("ID" + nProt.toString());
        }

        return infProt;
    }

    /**
     * Builds a new protocol wrapper at version 4.00, copying every field of the given infProt into
     * a fresh element. A null input yields null.
     */
    public static TProtNFe getProtNFe(final TProtNFe.InfProt infProt) {
        if (infProt == null) {
            return null;
        }
        TProtNFe protNFe = new TProtNFe();
        protNFe.setVersao("4.00");
        TProtNFe.InfProt protNFeInf = new TProtNFe.InfProt();
        protNFeInf.setChNFe(infProt.getChNFe());
        protNFeInf.setCStat(infProt.getCStat());
        protNFeInf.setDhRecbto(infProt.getDhRecbto());
        protNFeInf.setNProt(infProt.getNProt());
        protNFeInf.setDigVal(infProt.getDigVal());
        protNFeInf.setId(infProt.getId());
        protNFeInf.setTpAmb(infProt.getTpAmb());
        protNFeInf.setVerAplic(infProt.getVerAplic());
        protNFeInf.setXMotivo(infProt.getXMotivo());

        protNFe.setInfProt(protNFeInf);

        return protNFe;
    }
  
    public static void setConsCadastroMostraMsg(boolean m) {
        consCadastroMostraMsg = m;
    }

    public static TRetConsCad getConsCadastro(String uf, String nrDoc) {
        if (nrDoc==null || nrDoc.isEmpty()) {
            return null;
        }        
        // Only 11-digit (CPF) or 14-digit (CNPJ) documents are queried; any other length returns
        // null with no message.
        if (nrDoc.length() != 11 && nrDoc.length() != 14) {
            return null;
        }
        if (nrDoc.length() == 14) {
            // A 14-digit number goes in the CNPJ slot and an 11-digit one in the CPF slot of the
            // four-argument overload.
            return getConsCadastro(uf, null, nrDoc, null);
        }    
        if (nrDoc.length() == 11) {
            return getConsCadastro(uf, null, null, nrDoc);
        }
        
        return null;
    }
}
