/*
 * Unchecked exception with an optional message, so throwing it needs no throws clause.
 */
package com.selsario.solaris.lib.dladm;

public class DladmException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DladmException() {
		super();
	}
	
	public DladmException(String msg) {
		super(msg);
	}
}
