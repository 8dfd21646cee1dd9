/*
 * Gives the DAO package its own unchecked retrieval exception, which still lands in any handler
 * for Spring's DataRetrievalFailureException because it subclasses it.
 */
package com.selsario.skywalk.common.dao;

/**
 * Subclass of {@link org.springframework.dao.DataRetrievalFailureException}.
 *
 */
public class DataRetrievalFailureException extends org.springframework.dao.DataRetrievalFailureException {
	private static final long serialVersionUID = 5760113397670267701L;

	public DataRetrievalFailureException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public DataRetrievalFailureException(String msg) {
		super(msg);
	}

}
