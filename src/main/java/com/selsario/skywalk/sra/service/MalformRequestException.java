package com.selsario.skywalk.sra.service;

/**
 * Thrown when an SRA command cannot be parsed or has invalid content.
 */
public class MalformRequestException extends RuntimeException {
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible across builds. Change it only
	 * when the serialized form must break.
	 */
	private static final long serialVersionUID = -1060653953855284917L;

	public MalformRequestException()
	{
		super();
	}

	public MalformRequestException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MalformRequestException(String message)
	{
		super(message);
	}

	public MalformRequestException(Throwable cause)
	{
		super(cause);
	}
}
