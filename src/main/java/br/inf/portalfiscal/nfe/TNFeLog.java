/*
 * JAXB binding for the NFeLog root element, which wraps one processed invoice (procNFe) and
 * carries a required versao attribute. With field access, JAXB reads and writes the fields
 * directly.
 */
package br.inf.portalfiscal.nfe;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TNFeLog", propOrder = {
    "procNFe"
})
@XmlRootElement(name = "NFeLog")
public class TNFeLog {
    
    // The empty namespace makes procNFe marshal unqualified rather than in the package's default
    // namespace.
    @XmlElement(required = true, namespace = "")
    protected TProcNFe procNFe;
    @XmlAttribute(name = "versao", required = true)
    protected String versao;
    
    public TProcNFe getProcNFe() {
        return procNFe;
    }
    
    public void setProcNFe(TProcNFe procNFe) {
        this.procNFe = procNFe;
    }
    
    public String getVersao() {
        return versao;
    }
    
    public void setVersao(String versao) {
        this.versao = versao;
    }
    
}
