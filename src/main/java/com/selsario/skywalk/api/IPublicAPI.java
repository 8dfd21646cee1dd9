package com.selsario.skywalk.api;

/**
 * Interface to describe Public APIs. Concrete classes which implement this
 * interface to be accessible externally should annotate the interface methods
 * using @PublicWebMethod annotation or equivalent mechanism to document these
 * as public APIs.
 * 
 */
public interface IPublicAPI {
	/**
	 * List all supported and released Public API versions on the current
	 * Server.
	 */
	public String[] listSupportedAPI();
}
