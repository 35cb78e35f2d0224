/*
 * Holds one batch's state across its exchange with the authorizer: the id fixed at construction,
 * the latest reply's tpAmb, cStat, xMotivo and date, the receipt number and average time, and any
 * protocols or event replies. Each setter copies one reply type and returns false only for a null
 * reply. Fields a setter does not touch keep the value an earlier setter stored, so an nRec saved
 * from a send reply survives a later receipt query.
 */
package com.quadelor.dfe;

import br.inf.portalfiscal.cte.TProtCTe;
import br.inf.portalfiscal.cte.TRetConsReciCTe;
import br.inf.portalfiscal.cte.TRetEnviCTe;
import br.inf.portalfiscal.eventos.generico.TRetEnvEvento;
import br.inf.portalfiscal.eventos.generico.TRetEvento;
import br.inf.portalfiscal.mdfe.TProtMDFe;
import br.inf.portalfiscal.mdfe.TRetConsReciMDFe;
import br.inf.portalfiscal.mdfe.TRetEnviMDFe;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.TRetConsReciNFe;
import br.inf.portalfiscal.nfe.TRetEnviNFe;

import com.quadelor.uteis.Uteis;

import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class Lote {
	public final Integer loteId;

	public String tpAmb;
	public Integer cStat;
	public String xMotivo;
	public String nRec;
	public Date dhRecbto;
	public String tMed;
	public LoteStatus loteStatus;

	public List<TProtNFe> protNFes;
	public List<TProtCTe> protCTes;
	public TProtMDFe protMDFe;
	public List<TRetEvento> retEventos;

	public TreeMap<Integer, DFeResult> dfeResultByNFeId;
	public TreeMap<Integer, DFeResult> dfeResultByCTeId;
	public TreeMap<Integer, DFeResult> dfeResultByMDFeId;
	public TreeMap<Integer, EventoManager> eventoResultByNFId;

	public Lote(int loteId) {
		this.loteId = loteId;
	}

	/**
	 * Left-pads the id with zeros and keeps the last eight characters, so 123 becomes
	 * "00000000123" and then "00000123". An id longer than eight digits keeps only its last eight:
	 * 123456789 gives "23456789".
	 */
	public String getLoteAsString8() {
		String out = "00000000" + this.loteId;

		return out.substring(out.length() - 8);
	}

	public boolean setRetEnviNFe(TRetEnviNFe retEnvi) {
		if (retEnvi == null) {
			return false;
		}
		this.tpAmb = retEnvi.getTpAmb();
		// Integer.parseInt throws NumberFormatException for a null or non-numeric cStat, and by
		// then tpAmb has already been written.
		this.cStat = Integer.parseInt(retEnvi.getCStat());
		this.xMotivo = retEnvi.getXMotivo();
		this.dhRecbto = Uteis.strToDate(retEnvi.getDhRecbto(), "yyyy-MM-dd'T'HH:mm:ss");
		// For NFe the receipt date is read from the top level of the reply, but the receipt number
		// and tMed exist only inside infRec; without infRec the previous nRec and tMed are kept.
		if (retEnvi.getInfRec() != null) {
			this.nRec = retEnvi.getInfRec().getNRec();
			this.tMed = retEnvi.getInfRec().getTMed();
		}
		return true;
	}

	public boolean setRetConsReciNFe(TRetConsReciNFe retConsReciNFe) {
		if (retConsReciNFe == null) {
			return false;
		}
		tpAmb = retConsReciNFe.getTpAmb();
		cStat = Integer.parseInt(retConsReciNFe.getCStat());
		xMotivo = retConsReciNFe.getXMotivo();
		dhRecbto = Uteis.strToDate(retConsReciNFe.getDhRecbto(), "yyyy-MM-dd'T'HH:mm:ss");

		// A null or empty protocol list leaves any earlier protNFes in place instead of clearing
		// it.
		if (retConsReciNFe.getProtNFe() != null && !retConsReciNFe.getProtNFe().isEmpty()) {
			this.protNFes = retConsReciNFe.getProtNFe();
		}
		return true;
	}

	public boolean setRetEnvEvento(TRetEnvEvento retEnvEvento) {
		if (retEnvEvento == null) {
			return false;
		}
		// Event replies set no receipt number, tMed or date here, so those fields keep their
		// earlier values.
		this.tpAmb = retEnvEvento.getTpAmb();
		this.cStat = Integer.parseInt(retEnvEvento.getCStat());
		this.xMotivo = retEnvEvento.getXMotivo();
		if (retEnvEvento.getRetEvento() != null && !retEnvEvento.getRetEvento().isEmpty()) {
			this.retEventos = retEnvEvento.getRetEvento();
		}
		return true;
	}

	public boolean setRetEnviCTe(TRetEnviCTe retEnvi) {
		if (retEnvi == null) {
			return false;
		}
		this.tpAmb = retEnvi.getTpAmb();
		this.cStat = Integer.parseInt(retEnvi.getCStat());
		this.xMotivo = retEnvi.getXMotivo();
		// Unlike NFe, the CTe receipt date is read from inside infRec, so a reply without infRec
		// also leaves dhRecbto unchanged.
		if (retEnvi.getInfRec() != null) {
			this.nRec = retEnvi.getInfRec().getNRec();
			this.tMed = retEnvi.getInfRec().getTMed().toString();
			this.dhRecbto = Uteis.strToDate(retEnvi.getInfRec().getDhRecbto(), "yyyy-MM-dd'T'HH:mm:ss");
		}
		return true;
	}

	public boolean setRetConsReciCTe(TRetConsReciCTe retConsReciCTe) {
		if (retConsReciCTe == null) {
			return false;
		}
		// The CTe receipt-query reply sets no date, so dhRecbto keeps its earlier value.
		this.tpAmb = retConsReciCTe.getTpAmb();
		this.cStat = Integer.parseInt(retConsReciCTe.getCStat());
		this.xMotivo = retConsReciCTe.getXMotivo();

		if (retConsReciCTe.getProtCTe() != null && !retConsReciCTe.getProtCTe().isEmpty()) {
			this.protCTes = retConsReciCTe.getProtCTe();
		}
		return true;
	}

	public boolean setRetEnviMDFe(TRetEnviMDFe retEnvi) {
		if (retEnvi == null) {
			return false;
		}
		this.tpAmb = retEnvi.getTpAmb();
		this.cStat = Integer.parseInt(retEnvi.getCStat());
		this.xMotivo = retEnvi.getXMotivo();
		if (retEnvi.getInfRec() != null) {
			this.nRec = retEnvi.getInfRec().getNRec();
			this.tMed = retEnvi.getInfRec().getTMed().toString();
			// The MDFe date is converted with Uteis.toDate instead of the string parser used for
			// NFe and CTe.
			this.dhRecbto = Uteis.toDate(retEnvi.getInfRec().getDhRecbto());
		}
		return true;
	}

	public boolean setRetConsReciMDFe(TRetConsReciMDFe retConsReciMDFe) {
		if (retConsReciMDFe == null) {
			return false;
		}
		this.tpAmb = retConsReciMDFe.getTpAmb();
		this.cStat = Integer.parseInt(retConsReciMDFe.getCStat());
		this.xMotivo = retConsReciMDFe.getXMotivo();

		// An MDFe reply carries a single protocol, which is stored only when present.
		if (retConsReciMDFe.getProtMDFe() != null) {
			this.protMDFe = retConsReciMDFe.getProtMDFe();
		}
		return true;
	}

	@Override
	public String toString() {
		return "" + this.loteId;
	}

	/**
	 * Builds a one-line summary that ends in a newline and writes a fixed fallback phrase for each
	 * of status, cStat, xMotivo and nRec that is null; a null lote yields null.
	 */
	public static String getDescription(Lote lote) {
		if (lote == null) {
			return null;
		}
		String messages = "";
		messages = messages + "LOTE " + lote.loteId + ": ";
		if (lote.loteStatus != null) {
			messages = messages + " status: " + lote.loteStatus + ";";
		} else {
			messages = messages + " n\u00c3\u00a3o possui status;";
		}
		if (lote.cStat != null) {
			messages = messages + " cStat: " + lote.cStat + ";";
		} else {
			messages = messages + " n\u00c3\u00a3o possui cStat;";
		}
		if (lote.xMotivo != null) {
			messages = messages + " xMotivo: " + lote.xMotivo + ";";
		} else {
			messages = messages + " n\u00c3\u00a3o possui xMotivo;";
		}
		if (lote.nRec != null) {
			messages = messages + " nRecConsLote: " + lote.nRec + ";";
		} else {
			messages = messages + " n\u00c3\u00a3o possui nRecConsLote;";
		}
		messages = messages + "\n";

		return messages;
	}
}
