/*
 * Moves NF-e, CT-e and MDF-e documents, events and inutilização requests between the database and
 * the fiscal SOAP web services, and also queries service status. The constructor reads a JSON
 * configuration, loads the signing certificate, opens the data source, sets JVM-wide TLS
 * properties and builds a DOM builder, and every later call depends on these. Each send follows
 * one path: rows are attached to a numbered lote, read back as JAXB objects, validated and marked
 * in the database, turned into a DOM, signed by assinaDoc, wrapped by montaSoapMessage and posted
 * by enviaSoapMessage, and the unmarshalled reply is saved back. Batch sends store a receipt
 * number, which the matching consLote method later uses to fetch the outcome.
 */
package com.quadelor.dfe;

import br.inf.portalfiscal.cte.TCTe;
import br.inf.portalfiscal.cte.TConsReciCTe;
import br.inf.portalfiscal.cte.TEnviCTe;
import br.inf.portalfiscal.cte.TRetConsReciCTe;
import br.inf.portalfiscal.cte.TRetEnviCTe;
import br.inf.portalfiscal.cte.TRetInutCTe;
import br.inf.portalfiscal.eventos.generico.TEnvEvento;
import br.inf.portalfiscal.eventos.generico.TEvento;
import br.inf.portalfiscal.eventos.generico.TRetEnvEvento;
import br.inf.portalfiscal.inutilizacao.TRetInutNFe;
import br.inf.portalfiscal.mdfe.TConsReciMDFe;
import br.inf.portalfiscal.mdfe.TEnviMDFe;
import br.inf.portalfiscal.mdfe.TMDFe;
import br.inf.portalfiscal.mdfe.TRetConsReciMDFe;
import br.inf.portalfiscal.mdfe.TRetEnviMDFe;
import br.inf.portalfiscal.nfe.ObjectFactory;
import br.inf.portalfiscal.nfe.TConsReciNFe;
import br.inf.portalfiscal.nfe.TEnviNFe;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TRetConsReciNFe;
import br.inf.portalfiscal.nfe.TRetEnviNFe;
import br.inf.portalfiscal.nfe.consulta.situacao.TConsSitNFe;
import br.inf.portalfiscal.nfe.consulta.situacao.TRetConsSitNFe;
import br.inf.portalfiscal.servicos.consultastatus.TConsStatServ;
import br.inf.portalfiscal.servicos.consultastatus.TRetConsStatServ;

import com.google.gson.JsonObject;
import com.quadelor.database.DataSource;
import com.quadelor.factory.EventosFactory;
import com.quadelor.factory.InutilizacaoFactory;
import com.quadelor.factory.NFeFactory;
import com.quadelor.factory.cte.CTeFactory;
import com.quadelor.factory.mdfe.MDFeFactory;
import com.quadelor.uteis.Debug;
import com.quadelor.uteis.Uteis;
import com.quadelor.uteis.UtilFiles;
import com.quadelor.uteis.UtilSecurity;
import com.quadelor.uteis.UtilSetup;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.xml.bind.ValidationEvent;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("WeakerAccess")
public class Manager {
    public static final String verProc = "1.0";
    /**
     * Set by the constructor from connectionUrl or from the shared DataSource instance. Every
     * database read and write in this class goes through it together with dbConstraint.
     */
    public DataSource dataSource = null;
    /**
     * Used only by montaSoapMessage to create the document that wraps the payload. It stays null
     * if the constructor hits ParserConfigurationException.
     */
    private DocumentBuilder documentBuilder;
    /**
     * Static, so every instance configures its DocumentBuilderFactory the same way before the
     * builder is created.
     */
    private static boolean namespaceAware = true;

    public final String emitCnpj;
    /**
     * Sets tpAmb when a lote or result carries none: true gives "1" and false gives "2". It is
     * also passed to Servico to choose the endpoint URL.
     */
    public final boolean isProducao;
    /**
     * Passed to Servico to resolve both the UF code and the endpoint URL. createConsultaStServico
     * returns null when it is missing.
     */
    public final String autorizador;
    private final String connectionUrl;
    /**
     * Used twice: to open the PFX for signing and as the TLS key store password. It must be
     * configured, because the constructor calls toCharArray on it directly.
     */
    private final String pfxPassword;
    /**
     * The same PKCS12 file supplies the signing key for assinaDoc and, through
     * javax.net.ssl.keyStore, the client certificate for TLS.
     */
    public final String certificatePfxFilename;
    /**
     * Set as the JKS trust store that TLS connections to the web services use to check server
     * certificates.
     */
    private final String certificateSefazFilename;

    /**
     * Debug and save switches, all set from configuration by the constructor. debugSoapRequest and
     * debugSoapResponse go to callSoapWebService, and bypassLocalValidation skips schema checks in
     * the read methods.
     */
    public boolean debugSsl;
    public boolean debugCertificate;
    public boolean debugReadFromDb;
    public boolean debugSignedDFe;
    public boolean saveSignedDFe;
    public boolean bypassLocalValidation;
    public boolean debugSoapRequest;
    public boolean debugSoapResponse;
    public boolean debugLoteAssinado;
    public boolean debugEventosAssinados;
    /**
     * The initial true values are replaced when the constructor reads the configuration.
     */
    public boolean saveLotePlain = true;
    public boolean saveLoteZip = true;
    public boolean saveEventGroup = true;

    /**
     * Folder handed to callSoapWebService along with the SOAP debug flags. The constructor falls
     * back to the working directory when the configured value is null or empty.
     */
    public String outputDirectory = null;

    /**
     * Built from constraintField and constraintValue and passed to every DFeUtils and lote query,
     * so a configuration only works on the rows this constraint selects.
     */
    public DbConstraint dbConstraint = null;

    /**
     * Loaded once in the constructor, which throws if it cannot be read. assinaDoc signs every
     * element with it.
     */
    private final UtilSecurity.CertificateAndPrivateKey certificateAndPrivateKey;

    /**
     * Cached by getInstance. createManager does not fill it, so instances built directly are not
     * shared.
     */
    protected static Manager manager;

    /**
     * Builds the shared instance lazily from "environment.json". Failures are printed and null is
     * returned; the field then stays null, so the next call tries the whole construction again.
     */
    public static Manager getInstance() {
        if (manager != null)
            return manager;
        try {
            manager = Manager.createManager("environment.json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return manager;
    }

    /**
     * Forces UTF-8 file encoding before reading. Throws RuntimeException when the JSON file cannot
     * be read, and turns any constructor exception into a printed stack trace and a null result.
     */
    public static Manager createManager(String configFileName) {
        UtilSetup.setFileEncodindUtf8();

        JsonObject jsonObject = UtilFiles.readJsonFile(configFileName);
        if (jsonObject == null)
            throw new RuntimeException("Arquivo de configuração não pode ser lido!");
        try {
            return new Manager(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs its steps in a fixed order: configuration values, database constraint, certificate,
     * database connection, system properties and finally the DOM builder. A failure in the
     * certificate or database step throws and leaves no instance. The system properties are
     * JVM-wide, so building a second instance replaces the TLS settings that the first one set.
     */
    public Manager(JsonObject jsonObject) throws Exception {
        emitCnpj = UtilSetup.readConfig(jsonObject, "emitCnpj", (String) null);
        isProducao = UtilSetup.readConfig(jsonObject, "isProducao", (Boolean) null);
        autorizador = UtilSetup.readConfig(jsonObject, "autorizador", (String) null);
        connectionUrl = UtilSetup.readConfig(jsonObject, "connectionUrl", (String) null);
        pfxPassword = UtilSetup.readConfig(jsonObject, "pfxPassword", (String) null);
        certificateSefazFilename = UtilSetup.readConfig(jsonObject, "certificateSefazFilename", (String) null);
        certificatePfxFilename = UtilSetup.readConfig(jsonObject, "certificatePfxFilename", (String) null);

        debugSsl = UtilSetup.readConfig(jsonObject, "debugSsl", (Boolean) null).booleanValue();
        debugCertificate = UtilSetup.readConfig(jsonObject, "debugCertificate", (Boolean) null).booleanValue();
        debugReadFromDb = UtilSetup.readConfig(jsonObject, "debugReadFromDb", (Boolean) null).booleanValue();
        debugSignedDFe = UtilSetup.readConfig(jsonObject, "debugSignedDfe", (Boolean) null).booleanValue();
        saveSignedDFe = UtilSetup.readConfig(jsonObject, "saveSignedDFe", (Boolean) null).booleanValue();
        bypassLocalValidation = UtilSetup.readConfig(jsonObject, "bypassLocalValidation", (Boolean) null).booleanValue();
        debugSoapRequest = UtilSetup.readConfig(jsonObject, "debugSoapRequest", (Boolean) null).booleanValue();
        debugSoapResponse = UtilSetup.readConfig(jsonObject, "debugSoapResponse", (Boolean) null).booleanValue();
        debugLoteAssinado = UtilSetup.readConfig(jsonObject, "debugLoteAssinado", (Boolean) null).booleanValue();
        debugEventosAssinados = UtilSetup.readConfig(jsonObject, "debugEventosAssinados", (Boolean) null).booleanValue();
        saveLotePlain = UtilSetup.readConfig(jsonObject, "saveLotePlain", (Boolean) null).booleanValue();
        saveLoteZip = UtilSetup.readConfig(jsonObject, "saveLoteZip", (Boolean) null).booleanValue();
        saveEventGroup = UtilSetup.readConfig(jsonObject, "saveEventGroup", (Boolean) null).booleanValue();
        outputDirectory = UtilSetup.readConfig(jsonObject, "outputDirectory", (String) null);
        if (outputDirectory == null || outputDirectory.isEmpty())
            outputDirectory = System.getProperty("user.dir");
        String constraintField = UtilSetup.readConfig(jsonObject, "constraintField", (String) null);
        String constraintValue = UtilSetup.readConfig(jsonObject, "constraintValue", (String) null);

        dbConstraint = DbConstraint.createDbConstraint(constraintField, constraintValue);

        certificateAndPrivateKey = UtilSecurity.readCertificateAndPrivateKey(this.certificatePfxFilename, this.pfxPassword.toCharArray());
        // A null pair means the PFX could not be read. The message shows the absolute path so that
        // a relative name can be checked against the working directory.
        if (this.certificateAndPrivateKey == null) {
            File certificatePfxFile = new File(this.certificatePfxFilename);
            String mensagem = "certificatePfxFilename: " + certificatePfxFile.getAbsolutePath() + "\n";
            mensagem += "\tO certificado nï¿½o pode ser lido!";
            throw new RuntimeException(mensagem);
        }
        if (debugCertificate) {
            X509Certificate certificate = this.certificateAndPrivateKey.certificate;
            System.out.println(certificate);
            Debug.showCertificate(certificate);
            System.out.println();
        }

        System.out.println("Aguardando resposta do banco de dados!");

        // An empty or absent connectionUrl falls back to the shared DataSource. Either path may
        // yield null, which aborts construction just below.
        if (connectionUrl != null && !connectionUrl.isEmpty())
            dataSource = DataSource.createDataSource(connectionUrl);
        else
            dataSource = DataSource.getInstancia();
        if (dataSource == null)
            throw new Exception("Não foi possível criar o acesso ao banco de dados!");

        System.out.println("Conexão com banco de dados estabelecida com sucesso!");

        // Turns on the JSSE handshake trace for the whole JVM, not only for this instance.
        if (debugSsl)
            System.setProperty("javax.net.debug", "ssl");

        // The trust store and key store settings are global JVM properties read by the default SSL
        // context, so they must be set before the first web service call. ignoreLineBreaks stops
        // the XML security library from wrapping Base64 values in signatures, and https.protocols
        // limits HttpsURLConnection to TLS 1.2.
        String properties[][] = {
                {"javax.net.ssl.trustStoreType", "JKS"},
                {"javax.net.ssl.trustStore", certificateSefazFilename},
                {"javax.net.ssl.trustStorePassword", "sefazjks"},
                {"javax.net.ssl.keyStoreType", "PKCS12"},
                {"javax.net.ssl.keyStore", certificatePfxFilename},
                {"javax.net.ssl.keyStorePassword", pfxPassword},
                {"com.sun.org.apache.xml.internal.security.ignoreLineBreaks", "true"},
                {"https.protocols", "TLSv1.2"},
                {"sun.security.ssl.allowUnsafeRenegotiation", "false"},
        };

        // System.setProperty throws NullPointerException for a null value, so every file name and
        // password in the table must be configured. Each value is read back and compared
        // case-insensitively; a mismatch is only logged and construction goes on.
        for (String[] property : properties) {
            System.setProperty(property[0], property[1]);
            if (!System.getProperty(property[0], "").equalsIgnoreCase(property[1])) {
                // Senhas não são exibidas no log
                String valor = property[0].endsWith("Password") ? "****" : property[1];
                System.out.println("Propriedade de sistema \"" + property[0] + "\" nï¿½o pode ser definida com o valor \"" + valor + "\"!");
            }
        }

        // A ParserConfigurationException is only printed, which leaves documentBuilder null.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            documentBuilderFactory.setNamespaceAware(namespaceAware);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException parserConfigurationException) {
            parserConfigurationException.printStackTrace();
        }
    }

    /**
     * Runs a trivial query to check the connection. SQLException gives false, while any other
     * exception from readFromDb reaches the caller.
     */
    public boolean checkDb() {
        try {
            String sql = "SELECT 1;";
            dataSource.readFromDb(sql);
        } catch (SQLException sqlException) {
            return false;
        }
        return true;
    }

    /**
     * Builds the status request for the configured autorizador and sends it as an NF-e service.
     * Returns cStat and xMotivo joined by " - ", the same text it prints.
     */
    public String consStServico() throws Exception {
        Document doc = createConsultaStServico();

        Node node = enviaSoapMessage(Servico.STATUSSERVICO, TipoDocumento.NFE, montaSoapMessage(Servico.STATUSSERVICO, doc));

        TRetConsStatServ retorno = Uteis.getDocumentASObject(TRetConsStatServ.class, node);
        System.out.println(retorno.getCStat() + " - " + retorno.getXMotivo());

        return retorno.getCStat() + " - " + retorno.getXMotivo();
    }

    /**
     * Creates a lote from the pending NF-e rows and sends it. With no pending rows it returns a
     * message and contacts nothing remote.
     */
    public String enviaLote() throws Exception {
        Integer loteId = defineLote();
        if (loteId == null)
            return "Não existem documentos prontos para envio no momento!";

        return enviaLote(loteId);
    }

    /**
     * Counts the rows eligible for a lote, reserves a new lote number and attaches the rows to it.
     * A different attached count is only reported: for example, 5 counted and 4 attached prints
     * the warning and still returns the lote holding 4.
     */
    public Integer defineLote() {
        int count = DFeUtils.countDFesForLote(this.dataSource, this.dbConstraint);
        if (count <= 0)
            return null;

        Integer numLote = DFeUtils.getNewLoteFromDb(this.dataSource, this.dbConstraint);

        int countAux = DFeUtils.alimentaLoteNFs(this.dataSource, this.dbConstraint, numLote);
        if (count != countAux)
            System.err.println("Possível erro de filtragem de NFes!");

        return numLote;
    }

    /**
     * Advances a lote according to its stored status. Processado throws; null or Pronto builds,
     * signs and sends the batch; Enviado or Processando waits and then queries the receipt. The
     * second check reads loteStatus after setRetEnviNFe, so a batch sent here is queried in the
     * same call when that setter moves the status to one of those two values. Returns null when
     * the steps run, and text only on the early exits.
     */
    public String enviaLote(Integer loteId) throws Exception {
        Lote lote = DFeUtils.readLote(loteId, this.dataSource, this.dbConstraint);
        if (lote.loteStatus == LoteStatus.Processado)
            throw new Exception("LOTE " + loteId + ": status " + lote.loteStatus + "!");

        if (lote.loteStatus == null || lote.loteStatus == LoteStatus.Pronto) {
            TEnviNFe enviNFe = new TEnviNFe();
            enviNFe.setIdLote(loteId + "");
            // indSinc is fixed to "0"; the outcome of each document is fetched afterwards by the
            // receipt query in consLote.
            enviNFe.setIndSinc("0");
            enviNFe.setVersao(Servico.AUTORIZACAO.getVersao());

            // Documents already Confirmado are left out. Those that fail local validation are
            // marked Recusado but stay in the list.
            List<TNFe> nfs = readNFesFromDb(lote);
            if (nfs == null || nfs.isEmpty() == true)
                return "Não existem notas no momento para envio!";
            enviNFe.getNFe().addAll(nfs);

            ObjectFactory f = new ObjectFactory();
            Document doc = Uteis.getJaxbElementASDocument(f.createEnviNFe(enviNFe));

            if (assinaDoc(doc, "infNFe", Servico.AUTORIZACAO.getNameSpace()) == false)
                return "Não foi assinado um ou mais documentos";

            Node node = enviaSoapMessage(Servico.AUTORIZACAO, TipoDocumento.NFE, montaSoapMessage(Servico.AUTORIZACAO, doc));

            TRetEnviNFe retEnviNFe = Uteis.getDocumentASObject(TRetEnviNFe.class, node);
            System.out.println(retEnviNFe.getCStat() + " - " + retEnviNFe.getXMotivo());

            lote.setRetEnviNFe(retEnviNFe);
            DFeUtils.saveRetEnviLoteNFe(dataSource, dbConstraint, lote);
        }

        if (lote.loteStatus == LoteStatus.Enviado || lote.loteStatus == LoteStatus.Processando) {
            // tMed is read as seconds and converted to milliseconds: "3" sleeps 3000 ms. A null
            // tMed skips the wait, and a non-numeric value throws NumberFormatException.
            Long tMed = lote.tMed != null ? Long.parseLong(lote.tMed) * 1000 : null;
            if (tMed != null)
                Thread.sleep(tMed);

            consLote(lote);
            System.out.println(lote.cStat + " - " + lote.xMotivo);
        }

        return null;
    }

    /**
     * Rereads the lote from the database, so a receipt stored by an earlier run can be queried.
     */
    public String consLote(Integer loteId) throws Exception {
        Lote lote = DFeUtils.readLote(loteId, this.dataSource, this.dbConstraint);
        return consLote(lote);
    }

    /**
     * Uses the lote's own tpAmb when present, otherwise "1" for production and "2" for any other
     * environment. Without a receipt number it returns a message and sends nothing. Otherwise it
     * copies the reply into the lote, saves it and returns null.
     */
    public String consLote(Lote lote) throws Exception {
        TConsReciNFe consReciNFe = new TConsReciNFe();
        consReciNFe.setVersao(Servico.RETAUTORIZACAO.getVersao());
        String ambiente = lote.tpAmb;
        if (ambiente == null)
            ambiente = (this.isProducao == true) ? "1" : "2";
        consReciNFe.setTpAmb(ambiente);
        if (lote.nRec == null)
            return "Lote " + lote.loteId + " sem número de recibo!";

        consReciNFe.setNRec(lote.nRec);

        ObjectFactory f = new ObjectFactory();
        Document doc = Uteis.getJaxbElementASDocument(f.createConsReciNFe(consReciNFe));

        Node node = enviaSoapMessage(Servico.RETAUTORIZACAO, TipoDocumento.NFE, montaSoapMessage(Servico.RETAUTORIZACAO, doc));

        TRetConsReciNFe retConsReciNFe = Uteis.getDocumentASObject(TRetConsReciNFe.class, node);
        lote.setRetConsReciNFe(retConsReciNFe);
        System.out.println(lote.cStat + " - " + lote.xMotivo);

        DFeUtils.saveRetConsReciNFe(dataSource, dbConstraint, lote);

        return null;
    }

    /**
     * Chave parses the access key, and its codigoId part becomes the database id. A non-numeric
     * part throws NumberFormatException.
     */
    public DFeResult consultaNFe(String strChave) throws Exception {
        Chave chave = new Chave(strChave);

        Integer nfId = Integer.parseInt(chave.getCodigoId());

        return consultaNFe(nfId);
    }

    /**
     * Loads the stored result, asks the service for the current situation of its access key,
     * copies cStat, xMotivo, protocol data and events into the result, and returns it. The
     * database is written only when cStat is 100 and the stored status is not yet Confirmado, so
     * repeating the query for a confirmed document causes no update.
     */
    public DFeResult consultaNFe(int nfId) throws Exception {
        DFeResult dfeResult = DFeUtils.readNFeResult(nfId, this.dataSource, this.dbConstraint);

        // Faz a consulta na sefaz e atualiza os dados (status inclusive)
        Document doc = createConsultaNFe(dfeResult);

        Node node = enviaSoapMessage(Servico.CONSULTAPROTOCOLO, TipoDocumento.NFE, montaSoapMessage(Servico.CONSULTAPROTOCOLO, doc));

        TRetConsSitNFe retConsSitNFe = Uteis.getDocumentASObject(TRetConsSitNFe.class, node);
        System.out.println(retConsSitNFe.getCStat() + retConsSitNFe.getXMotivo());

        Integer cStat = Integer.parseInt(retConsSitNFe.getCStat());
        // A reply without protNFe (e.g. 217, key not found) reports its own status; a protNFe's
        // fields replace it.
        dfeResult.cStat = cStat;
        dfeResult.xMotivo = retConsSitNFe.getXMotivo();
        if (retConsSitNFe.getProtNFe() != null)
            dfeResult.setInfProt(retConsSitNFe.getProtNFe().getInfProt());

        if (cStat == 100 && dfeResult.dfeStatus.cod != DFeStatus.Confirmado.cod) {
            dfeResult.dfeStatus = DFeStatus.Confirmado;
            DFeUtils.updateNFStatus(dfeResult, dataSource, dbConstraint);
        }

        // Copied whatever cStat the reply carried.
        dfeResult.procEventos = retConsSitNFe.getProcEventoNFe();

        return dfeResult;
    }

    /**
     * Follows the same two steps as enviaLote(), but for pending NF-e events.
     */
    public String enviaEvento() throws Exception {
        Integer loteId = defineLoteEventos();
        if (loteId == null)
            return "Não existem eventos prontos para envio no momento!";

        return enviaEvento(loteId);
    }

    /**
     * Mirrors defineLote using the event counts. The lote number comes from the same
     * getNewLoteFromDb call used for document lotes.
     */
    public Integer defineLoteEventos() {
        int count = DFeUtils.countEventosForLote(this.dataSource, this.dbConstraint);
        if (count <= 0)
            return null;

        Integer numLote = DFeUtils.getNewLoteFromDb(this.dataSource, this.dbConstraint);

        int countAux = DFeUtils.alimentaLoteEventos(this.dataSource, this.dbConstraint, numLote);
        if (count != countAux)
            System.err.println("Possível erro de filtragem de Eventos!");

        return numLote;
    }

    /**
     * Sends every pending event of the lote in one envEvento request and saves the reply directly;
     * unlike document batches, no receipt query follows. Processado throws, and any status other
     * than null or Pronto returns null without contacting the service.
     */
    public String enviaEvento(Integer loteId) throws Exception {
        String retorno = null;

        Lote lote = DFeUtils.readLote(loteId, this.dataSource, this.dbConstraint);
        if (lote.loteStatus == LoteStatus.Processado)
            throw new Exception("LOTE " + loteId + ": status " + lote.loteStatus + "!");

        if (lote.loteStatus == null || lote.loteStatus == LoteStatus.Pronto) {
            TEnvEvento envEvento = new TEnvEvento();
            envEvento.setIdLote(loteId + "");
            envEvento.setVersao(Servico.RECEPCAOEVENTO.getVersao());

            // Besides returning the events, this stores them in lote.eventoResultByNFId and writes
            // each event's validation status to the database.
            List<TEvento> eventos = readEventosFromDb(lote);
            envEvento.getEvento().addAll(eventos);

            br.inf.portalfiscal.eventos.generico.ObjectFactory f = new br.inf.portalfiscal.eventos.generico.ObjectFactory();
            Document doc = Uteis.getJaxbElementASDocument(f.createEnvEvento(envEvento));

            if (assinaDoc(doc, "infEvento", Servico.RECEPCAOEVENTO.getNameSpace()) == false)
                return null;

            Node node = enviaSoapMessage(Servico.RECEPCAOEVENTO, TipoDocumento.NFE, montaSoapMessage(Servico.RECEPCAOEVENTO, doc));

            TRetEnvEvento retEnvEvento = Uteis.getDocumentASObject(TRetEnvEvento.class, node);
            lote.setRetEnvEvento(retEnvEvento);
            System.out.println(lote.cStat + " - " + lote.xMotivo);

            if (DFeUtils.saveRetEnvEvento(dataSource, dbConstraint, lote) == false) {
                retorno += "\nNão foi possível gravar os dados de retorno.";
            }
        }

        return retorno;
    }

    public String enviaInutilizacao() throws Exception {
        // The default condition picks the records whose NINTStatus is 'P'; the String overload places
        // the condition into the database query, so callers must pass a trusted expression.
        return enviaInutilizacao("NINTStatus='P'");
    }

    /**
     * Selects one record by its id: 42 becomes the condition "NFesInutilizacao_ID=42".
     */
    public String enviaInutilizacao(Integer id) throws Exception {
        return enviaInutilizacao("NFesInutilizacao_ID=" + id);
    }

    /**
     * Sends each record matching the condition in its own signed request, skipping those already
     * Confirmado, and saves each reply. Returns null when nothing matches and an empty string when
     * every match is already confirmed. Result texts are appended with no separator, so "c1 - m1"
     * and "c2 - m2" become "c1 - m1c2 - m2".
     */
    public String enviaInutilizacao(String condicao) throws Exception {
        StringBuffer mensagem = new StringBuffer();

        TreeMap<Integer, Inutilizacao> inutilizacoes = InutilizacaoFactory.readFromDb(this, condicao, TipoDocumento.NFE);
        if (inutilizacoes == null || inutilizacoes.isEmpty())
            return null;

        br.inf.portalfiscal.inutilizacao.ObjectFactory f = new br.inf.portalfiscal.inutilizacao.ObjectFactory();
        for (Inutilizacao inut : inutilizacoes.values()) {
            if (inut.inutStatus == InutStatus.Confirmado)
                continue;

            Document doc = Uteis.getJaxbElementASDocument(f.createInutNFe(inut.inutNFe));

            if (assinaDoc(doc, "infInut", Servico.INUTILIZACAO.getNameSpace()) == false)
                return null;

            Node node = enviaSoapMessage(Servico.INUTILIZACAO, TipoDocumento.NFE, montaSoapMessage(Servico.INUTILIZACAO, doc));

            TRetInutNFe retInutNFe = Uteis.getDocumentASObject(TRetInutNFe.class, node);
            inut.set(retInutNFe);
            System.out.println(inut.cStat + " - " + inut.xMotivo);

            DFeUtils.saveRetInutNFe(this.dataSource, this.dbConstraint, inut);

            mensagem.append(inut.cStat + " - " + inut.xMotivo);
        }

        return mensagem.toString();
    }

    /**
     * Signs every element named tagName, such as infNFe or infEvento, in turn. Each element's Id
     * attribute is registered as an XML ID so the signature reference to that value resolves. The
     * parent element, which receives the signature, gets the given namespace as its default. The
     * method has no false return of its own; errors arrive as exceptions.
     */
    public boolean assinaDoc(Document doc, String tagName, String namespace) throws Exception {
        NodeList elements = doc.getElementsByTagName(tagName);

        for (int i = 0; i < elements.getLength(); i++) {
            Element el = (Element) elements.item(i);
            // DOM throws NOT_FOUND_ERR here when an element has no Id attribute, so every matched
            // element must carry one.
            el.setIdAttribute("Id", true);
            String tagId = el.getAttribute("Id");
            Element elParent = (Element) el.getParentNode();
            // Declared before signing, so the namespace declaration is part of the subtree whose
            // digest is computed.
            elParent.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", namespace);
            DFeUtils.signDocument(this.certificateAndPrivateKey, elParent, tagId);
        }

        return true;
    }

    /**
     * Builds a SOAP 1.2 request with the "soap" prefix on the envelope, header and body. The
     * payload goes inside a <prefix>DadosMsg element in the service namespace. A CabecMsg header
     * with cUF and versaoDados is added only for CT-e and MDF-e. Returns the serialized envelope
     * as UTF-8 bytes.
     */
    public byte[] montaSoapMessage(Servico servico, Document document) throws Exception {
        MessageFactory messageFactory = MessageFactory.newInstance("SOAP 1.2 Protocol");
        SOAPMessage soapMessage = messageFactory.createMessage();
        soapMessage.setProperty("javax.xml.soap.write-xml-declaration", "true");
        soapMessage.setProperty("javax.xml.soap.character-set-encoding", "utf-8");

        soapMessage.getMimeHeaders().addHeader("SOAPAction", servico.getUrlSoapAction());

        SOAPEnvelope soapEnvelope = soapMessage.getSOAPPart().getEnvelope();
        soapEnvelope.setPrefix("soap");
        // SAAJ's SOAP 1.2 envelope starts with the "env" prefix declared; once the prefix is
        // renamed to "soap", the unused declaration is dropped.
        soapEnvelope.removeNamespaceDeclaration("env");
        soapEnvelope.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
        soapEnvelope.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");

        SOAPHeader soapHeader = soapMessage.getSOAPHeader();
        soapHeader.setPrefix("soap");

        SOAPBody soapBody = soapEnvelope.getBody();
        soapBody.setPrefix("soap");

        // addDocument below takes a whole Document and moves its root into the body, so the
        // DadosMsg wrapper is built in a fresh document of its own.
        Document doc = this.documentBuilder.newDocument();

        // compareTo returns 0 only for the same enum constant, so this tests whether the service's
        // document type is CT-e or MDF-e.
        if (TipoDocumento.CTE.compareTo(servico.getTpDoc()) == 0 || TipoDocumento.MDFE.compareTo(servico.getTpDoc()) == 0) {
            SOAPElement eltCabecMsg = soapHeader.addChildElement(new QName(servico.getNameSpaceServico(), servico.getPrefixo() + "CabecMsg"));

            SOAPElement eltUF = eltCabecMsg.addChildElement("cUF");
            // getCodigoUF maps the configured autorizador to the code placed in cUF.
            eltUF.addTextNode(servico.getCodigoUF(this.autorizador));

            SOAPElement eltVersao = eltCabecMsg.addChildElement("versaoDados");
            eltVersao.addTextNode(servico.getVersao());

            soapHeader.appendChild(eltCabecMsg);
        }

        Element eltDadosMsg = doc.createElementNS(servico.getNameSpaceServico(), servico.getPrefixo() + "DadosMsg");
        doc.appendChild(eltDadosMsg);

        // The deep import copies the signed payload into the new document and leaves the caller's
        // document unchanged.
        Node dado = doc.importNode(document.getDocumentElement(), true);
        eltDadosMsg.appendChild(dado);

        // Per SAAJ, this call invalidates the passed document, so doc is not used afterwards.
        soapMessage.getSOAPBody().addDocument(doc);

        Element soapRequestElement = soapMessage.getSOAPPart().getDocumentElement();
        String soapRequestString = Uteis.getNodeAsStringRaw(soapRequestElement);
        // Plain text replacement after serialization. A bare "<NFe>" tag gets the NF-e namespace,
        // and every "ns2:" occurrence is removed, so "<ns2:infNFe>" and "</ns2:infNFe>" become
        // "<infNFe>" and "</infNFe>". An NFe tag that already carries attributes is not matched by
        // the first replacement.
        soapRequestString = soapRequestString.replace("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">").replace("ns2:", "");

        return soapRequestString.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Posts the request to the endpoint that Servico gives for the autorizador, the environment
     * and tpDoc. Returns the first element named after the service's return tag inside the first
     * body child. Returns null when the request is null, no URL is known, no response arrives or
     * no such element exists. A reply that is not SOAP throws, with the reply text in the message.
     */
    public Node enviaSoapMessage(Servico servico, TipoDocumento tpDoc, byte[] soapRequestByteArray) throws Exception {
        if (soapRequestByteArray == null)
            return null;

        // The URL is chosen from the tpDoc argument, not from servico.getTpDoc(), so callers must
        // pass the matching type explicitly.
        String soapEndpointUrl = servico.getUrlServico(this.autorizador, this.isProducao, tpDoc);
        if (soapEndpointUrl == null)
            return null;
        SOAPMessage soapResponse = DFeUtils.callSoapWebService(soapEndpointUrl, soapRequestByteArray, this.debugSoapRequest, this.debugSoapResponse, this.outputDirectory);
        if (soapResponse == null)
            return null;

        SOAPBody soapBody = null;
        try {
            soapBody = soapResponse.getSOAPBody();
        } catch (SOAPException soapException) {
            String message = "A resposta fornecida pelo servidor não é do tipo SOAP! \n";
            // The raw reply is appended so the exception shows what the server actually returned.
            message += Uteis.getNodeAsString(soapResponse.getSOAPPart(), null, true, 0);
            throw new Exception(message);
        }

        Node retorno = soapBody.getFirstChild();
        retorno = ((Element) retorno).getElementsByTagName(servico.getNomeRetorno()).item(0);

        return retorno;
    }

    /**
     * Returns null when no autorizador is set or when its UF code is unknown. Otherwise builds a
     * STATUS request with tpAmb taken from isProducao and with that UF code.
     */
    public Document createConsultaStServico() throws Exception {
        if (this.autorizador == null)
            return null;

        String codUF = Servico.STATUSSERVICO.getCodigoUF(this.autorizador);
        if (codUF == null)
            return null;

        TConsStatServ consStServ = new TConsStatServ();
        consStServ.setVersao(Servico.STATUSSERVICO.getVersao());
        String ambiente = (this.isProducao == true) ? "1" : "2";
        consStServ.setTpAmb(ambiente);
        consStServ.setCUF(codUF);
        consStServ.setXServ("STATUS");

        br.inf.portalfiscal.servicos.consultastatus.ObjectFactory f = new br.inf.portalfiscal.servicos.consultastatus.ObjectFactory();
        return Uteis.getJaxbElementASDocument(f.createConsStatServ(consStServ));
    }

    /**
     * Prefers the tpAmb stored with the result, falling back to "1" or "2" from isProducao. Asks
     * about the result's access key with xServ CONSULTAR.
     */
    public Document createConsultaNFe(DFeResult dfeResult) {
        TConsSitNFe consSit = new TConsSitNFe();
        consSit.setVersao(Servico.CONSULTAPROTOCOLO.getVersao());
        String tpAmb = dfeResult.tpAmb;
        if (tpAmb == null)
            tpAmb = (this.isProducao == true) ? "1" : "2";
        consSit.setTpAmb(tpAmb);
        consSit.setXServ("CONSULTAR");
        consSit.setChNFe(dfeResult.chaveAcesso);

        br.inf.portalfiscal.nfe.consulta.situacao.ObjectFactory f = new br.inf.portalfiscal.nfe.consulta.situacao.ObjectFactory();
        return Uteis.getJaxbElementASDocument(f.createConsSitNFe(consSit));
    }

    /**
     * Loads the lote's NF-es into lote.dfeResultByNFeId. For each one not yet Confirmado, it runs
     * schema validation unless bypassLocalValidation is set, writes Verificado or Recusado to the
     * database, and prints the problems of rejected ones. Every non-confirmed document is
     * returned, rejected ones included.
     */
    public List<TNFe> readNFesFromDb(Lote lote) throws Exception {
        lote.dfeResultByNFeId = NFeFactory.readNFesFromDb(this, lote);

        ArrayList<TNFe> lista = new ArrayList<TNFe>();
        for (DFeResult dfeResult : lote.dfeResultByNFeId.values()) {
            if (dfeResult.dfeStatus == DFeStatus.Confirmado)
                continue;

            ArrayList<ValidationEvent> validationEvents = new ArrayList<ValidationEvent>();
            // With the bypass on, validationEvents keeps whatever the factory set, so a result
            // that arrives with events is still marked Recusado.
            if (this.bypassLocalValidation == false) {
                validationEvents.addAll(DFeUtils.validateDFe(dfeResult.nfe));

                dfeResult.validationEvents = validationEvents;
            }

            // Only the id and the new status travel to updateNFStatus; the cast selects the TNFe
            // constructor overload.
            DFeResult updResult = new DFeResult(dfeResult.id, (TNFe) null);

            if (dfeResult.validationEvents != null && dfeResult.validationEvents.size() > 0) {
                updResult.dfeStatus = DFeStatus.Recusado;
            } else {
                updResult.dfeStatus = DFeStatus.Verificado;
            }
            DFeUtils.updateNFStatus(updResult, this.dataSource, this.dbConstraint);
            // Keeps the in-memory status equal to what was just written, so later code sees the
            // same value as the database.
            dfeResult.dfeStatus = updResult.dfeStatus;

            if (updResult.dfeStatus == DFeStatus.Recusado) {
                PrintStream printStream = System.out;
                printStream.println();
                printStream.println("DOCUMENTO GERADO");

                printStream.println();
                printStream.println("CRÍTICAS");
                Debug.showValidationEventsResumed(dfeResult.validationEvents, printStream);
            }

            lista.add(dfeResult.nfe);
        }

        return lista;
    }

    /**
     * Follows the same sequence as readNFesFromDb, for NF-e events. It loads them into
     * lote.eventoResultByNFId, validates them unless bypassed, writes Verificado or Recusado per
     * event together with the lote, and returns every non-confirmed event, rejected ones included.
     */
    public List<TEvento> readEventosFromDb(Lote lote) throws Exception {
        lote.eventoResultByNFId = EventosFactory.readEventosFromDb(this, lote);

        ArrayList<TEvento> lista = new ArrayList<TEvento>();
        for (EventoManager eventoManager : lote.eventoResultByNFId.values()) {
            if (eventoManager.eventStatus == EventStatus.Confirmado)
                continue;

            ArrayList<ValidationEvent> validationEvents = new ArrayList<ValidationEvent>();
            if (this.bypassLocalValidation == false) {
                validationEvents.addAll(DFeUtils.validateEvento(eventoManager.eventoNFe));

                eventoManager.validationEvents = validationEvents;
            }

            // A copy holding the NF id, the event and its eventoId carries the new status to
            // updateEventoStatus.
            EventoManager auxManager = new EventoManager(eventoManager.nfId, eventoManager.eventoNFe);
            auxManager.eventoId = eventoManager.eventoId;

            if (eventoManager.validationEvents != null && eventoManager.validationEvents.size() > 0) {
                auxManager.eventStatus = EventStatus.Recusado;
            } else {
                auxManager.eventStatus = EventStatus.Verificado;
            }
            DFeUtils.updateEventoStatus(auxManager, this.dataSource, this.dbConstraint, lote);
            eventoManager.eventStatus = auxManager.eventStatus;
            if (auxManager.eventStatus == EventStatus.Recusado) {
                PrintStream printStream = System.out;
                printStream.println();
                printStream.println("EVENTO GERADO");

                printStream.println();
                printStream.println("CRÍTICAS");
                Debug.showValidationEventsResumed(eventoManager.validationEvents, printStream);
            }

            lista.add(eventoManager.eventoNFe);
        }

        return lista;
    }

    /********************************************************************************************
     * 
     * CTe
     * 
     ********************************************************************************************/
    public String consStServicoCte() throws Exception {
        // Builds the CT-e status request, sends it with the CT-e header and returns cStat and
        // xMotivo joined by " - ".
        Document doc = createConsultaStServicoCte();

        Node node = enviaSoapMessage(Servico.CTE_STATUS_SERVICO, TipoDocumento.CTE,
                montaSoapMessage(Servico.CTE_STATUS_SERVICO, doc));

        br.inf.portalfiscal.cte.statusservico.TRetConsStatServ retorno = Uteis.getDocumentASObject(br.inf.portalfiscal.cte.statusservico.TRetConsStatServ.class, node);
        System.out.println(retorno.getCStat() + " - " + retorno.getXMotivo());

        return retorno.getCStat() + " - " + retorno.getXMotivo();
    }

    /**
     * Unlike the NF-e request, sets no cUF and needs no autorizador; only the version, tpAmb from
     * isProducao and STATUS are set. The UF travels in the CabecMsg header that montaSoapMessage
     * adds for CT-e.
     */
    public Document createConsultaStServicoCte() {
        br.inf.portalfiscal.cte.statusservico.TConsStatServ status = new br.inf.portalfiscal.cte.statusservico.TConsStatServ();
        status.setVersao(Servico.CTE_STATUS_SERVICO.getVersao());
        status.setTpAmb(this.isProducao ? "1" : "2");
        status.setXServ("STATUS");

        br.inf.portalfiscal.cte.statusservico.ObjectFactory f = new br.inf.portalfiscal.cte.statusservico.ObjectFactory();
        return Uteis.getJaxbElementASDocument(f.createConsStatServCte(status));
    }

    /**
     * CT-e counterpart of enviaLote().
     */
    public String enviaLoteCte() throws Exception {
        Integer loteId = defineLoteCte();
        if (loteId == null)
            return "Não existem documentos prontos para envio no momento!";

        return enviaLoteCte(loteId);
    }

    /**
     * Same selection as defineLote, using the CT-e counts and lote items.
     */
    public Integer defineLoteCte() {
        int count = DFeUtils.countCTesForLote(this.dataSource, this.dbConstraint);
        if (count <= 0)
            return null;

        Integer numLote = DFeUtils.getNewLoteFromDb(this.dataSource, this.dbConstraint);

        int countAux = DFeUtils.alimentaLoteCtes(this.dataSource, this.dbConstraint, numLote);
        if (count != countAux)
            System.err.println("Possível erro de filtragem de CTes!");

        return numLote;
    }

    /**
     * Follows the same status steps as enviaLote(Integer) for CT-e. Processado throws; null or
     * Pronto sends the signed batch through CTE_RECEPCAO; Enviado or Processando waits tMed
     * seconds and then calls consLoteCte. This request sets no indSinc.
     */
    public String enviaLoteCte(Integer loteId) throws Exception {
        Lote lote = DFeUtils.readLote(loteId, this.dataSource, this.dbConstraint);
        if (lote.loteStatus == LoteStatus.Processado)
            throw new Exception("LOTE " + loteId + ": status " + lote.loteStatus + "!");

        if (lote.loteStatus == null || lote.loteStatus == LoteStatus.Pronto) {
            TEnviCTe enviCTe = new TEnviCTe();
            enviCTe.setIdLote(loteId + "");
            enviCTe.setVersao(Servico.CTE_RECEPCAO.getVersao());

            List<TCTe> ctes = readCTesFromDb(lote);
            if (ctes == null || ctes.isEmpty() == true)
                return "Não existem notas no momento para envio!";
            enviCTe.getCTe().addAll(ctes);

            br.inf.portalfiscal.cte.ObjectFactory f = new br.inf.portalfiscal.cte.ObjectFactory();
            Document doc = Uteis.getJaxbElementASDocument(f.createEnviCTe(enviCTe));

            if (assinaDoc(doc, "infCte", Servico.CTE_RECEPCAO.getNameSpace()) == false)
                return "Não foi assinado um ou mais documentos";

            Node node = enviaSoapMessage(Servico.CTE_RECEPCAO, TipoDocumento.CTE, montaSoapMessage(Servico.CTE_RECEPCAO, doc));

            TRetEnviCTe retEnviCTe = Uteis.getDocumentASObject(TRetEnviCTe.class, node);
            System.out.println(retEnviCTe.getCStat() + " - " + retEnviCTe.getXMotivo());

            lote.setRetEnviCTe(retEnviCTe);
            DFeUtils.saveRetEnviLoteCTe(dataSource, dbConstraint, lote);
        }

        if (lote.loteStatus == LoteStatus.Enviado || lote.loteStatus == LoteStatus.Processando) {
            // Same conversion as for NF-e: "2" waits 2000 ms, and null skips the wait.
            Long tMed = lote.tMed != null ? Long.parseLong(lote.tMed) * 1000 : null;
            if (tMed != null)
                Thread.sleep(tMed);

            consLoteCte(lote);
            System.out.println(lote.cStat + " - " + lote.xMotivo);
        }

        return null;
    }

    public String consLoteCte(Integer loteId) throws Exception {
        Lote lote = DFeUtils.readLote(loteId, this.dataSource, this.dbConstraint);
        return consLoteCte(lote);
    }

    /**
     * Same as consLote, for CT-e. Uses the lote's tpAmb or the configured environment and returns
     * a message when nRec is missing. Otherwise it queries, stores the reply on the lote, saves it
     * and returns null.
     */
    public String consLoteCte(Lote lote) throws Exception {
        TConsReciCTe consReciCTe = new TConsReciCTe();
        consReciCTe.setVersao(Servico.CTE_RET_RECEPCAO.getVersao());
        String ambiente = lote.tpAmb;
        if (ambiente == null)
            ambiente = (this.isProducao == true) ? "1" : "2";
        consReciCTe.setTpAmb(ambiente);
        if (lote.nRec == null)
            return "Lote " + lote.loteId + " sem número de recibo!";

        consReciCTe.setNRec(lote.nRec);

        br.inf.portalfiscal.cte.ObjectFactory f = new br.inf.portalfiscal.cte.ObjectFactory();
        Document doc = Uteis.getJaxbElementASDocument(f.createConsReciCTe(consReciCTe));

        Node node = enviaSoapMessage(Servico.CTE_RET_RECEPCAO, TipoDocumento.CTE, montaSoapMessage(Servico.CTE_RET_RECEPCAO, doc));

        TRetConsReciCTe retConsReciCTe = Uteis.getDocumentASObject(TRetConsReciCTe.class, node);
        lote.setRetConsReciCTe(retConsReciCTe);
        System.out.println(lote.cStat + " - " + lote.xMotivo);

        DFeUtils.saveRetConsReciCTe(dataSource, dbConstraint, lote);

        return null;
    }

    /**
     * CT-e version of readNFesFromDb. Stores the results in lote.dfeResultByCTeId and writes
     * status through updateCTStatus; rejected CT-es are still returned.
     */
    public List<TCTe> readCTesFromDb(Lote lote) throws Exception {
        lote.dfeResultByCTeId = CTeFactory.readFromDb(this, lote);

        ArrayList<TCTe> lista = new ArrayList<TCTe>();
        for (DFeResult dfeResult : lote.dfeResultByCTeId.values()) {
            if (dfeResult.dfeStatus == DFeStatus.Confirmado)
                continue;

            ArrayList<ValidationEvent> validationEvents = new ArrayList<ValidationEvent>();
            if (this.bypassLocalValidation == false) {
                validationEvents.addAll(DFeUtils.validateCte(dfeResult.cte));

                dfeResult.validationEvents = validationEvents;
            }

            DFeResult updResult = new DFeResult(dfeResult.id, (TCTe) null);

            if (dfeResult.validationEvents != null && dfeResult.validationEvents.size() > 0) {
                updResult.dfeStatus = DFeStatus.Recusado;
            } else {
                updResult.dfeStatus = DFeStatus.Verificado;
            }
            DFeUtils.updateCTStatus(updResult, this.dataSource, this.dbConstraint);
            dfeResult.dfeStatus = updResult.dfeStatus;

            if (updResult.dfeStatus == DFeStatus.Recusado) {
                PrintStream printStream = System.out;
                printStream.println();
                printStream.println("DOCUMENTO GERADO");

                printStream.println();
                printStream.println("CRÍTICAS");
                Debug.showValidationEventsResumed(dfeResult.validationEvents, printStream);
            }

            lista.add(dfeResult.cte);
        }

        return lista;
    }

    /**
     * CT-e counterpart of enviaEvento().
     */
    public String enviaEventoCTe() throws Exception {
        Integer loteId = defineLoteEventosCTe();
        if (loteId == null)
            return "Não existem eventos prontos para envio no momento!";

        return enviaEventoCTe(loteId);
    }

    /**
     * Same as defineLoteEventos, using the CT-e event counts.
     */
    public Integer defineLoteEventosCTe() {
        int count = DFeUtils.countEventosCTeForLote(this.dataSource, this.dbConstraint);
        if (count <= 0)
            return null;

        Integer numLote = DFeUtils.getNewLoteFromDb(this.dataSource, this.dbConstraint);

        int countAux = DFeUtils.alimentaLoteCTeEventos(this.dataSource, this.dbConstraint, numLote);
        if (count != countAux)
            System.err.println("Possível erro de filtragem de Eventos!");

        return numLote;
    }

    /**
     * Sets each event's status from its reply: cStat 135 gives Confirmado and any other value
     * gives Recusado, so 136, for example, gives Recusado. These events come straight from the
     * factory, with no local validation. The lote is then marked Processado whatever the single
     * outcomes were, and text is returned only when that lote update fails.
     */
    public String enviaEventoCTe(Integer loteId) throws Exception {
        String retorno = null;

        Lote lote = DFeUtils.readLote(loteId, this.dataSource, this.dbConstraint);
        if (lote.loteStatus == LoteStatus.Processado)
            throw new Exception("LOTE " + loteId + ": status " + lote.loteStatus + "!");

        if (lote.loteStatus == null || lote.loteStatus == LoteStatus.Pronto) {
            // CT-e events go one at a time, each an eventoCTe answered by a retEventoCTe.
            lote.eventoResultByNFId = com.quadelor.factory.cte.EventosFactory.readEventosFromDb(this, lote);

            br.inf.portalfiscal.cte.ObjectFactory f = new br.inf.portalfiscal.cte.ObjectFactory();
            for (EventoManager eventoManager : lote.eventoResultByNFId.values()) {
                if (eventoManager.eventStatus == EventStatus.Confirmado)
                    continue;

                Document doc = Uteis.getJaxbElementASDocument(f.createEventoCTe(eventoManager.eventoCTe));

                if (assinaDoc(doc, "infEvento", Servico.CTE_RECEPCAO_EVENTO.getNameSpace()) == false)
                    return null;

                Node node = enviaSoapMessage(Servico.CTE_RECEPCAO_EVENTO, TipoDocumento.CTE, montaSoapMessage(Servico.CTE_RECEPCAO_EVENTO, doc));

                br.inf.portalfiscal.cte.TRetEvento retEvento = Uteis.getDocumentASObject(br.inf.portalfiscal.cte.TRetEvento.class, node);
                eventoManager.setInfEvento(retEvento.getInfEvento());
                eventoManager.eventStatus = eventoManager.cStat == 135 ? EventStatus.Confirmado : EventStatus.Recusado;
                System.out.println(eventoManager.cStat + " - " + eventoManager.xMotivo);
                DFeUtils.updateEventoStatus(eventoManager, dataSource, dbConstraint, lote);
            }

            // Once Processado, a later enviaEventoCTe call for this lote throws instead of
            // resending.
            lote.loteStatus = LoteStatus.Processado;
            if (DFeUtils.updateLoteStatus(dataSource, dbConstraint, lote) == false) {
                retorno = "Não foi possível gravar os dados de retorno.";
            }
        }

        return retorno;
    }

    /**
     * CT-e version of enviaInutilizacao(), with the same default condition on NINTStatus.
     */
    public String enviaInutilizacaoCTe() throws Exception {
        return enviaInutilizacaoCTe("NINTStatus='P'");
    }

    /**
     * Selects one CT-e record by id; 7, for example, becomes "NFesInutilizacao_ID=7".
     */
    public String enviaInutilizacaoCTe(Integer id) throws Exception {
        return enviaInutilizacaoCTe("NFesInutilizacao_ID=" + id);
    }

    /**
     * Same flow as the NF-e version, for TipoDocumento.CTE. Each non-confirmed record is signed on
     * infInut, sent to CTE_INUTILIZACAO and saved through saveRetInutNFe. The result texts are
     * joined without a separator.
     */
    public String enviaInutilizacaoCTe(String condicao) throws Exception {
        StringBuffer mensagem = new StringBuffer();

        TreeMap<Integer, Inutilizacao> inutilizacoes = InutilizacaoFactory.readFromDb(this, condicao, TipoDocumento.CTE);
        if (inutilizacoes == null || inutilizacoes.isEmpty())
            return null;

        br.inf.portalfiscal.cte.ObjectFactory f = new br.inf.portalfiscal.cte.ObjectFactory();
        for (Inutilizacao inut : inutilizacoes.values()) {
            if (inut.inutStatus == InutStatus.Confirmado)
                continue;

            Document doc = Uteis.getJaxbElementASDocument(f.createInutCTe(inut.inutCTe));

            if (assinaDoc(doc, "infInut", Servico.CTE_INUTILIZACAO.getNameSpace()) == false)
                return null;

            Node node = enviaSoapMessage(Servico.CTE_INUTILIZACAO, TipoDocumento.CTE, montaSoapMessage(Servico.CTE_INUTILIZACAO, doc));

            TRetInutCTe retInutCTe = Uteis.getDocumentASObject(TRetInutCTe.class, node);
            inut.set(retInutCTe);
            System.out.println(inut.cStat + " - " + inut.xMotivo);

            DFeUtils.saveRetInutNFe(this.dataSource, this.dbConstraint, inut);

            mensagem.append(inut.cStat + " - " + inut.xMotivo);
        }

        return mensagem.toString();
    }

    /********************************************************************************************
     * 
     * MDFe
     * 
     ********************************************************************************************/
    public String consStServicoMDFe() throws Exception {
        // MDF-e status query. The reply is read as the MDF-e status type and returned as "cStat -
        // xMotivo".
        Document doc = createConsultaStServicoMDFe();

        Node node = enviaSoapMessage(Servico.MDFE_STATUS_SERVICO, TipoDocumento.MDFE, montaSoapMessage(Servico.MDFE_STATUS_SERVICO, doc));

        br.inf.portalfiscal.mdfe.statusservico.TRetConsStatServ retorno = Uteis.getDocumentASObject(br.inf.portalfiscal.mdfe.statusservico.TRetConsStatServ.class, node);
        System.out.println(retorno.getCStat() + " - " + retorno.getXMotivo());

        return retorno.getCStat() + " - " + retorno.getXMotivo();
    }

    /**
     * Same shape as the CT-e request: version, tpAmb from isProducao and STATUS, with the UF
     * carried in the SOAP header instead.
     */
    public Document createConsultaStServicoMDFe() {
        br.inf.portalfiscal.mdfe.statusservico.TConsStatServ status = new br.inf.portalfiscal.mdfe.statusservico.TConsStatServ();
        status.setVersao(Servico.MDFE_STATUS_SERVICO.getVersao());
        status.setTpAmb(this.isProducao ? "1" : "2");
        status.setXServ("STATUS");

        br.inf.portalfiscal.mdfe.statusservico.ObjectFactory f = new br.inf.portalfiscal.mdfe.statusservico.ObjectFactory();
        return Uteis.getJaxbElementASDocument(f.createConsStatServMDFe(status));
    }

    /**
     * MDF-e counterpart of enviaLote().
     */
    public String enviaLoteMDFe() throws Exception {
        Integer loteId = defineLoteMDFe();
        if (loteId == null)
            return "Não existem documentos prontos para envio no momento!";

        return enviaLoteMDFe(loteId);
    }

    /**
     * Same selection as defineLote, using the MDF-e counts.
     */
    public Integer defineLoteMDFe() {
        int count = DFeUtils.countMDFesForLote(this.dataSource, this.dbConstraint);
        if (count <= 0)
            return null;

        Integer numLote = DFeUtils.getNewLoteFromDb(this.dataSource, this.dbConstraint);

        int countAux = DFeUtils.alimentaLoteMDFes(this.dataSource, this.dbConstraint, numLote);
        if (count != countAux)
            System.err.println("Possível erro de filtragem de documentos!");

        return numLote;
    }

    /**
     * Unlike the other lote senders, a Processado lote shows an information dialog and returns
     * null instead of throwing. For null or Pronto, each MDF-e is sent, its reply saved and its
     * receipt queried. The final consLoteMDFeEnviado call also handles a lote that was already
     * Enviado or Processando on entry. It queries again if the status is still one of those after
     * the loop.
     */
    public String enviaLoteMDFe(Integer loteId) throws Exception {
        Lote lote = DFeUtils.readLote(loteId, this.dataSource, this.dbConstraint);
        if (lote.loteStatus == LoteStatus.Processado) {
            String mensagem = "LOTE " + loteId + ": status " + lote.loteStatus + "!";
            Uteis.showMessage(mensagem, "MDFe", JOptionPane.INFORMATION_MESSAGE);
            return null;
        }

        if (lote.loteStatus == null || lote.loteStatus == LoteStatus.Pronto) {
            // Each MDFe in the lote goes out in its own request with the same idLote and gets its
            // own receipt, which is queried before the next MDFe overwrites it on the lote.
            List<TMDFe> mdfes = MDFeFactory.readFromDb(this, "MDFe_ID IN(SELECT X.LTIMDFeID FROM LotesItems X WHERE X.LTILOTEID = " + loteId + ")");
            // The MDF-es come from a subquery on the lote items table, with loteId built into the
            // condition.
            for (TMDFe mdfe : mdfes) {
                TEnviMDFe enviMDFe = new TEnviMDFe();
                enviMDFe.setIdLote(loteId + "");
                enviMDFe.setVersao(Servico.MDFE_RECEPCAO.getVersao());
                enviMDFe.setMDFe(mdfe);

                br.inf.portalfiscal.mdfe.ObjectFactory f = new br.inf.portalfiscal.mdfe.ObjectFactory();
                Document doc = Uteis.getJaxbElementASDocument(f.createEnviMDFe(enviMDFe));

                if (assinaDoc(doc, "infMDFe", Servico.MDFE_RECEPCAO.getNameSpace()) == false)
                    return "Não foi assinado um ou mais documentos";

                Node node = enviaSoapMessage(Servico.MDFE_RECEPCAO, TipoDocumento.MDFE, montaSoapMessage(Servico.MDFE_RECEPCAO, doc));

                TRetEnviMDFe retEnviMDFe = Uteis.getDocumentASObject(TRetEnviMDFe.class, node);
                System.out.println(retEnviMDFe.getCStat() + " - " + retEnviMDFe.getXMotivo());

                lote.setRetEnviMDFe(retEnviMDFe);
                DFeUtils.saveRetEnviLoteMDFe(dataSource, dbConstraint, lote);
                consLoteMDFeEnviado(lote);
            }
        }

        consLoteMDFeEnviado(lote);

        return null;
    }

    /**
     * Does nothing unless the lote is Enviado or Processando. Otherwise it waits tMed seconds, or
     * 1 second when the lote has none, and then queries the receipt; tMed "4", for example, sleeps
     * 4000 ms.
     */
    private void consLoteMDFeEnviado(Lote lote) throws Exception {
        if (lote.loteStatus == LoteStatus.Enviado || lote.loteStatus == LoteStatus.Processando) {
            Long tMed = 1L;
            if (lote.tMed != null)
                tMed = Long.parseLong(lote.tMed);
            if (tMed != null)
                Thread.sleep(tMed * 1000);

            consLoteMDFe(lote);
            System.out.println(lote.cStat + " - " + lote.xMotivo);
        }
    }

    /**
     * Rereads the lote from the database so a stored receipt can be queried in a separate run.
     */
    public String consLoteMDFe(Integer loteId) throws Exception {
        Lote lote = DFeUtils.readLote(loteId, this.dataSource, this.dbConstraint);
        return consLoteMDFe(lote);
    }

    /**
     * Same as consLote, for MDF-e. Uses the lote's tpAmb or the configured environment and returns
     * a message when nRec is missing. Otherwise it queries, stores the reply on the lote, saves it
     * and returns null.
     */
    public String consLoteMDFe(Lote lote) throws Exception {
        TConsReciMDFe consReciMDFe = new TConsReciMDFe();
        consReciMDFe.setVersao(Servico.MDFE_RET_RECEPCAO.getVersao());
        String ambiente = lote.tpAmb;
        if (ambiente == null)
            ambiente = this.isProducao ? "1" : "2";
        consReciMDFe.setTpAmb(ambiente);
        if (lote.nRec == null)
            return "Lote " + lote.loteId + " sem número de recibo!";

        consReciMDFe.setNRec(lote.nRec);

        br.inf.portalfiscal.mdfe.ObjectFactory f = new br.inf.portalfiscal.mdfe.ObjectFactory();
        Document doc = Uteis.getJaxbElementASDocument(f.createConsReciMDFe(consReciMDFe));

        Node node = enviaSoapMessage(Servico.MDFE_RET_RECEPCAO, TipoDocumento.MDFE, montaSoapMessage(Servico.MDFE_RET_RECEPCAO, doc));

        TRetConsReciMDFe retConsReciMDFe = Uteis.getDocumentASObject(TRetConsReciMDFe.class, node);
        lote.setRetConsReciMDFe(retConsReciMDFe);
        System.out.println(lote.cStat + " - " + lote.xMotivo);

        DFeUtils.saveRetConsReciMDFe(dataSource, dbConstraint, lote);

        return null;
    }

    /**
     * MDF-e counterpart of enviaEvento().
     */
    public String enviaEventoMDFe() throws Exception {
        Integer loteId = defineLoteEventosMDFe();
        if (loteId == null)
            return "Não existem eventos prontos para envio no momento!";

        return enviaEventoMDFe(loteId);
    }

    /**
     * Same as defineLoteEventos, using the MDF-e event counts.
     */
    public Integer defineLoteEventosMDFe() {
        int count = DFeUtils.countEventosMDFeForLote(this.dataSource, this.dbConstraint);
        if (count <= 0)
            return null;

        Integer numLote = DFeUtils.getNewLoteFromDb(this.dataSource, this.dbConstraint);

        int countAux = DFeUtils.alimentaLoteMDFeEventos(this.dataSource, this.dbConstraint, numLote);
        if (count != countAux)
            System.err.println("Possível erro de filtragem de Eventos!");

        return numLote;
    }

    /**
     * Sends each event returned by readEventosMDFeFromDb separately and finds its EventoManager.
     * Sets Confirmado for cStat 135 and Recusado for any other value, for example 136. The lote is
     * then marked Processado and saved.
     */
    public String enviaEventoMDFe(Integer loteId) throws Exception {
        String retorno = null;

        Lote lote = DFeUtils.readLote(loteId, this.dataSource, this.dbConstraint);
        if (lote.loteStatus == LoteStatus.Processado)
            throw new Exception("LOTE " + loteId + ": status " + lote.loteStatus + "!");

        if (lote.loteStatus == null || lote.loteStatus == LoteStatus.Pronto) {
            // Each MDFe event goes out on its own (eventoMDFe) and gets its own retEventoMDFe.
            for (br.inf.portalfiscal.mdfe.TEvento evento : readEventosMDFeFromDb(lote)) {
                br.inf.portalfiscal.mdfe.ObjectFactory f = new br.inf.portalfiscal.mdfe.ObjectFactory();
                Document doc = Uteis.getJaxbElementASDocument(f.createEventoMDFe(evento));

                if (assinaDoc(doc, "infEvento", Servico.MDFE_RECEPCAO_EVENTO.getNameSpace()) == false)
                    return null;

                Node node = enviaSoapMessage(Servico.MDFE_RECEPCAO_EVENTO, TipoDocumento.MDFE, montaSoapMessage(Servico.MDFE_RECEPCAO_EVENTO, doc));

                br.inf.portalfiscal.mdfe.TRetEvento retEvento = Uteis.getDocumentASObject(br.inf.portalfiscal.mdfe.TRetEvento.class, node);
                // Matches by reference: readEventosMDFeFromDb returns the same TEvento objects it
                // stored in lote.eventoResultByNFId, so == finds the owning manager.
                EventoManager eventoMng = null;
                for (EventoManager eventoAux : lote.eventoResultByNFId.values())
                    if (eventoAux.eventoMDFe == evento)
                        eventoMng = eventoAux;
                eventoMng.setInfEvento(retEvento.getInfEvento());
                eventoMng.eventStatus = eventoMng.cStat == 135 ? EventStatus.Confirmado : EventStatus.Recusado;
                System.out.println(eventoMng.cStat + " - " + eventoMng.xMotivo);

                if (DFeUtils.updateEventoStatus(eventoMng, dataSource, dbConstraint, lote) == false) {
                    retorno += "\nNão foi possível gravar os dados de retorno.";
                }
            }
            // Set after the loop whatever each event's outcome was, so a later call for this lote
            // throws.
            lote.loteStatus = LoteStatus.Processado;
            DFeUtils.updateLoteStatus(dataSource, dbConstraint, lote);
        }

        return retorno;
    }

    /**
     * MDF-e version of readEventosFromDb. Fills lote.eventoResultByNFId, validates each
     * non-confirmed event unless bypassed, writes Verificado or Recusado, and returns every
     * non-confirmed event, rejected ones included.
     */
    public List<br.inf.portalfiscal.mdfe.TEvento> readEventosMDFeFromDb(Lote lote) throws Exception {
        lote.eventoResultByNFId = com.quadelor.factory.mdfe.EventosFactory.readEventosFromDb(this, lote);

        ArrayList<br.inf.portalfiscal.mdfe.TEvento> lista = new ArrayList<br.inf.portalfiscal.mdfe.TEvento>();
        for (EventoManager eventoManager : lote.eventoResultByNFId.values()) {
            if (eventoManager.eventStatus == EventStatus.Confirmado)
                continue;

            ArrayList<ValidationEvent> validationEvents = new ArrayList<ValidationEvent>();
            if (this.bypassLocalValidation == false) {
                validationEvents.addAll(DFeUtils.validateMDFeEvento(eventoManager.eventoMDFe));

                eventoManager.validationEvents = validationEvents;
            }

            EventoManager auxManager = new EventoManager(eventoManager.nfId, eventoManager.eventoMDFe);
            auxManager.eventoId = eventoManager.eventoId;

            if (eventoManager.validationEvents != null && eventoManager.validationEvents.size() > 0) {
                auxManager.eventStatus = EventStatus.Recusado;
            } else {
                auxManager.eventStatus = EventStatus.Verificado;
            }
            DFeUtils.updateEventoStatus(auxManager, this.dataSource, this.dbConstraint, lote);
            eventoManager.eventStatus = auxManager.eventStatus;
            if (auxManager.eventStatus == EventStatus.Recusado) {
                PrintStream printStream = System.out;
                printStream.println();
                printStream.println("EVENTO GERADO");

                printStream.println();
                printStream.println("CRÍTICAS");
                Debug.showValidationEventsResumed(eventoManager.validationEvents, printStream);
            }

            lista.add(eventoManager.eventoMDFe);
        }

        return lista;
    }
}
