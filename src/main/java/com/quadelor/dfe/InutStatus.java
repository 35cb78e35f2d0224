/*
 * Maps one-character codes to inutilização states; getInutStatus scans every constant and returns
 * null for an unknown code.
 */
package com.quadelor.dfe;

public enum InutStatus {
	Rascunho('D'), Pronto('P'), Confirmado('C'), Verificado('V'), Recusado('R');
	char cod;
	
	public static InutStatus getInutStatus(char cod){
		for(InutStatus status : InutStatus.values()){
			if(status.cod == cod){
				return status;
			}
		}
		return null;
	}
	
	private InutStatus(char cod){
		this.cod = cod;
	}

}
