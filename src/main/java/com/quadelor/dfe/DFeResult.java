/*
 * Carries one submitted fiscal document, NFe, CTe or MDFe, together with what comes back for it.
 * Each constructor sets exactly one of the three document fields and leaves the other two null.
 * The setInfProt overloads copy an authority's protocol reply into the public fields; status,
 * linked events and validation events are left for callers to set directly.
 */
package com.quadelor.dfe;

import br.inf.portalfiscal.cte.TCTe;
import br.inf.portalfiscal.cte.TProtCTe;
import br.inf.portalfiscal.mdfe.TMDFe;
import br.inf.portalfiscal.mdfe.TProtMDFe;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.consulta.situacao.TProcEvento;

import com.quadelor.uteis.Uteis;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.ValidationEvent;

public class DFeResult {

    /**
     * Caller-supplied identifier of the document, fixed at construction.
     */
    public final int id;
    public final TNFe nfe;
    public final TCTe cte;
    public final TMDFe mdfe;
    public String nProt;
    public Date dhRecbto;
    public Integer cStat;
    public String xMotivo;
    public byte[] digVal;
    /**
     * Access key as reported in the protocol, not computed here.
     */
    public String chaveAcesso;
    public String tpAmb;
    public DFeStatus dfeStatus;
    public List<TProcEvento> procEventos;
    public ArrayList<ValidationEvent> validationEvents;

    public DFeResult(int id, TNFe tnfe) {
	this.id = id;
	nfe = tnfe;
	cte = null;
	mdfe = null;
    }

    public DFeResult(int id, TCTe tcte) {
	this.id = id;
	nfe = null;
	cte = tcte;
	mdfe = null;
    }

    public DFeResult(int id, TMDFe tmdfe) {
	this.id = id;
	nfe = null;
	cte = null;
	mdfe = tmdfe;
    }

    /**
     * A null protocol leaves every field unchanged. A non-numeric cStat throws
     * NumberFormatException before any field is written, and the receipt time is parsed without a
     * time-zone part.
     */
    public void setInfProt(TProtNFe.InfProt infProt) {
	if (infProt == null) {
	    return;
	}
	cStat = Integer.parseInt(infProt.getCStat());
	xMotivo = infProt.getXMotivo();
	nProt = infProt.getNProt();
	digVal = infProt.getDigVal();
	dhRecbto = Uteis.strToDate(infProt.getDhRecbto(),
		"yyyy-MM-dd'T'HH:mm:ss");
	chaveAcesso = infProt.getChNFe();
	tpAmb = infProt.getTpAmb();
    }

    public void setInfProt(TProtCTe.InfProt infProt) {
	if (infProt == null) {
	    return;
	}
	cStat = Integer.parseInt(infProt.getCStat());
	xMotivo = infProt.getXMotivo();
	nProt = infProt.getNProt();
	digVal = infProt.getDigVal();
	dhRecbto = Uteis.strToDate(infProt.getDhRecbto(),
		"yyyy-MM-dd'T'HH:mm:ss");
	chaveAcesso = infProt.getChCTe();
	tpAmb = infProt.getTpAmb();
    }

    public void setInfProt(TProtMDFe.InfProt infProt) {
	if (infProt == null) {
	    return;
	}
	cStat = Integer.parseInt(infProt.getCStat());
	xMotivo = infProt.getXMotivo();
	nProt = infProt.getNProt();
	digVal = infProt.getDigVal();
	dhRecbto = Uteis.strToDate(infProt.getDhRecbto(),
		"yyyy-MM-dd'T'HH:mm:ss");
	chaveAcesso = infProt.getChMDFe();
	tpAmb = infProt.getTpAmb();
    }
}
