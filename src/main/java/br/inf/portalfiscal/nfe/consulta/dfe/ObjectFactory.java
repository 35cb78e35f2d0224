package br.inf.portalfiscal.nfe.consulta.dfe;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the br.inf.portalfiscal.nfe.consulta.dfe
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
     * schema derived classes for package: br.inf.portalfiscal.nfe.consulta.dfe
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link RetDistDFeInt }
     *
     */
    public RetDistDFeInt createRetDistDFeInt() {
        // Every method returns a new, empty object; the factory holds no state, so one instance
        // can serve any caller.
        return new RetDistDFeInt();
    }

    /**
     * Create an instance of {@link DistDFeInt }
     *
     */
    public DistDFeInt createDistDFeInt() {
        return new DistDFeInt();
    }

    /**
     * Create an instance of {@link RetDistDFeInt.LoteDistDFeInt }
     *
     */
    public RetDistDFeInt.LoteDistDFeInt createRetDistDFeIntLoteDistDFeInt() {
        // LoteDistDFeInt is a static nested class of RetDistDFeInt, so it is built without an
        // enclosing instance.
        return new RetDistDFeInt.LoteDistDFeInt();
    }

    /**
     * Create an instance of {@link ResNFe }
     *
     */
    public ResNFe createResNFe() {
        return new ResNFe();
    }

    /**
     * Create an instance of {@link DistDFeInt.DistNSU }
     *
     */
    public DistDFeInt.DistNSU createDistDFeIntDistNSU() {
        return new DistDFeInt.DistNSU();
    }

    /**
     * Create an instance of {@link DistDFeInt.ConsNSU }
     *
     */
    public DistDFeInt.ConsNSU createDistDFeIntConsNSU() {
        return new DistDFeInt.ConsNSU();
    }

    /**
     * Create an instance of {@link DistDFeInt.ConsChNFe }
     *
     */
    public DistDFeInt.ConsChNFe createDistDFeIntConsChNFe() {
        return new DistDFeInt.ConsChNFe();
    }

    /**
     * Create an instance of {@link ResEvento }
     *
     */
    public ResEvento createResEvento() {
        return new ResEvento();
    }

    /**
     * Create an instance of {@link RetDistDFeInt.LoteDistDFeInt.DocZip }
     *
     */
    public RetDistDFeInt.LoteDistDFeInt.DocZip createRetDistDFeIntLoteDistDFeIntDocZip() {
        // DocZip sits two levels deep; the method name joins each enclosing class name in turn.
        return new RetDistDFeInt.LoteDistDFeInt.DocZip();
    }

}
