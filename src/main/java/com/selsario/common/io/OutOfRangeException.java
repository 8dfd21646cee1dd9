package com.selsario.common.io;

/**
 * A stream was asked to restart from a position its buffer no longer (or not yet) holds.
 */
public class OutOfRangeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OutOfRangeException(String message) {
		super(message);
	}
}
