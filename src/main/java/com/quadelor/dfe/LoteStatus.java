/*
 * Maps one-character codes to batch states; getLoteStatus scans the constants in order and returns
 * null when no code matches, for example 'Z'.
 */
package com.quadelor.dfe;

public enum LoteStatus {
	Rascunho('D'), Pronto('P'), Enviado('E'), Confirmado('C'), Recusado('R'), Processado('B'), Processando('N'), 
	Cancelado('X');
	
	char cod;
	
	public static LoteStatus getLoteStatus(char cod){
		for(LoteStatus status : LoteStatus.values()){
			if(status.cod == cod){
				return status;
			}
		}
		return null;
	}
	
	private LoteStatus(char cod){
		this.cod = cod;
	}

}
