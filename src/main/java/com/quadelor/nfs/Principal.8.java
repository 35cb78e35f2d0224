package com.quadelor.nfs;
import br.inf.portalfiscal.nfe.TNFe;
import com.quadelor.uteis.Uteis;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Principal {

    private static String MODELO_NOTA;
    private static String INDICADOR_PRESENCA_COMPRADOR;
    private static String INDICADOR_INTERMEDIADOR;

    private static int nfId;

    private static boolean erroCritico;

    private static boolean erroArmazenado;

    /**
     * Builds the ide group from the current row of rst and adds referenced notes from a second
     * query. Problems are collected through armazenaErros rather than thrown. The method returns
     * null when any error has been stored, when the print type is invalid, or when the environment
     * or system version is missing. When preencheCampos is true, a missing note number or issue
     * date gets a placeholder value.
     */
    private static TNFe.InfNFe.Ide getIde(ResultSet rst, TNFe.InfNFe infNFe, boolean preencheCampos) throws SQLException {
        String nomeCampoChaveAcessoNF, xNatOpe, identDestino;
        TNFe.InfNFe.Ide ide = new TNFe.InfNFe.Ide();

        //Código da UF do emitente do Documento Fiscal
        Pattern pattern;
        Matcher matcherNomeObjeto;
        String cUF = rst.getString("NFFiCodIBGECidade");
        if(cUF != null && !cUF.isEmpty()) {
            // The first two digits of the IBGE city code are the state code. The same city code is
            // reused below for cMunFG.
            ide.setCUF(cUF.substring(0, 2));
        }
        if(ide.getCUF() == null)
            armazenaErros("NF id=" + nfId + ", código (IBGE) da uf não informado. (emitente)");
        //Código numérico sequencial
        String cNF = rst.getString("NF_ID");
        if (cNF != null) {
            // Pads with nine zeros and keeps the rightmost 8 digits. For example, NF_ID "123"
            // becomes "000000000123" and then "00000123". Longer ids lose their leftmost digits.
            cNF = Uteis.texto2NFe("000000000" + Uteis.soNumeros(cNF), 8, Uteis.TipoTruncaFrase.ESQUERDA);
            if (!cNF.isEmpty())
                ide.setCNF(cNF);
        }
        if (ide.getCNF() == null)
            armazenaErros("NF id=" + nfId + ", código númerico sequencial (NF_ID) não informado.");

        //Descrição da Natureza da Operação
        xNatOpe = rst.getString("NFNatOperacaoNota");
        if(xNatOpe != null) {
            xNatOpe = Uteis.texto2NFe(xNatOpe, 60);
            if(!xNatOpe.isEmpty())
                ide.setNatOp(xNatOpe);
        }
        if (ide.getNatOp() == null)
            armazenaErros("NF id=" + nfId + ", descrição da natureza da operação não informado.");

        //Código do modelo do Documento Fiscal
        ide.setMod(MODELO_NOTA);
        if (ide.getMod() == null)
            armazenaErros("NF id=" + nfId + ", código do modelo do documento fiscal não informado.");
        else if (!"<<55>>,<<65>>".contains("<<" + MODELO_NOTA + ">>"))
            armazenaErros("NF id=" + nfId + ", código do modelo do documento fiscal inválido." + " (" + MODELO_NOTA + ")");

        //Série do Documento Fiscal
        String nfNumSerie = rst.getString("NFSerieNota");
        if(nfNumSerie == null)
            nfNumSerie = "1";
        // For emission type 3 the series is moved into the 900 range, so "1" becomes "901". A
        // series that already starts with 9 is kept. A non-numeric series makes Integer.valueOf
        // throw NumberFormatException.
        if (getTipoEmissao().equals("3") && !nfNumSerie.startsWith("9"))
            nfNumSerie = String.valueOf(900 + Integer.valueOf(nfNumSerie));
        ide.setSerie(nfNumSerie);
        if (ide.getSerie() == null)
            armazenaErros("NF id=" + nfId + ", série do documento fiscal não informada.");

        //Número do Documento Fiscal
        String numNota = rst.getString("NFNumNota");
        // The placeholder number is used only when preencheCampos is set. Otherwise a missing
        // number is reported.
        if ((numNota == null || numNota.isEmpty()) && preencheCampos)
            numNota = "999999999";
        if (numNota != null && !numNota.isEmpty())
            ide.setNNF(numNota);
        if (ide.getNNF() == null)
            armazenaErros("NF id=" + nfId + ", número do documento fiscal não informado.");

        //Data e hora de emissão do Documento Fiscal
        Date dataEmissao = rst.getDate("NFDataEmissao");
        // Falls back to the current time only when preencheCampos is set.
        if (dataEmissao == null && preencheCampos)
            dataEmissao = new Date();
        if(dataEmissao != null)
            ide.setDhEmi(Uteis.dateFormate(dataEmissao, "yyyy-MM-dd'T'HH:mm:ssXXX"));
        if (ide.getDhEmi() == null) {
            armazenaErros("NF id=" + nfId + ", data de emissão não informada.");
        }

        //Data e hora da Saída ou da Entrada da Mercadoria
        // somente para notas de modelo 55
        Date dataSaiEnt = rst.getDate("NFDataEntrega");
        if(dataSaiEnt != null && "55".contains(MODELO_NOTA)) {
            ide.setDhSaiEnt(Uteis.dateFormate(dataSaiEnt,"yyyy-MM-dd'T'HH:mm:ssXXX"));
        }

        //Tipo de Operação
        String tpNF = rst.getString("NFTipoNF");
        if(tpNF != null && !tpNF.isEmpty()){
            // E maps to 0 (entry) and S maps to 1 (exit). Any other non-empty value is passed
            // through unchanged.
            if(tpNF.compareToIgnoreCase("E") == 0)
                tpNF = "0";
            else if(tpNF.compareToIgnoreCase("S") == 0)
                tpNF = "1";
            ide.setTpNF(tpNF);
        }
        if(ide.getTpNF() == null)
            armazenaErros("NF id=" + nfId + ", tipo (Entrada/Saída) de documento fiscal não informado.");

        //Identificador de local de destino da operação
        identDestino = rst.getString("NFIdentDestino");
        // The value is set before validation, so an invalid code still ends up in ide.
        ide.setIdDest(identDestino);
        if(ide.getIdDest() == null) {
            armazenaErros("NF id=" + nfId + ", Identificador de local de destino da operação não informado." +
                    " (1=Operação Interna, 2=Operação Interestadual, 3=Operação com Exterior)");
        } else if(!"<<1>>,<<2>>,<<3>>".contains("<<" + identDestino + ">>")) {
            armazenaErros("NF id=" + nfId + ", Identificador de local de destino da operação inválido." +
                    " (" + identDestino + ", são válidos 1=Operação Interna, 2=Operação Interestadual, 3=Operação com Exterior)");
        }

        //Código do Município de Ocorrência do Fato Gerador
        String cMunFG = rst.getString("NFFiCodIBGECidade");
        if (cMunFG != null && !cMunFG.isEmpty())
            ide.setCMunFG(cMunFG);
        if (ide.getCMunFG() == null)
            armazenaErros("NF id=" + nfId + ", código do município de ocorrência do fato gerador não informado. (icms)");

        //Chave de acesso do Documento Fiscal
        if (campoExiste("NFsReferenciadas", "NFsRefChNfReferenciada"))
            nomeCampoChaveAcessoNF = "ISNULL(NFsRefChNfReferenciada, NFchNFe) NFchNFe";
        else
            nomeCampoChaveAcessoNF = "NFchNFe";
        ResultSet rstTemp = null;
        // When the NFsRefChNfReferenciada column exists, the stored referenced key takes
        // precedence over the referenced note's own NFchNFe through ISNULL.
        String query = "SELECT NF_ID, " + nomeCampoChaveAcessoNF +",\n" +
                "\t    NFUF, NFCNPJCPF, NFNumNota, NFDataEmissao, NFsReferenciada TpNFReferenciada, NFModeloNota, NFnECF, NFSerieNota \n" +
                "  FROM NFs WITH(NOLOCK) \n" +
                "    LEFT JOIN NFsReferenciadas WITH(NOLOCK) ON NF_ID=NFsRefNFReferenciadaID \n" +
                "  WHERE NFsRefNFID=" + nfId + " \n";
        rstTemp = openRecordset(query, null);
        // Each row becomes one NFref. It is added only while no error has been stored, counting
        // errors from earlier fields and earlier rows too.
        while(rstTemp.next()){
            TNFe.InfNFe.Ide.NFref nfRef = new TNFe.InfNFe.Ide.NFref();
            //Tipo da NF referenciada
            String tpNFReferenciada = rstTemp.getString("TpNFReferenciada");
            if(tpNFReferenciada != null && "0, 1, 2, 3".contains(tpNFReferenciada)){
                if(tpNFReferenciada.equals("0")) {
                    String refNFe = rstTemp.getString("NFchNFe");
                    if (refNFe != null && !refNFe.isEmpty())
                        nfRef.setRefNFe(refNFe);
                    if(nfRef.getRefNFe() == null)
                        armazenaErros("NF id=" + nfId + ", chave de acesso não informada. (nota referenciada)");
                }else if(tpNFReferenciada.equals("1")) {
                    TNFe.InfNFe.Ide.NFref.RefNF refNF = new TNFe.InfNFe.Ide.NFref.RefNF();
                    //Código da UF do emitente
                    String uf = rstTemp.getString("NFUF");
                    if(uf != null && !uf.isEmpty())
                        refNF.setCUF(getCodigoUF(uf));
                    if(refNF.getCUF() == null)
                        armazenaErros("NF id=" + nfId + ", uf não informada. (nota referenciada)");
                    //Ano e Mês de emissão da NF-e
                    Date dtEmissao = rstTemp.getDate("NFDataEmissao");
                    if(dtEmissao != null){
                        // Year and month as four digits, for example a date in March 2021 gives
                        // "2103".
                        String aamm = Uteis.dateFormate(dtEmissao,"yyMM");
                        refNF.setAAMM(aamm);
                    }
                    if(refNF.getAAMM() == null)
                        armazenaErros("NF id=" + nfId + ", data de emissão não informada. (nota referenciada)");
                    //CNPJ do emitente
                    String cnpj = rstTemp.getString("NFCNPJCPF");
                    if (cnpj != null && !cnpj.isEmpty()) {
                        // Keeps only the digits of the CNPJ. If nothing is left, the CNPJ stays
                        // unset and is reported.
                        cnpj = Uteis.soNumeros(cnpj);
                        if(!cnpj.isEmpty())
                            refNF.setCNPJ(cnpj);
                    }
                    if(refNF.getCNPJ() == null)
                        armazenaErros("NF id=" + nfId + ", cnpj não informado. (nota referenciada)");
                    //Modelo do documento fiscal
                    String modeloNF = rstTemp.getString("NFModeloNota");
                    // Any model other than 01 or 02, including a missing one, is forced to "01".
                    if(modeloNF == null || modeloNF.isEmpty() || !"<01>,<02>".contains("<"+modeloNF+">"))
                        modeloNF = "01";
                    refNF.setMod(modeloNF);
                    //Serie do documento fiscal
                    String serieNF = rstTemp.getString("NFSerieNota");
                    // A missing series defaults to "0".
                    if(serieNF == null || serieNF.isEmpty())
                        serieNF = "0";
                    refNF.setSerie(serieNF);
                    //Número do Documento Fiscal referenciado
                    String nNF = rstTemp.getString("NFNumNota");
                    if (nNF != null && !nNF.isEmpty()){
                        // Strips leading zeros, so "000123" becomes "123". An all-zero number
                        // becomes an empty string, which is still set.
                        pattern = Pattern.compile("^0*");  // remove zeros a esquerda
                        matcherNomeObjeto = pattern.matcher(nNF);
                        if(matcherNomeObjeto.find())
                            nNF = matcherNomeObjeto.replaceAll(Matcher.quoteReplacement(""));
                        refNF.setNNF(nNF);
                    }
                    if(refNF.getNNF() == null)
                        armazenaErros("NF id=" + nfId + ", número da nota não informado. (nota referenciada)");
                    // The paper-note reference is attached only if no error has been stored so
                    // far.
                    if(!erroArmazenado)
                        nfRef.setRefNF(refNF);
                } else if(tpNFReferenciada.equals("3")) {
                    TNFe.InfNFe.Ide.NFref.RefECF refECF = new TNFe.InfNFe.Ide.NFref.RefECF();
                    String modCupom = rstTemp.getString("NFModeloNota");
                    // For referenced receipts, the model, ECF number and COO are copied as stored,
                    // with no format change.
                    if (modCupom != null && !modCupom.isEmpty())
                        refECF.setMod(modCupom);
                    if (refECF.getMod() == null)
                        armazenaErros("NF id=" + nfId + ", modelo do documento fiscal não informado. (cupom referenciado)");

                    String nECF = rstTemp.getString("NFnECF");
                    if (nECF != null && !nECF.isEmpty())
                        refECF.setNECF(nECF);
                    if (refECF.getNECF() == null)
                        armazenaErros("NF id=" + nfId + ", número do ECF não informado. (cupom referenciado)");

                    String nCOO = rstTemp.getString("NFNumNota");
                    if (nCOO != null && !nCOO.isEmpty()) {
                        refECF.setNCOO(nCOO);
                    }
                    if (refECF.getNCOO() == null)
                        armazenaErros("NF id=" + nfId + ", número do cupom não informado. (cupom referenciado)");

                    if (!erroArmazenado) {
                        nfRef.setRefECF(refECF);
                    }
                }
            } else {
                // Missing or unrecognised reference types are reported, and that row's NFref is
                // then skipped through the error flag.
                armazenaErros("NF id=" + nfId + ", tipo NF referenciada inválido ou não informado. (nota referenciada)");
            }
            if (!erroArmazenado) {
                ide.getNFref().add(nfRef);
            }
        }
        closeResultSet(rstTemp);

        //Tipo de impressão do DANFE
        String tpImp = getTipoImpressao();
        // An invalid print type is critical. It sets erroCritico and returns at once, skipping
        // every later check.
        if(tpImp != null && "<<0>>,<<1>>,<<2>>,<<3>>,<<4>>,<<5>>".contains("<<" + tpImp + ">>")){
            ide.setTpImp(tpImp);
        } else {
            erroCritico = true;
            armazenaErros("NF id=" + nfId + ", formato de impressão do DANFE inválido.");
            return null;
        }

        //forma de emissão da NFe
        String tpEmissao = getTipoEmissao();
        // Model 65 accepts only emission types 5 and 9 on top of the general list. This check and
        // the next can both store the same message.
        if (tpEmissao == null || !"<<1>>,<<2>>,<<3>>,<<4>>,<<5>>,<<6>>,<<7>>,<<9>>".contains("<<" + tpEmissao + ">>")
                || ((ide.getMod()!=null && ide.getMod().contains("65")) && !"<<5>>,<<9>>".contains("<<" + tpEmissao + ">>"))){
            armazenaErros("NF id=" + nfId + ", código da forma de emissão da NFe inválido.");
        }

        //tipo de emissão da NFe
        ide.setTpEmis(tpEmissao);
        if (ide.getTpEmis() == null || !"<<1>>,<<2>>,<<3>>,<<4>>,<<5>>,<<6>>,<<7>>,<<9>>".contains("<<" + tpEmissao + ">>")){
            armazenaErros("NF id=" + nfId + ", código da forma de emissão da NFe inválido.");
        }

        //Identificador da NFe e o Dígito Verificador da chave de acesso
        String chNFe = montaChaveNFe(rst);
        if (chNFe == null) {
            armazenaErros("NF id=" + nfId + ", código da chave de acesso, da NFe, inválido");
        } else {
            // The Id is "NFe" followed by the key, so a 44-character key gives the required length
            // of 47.
            chNFe = "NFe" + chNFe;
            infNFe.setId(chNFe);
            if(infNFe.getId().length() != 47)
                armazenaErros("NF id=" + nfId + ", campo identificador da assinatura, da NFe, inválido.");

            // Keeps only the last character of the Id, which is the key's check digit.
            ide.setCDV(Uteis.texto2NFe(chNFe, 1, Uteis.TipoTruncaFrase.ESQUERDA));
            if(ide.getCDV() == null)
                armazenaErros("NF id=" + nfId + ", dígito verificador da chave de acesso da NFe inválido.");
        }

        //Identificação do Ambiente
        String identAmbiente = getAmbiente();
        ide.setTpAmb(identAmbiente);
        // A missing environment is critical. It returns without storing any message.
        if (ide.getTpAmb() == null) {
            erroCritico = true;
            return null;
        }

        //Finalidade de emissão da NF-e
        String finNFe = rst.getString("NFFinalidade");// 1 – NF-e normal; 2 – NF-e complementar; 3 – NF-e de ajuste; 4 – Devolução/Retorno.
        if (finNFe == null || !"<<1>>,<<2>>,<<3>>,<<4>>".contains("<<" + finNFe + ">>"))
            armazenaErros("NF id=" + nfId + ", código da finalidade de emissão, inválido. (NFe)");
        // The finality is recorded and set even when it failed validation above.
        setFinalidade(finNFe);
        ide.setFinNFe(finNFe);

        //Indica operação com Consumidor final
        String indFinal = rst.getString("NFCodConsumidorFinal");// 0=Normal; 1=Consumidor final;
        if(indFinal == null || !"<<0>>,<<1>>".contains("<<" + indFinal + ">>"))
            armazenaErros("NF id=" + nfId + ", código da operação com consumidor final, inválido. (NFe)");
        ide.setIndFinal(indFinal);

        //Indicador de presença do comprador no estabelecimento comercial (0=Não se aplica (ex: NF-e emissa para finalidade de devolução));
        //1=Operação presencial; 2=Operação NÃO presencial pela Internet; 3=Operação NÃO presencial Teleatendimento
        //4=NFC-e em operação com entrega a domicílio; 9=Operação NÃO presencial, outros
        if("<<0>>,<<1>>,<<2>>,<<3>>,<<4>><<5>>,<<9>>".contains("<<" + INDICADOR_PRESENCA_COMPRADOR + ">>")){
            // The indicator is set only when it is in the accepted list. Otherwise an invalid-code
            // error is stored.
            ide.setIndPres(INDICADOR_PRESENCA_COMPRADOR);
            if (ide.getIndPres() == null) {
                armazenaErros("NF id=" + nfId + ", código indicador de presença do comprador, não informado. (NFe)");
            }
        } else {
            armazenaErros("NF id=" + nfId + ", código indicador de presença do comprador, inválido. (NFe)");
        }

        //Indicador de intermediador/marketplace (0=Operação sem intermediador (em site ou plataforma própria));
        //1=Operação em site ou plataforma de terceiros (intermediadores/marketplace))
        if("<<0>>,<<1>>".contains("<<" + INDICADOR_INTERMEDIADOR + ">>")){
            // An intermediary value outside 0 or 1 is silently left unset. It is reported only
            // under the rule below.
            ide.setIndIntermed(INDICADOR_INTERMEDIADOR);
        }

        //Indicador de intermediador obrigatório nas operações não presenciais
        if("<<2>>,<<3>>,<<4>>,<<9>>".contains("<<" + INDICADOR_PRESENCA_COMPRADOR + ">>")){
            // The intermediary is required for non-presential operations only while
            // Uteis.dataVigente is true for that date.
            if (ide.getIndIntermed() == null && Uteis.dataVigente("04/04/2022", null)) {
                armazenaErros("NF id=" + nfId + ", tipo de intermediador, não informado. (NFe)");
            }
        }

        //Processo de emissão
        ide.setProcEmi("0");// 0 – emissão de NF-e com aplicativo do contribuinte;

        //Identificador da versão do processo de emissão (informar a versão do aplicativo emissor de NF-e)
        ide.setVerProc(getVersaoSistema());
        // A missing system version returns null without storing a message.
        if (ide.getVerProc() == null) {
            return null;
        }

        // Any emission type other than normal (1) must carry the contingency date and time and a
        // justification.
        if(!tpEmissao.equals("1")) {
            //Data e hora da entrada em contingência
            ide.setDhCont(getDataHoraEntradaContingencia());
            if (ide.getDhCont() == null) {
                armazenaErros("NF id=" + nfId + ", faltou informar a data e a hora da entrada em contingência. (NFe)");
            }

            //Justificativa da entrada em contingência
            ide.setXJust(getJustificativaEntradaContingencia());
            if (ide.getXJust() == null) {
                armazenaErros("NF id=" + nfId + ", faltou informar a justificativa da entrada em contingência. (NFe)");
            }
        }

        // erroArmazenado is a static flag and is not reset here, so an error stored before this
        // call also makes the method return null.
        if(erroArmazenado)
            return null;

        return ide;
    }

}
