/*
 * Processing states of a fiscal event, each stored as a single-character code.
 */
package com.quadelor.dfe;

public enum EventStatus {
    /**
     * Codes partly differ from DFeStatus: a draft is 'D' here but 'U' there.
     */
    Rascunho('D'), Pronto('P'), Confirmado('C'), Verificado('V'), Loteado(
	    'L'), Recusado('R'), Cancelado('X');

    /**
     * Returns null when no constant has the given code.
     */
    public static EventStatus getEventStatus(char cod) {
	for (EventStatus eventStatus : values()) {
	    if (eventStatus.cod == cod) {
		return eventStatus;
	    }
	}
	return null;
    }

    char cod;

    private EventStatus(char cod) {
	this.cod = cod;
    }
}
