package com.quadelor.nfs;
import br.inf.portalfiscal.nfe.TIpi;
import br.inf.portalfiscal.nfe.TNFe;
import com.quadelor.uteis.Uteis;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public class Principal {

    private static boolean erroArmazenado;
    private static int nfId;
    private static int nfItemId;

    /**
     * Builds the IPI group for the current item. Returns null when the CST is null, when the CST
     * is not in either list below, or when the chosen subgroup could not be built, so the caller
     * must treat null as "no IPI group".
     */
    private static TIpi getIpi(ResultSet rst) throws SQLException {
        TIpi ipi = new TIpi();
        // NFsItemCEnq is read only when campoExiste reports the column, so databases without it
        // still work. Without this check, getString would throw SQLException on a missing column.
        if(campoExiste("NFsItems","NFsItemCEnq")){
            String cEnq = rst.getString("NFsItemCEnq");
            if(!rst.wasNull())
                ipi.setCEnq(cEnq);
        }

        // A missing, null or empty enquadramento code falls back to "999", so cEnq is never empty
        // in a returned group.
        if(ipi.getCEnq()==null || ipi.getCEnq().isEmpty())
            ipi.setCEnq("999");

        String cst = rst.getString("NFsItemCSTIPI");
        // A null IPI CST is not an error here. No subgroup gets set, and the check at the end
        // returns null. PIS and COFINS instead record an error for a null CST.
        if(!rst.wasNull()) {
            if (cst.equals("00") || cst.equals("49") || cst.equals("50") || cst.equals("99")) {
                TIpi.IPITrib ipiTrib = getIpiTrib(rst, cst);
                if (ipiTrib != null)
                    ipi.setIPITrib(ipiTrib);
            } else if (cst.equals("01") || cst.equals("02") || cst.equals("03") || cst.equals("04") || cst.equals("05") || cst.equals("51")
                        || cst.equals("52") || cst.equals("53") || cst.equals("54") || cst.equals("55")) {
                TIpi.IPINT ipiNT = getIpiNT(rst, cst);
                if (ipiNT != null)
                    ipi.setIPINT(ipiNT);
            } else {
                // An unknown CST records an error and returns null straight away, so no partial
                // IPI group is returned.
                armazenaErros("NF id="+nfId+" item id="+nfItemId +", código da situação tributária '" + cst + "', inválido para o ipi.");
                return null;
            }
        }

        // This also covers a subgroup builder that returned null after an error, because the empty
        // group is dropped instead of returned.
        if(ipi.getIPITrib()==null && ipi.getIPINT()==null)
            return null;

        return ipi;
    }

    /**
     * Builds the taxed IPI subgroup. It returns null whenever erroArmazenado is set. That flag is
     * only read in these methods, never reset, so an error recorded earlier for the same note also
     * makes this return null.
     */
    private static TIpi.IPITrib getIpiTrib(ResultSet rst, String cst) throws SQLException {
        TIpi.IPITrib ipi = new TIpi.IPITrib();
        ipi.setCST(cst);

        // getIpi already limits the CST to these four codes. This check only fires if another
        // caller passes a different code.
        if(!(ipi.getCST().equals("00") || ipi.getCST().equals("49") || ipi.getCST().equals("50") || ipi.getCST().equals("99")))
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", código '" + ipi.getCST() + "' da situação tributária, inválido. (ipi)");

        // getDouble returns 0 for SQL NULL, so the value is formatted before the null test.
        // wasNull must come right after getDouble and before any other column read, because it
        // reports only on the last column read.
        String vBC = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemBaseIPI")),2);
        if(!rst.wasNull())
            ipi.setVBC(vBC);

        if(ipi.getVBC()==null)
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", valor da base de cálculo, não informado. (ipi)");

        String pIPI = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemAliqIPI")),2);
        if(!rst.wasNull())
            ipi.setPIPI(pIPI);

        if(ipi.getPIPI()==null)
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", alíquota do ipi, não informada. (ipi)");

        String vIPI = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemIPI")),2);
        if(!rst.wasNull())
            ipi.setVIPI(vIPI);

        if(ipi.getVIPI()==null)
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", valor do ipi, não informado. (ipi)");

        // Each missing value records its own error first, so one call can report several gaps
        // before returning null.
        if(erroArmazenado)
            return null;

        return ipi;
    }

    /**
     * The non-taxed subgroup carries only the CST. No database values are read.
     */
    private static TIpi.IPINT getIpiNT(ResultSet rst, String cst) throws SQLException {
        TIpi.IPINT ipi = new TIpi.IPINT();
        ipi.setCST(cst);
        return ipi;
    }

    // Imposto de importação: only for CFOPs starting with "3" (imports)
    private static TNFe.InfNFe.Det.Imposto.II getII(ResultSet rst)  throws SQLException{
        // A null CFOP, or one not starting with "3", means no II group and no error.
        String codCFOP = rst.getString("NFsItemCodCFOP");
        if(codCFOP!=null && codCFOP.startsWith("3")) {
            TNFe.InfNFe.Det.Imposto.II ii = new TNFe.InfNFe.Det.Imposto.II();

            // Same pattern as the IPI values: 0 comes back for NULL, so each value is set only
            // when wasNull confirms the column was really filled.
            String vBC = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemBaseII")), 2);
            if (!rst.wasNull())
                ii.setVBC(vBC);

            if(ii.getVBC()==null)
                armazenaErros("NF id="+nfId+" item id="+nfItemId+", valor da base de cálculo, não informado. (ii)");

            String vDespAdu = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemDespAduaneira")), 2);
            if (!rst.wasNull())
                ii.setVDespAdu(vDespAdu);

            if(ii.getVDespAdu()==null)
                armazenaErros("NF id="+nfId+" item id="+nfItemId+", valor das despesas aduaneiras, não informado. (ii)");

            String vII = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemII")), 2);
            if (!rst.wasNull())
                ii.setVII(vII);

            if(ii.getVII()==null)
                armazenaErros("NF id="+nfId+" item id="+nfItemId+", valor do imposto, não informado. (ii)");

            String vIOF = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemIOF")), 2);
            if (!rst.wasNull())
                ii.setVIOF(vIOF);

            if(ii.getVIOF()==null)
                armazenaErros("NF id="+nfId+" item id="+nfItemId+", valor do imposto sobre operações financeiras, não informado. (ii)");

            // Returns null if any error is flagged, including errors from earlier taxes or items
            // that are still flagged.
            if(erroArmazenado)
                return null;

            return ii;
        }

        return null;
    }

    /**
     * Picks exactly one PIS subgroup by CST: 01/02 rate, 03 quantity, 04 and 06–09 non-taxed, and
     * the listed 49–99 codes "other". The CST must match as an exact string, so "1" or " 01" falls
     * into the error branch.
     */
    private static TNFe.InfNFe.Det.Imposto.PIS getPis(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.PIS pis = new TNFe.InfNFe.Det.Imposto.PIS();
        String cst = rst.getString("NFsItemCSTPIS");
        if(!rst.wasNull()) {
            if (cst.equals("01") || cst.equals("02")) {
                TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisAliq = getPisAliq(rst, cst);
                if (pisAliq != null)
                    pis.setPISAliq(pisAliq);
            } else if (cst.equals("03")) {
                TNFe.InfNFe.Det.Imposto.PIS.PISQtde pisQtde = getPisQtde(rst);
                if (pisQtde != null)
                    pis.setPISQtde(pisQtde);
            } else if (cst.equals("04") || cst.equals("06") || cst.equals("07") || cst.equals("08") || cst.equals("09")) {
                TNFe.InfNFe.Det.Imposto.PIS.PISNT pisNt = getPisNT(rst, cst);
                if (pisNt != null)
                    pis.setPISNT(pisNt);
            } else if (Arrays.asList(new String[]{"49", "50", "51", "52", "53", "54", "55", "56", "60", "61", "62",
                    "63", "64", "65", "66", "67", "70", "71", "72", "73", "74", "75", "98", "99"}).contains(cst)) {
                TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisOutr = getPisOutros(rst, cst);
                if (pisOutr != null)
                    pis.setPISOutr(pisOutr);
            } else {
                armazenaErros("NF id="+nfId+" item id="+nfItemId+", código da situação tributária '"+cst+"' inválido para o pis.");
                return null;
            }
        }else{
            // Unlike IPI, a null PIS CST is an error. It goes to the two-argument overload with
            // true, which the non-null branches do not use.
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", código da situação tributária do pis, não informado.",true);
            return null;
        }

        // If the chosen subgroup builder returned null, this still returns a PIS object with no
        // subgroup set.
        return pis;
    }

    private static TNFe.InfNFe.Det.Imposto.PIS.PISAliq getPisAliq(ResultSet rst,String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.PIS.PISAliq pis = new TNFe.InfNFe.Det.Imposto.PIS.PISAliq();
        pis.setCST(cst);

        if(!(pis.getCST().equals("01") || pis.getCST().equals("02")))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", código '"+pis.getCST()+"' de situação tributária, inválido. (pis - aliquota)");

        String vBC = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemBasePIS")),2);
        if(!rst.wasNull())
            pis.setVBC(vBC);

        if(pis.getVBC()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da base de cálculo, não informado. (pis - aliquota)",true);

        String pPIS = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemAliqPIS")),2);
        if(!rst.wasNull())
            pis.setPPIS(pPIS);

        if(pis.getPPIS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota do pis, não informada. (pis - aliquota)",true);

        String vPIS = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemPIS")),2);
        if(!rst.wasNull())
            pis.setVPIS(vPIS);

        if(pis.getVPIS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do pis, não informado. (pis - aliquota)",true);

        if(erroArmazenado)
            return null;

        return pis;
    }

    /**
     * The CST is fixed to "03" because getPis calls this only for that code.
     */
    private static TNFe.InfNFe.Det.Imposto.PIS.PISQtde getPisQtde(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.PIS.PISQtde pis = new TNFe.InfNFe.Det.Imposto.PIS.PISQtde();
        pis.setCST("03");

        // The quantity is formatted to four places, matching the unit-rate field below.
        String qBCProd = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemQuant")), 4);
        if(!rst.wasNull()) {
            // A zero quantity counts as not informed, the same as NULL. Any quantity that formats
            // to "0.0000" is rejected by the check below.
            if(!qBCProd.equals("0.0000"))
                pis.setQBCProd(qBCProd);
        }

        if(pis.getQBCProd()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", quantidade vendida, não informada. (pis - qtde)");

        String vAliqProd = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemVAliqPIS")),4);
        if(!rst.wasNull())
            pis.setVAliqProd(vAliqProd);

        if(pis.getVAliqProd()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota do pis (em reais), não informada. (pis - qtde)");

        String vPIS = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemPIS")),2);
        if(!rst.wasNull())
            pis.setVPIS(vPIS);

        if(pis.getVPIS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do pis, não informada. (pis - qtde)");

        if(erroArmazenado)
            return null;

        return pis;
    }

    private static TNFe.InfNFe.Det.Imposto.PIS.PISNT getPisNT(ResultSet rst,String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.PIS.PISNT pis = new TNFe.InfNFe.Det.Imposto.PIS.PISNT();
        pis.setCST(cst);

        // Another CST check that callers already guarantee. When it passes, the result depends
        // only on the erroArmazenado flag.
        if(!(pis.getCST().equals("04") || pis.getCST().equals("06") || pis.getCST().equals("07") || pis.getCST().equals("08") || pis.getCST().equals("09")))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", código '"+pis.getCST()+"' de situação tributária, inválido. (pis - não tributado)");

        if(erroArmazenado)
            return null;

        return pis;
    }

    private static TNFe.InfNFe.Det.Imposto.PIS.PISOutr getPisOutros(ResultSet rst,String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.PIS.PISOutr pis = new TNFe.InfNFe.Det.Imposto.PIS.PISOutr();
        pis.setCST(cst);

        // calculation type: "0" = percentage, otherwise value per unit
        String tpCalculo = rst.getString("NFsItemTpCalcPIS");
        // A NULL calculation type falls back to "0", so such items take the percentage path.
        if(rst.wasNull())
            tpCalculo = "0";

        // Only one pair is filled: base and rate for "0", or quantity and unit rate for any other
        // value. Both paths then require vPIS.
        if(tpCalculo.equals("0")) {
            String vBC = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemBasePIS")), 2);
            if (!rst.wasNull())
                pis.setVBC(vBC);

            if(pis.getVBC()==null)
                armazenaErros("NF id="+nfId+", item id="+nfItemId+", base de cálculo (percentual), não informada. (pis - outros)");

            String pPIS = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemAliqPIS")), 2);
            if (!rst.wasNull())
                pis.setPPIS(pPIS);

            if(pis.getPPIS()==null)
                armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota (percentual), não informada. (pis - outros)");
        }else{
            // Unlike getPisQtde, a zero quantity is accepted here.
            String qBCProd = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemQuant")), 4);
            if (!rst.wasNull())
                pis.setQBCProd(qBCProd);

            if(pis.getQBCProd()==null)
                armazenaErros("NF id="+nfId+", item id="+nfItemId+", base de cálculo (em valor), não informada. (pis - outros)");

            String vAliqProd = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemVAliqPIS")), 4);
            if (!rst.wasNull())
                pis.setVAliqProd(vAliqProd);

            if(pis.getVAliqProd()==null)
                armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota (em valor), não informada. (pis - outros)");
        }

        String vPIS = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemPIS")),2);
        if(!rst.wasNull())
            pis.setVPIS(vPIS);

        if(pis.getVPIS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do pis, não informado. (pis - outros)");

        if(erroArmazenado)
            return null;

        return pis;
    }

    /**
     * Mirrors getPis with the COFINS columns. The same CST sets, null handling and empty-subgroup
     * behaviour apply.
     */
    private static TNFe.InfNFe.Det.Imposto.COFINS getCofins(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.COFINS cofins = new TNFe.InfNFe.Det.Imposto.COFINS();
        String cst = rst.getString("NFsItemCSTCOFINS");
        if(!rst.wasNull()) {
            if (cst.equals("01") || cst.equals("02")) {
                TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofinsAliq = getCofinsAliq(rst, cst);
                if (cofinsAliq != null)
                    cofins.setCOFINSAliq(cofinsAliq);
            } else if (cst.equals("03")) {
                TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde cofinsQtde = getCofinsQtde(rst);
                if (cofinsQtde != null)
                    cofins.setCOFINSQtde(cofinsQtde);
            } else if (cst.equals("04") || cst.equals("06") || cst.equals("07") || cst.equals("08") || cst.equals("09")) {
                TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofinsNt = getCofinsNT(rst, cst);
                if (cofinsNt != null)
                    cofins.setCOFINSNT(cofinsNt);
            } else if (Arrays.asList(new String[]{"49", "50", "51", "52", "53", "54", "55", "56", "60", "61", "62",
                    "63", "64", "65", "66", "67", "70", "71", "72", "73", "74", "75", "98", "99"}).contains(cst)) {
                TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsOutr = getCofinsOutros(rst, cst);
                if (cofinsOutr != null)
                    cofins.setCOFINSOutr(cofinsOutr);
            } else {
                armazenaErros("NF id="+nfId+" item id="+nfItemId+", código da situação tributária '"+cst+"' inválido para o cofins.");
                return null;
            }
        }else{
            // A null COFINS CST is an error reported through the true overload, as with PIS.
            armazenaErros("NF id="+nfId+" item id="+nfItemId+", código da situação tributária do cofins, não informado.",true);
            return null;
        }

        return cofins;
    }

    private static TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq getCofinsAliq(ResultSet rst,String cst) throws SQLException {
        TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofins = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq();
        cofins.setCST(cst);

        // Callers already limit the CST to 01/02, so this only fires if another caller passes a
        // different code.
        if(!(cofins.getCST().equals("01") || cofins.getCST().equals("02")))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", código '"+cofins.getCST()+"'de situação tributária, inválido. (cofins - alíquota)");

        String vBC = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemBaseCOFINS")),2);
        if(!rst.wasNull())
            cofins.setVBC(vBC);

        if(cofins.getVBC()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da base de cálculo da cofins, não informado. (cofins - alíquota)",true);

        String pCOFINS = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemAliqCOFINS")),2);
        if(!rst.wasNull())
            cofins.setPCOFINS(pCOFINS);

        if(cofins.getPCOFINS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota da cofins, não informada. (cofins - alíquota)",true);

        String vCOFINS = Uteis.decimalFormate(Double.valueOf(rst.getDouble("NFsItemCOFINS")),2);
        if(!rst.wasNull())
            cofins.setVCOFINS(vCOFINS);

        if(cofins.getVCOFINS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da cofins, não informado. (cofins - alíquota)",true);

        // Returns null if this or any earlier still-flagged error exists.
        if(erroArmazenado)
            return null;

        return cofins;
    }

}
