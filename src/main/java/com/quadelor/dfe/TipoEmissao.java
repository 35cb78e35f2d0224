/*
 * Maps numeric emission-type codes to constants; get scans them and returns null for a code no
 * constant uses, such as 8.
 */
package com.quadelor.dfe;

public enum TipoEmissao {

	Normal(1), Contingencia_FS(2), Contingencia_SCAN(3), Contingencia_DPEC(4), Contingencia_FS_DA(5)
	, Contingência_SVC_AN(6), Contingência_SVC_RS(7), Contingência_NFCe(9);

	int cod;
	
	public static TipoEmissao get(String cod){
		// Integer.parseInt throws NumberFormatException for non-numeric text before any lookup
		// takes place.
		return get(Integer.parseInt(cod));
	}

	public static TipoEmissao get(int cod) {
		for (TipoEmissao tipoEmissao : TipoEmissao.values()) {
			if (tipoEmissao.cod == cod) {
				return tipoEmissao;
			}
		}
		return null;
	}

	private TipoEmissao(int cod) {
		this.cod = cod;
	}

}
