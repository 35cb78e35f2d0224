/*
 * JAXB binding for the procNFe element, which pairs an invoice (NFe) with its authorization
 * protocol (protNFe). The propOrder makes JAXB marshal them in that order, and both are required.
 */
package br.inf.portalfiscal.nfe;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TProcNFe", propOrder = {
    "nFe",
    "protNFe"
})
@XmlRootElement(name = "procNFe")
public class TProcNFe {

    // The field is nFe, but the name attribute keeps the XML tag as uppercase NFe.
    @XmlElement(name = "NFe", required = true)
    protected TNFe nFe;
    @XmlElement(name = "protNFe", required = true)
    protected TProtNFe protNFe;

    public TNFe getNFe() {
        return nFe;
    }

    public void setNFe(TNFe value) {
        this.nFe = value;
    }

    public TProtNFe getProtNFe() {
        return protNFe;
    }

    public void setProtNFe(TProtNFe value) {
        this.protNFe = value;
    }

}
