package com.quadelor.nfs;

import br.inf.portalfiscal.eventos.epec.TUf;
import br.inf.portalfiscal.eventos.generico.TEnvEvento;
import br.inf.portalfiscal.eventos.generico.TEvento;
import br.inf.portalfiscal.eventos.generico.TRetEnvEvento;
import br.inf.portalfiscal.nfe.TEnviNFe;
import br.inf.portalfiscal.nfe.TNFe;
import com.quadelor.uteis.Uteis;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import javax.swing.JOptionPane;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// This file is an excerpt of the class Principal. It covers building event information,
// sending event batches and assembling the NFe lot, and relies on members declared elsewhere in the class.
// Members used here and declared elsewhere:
//   private static void armazenaErros(String erro)
//   public static void setServico(Servico servico)
//   public static String getPathArquivosXmlGerado()
//   public static String getPathArquivosXmlRetorno()
//   public static String getUfEmitente()
//   public static String getUfDestinatario()
//   public static String getIeEmitente()
//   public static String getAmbiente()
//   public static String getVersaoSistema()
//   public static void setNFID(int id)
//   public static void setLoteID(int id)
//   public static TEnvEvento getEnvEvento(TipoEvento tpEvento) throws SQLException
//   public static boolean setRetEnviaEvento(int loteID, TRetEnvEvento retEnvio, TipoEvento tpEvento) throws SQLException
//   public static Document getDocumentMarshal(Object object)
//   public static String getCodigoUF(String xUF)
//   public static TNFe getNFe(boolean notificaErros, boolean preencheCampos)
//   public static void removeJAXBContexts(Servico servico)
//   public static void setJAXBContexts(Servico servico, Class<?> classe)
//   public static Object request(Object object, String verDados, Servico servico, String fileName)
//   public static void showMessage(String msg, String titulo, int messageType)
//   public static boolean executaSQL(String comando, Object[] parametros)
//   private static Object[] readRegistroUnicoToArray(String query, Object[] parametros)
//   private static ResultSet openRecordset(String query, Object[] parametros)
//   private static boolean closeResultSet(ResultSet rst)
//   public enum TipoEvento
public class Principal {
    private static int nfId;
    private static int loteId;
    private static boolean erroCritico;
    private static boolean erroArmazenado;
    private static ArrayList<String> erros = new ArrayList<String>();
    private static String ufSefaz;

    public enum Servico {
        NFESTATUSSERVICO("NFeStatusServico"),
        NFEAUTORIZACAO("NFeAutorizacao"),
        NFERETAUTORIZACAO("NFeRetAutorizacao"),
        NFECONSULTAPROTOCOLO("NFeConsultaProtocolo"),
        NFEINUTILIZACAO("NFeInutilizacao"),
        CADCONSULTACADASTRO("CadConsultaCadastro"),
        NFERECEPCAOEVENTO("NFeRecepcaoEvento"),
        NFEDISTRIBUICAODFE("NFeDistribuicaoDFe");

        private String nome;

        Servico(String nomeServico) {
            nome = nomeServico;
        }

        public String getNome() {
            return nome;
        }
    }
    
    /**
     * Builds the infEvento of an event for one NFe. Returns null when the SEFAZ UF code or the
     * environment cannot be read, when the EPEC Dest cannot be marshalled, or when any error was
     * stored during the build; the messages name the row by tabela and id.
     */
    public static TEvento.InfEvento getInfoEvento(TipoEvento tpEvento, String chNFe, String cnpjCPF, String nProt, Date dataEvento, int numSeqEvento, String correcaoJustificativa, String CnpjCpf_Destinatario, String nrDocDoEstrangeiro, String ie_Destinatario, String vTotalNota, String vTotalIcms, String vTotalIcmsST, String tabela, Integer id) {
        TEvento.InfEvento infoEvento = new TEvento.InfEvento();
        // sequence number padded to its last two digits
        String seq = (String.valueOf("00") + numSeqEvento).substring((String.valueOf("00") + numSeqEvento).length()-2, (String.valueOf("00") + numSeqEvento).length());
        infoEvento.setId("ID" + tpEvento.getTpEvento() + chNFe + seq);
        
        String codUFSefaz = getCodigoUF(ufSefaz);
        if (codUFSefaz == null) {
            return null;
        }
        infoEvento.setCOrgao(codUFSefaz);
        
        String tpAmbiente = getAmbiente();
        if (tpAmbiente==null) {
            return null;
        }
        infoEvento.setTpAmb(tpAmbiente);
        
        if (cnpjCPF!=null && cnpjCPF.length()==14){
            infoEvento.setCNPJ(cnpjCPF);
        }else if (cnpjCPF!=null && cnpjCPF.length()==11){
            infoEvento.setCPF(cnpjCPF);
        } else {
            armazenaErros(tabela + " id=" + id + ", não foi possível identificar se documento é um cpf ou um cnpj - Informações do Evento.");
        }
        
        // An invalid key is stored as an error but still set, so the build can go on and report
        // every other problem in the same pass.
        if (chNFe==null || chNFe.length()!=44){
            armazenaErros(tabela + " id=" + id + ", chave de acesso, da NFe, não é válida - Informações do Evento.");
        }
        infoEvento.setChNFe(chNFe);
        
        String data = Uteis.dateFormate(dataEvento, "yyyy-MM-dd'T'HH:mm:ssXXX");
        infoEvento.setDhEvento(data);
        
        infoEvento.setTpEvento(tpEvento.getTpEvento());

        infoEvento.setNSeqEvento(String.valueOf(numSeqEvento));
        
        infoEvento.setVerEvento(tpEvento.getVersaoEvento());
        
        Document doc = Uteis.getNewDocument();
        
        TEvento.InfEvento.DetEvento detEvento = new TEvento.InfEvento.DetEvento();
        detEvento.getOtherAttributes().put(new QName("versao"), tpEvento.getVersaoEvento());
        
        Element elDescEvento = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "descEvento");
        elDescEvento.setTextContent(tpEvento.getDescricaoEvento());
        detEvento.getAny().add(elDescEvento);
        
        if (tpEvento.equals(TipoEvento.CARTA_CORRECAO_ELETRONICA)){
            if (correcaoJustificativa==null || correcaoJustificativa.length()<15){
                armazenaErros(tabela + " id=" + id + ", o texto da correção deve ter no mínimo 15 caracteres - Informações do Evento.");
            }
            Element elXCorrecao = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "xCorrecao"); 
            elXCorrecao.setTextContent(correcaoJustificativa);
            detEvento.getAny().add(elXCorrecao);
            
            String xCondUso = "A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.";
            Element elXCondUso = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "xCondUso");
            elXCondUso.setTextContent(xCondUso);
            detEvento.getAny().add(elXCondUso);
        } else if (tpEvento.equals(TipoEvento.MANISFESTACAO_DESTINATARIO_NAO_REALIZADA)){
            Element elXJust = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "xJust"); 
            elXJust.setTextContent(correcaoJustificativa);
            detEvento.getAny().add(elXJust);
        } else if (tpEvento.equals(TipoEvento.NFE_CANCELAMENTO)){
            Element elNProt = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "nProt"); 
            elNProt.setTextContent(nProt);
            detEvento.getAny().add(elNProt);
            // The nProt element is added before this check, so a null protocol still produces an
            // element, and the stored error drops the event at the end.
            if (nProt==null){
                armazenaErros(tabela + " id=" + id + ", número de protocolo, da NFe, não é válido - Informações do Evento.");
            }
            Element elXJust = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "xJust"); 
            elXJust.setTextContent(correcaoJustificativa);
            detEvento.getAny().add(elXJust);
        } else if (tpEvento.equals(TipoEvento.EPEC)) {
            Element elCOrgaoAutor = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "cOrgaoAutor"); 
            elCOrgaoAutor.setTextContent(getCodigoUF(getUfEmitente()));
            detEvento.getAny().add(elCOrgaoAutor);
            
            Element elTpAutor = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "tpAutor");
            elTpAutor.setTextContent("1");
            detEvento.getAny().add(elTpAutor);
            
            Element elVerAplic = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "verAplic");
            elVerAplic.setTextContent(getVersaoSistema());
            detEvento.getAny().add(elVerAplic);
            
            Element elDhEmi = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "dhEmi");
            elDhEmi.setTextContent(Uteis.dateFormate(dataEvento,"yyyy-MM-dd'T'HH:mm:ssXXX"));
            detEvento.getAny().add(elDhEmi);
            
            Element elTpNF = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "tpNF");
            elTpNF.setTextContent("1");
            detEvento.getAny().add(elTpNF);
            
            Element elIE = doc.createElementNS("http://www.portalfiscal.inf.br/nfe", "ie");
            elIE.setTextContent(Uteis.texto2NFe(Uteis.soNumeros(getIeEmitente()),14));
            detEvento.getAny().add(elIE);
            
            br.inf.portalfiscal.eventos.epec.TEvento.InfEvento.DetEvento.Dest dest = new br.inf.portalfiscal.eventos.epec.TEvento.InfEvento.DetEvento.Dest();
            String uf = getUfDestinatario();
            if (uf == null || uf.isEmpty()) {
                armazenaErros("NFe id=" + nfId + " sigla da UF do destinatário inválida. (destinatário - EPEC)");
            } else {
                // TUf.valueOf throws IllegalArgumentException when the upper-cased text is not one
                // of the enum's constants; only null and empty are caught as stored errors.
                dest.setUF(TUf.valueOf(uf.toUpperCase()));
            }

            if (CnpjCpf_Destinatario!=null) {
                if (CnpjCpf_Destinatario.length() == 14) {
                    dest.setCNPJ(CnpjCpf_Destinatario);
                } else if (CnpjCpf_Destinatario.length() == 11) {
                    dest.setCPF(CnpjCpf_Destinatario);
                } else {
                    armazenaErros("NFe id=" + nfId + " documento: " + CnpjCpf_Destinatario + " inválido, deve ser informado com 14 dígitos para cnpj e 11 dígitos para cpf. (destinatário - EPEC)");
                }
            }
            
            // A foreign id is used only when no CNPJ or CPF was accepted, so a valid Brazilian
            // document always takes precedence over it.
            if (nrDocDoEstrangeiro!=null && !nrDocDoEstrangeiro.isEmpty() && dest.getCNPJ()==null && dest.getCPF()==null) {
                dest.setIdEstrangeiro(nrDocDoEstrangeiro);
            }
            
            if (dest.getCNPJ()==null && dest.getCPF()==null && dest.getIdEstrangeiro()==null) {
                armazenaErros("NFe id=" + nfId + " documento cnpj/cpf/id estrangeiro não informado. (destinatário - EPEC)");
            }
            
            if (ie_Destinatario != null) {
                // "isento" and "isenta" are kept as written in any letter case; any other value is
                // reduced to digits and passed through texto2NFe with 14, and is left out if that
                // yields an empty string.
                if (ie_Destinatario.compareToIgnoreCase("isento") != 0 && ie_Destinatario.compareToIgnoreCase("isenta") != 0) {
                    ie_Destinatario = Uteis.texto2NFe(Uteis.soNumeros(ie_Destinatario), 14);
                }
                if (!ie_Destinatario.isEmpty()) dest.setIE(ie_Destinatario);
            }

            dest.setVNF(vTotalNota);
            dest.setVICMS(vTotalIcms);
            dest.setVST(vTotalIcmsST);
            
            // The Dest element comes from the EPEC schema classes, not the generic event classes,
            // so it is marshalled on its own under a context registered for the event service and
            // then grafted into the generic detEvento as a DOM element.
            setJAXBContexts(Servico.NFERECEPCAOEVENTO, br.inf.portalfiscal.eventos.epec.TEvento.InfEvento.DetEvento.Dest.class);
            Document document = getDocumentMarshal(dest);
            // Returning here skips removeJAXBContexts, so the Dest context registered just above
            // stays in place for the next use of the event service.
            if (document==null) return null;
            removeJAXBContexts(Servico.NFERECEPCAOEVENTO);
                        
            Element elDest = document.getDocumentElement();            
            detEvento.getAny().add(elDest);
        }
        
        infoEvento.setDetEvento(detEvento);
        
        // Validation problems above only queue messages through armazenaErros and let the build go
        // on, so every problem in one event is collected; this flag then drops the whole event
        // while the messages stay queued for display.
        if (erroArmazenado){
            return null;
        }
        
        return infoEvento;
    }
    
    /**
     * Starts an empty lot for the current loteId; the notes are added by the caller.
     */
    public static TEnviNFe getStartLote(){
        TEnviNFe lote = new TEnviNFe();
        //Versão do layout do lote de notas  
        lote.setVersao("4.00");
        //Número de  controle do envio do Lote de NFe
        lote.setIdLote(String.valueOf(loteId));
        //  Indicativo de processamento síncrono do Lote.
        lote.setIndSinc("0");
        return lote;
    }
//------------------------------------------------------------------------------------ 
    public static TEnviNFe getEnviNFe () throws SQLException {
        return getEnviNFe (false);
    }
//------------------------------------------------------------------------------------    
    public static TEnviNFe getEnviNFe (boolean preencheCampos) throws SQLException {
        TEnviNFe lote = getStartLote();
        String query = "SELECT NF_ID FROM NFs WITH(NOLOCK) WHERE NFNFesLoteID=" + loteId;
        ResultSet rst = openRecordset(query, null);
        TNFe tNfe = new TNFe();
        Integer quantNotas = 0;
        while(rst.next()){
            // Both flags are cleared before each note so a failure in one note does not mark the
            // next; getNFe sets them while it builds.
            erroCritico = false;
            erroArmazenado = false;
            setNFID(rst.getInt("NF_ID"));
            tNfe = getNFe(false, preencheCampos);
            // A critical error stops the whole lot, while a stored error only skips this note and
            // the loop moves on to the next row.
            if (erroCritico){
                break;
            }
            if (tNfe==null || erroArmazenado) {
                continue;
            }
            quantNotas++;
            // The counter goes up before the check, so the 51st valid note triggers the warning
            // and is never added; the lot holds at most 50 notes.
            if (quantNotas > 50) {
                showMessage("NFe id=" + nfId + " excedeu a quantidade de notas por lote, somente as primeiras 50 notas serão enviadas." , "NFe", JOptionPane.ERROR_MESSAGE);
                break;
            }
            lote.getNFe().add(tNfe);
        }
        closeResultSet(rst);
        // On a critical error the queued messages are cleared without being shown, and only the
        // generic failure message is displayed.
        if (erroCritico) {
            showMessage("Não foi possível gerar um lote com notas válidas.", "NFe - Envio de Lote", JOptionPane.ERROR_MESSAGE);
            erros.clear();
            return null;
        }
        
        // NotificaErros resets erroCritico, so the erroCritico test on the next condition is
        // always false at that point; only an empty lot reaches the message there.
        NotificaErros();
        
        if (lote.getNFe().isEmpty() || erroCritico) {
            showMessage("Não foi possível gerar um lote com notas válidas.", "NFe - Envio de Lote", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return lote;        
    }
//------------------------------------------------------------------------------------    
    private static void NotificaErros() {
        NotificaErros("A(s) nf(s) abaixo não será(ão) processada(s):", "NFe - Envio de Lote");
    }
//------------------------------------------------------------------------------------    
    private static void NotificaErros(String mensagem, String titulo) {
        NotificaErros(mensagem, titulo, JOptionPane.ERROR_MESSAGE);
    }
//------------------------------------------------------------------------------------    
    private static void NotificaErros(String titulo, int messageType) {
        NotificaErros(null, titulo, messageType);
    }
//------------------------------------------------------------------------------------    
    private static void NotificaErros(String mensagem, String titulo, int messageType) {        
        // Both flags are reset even when no error text is queued, so calling this method also ends
        // any error state left by the last note.
        erroCritico = false;
        erroArmazenado = false;
        if (titulo == null) {
            titulo = "NFe";
        }
        // 0 is JOptionPane.ERROR_MESSAGE itself, so this only swaps a value for the same value.
        if (messageType == 0) {
            messageType = JOptionPane.ERROR_MESSAGE;
        }

        StringBuilder texto = new StringBuilder();
        for (String erro : erros) {
            texto.append(erro +  "\n");
        }
        // Nothing is shown when no errors were queued; the list is cleared only after a message
        // has been displayed.
        if (texto.length() > 0) {
            mensagem = (mensagem != null ? mensagem + "\n" : "") + texto.toString();
            showMessage(mensagem, titulo, messageType);
            erros.clear();       
        }
    }
//------------------------------------------------------------------------------------        
    public static boolean enviaEvento(int loteID) throws SQLException{
        TipoEvento tpEvento = validaLoteEnvio(loteID);
        if (tpEvento==null) return false;    
        setServico(Servico.NFERECEPCAOEVENTO);
        TEnvEvento envEvento = getEnvEvento(tpEvento);
        if (envEvento==null) return false;
        if (!enviaEvento(envEvento, tpEvento)) return false;
        return true;
    }
//------------------------------------------------------------------------------------
    public static TipoEvento validaLoteEnvio(int loteID) {
        // The lot id is stored first because the queries and messages below, and the later send
        // steps, read the static loteId rather than the parameter.
        setLoteID(loteID);

        if (getPathArquivosXmlGerado()==null) return null;
        if (getPathArquivosXmlRetorno()==null) return null;
        
        Object[] registro = readRegistroUnicoToArray("SELECT NltTipo, (SELECT DadCodigo FROM Dados D (NOLOCK) WHERE D.Dado_ID=NltStatuID) StatusLote FROM NFesLotes (NOLOCK) WHERE NFeslote_ID=?", new Object[]{loteId});
        if ( registro == null) return null;
        // Status code "128" marks a lot already processed; sending it again is refused.
        if ( registro[1]!=null && registro[1].equals("128")){
            showMessage("Lote id=" + loteId + " já processado, não pode ser enviado novamente.", "Envio de Eventos", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        
        if (registro[0]==null) {
            showMessage("Lote id=" + loteId + " tipo de lote não informado.", "Envio de Eventos", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        
        TipoEvento tpEvento = null;
        String codTipoEvento = (String) registro[0];
        // A lot type "C" stands for the correction letter and is mapped to its event code before
        // the lookup; any other value must match a TipoEvento code exactly.
        if (codTipoEvento.equals("C")){
            codTipoEvento = TipoEvento.CARTA_CORRECAO_ELETRONICA.getTpEvento();
        }
        for (TipoEvento tipoEvento : TipoEvento.values()) {
            if (codTipoEvento.equals(tipoEvento.getTpEvento())) {
                tpEvento = tipoEvento;
                break;
            }
        }
        
        if (tpEvento == null) {
            showMessage("Lote id=" + loteId + " tipo de lote inválido.", "Envio de Eventos", JOptionPane.ERROR_MESSAGE);
            return null;
        }  
        return tpEvento;
    }    
//-----------------------------------------------------------------------------------
    public static boolean enviaEvento(TEnvEvento envEvento, TipoEvento tpEvento) throws SQLException{
        TRetEnvEvento retEnvio = getRetEvento(envEvento, tpEvento);
        if (retEnvio==null) return false;
        if (!setRetEnviaEvento(loteId, retEnvio, tpEvento)) return false;
        return true;
    }
//-----------------------------------------------------------------------------------
    public static TRetEnvEvento getRetEvento(TEnvEvento envEvento, TipoEvento tpEvento) {
        if (envEvento==null) return null;
            
        // The file name joins the lot id, the event code and "-lot.xml", so each lot and event
        // type writes its own file.
        TRetEnvEvento retEnvio = (TRetEnvEvento) request(envEvento, "1.00", Servico.NFERECEPCAOEVENTO, loteId + "-envEvento" + tpEvento.getTpEvento() + "-lot.xml");

        if (retEnvio==null) {
            showMessage("Não foi possível obter o retorno", "Envio do Lote", JOptionPane.INFORMATION_MESSAGE);
            return null;
        } else if (!retEnvio.getCStat().equals("128")){
            showMessage(retEnvio.getXMotivo(), "Retorno Envio do Lote", JOptionPane.INFORMATION_MESSAGE);
        }

        return retEnvio;
    }
//-----------------------------------------------------------------------------------
    public static boolean setLoteRetEvento(int loteID, TRetEnvEvento retEnvio) {
        String strSQL = "update NFesLotes\n" +
                        "  set NltStatuID=(select Dado_ID from Dados with(nolock) where DadCodigo=? and DadDadosTipoID in(select DadosTipo_ID from DadosTipos with(nolock) where DadosTipo like '%nfe%')),\n" +
                        "      NltcUF=?\n" +
                        "  where NFesLote_ID=?";

        // The status is matched by its DadCodigo among the Dados entries whose type name contains
        // "nfe", and the lot also stores the cOrgao from the return.
        if (!executaSQL(strSQL, new Object[]{retEnvio.getCStat(), retEnvio.getCOrgao(), loteID})){
            return false;
        }            
        return true;
    }
//-----------------------------------------------------------------------------------
}
