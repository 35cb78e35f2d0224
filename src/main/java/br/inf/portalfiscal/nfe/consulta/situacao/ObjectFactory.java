package br.inf.portalfiscal.nfe.consulta.situacao;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the br.inf.portalfiscal.nfe.consulta.situacao
 * package.
 * <p/>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation of XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _ConsSitNFe_QNAME = new QName("http://www.portalfiscal.inf.br/nfe", "consSitNFe");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: br.inf.portalfiscal.nfe.consulta.situacao
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link TRetConsSitNFe }
     */
    public TRetConsSitNFe createTRetConsSitNFe() {
        return new TRetConsSitNFe();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TConsSitNFe }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/nfe", name = "consSitNFe")
    public JAXBElement<TConsSitNFe> createConsSitNFe(TConsSitNFe value) {
        // The null scope makes consSitNFe a global element rather than one local to a class.
        return new JAXBElement<>(_ConsSitNFe_QNAME, TConsSitNFe.class, null, value);
    }

}
