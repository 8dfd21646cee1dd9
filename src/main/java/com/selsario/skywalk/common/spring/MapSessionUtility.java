package com.selsario.skywalk.common.spring;

import java.security.Principal;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.session.MapSession;

/**
 * Reads what the session expiry and the session replication need from a MapSession: the time of
 * the last request the user made (kept as a session attribute, since every request, polling ones
 * included, moves the session's own last-accessed time) and the logged-in principal.
 */
public class MapSessionUtility {

	private static final String LAST_ACCESSED_TIME = "SKYWALK_LAST_ACCESSED_TIME";

	public static void setLastAccessedTime(MapSession session, Long time) {
		session.setAttribute(LAST_ACCESSED_TIME, time);
	}

	/**
	 * The time set by setLastAccessedTime, or the session's own last-accessed time if none was.
	 */
	public static Long getLastAccessedTime(MapSession session) {
		Long time = session.getAttribute(LAST_ACCESSED_TIME);
		return time != null ? time : session.getLastAccessedTime();
	}

	/**
	 * The authentication of the session's security context, or null if nobody is logged in.
	 */
	public static Principal getPrincipalFromSession(MapSession session) {
		if (session == null) {
			return null;
		}
		Object context = session.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
		if (context instanceof SecurityContext) {
			return ((SecurityContext) context).getAuthentication();
		}
		return null;
	}
}
