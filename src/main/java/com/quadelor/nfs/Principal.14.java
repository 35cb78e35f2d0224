package com.quadelor.nfs;
import br.inf.portalfiscal.nfe.TNFe;
import com.quadelor.uteis.Uteis;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds ICMS groups for one invoice item. nfId and nfItemId only label the error messages, so
 * they must hold the current invoice and item before any getIcms* call.
 */
public class Principal {
    private static int nfId;
    private static int nfItemId;
    /**
     * Set through armazenaErros. Each getIcms* returns null while this flag is true. Nothing here
     * resets it, so an error recorded earlier also nulls every later group.
     */
    private static boolean erroArmazenado;

    /**
     * Builds the ICMS40 group. cst is one origin digit followed by the two-digit CST, for example
     * "041" gives orig "0" and CST "41". Returns null when cst is too short or any error has been
     * stored.
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 getIcms40(final ResultSet rst, final String cst)
    throws SQLException {
        String s;

        // Checked before the substring calls below, which would throw on a string shorter than
        // three characters.
        if (cst == null || cst.length() < 3) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", cst icms inválido.");
            return null;
        }

        final TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS40();
        ////////////////////////////////////
        // Origem da mercadoria.
        icms.setOrig(cst.substring(0, 1));
        // An invalid origin is recorded but does not stop processing, so the same item can report
        // several problems in one pass.
        if (!icms.getOrig().equals("0") &&
            !icms.getOrig().equals("1") &&
            !icms.getOrig().equals("2") &&
            !icms.getOrig().equals("3") &&
            !icms.getOrig().equals("4") &&
            !icms.getOrig().equals("5") &&
            !icms.getOrig().equals("6") &&
            !icms.getOrig().equals("7") &&
            !icms.getOrig().equals("8")) {

            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", código de origem da mercadoria, "+
                          "inválido. (icms cst="+ cst.substring(1, 3) +")");
        }
        ////////////////////////////////////
        // Tributação do icms.
        icms.setCST(cst.substring(1, 3));
        // Only 40, 41 and 50 are accepted here. Any other CST leaves an error stored, and the
        // method returns null.
        if (!icms.getCST().equals("40") &&    // Não Tributada
            !icms.getCST().equals("41") &&    // Não Tributada
            !icms.getCST().equals("50")) {    // Suspensão

            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", código de tributação "+
                          "do icms, inválido. (icms cst="+ cst.substring(1, 3) +")");
        }
        ////////////////////////////////////
        // Valor do ICMS desonerado.
        if (campoExiste("NFsItems", "NFsItemvICMSDeson")) {
            // getDouble returns 0 for SQL NULL, so wasNull must be called straight after it and
            // before any other read of rst.
            s = Uteis.decimalFormate(rst.getDouble("NFsItemvICMSDeson"), 2);
            // A zero amount is left out, just like a NULL, so the group carries no desonerated
            // value.
            if (!rst.wasNull() && !s.equals("0.00")) {
                icms.setVICMSDeson(s);
            }
            ////////////////////////////////////
            // Motivo da desoneração do ICMS.
            s = Uteis.decimalFormate(rst.getDouble("NFsItemMotDesICMS"), 0);
            // The reason is formatted with zero decimals, so code 0 becomes "0" and is treated as
            // not informed.
            if (!rst.wasNull() && !s.equals("0")) {
                icms.setMotDesICMS(s);
            }
        }
        ////////////////////////////////////
        if (erroArmazenado) {
            return null;
        }

        return icms;
    }

    /**
     * Builds the ICMS51 group. The CST is fixed at "51", and only the first character of cst (the
     * origin) is read, so cst must not be empty.
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 getIcms51(final ResultSet rst, final String cst)
    throws SQLException {
        String s;

        final TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS51();
        ////////////////////////////////////
        // Origem da mercadoria.
        icms.setOrig(cst.substring(0, 1));
        if (!icms.getOrig().equals("0") &&
            !icms.getOrig().equals("1") &&
            !icms.getOrig().equals("2") &&
            !icms.getOrig().equals("3") &&
            !icms.getOrig().equals("4") &&
            !icms.getOrig().equals("5") &&
            !icms.getOrig().equals("6") &&
            !icms.getOrig().equals("7") &&
            !icms.getOrig().equals("8")) {

            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", código de origem da mercadoria, "+
                          "inválido. (icms cst=51)");
        }
        ////////////////////////////////////
        // Tributação do ICMS.
        icms.setCST("51");
        ////////////////////////////////////
        // Modalidade de determinação da BC do ICMS.
        s = rst.getString("NFsItemModBCICMS");
        // Unlike CST 70, a missing modality is not an error here. The field is just left unset.
        if (!rst.wasNull() && !s.isEmpty()) {
            icms.setModBC(s);
        }
        ////////////////////////////////////
        // Percentual da Redução de BC.
        s = Uteis.decimalFormate(rst.getDouble("PercReducaoBaseCalculoIcms"), 2);
        // A NULL reduction leaves pRedBC unset, while a stored 0 is still sent as the formatted
        // zero.
        if (!rst.wasNull()) {
            icms.setPRedBC(s);
        }
        ////////////////////////////////////
        // Valor da BC do ICMS.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"), 2);
        // A zero base is left out, but a zero rate or zero amount is still written.
        if (!rst.wasNull() && !s.equals("0.00")) {
            icms.setVBC(s);
        }
        ////////////////////////////////////
        // Alíquota do imposto do ICMS.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"), 2);
        if (!rst.wasNull()) {
            icms.setPICMS(s);
        }
        ////////////////////////////////////
        // Valor do ICMS da Operação.
        if (campoExiste("NFsItems", "NFsItemICMsOperacao")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemICMsOperacao"), 2);
            if (!rst.wasNull()) {
                icms.setVICMSOp(s);
            }
        }
        ////////////////////////////////////
        // Percentual do diferimento. (4 casas decimais).
        if (campoExiste("NFsItems", "NFsItemPercDiferimento")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemPercDiferimento"), 4);
            if (!rst.wasNull()) {
                icms.setPDif(s);
            }
        }
        ////////////////////////////////////
        // Valor do ICMS diferido.
        if (campoExiste("NFsItems", "NFsItemICMSDiferido")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemICMSDiferido"), 2);
            if (!rst.wasNull()) {
                icms.setVICMSDif(s);
            }
        }
        ////////////////////////////////////
        // Valor do ICMS da operação.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemICMS"), 2);
        if (!rst.wasNull()) {
            icms.setVICMS(s);
        }
        ////////////////////////////////////
        // Valor da BC do FCP.
        if (campoExiste("NFsItems", "NFsItemVBCFCP")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVBCFCP"), 2);
            if (!rst.wasNull()) {
                icms.setVBCFCP(s);
            }
        }
        ////////////////////////////////////
        // Percentual do FCP.
        if (campoExiste("NFsItems", "NFsItemPFCPUF")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemPFCPUF"), 4);
            if (!rst.wasNull()) {
                icms.setPFCP(s);
            }
        }
        ////////////////////////////////////
        // Valor do FCP.
        if (campoExiste("NFsItems", "NFsItemVFCPUF")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVFCPUF"), 2);
            if (!rst.wasNull()) {
                icms.setVFCP(s);
            }
        }
        ////////////////////////////////////
        if (erroArmazenado) {
            return null;
        }

        return icms;
    }

    /**
     * Builds the ICMS60 group with the CST fixed at "60".
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 getIcms60(final ResultSet rst, final String cst)
    throws SQLException {
        String s;

        final TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS60();
        ////////////////////////////////////
        // Origem da mercadoria.
        icms.setOrig(cst.substring(0, 1));
        if (!icms.getOrig().equals("0") &&
            !icms.getOrig().equals("1") &&
            !icms.getOrig().equals("2") &&
            !icms.getOrig().equals("3") &&
            !icms.getOrig().equals("4") &&
            !icms.getOrig().equals("5") &&
            !icms.getOrig().equals("6") &&
            !icms.getOrig().equals("7") &&
            !icms.getOrig().equals("8")) {

            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", código de origem da mercadoria, "+
                          "inválido. (icms cst=60)");
        }
        ////////////////////////////////////
        // Tributação do ICMS.
        icms.setCST("60");
        ////////////////////////////////////
        // Valor da BC do ICMS ST retido.
        if (campoExiste("NFsItems", "NFsItemVBCSTRet")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVBCSTRet"), 2);
            if (!rst.wasNull()) {
                icms.setVBCSTRet(s);
            }
        }
        // The retained ST base is always filled, with "0.00" when the column is absent or NULL.
        if (icms.getVBCSTRet() == null) {
            icms.setVBCSTRet("0.00");
        }
        ////////////////////////////////////
        // Alíquota suportada pelo consumidor final.
        if (campoExiste("NFsItems", "NFsItemPST")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemPST"), 2);
            // This tests the formatted text, not wasNull, so a NULL value still goes through as
            // its formatted zero.
            if (s != null && !s.isEmpty()) {
                icms.setPST(s);
            }
        }
        // Like vBCSTRet, pST always ends up with a value.
        if (icms.getPST() == null) {
            icms.setPST("0.00");
        }
        ////////////////////////////////////
        // Valor do ICMS próprio do substituto.
        if (campoExiste("NFsItems", "NFsItemVICMSSubstituto")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSSubstituto"), 2);
            if (!rst.wasNull()) {
                icms.setVICMSSubstituto(s);
            }
        }
        ////////////////////////////////////
        // Valor do ICMS retido.
        if (campoExiste("NFsItems", "NFsItemVICMSSTRet")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSSTRet"), 2);
            if (!rst.wasNull()) {
                icms.setVICMSSTRet(s);
            }
        }
        // The retained ICMS value is always filled, with "0.00" as the fallback.
        if (icms.getVICMSSTRet() == null) {
            icms.setVICMSSTRet("0.00");
        }
        ////////////////////////////////////
        if (erroArmazenado) {
            return null;
        }

        return icms;
    }

    /**
     * Builds the ICMS70 group. Unlike CST 51, most fields here are required: each one that is
     * missing stores an error, and the method then returns null.
     */
    private static TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 getIcms70(final ResultSet rst, final String cst)
    throws SQLException {
        String s;

        final TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS70();
        ////////////////////////////////////
        // Origem da mercadoria.
        icms.setOrig(cst.substring(0, 1));
        if (!icms.getOrig().equals("0") &&
            !icms.getOrig().equals("1") &&
            !icms.getOrig().equals("2") &&
            !icms.getOrig().equals("3") &&
            !icms.getOrig().equals("4") &&
            !icms.getOrig().equals("5") &&
            !icms.getOrig().equals("6") &&
            !icms.getOrig().equals("7") &&
            !icms.getOrig().equals("8")) {

            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", código de origem da mercadoria, "+
                          "inválido. (icms cst=70)");
        }
        ////////////////////////////////////
        // Tributação do ICMS.
        icms.setCST("70");
        ////////////////////////////////////
        // Modalidade de determinação da BC do ICMS.
        s = rst.getString("NFsItemModBCICMS");
        // A NULL or empty modality leaves modBC unset, and the check below then reports it as not
        // informed.
        if (s != null && !s.isEmpty()) {
            icms.setModBC(s);
        }
        // The modality is first reported as not informed, and only when present is it checked
        // against the allowed range 0 to 3.
        if (icms.getModBC() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", modalidade de determinação da base "+
                          "de cálculo do icms, não informada. (icms cst=70)");
        }
        else if (!icms.getModBC().equals("0") &&
            !icms.getModBC().equals("1") &&
            !icms.getModBC().equals("2") &&
            !icms.getModBC().equals("3")) {

            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", modalidade '"+ icms.getModBC() +
                          "' de determinação da base "+ "de cálculo do icms, inválida. (icms cst=70)");
        }
        ////////////////////////////////////
        // Percentual da Redução de BC.
        s = Uteis.decimalFormate(rst.getDouble("PercReducaoBaseCalculoIcms"), 2);
        if (!rst.wasNull()) {
            icms.setPRedBC(s);
        }
        // pRedBC is still null only when the column was SQL NULL, because a stored zero is set as
        // text.
        if (icms.getPRedBC() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", percentual da redução de base de cálculo, "+
                          "não informado. (icms cst=70)");
        }
        ////////////////////////////////////
        // Valor da BC do ICMS.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"), 2);
        if (!rst.wasNull()) {
            icms.setVBC(s);
        }
        if (icms.getVBC() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", valor da base de cálculo do icms, "+
                          "não informado. (icms cst=70)");
        }
        ////////////////////////////////////
        // Alíquota do imposto do ICMS.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"), 2);
        if (!rst.wasNull()) {
            icms.setPICMS(s);
        }
        if (icms.getPICMS() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", alíquota do imposto do icms, "+
                          "não informado. (icms cst=70)");
        }
        ////////////////////////////////////
        // Valor do ICMS da Operação.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemICMS"), 2);
        if (!rst.wasNull()) {
            icms.setVICMS(s);
        }
        if (icms.getVICMS() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", valor do icms, não informado. "+
                          "(icms cst=70)");
        }
        ////////////////////////////////////
        // Valor da BC do FCP.
        if (campoExiste("NFsItems", "NFsItemVBCFCP")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVBCFCP"), 2);
            if (!rst.wasNull()) {
                icms.setVBCFCP(s);
            }
        }
        ////////////////////////////////////
        // Percentual do FCP.
        if (campoExiste("NFsItems", "NFsItemPFCPUF")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemPFCPUF"), 4);
            if (!rst.wasNull()) {
                icms.setPFCP(s);
            }
        }
        ////////////////////////////////////
        // Valor do FCP.
        if (campoExiste("NFsItems", "NFsItemVFCPUF")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVFCPUF"), 2);
            if (!rst.wasNull()) {
                icms.setVFCP(s);
            }
        }
        ////////////////////////////////////
        // Modalidade de determinação da BCST do ICMS.
        s = rst.getString("NFsItemModBCICMSST");
        if (s != null && !s.isEmpty()) {
            icms.setModBCST(s);
        }
        if (icms.getModBCST() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", modalidade de determinação da base "+
                          "de cálculo do icms substituição tributária, não informado. (icms cst=70)");
        }
        else if ( !icms.getModBCST().equals("0") &&
            !icms.getModBCST().equals("1") &&
            !icms.getModBCST().equals("2") &&
            !icms.getModBCST().equals("3") &&
            !icms.getModBCST().equals("4") &&
            !icms.getModBCST().equals("5") &&
            !icms.getModBCST().equals("6")) {

            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", modalidade '"+ icms.getModBCST()+ "' "+
                          "de determinação da base de cálculo do icms substituição tributária, não "+
                          "informado. (icms cst=70)");
        }
        ////////////////////////////////////
        // Percentual de Margem de Valor Adicionado do ICMS ST.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"), 2);
        // A zero MVA is left out, while a zero ST base, rate or amount is still written.
        if (!rst.wasNull() && !s.equals("0.00")) {
            icms.setPMVAST(s);
        }
        ////////////////////////////////////
        // Percentual da Redução de BC do ICMS ST.
        s = Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"), 2);
        if (!rst.wasNull() && !s.equals("0.00")) {
            icms.setPRedBCST(s);
        }
        ////////////////////////////////////
        // Valor da BC do ICMS ST.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"), 2);
        if (!rst.wasNull()) {
            icms.setVBCST(s);
        }
        if (icms.getVBCST() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", valor da base de cálculo do "+
                          "icms substituição tributária, não informado. (icms cst=70)");
        }
        ////////////////////////////////////
        // Alíquota do imposto do ICMS ST.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"), 2);
        if (!rst.wasNull()) {
            icms.setPICMSST(s);
        }
        if (icms.getPICMSST() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", alíquota do imposto do icms "+
                          "substituição tributária, não informada. (icms cst=70)");
        }
        ////////////////////////////////////
        // Valor do ICMS ST.
        s = Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"), 2);
        if (!rst.wasNull()) {
            icms.setVICMSST(s);
        }
        if (icms.getVICMSST() == null) {
            armazenaErros("NF id="+ nfId +", item id="+ nfItemId +", valor do icms substituição "+
                          "tributária, não informado. (icms cst=70)");
        }
        ////////////////////////////////////
        // Valor do ICMS desonerado.
        if (campoExiste("NFsItems", "NFsItemvICMSDeson")) {
            s = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSDeson"), 2);
            if (!rst.wasNull() && !s.equals("0.00")) {
                icms.setVICMSDeson(s);
            }
            ////////////////////////////////////
            // Motivo da desoneração do ICMS.
            s = Uteis.decimalFormate(rst.getDouble("NFsItemMotDesICMS"), 0);
            if (!rst.wasNull() && !s.equals("0")) {
                icms.setMotDesICMS(s);
            }
        }
        ////////////////////////////////////
        if (erroArmazenado) {
            return null;
        }

        return icms;
    }

}
