/*
 * Carries one event for an NFe, CTe or MDFe document together with the authority's reply to it.
 * Each constructor sets exactly one of the three event fields and leaves the other two null. The
 * setInfEvento overloads copy status code, reason, protocol number, registration time and
 * environment from the matching reply type. eventoId, eventStatus and validationEvents are filled
 * in by callers.
 */
package com.quadelor.dfe;

import br.inf.portalfiscal.eventos.generico.TEvento;
import br.inf.portalfiscal.eventos.generico.TRetEvento;

import com.quadelor.uteis.Uteis;

import java.util.ArrayList;
import java.util.Date;

import javax.xml.bind.ValidationEvent;

public class EventoManager {

    /**
     * Identifier of the document the event belongs to, fixed at construction.
     */
    public final int nfId;
    public Integer eventoId;
    public Integer cStat;
    public String xMotivo;
    public Date dhRegEvento;
    public String nProt;
    public String tpAmb;
    public final TEvento eventoNFe;
    public final br.inf.portalfiscal.cte.TEvento eventoCTe;
    public final br.inf.portalfiscal.mdfe.TEvento eventoMDFe;
    public EventStatus eventStatus;
    public ArrayList<ValidationEvent> validationEvents;

    public EventoManager(int nfId, TEvento eventoNFe) {
	this.nfId = nfId;
	this.eventoNFe = eventoNFe;
	eventoCTe = null;
	eventoMDFe = null;
    }

    public EventoManager(int nfId, br.inf.portalfiscal.cte.TEvento eventoCTe) {
	this.nfId = nfId;
	eventoNFe = null;
	this.eventoCTe = eventoCTe;
	eventoMDFe = null;
    }

    public EventoManager(int nfId, br.inf.portalfiscal.mdfe.TEvento eventoMDFe) {
	this.nfId = nfId;
	eventoNFe = null;
	eventoCTe = null;
	this.eventoMDFe = eventoMDFe;
    }

    /**
     * A null reply leaves the fields unchanged; a non-numeric cStat throws NumberFormatException
     * before anything is written.
     */
    public void setInfEvento(TRetEvento.InfEvento infEvento) {
	if (infEvento == null) {
	    return;
	}
	cStat = Integer.parseInt(infEvento.getCStat());
	xMotivo = infEvento.getXMotivo();
	nProt = infEvento.getNProt();
	dhRegEvento = Uteis.strToDate(infEvento.getDhRegEvento(),
		"yyyy-MM-dd'T'HH:mm:ss");
	tpAmb = infEvento.getTpAmb();
    }

    public void setInfEvento(br.inf.portalfiscal.cte.TRetEvento.InfEvento infEvento) {
	if (infEvento == null) {
	    return;
	}
	cStat = Integer.parseInt(infEvento.getCStat());
	xMotivo = infEvento.getXMotivo();
	nProt = infEvento.getNProt();
	dhRegEvento = Uteis.strToDate(infEvento.getDhRegEvento(),
		"yyyy-MM-dd'T'HH:mm:ss");
	tpAmb = infEvento.getTpAmb();
    }

    /**
     * Requires a non-null reply: with null, the first call throws NullPointerException.
     */
    public void setInfEvento(br.inf.portalfiscal.mdfe.TRetEvento.InfEvento infEvento) {
	cStat = Integer.parseInt(infEvento.getCStat());
	xMotivo = infEvento.getXMotivo();
	nProt = infEvento.getNProt();
	dhRegEvento = Uteis.strToDate(infEvento.getDhRegEvento(),
		"yyyy-MM-dd'T'HH:mm:ss");
	tpAmb = infEvento.getTpAmb();
    }
}
