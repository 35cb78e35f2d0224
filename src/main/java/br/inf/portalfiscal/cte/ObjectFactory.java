package br.inf.portalfiscal.cte;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the br.inf.portalfiscal.cte package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _CTe_QNAME = new QName("http://www.portalfiscal.inf.br/cte", "CTe");
    /**
     * Paired with createEnviCTe. The lower-case local name is significant because XML names are
     * case-sensitive, so "EnviCTe" would name a different element.
     */
    private final static QName _EnviCTe_QNAME = new QName("http://www.portalfiscal.inf.br/cte", "enviCTe");
    private final static QName _ConsReciCTe_QNAME = new QName("http://www.portalfiscal.inf.br/cte", "consReciCTe");
    private final static QName _Rodo_QNAME = new QName("http://www.portalfiscal.inf.br/cte", "rodo");
    private final static QName _InutCTe_QNAME = new QName("http://www.portalfiscal.inf.br/cte", "inutCTe");
    /**
     * Paired with createEventoCTe. The element name "eventoCTe" differs from the Java type name
     * TEvento, so the declaration, not the class name, decides the XML tag.
     */
    private final static QName _EventoCTe_QNAME = new QName("http://www.portalfiscal.inf.br/cte", "eventoCTe");
    /**
     * Paired with createEvCCeCTe. Order among these constants does not matter because each is
     * referenced only by name.
     */
    private final static QName _EvCCeCTe_QNAME = new QName("http://www.portalfiscal.inf.br/cte", "evCCeCTe");  
    private final static QName _RetEnviCte_QNAME = new QName("http://www.portalfiscal.inf.br/cte", "retEnviCte");
    private final static QName _RetConsReciCTe_QNAME = new QName("http://www.portalfiscal.inf.br/cte", "retConsReciCTe");
    private final static QName _RetInutCTe_QNAME = new QName("http://www.portalfiscal.inf.br/cte", "retInutCTe");
    private final static QName _RetEventoCTe_QNAME = new QName("http://www.portalfiscal.inf.br/cte", "retEventoCTe");

    /**
     * Create a new ObjectFactory that can be used to 
     * create new instances of schema derived classes 
     * for package: br.inf.portalfiscal.cte
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link TImp}
     * 
     * @return the created {@link TImp}
     */
    public TImp createTImp() {
        // Each create method simply returns a new, empty instance. JAXB finds these factories
        // through the @XmlRegistry annotation on this class, and callers use them to build objects
        // before filling them in. Removing a method also removes that factory entry point for its
        // type.
        return new TImp();
    }

    /**
     * Create an instance of {@link TProtCTe}
     * 
     * @return the created {@link TProtCTe}
     */
    public TProtCTe createTProtCTe() {
        return new TProtCTe();
    }

    /**
     * Create an instance of {@link TUnidadeTransp}
     * 
     * @return the created {@link TUnidadeTransp}
     */
    public TUnidadeTransp createTUnidadeTransp() {
        return new TUnidadeTransp();
    }

    /**
     * Create an instance of {@link TImpOS}
     * 
     * @return the created {@link TImpOS}
     */
    public TImpOS createTImpOS() {
        return new TImpOS();
    }

    /**
     * Create an instance of {@link TUnidCarga}
     * 
     * @return the created {@link TUnidCarga}
     */
    public TUnidCarga createTUnidCarga() {
        return new TUnidCarga();
    }

    /**
     * Create an instance of {@link TProtCTeOS}
     * 
     * @return the created {@link TProtCTeOS}
     */
    public TProtCTeOS createTProtCTeOS() {
        return new TProtCTeOS();
    }

    /**
     * Create an instance of {@link TCTeOS}
     * 
     * @return the created {@link TCTeOS}
     */
    public TCTeOS createTCTeOS() {
        // TCTeOS and TCTe each have their own nested InfCte tree, with many identically named
        // inner classes such as Ide, Compl, Imp and VPrest. The factory method names therefore
        // carry the full nesting path, for example createTCTeOSInfCteIde versus
        // createTCTeInfCteIde. Shortening a name to the simple class name would make the two
        // families collide.
        return new TCTeOS();
    }

    /**
     * Create an instance of {@link TCTeOS.InfCte}
     * 
     * @return the created {@link InfCte}
     */
    public TCTeOS.InfCte createTCTeOSInfCte() {
        // This returns the InfCte nested in TCTeOS, not the one nested in TCTe. The two are
        // distinct classes, and an instance of one cannot be assigned where the other is expected.
        return new TCTeOS.InfCte();
    }

    /**
     * Create an instance of {@link InfCTeNorm}
     * 
     * @return the created {@link InfCTeNorm}
     */
    public TCTeOS.InfCte.InfCTeNorm createTCTeOSInfCteInfCTeNorm() {
        return new TCTeOS.InfCte.InfCTeNorm();
    }

    /**
     * Create an instance of {@link InfCTeNorm.Cobr}
     * 
     * @return the created {@link Cobr}
     */
    public TCTeOS.InfCte.InfCTeNorm.Cobr createTCTeOSInfCteInfCTeNormCobr() {
        return new TCTeOS.InfCte.InfCTeNorm.Cobr();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfCteSub}
     * 
     * @return the created {@link InfCteSub}
     */
    public TCTeOS.InfCte.InfCTeNorm.InfCteSub createTCTeOSInfCteInfCTeNormInfCteSub() {
        return new TCTeOS.InfCte.InfCTeNorm.InfCteSub();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfCteSub.TomaICMS}
     * 
     * @return the created {@link TomaICMS}
     */
    public TCTeOS.InfCte.InfCTeNorm.InfCteSub.TomaICMS createTCTeOSInfCteInfCTeNormInfCteSubTomaICMS() {
        return new TCTeOS.InfCte.InfCTeNorm.InfCteSub.TomaICMS();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfServico}
     * 
     * @return the created {@link InfServico}
     */
    public TCTeOS.InfCte.InfCTeNorm.InfServico createTCTeOSInfCteInfCTeNormInfServico() {
        return new TCTeOS.InfCte.InfCTeNorm.InfServico();
    }

    /**
     * Create an instance of {@link InfCte.Imp}
     * 
     * @return the created {@link Imp}
     */
    public TCTeOS.InfCte.Imp createTCTeOSInfCteImp() {
        return new TCTeOS.InfCte.Imp();
    }

    /**
     * Create an instance of {@link InfCte.VPrest}
     * 
     * @return the created {@link TCTeOS.InfCte.VPrest}
     */
    public TCTeOS.InfCte.VPrest createTCTeOSInfCteVPrest() {
        return new TCTeOS.InfCte.VPrest();
    }

    /**
     * Create an instance of {@link InfCte.Compl}
     * 
     * @return the created {@link Compl}
     */
    public TCTeOS.InfCte.Compl createTCTeOSInfCteCompl() {
        return new TCTeOS.InfCte.Compl();
    }

    /**
     * Create an instance of {@link InfCte.Ide}
     * 
     * @return the created {@link Ide}
     */
    public TCTeOS.InfCte.Ide createTCTeOSInfCteIde() {
        return new TCTeOS.InfCte.Ide();
    }

    /**
     * Create an instance of {@link TRetEnviCTe}
     * 
     * @return the created {@link TRetEnviCTe}
     */
    public TRetEnviCTe createTRetEnviCTe() {
        return new TRetEnviCTe();
    }

    /**
     * Create an instance of {@link TCTe}
     * 
     * @return the created {@link TCTe}
     */
    public TCTe createTCTe() {
        // This is the root type bound to the "CTe" element. To marshal it as a document root, wrap
        // the instance with createCTe unless the class carries its own root annotation.
        return new TCTe();
    }

    /**
     * Create an instance of {@link TCTe.InfCte}
     * 
     * @return the created {@link InfCte}
     */
    public TCTe.InfCte createTCTeInfCte() {
        // This is TCTe's InfCte, the counterpart of createTCTeOSInfCte. The javadoc link text is
        // unqualified, but the return type decides which class is meant.
        return new TCTe.InfCte();
    }

    /**
     * Create an instance of {@link InfCTeNorm}
     * 
     * @return the created {@link InfCTeNorm}
     */
    public TCTe.InfCte.InfCTeNorm createTCTeInfCteInfCTeNorm() {
        return new TCTe.InfCte.InfCTeNorm();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfServVinc}
     * 
     * @return the created {@link InfServVinc}
     */
    public TCTe.InfCte.InfCTeNorm.InfServVinc createTCTeInfCteInfCTeNormInfServVinc() {
        return new TCTe.InfCte.InfCTeNorm.InfServVinc();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfCteSub}
     * 
     * @return the created {@link InfCteSub}
     */
    public TCTe.InfCte.InfCTeNorm.InfCteSub createTCTeInfCteInfCTeNormInfCteSub() {
        return new TCTe.InfCte.InfCTeNorm.InfCteSub();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfCteSub.TomaICMS}
     * 
     * @return the created {@link TomaICMS}
     */
    public TCTe.InfCte.InfCTeNorm.InfCteSub.TomaICMS createTCTeInfCteInfCTeNormInfCteSubTomaICMS() {
        return new TCTe.InfCte.InfCTeNorm.InfCteSub.TomaICMS();
    }

    /**
     * Create an instance of {@link InfCTeNorm.Cobr}
     * 
     * @return the created {@link Cobr}
     */
    public TCTe.InfCte.InfCTeNorm.Cobr createTCTeInfCteInfCTeNormCobr() {
        return new TCTe.InfCte.InfCTeNorm.Cobr();
    }

    /**
     * Create an instance of {@link InfCTeNorm.DocAnt}
     * 
     * @return the created {@link TCTe.InfCte.InfCTeNorm.DocAnt}
     */
    public TCTe.InfCte.InfCTeNorm.DocAnt createTCTeInfCteInfCTeNormDocAnt() {
        // This begins a deep chain, DocAnt, EmiDocAnt, IdDocAnt, then IdDocAntPap or IdDocAntEle.
        // Each level has its own factory method, so a full tree is built outermost first and each
        // child is set on its parent.
        return new TCTe.InfCte.InfCTeNorm.DocAnt();
    }

    /**
     * Create an instance of {@link InfCTeNorm.DocAnt.EmiDocAnt}
     * 
     * @return the created {@link InfCTeNorm.DocAnt.EmiDocAnt}
     */
    public TCTe.InfCte.InfCTeNorm.DocAnt.EmiDocAnt createTCTeInfCteInfCTeNormDocAntEmiDocAnt() {
        return new TCTe.InfCte.InfCTeNorm.DocAnt.EmiDocAnt();
    }

    /**
     * Create an instance of {@link InfCTeNorm.DocAnt.EmiDocAnt.IdDocAnt}
     * 
     * @return the created {@link InfCTeNorm.DocAnt.EmiDocAnt.IdDocAnt}
     */
    public TCTe.InfCte.InfCTeNorm.DocAnt.EmiDocAnt.IdDocAnt createTCTeInfCteInfCTeNormDocAntEmiDocAntIdDocAnt() {
        return new TCTe.InfCte.InfCTeNorm.DocAnt.EmiDocAnt.IdDocAnt();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfDoc}
     * 
     * @return the created {@link InfCTeNorm.InfDoc}
     */
    public TCTe.InfCte.InfCTeNorm.InfDoc createTCTeInfCteInfCTeNormInfDoc() {
        return new TCTe.InfCte.InfCTeNorm.InfDoc();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfCarga}
     * 
     * @return the created {@link InfCTeNorm.InfCarga}
     */
    public TCTe.InfCte.InfCTeNorm.InfCarga createTCTeInfCteInfCTeNormInfCarga() {
        return new TCTe.InfCte.InfCTeNorm.InfCarga();
    }

    /**
     * Create an instance of {@link InfCte.Imp}
     * 
     * @return the created {@link InfCte.Imp}
     */
    public TCTe.InfCte.Imp createTCTeInfCteImp() {
        return new TCTe.InfCte.Imp();
    }

    /**
     * Create an instance of {@link InfCte.VPrest}
     * 
     * @return the created {@link TCTe.InfCte.VPrest}
     */
    public TCTe.InfCte.VPrest createTCTeInfCteVPrest() {
        return new TCTe.InfCte.VPrest();
    }

    /**
     * Create an instance of {@link InfCte.Compl}
     * 
     * @return the created {@link InfCte.Compl}
     */
    public TCTe.InfCte.Compl createTCTeInfCteCompl() {
        return new TCTe.InfCte.Compl();
    }
    
    /**
     * Create an instance of {@link InfCte.Compl.Entrega}
     * 
     * @return the created {@link InfCte.Compl.Entrega}
     */
    public TCTe.InfCte.Compl.Entrega createTCTeInfCteComplEntrega() {
        return new TCTe.InfCte.Compl.Entrega();
    }
    
    /**
     * Create an instance of {@link InfCte.Compl.Fluxo}
     * 
     * @return the created {@link InfCte.Compl.Fluxo}
     */
    public TCTe.InfCte.Compl.Fluxo createTCTeInfCteComplFluxo() {
        return new TCTe.InfCte.Compl.Fluxo();
    }

    /**
     * Create an instance of {@link InfCte.Ide}
     * 
     * @return the created {@link InfCte.Ide}
     */
    public TCTe.InfCte.Ide createTCTeInfCteIde() {
        return new TCTe.InfCte.Ide();
    }

    /**
     * Create an instance of {@link TRespTec}
     * 
     * @return the created {@link TRespTec}
     */
    public TRespTec createTRespTec() {
        return new TRespTec();
    }

    /**
     * Create an instance of {@link TEndernac}
     * 
     * @return the created {@link TEndernac}
     */
    public TEndernac createTEndernac() {
        return new TEndernac();
    }

    /**
     * Create an instance of {@link TEndereco}
     * 
     * @return the created {@link TEndereco}
     */
    public TEndereco createTEndereco() {
        return new TEndereco();
    }

    /**
     * Create an instance of {@link TLocal}
     * 
     * @return the created {@link TLocal}
     */
    public TLocal createTLocal() {
        return new TLocal();
    }

    /**
     * Create an instance of {@link TEnviCTe}
     * 
     * @return the created {@link TEnviCTe}
     */
    public TEnviCTe createTEnviCTe() {
        return new TEnviCTe();
    }

    /**
     * Create an instance of {@link TEndeEmi}
     * 
     * @return the created {@link TEndeEmi}
     */
    public TEndeEmi createTEndeEmi() {
        return new TEndeEmi();
    }

    /**
     * Create an instance of {@link TRetCTeOS}
     * 
     * @return the created {@link TRetCTeOS}
     */
    public TRetCTeOS createTRetCTeOS() {
        return new TRetCTeOS();
    }

    /**
     * Create an instance of {@link TRetCTe}
     * 
     * @return the created {@link TRetCTe}
     */
    public TRetCTe createTRetCTe() {
        return new TRetCTe();
    }

    /**
     * Create an instance of {@link TEndOrg}
     * 
     * @return the created {@link TEndOrg}
     */
    public TEndOrg createTEndOrg() {
        return new TEndOrg();
    }

    /**
     * Create an instance of {@link TEndReEnt}
     * 
     * @return the created {@link TEndReEnt}
     */
    public TEndReEnt createTEndReEnt() {
        return new TEndReEnt();
    }

    /**
     * Create an instance of {@link TImp.ICMS00}
     * 
     * @return the created {@link TImp.ICMS00}
     */
    public TImp.ICMS00 createTImpICMS00() {
        // The TImp.ICMS* classes and their TImpOS counterparts further down are separate nested
        // types with the same simple names. Use the factory that matches the enclosing tax type
        // being filled.
        return new TImp.ICMS00();
    }

    /**
     * Create an instance of {@link TImp.ICMS20}
     * 
     * @return the created {@link TImp.ICMS20}
     */
    public TImp.ICMS20 createTImpICMS20() {
        return new TImp.ICMS20();
    }

    /**
     * Create an instance of {@link TImp.ICMS45}
     * 
     * @return the created {@link TImp.ICMS45}
     */
    public TImp.ICMS45 createTImpICMS45() {
        return new TImp.ICMS45();
    }

    /**
     * Create an instance of {@link TImp.ICMS60}
     * 
     * @return the created {@link TImp.ICMS60}
     */
    public TImp.ICMS60 createTImpICMS60() {
        return new TImp.ICMS60();
    }

    /**
     * Create an instance of {@link TImp.ICMS90}
     * 
     * @return the created {@link TImp.ICMS90}
     */
    public TImp.ICMS90 createTImpICMS90() {
        return new TImp.ICMS90();
    }

    /**
     * Create an instance of {@link TImp.ICMSOutraUF}
     * 
     * @return the created {@link TImp.ICMSOutraUF}
     */
    public TImp.ICMSOutraUF createTImpICMSOutraUF() {
        return new TImp.ICMSOutraUF();
    }

    /**
     * Create an instance of {@link TImp.ICMSSN}
     * 
     * @return the created {@link TImp.ICMSSN}
     */
    public TImp.ICMSSN createTImpICMSSN() {
        return new TImp.ICMSSN();
    }

    /**
     * Create an instance of {@link TProtCTe.InfProt}
     * 
     * @return the created {@link TProtCTe.InfProt}
     */
    public TProtCTe.InfProt createTProtCTeInfProt() {
        return new TProtCTe.InfProt();
    }

    /**
     * Create an instance of {@link TProtCTe.InfFisco}
     * 
     * @return the created {@link TProtCTe.InfFisco}
     */
    public TProtCTe.InfFisco createTProtCTeInfFisco() {
        return new TProtCTe.InfFisco();
    }

    /**
     * Create an instance of {@link TUnidadeTransp.LacUnidTransp}
     * 
     * @return the created {@link TUnidadeTransp.LacUnidTransp}
     */
    public TUnidadeTransp.LacUnidTransp createTUnidadeTranspLacUnidTransp() {
        return new TUnidadeTransp.LacUnidTransp();
    }

    /**
     * Create an instance of {@link TImpOS.ICMS00}
     * 
     * @return the created {@link TImpOS.ICMS00}
     */
    public TImpOS.ICMS00 createTImpOSICMS00() {
        // These belong to TImpOS, not TImp. They have the same simple names, but their types are
        // not interchangeable.
        return new TImpOS.ICMS00();
    }

    /**
     * Create an instance of {@link TImpOS.ICMS20}
     * 
     * @return the created {@link TImpOS.ICMS20}
     */
    public TImpOS.ICMS20 createTImpOSICMS20() {
        return new TImpOS.ICMS20();
    }

    /**
     * Create an instance of {@link TImpOS.ICMS45}
     * 
     * @return the created {@link TImpOS.ICMS45}
     */
    public TImpOS.ICMS45 createTImpOSICMS45() {
        return new TImpOS.ICMS45();
    }

    /**
     * Create an instance of {@link TImpOS.ICMS90}
     * 
     * @return the created {@link TImpOS.ICMS90}
     */
    public TImpOS.ICMS90 createTImpOSICMS90() {
        return new TImpOS.ICMS90();
    }

    /**
     * Create an instance of {@link TImpOS.ICMSOutraUF}
     * 
     * @return the created {@link TImpOS.ICMSOutraUF}
     */
    public TImpOS.ICMSOutraUF createTImpOSICMSOutraUF() {
        return new TImpOS.ICMSOutraUF();
    }

    /**
     * Create an instance of {@link TImpOS.ICMSSN}
     * 
     * @return the created {@link TImpOS.ICMSSN}
     */
    public TImpOS.ICMSSN createTImpOSICMSSN() {
        return new TImpOS.ICMSSN();
    }

    /**
     * Create an instance of {@link TUnidCarga.LacUnidCarga}
     * 
     * @return the created {@link TUnidCarga.LacUnidCarga}
     */
    public TUnidCarga.LacUnidCarga createTUnidCargaLacUnidCarga() {
        return new TUnidCarga.LacUnidCarga();
    }

    /**
     * Create an instance of {@link TProtCTeOS.InfProt}
     * 
     * @return the created {@link TProtCTeOS.InfProt}
     */
    public TProtCTeOS.InfProt createTProtCTeOSInfProt() {
        return new TProtCTeOS.InfProt();
    }

    /**
     * Create an instance of {@link TProtCTeOS.InfFisco}
     * 
     * @return the created {@link TProtCTeOS.InfFisco}
     */
    public TProtCTeOS.InfFisco createTProtCTeOSInfFisco() {
        return new TProtCTeOS.InfFisco();
    }

    /**
     * Create an instance of {@link TCTeOS.InfCTeSupl}
     * 
     * @return the created {@link TCTeOS.InfCTeSupl}
     */
    public TCTeOS.InfCTeSupl createTCTeOSInfCTeSupl() {
        return new TCTeOS.InfCTeSupl();
    }

    /**
     * Create an instance of {@link InfCte.Emit}
     * 
     * @return the created {@link InfCte.Emit}
     */
    public TCTeOS.InfCte.Emit createTCTeOSInfCteEmit() {
        return new TCTeOS.InfCte.Emit();
    }

    /**
     * Create an instance of {@link InfCte.Toma}
     * 
     * @return the created {@link InfCte.Toma}
     */
    public TCTeOS.InfCte.Toma createTCTeOSInfCteToma() {
        return new TCTeOS.InfCte.Toma();
    }

    /**
     * Create an instance of {@link InfCte.InfCteComp}
     * 
     * @return the created {@link InfCte.InfCteComp}
     */
    public TCTeOS.InfCte.InfCteComp createTCTeOSInfCteInfCteComp() {
        return new TCTeOS.InfCte.InfCteComp();
    }

    /**
     * Create an instance of {@link InfCteAnu}
     * 
     * @return the created {@link InfCteAnu}
     */
    public TCTeOS.InfCte.InfCteAnu createTCTeOSInfCteInfCteAnu() {
        return new TCTeOS.InfCte.InfCteAnu();
    }

    /**
     * Create an instance of {@link AutXML}
     * 
     * @return the created {@link AutXML}
     */
    public TCTeOS.InfCte.AutXML createTCTeOSInfCteAutXML() {
        return new TCTeOS.InfCte.AutXML();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfDocRef}
     * 
     * @return the created {@link InfCTeNorm.InfDocRef}
     */
    public TCTeOS.InfCte.InfCTeNorm.InfDocRef createTCTeOSInfCteInfCTeNormInfDocRef() {
        return new TCTeOS.InfCte.InfCTeNorm.InfDocRef();
    }

    /**
     * Create an instance of {@link InfCTeNorm.Seg}
     * 
     * @return the created {@link InfCTeNorm.Seg}
     */
    public TCTeOS.InfCte.InfCTeNorm.Seg createTCTeOSInfCteInfCTeNormSeg() {
        return new TCTeOS.InfCte.InfCTeNorm.Seg();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfModal}
     * 
     * @return the created {@link InfCTeNorm.InfModal}
     */
    public TCTeOS.InfCte.InfCTeNorm.InfModal createTCTeOSInfCteInfCTeNormInfModal() {
        return new TCTeOS.InfCte.InfCTeNorm.InfModal();
    }

    /**
     * Create an instance of {@link InfCTeNorm.Cobr.Fat}
     * 
     * @return the created {@link InfCTeNorm.Cobr.Fat}
     */
    public TCTeOS.InfCte.InfCTeNorm.Cobr.Fat createTCTeOSInfCteInfCTeNormCobrFat() {
        return new TCTeOS.InfCte.InfCTeNorm.Cobr.Fat();
    }

    /**
     * Create an instance of {@link InfCTeNorm.Cobr.Dup}
     * 
     * @return the created {@link InfCTeNorm.Cobr.Dup}
     */
    public TCTeOS.InfCte.InfCTeNorm.Cobr.Dup createTCTeOSInfCteInfCTeNormCobrDup() {
        return new TCTeOS.InfCte.InfCTeNorm.Cobr.Dup();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfCteSub.TomaICMS.RefNF}
     * 
     * @return the created {@link InfCTeNorm.InfCteSub.TomaICMS.RefNF}
     */
    public TCTeOS.InfCte.InfCTeNorm.InfCteSub.TomaICMS.RefNF createTCTeOSInfCteInfCTeNormInfCteSubTomaICMSRefNF() {
        return new TCTeOS.InfCte.InfCTeNorm.InfCteSub.TomaICMS.RefNF();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfServico.InfQ}
     * 
     * @return the created {@link InfCTeNorm.InfServico.InfQ}
     */
    public TCTeOS.InfCte.InfCTeNorm.InfServico.InfQ createTCTeOSInfCteInfCTeNormInfServicoInfQ() {
        return new TCTeOS.InfCte.InfCTeNorm.InfServico.InfQ();
    }

    /**
     * Create an instance of {@link InfCte.Imp.ICMSUFFim}
     * 
     * @return the created {@link InfCte.Imp.ICMSUFFim}
     */
    public TCTeOS.InfCte.Imp.ICMSUFFim createTCTeOSInfCteImpICMSUFFim() {
        return new TCTeOS.InfCte.Imp.ICMSUFFim();
    }

    /**
     * Create an instance of {@link InfCte.Imp.InfTribFed}
     * 
     * @return the created {@link InfCte.Imp.InfTribFed}
     */
    public TCTeOS.InfCte.Imp.InfTribFed createTCTeOSInfCteImpInfTribFed() {
        return new TCTeOS.InfCte.Imp.InfTribFed();
    }

    /**
     * Create an instance of {@link InfCte.VPrest.Comp}
     * 
     * @return the created {@link InfCte.VPrest.Comp}
     */
    public TCTeOS.InfCte.VPrest.Comp createTCTeOSInfCteVPrestComp() {
        return new TCTeOS.InfCte.VPrest.Comp();
    }

    /**
     * Create an instance of {@link InfCte.Compl.ObsCont}
     * 
     * @return the created {@link InfCte.Compl.ObsCont}
     */
    public TCTeOS.InfCte.Compl.ObsCont createTCTeOSInfCteComplObsCont() {
        return new TCTeOS.InfCte.Compl.ObsCont();
    }

    /**
     * Create an instance of {@link InfCte.Compl.ObsFisco}
     * 
     * @return the created {@link InfCte.Compl.ObsFisco}
     */
    public TCTeOS.InfCte.Compl.ObsFisco createTCTeOSInfCteComplObsFisco() {
        return new TCTeOS.InfCte.Compl.ObsFisco();
    }

    /**
     * Create an instance of {@link InfCte.Ide.InfPercurso}
     * 
     * @return the created {@link InfCte.Ide.InfPercurso}
     */
    public TCTeOS.InfCte.Ide.InfPercurso createTCTeOSInfCteIdeInfPercurso() {
        return new TCTeOS.InfCte.Ide.InfPercurso();
    }

    /**
     * Create an instance of {@link TRetEnviCTe.InfRec}
     * 
     * @return the created {@link TRetEnviCTe.InfRec}
     */
    public TRetEnviCTe.InfRec createTRetEnviCTeInfRec() {
        return new TRetEnviCTe.InfRec();
    }

    /**
     * Create an instance of {@link TCTe.InfCTeSupl}
     * 
     * @return the created {@link TCTe.InfCTeSupl}
     */
    public TCTe.InfCTeSupl createTCTeInfCTeSupl() {
        return new TCTe.InfCTeSupl();
    }

    /**
     * Create an instance of {@link InfCte.Emit}
     * 
     * @return the created {@link InfCte.Emit}
     */
    public TCTe.InfCte.Emit createTCTeInfCteEmit() {
        return new TCTe.InfCte.Emit();
    }

    /**
     * Create an instance of {@link InfCte.Rem}
     * 
     * @return the created {@link InfCte.Rem}
     */
    public TCTe.InfCte.Rem createTCTeInfCteRem() {
        return new TCTe.InfCte.Rem();
    }

    /**
     * Create an instance of {@link InfCte.Exped}
     * 
     * @return the created {@link InfCte.Exped}
     */
    public TCTe.InfCte.Exped createTCTeInfCteExped() {
        return new TCTe.InfCte.Exped();
    }

    /**
     * Create an instance of {@link InfCte.Receb}
     * 
     * @return the created {@link InfCte.Receb}
     */
    public TCTe.InfCte.Receb createTCTeInfCteReceb() {
        return new TCTe.InfCte.Receb();
    }

    /**
     * Create an instance of {@link InfCte.Dest}
     * 
     * @return the created {@link InfCte.Dest}
     */
    public TCTe.InfCte.Dest createTCTeInfCteDest() {
        return new TCTe.InfCte.Dest();
    }

    /**
     * Create an instance of {@link TCTe.InfCte.InfCteComp}
     * 
     * @return the created {@link TCTe.InfCte.InfCteComp}
     */
    public TCTe.InfCte.InfCteComp createTCTeInfCteInfCteComp() {
        return new TCTe.InfCte.InfCteComp();
    }

    /**
     * Create an instance of {@link InfCteAnu}
     * 
     * @return the created {@link InfCteAnu}
     */
    public TCTe.InfCte.InfCteAnu createTCTeInfCteInfCteAnu() {
        return new TCTe.InfCte.InfCteAnu();
    }

    /**
     * Create an instance of {@link AutXML}
     * 
     * @return the created {@link AutXML}
     */
    public TCTe.InfCte.AutXML createTCTeInfCteAutXML() {
        return new TCTe.InfCte.AutXML();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfModal}
     * 
     * @return the created {@link InfCTeNorm.InfModal}
     */
    public TCTe.InfCte.InfCTeNorm.InfModal createTCTeInfCteInfCTeNormInfModal() {
        return new TCTe.InfCte.InfCTeNorm.InfModal();
    }

    /**
     * Create an instance of {@link InfCTeNorm.VeicNovos}
     * 
     * @return the created {@link InfCTeNorm.VeicNovos}
     */
    public TCTe.InfCte.InfCTeNorm.VeicNovos createTCTeInfCteInfCTeNormVeicNovos() {
        return new TCTe.InfCte.InfCTeNorm.VeicNovos();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfGlobalizado}
     * 
     * @return the created {@link InfCTeNorm.InfGlobalizado}
     */
    public TCTe.InfCte.InfCTeNorm.InfGlobalizado createTCTeInfCteInfCTeNormInfGlobalizado() {
        return new TCTe.InfCte.InfCTeNorm.InfGlobalizado();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfServVinc.InfCTeMultimodal}
     * 
     * @return the created {@link InfCTeNorm.InfServVinc.InfCTeMultimodal}
     */
    public TCTe.InfCte.InfCTeNorm.InfServVinc.InfCTeMultimodal createTCTeInfCteInfCTeNormInfServVincInfCTeMultimodal() {
        return new TCTe.InfCte.InfCTeNorm.InfServVinc.InfCTeMultimodal();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfCteSub.TomaICMS.RefNF}
     * 
     * @return the created {@link InfCTeNorm.InfCteSub.TomaICMS.RefNF}
     */
    public TCTe.InfCte.InfCTeNorm.InfCteSub.TomaICMS.RefNF createTCTeInfCteInfCTeNormInfCteSubTomaICMSRefNF() {
        return new TCTe.InfCte.InfCTeNorm.InfCteSub.TomaICMS.RefNF();
    }

    /**
     * Create an instance of {@link InfCTeNorm.Cobr.Fat}
     * 
     * @return the created {@link InfCTeNorm.Cobr.Fat}
     */
    public TCTe.InfCte.InfCTeNorm.Cobr.Fat createTCTeInfCteInfCTeNormCobrFat() {
        return new TCTe.InfCte.InfCTeNorm.Cobr.Fat();
    }

    /**
     * Create an instance of {@link InfCTeNorm.Cobr.Dup}
     * 
     * @return the created {@link InfCTeNorm.Cobr.Dup}
     */
    public TCTe.InfCte.InfCTeNorm.Cobr.Dup createTCTeInfCteInfCTeNormCobrDup() {
        return new TCTe.InfCte.InfCTeNorm.Cobr.Dup();
    }

    /**
     * Create an instance of {@link InfCTeNorm.DocAnt.EmiDocAnt.IdDocAnt.IdDocAntPap}
     * 
     * @return the created {@link InfCTeNorm.DocAnt.EmiDocAnt.IdDocAnt.IdDocAntPap}
     */
    public TCTe.InfCte.InfCTeNorm.DocAnt.EmiDocAnt.IdDocAnt.IdDocAntPap createTCTeInfCteInfCTeNormDocAntEmiDocAntIdDocAntIdDocAntPap() {
        // IdDocAntPap and IdDocAntEle are two sibling nested types under IdDocAnt, each with its
        // own factory.
        return new TCTe.InfCte.InfCTeNorm.DocAnt.EmiDocAnt.IdDocAnt.IdDocAntPap();
    }

    /**
     * Create an instance of {@link InfCTeNorm.DocAnt.EmiDocAnt.IdDocAnt.IdDocAntEle}
     * 
     * @return the created {@link InfCTeNorm.DocAnt.EmiDocAnt.IdDocAnt.IdDocAntEle}
     */
    public TCTe.InfCte.InfCTeNorm.DocAnt.EmiDocAnt.IdDocAnt.IdDocAntEle createTCTeInfCteInfCTeNormDocAntEmiDocAntIdDocAntIdDocAntEle() {
        return new TCTe.InfCte.InfCTeNorm.DocAnt.EmiDocAnt.IdDocAnt.IdDocAntEle();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfDoc.InfNF}
     * 
     * @return the created {@link InfCTeNorm.InfDoc.InfNF}
     */
    public TCTe.InfCte.InfCTeNorm.InfDoc.InfNF createTCTeInfCteInfCTeNormInfDocInfNF() {
        return new TCTe.InfCte.InfCTeNorm.InfDoc.InfNF();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfDoc.InfNFe}
     * 
     * @return the created {@link InfCTeNorm.InfDoc.InfNFe}
     */
    public TCTe.InfCte.InfCTeNorm.InfDoc.InfNFe createTCTeInfCteInfCTeNormInfDocInfNFe() {
        return new TCTe.InfCte.InfCTeNorm.InfDoc.InfNFe();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfDoc.InfOutros}
     * 
     * @return the created {@link InfCTeNorm.InfDoc.InfOutros}
     */
    public TCTe.InfCte.InfCTeNorm.InfDoc.InfOutros createTCTeInfCteInfCTeNormInfDocInfOutros() {
        return new TCTe.InfCte.InfCTeNorm.InfDoc.InfOutros();
    }

    /**
     * Create an instance of {@link InfCTeNorm.InfCarga.InfQ}
     * 
     * @return the created {@link InfCTeNorm.InfCarga.InfQ}
     */
    public TCTe.InfCte.InfCTeNorm.InfCarga.InfQ createTCTeInfCteInfCTeNormInfCargaInfQ() {
        return new TCTe.InfCte.InfCTeNorm.InfCarga.InfQ();
    }

    /**
     * Create an instance of {@link InfCte.Imp.ICMSUFFim}
     * 
     * @return the created {@link InfCte.Imp.ICMSUFFim}
     */
    public TCTe.InfCte.Imp.ICMSUFFim createTCTeInfCteImpICMSUFFim() {
        return new TCTe.InfCte.Imp.ICMSUFFim();
    }

    /**
     * Create an instance of {@link InfCte.VPrest.Comp}
     * 
     * @return the created {@link InfCte.VPrest.Comp}
     */
    public TCTe.InfCte.VPrest.Comp createTCTeInfCteVPrestComp() {
        return new TCTe.InfCte.VPrest.Comp();
    }

    /**
     * Create an instance of {@link InfCte.Compl.ObsCont}
     * 
     * @return the created {@link InfCte.Compl.ObsCont}
     */
    public TCTe.InfCte.Compl.ObsCont createTCTeInfCteComplObsCont() {
        return new TCTe.InfCte.Compl.ObsCont();
    }

    /**
     * Create an instance of {@link InfCte.Compl.ObsFisco}
     * 
     * @return the created {@link InfCte.Compl.ObsFisco}
     */
    public TCTe.InfCte.Compl.ObsFisco createTCTeInfCteComplObsFisco() {
        return new TCTe.InfCte.Compl.ObsFisco();
    }

    /**
     * Create an instance of {@link InfCte.Compl.Entrega.SemData}
     * 
     * @return the created {@link InfCte.Compl.Entrega.SemData}
     */
    public TCTe.InfCte.Compl.Entrega.SemData createTCTeInfCteComplEntregaSemData() {
        // Entrega has several nested types with their own factories: SemData, ComData, NoPeriodo,
        // SemHora, ComHora and NoInter. Each is created empty here, and the caller sets the chosen
        // one on Entrega.
        return new TCTe.InfCte.Compl.Entrega.SemData();
    }

    /**
     * Create an instance of {@link InfCte.Compl.Entrega.ComData}
     * 
     * @return the created {@link InfCte.Compl.Entrega.ComData}
     */
    public TCTe.InfCte.Compl.Entrega.ComData createTCTeInfCteComplEntregaComData() {
        return new TCTe.InfCte.Compl.Entrega.ComData();
    }

    /**
     * Create an instance of {@link InfCte.Compl.Entrega.NoPeriodo}
     * 
     * @return the created {@link InfCte.Compl.Entrega.NoPeriodo}
     */
    public TCTe.InfCte.Compl.Entrega.NoPeriodo createTCTeInfCteComplEntregaNoPeriodo() {
        return new TCTe.InfCte.Compl.Entrega.NoPeriodo();
    }

    /**
     * Create an instance of {@link InfCte.Compl.Entrega.SemHora}
     * 
     * @return the created {@link InfCte.Compl.Entrega.SemHora}
     */
    public TCTe.InfCte.Compl.Entrega.SemHora createTCTeInfCteComplEntregaSemHora() {
        return new TCTe.InfCte.Compl.Entrega.SemHora();
    }

    /**
     * Create an instance of {@link InfCte.Compl.Entrega.ComHora}
     * 
     * @return the created {@link InfCte.Compl.Entrega.ComHora}
     */
    public TCTe.InfCte.Compl.Entrega.ComHora createTCTeInfCteComplEntregaComHora() {
        return new TCTe.InfCte.Compl.Entrega.ComHora();
    }

    /**
     * Create an instance of {@link InfCte.Compl.Entrega.NoInter}
     * 
     * @return the created {@link InfCte.Compl.Entrega.NoInter}
     */
    public TCTe.InfCte.Compl.Entrega.NoInter createTCTeInfCteComplEntregaNoInter() {
        return new TCTe.InfCte.Compl.Entrega.NoInter();
    }

    /**
     * Create an instance of {@link InfCte.Compl.Fluxo.Pass}
     * 
     * @return the created {@link InfCte.Compl.Fluxo.Pass}
     */
    public TCTe.InfCte.Compl.Fluxo.Pass createTCTeInfCteComplFluxoPass() {
        return new TCTe.InfCte.Compl.Fluxo.Pass();
    }

    /**
     * Create an instance of {@link InfCte.Ide.Toma3}
     * 
     * @return the created {@link InfCte.Ide.Toma3}
     */
    public TCTe.InfCte.Ide.Toma3 createTCTeInfCteIdeToma3() {
        // Toma3 and Toma4 are separate nested types under TCTe.InfCte.Ide, each created empty.
        return new TCTe.InfCte.Ide.Toma3();
    }

    /**
     * Create an instance of {@link InfCte.Ide.Toma4}
     * 
     * @return the created {@link InfCte.Ide.Toma4}
     */
    public TCTe.InfCte.Ide.Toma4 createTCTeInfCteIdeToma4() {
        return new TCTe.InfCte.Ide.Toma4();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TCTe }{@code >}}
     * 
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link TCTe }{@code >}}
     */
    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/cte", name = "CTe")
    public JAXBElement<TCTe> createCTe(TCTe value) {
        // This wraps a value as the global "CTe" element. Passing null as the scope argument makes
        // JAXBElement record GlobalScope, which marks this as a top-level element declaration
        // rather than a local one. If value is null, the returned JAXBElement reports itself as
        // nil.
        return new JAXBElement<TCTe>(_CTe_QNAME, TCTe.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TEnviCTe }{@code >}}
     * 
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link TEnviCTe }{@code >}}
     */
    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/cte", name = "enviCTe")
    public JAXBElement<TEnviCTe> createEnviCTe(TEnviCTe value) {
        // This wraps a TEnviCTe as the global "enviCTe" element. The declared type passed here,
        // TEnviCTe.class, must match the generic type, or the type information given to JAXB for
        // marshalling would be inconsistent.
        return new JAXBElement<TEnviCTe>(_EnviCTe_QNAME, TEnviCTe.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TConsReciCTe }{@code >}}
     * 
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link TConsReciCTe }{@code >}}
     */
    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/cte", name = "consReciCTe")
    public JAXBElement<TConsReciCTe> createConsReciCTe(TConsReciCTe value) {
        // This wraps a TConsReciCTe as the global "consReciCTe" element. The null third argument
        // means global scope, the same as for the other root wrappers.
        return new JAXBElement<TConsReciCTe>(_ConsReciCTe_QNAME, TConsReciCTe.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Rodo }{@code >}}
     * 
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link Rodo }{@code >}}
     */
    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/cte", name = "rodo")
    public JAXBElement<Rodo> createRodo(Rodo value) {
        // This wraps a Rodo as the global "rodo" element. This class has no create method for Rodo
        // itself, so Rodo instances are constructed directly.
        return new JAXBElement<Rodo>(_Rodo_QNAME, Rodo.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TInutCTe }{@code >}}
     * 
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link TInutCTe }{@code >}}
     */
    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/cte", name = "inutCTe")
    public JAXBElement<TInutCTe> createInutCTe(TInutCTe value) {
        // This wraps a TInutCTe as the global "inutCTe" element. This class has no create method
        // for TInutCTe, so the value is constructed by the caller.
        return new JAXBElement<TInutCTe>(_InutCTe_QNAME, TInutCTe.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TEvento }{@code >}}
     * 
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link TEvento }{@code >}}
     */
    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/cte", name = "eventoCTe")
    public JAXBElement<TEvento> createEventoCTe(TEvento value) {
        // The element is named "eventoCTe" while the value type is TEvento. The QName, not the
        // class, decides the tag written on marshalling.
        return new JAXBElement<TEvento>(_EventoCTe_QNAME, TEvento.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EvCCeCTe }{@code >}}
     * 
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link EvCCeCTe }{@code >}}
     */
    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/cte", name = "evCCeCTe")
    public JAXBElement<EvCCeCTe> createEvCCeCTe(EvCCeCTe value) {
        // This wraps an EvCCeCTe as the global "evCCeCTe" element. The null value and null scope
        // rules are the same as for the other wrappers.
        return new JAXBElement<EvCCeCTe>(_EvCCeCTe_QNAME, EvCCeCTe.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TRetEnviCTe }{@code >}}
     * 
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link TRetEnviCTe }{@code >}}
     */
    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/cte", name = "retEnviCte")
    public JAXBElement<TRetEnviCTe> createRetEnviCte(TRetEnviCTe value) {
        return new JAXBElement<TRetEnviCTe>(_RetEnviCte_QNAME, TRetEnviCTe.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TRetConsReciCTe }{@code >}}
     * 
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link TRetConsReciCTe }{@code >}}
     */
    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/cte", name = "retConsReciCTe")
    public JAXBElement<TRetConsReciCTe> createRetConsReciCTe(TRetConsReciCTe value) {
        return new JAXBElement<TRetConsReciCTe>(_RetConsReciCTe_QNAME, TRetConsReciCTe.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TRetInutCTe }{@code >}}
     * 
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link TRetInutCTe }{@code >}}
     */
    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/cte", name = "retInutCTe")
    public JAXBElement<TRetInutCTe> createRetInutCTe(TRetInutCTe value) {
        return new JAXBElement<TRetInutCTe>(_RetInutCTe_QNAME, TRetInutCTe.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TRetEvento }{@code >}}
     * 
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link TRetEvento }{@code >}}
     */
    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/cte", name = "retEventoCTe")
    public JAXBElement<TRetEvento> createRetEventoCTe(TRetEvento value) {
        return new JAXBElement<TRetEvento>(_RetEventoCTe_QNAME, TRetEvento.class, null, value);
    }

}
