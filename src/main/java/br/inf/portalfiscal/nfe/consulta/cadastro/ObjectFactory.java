package br.inf.portalfiscal.nfe.consulta.cadastro;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the br.inf.portalfiscal.nfe.consulta.cadastro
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

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: br.inf.portalfiscal.nfe.consulta.cadastro
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link TConsCad }
     * 
     */
    public TConsCad createTConsCad() {
        // Returns an unpopulated object; callers fill it before marshalling.
        return new TConsCad();
    }

    /**
     * Create an instance of {@link TRetConsCad }
     * 
     */
    public TRetConsCad createTRetConsCad() {
        // A fresh instance on each call, so nothing is shared between responses.
        return new TRetConsCad();
    }

}
