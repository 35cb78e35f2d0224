/*
 * Holds one number-range disablement request, in either the NFe or the CTe form with the other
 * left null, together with the result fields taken from the authorizer's reply. Each set overload
 * copies the status code, reason, receipt date, protocol and environment from its own reply type
 * into the public fields.
 */
package com.quadelor.dfe;

import br.inf.portalfiscal.cte.TInutCTe;
import br.inf.portalfiscal.cte.TRetInutCTe;
import br.inf.portalfiscal.inutilizacao.TInutNFe;
import br.inf.portalfiscal.inutilizacao.TRetInutNFe;

import com.quadelor.uteis.Uteis;

import java.util.Date;

public class Inutilizacao {

	public final int id;
	public final TInutNFe inutNFe;
	public final TInutCTe inutCTe;
	
	public Integer cStat;
	public String xMotivo;
	public Date dhRecbto;
	public String nProt;
	public String tpAmb;
	public InutStatus inutStatus;
	
	public Inutilizacao(int id, TInutNFe inutNFe){
		this.id = id;
		this.inutNFe = inutNFe;
		inutCTe = null;
	}
	
	public Inutilizacao(int id, TInutCTe inutCTe){
		this.id = id;
		this.inutNFe = null;
		this.inutCTe = inutCTe;
	}
	
	public void set(TRetInutNFe retInutNFe){
		// A null reply, or one without infInut, returns at once and leaves all result fields as
		// they were.
		if(retInutNFe == null || retInutNFe.getInfInut() == null){
			return;
		}
		TRetInutNFe.InfInut retInfInutNFe = retInutNFe.getInfInut();
		
		// cStat is parsed first, so a NumberFormatException from a null or non-numeric code leaves
		// every field untouched.
		this.cStat = Integer.parseInt(retInfInutNFe.getCStat());
		this.xMotivo = retInfInutNFe.getXMotivo();		
		this.dhRecbto = Uteis.strToDate(retInfInutNFe.getDhRecbto(), "yyyy-MM-dd'T'HH:mm:ss");		
		this.nProt = retInfInutNFe.getNProt();
		System.out.println(retInfInutNFe.getId());
		this.tpAmb = retInfInutNFe.getTpAmb();
	}
	
	public void set(TRetInutCTe retInutCTe){
		if(retInutCTe == null || retInutCTe.getInfInut() == null){
			return;
		}
		TRetInutCTe.InfInut retInutCTeInfInut = retInutCTe.getInfInut();
		
		this.cStat = Integer.parseInt(retInutCTeInfInut.getCStat());
		this.xMotivo = retInutCTeInfInut.getXMotivo();		
		this.dhRecbto = Uteis.strToDate(retInutCTeInfInut.getDhRecbto(), "yyyy-MM-dd'T'HH:mm:ss");		
		this.nProt = retInutCTeInfInut.getNProt();
		System.out.println(retInutCTeInfInut.getId());
		this.tpAmb = retInutCTeInfInut.getTpAmb();
	}
}
