package com.selsario.solaris.lib.sys;

/**
 * Reading or writing a file's ACL failed.
 */
public class ACLException extends Exception {

	private static final long serialVersionUID = 1L;

	public ACLException(String message) {
		super(message);
	}
}
