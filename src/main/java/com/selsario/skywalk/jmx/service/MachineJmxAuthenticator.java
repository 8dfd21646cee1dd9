/*
 * Authenticates a remote JMX connection by checking the username and password from a String[]
 * through the trust service, then wrapping the Authentication held by the thread's Spring security
 * context in a read-only Subject. With four or more elements, the details of that Authentication
 * are marked as a machine account with no intelli permission and given the origin node id.
 */
package com.selsario.skywalk.jmx.service;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.security.dto.AuthenticationDetails;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.IntelliPermission;

import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.security.auth.Subject;

import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

@Aspect
public class MachineJmxAuthenticator implements JMXAuthenticator {
	@Logging
	private Logger logger;
    @Autowired
   	private JmxTrustService trustService;
    
	@Override
	public Subject authenticate(Object credentials) {
       	// A null or non-array input fails here with a SecurityException before the trust service
       	// is called; null gets its own message.
       	if (!(credentials instanceof String[])) {
       		//Special case for null so we get a more informative message
       		if (credentials == null) {
       			throw new SecurityException("Credentials required");
       		}
       		throw new SecurityException("Credentials should be String[]");
       	}
       	final String[] aCredentials = (String[]) credentials;
       	// Element layout is [0] username, [1] password, [2] realm, [3] origin node id, [4] remote
       	// user address, [5] caseTicket.
       	if (aCredentials.length < 2) {
       		throw new SecurityException("Credentials should have at least 2 elements");
       	}
		String username = aCredentials[0];
		String password = aCredentials[1];
		logger.debug("Jmx authenticating principle '{}'.", username);
		try {
			trustService.authenticate(username, password);
		} catch (BadCredentialsException be) {
			// Extra information is cleared from the exception before it is rethrown to the JMX
			// caller.
			be.clearExtraInformation();
			throw be;
		}
		
       	Authentication auth = SecurityContextHolder.getContext().getAuthentication();
       	if (aCredentials.length >= 4) {
       		String realm = aCredentials[2];
       		String originNodeId = aCredentials[3];
       		// With four or five elements these stay empty strings and are still written into the
       		// details.
       		String remoteUserAddress = "";
       		String caseTicket = "";
       		if (aCredentials.length >= 6) {
       			// optional remote user address and case ticket
       			remoteUserAddress = aCredentials[4];
       			caseTicket = aCredentials[5];
       		}

       		Object details = auth.getDetails();
       		if (details != null && details instanceof AuthenticationDetails) {
       			((AuthenticationDetails) details).setRemoteAddress(remoteUserAddress);
       			((AuthenticationDetails) details).setTicket(caseTicket);
       			((AuthenticationDetails) details).setUserAccountType(UserAccount.Type.MACHINE);
       			((AuthenticationDetails) details).setIntelliPermissionGranted(IntelliPermission.NONE);
       			((AuthenticationDetails) details).setOriginNodeId(originNodeId);
       		}
       	}
       	// The Subject holds the Authentication as its only principal and has empty public and
       	// private credential sets.
       	return new Subject(true, 
               	Collections.singleton(auth),
               	Collections.EMPTY_SET,
               	Collections.EMPTY_SET);
	}

}
