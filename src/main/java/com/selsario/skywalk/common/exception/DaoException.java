package com.selsario.skywalk.common.exception;

/**
 *
 *         A Data Access Exception
 */
public class DaoException extends ZebiException {

	private static final long serialVersionUID = 5359899598226602071L;

	/**
	 * Every constructor passes straight to ZebiException. The code defaults to EZEBI_GENERAL, and
	 * when a cause is given its code and message are copied into the extended data.
	 */
	public DaoException() {
		super();
	}

	public DaoException(String error) {
		super(error);
	}

	public DaoException(String error, Throwable cause) {
		super(error, cause);
	}

	public DaoException(Throwable cause) {
		super(cause);
	}

	/**
	 * For use in domain exceptions...so that the generated message from this
	 * exception is always in a safe state.
	 * 
	 * @param error
	 *            The error string is safe to be returned to a client to paraphrase
	 * @param details
	 *            More details that should go nowhere near the client
	 * @param c
	 *            The error code that will be spat back to FX clients and web based
	 *            clients and others as a zebi error code.
	 */
	public DaoException(String error, ZebiErrorCode c, String details) {
		super(error, c, details);
	}

	public DaoException(String error, ZebiErrorCode c, String details, Throwable cause) {
		super(error, c, details, cause);
	}
}
