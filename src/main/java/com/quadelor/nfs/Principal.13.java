package com.quadelor.nfs;
import br.inf.portalfiscal.nfe.TNFe;
import com.quadelor.uteis.Uteis;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds the ICMS groups of an NF-e item from the current row of a ResultSet; each builder
 * validates the row and records problems through armazenaErros instead of throwing.
 */
public class Principal {
    
    /**
     * Identify the invoice and item being built; they are only read here and appear in every error
     * message, so they must be set before a builder runs.
     */
    private static int nfId;
    private static int nfItemId;
    
    /**
     * Shared flag read by every builder: once true, each builder returns null, so it must be
     * cleared before a new item or a single earlier error will void every later group.
     */
    private static boolean erroArmazenado = false;

    /**
     * Builds the CST 00 group; cst must have at least one character, or substring throws
     * StringIndexOutOfBoundsException.
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 getIcms00(ResultSet rst, String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS00();

        //Origem mercadoria
        icms00.setOrig(cst.substring(0, 1));
        // Origin is the first character of cst and must be 0 to 8; an invalid one is still set on
        // the group and only reported.
        if (!icms00.getOrig().equals("0") && !icms00.getOrig().equals("1") && !icms00.getOrig().equals("2")
         && !icms00.getOrig().equals("3") && !icms00.getOrig().equals("4") && !icms00.getOrig().equals("5")
         && !icms00.getOrig().equals("6") && !icms00.getOrig().equals("7") && !icms00.getOrig().equals("8")) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", origem da mercadoria, inválido. (icms cst='00')");
        }

        //CST
        icms00.setCST("00");

        //Mod BC
        final String modBC = rst.getString("NFsItemModBCICMS");
        // Null and empty are both treated as "not informed", so the check below reports them the
        // same way.
        if ((modBC != null) && !modBC.isEmpty()) {
            icms00.setModBC(modBC);
        }

        if (icms00.getModBC() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", modalidade de determinação da base de cálculo, não informada. (icms cst='00')");
        } else if (!icms00.getModBC().equals("0") && !icms00.getModBC().equals("1") && !icms00.getModBC().equals("2")
                && !icms00.getModBC().equals("3")) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", modalidade '" + icms00.getModBC() + "' de determinação da base de cálculo, inválida. (icms cst='00')");
        }

        //vBC
        final String vbc = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"), 2);
        // A present zero is kept: "0.00" still counts as informed here.
        if (!rst.wasNull()) {
            icms00.setVBC(vbc);
        }

        if (icms00.getVBC() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", valor da base de cálculo, não informado. (icms cst='00')");
        }

        //pICMS
        final String picms = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"), 2);
        if (!rst.wasNull()) {
            icms00.setPICMS(picms);
        }
        if (icms00.getPICMS() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", alíquota do imposto do icms, não informada. (icms cst='00')");
        }

        //vICMS
        final String vicms = Uteis.decimalFormate(rst.getDouble("NFsItemICMS"), 2);
        if (!rst.wasNull()) {
            icms00.setVICMS(vicms);
        }
        if (icms00.getVICMS() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", valor do icms, não informado. (icms cst='00')");
        }
        
        //pFCPUF
        if (campoExiste("NFsItems", "NFsItemPFCPUF")) {
            // Percentages use 4 decimals here, e.g. 2 becomes "2.0000", while the money values use
            // 2.
            final String pFCP = Uteis.decimalFormate(rst.getDouble("NFsItemPFCPUF"), 4);
            if (!rst.wasNull()) {
                icms00.setPFCP(pFCP);
            }
        }
        
        //vFCPUF
        if (campoExiste("NFsItems", "NFsItemVFCPUF")) {
            final String vFCP = Uteis.decimalFormate(rst.getDouble("NFsItemVFCPUF"), 2);
            if (!rst.wasNull()) {
                icms00.setVFCP(vFCP);
            }
        }

        // Returns null if any error was stored, including one from an earlier call, because the
        // flag is shared and not reset here.
        if (erroArmazenado) {
            return null;
        }
        return icms00;
    }

    /**
     * Builds the CST 10 group, which carries both the normal ICMS and the substitution (ST)
     * fields.
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 getIcms10(ResultSet rst, String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 icms10 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS10();

        //Origem mercadoria
        icms10.setOrig(cst.substring(0, 1));
        if (!icms10.getOrig().equals("0") && !icms10.getOrig().equals("1") && !icms10.getOrig().equals("2")
         && !icms10.getOrig().equals("3") && !icms10.getOrig().equals("4") && !icms10.getOrig().equals("5")
         && !icms10.getOrig().equals("6") && !icms10.getOrig().equals("7") && !icms10.getOrig().equals("8")) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", código de origem da mercadoria, inválido. (icms cst=10)");
        }

        //CST
        icms10.setCST("10");

        //Mod BC
        final String modBC = rst.getString("NFsItemModBCICMS");
        // wasNull is checked instead of a null test; it covers the same case because it follows
        // the getString call.
        if (!rst.wasNull() && !modBC.isEmpty()) {
            icms10.setModBC(modBC);
        }

        // Unlike CST 00 and 20, the normal modality is only checked for presence here, not for its
        // range.
        if (icms10.getModBC() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", modalidade de determinação da base de cálculo do icms, não informada. (icms cst=10)");
        }

        //vBC
        final String vbc = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"), 2);
        if (!rst.wasNull()) {
            icms10.setVBC(vbc);
        }
        if (icms10.getVBC() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor da base de cálculo do icms, não informado. (icms cst=10)");
        }

        //pICMS
        final String picms = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"), 2);
        if (!rst.wasNull()) {
            icms10.setPICMS(picms);
        }
        if (icms10.getPICMS() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", alíquota do imposto do icms, não informada. (icms cst=10)");
        }

        //vICMS
        final String vicms = Uteis.decimalFormate(rst.getDouble("NFsItemICMS"), 2);
        if (!rst.wasNull()) {
            icms10.setVICMS(vicms);
        }
        if (icms10.getVICMS() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor do icms, não informado. (icms cst=10)");
        }
        
        //vBCFCP
        if (campoExiste("NFsItems", "NFsItemVBCFCP")) {
            final String vBCFCP = Uteis.decimalFormate(rst.getDouble("NFsItemVBCFCP"), 2);
            if (!rst.wasNull()) {
                icms10.setVBCFCP(vBCFCP);
            }
        }
        
        //pFCPUF
        if (campoExiste("NFsItems", "NFsItemPFCPUF")) {
            final String pFCP = Uteis.decimalFormate(rst.getDouble("NFsItemPFCPUF"), 4);
            if (!rst.wasNull()) {
                icms10.setPFCP(pFCP);
            }
        }
        
        //vFCPUF
        if (campoExiste("NFsItems", "NFsItemVFCPUF")) {
            final String vFCP = Uteis.decimalFormate(rst.getDouble("NFsItemVFCPUF"), 2);
            if (!rst.wasNull()) {
                icms10.setVFCP(vFCP);
            }
        }

        //Mod BC ST
        final String modBCST = rst.getString("NFsItemModBCICMSST");
        if ((modBCST != null) && !modBCST.isEmpty()) {
            icms10.setModBCST(modBCST);
        }
        
        // ST modality must be 0 to 6, a wider range than the normal modality.
        if (icms10.getModBCST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", modalidade de determinação da base de cálculo do icms substituição tributária, não informada. (icms cst=10)");
        } else if (!icms10.getModBCST().equals("0") && !icms10.getModBCST().equals("1") && !icms10.getModBCST().equals("2")
                && !icms10.getModBCST().equals("3") && !icms10.getModBCST().equals("4") && !icms10.getModBCST().equals("5")
                && !icms10.getModBCST().equals("6")) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", modalidade de determinação da base de cálculo do icms substituição tributária, inválida. (icms cst=10)");
        }
        
        //p MVA ST
        final String pMVAST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"), 2);
        // MVA and ST reduction are optional: both NULL and an exact 0.00 leave the field unset and
        // are not reported.
        if (!rst.wasNull() && !pMVAST.equals("0.00")) {
            icms10.setPMVAST(pMVAST);
        }
        
        //% Red BC ST
        final String pRedBCST = Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"), 2);
        // Same rule as MVA: a zero reduction is treated as absent.
        if (!rst.wasNull() && !pRedBCST.equals("0.00")) {
            icms10.setPRedBCST(pRedBCST);
        }
        
        //v BC ICMS ST
        final String vBCST = Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"), 2);
        if (!rst.wasNull()) {
            icms10.setVBCST(vBCST);
        }
        if (icms10.getVBCST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor da base de cálculo do icms substituição tributária, não informado. (icms cst=10)");
        }

        //alíquota do imposto do icms ST
        final String pICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"), 2);
        if (!rst.wasNull()) {
            icms10.setPICMSST(pICMSST);
        }
        if (icms10.getPICMSST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", alíquota do imposto do icms substituição tributária, não informada. (icms cst=10)");
        }
        
        //valor do icms ST
        final String vICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"), 2);
        if (!rst.wasNull()) {
            icms10.setVICMSST(vICMSST);
        }
        if (icms10.getVICMSST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor do icms substituição tributária, não informada. (icms cst=10)");
        }

        if (erroArmazenado) {
            return null;
        }
        return icms10;
    }
    
    /**
     * Builds the CST 20 group (reduced base of calculation); the reduction percentage is required
     * here.
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 getIcms20(ResultSet rst, String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS20();

        //Origem mercadoria
        icms20.setOrig(cst.substring(0, 1));
        if (!icms20.getOrig().equals("0") && !icms20.getOrig().equals("1") && !icms20.getOrig().equals("2")
         && !icms20.getOrig().equals("3") && !icms20.getOrig().equals("4") && !icms20.getOrig().equals("5")
         && !icms20.getOrig().equals("6") && !icms20.getOrig().equals("7") && !icms20.getOrig().equals("8")) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", código de origem da mercadoria, inválido. (icms cst=20)");
        }

        //CST
        icms20.setCST("20");

        //Mod BC
        final String modBC = rst.getString("NFsItemModBCICMS");
        if (!rst.wasNull() && !modBC.isEmpty()) {
            icms20.setModBC(modBC);
        }

        if (icms20.getModBC() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", modalidade de determinação da base de cálculo do icms, não informada. (icms cst=20)");
        } else if (!icms20.getModBC().equals("0") && !icms20.getModBC().equals("1") && !icms20.getModBC().equals("2")
                && !icms20.getModBC().equals("3")) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", modalidade de determinação da base de cálculo do icms, inválida. (icms cst=20)");
        }
        
        //Percentual de Redução de Base de Cálculo
        final String pRedBC = Uteis.decimalFormate(rst.getDouble("PercReducaoBaseCalculoIcms"), 2);
        // A present 0.00 reduction is accepted and set, unlike the optional ST reduction in CST 10
        // and 30.
        if (!rst.wasNull()) {
            icms20.setPRedBC(pRedBC);
        }
        if (icms20.getPRedBC() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", percentual da redução de base de cálculo, não informado. (icms cst=20)");
        }

        //vBC
        final String vbc = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"), 2);
        if (!rst.wasNull()) {
            icms20.setVBC(vbc);
        }
        if (icms20.getVBC() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor da base de cálculo do icms, não informado. (icms cst=20)");
        }
        
        //pICMS
        final String picms = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"), 2);
        if (!rst.wasNull()) {
            icms20.setPICMS(picms);
        }
        if (icms20.getPICMS() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", alíquota do imposto do icms, não informada. (icms cst=20)");
        }
        
        //vICMS
        final String vicms = Uteis.decimalFormate(rst.getDouble("NFsItemICMS"), 2);
        // Here vICMS is set when present, but a missing value is not reported, unlike CST 00 and
        // 10.
        if (!rst.wasNull()) {
            icms20.setVICMS(vicms);
        }
        
        //vBCFCP
        if (campoExiste("NFsItems", "NFsItemVBCFCP")) {
            final String vBCFCP = Uteis.decimalFormate(rst.getDouble("NFsItemVBCFCP"), 2);
            if (!rst.wasNull()) {
                icms20.setVBCFCP(vBCFCP);
            }
        }
        
        //pFCPUF
        if (campoExiste("NFsItems", "NFsItemPFCPUF")) {
            final String pFCP = Uteis.decimalFormate(rst.getDouble("NFsItemPFCPUF"), 4);
            if (!rst.wasNull()) {
                icms20.setPFCP(pFCP);
            }
        }
        
        //vFCPUF
        if (campoExiste("NFsItems", "NFsItemVFCPUF")) {
            final String vFCP = Uteis.decimalFormate(rst.getDouble("NFsItemVFCPUF"), 2);
            if (!rst.wasNull()) {
                icms20.setVFCP(vFCP);
            }
        }
        
        //vICMSDeson
        if (campoExiste("NFsItems", "NFsItemvICMSDeson")) {
            final String vICMSDeson = Uteis.decimalFormate(rst.getDouble("NFsItemvICMSDeson"), 2);
            // A zero exempted value is left unset rather than written as 0.00.
            if (!rst.wasNull() && !vICMSDeson.equals("0.00")) {
                icms20.setVICMSDeson(vICMSDeson);
            }

            //motivo da desoneração do icms
            final String motDesICMS = Uteis.decimalFormate(rst.getDouble("NFsItemMotDesICMS"), 0);
            if (!rst.wasNull() && !motDesICMS.equals("0")) {
                icms20.setMotDesICMS(motDesICMS);
            }
        }

        if (erroArmazenado) {
            return null;
        }
        return icms20;
    }

    /**
     * Builds the CST 30 group: ST only, with no normal base of calculation or rate.
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 getIcms30(ResultSet rst, String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms30 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS30();

        //Origem mercadoria
        icms30.setOrig(cst.substring(0, 1));
        if (!icms30.getOrig().equals("0") && !icms30.getOrig().equals("1") && !icms30.getOrig().equals("2")
         && !icms30.getOrig().equals("3") && !icms30.getOrig().equals("4") && !icms30.getOrig().equals("5")
         && !icms30.getOrig().equals("6") && !icms30.getOrig().equals("7") && !icms30.getOrig().equals("8")) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", código de origem da mercadoria, inválido. (icms cst=30)");
        }

        //CST
        icms30.setCST("30");

        //Mod BC ST
        final String modBCST = rst.getString("NFsItemModBCICMSST");
        // Null and empty are both reported as missing; any other value outside 0 to 6 is reported
        // with the value shown.
        if ((modBCST != null) && !modBCST.isEmpty()) {
            icms30.setModBCST(modBCST);
        }

        if (icms30.getModBCST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", modalidade de determinação da base de cálculo do icms substituição tributária, não informada. (icms cst=30)");
        } else if (!icms30.getModBCST().equals("0") && !icms30.getModBCST().equals("1") && !icms30.getModBCST().equals("2")
                && !icms30.getModBCST().equals("3") && !icms30.getModBCST().equals("4") && !icms30.getModBCST().equals("5")
                && !icms30.getModBCST().equals("6")) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", modalidade '" + icms30.getModBCST() + "' de determinação da base de cálculo do icms substituição tributária, inválida. (icms cst=30)");
        }
        
        //p MVA ST
        final String pMVAST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"), 2);
        if (!rst.wasNull() && !pMVAST.equals("0.00")) {
            icms30.setPMVAST(pMVAST);
        }
        
        //% Red BC ST
        final String pRedBCST = Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"), 2);
        if (!rst.wasNull() && !pRedBCST.equals("0.00")) {
            icms30.setPRedBCST(pRedBCST);
        }
        
        //v BC ICMS ST
        final String vBCST = Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"), 2);
        if (!rst.wasNull()) {
            icms30.setVBCST(vBCST);
        }
        if (icms30.getVBCST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor da base de cálculo do icms substituição tributária, não informado. (icms cst=30)");
        }

        //alíquota do imposto do ICMS ST
        final String pICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"), 2);
        if (!rst.wasNull()) {
            icms30.setPICMSST(pICMSST);
        }
        if (icms30.getPICMSST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", alíquota do imposto do icms substituição tributária, não informada. (icms cst=30)");
        }

        //valor do ICMS ST
        final String vICMSST = Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"), 2);
        if (!rst.wasNull()) {
            icms30.setVICMSST(vICMSST);
        }
        if (icms30.getVICMSST() == null) {
            armazenaErros("NF id=" + nfId + ", item id=" + nfItemId + ", valor do icms substituição tributária, não informado. (icms cst=30)");
        }
        
        //vICMSDeson
        if (campoExiste("NFsItems", "NFsItemvICMSDeson")) {
            // The existence check uses NFsItemvICMSDeson while the read uses NFsItemVICMSDeson;
            // both spellings are used as they stand.
            final String vICMSDeson = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSDeson"), 2);
            if (!rst.wasNull() && !vICMSDeson.equals("0.00")) {
                icms30.setVICMSDeson(vICMSDeson);
            }
            
            //motivo ligação com icmsDeson
            final String motDesICMS = Uteis.decimalFormate(rst.getDouble("NFsItemMotDesICMS"), 0);
            // Zero means no exemption reason and leaves the field unset.
            if (!rst.wasNull() && !motDesICMS.equals("0")) {
                icms30.setMotDesICMS(motDesICMS);
            }
        }

        // Callers receive null whenever any error has been stored so far, so they must test for it
        // before adding the group to the item.
        if (erroArmazenado) {
            return null;
        }
        return icms30;
    }

}
