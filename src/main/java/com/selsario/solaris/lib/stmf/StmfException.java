/*
 * Unchecked STMF error that carries a numeric code; the constructor that takes a code appends that
 * error's text, or the raw number, to the message.
 */
package com.selsario.solaris.lib.stmf;

public class StmfException extends RuntimeException {
	/**
	 * Keeps the generic STMF_ERROR code when only a message is given.
	 */
	private int code = StmfError.STMF_ERROR.getCode();
	
	public StmfException(String msg, int code) {
		super(msg + " : " + getMessage(code));
		this.code = code;
	}

	public StmfException(String msg) {
		super(msg);
	}

	public int getCode() {
		return code;
	}
	
	private static String getMessage(int code) {
		StmfError err = StmfError.fromCode(code);
		if (err == null)
			return code + ""; // Undefined error
		return err.toString();
	}
	
}
