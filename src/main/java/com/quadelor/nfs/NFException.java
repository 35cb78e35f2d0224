/*
 * Checked exception that carries only a message text, without a cause.
 */
package com.quadelor.nfs;

public class NFException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public NFException(String mensagem) {
		super(mensagem);
	}

}
