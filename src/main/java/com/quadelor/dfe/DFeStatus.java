/*
 * Processing states of a fiscal document, each stored as a single-character code.
 */
package com.quadelor.dfe;

public enum DFeStatus {
    Rascunho('U'), Pronto('P'), Ignorar('I'), Verificado('V'), Errado('W'), Loteado(
	    'L'), Enviado('E'), Denegado('D'), Recusado('R'), Confirmado(
	    'C'), Cancelado('X'), Inexistente('N');

    /**
     * Linear scan over the constants; returns null for an unknown code.
     */
    public static DFeStatus getDFeStatus(char cod) {
	for (DFeStatus status : values()) {
	    if (status.cod == cod) {
		return status;
	    }
	}
	return null;
    }

    public final char cod;

    private DFeStatus(char cod) {
	this.cod = cod;
    }
}
