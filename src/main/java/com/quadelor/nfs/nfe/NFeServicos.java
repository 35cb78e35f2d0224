/*
 * Holds each Sefaz's service configuration. SefazServicos keeps a Sefaz name, its NFC-e query URLs
 * and a lazily created map from Principal.Servico to DadosServico. DadosServico chooses the
 * production or homologation URL from a tpAmb value. SefazServicos objects sort by name, ignoring
 * case.
 */
package com.quadelor.nfs.nfe;

import com.quadelor.nfs.Principal;

import java.util.HashMap;

public class NFeServicos {
	
	public static class SefazServicos implements Comparable<SefazServicos> {
		
		private String sefaz;
		private String urlConsultaNFCe, urlConsultaNFCeQRCode;
		/**
		 * Package-private and possibly null. Read it through getDadosServicos, which creates the
		 * map on first use.
		 */
		HashMap<Principal.Servico, DadosServico> dadosServicos;
		
		public void setSefaz(String xSefaz) {
			sefaz = xSefaz;
		}
	
	
		
		
		public void setUrlConsultaNFCe(String url) {
			urlConsultaNFCe = url;
		}
		
		public void setUrlConsultaNFCeQRCode(String url) {
			urlConsultaNFCeQRCode = url;
		}

		public String getUrlConsultaNFCe() {
			return urlConsultaNFCe;
		}

		public String getUrlConsultaNFCeQRCode() {
			return urlConsultaNFCeQRCode;
		}
		
		/**
		 * Replaces any entry already stored for the same service.
		 */
		public void setDadosServico(Principal.Servico servico, NFeServicos.DadosServico dadosServico) {
			this.getDadosServicos().put(servico, dadosServico);
		}
		
		public HashMap<Principal.Servico, DadosServico> getDadosServicos() {
			if(this.dadosServicos == null)
				this.dadosServicos = new HashMap<Principal.Servico, DadosServico>();

			return this.dadosServicos;
		}
		
		@Override
		public int compareTo(SefazServicos outro) {
			// Orders by Sefaz name ignoring case, so names differing only in case compare equal.
			// Both objects must have sefaz set, or the call fails with a NullPointerException.
			int res = sefaz.compareToIgnoreCase(outro.sefaz);
			
			if(res != 0)
				return res;
			
			return 0;
		}
		

		
		
	}
	
	//informações de um dado serviço da Sefaz
	public static class DadosServico {
		private String urlProducao;
		private String urlHomologacao;
		
		public void setUrlProducao(String url) {
			urlProducao = url;
		}
		
		public void setUrlHomologacao(String url) {
			urlHomologacao = url;
		}
		
		//tpAmb "1" usa a URL de producao; qualquer outro valor, a de homologacao
		public String getUrlServico(String tpAmb) {
			
			if(tpAmb != null && tpAmb.equals("1"))
				return this.urlProducao;
			
			return this.urlHomologacao;
		}
		
	}
	

	
	
}
