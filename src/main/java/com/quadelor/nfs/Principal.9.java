package com.quadelor.nfs;

import br.inf.portalfiscal.nfe.TEnderEmi;
import br.inf.portalfiscal.nfe.TEndereco;
import br.inf.portalfiscal.nfe.TNFe;
import com.quadelor.uteis.Uteis;
import java.sql.ResultSet;
import java.sql.SQLException;

// Builds the issuer and recipient data of an electronic invoice from a database row,
// including their addresses, and records validation errors along the way.
public class Principal {

    private static int     nfId;
    private static String  tpAmb;
    private static String  enderecoEmitente;
    private static String  enderecoDestinatario;
    private static boolean erroArmazenado;

    private static String MODELO_NOTA;

    /**
     * Builds the issuer group from the current row. Every missing or malformed field is recorded
     * through armazenaErros rather than stopping early, so one pass reports all problems. It
     * returns null once any error is stored.
     */
    private static TNFe.InfNFe.Emit getEmit(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Emit emit = new TNFe.InfNFe.Emit();
        String cnpj_cpf;

        //informa o cnpj/cpf
        cnpj_cpf = Uteis.soNumeros(rst.getString("NFFiCNPJ"));
        // wasNull refers to the last column read, which is NFFiCNPJ. A null document therefore
        // skips the length checks and falls through to the "not informed" message below.
        if (!rst.wasNull()) {
            // Only the digit count separates CNPJ from CPF. For example, "12.345.678/0001-90"
            // reduces to 14 digits and goes to CNPJ, and "123.456.789-01" reduces to 11 digits and
            // goes to CPF.
            if (cnpj_cpf.length() == 14)
                emit.setCNPJ(cnpj_cpf);
            else if (cnpj_cpf.length() == 11)
                emit.setCPF(cnpj_cpf);
            else
                armazenaErros("NFe id="+nfId+" documento: "+cnpj_cpf+" inválido, deve ser informado com 14 dígitos para cnpj e 11 dígitos para cpf. (emitente)");
        }
        // This also fires after a wrong-length document, so such a row gets two messages.
        if (emit.getCNPJ() == null && emit.getCPF() == null) {
            armazenaErros("NFe id="+nfId+" documento cnpj/cpf não informado. (emitente)");
        }

        //informa o nome/razão social
        String xNome;
        xNome = rst.getString("NFFiRazSocial");
        if (xNome != null) {
            xNome = Uteis.texto2NFe(xNome, 60);
            if (!xNome.isEmpty())
                emit.setXNome(xNome);
        }
        if (emit.getXNome() == null) {
            armazenaErros("NFe id="+nfId+" nome/razão social não informado. (emitente)");
        }

        //informa o endereço
        TEnderEmi endereco = getEmitEndereco(rst);
        if (endereco != null)
            emit.setEnderEmit(endereco);

        //informa o IE (isento/isenta é mantido como informado)
        String ie = rst.getString("NFFiIE");
        if (ie != null) {
            // "isento" and "isenta", in any letter case, are kept verbatim. Any other value is
            // reduced to digits and limited to 14 characters.
            if ((ie.compareToIgnoreCase("isento") != 0) && (ie.compareToIgnoreCase("isenta") != 0))
                ie = Uteis.texto2NFe(Uteis.soNumeros(ie), 14);
            if (!ie.isEmpty())
                emit.setIE(ie);
        }
        if (emit.getIE() == null) {
            //Armazena mas não retorna null ainda.
            armazenaErros("NF id=" + nfId + ", inscrição estadual não informada.");
        }

        //informa o IE do substituto tributário
        String ieST;
        ieST = rst.getString("NFInsEstSubstituto");
        if (ieST != null) {
            ieST = Uteis.texto2NFe(Uteis.soNumeros(ieST), 14);
            if (!ieST.isEmpty())
                emit.setIEST(ieST);
        }

        //informa a IM
        String im = rst.getString("NFFiIM");
        if (im != null)
            if (!im.isEmpty())
                emit.setIM(im);

        //informa o CNAE
        String cnae = rst.getString("NFFiCNAE");
        if (cnae != null)
            if (!cnae.isEmpty())
                emit.setCNAE(cnae);

        //informa o CRT
        String crt = getTipoRegimeTributario(false);
        if (crt != null) {
            crt = Uteis.soNumeros(crt);
            if (!crt.isEmpty())
                emit.setCRT(crt);
        }
        // Only the codes 1, 2 and 3 are accepted. When getCRT() is null the check short-circuits,
        // so crt is never compared while null.
        if (emit.getCRT() == null || (crt.compareTo("1") != 0 && crt.compareTo("2") != 0 && crt.compareTo("3") != 0)) {
            armazenaErros("NF id="+nfId+", código de regime tributário inválido. (emitente)");
        }

        // erroArmazenado is read as it stands and is not reset here. An error stored earlier in
        // the same run, including one from getEmitEndereco, also makes this return null.
        if (erroArmazenado)
            return null;
        else
            return emit;
    }

    /**
     * Builds the issuer address and appends each accepted part to enderecoEmitente in a fixed
     * order: street, number, complement, district, city code, city name, UF. CEP, country and
     * phone are validated but never appended.
     */
    private static TEnderEmi getEmitEndereco(ResultSet rst) throws SQLException {
        TEnderEmi endereco = new TEnderEmi();
        String xEndereco;

        //informa o(s) logradouro(s)
        xEndereco = rst.getString("NFFiLogradouro");
        if (xEndereco != null) {
            xEndereco = Uteis.texto2NFe(xEndereco, 60);
            if (!xEndereco.isEmpty())
                endereco.setXLgr(xEndereco);
        }
        // enderecoEmitente is assigned here rather than appended, so the street starts the
        // concatenation.
        if (endereco.getXLgr() == null)
            armazenaErros("NF id="+nfId+", logradouro não informado. (endereço do emitente)");
        else
            enderecoEmitente = endereco.getXLgr();

        //informa o número
        String xNro;
        xNro = rst.getString("NFFiNumero");
        if (xNro != null) {
            xNro = Uteis.texto2NFe(xNro, 14);
            if (!xNro.isEmpty())
                endereco.setNro(xNro);
        }
        if (endereco.getNro() == null)
            armazenaErros("NF id="+nfId+", número não informado. (endereço do emitente)");
        else
            enderecoEmitente += endereco.getNro();

        //informa o complemento
        String xCpl;
        xCpl = rst.getString("NFFiComplemento");
        if (xCpl != null) {
            xCpl = Uteis.texto2NFe(xCpl, 60);
            if (!xCpl.isEmpty())
                endereco.setXCpl(xCpl);
        }
        if (endereco.getXCpl() != null)
            enderecoEmitente += endereco.getXCpl();

        //informa o bairro
        String xBairro;
        xBairro = rst.getString("NFFiBairro");
        if (xBairro != null) {
            xBairro = Uteis.texto2NFe(xBairro, 60);
            if (!xBairro.isEmpty())
                endereco.setXBairro(xBairro);
        }
        if (endereco.getXBairro() == null)
            armazenaErros("NF id="+nfId+", bairro não informado. (endereço do emitente)");
        else
            enderecoEmitente += endereco.getXBairro();

        //informa o código do município
        String codMun;
        codMun = rst.getString("NFFiCodIBGECidade");
        if (codMun != null) {
            if (!codMun.isEmpty())
                endereco.setCMun(codMun);
        }
        if (endereco.getCMun() == null)
            armazenaErros("NF id="+nfId+", código IBGE, do município, não informado. (endereço do emitente)");
        else
            enderecoEmitente += endereco.getCMun();

        //informa o nome do município
        String xMun;
        xMun = rst.getString("NFFiCidade");
        if (xMun != null) {
            xMun = Uteis.texto2NFe(xMun, 60);
            if (!xMun.isEmpty())
                endereco.setXMun(xMun);
        }
        if (endereco.getXMun() == null)
            armazenaErros("NF id="+nfId+", nome do município não informado. (endereço do emitente)");
        else
            enderecoEmitente += endereco.getXMun();

        //informa a UF
        String uf;
        uf = rst.getString("NFFiUF");
        if (uf != null) {
            if (!uf.isEmpty())
                endereco.setUF(getTUfEmi(uf, "endereço do emitente"));
        }
        // The error applies only when no UF text was given. A non-empty UF that getTUfEmi does not
        // map still takes the append branch.
        if (endereco.getUF() == null && (uf == null || uf.isEmpty()))
            armazenaErros("NF id="+nfId+", sigla da uf não informada. (endereço do emitente)");
        else
            enderecoEmitente += endereco.getUF();

        //informa o CEP
        String cep;
        cep = rst.getString("NFFiCep");
        if (cep != null) {
            cep = Uteis.texto2NFe(Uteis.soNumeros(cep), 8);
            if (!cep.isEmpty())
                endereco.setCEP(cep);
        }

        //informa o código do país
        String cPais;
        cPais = rst.getString("NFFiCPais");
        if (cPais != null) {
            if (!cPais.isEmpty())
                endereco.setCPais(cPais);
        }

        //informa o nome do país
        String xPais;
        xPais = rst.getString("NFFiPais");
        if (xPais != null) {
            xPais = Uteis.texto2NFe(xPais, 60);
            if (!xPais.isEmpty())
                endereco.setXPais(xPais);
        }

        //informa o telefone
        String xFone;
        xFone = rst.getString("NFFiFone");
        if (xFone != null) {
            // Only digits are kept, and the phone is cut to 14 characters using the ESQUERDA mode,
            // unlike the other fields.
            xFone = Uteis.texto2NFe(Uteis.soNumeros(xFone), 14, Uteis.TipoTruncaFrase.ESQUERDA);
            if (!xFone.isEmpty())
                endereco.setFone(xFone);
        }

        if (erroArmazenado)
            return null;
        else
            return endereco;
    }

    /**
     * Builds the recipient group. The NFIdentDestino value decides between a CNPJ/CPF and a
     * foreign document.
     */
    private static TNFe.InfNFe.Dest getDest(ResultSet rst) throws SQLException {
        TNFe.InfNFe.Dest dest = new TNFe.InfNFe.Dest();
        String cnpj_cpf, isuf, email;

        //Analisa se deverá preencher o grupo dest
        String identDestino = rst.getString("NFIdentDestino");
        // Any indicator that contains "3" is treated as foreign, and the CNPJ/CPF block is
        // skipped. A null indicator fills neither group.
        if ((identDestino != null) && (!identDestino.contains("3"))) {
            //informa o cnpj/cpf
            cnpj_cpf = rst.getString("NFCNPJCPF");
            if (cnpj_cpf != null) {
                cnpj_cpf = Uteis.soNumeros(cnpj_cpf);
                if (!cnpj_cpf.isEmpty()) {
                    if (cnpj_cpf.length() == 14)
                        dest.setCNPJ(cnpj_cpf);
                    else if (cnpj_cpf.length() == 11)
                        dest.setCPF(cnpj_cpf);
                    else
                        armazenaErros("NFe id="+nfId+" documento: "+cnpj_cpf+" inválido, deve ser informado com 14 dígitos para cnpj e 11 dígitos para cpf. (destinatário)");
                }
            }
            // A document with digits but the wrong length has already been reported above. This
            // message is only for an absent or digit-less document.
            if (dest.getCNPJ() == null && dest.getCPF() == null && (cnpj_cpf == null || cnpj_cpf.isEmpty()))
                armazenaErros("NFe id="+nfId+" documento cnpj/cpf não informado. (destinatário)");
        }

        //Analisa se deverá preencher o grupo idEstrangeiro
        if ((identDestino != null) && (identDestino.contains("3"))) {
            //informa o número do documento no país do Estrangeiro
            String idEstrangeiro = rst.getString("NFNrDocDoEstrangeiro");
            // A null foreign document becomes an empty string, so the idEstrangeiro element is
            // still set.
            if (idEstrangeiro == null)
                idEstrangeiro = "";
            dest.setIdEstrangeiro(idEstrangeiro);
        }

        //informa o nome/razão social
        String xNome;
        xNome = rst.getString("NFRazSocial");
        if (xNome != null) {
            xNome = Uteis.texto2NFe(xNome, 60);
            if (!xNome.isEmpty()) {
                //Alimenta campo indicador/texto quando Ambiente for Homologação
                String tpAmb = getAmbiente();
                // In ambiente "2" the real name is replaced by the fixed homologation text. This
                // happens only when the row has a non-empty name. The local tpAmb hides the static
                // field of the same name.
                if (tpAmb != null && tpAmb.equals("2"))
                    dest.setXNome("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
                else
                    dest.setXNome(xNome);
            }
        }
        if (dest.getXNome() == null)
            armazenaErros("NF id="+nfId+", nome/razão social não informada. (destinatário)", true);

        //informa o endereço do destinatário
        TEndereco endereco = getDestEndereco(rst);
        if (endereco != null)
            dest.setEnderDest(endereco);

        //informa o tipo de contribuinte IE com o destinatário
        String indIEDest;
        indIEDest = rst.getString("NFNFeIndIEDest");
        // The indicator is stored exactly as read, without trimming or validation. Only null
        // counts as missing.
        dest.setIndIEDest(indIEDest);
        if (dest.getIndIEDest() == null)
            armazenaErros("NF id="+nfId+", Indicador da IE do Destinatário(Tipo de Contribuinte) não informado. (destinatário)");

        //informa a IE do destinatário
        if ((dest.getIndIEDest() != null) && ("<1><9>".contains("<"+dest.getIndIEDest()+">")) && ((identDestino != null) && (!identDestino.contains("3"))) && (!("<<65>>".contains("<<"+MODELO_NOTA+">>")))) {
            String ie = rst.getString("NFIERG");
            if (ie != null) {
                // Exempt markers become empty and so leave IE unset. Other values are reduced to
                // digits and limited to 14 characters.
                if ((ie.compareToIgnoreCase("isento") == 0) || (ie.compareToIgnoreCase("isenta") == 0))
                    ie = "";
                else
                    ie = Uteis.texto2NFe(Uteis.soNumeros(ie), 14);
            } else
                ie = "";
            if (!ie.isEmpty()) {
                dest.setIE(ie);
            }
        }
        // Indicator 2 together with a non-exempt IE is reported as a conflict.
        if (dest.getIndIEDest() != null && ("<2>".contains("<"+dest.getIndIEDest()+">")) && dest.getIE() != null) {
            if ((dest.getIE().compareToIgnoreCase("isento") != 0) && (dest.getIE().compareToIgnoreCase("isenta") != 0))
                armazenaErros("NF id="+nfId+", informado IE e contribuinte isento. (destinatário)");
        }

        //informa a inscrição na SUFRAMA
        isuf = rst.getString("NFCodSuframa");
        if (isuf != null) {
            isuf = Uteis.texto2NFe(isuf, 9);
            if (!isuf.isEmpty())
                dest.setISUF(isuf);
        }

        //informa o e-mail de envio da NFe para o destinatário
        email = rst.getString("NFEmail");
        if (email != null) {
            email = Uteis.texto2NFe(email, 60);
            if (!email.isEmpty())
                dest.setEmail(email);
        }

        // As in getEmit, any stored error from this run makes this return null, including errors
        // raised in getDestEndereco.
        if (erroArmazenado)
            return null;
        else
            return dest;
    }

    /**
     * Builds the recipient address and appends its parts to enderecoDestinatario in the same order
     * as the issuer address.
     */
    private static TEndereco getDestEndereco(ResultSet rst) throws SQLException {
        // This reset makes the later += calls start from empty, even when the street is missing.
        enderecoDestinatario = "";
        TEndereco endereco = new TEndereco();
        String xEndereco;

        //informa o(s) logradouro(s)
        xEndereco = rst.getString("NFLogradouro");
        if (xEndereco != null) {
            xEndereco = Uteis.texto2NFe(xEndereco, 60);
            if (!xEndereco.isEmpty())
                endereco.setXLgr(xEndereco);
        }
        if (endereco.getXLgr() == null)
            armazenaErros("NF id="+nfId+", logradouro não informado. (endereço do destinatário)", true);
        else
            enderecoDestinatario = endereco.getXLgr();

        //informa o número
        String xNro;
        xNro = rst.getString("NFNumero");
        if (xNro != null) {
            // The recipient number allows up to 60 characters. The issuer number allows 14.
            xNro = Uteis.texto2NFe(xNro, 60);
            if (!xNro.isEmpty())
                endereco.setNro(xNro);
        }
        if (endereco.getNro() == null)
            armazenaErros("NF id="+nfId+", número não informado. (endereço do destinatário)", true);
        else
            enderecoDestinatario += endereco.getNro();

        //informa o complemento
        String xCpl;
        xCpl = rst.getString("NFComplemento");
        if (xCpl != null) {
            xCpl = Uteis.texto2NFe(xCpl, 60);
            if (!xCpl.isEmpty())
                endereco.setXCpl(xCpl);
        }
        if (endereco.getXCpl() != null)
            enderecoDestinatario += endereco.getXCpl();

        //informa o bairro
        String xBairro;
        xBairro = rst.getString("NFBairro");
        if (xBairro != null) {
            xBairro = Uteis.texto2NFe(xBairro, 60);
            if (!xBairro.isEmpty())
                endereco.setXBairro(xBairro);
        }
        if (endereco.getXBairro() == null)
            armazenaErros("NF id="+nfId+", bairro não informado. (endereço do destinatário)", true);
        else
            enderecoDestinatario += endereco.getXBairro();

        //informa o código do município
        String codMun;
        codMun = rst.getString("NFCodIBGECidade");
        if (codMun != null) {
            if (!codMun.isEmpty())
                endereco.setCMun(codMun);
        }
        if (endereco.getCMun() == null)
            armazenaErros("NF id="+nfId+", código (IBGE) do município não informado. (endereço do destinatário)", true);
        else
            enderecoDestinatario += endereco.getCMun();

        //informa o nome do município
        String xMun;
        xMun = rst.getString("NFCidade");
        if (xMun != null) {
            xMun = Uteis.texto2NFe(xMun, 60);
            if (!xMun.isEmpty())
                endereco.setXMun(xMun);
        }
        if (endereco.getXMun() == null)
            armazenaErros("NF id="+nfId+", nome do município não informado. (endereço do destinatário)", true);
        else
            enderecoDestinatario += endereco.getXMun();

        //informa a UF
        String uf;
        uf = rst.getString("NFUF");
        if (uf != null) {
            if (!uf.isEmpty())
                endereco.setUF(getTUf(uf, "endereço do destinatário"));
        }
        // As with the issuer, an unmapped but non-empty UF skips the error and is appended.
        if (endereco.getUF() == null && (uf == null || uf.isEmpty()))
            armazenaErros("NF id="+nfId+", sigla da uf não informada. (endereço do destinatário)", true);
        else
            enderecoDestinatario += endereco.getUF();

        // This runs even when uf is null or empty, so the stored recipient UF always reflects this
        // row.
        setUfDestinatario(uf);

        //informa o CEP
        String cep;
        cep = rst.getString("NFCep");
        if (cep != null) {
            cep = Uteis.texto2NFe(Uteis.soNumeros(cep), 8);
            if (!cep.isEmpty())
                endereco.setCEP(cep);
        }

        //informa o código do país
        String cPais;
        cPais = rst.getString("NFCPais");
        if (cPais != null) {
            if (!cPais.isEmpty())
                endereco.setCPais(cPais);
        }

        //informa o nome do país
        String xPais;
        xPais = rst.getString("NFPais");
        if (xPais != null) {
            xPais = Uteis.texto2NFe(xPais, 60);
            if (!xPais.isEmpty())
                endereco.setXPais(xPais);
        }

        //informa o telefone
        String xFone;
        xFone = rst.getString("NFFone");
        if (xFone != null) {
            xFone = Uteis.texto2NFe(Uteis.soNumeros(xFone), 14, Uteis.TipoTruncaFrase.ESQUERDA);
            if (!xFone.isEmpty())
                endereco.setFone(xFone);
        }

        if (erroArmazenado)
            return null;
        else
            return endereco;
    }
}
