/*
 * Wraps the qualified AuthenticationManager in a Spring cache so that repeated username/password
 * authentications reuse an earlier result.
 */
package com.selsario.skywalk.security.service;

import com.selsario.skywalk.common.spring.Logging;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service("cachedAuthenticationManagerHelper")
public class CachedAuthenticationManagerHelper {

	@Autowired
	@Qualifier("authenticationManager")
	private AuthenticationManager manager;

	@Logging
	private Logger logger;
	
	/**
	 * The key is the principal and credentials pair, so a changed password misses the cache. A
	 * null result is not stored, and the next call asks the manager again.
	 */
	@Cacheable(value = "authentication",
    		key = "new org.springframework.cache.interceptor.SimpleKey(#p0.getPrincipal(), #p0.getCredentials())",
    		unless="#result == null")
	public Authentication authenticate(UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken) {
		// Logs only on a cache miss, since a cache hit skips the method body.
		logger.debug("Calling manager.authentication() for {}",
				usernamePasswordAuthenticationToken.getPrincipal());
		return manager.authenticate(usernamePasswordAuthenticationToken); 
	}
	
}
