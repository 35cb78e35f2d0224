package com.quadelor.nfs;

import br.inf.portalfiscal.nfe.TNFe;
import com.quadelor.nfs.nfe.NFe;
import com.quadelor.uteis.Uteis;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Builds the NF-e total, tax and transport groups from a result set row. The static fields carry
 * context between calls: nfId and nfItemId only label error messages, and erroArmazenado stays set
 * once any error is stored, so every later builder that checks it also returns null.
 */
public class Principal {

    private static NFe nfe;
    private static int nfId;
    private static int nfItemId;
    private static boolean erroArmazenado;

    /**
     * Builds the COFINS group taxed by quantity, with CST always "03". getDouble returns 0 for SQL
     * NULL, so wasNull must be checked right after each read. Any missing field is recorded, and
     * the method returns null if any error has been stored, including one from an earlier item.
     */
    private static TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde getCofinsQtde(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde cofins = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde();

        cofins.setCST("03");

        String qBCProd = Uteis.decimalFormate(rst.getDouble("NFsItemQuant"), 4);

        if (!rst.wasNull()) {
            cofins.setQBCProd(qBCProd);
        }

        if (cofins.getQBCProd() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", quantidade vendida, não informada. (cofins - qtde)");
        }

        String vAliqProd = Uteis.decimalFormate(rst.getDouble("NFsItemVAliqCOFINS"), 4);

        if (!rst.wasNull()) {
            cofins.setVAliqProd(vAliqProd);
        }

        if (cofins.getVAliqProd() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", alíquota do cofins (em reais), não informada. (cofins - qtde)");
        }

        String vCOFINS = Uteis.decimalFormate(rst.getDouble("NFsItemCOFINS"), 2);

        if (!rst.wasNull()) {
            cofins.setVCOFINS(vCOFINS);
        }

        if (cofins.getVCOFINS() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor do cofins, não informado. (cofins - qtde)");
        }

        if (erroArmazenado) {
            return null;
        }

        return cofins;
    }

    /**
     * Accepts only CST 04, 06, 07, 08 and 09 for the non-taxed COFINS group. Any other code is
     * recorded as an error, and the method then returns null.
     */
    private static TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT getCofinsNT(ResultSet rst, String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofins = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT();

        cofins.setCST(cst);

        if (
            (!cofins.getCST().equals("04")) &&
            (!cofins.getCST().equals("06")) &&
            (!cofins.getCST().equals("07")) &&
            (!cofins.getCST().equals("08")) &&
            (!cofins.getCST().equals("09"))
        ) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", código '" + cofins.getCST() + "' de situação tributária, inválido. (cofins - não tributado)");
        }

        if (erroArmazenado) {
            return null;
        }

        return cofins;
    }

    /**
     * Builds the "other" COFINS group. When NFsItemTpCalcCOFINS is NULL it counts as "0", which
     * selects the percentage branch (base and rate). Any other value selects the quantity branch
     * (quantity and rate per unit).
     */
    private static TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr getCofinsOutros(ResultSet rst, String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofins = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr();

        cofins.setCST(cst);

        String tpCalculo = rst.getString("NFsItemTpCalcCOFINS");

        if (rst.wasNull()) {
            tpCalculo = "0";
        }

        if (tpCalculo.equals("0")) {
            String vBC = Uteis.decimalFormate(rst.getDouble("NFsItemBaseCOFINS"), 2);

            if (!rst.wasNull()) {
                cofins.setVBC(vBC);
            }

            if (cofins.getVBC() == null) {
                armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", base de cálculo (percentual), não informada. (cofins - outros)");
            }

            String pCOFINS = Uteis.decimalFormate(rst.getDouble("NFsItemAliqCOFINS"), 2);

            if (!rst.wasNull()) {
                cofins.setPCOFINS(pCOFINS);
            }

            if (cofins.getPCOFINS() == null) {
                armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", alíquota (percentual), não informada. (cofins - outros)");
            }
        } else {
            String qBCProd = Uteis.decimalFormate(rst.getDouble("NFsItemQuant"), 4);

            if (!rst.wasNull()) {
                cofins.setQBCProd(qBCProd);
            }

            if (cofins.getQBCProd() == null) {
                armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", base de cálculo (em valor), não informada. (cofins - outros)");
            }

            String vAliqProd = Uteis.decimalFormate(rst.getDouble("NFsItemVAliqCOFINS"), 4);

            if (!rst.wasNull()) {
                cofins.setVAliqProd(vAliqProd);
            }

            if (cofins.getVAliqProd() == null) {
                armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", alíquota (em valor), não informada. (cofins - outros)");
            }
        }

        // The COFINS value is required in both branches.
        String vCOFINS = Uteis.decimalFormate(rst.getDouble("NFsItemCOFINS"), 2);

        if (!rst.wasNull()) {
            cofins.setVCOFINS(vCOFINS);
        }

        if (cofins.getVCOFINS() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor do cofins, não informado. (cofins - outro)");
        }

        if (erroArmazenado) {
            return null;
        }

        return cofins;
    }

    /**
     * Errors are gathered locally rather than stored straight away. This lets an item with no
     * ISSQN data at all yield null without raising errors.
     */
    private static TNFe.InfNFe.Det.Imposto.ISSQN getIssqn(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.ISSQN issqn = new TNFe.InfNFe.Det.Imposto.ISSQN();
        ArrayList<String> errosAux = new ArrayList<String>();

        String vBC = Uteis.decimalFormate(rst.getDouble("NFsItemTotalUnit"), 2);

        if (!rst.wasNull()) {
            issqn.setVBC(vBC);
        }

        if (issqn.getVBC() == null) {
            errosAux.add("valor da base de cálculo do ISSQN, não informado.");
        }

        String vAliq = Uteis.decimalFormate(rst.getDouble("NFAliqISS"), 2);

        if (!rst.wasNull()) {
            issqn.setVAliq(vAliq);
        }

        if (issqn.getVAliq() == null) {
            errosAux.add("alíquota do ISSQN, não informado.");
        }

        String vIssqn = Uteis.decimalFormate(rst.getDouble("NFsItemISS"), 2);

        if (!rst.wasNull()) {
            issqn.setVISSQN(vIssqn);
        }

        if (issqn.getVISSQN() == null) {
            errosAux.add("valor do ISSQN, não informado.");
        }

        String cMunFG = rst.getString("NFFiCodIBGECidade");

        if (cMunFG != null) {
            issqn.setCMunFG(cMunFG);
        }

        if (issqn.getCMunFG() == null) {
            errosAux.add("código IBGE, do município, de ocorrência do fato gerador do ISSQN, não informado.");
        }

        String cListServ = rst.getString("NFsItemCodServico");

        if (!rst.wasNull()) {
            issqn.setCListServ(cListServ);
        }

        if (issqn.getCListServ() == null) {
            errosAux.add("código do serviço, não informado.");
        }

        // If at least one of the five fields is present, the item counts as a service item. Every
        // missing field is then reported, and the group is still returned even when errors were
        // stored.
        if (issqn.getVBC() != null || issqn.getVAliq() != null || issqn.getVISSQN() != null || issqn.getCMunFG() != null || issqn.getCListServ() != null) {
            for (String erro : errosAux) {
                armazenaErros("NF id=" + nfId + ", " + erro);
            }

            return issqn;
        } else {
            return null;
        }
    }

    /**
     * The total is returned only when ICMSTot or ISSQNtot exists. RetTrib on its own is not
     * enough, and a stored error always yields null.
     */
    private static TNFe.InfNFe.Total getTotal(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Total total = new TNFe.InfNFe.Total();

        TNFe.InfNFe.Total.ICMSTot icmsTotal = getIcmsTotal(rst);

        if (icmsTotal != null) {
            total.setICMSTot(icmsTotal);
        }

        TNFe.InfNFe.Total.ISSQNtot issqnTotal = getISSQNTotal(rst);

        if (issqnTotal != null) {
            total.setISSQNtot(issqnTotal);
        }

        TNFe.InfNFe.Total.RetTrib retTrib = getRetencaoTributos(rst);

        if (retTrib != null) {
            total.setRetTrib(retTrib);
        }

        if (erroArmazenado) {
            return null;
        }

        if (total.getICMSTot() != null || total.getISSQNtot() != null) {
            return total;
        }

        return null;
    }

    /**
     * Required monetary totals are recorded as errors when NULL. Fields the return needs but the
     * row may lack fall back to "0.00" instead.
     */
    private static TNFe.InfNFe.Total.ICMSTot getIcmsTotal(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Total.ICMSTot icmsTotal = new TNFe.InfNFe.Total.ICMSTot();

        String vBC = Uteis.decimalFormate(rst.getDouble("NFBaseICMS"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVBC(vBC);
        }

        if (icmsTotal.getVBC() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total da base de cálculo do ICMS vazio.");
        }

        String vICMS = Uteis.decimalFormate(rst.getDouble("NFICMS"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVICMS(vICMS);
        }

        if (icmsTotal.getVICMS() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total do ICMS vazio.");
        }

        String vICMSDeson = Uteis.decimalFormate(rst.getDouble("NFICMSDesonerado"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVICMSDeson(vICMSDeson);
        }

        if (icmsTotal.getVICMSDeson() == null) {
            armazenaErros("NF id=" + nfId + ", campo Valor Total do ICMS desonerado vazio.");
        }

        // The interstate destination fields are filled only when some item carries ICMSUFDest and
        // the column exists in the table. When they are absent, no error is raised.
        if (nfe.existeDetImpostoICMSUFDest()) {
            if (campoExiste("Nfs", "NFVFCPUFDest")) {
                String vFCPUFDest = Uteis.decimalFormate(rst.getDouble("NFVFCPUFDest"), 2);

                if (!rst.wasNull()) {
                    icmsTotal.setVFCPUFDest(vFCPUFDest);
                }
            }

            if (campoExiste("Nfs", "NFVICMSUFDest")) {
                String vICMSUFDest = Uteis.decimalFormate(rst.getDouble("NFVICMSUFDest"), 2);

                if (!rst.wasNull()) {
                    icmsTotal.setVICMSUFDest(vICMSUFDest);
                }
            }

            if (campoExiste("Nfs", "NFVICMSUFRemet")) {
                String vICMSUFRemet = Uteis.decimalFormate(rst.getDouble("NFVICMSUFRemet"), 2);

                if (!rst.wasNull()) {
                    icmsTotal.setVICMSUFRemet(vICMSUFRemet);
                }
            }
        }

        // The FCP total is summed from the items already built, not read from the row, so the
        // items must be processed before this call.
        Double vFCP = nfe.getSomaItemsVFCP();

        icmsTotal.setVFCP(Uteis.decimalFormate(vFCP, 2));

        String vBCST = Uteis.decimalFormate(rst.getDouble("NFBaseICMSSubst"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVBCST(vBCST);
        }

        // A NULL substitution base becomes "0.00" rather than an error.
        if (icmsTotal.getVBCST() == null) {
            icmsTotal.setVBCST("0.00");
        }

        String vST = Uteis.decimalFormate(rst.getDouble("NFICMSSubst"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVST(vST);
        }

        if (icmsTotal.getVST() == null) {
            icmsTotal.setVST("0.00");
        }

        // FCP-ST totals are always sent as zero.
        icmsTotal.setVFCPST("0.00");
        icmsTotal.setVFCPSTRet("0.00");

        String vProd = Uteis.decimalFormate(rst.getDouble("NFProdutos"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVProd(vProd);
        }

        if (icmsTotal.getVProd() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total dos produtos e serviços vazio.");
        }

        String vFrete = Uteis.decimalFormate(rst.getDouble("NFFRE"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVFrete(vFrete);
        }

        if (icmsTotal.getVFrete() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total do frete vazio.");
        }

        String vSeguro = Uteis.decimalFormate(rst.getDouble("NFSeg"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVSeg(vSeguro);
        }

        if (icmsTotal.getVSeg() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total do seguro vazio.");
        }

        String vDesc = Uteis.decimalFormate(rst.getDouble("NFValorDesconto"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVDesc(vDesc);
        }

        if (icmsTotal.getVDesc() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total do desconto vazio.");
        }

        String vII = Uteis.decimalFormate(rst.getDouble("NFII"), 2);

        icmsTotal.setVII(vII);

        if (icmsTotal.getVII() == null) {
            armazenaErros("NF id=" + nfId + ", valor do imposto de importação, não informado.");
        }

        String vIPI = Uteis.decimalFormate(rst.getDouble("NFIPI"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVIPI(vIPI);
        }

        if (icmsTotal.getVIPI() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total do IPI vazio.");
        }

        // The returned-IPI total is also summed from the items.
        icmsTotal.setVIPIDevol(Uteis.decimalFormate(nfe.getSomaItemsVIPIDevolvido(), 2));

        String vPIS = Uteis.decimalFormate(rst.getDouble("NFPIS"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVPIS(vPIS);
        }

        if (icmsTotal.getVPIS() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total do PIS vazio.");
        }

        String vCOFINS = Uteis.decimalFormate(rst.getDouble("NFCOF"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVCOFINS(vCOFINS);
        }

        if (icmsTotal.getVCOFINS() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total do COFINS vazio.");
        }

        String vOutro = Uteis.decimalFormate(rst.getDouble("NFOD"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVOutro(vOutro);
        }

        if (icmsTotal.getVOutro() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor outras despesas acessórias vazio.");
        }

        String vNF = Uteis.decimalFormate(rst.getDouble("NFValorNota"), 2);

        if (!rst.wasNull()) {
            icmsTotal.setVNF(vNF);
        }

        if (icmsTotal.getVNF() == null) {
            armazenaErros("NF id=" + nfId + ", campo valor total da NFe vazio.");
        }

        // The approximate tax total is optional. It is set only when the column exists, is not
        // NULL and is not zero.
        if (campoExiste("NFs", "NFvTotTrib")) {
            String vTotTrib = Uteis.decimalFormate(rst.getDouble("NFvTotTrib"), 2);

            if (!rst.wasNull()) {
                if (!vTotTrib.equals("0.00")) {
                    icmsTotal.setVTotTrib(vTotTrib);
                }
            }
        }

        if (erroArmazenado) {
            return null;
        }

        return icmsTotal;
    }

    /**
     * Zero amounts are left out, so a note with no services and no ISS yields null and the
     * ISSQNtot group is omitted. The service value fills both vServ and vBC.
     */
    private static TNFe.InfNFe.Total.ISSQNtot getISSQNTotal(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Total.ISSQNtot issqnTotal = new TNFe.InfNFe.Total.ISSQNtot();

        String vServ = Uteis.decimalFormate(rst.getDouble("NFServicos"), 2);

        if (!rst.wasNull()) {
            if (vServ.compareTo("0.00") != 0) {
                issqnTotal.setVServ(vServ);
            }
        }

        if (!rst.wasNull()) {
            if (vServ.compareTo("0.00") != 0) {
                issqnTotal.setVBC(vServ);
            }
        }

        String vISS = Uteis.decimalFormate(rst.getDouble("NFISS"), 2);

        if (!rst.wasNull()) {
            if (vISS.compareTo("0.00") != 0) {
                issqnTotal.setVISS(vISS);
            }
        }

        if (erroArmazenado) {
            return null;
        }

        // vPIS and vCOFINS are never set here, so in practice only the first three fields decide
        // the outcome.
        if (issqnTotal.getVServ() == null && issqnTotal.getVBC() == null &&
                issqnTotal.getVISS() == null && issqnTotal.getVPIS() == null &&
                issqnTotal.getVCOFINS() == null) {
            return null;
        }

        return issqnTotal;
    }

    /**
     * Each withheld tax is set only when it is not NULL and not "0.00". If none is set, the method
     * returns null so the RetTrib group is omitted.
     */
    private static TNFe.InfNFe.Total.RetTrib getRetencaoTributos(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Total.RetTrib retTrib = new TNFe.InfNFe.Total.RetTrib();
        String vRetPIS = Uteis.decimalFormate(rst.getDouble("NFPisRetido"), 2);

        if (!rst.wasNull()) {
            if (vRetPIS.compareTo("0.00") != 0) {
                retTrib.setVRetPIS(vRetPIS);
            }
        }

        String vRetCOFINS = Uteis.decimalFormate(rst.getDouble("NFCofinsRetido"), 2);

        if (!rst.wasNull()) {
            if (vRetCOFINS.compareTo("0.00") != 0) {
                retTrib.setVRetCOFINS(vRetCOFINS);
            }
        }

        String vRetCSLL = Uteis.decimalFormate(rst.getDouble("NFCSLLRetido"), 2);

        if (!rst.wasNull()) {
            if (vRetCSLL.compareTo("0.00") != 0) {
                retTrib.setVRetCSLL(vRetCSLL);
            }
        }

        String vBCIRRF = Uteis.decimalFormate(rst.getDouble("NFBaseIRRFRetido"), 2);

        if (!rst.wasNull()) {
            if (vBCIRRF.compareTo("0.00") != 0) {
                retTrib.setVBCIRRF(vBCIRRF);
            }
        }

        String vIRRF = Uteis.decimalFormate(rst.getDouble("NFIRRFRetido"), 2);

        if (!rst.wasNull()) {
            if (vIRRF.compareTo("0.00") != 0) {
                retTrib.setVIRRF(vIRRF);
            }
        }

        String vBCRetPrev = Uteis.decimalFormate(rst.getDouble("NFBasePrevSocRetido"), 2);

        if (!rst.wasNull()) {
            if (vBCRetPrev.compareTo("0.00") != 0) {
                retTrib.setVBCRetPrev(vBCRetPrev);
            }
        }

        String vRetPrev = Uteis.decimalFormate(rst.getDouble("NFPrevSocRetido"), 2);

        if (!rst.wasNull()) {
            if (vRetPrev.compareTo("0.00") != 0) {
                retTrib.setVRetPrev(vRetPrev);
            }
        }

        if (erroArmazenado) {
            return null;
        }

        if (retTrib.getVRetPIS() == null && retTrib.getVRetCOFINS() == null
                && retTrib.getVRetCSLL() == null && retTrib.getVBCIRRF() == null
                && retTrib.getVIRRF() == null && retTrib.getVBCRetPrev() == null
                && retTrib.getVRetPrev() == null) {
            return null;
        }

        return retTrib;
    }

    /**
     * Builds the transport group. modFrete is always set. The carrier and volume sub-groups are
     * added only when their builders return a value.
     */
    private static TNFe.InfNFe.Transp getTransporte(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Transp transp = new TNFe.InfNFe.Transp();
        String modFrete = null;

        if (campoExiste("Nfs", "NFModFrete")) {
            modFrete = rst.getString("NFModFrete");
        }

        // Without NFModFrete, derive the freight mode from whether the issuer pays the freight
        if (modFrete == null) {
            modFrete = rst.getString("NFEmitentePagaFrete");

            if (modFrete != null && !modFrete.isEmpty()) {
                // A payer flag of "1" (the issuer pays) maps to mode "0". Any other non-empty
                // value maps to "1", and a NULL or empty value defaults to "0".
                if (modFrete.compareTo("1") == 0) {
                    modFrete = "0";
                } else {
                    modFrete = "1";
                }
            } else {
                modFrete = "0";
            }
        }

        transp.setModFrete(modFrete);

        TNFe.InfNFe.Transp.Transporta transporta = getTransportador(rst);

        if (transporta != null) {
            transp.setTransporta(transporta);
        }

        TNFe.InfNFe.Transp.Vol vol = getVolume(rst);

        if (vol != null) {
            transp.getVol().add(vol);
        }

        // The check comes after the carrier and volume lookups so that errors they store also
        // discard the transport group.
        if (erroArmazenado) {
            return null;
        }

        return transp;
    }
}
