package com.quadelor.nfs;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSST;
import com.quadelor.uteis.Uteis;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Principal {
    /**
     * These ids are only read here to label error messages. They must be set to the current note
     * and item before any of these builders runs, or the messages point at the wrong record.
     */
    private static int nfId, nfItemId=0;
    /**
     * Shared flag checked at the end of every builder. Nothing in these methods clears it, so an
     * error stored earlier makes each later call return null too.
     */
    private static boolean erroArmazenado = false;

    /**
     * Builds the CST 90 ICMS group from the current ResultSet row. The first character of cst is
     * the origin code. Returns null if any error has been stored.
     */
    private static ICMS90 getIcms90(ResultSet rst, String cst) throws SQLException {     
        ICMS90 icms=new ICMS90();

        // Only the first character is read, so cst must hold at least one character or substring
        // throws.
        icms.setOrig(cst.substring(0, 1));
        if(!icms.getOrig().equals("0") && !icms.getOrig().equals("1")
                && !icms.getOrig().equals("2") && !icms.getOrig().equals("3")
                && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
                && !icms.getOrig().equals("6") && !icms.getOrig().equals("7")
                && !icms.getOrig().equals("8"))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", código de origem da mercadoria, inválido. (icms cst=90)");
        // The CST is fixed at "90" here rather than taken from cst.
        icms.setCST("90");        
        
        String modBC = rst.getString("NFsItemModBCICMS");
        if(modBC != null && !modBC.isEmpty())
            icms.setModBC(modBC);        
        if(icms.getModBC()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", modalidade de determinação da base de cálculo, não informada. (icms cst=90)");
        else if(!icms.getModBC().equals("0") && !icms.getModBC().equals("1")
                && !icms.getModBC().equals("2") && !icms.getModBC().equals("3"))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", modalidade '"+icms.getModBC()+"' de determinação da base de cálculo, inválida. (icms cst=90)");

        // getDouble returns 0 for SQL NULL, so the wasNull() right after it is what tells a
        // missing value apart from a real zero. Nothing else may read a column between the two
        // calls.
        String redBC = Uteis.decimalFormate(rst.getDouble("PercReducaoBaseCalculoIcms"),2);
        // A reduction of zero counts as absent, so the optional percentage is left unset instead
        // of being sent as "0.00".
        if(!rst.wasNull() && !redBC.equals("0.00"))
            icms.setPRedBC(redBC);
                
        // Unlike the optional percentages, a zero base is still set, because here only NULL counts
        // as missing.
        String vbc = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"),2);
        if(!rst.wasNull())
            icms.setVBC(vbc);
        if(icms.getVBC()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da base de cálculo do icms, não informado. (icms cst=90)");

        String picms=Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"),2);
        if(!rst.wasNull())
            icms.setPICMS(picms);
        if(icms.getPICMS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota do imposto do icms, não informado. (icms cst=90)");

        String vicms=Uteis.decimalFormate(rst.getDouble("NFsItemICMS"),2);
        if(!rst.wasNull())
            icms.setVICMS(vicms);
        if(icms.getVICMS()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do icms, não informado. (icms cst=90)");
        
        // Guarded by campoExiste because this column may not exist in the table, and reading an
        // absent column from the ResultSet throws SQLException.
        if(campoExiste("NFsItems", "NFsItemVBCFCP")){
            String vBCFCP = Uteis.decimalFormate(rst.getDouble("NFsItemVBCFCP"),2);
            if(!rst.wasNull())
                icms.setVBCFCP(vBCFCP);
        }

        if(campoExiste("NFsItems", "NFsItemPFCPUF")){
            // The FCP percentage is formatted with four decimals, unlike the other values here,
            // which use two.
            String pFCP = Uteis.decimalFormate(rst.getDouble("NFsItemPFCPUF"),4);
            if(!rst.wasNull())
                icms.setPFCP(pFCP);
        }

        if(campoExiste("NFsItems", "NFsItemVFCPUF")){
            String vFCP = Uteis.decimalFormate(rst.getDouble("NFsItemVFCPUF"),2);
            if(!rst.wasNull())
                icms.setVFCP(vFCP);
        }

        // modBCST is set only when it is non-null and non-empty. Because the setter is skipped
        // otherwise, the null check below covers both cases.
        String modBCST=rst.getString("NFsItemModBCICMSST");
        if(modBCST != null && !modBCST.isEmpty()){
            icms.setModBCST(modBCST);
        }
        if(icms.getModBCST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", modalidade de determinação da base de cálculo do icms substituição tributária, não informado. (icms cst=90)");
        else if(!icms.getModBCST().equals("0") && !icms.getModBCST().equals("1")
                && !icms.getModBCST().equals("2") && !icms.getModBCST().equals("3")
                && !icms.getModBCST().equals("4") && !icms.getModBCST().equals("5")
                && !icms.getModBCST().equals("6"))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", modalidade '"+icms.getModBCST()+"' de determinação da base de cálculo do icms substituição tributária, inválida. (icms cst=90)");
            
        // As with the other optional percentages, a zero MVA is left unset rather than sent as
        // "0.00".
        String pMVAST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"),2);
        if(!rst.wasNull() && !pMVAST.equals("0.00"))
            icms.setPMVAST(pMVAST);

        String pRedBCST=Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"),2);
        if(!rst.wasNull() && !pRedBCST.equals("0.00"))
            icms.setPRedBCST(pRedBCST);

        String vBCST=Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"),2);
        if(!rst.wasNull())
            icms.setVBCST(vBCST);
        if(icms.getVBCST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da base de cálculo do icms substituição tributária, não informado. (icms cst=90)");

        String pICMSST=Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"),2);
        if(!rst.wasNull())
            icms.setPICMSST(pICMSST);
        if(icms.getPICMSST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota do imposto do icms substituição tributária, não informado. (icms cst=90)");

        String vICMSST=Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"),2);
        if(!rst.wasNull())
            icms.setVICMSST(vICMSST);
        if(icms.getVICMSST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do icms substituição tributária, não informado. (icms cst=90)");
                
        // The existence check uses "NFsItemvICMSDeson" while the read uses "NFsItemVICMSDeson".
        // The read relies on the driver matching column labels regardless of case.
        if(campoExiste("NFsItems", "NFsItemvICMSDeson")){
            String vICMSDeson = Uteis.decimalFormate(rst.getDouble("NFsItemVICMSDeson"), 2);
            if(!rst.wasNull() && !vICMSDeson.equals("0.00"))
                icms.setVICMSDeson(vICMSDeson);

            // The reason code is formatted with no decimals, so "0" means no reason and is
            // omitted.
            String motDesICMS = Uteis.decimalFormate(rst.getDouble("NFsItemMotDesICMS"), 0);
            if(!rst.wasNull() && !motDesICMS.equals("0"))
                icms.setMotDesICMS(motDesICMS);
        }
        
        // The object is discarded if any error was stored, including one stored before this call.
        if(erroArmazenado)
            return null;
        return icms;
    }        
    
    /**
     * Builds the ICMS sharing (partilha) group. cst is origin plus a two-character CST, so it
     * needs at least three characters because substring(1, 3) is taken.
     */
    private static ICMSPart getIcmsPart(ResultSet rst, String cst) throws SQLException {     
        ICMSPart icms=new ICMSPart();

        icms.setOrig(cst.substring(0, 1));
        if(!icms.getOrig().equals("0") && !icms.getOrig().equals("1")
                && !icms.getOrig().equals("2") && !icms.getOrig().equals("3")
                && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
                && !icms.getOrig().equals("6") && !icms.getOrig().equals("7")
                && !icms.getOrig().equals("8"))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", código de origem da mercadoria, inválido. (partilha do icms cst=10)");
        // Unlike the other builders, here the CST comes from the input string.
        icms.setCST(cst.substring(1, 3));
        
        String modBC=rst.getString("NFsItemModBCICMS");
        // The null test uses wasNull() after getString. For a NULL column it is true before modBC
        // would be dereferenced, so isEmpty() is never called on null.
        if(!rst.wasNull() && !modBC.isEmpty())
            icms.setModBC(modBC);
        if(icms.getModBC() == null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", modalidade de determinação da base de cálculo do icms, não informada. (partilha do icms cst=10)");
        
        String pRedBC = Uteis.decimalFormate(rst.getDouble("PercReducaoBaseCalculoIcms"),2);
        if(!rst.wasNull() && !pRedBC.equals("0.00"))
            icms.setPRedBC(pRedBC);
        
        String vbc = Uteis.decimalFormate(rst.getDouble("NFsItemBaseICMS"),2);
        if(!rst.wasNull())
            icms.setVBC(vbc);
        if(icms.getVBC() == null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da base de cálculo do icms, não informado. (partilha do icms cst=10)");

        String picms=Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMN"),2);
        if(!rst.wasNull())
            icms.setPICMS(picms);
        if(icms.getPICMS() == null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota do imposto do icms, não informada. (icms cst=10)");

        String vicms=Uteis.decimalFormate(rst.getDouble("NFsItemICMS"),2);
        if(!rst.wasNull())
            icms.setVICMS(vicms);
        if(icms.getVICMS() == null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do icms, não informado. (partilha do icms cst=10)");
        
        String modBCST=rst.getString("NFsItemModBCICMSST");
        if(modBCST != null && !modBCST.isEmpty()){
            icms.setModBCST(modBCST);
        }
        if(icms.getModBCST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", modalidade de determinação da base de cálculo do icms substituição tributária, não informada. (partilha do icms cst=10)");
        else if(!icms.getModBCST().equals("0") && !icms.getModBCST().equals("1")
                && !icms.getModBCST().equals("2") && !icms.getModBCST().equals("3")
                && !icms.getModBCST().equals("4") && !icms.getModBCST().equals("5")
                && !icms.getModBCST().equals("6"))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", modalidade de determinação da base de cálculo do icms substituição tributária, inválida. (partilha do icms cst=10)");
            
        String pMVAST = Uteis.decimalFormate(rst.getDouble("NFsItemAliqMVAST"),2);
        if(!rst.wasNull() && !pMVAST.equals("0.00"))
            icms.setPMVAST(pMVAST);

        String pRedBCST=Uteis.decimalFormate(rst.getDouble("PercReducaoBCST"),2);
        if(!rst.wasNull() && !pRedBCST.equals("0.00"))
            icms.setPRedBCST(pRedBCST);

        String vBCST=Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"),2);
        if(!rst.wasNull())
            icms.setVBCST(vBCST);
        if(icms.getVBCST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da base de cálculo do icms substituição tributária, não informado. (partilha do icms cst=10)");

        String pICMSST=Uteis.decimalFormate(rst.getDouble("NFsItemAliqICMSST"),2);
        if(!rst.wasNull())
            icms.setPICMSST(pICMSST);
        if(icms.getPICMSST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota do imposto do icms substituição tributária, não informada. (partilha do icms cst=10)");

        String vICMSST=Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"),2);
        if(!rst.wasNull())
            icms.setVICMSST(vICMSST);
        if(icms.getVICMSST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do icms substituição tributária, não informada. (partilha do icms cst=10)");        

        // The destination state is the ST state for the sharing group. If it is missing, UFST
        // stays null and an error is stored below.
        String ufdestino = getUfDestinatario();
        if(ufdestino!=null)
            icms.setUFST(getTUf(ufdestino,"getIcmsPart"));
        if(icms.getUFST()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", silga da UF destino, não informada. (partilha do icms cst=10)");
        
        // The operation's own base percentage is always sent as 100.00.
        icms.setPBCOp("100.00");
        
        if(erroArmazenado)
            return null;
        return icms;
    }          
    
    /**
     * Builds the group for ST withheld earlier (CST fixed at "41"). The retained and destination
     * values are read from the ST columns of the item row.
     */
    private static ICMSST getIcmsST(ResultSet rst, String cst) throws SQLException {     
        ICMSST icms=new ICMSST();

        icms.setOrig(cst.substring(0, 1));
        if(!icms.getOrig().equals("0") && !icms.getOrig().equals("1")
                && !icms.getOrig().equals("2") && !icms.getOrig().equals("3")
                && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
                && !icms.getOrig().equals("6") && !icms.getOrig().equals("7")
                && !icms.getOrig().equals("8"))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", código de origem da mercadoria, inválido. (icms st cst=41)");        
        icms.setCST("41");
        
        // Each wasNull() refers to the getDouble call immediately before it, so the
        // read-then-check pairs must stay together.
        String vBCSTRet=Uteis.decimalFormate(rst.getDouble("NFsItemBCICMSST"),2);
        if(!rst.wasNull())
            icms.setVBCSTRet(vBCSTRet);
        if(icms.getVBCSTRet()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor da base de cálculo do icms substituição tributária retido, não informado. (icms st cst="+cst.substring(1, 4)+")");
                    
        String vICMSSTRet=Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"),2);
        if(!rst.wasNull())
            icms.setVICMSSTRet(vICMSSTRet);
        if(icms.getVICMSSTRet()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do icms substituição tributária retido, não informado. (icms st cst="+cst.substring(1, 4)+")");  
                    
        String vBCSTDest=Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"),2);
        if(!rst.wasNull())
            icms.setVBCSTDest(vBCSTDest);
        if(icms.getVBCSTDest()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do icms substituição tributária da UF de destino, não informado. (icms st cst="+cst.substring(1, 4)+")");     
            
        String vICMSSTDest=Uteis.decimalFormate(rst.getDouble("NFsItemICMSSubTri"),2);
        if(!rst.wasNull())
            icms.setVICMSSTDest(vICMSSTDest);
        if(icms.getVICMSSTDest()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do icms substituição tributária da UF de destino, não informado. (icms st cst="+cst.substring(1, 4)+")");     
                                                        
        if(erroArmazenado)
            return null;
        return icms;
    }      
    
    /**
     * Builds the Simples Nacional CSOSN 101 group (credit allowed). Only the credit rate and
     * credit value are required.
     */
    private static ICMSSN101 getIcmsSN101(ResultSet rst, String cst) throws SQLException {     
        ICMSSN101 icms=new ICMSSN101();

        icms.setOrig(cst.substring(0, 1));
        if(!icms.getOrig().equals("0") && !icms.getOrig().equals("1")
                && !icms.getOrig().equals("2") && !icms.getOrig().equals("3")
                && !icms.getOrig().equals("4") && !icms.getOrig().equals("5")
                && !icms.getOrig().equals("6") && !icms.getOrig().equals("7")
                && !icms.getOrig().equals("8"))
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", código de origem da mercadoria, inválido. (icms csosn=101)");        
        icms.setCSOSN("101");
        
        // A zero credit rate is still set. Only NULL makes it count as missing.
        String pCredSN=Uteis.decimalFormate(rst.getDouble("NFsItemAliqSNCredito"),2);
        if(!rst.wasNull())
            icms.setPCredSN(pCredSN);
        if(icms.getPCredSN()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", alíquota aplicável de cálculo do crédito, não informado. (icms csosn=101)");
                    
        String vCredICMSSN=Uteis.decimalFormate(rst.getDouble("NFsItemCredICMSSN"),2);
        if(!rst.wasNull())
            icms.setVCredICMSSN(vCredICMSSN);
        if(icms.getVCredICMSSN()==null)
            armazenaErros("NF id="+nfId+", item id="+nfItemId+", valor do crédito do icms (simples nacional), não informado. (icms csosn=101)");  
                                                                    
        // As in the other builders, any stored error turns the result into null, so callers must
        // handle a null group.
        if(erroArmazenado)
            return null;
        return icms;
    }      

}
