/*
 * Extends the generated NF-e type with accessors that read and write fields of infNFe (ide, dest,
 * total, det). Each accessor returns null or false, or does nothing, when a group along the path
 * is missing. It also holds processing state that is not part of the document: lot data,
 * authorization and cancellation protocols, status, digest value and validation messages.
 * Validation runs from valida to validaItems, which checks each item and appends messages to
 * erros. It reports success only when that list is empty. Messages stay in erros for the life of
 * the object, because nothing removes them.
 */
package com.quadelor.nfs.nfe;

import br.inf.portalfiscal.nfe.TInfRespTec;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.TUf;

import com.quadelor.Conversion;
import com.quadelor.uteis.Uteis;

import java.util.ArrayList;
import java.util.Date;

import javax.xml.bind.JAXBElement;

public class NFe extends TNFe {

	
//Constantes para facilitar digitação
public static final int HOMOLOGACAO = 2;
/**
 * Passed to Uteis.dataVigente together with dhEmi, to decide whether the CEST rule applies to a
 * production document.
 */
public static final String DATA_INI_VIGENCIA_CEST 				= "01/10/2016";
public static final String DATA_INI_VIGENCIA_IND_INTERMEDIADOR 	= "04/04/2022";
public static final int MODELO_NF_NFCE = 65;

protected static final int CANCELAMENTO_HOMOLOGADO = 101;
protected static final int EVENTO_REGISTRADO = 135;
protected static final int CANCELAMENTO_HOMOLOGADO_FORA_DO_PRAZO = 151;

/**
 * Set only through the protected setLoteID.
 */
protected Integer loteId;
protected TProtNFe protNFe; //Protocolo de autorizacao da nota
private TInfRespTec infRespTec; //Informações do Responsavel Tecnico;
protected String status; //status da NF
private String digestValue; //Assinatura
private String motivoCancelamento;
private String protocoloAutorizacao; //NF autorizada
private String protocoloCancelamento; //NF cancelada
/**
 * Null means unset. getDelayConsultaLote turns it into 1000 on first read.
 */
private Integer delay; //Espera para consulta do numero do lote;
private Lote lote;


 



/**
 * Built from the digits of dest.indIEDest in tipoContribuinteIgual.
 */
public enum TipoContribuinte  
{
   CONTRIBUINTE,
   ISENTO,
   NAO_CONTRIBUINTE,
}

/**
 * Built from the digits of ide.idDest in tipoOperacaoDestinoIgual.
 */
public enum TipoOperacaoDestino  
{
   INTERNA,
   INTERESTADUAL,
   EXTERIOR,
}

//Erros de validacao da NF-e 
private ArrayList<String> erros = new ArrayList<String>();

	//Representa os dados do lote da NF
	public class Lote{
		private Integer id; //Numero do lote
		private String nRec; //Recibo da Sefaz ao receber o lote
		private String status;
		
		public void setId(Integer id) {
			this.id = id;
		}
		
		public Integer getId() {
			return this.id;
		}
		
		public String getNRec() {
			return nRec;
		}
		public void setNRec(String nRec) {
			this.nRec = nRec;
		}
		public String getStatus() {
			return status;
		}
		public void setStatus(String status) {
			this.status = status;
		}
	}

	/**
	 * Creates the lot lazily, so every caller gets the same Lote instance and can fill it step by
	 * step.
	 */
	public Lote getLote() {
		if(this.lote == null)
			this.lote = new Lote();
		
		return this.lote;
	}
	
	/**
	 * Stores the default of 1000 in the field, so later calls return the same object until
	 * setDelayConsultaLote replaces it.
	 */
	public Integer getDelayConsultaLote() {
		if(delay==null)
			delay=1000;
		return delay;
	}
	
	public void setDelayConsultaLote(Integer delay) {
		this.delay = delay;
	}
	
	protected void setStatus(String s) {
		this.status = s;
	}
	
	public String getStatus() {
		return this.status;
	}

	/**
	 * Converts the ide.tpAmb text with Conversion.toInteger. Returns null when infNFe or ide is
	 * missing, and cest treats that null as a reason to validate.
	 */
	public Integer getTpAmb() {
		
		if (this.getInfNFe() != null && this.getInfNFe().getIde() != null)
			return Conversion.toInteger(this.getInfNFe().getIde().getTpAmb());
	
		return null;
	}
	
	/**
	 * Define o ambiente do envio da NF-e
	 * @param tp aceita 1-Producao ou 2-Homologacao
	 */
	public void setTpAmb(String tp) {
		
		// Does nothing when infNFe or ide is missing, so the value is lost without an error.
		if (this.getInfNFe() != null && this.getInfNFe().getIde() != null)
			this.getInfNFe().getIde().setTpAmb(tp);
	}
	
	public Integer getTpEmissao() {
		if (this.getInfNFe() != null && this.getInfNFe().getIde() != null)
			return Conversion.toInteger(this.getInfNFe().getIde().getTpEmis());
	
		return null;
	}

	public String getModeloNF() {
		if (this.getInfNFe() != null && this.getInfNFe().getIde() != null)
			 return this.getInfNFe().getIde().getMod();
	
		return null;
	}
	
	/**
	 * Removes every occurrence of "NFe" from the Id, not only a leading one. For example, "NFe123"
	 * gives "123".
	 */
	public String getChNFe() {

		if (this.getInfNFe() != null && this.getInfNFe().getId() != null)
			return this.getInfNFe().getId().replaceAll("NFe", "");
	
		return null;
	}
	
	public String getSerieNota() {
		if (this.getInfNFe() != null && this.getInfNFe().getIde() != null)
			return this.getInfNFe().getIde().getSerie();
	
		return null;
	}
	
	public Integer getNumNota() {
		if (this.getInfNFe() != null && this.getInfNFe().getIde() != null)
			return Conversion.toInteger(this.getInfNFe().getIde().getNNF());
	
		return null;
	}
	
	protected void setLoteID(Integer id) {
		this.loteId = id;
	}
	
	public void setRespTecnico(TInfRespTec respTec) {
		this.infRespTec = respTec;
	}
	
	/**
	 * Fills a default responsible-technician record only when none was set. The object is then
	 * kept, so changes made to it persist, and setRespTecnico replaces it.
	 */
	public TInfRespTec getRespTecnico() {
	
		if(this.infRespTec==null) {
			 this.infRespTec = new TInfRespTec();
			 //Dados padrao do responsavel tecnico
			 this.infRespTec.setCNPJ("00000000000000");
			 this.infRespTec.setXContato("FULANO DE TAL");
			 this.infRespTec.setFone("0000000000");
			 this.infRespTec.setEmail("contato@empresa.example");
		}
		
		return this.infRespTec;
		
	}
	
	public void setProtocoloAutorizacao(String protocolo) {
		this.protocoloAutorizacao = protocolo;
	}
	
	public String getProtocoloAutorizacao() {
		return this.protocoloAutorizacao;
	}

	protected void setMotivoCancelamento(String motivo) {
		this.motivoCancelamento = motivo;
	}
	
	public String getMotivoCancelamento() {
		return this.motivoCancelamento;
	}
	

	protected void setProtocoloCancelamento(String protocolo) {
		this.protocoloCancelamento = protocolo;
	}
	
	public String getProtocoloCancelamento() {
		return this.protocoloCancelamento;
	}
	

	public boolean tipoOperacaoDestinoIgual(TipoOperacaoDestino tipo)
	{
		
		if (this.getInfNFe() != null && this.getInfNFe().getIde() != null && this.getInfNFe().getIde().getIdDest() != null)
		{
	       String strTipoOperacao = this.getInfNFe().getIde().getIdDest();

	       // The digits are tested in the order 1, 2, 3 with contains, so the first match wins. A
	       // value such as "12" maps to INTERNA, and a value with none of these digits maps to
	       // null, which makes the method return false.
	       TipoOperacaoDestino tipoOperacaoDestino = strTipoOperacao.contains("1") ? TipoOperacaoDestino.INTERNA 
	     		                                   : strTipoOperacao.contains("2") ? TipoOperacaoDestino.INTERESTADUAL
	     		                                   : strTipoOperacao.contains("3") ? TipoOperacaoDestino.EXTERIOR : null;
	     		                                   
	       if (tipoOperacaoDestino != null && tipoOperacaoDestino.compareTo(tipo) == 0)
	    	   return true;
		}
		
	    return false;
	}
	

	public boolean isConsumidorFinal() {
	
		if (this.getInfNFe() != null && this.getInfNFe().getIde() != null && this.getInfNFe().getIde().getIndFinal() != null)
		{
			// True when indFinal contains "1". A missing indFinal, ide or infNFe gives false.
			return this.getInfNFe().getIde().getIndFinal().contains("1");		
		}
	
		return false;
	}
	public boolean tipoContribuinteIgual(TipoContribuinte tipo)
	{
		
		if (this.getInfNFe() != null && this.getInfNFe().getDest() != null)
		{
	       String strTipo = this.getInfNFe().getDest().getIndIEDest();	
	       if(strTipo == null)
	    	   return false;
	       	
	       // "1" maps to CONTRIBUINTE, "2" to ISENTO and "9" to NAO_CONTRIBUINTE, tested in that
	       // order. A null indIEDest or any other value gives false.
	       TipoContribuinte tipoContribuinte = strTipo.contains("1") ? TipoContribuinte.CONTRIBUINTE 
	     		                             : strTipo.contains("2") ? TipoContribuinte.ISENTO
	     		                             : strTipo.contains("9") ? TipoContribuinte.NAO_CONTRIBUINTE : null;
	     		                                   
	       if (tipoContribuinte != null && tipoContribuinte.compareTo(tipo) == 0)
	    	   return true;
		}
		
	    return false;
	}

	public void setDigestValue(String v) {
		this.digestValue = v;
	}
	
	public String getDigestValue() {
		return this.digestValue;
	}
	
	public void setTpEmissao(String tp) {
		if (this.getInfNFe() != null && this.getInfNFe().getIde() != null)
			this.getInfNFe().getIde().setTpEmis(tp);
	}

	public Date getDhContingencia() {
		if (this.getInfNFe() != null && this.getInfNFe().getIde() != null && this.getInfNFe().getIde().getDhCont() != null)
			return Conversion.toDate(this.getInfNFe().getIde().getDhCont(), "yyyy-MM-dd'T'HH:mm:ssXXX");
	
		return null;
	}

	public void setDhContingencia(String d) {
		if (this.getInfNFe() != null && this.getInfNFe().getIde() != null)
			this.getInfNFe().getIde().setDhCont(d);
	}

	public void setXJustContingencia(String s) {
		if (this.getInfNFe() != null && this.getInfNFe().getIde() != null)
			this.getInfNFe().getIde().setXJust(s);
	}

	public String getXJustContingencia() {
		if (this.getInfNFe() != null && this.getInfNFe().getIde() != null)
			return this.getInfNFe().getIde().getXJust();
	
		return null;
	}
	
	public String getUFDestinatario() {
	
		if (this.getInfNFe() != null && this.getInfNFe().getDest() != null && this.getInfNFe().getDest().getEnderDest() != null)
		{
			TUf tUf = this.getInfNFe().getDest().getEnderDest().getUF();
			return tUf != null ? tUf.value() : null;
	
		}
	
		return null;
	}
	
	/**
	 * Falls back in the order CPF, CNPJ, idEstrangeiro, and treats an empty string like a missing
	 * one. It returns null when dest is absent, and can return an empty string when idEstrangeiro
	 * is empty.
	 */
	public String getNrDocDestinatario() {
	
		String nrDoc = null;
		if (this.getInfNFe() != null && this.getInfNFe().getDest() != null)
		{
			nrDoc = this.getInfNFe().getDest().getCPF();
	
			if (nrDoc == null || nrDoc.isEmpty())
			{
				nrDoc = this.getInfNFe().getDest().getCNPJ();
			}
	
			if (nrDoc == null || nrDoc.isEmpty())
			{
				nrDoc = this.getInfNFe().getDest().getIdEstrangeiro();
			}
		}
	
		return nrDoc;
	}

	public String getDhEmissao() {
		if (this.getInfNFe() != null && this.getInfNFe().getIde() != null)
			return this.getInfNFe().getIde().getDhEmi();
	
		return null;
	}
	
	/**
	 * Returns true at the first item whose tax content holds an ICMSUFDest element. Items without
	 * an imposto group are skipped.
	 */
	public boolean existeDetImpostoICMSUFDest()
	{
		if (this.getInfNFe() != null && this.getInfNFe().getDet() != null)
		{
			for (TNFe.InfNFe.Det det : this.getInfNFe().getDet())
			{
				if(det.getImposto() != null)
				{
					// The tax group is a mixed list of JAXBElement wrappers, so the type is tested
					// on each wrapped value rather than on a named getter.
					for (JAXBElement<?> ele : det.getImposto().getContent())
					{
						if (ele.getValue() instanceof TNFe.InfNFe.Det.Imposto.ICMSUFDest)
							return true;
					}
				}
			}
		}
	
		return false;
	}
	
	
	public String getTotalNota() {
		if(this.getInfNFe() != null && this.getInfNFe().getTotal() != null && this.getInfNFe().getTotal().getICMSTot() != null )
			return this.getInfNFe().getTotal().getICMSTot().getVNF();
	
		return null;
	}
	
	public String getTotalICMS() {
		if(this.getInfNFe() != null && this.getInfNFe().getTotal() != null && this.getInfNFe().getTotal().getICMSTot() != null )
			return this.getInfNFe().getTotal().getICMSTot().getVICMS();
		
		return null;
	}
	

	
	/**
	 * Adds up vIPIDevol over every item that has it. For example, items with "10.00" and "2.50"
	 * give 12.5. Unlike most accessors here, it reads getInfNFe() without a null check, so infNFe
	 * must be set. Values go through Double.parseDouble, so they need a dot as the decimal
	 * separator.
	 */
	public Double getSomaItemsVIPIDevolvido() {
		
		Double total=0D;
		for(TNFe.InfNFe.Det det : this.getInfNFe().getDet()) {
			if(det.getImpostoDevol() != null && det.getImpostoDevol().getIPI() != null && det.getImpostoDevol().getIPI().getVIPIDevol() != null) {
				total += Double.parseDouble(det.getImpostoDevol().getIPI().getVIPIDevol());
			}
		}
		return total;
	}
	
	/**
	 * Adds up vFCP from the ICMS00, 10, 20, 51, 70 and 90 groups of every item, skipping null or
	 * empty values. vFCP in any other ICMS group is not counted. As in the method above, infNFe
	 * must be set.
	 */
	public Double getSomaItemsVFCP() {
		Double totalVFCP=0D;
		for(TNFe.InfNFe.Det det : this.getInfNFe().getDet()) {
			if(det.getImposto() == null)
				continue;
			
			for (JAXBElement<?> ele : det.getImposto().getContent())
			{
					
					if (ele.getValue() instanceof TNFe.InfNFe.Det.Imposto.ICMS) {
						TNFe.InfNFe.Det.Imposto.ICMS icms = (TNFe.InfNFe.Det.Imposto.ICMS)ele.getValue();
						
						// ICMS00
						if (icms.getICMS00() != null) {
							if(icms.getICMS00().getVFCP() !=null && !icms.getICMS00().getVFCP().isEmpty())
								totalVFCP += Double.parseDouble(icms.getICMS00().getVFCP());
							
						}
						// ICMS10
						if (icms.getICMS10() != null) {
							if(icms.getICMS10().getVFCP() !=null && !icms.getICMS10().getVFCP().isEmpty())
								totalVFCP += Double.parseDouble(icms.getICMS10().getVFCP());
							
						}
						// ICMS20
						if (icms.getICMS20() != null) {
							if(icms.getICMS20().getVFCP() !=null && !icms.getICMS20().getVFCP().isEmpty())
								totalVFCP += Double.parseDouble(icms.getICMS20().getVFCP());
							
						}
						// ICMS51
						if (icms.getICMS51() != null) {
							if(icms.getICMS51().getVFCP() !=null && !icms.getICMS51().getVFCP().isEmpty())
								totalVFCP += Double.parseDouble(icms.getICMS51().getVFCP());
							
						}
						// ICMS70
						if (icms.getICMS70() != null) {
							if(icms.getICMS70().getVFCP() !=null && !icms.getICMS70().getVFCP().isEmpty())
								totalVFCP += Double.parseDouble(icms.getICMS70().getVFCP());
							
						}
						// ICMS90
						if (icms.getICMS90() != null) {
							if(icms.getICMS90().getVFCP() !=null && !icms.getICMS90().getVFCP().isEmpty())
								totalVFCP += Double.parseDouble(icms.getICMS90().getVFCP());
							
						}
					}
			}
		}
		
		return totalVFCP;
	}
	
	public TProtNFe getProtNFe() {
		return this.protNFe;
	}
	
	public void setProtNFe(TProtNFe protNFe) {
		this.protNFe = protNFe;
	}
	
	/**
	 * Treats the note as authorized only when Id, dhEmi, nNF and the stored authorization protocol
	 * are all present. Once Id is non-null, ide is read without a null check.
	 */
	public boolean nfAutorizada() {
	
		if (this.getInfNFe() == null)
			return false;
	
		if (this.getInfNFe().getId() != null && 
				this.getInfNFe().getIde().getDhEmi() != null && 
				this.getInfNFe().getIde().getNNF() != null && 
				this.getProtocoloAutorizacao() != null)
		{
			return true;
		}
	
		return false;
	}

	private void armazenaErros(String erro) {
		erros.add(erro);
	}
	
	/**
	 * Returns the list's toString form, for example "[]" when there are no errors or "[806-...]"
	 * when there is one.
	 */
	public String getErros() {
		return erros.toString();
	}
	
	/**
	 * Follows only the validaItems path. The public cest check is not part of it and must be
	 * called for each item separately.
	 */
	public boolean valida() {
		
		return this.validaItems();
	}
	
	
	private boolean validaItems() {
		
		for(TNFe.InfNFe.Det det : this.getInfNFe().getDet()) {
			
			vFCPUFDest(det);
		}
		
		// Any message added by an earlier call still counts here, because erros is never emptied.
		if(erros.size() == 0)
			return true;
		
		return false;
		
	}
	
	/**
	 * Applies when the environment is unknown, is homologation, or when dhEmi falls in the period
	 * that Uteis.dataVigente accepts from DATA_INI_VIGENCIA_CEST. CEST becomes mandatory when the
	 * item's first ICMS element carries a substitution-tax group and has no ICMSPart. If the
	 * product then lacks CEST, error 806 is recorded.
	 */
	public void cest(TNFe.InfNFe.Det det) {
		
		
		boolean obrigatorio = false;
		
		//---Se a NF for de producao e a data da NF for anterior a data de vigencia, nao deve validar o CEST
		if(this.getTpAmb() == null || this.getTpAmb().compareTo(HOMOLOGACAO) == 0 || Uteis.dataVigente(DATA_INI_VIGENCIA_CEST, this.getDhEmissao())) {
		
		//Verifica se eh obrigatorio ou não
		for (JAXBElement<?> ele : det.getImposto().getContent())
		{
			if (ele.getValue() instanceof TNFe.InfNFe.Det.Imposto.ICMS) {
				TNFe.InfNFe.Det.Imposto.ICMS icms = (TNFe.InfNFe.Det.Imposto.ICMS)ele.getValue();
				
				//Grupo ICMS ST
				if(icms.getICMS10() != null || //ICMS10
				   icms.getICMS30() != null || //ICMS30
				   icms.getICMS60() != null || //ICMS60
				   icms.getICMS70() != null || //ICMS70
				   (icms.getICMS90() != null && icms.getICMS90().getVICMSST() != null) || //ICMS90
				   //Grupo ICMS ST - SIMPLES NACIONAL
				   icms.getICMSSN201() !=null || //ICMSSN201
				   icms.getICMSSN202() !=null || //ICMSSN202
				   icms.getICMSSN500() !=null || //ICMSSN500
				   (icms.getICMSSN900() != null && icms.getICMSSN900().getVICMSST() != null) //ICMSSN900
				   ){
					//Verifica se nao possui Partilha do ICMS entre UF
					if(icms.getICMSPart() == null) {
						
						obrigatorio = true;
					}
				}
				// Stops at the first ICMS element, whether or not it matched, so later ICMS
				// elements are never examined.
				break;
		   }
		}
		
		//Verifica se existe a tag CEST
		if(obrigatorio) {
			
			if(det.getProd().getCEST() == null) {
				
				armazenaErros("806-Operação com ICMS-ST sem informação do CEST.");
			}
		}
		
		}
	
	
	}
	
	/**
	 * Reads vFCPUFDest from the item's ICMSUFDest group. If there are several such elements, the
	 * value from the last one is kept.
	 */
	private void vFCPUFDest(TNFe.InfNFe.Det det) {
		
		
		boolean obrigatorio = false;
		String vFCPUFDest = null;
		
		//Verifica se existe o grupo ICMSUFDest
		for (JAXBElement<?> ele : det.getImposto().getContent())
		{
			if (ele.getValue() instanceof TNFe.InfNFe.Det.Imposto.ICMSUFDest) {
				TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsUFDest = (TNFe.InfNFe.Det.Imposto.ICMSUFDest)ele.getValue();
				
				vFCPUFDest = icmsUFDest.getVFCPUFDest();
			}
		}
		
		//Valida o grupo se estah correto
		if(obrigatorio) {
			if(vFCPUFDest == null) {
				
				armazenaErros("793-Valor do ICMS relativo ao Fundo de Combate à Pobreza na UF de destino difere do calculado.");
			}
		}
	}
	
}
