package com.quadelor.nfs;

import br.inf.portalfiscal.nfe.TLocal;
import br.inf.portalfiscal.nfe.TNFe;
import com.quadelor.uteis.Uteis;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class Principal {
  private static int nfId = 0;
  private static int nfItemId = 0;
  private static boolean erroArmazenado = false;
  private static String enderecoEmitente;
  private static String enderecoDestinatario;
  private static PreparedStatement preparedStatementNFsItems;

  /**
   * Builds the pickup location (retirada) from the NFFiDep* columns of the current row. Each field
   * is normalized and only set when non-empty; absent fields become queued messages that are
   * stored only if the location differs from the issuer address.
   */
  private static TLocal getLocalRetirada(ResultSet rst) throws SQLException {
    TLocal local = new TLocal();
    String endereco;
    String cnpj_cpf;
    String xLgr;
    String nro;
    String xBairro;
    String cMun;
    String xMun;
    String uf;
    ArrayList<String> errosAux = new ArrayList<String>();
    //documento
    cnpj_cpf = rst.getString("NFFiDepCNPJ");
    if (cnpj_cpf != null) {
      cnpj_cpf = Uteis.soNumeros(cnpj_cpf);
      if (!cnpj_cpf.isEmpty()) {
        if (cnpj_cpf.length() == 14) {
          local.setCNPJ(cnpj_cpf);
        }
        else if (cnpj_cpf.length() == 11) {
          local.setCPF(cnpj_cpf);
        }
        else {
          errosAux.add("NFe id=" + nfId + " documento: " + cnpj_cpf + 
              " inválido, deve ser informado com 14 dígitos para cnpj ou 11 dígitos para cpf. (endereço do local de retirada)");
        }
      }
    }
    if (local.getCNPJ() == null && local.getCPF() == null) {
      errosAux.add("NFe id=" + nfId + " documento cnpj/cpf não informado. (endereço do local de retirada)");
    }
    
    endereco = "";
    
    //nome/logradouro
    xLgr = rst.getString("NFFiDepLogradouro");
    if (xLgr != null) {
      xLgr = Uteis.texto2NFe(xLgr, 60);
      if (!xLgr.isEmpty()) {
        local.setXLgr(xLgr);
      }
    }
    if (local.getXLgr() == null) {
      errosAux.add("logradouro não informado. (endereço do local de retirada)");
    }
    else
      endereco = local.getXLgr();
    
    //número
    nro = rst.getString("NFFiDepNumero");
    if (nro != null) {
      nro = Uteis.texto2NFe(nro, 60);
      if (!nro.isEmpty()) {
        local.setNro(nro);
      }
    }
    if (local.getNro() == null) {
      errosAux.add("número não informado. (endereço do local de retirada)");
    }
    else
      endereco += local.getNro();
    
    //bairro
    xBairro = rst.getString("NFFiDepBairro");
    if (xBairro != null) {
      xBairro = Uteis.texto2NFe(xBairro, 60);
      if (!xBairro.isEmpty()) {
        local.setXBairro(xBairro);
      }
    }
    if (local.getXBairro() == null) {
      errosAux.add("bairro não informado. (endereço do local de retirada)");
    }
    else
      endereco += local.getXBairro();
    
    //cMun
    cMun = rst.getString("NFFiDepCodIBGECidade");
    if (cMun != null) {
      if (!cMun.isEmpty()) {
        local.setCMun(cMun);
      }
    }
    if (local.getCMun() == null) {
      errosAux.add("código IBGE, do município, não informado. (endereço do local de retirada)");
    }
    else
      endereco += local.getCMun();
    
    //município
    xMun = rst.getString("NFFiDepCidade");
    if (xMun != null) {
      xMun = Uteis.texto2NFe(xMun, 60);
      if (!xMun.isEmpty()) {
        local.setXMun(xMun);
      }
    }
    if (local.getXMun() == null) {
      errosAux.add("nome do município não informado. (endereço do local de retirada)");
    }
    else
      endereco += local.getXMun();
    
    //uf
    uf = rst.getString("NFFiDepUF");
    if (uf != null) {
      if (!uf.isEmpty()) {
        local.setUF(getTUf(uf, "endereço do local de retirada"));
      }
    }
    // The UF counts as informed when the raw value was non-empty even if getTUf returned null, so
    // a bad sigla does not add this message; getTUf receives the context label for its own
    // reporting.
    if (local.getUF() == null && (uf == null || uf.isEmpty())) {
      errosAux.add("sigla da uf não informada. (endereço do local de retirada)");
    }
    else
      endereco += local.getUF();
    
    //testa se o endereço do local de retirada é igual ao endereço do emitente, se não for irá montar o TLocal, caso contrário não
    if ((!endereco.isEmpty()) && (endereco.compareToIgnoreCase(enderecoEmitente) != 0)) {
      //armazena os erros encontrados
      for (String erro : errosAux) {
        armazenaErros("NF id=" + nfId + ", " + erro);
      }
      // erroArmazenado is a class-wide flag, so an error stored earlier for the same note (or any
      // not yet cleared) also makes this return null, not just the errors collected here.
      if (erroArmazenado)
        return null;
      else
        return local;
    }
    else
      return null;
    
  }

  /**
   * Mirror of getLocalRetirada for the delivery location, using the NFDep* columns and comparing
   * against enderecoDestinatario; it also reads the complemento, which is optional and never
   * produces an error.
   */
  private static TLocal getLocalEntrega(ResultSet rst) throws SQLException {
    TLocal local = new TLocal();
    String endereco;
    //documento
    String cnpj_cpf;
    //nome/logradouro
    String xLgr;
    //número
    String nro;
    //complemento
    String xCpl;
    //bairro
    String xBairro;
    //cod IBGE do município
    String cMun;
    //município
    String xMun;
    //uf
    String uf;
    //identifica o tipo de destino da operação (com "3" o cnpj fica vazio)
    String identDestino;
    ArrayList<String> errosAux = new ArrayList<String>();
    
    //identDestino
    identDestino = rst.getString("NFIdentDestino");
    // Any value containing "3" sets an empty CNPJ instead of reading the document, so the "not
    // informed" check below is satisfied because getCNPJ is non-null.
    if (identDestino != null && identDestino.contains("3")) {
        local.setCNPJ("");
    }
    else {
      //documento
      cnpj_cpf = rst.getString("NFDepCNPJ");
      if (cnpj_cpf != null) {
        cnpj_cpf = Uteis.soNumeros(cnpj_cpf);
        if (!cnpj_cpf.isEmpty()) {
          if (cnpj_cpf.length() == 14) {
            local.setCNPJ(cnpj_cpf);
          }
          else if (cnpj_cpf.length() == 11) {
            local.setCPF(cnpj_cpf);
          }
          else {
            errosAux.add("NFe id=" + nfId + " documento: " + cnpj_cpf + 
                " inválido, deve ser informado com 14 dígitos para cnpj ou 11 dígitos para cpf. (endereço do local de entrega)");
          }
        }
      }
    }
    if (local.getCNPJ() == null && local.getCPF() == null) {
        errosAux.add("NFe id=" + nfId + " documento cnpj/cpf não informado. (endereço do local de entrega)");
    }
    
    endereco = "";
    
    //nome/logradouro
    xLgr = rst.getString("NFDepLogradouro");
    if (xLgr != null) {
      xLgr = Uteis.texto2NFe(xLgr, 60);
      if (!xLgr.isEmpty()) {
        local.setXLgr(xLgr);
      }
    }
    if (local.getXLgr() == null) {
      errosAux.add("logradouro não informado. (endereço do local de entrega)");
    }
    else
      endereco = local.getXLgr();
    
    //número
    nro = rst.getString("NFDepNumero");
    if (nro != null) {
      nro = Uteis.texto2NFe(nro, 60);
      if (!nro.isEmpty()) {
        local.setNro(nro);
      }
    }
    if (local.getNro() == null) {
      errosAux.add("número não informado. (endereço do local de entrega)");
    }
    else
      endereco += local.getNro();
    
    //complemento
    xCpl = rst.getString("NFDepComplemento");
    if (xCpl != null) {
      xCpl = Uteis.texto2NFe(xCpl, 60);
      if (!xCpl.isEmpty()) {
        local.setXCpl(xCpl);
      }
    }
    if (local.getXCpl() != null)
      endereco += local.getXCpl();
    
    //bairro
    xBairro = rst.getString("NFDepBairro");
    if (xBairro != null) {
      xBairro = Uteis.texto2NFe(xBairro, 60);
      if (!xBairro.isEmpty()) {
        local.setXBairro(xBairro);
      }
    }
    if (local.getXBairro() == null) {
      errosAux.add("bairro não informado. (endereço do local de entrega)");
    }
    else
      endereco += local.getXBairro();
    
    //cMun
    cMun = rst.getString("NFDepCodIBGECidade");
    if (cMun != null) {
      if (!cMun.isEmpty()) {
        local.setCMun(cMun);
      }
    }
    if (local.getCMun() == null) {
      errosAux.add("código IBGE, do município. não informado, (endereço do local de entrega)");
    }
    else
      endereco += local.getCMun();
    
    //município
    xMun = rst.getString("NFDepCidade");
    if (xMun != null) {
      xMun = Uteis.texto2NFe(xMun, 60);
      if (!xMun.isEmpty()) {
        local.setXMun(xMun);
      }
    }
    if (local.getXMun() == null) {
      errosAux.add("nome do município. não informado, (endereço do local de entrega)");
    }
    else
      endereco += local.getXMun();
    
    //uf
    uf = rst.getString("NFDepUF");
    if (uf != null) {
      if (!uf.isEmpty()) {
        local.setUF(getTUf(uf, "endereço do local de entrega"));
      }
    }
    if (local.getUF() == null && (uf == null || uf.isEmpty())) {
      errosAux.add("sigla da uf, não informada. (endereço do local de entrega)");
    }
    else
      endereco += local.getUF();
    
    //testa se o endereço do local de entrega é igual ao endereço do destinatário, se não for irá montar o TLocal, caso contrário não
    if ((!endereco.isEmpty()) && (endereco.compareToIgnoreCase(enderecoDestinatario) != 0)) {
      //armazena os erros encontrados
      for (String erro : errosAux) {
        armazenaErros("NF id=" + nfId + ", " + erro);
      }
      if (erroArmazenado)
        return null;
      else
        return local;
    }
    else
      return null;
  }

  /**
   * Appends one Det per item row of the current note to infNFe and returns true only when at least
   * one was added. The count query runs first so notes with zero or more than 990 items are
   * rejected before the item statement is executed.
   */
  private static boolean getItems(TNFe.InfNFe infNFe) throws SQLException {
    String query;
    TNFe.InfNFe.Det det;
    int quantRegistros;
    ResultSet rstItems;
    ResultSet rstTemp; 
    int item = 0;
    
    query = "SELECT COUNT(*) QuantRegistros FROM NFsItems WITH(NOLOCK) " +
               "WHERE NFsItemNFID=" + nfId;
    
    rstTemp = openRecordset(query, null);
    // An empty COUNT result only stores an error; the getInt below still runs on a ResultSet not
    // positioned on a row.
    if (!rstTemp.next()) {
      armazenaErros("NFe id=" + nfId + ", não tem itens.");
    }
    quantRegistros = rstTemp.getInt("QuantRegistros");
    if (quantRegistros == 0) {
      armazenaErros("NFe id=" + nfId + ", não tem itens.");
      closeResultSet(rstTemp);
      return false;
    }
    else if (quantRegistros > 990) {
      armazenaErros("NFe id=" + nfId + ", excedeu a quantidade máxima de 990 itens.");
      closeResultSet(rstTemp);
      return false;
    }
    
    closeResultSet(rstTemp);

    // The shared prepared statement expects the note id as its only parameter; nfId must already
    // be set for the current note.
    preparedStatementNFsItems.setInt(1, nfId);
    rstItems = preparedStatementNFsItems.executeQuery();
    
    while (rstItems.next())
    {
      // Item numbers start at 1 and count every row read, so a row whose Det is null leaves a gap,
      // e.g. items 1 and 3 when row 2 fails.
      item++;
      // nfItemId is kept in a static so error messages from getDet and its helpers can name the
      // item.
      nfItemId = rstItems.getInt("NFsItem_ID");
      det = getDet(rstItems, item);
      if (det != null) {
        infNFe.getDet().add(det);
      }
    }
    
    closeResultSet(rstItems);
    
    if (infNFe.getDet() == null || infNFe.getDet().isEmpty())
      return false;
    else
      return true;
  }

  /**
   * Builds one item (nItem, product, taxes, returned IPI, extra info) from the current row.
   * Returns null whenever erroArmazenado is set, which includes errors from earlier items of the
   * same note.
   */
  private static TNFe.InfNFe.Det getDet(ResultSet rst, int item) throws SQLException {
    //itens (produto, imposto, dados adicionais)
    TNFe.InfNFe.Det det = new TNFe.InfNFe.Det();
    TNFe.InfNFe.Det.Prod prod;
    //informações adicionais do produto
    String infAdProd;
    
    det.setNItem(String.valueOf(item));
    
    //produto
    prod = getProduto(rst);
    if (prod != null)
      det.setProd(prod);

    //imposto
    TNFe.InfNFe.Det.Imposto imposto;
    imposto = getImposto(rst);
    if (imposto != null)
      det.setImposto(imposto);

    //impostoDevol (ipi devolvido, finalidade=4/devolução)
    if (getFinalidade() != null && getFinalidade().equals("4")) {
      String vIPIDevol = rst.getString("NFsItemIpiDevolvido");
      if (!rst.wasNull() && !vIPIDevol.equals("0.00")) {
        TNFe.InfNFe.Det.ImpostoDevol impostoDevol = new TNFe.InfNFe.Det.ImpostoDevol();
        String pDevol = rst.getString("NFsItemPercDevolvido");
        impostoDevol.setPDevol(pDevol);
        // A missing percentage stores an error but the group is still attached; the final
        // erroArmazenado check then discards the whole item.
        if (impostoDevol.getPDevol() == null) {
          armazenaErros("NF id=" + nfId + " item id=" + nfItemId 
                + ", " + "Percentual da mercadoria devolvida, não informado. (produto ou serviço)");
        }
        TNFe.InfNFe.Det.ImpostoDevol.IPI ipi = new TNFe.InfNFe.Det.ImpostoDevol.IPI();
        //vIPIDevol
        ipi.setVIPIDevol(vIPIDevol);
        //adiciona o ipi ao impostoDevol
        impostoDevol.setIPI(ipi);
        det.setImpostoDevol(impostoDevol);
      }
    }
    
    //informações adicionais
    infAdProd = rst.getString("NFsItemDadosAdicionais");
    if (infAdProd != null) {
      // Additional product information is limited to 500 characters, unlike the 60 used for
      // address fields.
      infAdProd = Uteis.texto2NFe(infAdProd, 500);
      if (!infAdProd.isEmpty()) {
        det.setInfAdProd(infAdProd);
      }
    }
    
    if (erroArmazenado)
      return null;
    else
      return det;
  }

}
