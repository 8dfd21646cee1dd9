package com.selsario.skywalk.api;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Public API service listing the configured supported API versions.
 * 
 */
@Service
public class PublicAPI implements IPublicAPI {
	// Comma separated list of supported API versions
	@Value("${webapi.supportedapi.versions}")
	private String versions;

	@Override
	public String[] listSupportedAPI() {
		// Entries keep any spaces around commas: "1.0, 1.1" yields "1.0" and " 1.1".
		return versions.split(",");
	}
}
