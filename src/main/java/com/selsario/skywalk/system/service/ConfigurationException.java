package com.selsario.skywalk.system.service;

/**
 * Thrown when the server's home or data directories are not configured or usable.
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}
}
