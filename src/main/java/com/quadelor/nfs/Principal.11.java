package com.quadelor.nfs;

import br.inf.portalfiscal.eventos.epec.TUf;
import br.inf.portalfiscal.nfe.TNFe;
import com.quadelor.uteis.Uteis;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.regex.Pattern;

public class Principal {

    private static int nfId;
    private static int nfItemId;
    private static int processoId;
    private static TipoCFOP tipoCFOP;
    private static boolean erroArmazenado;

    private enum TipoCFOP {
        Importacao, Estadual, InterEstadual, Exportacao;
    }

    /**
     * Builds one item's product group from the current row; returns null once erroArmazenado is
     * set, even by an earlier item, so a single stored error drops every later product too.
     */
    private static TNFe.InfNFe.Det.Prod getProduto(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Det.Prod prod = new TNFe.InfNFe.Det.Prod();

        // Tipo da operação conforme o primeiro dígito do CFOP
        String cfop = rst.getString("NFsItemCodCFOP");
        if (cfop != null) {
            // Only the first character decides; a CFOP starting with any other digit leaves
            // tipoCFOP unchanged from the previous item.
            if (cfop.startsWith("3")) {
                tipoCFOP = TipoCFOP.Importacao;
            } else if (cfop.startsWith("1") || cfop.startsWith("5")) {
                tipoCFOP = TipoCFOP.Estadual;
            } else if (cfop.startsWith("2") || cfop.startsWith("6")) {
                tipoCFOP = TipoCFOP.InterEstadual;
            } else if (cfop.startsWith("7")) {
                tipoCFOP = TipoCFOP.Exportacao;
            }
        }

        // <cProd> Código do produto ou serviço
        String cProd = rst.getString("codProdutoServico");
        if (cProd == null) {
            // With no product code the CFOP stands in, so a null CFOP yields the text "CFOPnull",
            // which passes the emptiness check below.
            cProd = "CFOP" + cfop;
        }
        if (cProd != null && !cProd.isEmpty()) {
            prod.setCProd(cProd);
        }
        if (prod.getCProd() == null) {
            armazenaErros("NF id=" + nfId + ", código não informado. (produto ou serviço)");
        }

        // <cEAN> GTIN com 12 a 14 dígitos ou "SEM GTIN"; caso contrário, vazio
        String cEAN = rst.getString("EAN");     // Global Trade Item Number
        // && binds tighter than ||, so a null value or any value that is neither 12 to 14 digits
        // nor "SEM GTIN" becomes empty; "sem gtin" in any case is kept as typed.
        if (cEAN == null || (!Pattern.matches("[0-9]{12,14}", cEAN)) && (!cEAN.equalsIgnoreCase("SEM GTIN"))) {
            cEAN = "";
        }
        prod.setCEAN(cEAN);

        // <xProd> Descrição do produto ou serviço
        String xProd = rst.getString("NFsItemModelo");
        if (xProd != null) {
            xProd = Uteis.texto2NFe(xProd, 120);
            if (!xProd.isEmpty()) {
                prod.setXProd(xProd);
            }
        }
        if (prod.getXProd() == null) {
            armazenaErros("NF id=" + nfId + ", descrição não informada. (produto ou serviço)");
        }

        // <NCM> somente números; para serviço usa "00"
        String ncm = Uteis.soNumeros(rst.getString("NFsItemNCM")); // NFsItems.NFsItemNCM
        // getBoolean returns false for SQL NULL, so a null flag is treated as a product, not a
        // service; the Boolean is unboxed below and is never null.
        Boolean modServico = rst.getBoolean("NFsItemServico");
        // For services the NCM read above is discarded and "00" is always sent.
        if (modServico) {
            ncm = "00";
        }
        if (ncm != null && !ncm.isEmpty()) {
            prod.setNCM(ncm);
        }
        if (prod.getNCM() == null) {
            armazenaErros("NF id=" + nfId + ", código ncm não informado. (produto ou serviço)");
        }

        // <NVE> código identificador da nomenclatura de valor aduaneiro e estatística
        String NVE = rst.getString("NFsItemNVE");
        // wasNull refers to the last column read, here NFsItemNVE, so it must stay right after
        // that getString.
        if (!rst.wasNull()) {
            prod.getNVE().add(NVE);
        }

        // <CEST> Código Especificador da Substituição Tributária
        if (campoExiste("NfsItems", "NFsItemCEST")) {
            String cEST = rst.getString("NFsItemCEST");
            if (cEST != null && !cEST.isEmpty()) {
                prod.setCEST(cEST);
            }
        }

        // <indEscala> - Indicador de Produção em Escala Relevante
        if (campoExiste("NfsItems", "NFsItemIndEscala")) {
            String indEscala = rst.getString("NFsItemIndEscala");
            if (indEscala != null && !indEscala.isEmpty()) {
                prod.setIndEscala(indEscala);
            }
        }

        // <cBenef> Código de benefício fiscal
        if (campoExiste("NfsItems", "NFsItemCBeneFiscal")) {
            // The existence check uses "NFsItemCBeneFiscal" while the read uses
            // "NFsItemCBenefiscal"; both names are kept as they stand.
            String cBenef = rst.getString("NFsItemCBenefiscal");
            if (cBenef != null && !cBenef.isEmpty()) {
                prod.setCBenef(cBenef);
            }
        }
        if (!modServico) {
            // <EXTIPI> somente para produtos
            String exTIPI = rst.getString("codExIPI");     //  Produtos.EXIPI
            // Checks codExIPI, the column read just above; any read inserted between them would
            // change what wasNull tests.
            if (!rst.wasNull()) {
                prod.setEXTIPI(exTIPI);
            }
        }

        // <CFOP> Código fiscal de operações e prestações
        if (cfop != null && !cfop.isEmpty()) {
            prod.setCFOP(cfop);
        }
        if (prod.getCFOP() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", código fiscal de operações e prestações, não informado. (produto ou serviço)");
        }

        // <comb> grupo de combustível, quando informado o código ANP
        if (campoExiste("NfsItems", "NFsItemCProdANP")) {
            String cProdANP = rst.getString("NFsItemCProdANP");
            if (cProdANP != null && !cProdANP.isEmpty()) {
                TNFe.InfNFe.Det.Prod.Comb comb = new TNFe.InfNFe.Det.Prod.Comb();
                comb.setCProdANP(cProdANP);

                // <descANP> descrição do produto conforme ANP
                comb.setDescANP(rst.getString("NFsItemDescANP"));

                // <UFCons> uf consumo combustivel
                br.inf.portalfiscal.nfe.TUf uf = getTUf(rst.getString("NFsItemUFCons"), "uf de consumo do combustível");
                comb.setUFCons(uf);
                prod.setComb(comb);
            }
        }

        if (campoExiste("NfsItems", "NFsItemCProdANVISA")) {
            String cProdANVISA = rst.getString("NFsItemCProdANVISA");
            if (cProdANVISA != null && !cProdANVISA.isEmpty()) {
                TNFe.InfNFe.Det.Prod.Med med = new TNFe.InfNFe.Det.Prod.Med();
                med.setCProdANVISA(cProdANVISA);
                med.setXMotivoIsencao(rst.getString("NFsItemMedXMotivoIsencao"));
                // getDouble returns 0 for SQL NULL, so a missing price is formatted as a zero
                // value rather than skipped.
                String vPMC = Uteis.decimalFormate(rst.getDouble("NFsItemMedVPMC"), 2);  // Formato NFe 2 casas
                if (vPMC != null) {
                    med.setVPMC(vPMC.toString());
                }
                prod.setMed(med);
            }
        }

        // <uCom> unidade de comércio
        String uCom = rst.getString("NFsItemUnidade"); // NFsItems.NFsItemUnidade
        if (uCom != null) {
            uCom = Uteis.texto2NFe(uCom, 6);
            if (!uCom.isEmpty()) {
                prod.setUCom(uCom);

            }
        }
        if (prod.getUCom() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", sigla da unidade de comercialização, não informada. (produto ou serviço)");
        }

        // <qCom> quantidade de comércio
        String qCom = Uteis.decimalFormate(rst.getDouble("NFsItemQuant"), 4);     // NFsItems.NFsItemQuant --> Formato NFe 4 casas
        // wasNull here tests NFsItemQuant; a zero quantity is accepted only for finalidade "2" or
        // CFOP 5602, 5605, 6602 or 6605, otherwise the error below is stored.
        if (!rst.wasNull()) {
            // The angle brackets make the lookup an exact code match: "<5602>" matches, but a
            // partial code such as "560" does not.
            if ((!qCom.equals("0.0000")) || (getFinalidade().equals("2")) || "<5602><5605><6602><6605>".contains("<" + cfop + ">")) {
                prod.setQCom(qCom);
            }
        }
        if (prod.getQCom() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", quantidade de comercialização, não informada. (produto ou serviço)");
        }

        // <vUnCom> valor unit. com.
        String vUnCom = Uteis.decimalFormate(rst.getDouble("NFsItemValUnit"), 10);  // NFsItems.NFsItemValUnit --> Formato NFe 10 casas
        if (!rst.wasNull()) {
            // Ten decimals, so zero compares against "0.0000000000"; the string must match the
            // scale passed to decimalFormate.
            if ((!vUnCom.equals("0.0000000000")) || getFinalidade().equals("2") || "<5602><5605><6602><6605>".contains("<" + cfop + ">")) {
                prod.setVUnCom(vUnCom);
            }
        }
        if (prod.getVUnCom() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", valor unitário de comercialização, não informado. (produto ou serviço)");
        }

        // <vProd> valor total bruto de produtos ou serviços
        String vProd = Uteis.decimalFormate(rst.getDouble("NFsItemTotalUnit"), 2);    // Formato NFe 2 casas
        if (!rst.wasNull()) {
            // Same zero rule as qCom; a zero total is only valid for finalidade "2" or the listed
            // CFOPs.
            if ((!vProd.equals("0.00")) || (getFinalidade().equals("2")) || "<5602><5605><6602><6605>".contains("<" + cfop + ">")) {
                prod.setVProd(vProd);
            }
        }
        if (prod.getVProd() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", valor total bruto, não informado. (produto ou serviço)");
        }

        // <cEANTrib> GTIN com 12 a 14 dígitos ou "SEM GTIN"; caso contrário, vazio
        String cEANTrib = rst.getString("EANTrib");
        if (cEANTrib == null || (!Pattern.matches("[0-9]{12,14}", cEANTrib)) && (!cEANTrib.equalsIgnoreCase("SEM GTIN"))) {
            cEANTrib = "";
        }
        prod.setCEANTrib(cEANTrib);

        // <uTrib> - unidade de medida tributaria
        String uTrib = rst.getString("NFsItemUTrib");
        if (uTrib != null) {
            uTrib = Uteis.texto2NFe(uTrib, 6);
            if (!uTrib.isEmpty()) {
                prod.setUTrib(uTrib);
            }
        }
        if (prod.getUTrib() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", sigla da unidade para tributação, não informada. (produto ou serviço)");
        }

        // <qTrib> quantidade tributaria
        String qTrib = Uteis.decimalFormate(rst.getDouble("NFsItemQTrib"), 4);    // Formato NFe 4 casas
        if (!rst.wasNull()) {
            if ((!qTrib.equals("0.0000")) || (getFinalidade().equals("2")) || "<5602><5605><6602><6605>".contains("<" + cfop + ">")) {
                prod.setQTrib(qTrib);
            }
        }
        if (prod.getQTrib() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", quantidade para tributação, não informada. (produto ou serviço)");
        }

        // <vUnTrib> - valor unitário tributável com 10 casas decimais
        String vUnTrib = Uteis.decimalFormate(rst.getDouble("NFsItemVUnTrib"), 10);    // Formato NFe 10 casas
        if (!rst.wasNull()) {
            if ((!vUnTrib.equals("0.0000000000")) || (getFinalidade().equals("2")) || "<5602><5605><6602><6605>".contains("<" + cfop + ">")) {
                prod.setVUnTrib(vUnTrib);
            }
        }
        if (prod.getVUnTrib() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", valor unitário para tributação, não informado. (produto ou serviço)");
        }

        // <vFrete> - valor do frete
        String vFrete = Uteis.decimalFormate(rst.getDouble("NFsItemFrete"), 2); // Formato NFe 2 casas
        // Freight, insurance and other costs are left out when null or when they round to "0.00";
        // they are optional, so no error is stored.
        if (!rst.wasNull() && !vFrete.equals("0.00")) {
            prod.setVFrete(vFrete);
        }

        // <vSeg> - valor do seguro
        String vSeg = Uteis.decimalFormate(rst.getDouble("NFsItemSeguro"), 2); // Formato NFe 2 casas
        if (!rst.wasNull() && !vSeg.equals("0.00")) {
            prod.setVSeg(vSeg);
        }

        // <vDesc> - valor do desconto: só valores negativos (desconto), informados como positivos
        Double vDesconto = rst.getDouble("NFsItemTotalAcrDesc");
        // Only negative values become a discount, sent as positive: -12.5 becomes "12.50".
        // Positive values, which are surcharges, are dropped here.
        if (!rst.wasNull() && vDesconto != 0d) {
            if (vDesconto < 0) {
                vDesconto *= -1;
                String vDesc = Uteis.decimalFormate(vDesconto, 2);      // Formato NFe 2 casas
                prod.setVDesc(vDesc);
            }
        }
        // <vOutro> - outras despesas acessorias (OD)
        String vOutro = Uteis.decimalFormate(rst.getDouble("NFsItemOD"), 2);      // Formato NFe 2 casas
        if (!rst.wasNull() && !vOutro.equals("0.00")) {
            prod.setVOutro(vOutro);
        }

        // <indTot> Indica se valor do Item (vProd) entra no valor total da NF-e (vProd)
        String indTot = rst.getString("NFsItemIndTot");
        if (indTot == null) {
            // A null flag defaults to "1", so the check that follows can only fire if setIndTot
            // itself stores null.
            indTot = "1";
        }
        prod.setIndTot(indTot);
        if (prod.getIndTot() == null) {
            armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", campo que indica se o item compõe o total da nota, não informado. (produto ou serviço)");
        }

        if (campoExiste("NFsItems", "NFsItemNumPedido")) {
            String xPed = rst.getString("NFsItemNumPedido");
            if (xPed != null && !xPed.isEmpty()) {
                // Text is cut to 15 characters; the item number of the order is only read when an
                // order number exists.
                xPed = Uteis.texto2NFe(xPed, 15);
                if (!xPed.isEmpty()) {
                    prod.setXPed(xPed);
                }

                // <nItemPed> Informe o número do item do pedido de compra
                String nItemPed = rst.getString("NFsItemNumItemPedido");
                if (nItemPed != null && !nItemPed.isEmpty()) {
                    prod.setNItemPed(nItemPed);
                }
            }
        }

        // Rastreamento da mercadoria
        if (objetoExiste("NFsItemsRastros")) {
            // The trace lookup uses the item's ModeloID and the current processoId, so all items
            // sharing a model within the process receive the same lots.
            Integer modeloId = rst.getInt("NFsItemModeloID");
            String query = "SELECT NFIRNLote, NFIRQLote, NFIRDFab, NFIRDVal, NFIRCAgreg \n"
                    + "  FROM NFsItemsRastros (NOLOCK) \n"
                    + " WHERE ProcessoID=" + processoId + "\n"
                    + "   AND ModeloID=" + modeloId;
            ResultSet rstTemp = openRecordset(query, null);
            while (rstTemp.next()) {
                TNFe.InfNFe.Det.Prod.Rastro rastro = new TNFe.InfNFe.Det.Prod.Rastro();

                rastro.setNLote(rstTemp.getString("NFIRNLote"));

                // getDouble never returns null, so qLote is always set; a null quantity is sent as
                // zero.
                Double qLote = rstTemp.getDouble("NFIRQLote");
                if (qLote != null) {
                    rastro.setQLote(Uteis.decimalFormate(qLote, 3));
                }

                // Dates are sent as yyyy-MM-dd; null timestamps leave the date out.
                Date dFab = rstTemp.getTimestamp("NFIRDFab");
                if (dFab != null) {
                    rastro.setDFab(Uteis.dateFormate(dFab, "yyyy-MM-dd"));
                }
                Date dVal = rstTemp.getTimestamp("NFIRDVal");
                if (dVal != null) {
                    rastro.setDVal(Uteis.dateFormate(dVal, "yyyy-MM-dd"));
                }
                String cAgreg = rstTemp.getString("NFIRCAgreg");
                if (cAgreg != null && cAgreg.length() > 0) {
                    rastro.setCAgreg(cAgreg);
                }
                prod.getRastro().add(rastro);
            }
            // The result set is only closed after the loop; an exception while reading skips this
            // close.
            closeResultSet(rstTemp);
        }

        // Número de controle da Ficha de Conteúdo de Importação
        String nFCI = rst.getString("NFsItemNFCI");
        if (nFCI != null && !nFCI.isEmpty()) {
            prod.setNFCI(nFCI);
        }


        // DI
        int adicaoId = rst.getInt("NFsItemNFsDIsAdicaoID");
        // NOLOCK reads can see uncommitted rows; the item is matched to its declaration through
        // NFsItemNFsDIsAdicaoID, so a zero or missing id finds no row and no DI is added.
        String query = "SELECT * \n"
                + "  FROM NFsDIs WITH(NOLOCK) \n"
                + "    INNER JOIN NFsDIsAdicaos WITH(NOLOCK) ON NFsDI_ID=NFDANFsDIID \n"
                + " WHERE NFDNFID=" + nfId + "\n"
                + "   AND NFsDIsAdicao_ID=" + adicaoId;
        ResultSet rstTemp = openRecordset(query, null);
        while (rstTemp.next()) {
            // getDI may return null, in which case the addition data is not built for that row.
            TNFe.InfNFe.Det.Prod.DI di = getDI(rstTemp);
            if (di != null) {
                prod.getDI().add(di);

                TNFe.InfNFe.Det.Prod.DI.Adi adi = new TNFe.InfNFe.Det.Prod.DI.Adi();

                // Número sequencial da adição
                String nAdicao = rst.getString("NFsItemNumAdicao"); // NFsItems.NFsItemNumAdicao
                if (nAdicao != null && !nAdicao.isEmpty()) {
                    adi.setNAdicao(nAdicao);
                }
                if (adi.getNAdicao() == null) {
                    armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", número da adição, não informado. (declaração de importação)");
                }

                // Número sequencial do item dentro da adição // NFsItems.NFsItemNumSeqAdicao
                String nSeqAdic = rst.getString("NFsItemNumSeqAdicao");
                if (nSeqAdic != null && !nSeqAdic.isEmpty()) {
                    adi.setNSeqAdic(nSeqAdic);
                }
                if (adi.getNSeqAdic() == null) {
                    armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", número sequencial do item dentro da adição, não informado. (declaração de importação)");
                }

                // Código do fabricante estrangeiro
                String cFabricante = rst.getString("NFsItemFabricanteID"); // NFsItems.NFsItemFabricanteID
                if (cFabricante != null && !cFabricante.isEmpty()) {
                    adi.setCFabricante(cFabricante);
                }
                if (adi.getCFabricante() == null) {
                    armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", código do fabricante estrangeiro, não informado. (declaração de importação)");
                }

                // Valor do desconto do item da DI - Adição
                String vDescDI = rst.getString("NFsItemVDescDI"); // NFsItems.NFsItemVDescDI
                if (vDescDI != null && !vDescDI.isEmpty()) {
                    adi.setVDescDI(vDescDI);
                }

                // Número do ato concessório de Drawback, exigido para os CFOP 3127 e 3211
                String nDraw = rst.getString("NFsItemAdiNDraw"); // NFsItems.NFsItemAdiNDraw
                // nDraw is set even when null; its absence is only an error for CFOP 3127 and
                // 3211.
                adi.setNDraw(nDraw);
                if (adi.getNDraw() == null) {
                    if (prod.getCFOP() != null && "<3127><3211>".contains("<" + prod.getCFOP() + ">")) {
                        armazenaErros("NF id=" + nfId + " item id=" + nfItemId + ", Número do ato concessório de Drawback, não informado. (declaração de importação)");
                    }
                }

                // Atribui a adição à DI somente se os campos obrigatórios foram informados
                if (adi.getNAdicao() != null
                        && adi.getNSeqAdic() != null
                        && adi.getCFabricante() != null) {
                    di.getAdi().add(adi);
                }
            }
        }
        closeResultSet(rstTemp);

        // erroArmazenado is a static flag set by armazenaErros and never cleared here, so the
        // caller must reset it between notes.
        if (erroArmazenado) {
            return null;
        } else {
            return prod;
        }
    }

}
