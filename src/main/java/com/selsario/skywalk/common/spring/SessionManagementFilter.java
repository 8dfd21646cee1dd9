package com.selsario.skywalk.common.spring;

import com.selsario.skywalk.security.service.AuthenticationService;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.GenericFilterBean;

/**
 * This filter handles session management after the filter chain has run and
 * enables session expiry due to inactivity.
 */
public class SessionManagementFilter extends GenericFilterBean
{

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private SkywalkSessionRepository sessionRepository;

    /**
     * This flag insures we only run through the session processing in the
     * filter once per request.
     */
    static final String FILTER_APPLIED = "__spring_security_session_mgmt_filter_applied";

    private final AuthenticationTrustResolver authenticationTrustResolver = new AuthenticationTrustResolverImpl();

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // We only need to execute our logic once per request.
        if (request.getAttribute(FILTER_APPLIED) != null)
        {
            chain.doFilter(request, response);
            return;
        }
        request.setAttribute(FILTER_APPLIED, Boolean.TRUE);

        // The rest of the chain completes before the session processing below.
        chain.doFilter(request, response);

        HttpSession session = request.getSession(false);

        // Basic authenticated requests follow a different flow than form
        // logins.
        if (request.getAttribute("__spring_security_basic_auth_successful") != null)
        {
            // Basic auth doesn't use session mgmt.
            SecurityContextHolder.clearContext();
            logger.trace("BASIC AUTH");
        }
        // Session management for anonymous or existing sessions only in the context of an authentication request.
        else if (session != null && !session.isNew())
        {
            // If we found an existing anonymous session, delete it.
            logger.trace("ANONYMOUS SESSION: " + session.getId());
            Authentication authentication = SecurityContextHolder.getContext()
                    .getAuthentication();
            if (authentication != null && authenticationTrustResolver.isAnonymous(authentication))
            {
                sessionRepository.delete(session.getId());
            }
        }
        else
        {
            logger.trace((session == null) ? "NULL SESSION" : "NEW SESSION");
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            if (authentication != null && !authenticationTrustResolver.isAnonymous(authentication))
            {

                int idleTimeoutMinutes = authenticationService.getSessionIdleTimeoutMinutes();

                session = request.getSession(true); // Create a new session
                Long curTime = System.currentTimeMillis();
                logger.trace("LOGIN: " + session.getId());

                // From the javadoc:
                // A negative time indicates the session should never timeout.
                session.setMaxInactiveInterval(idleTimeoutMinutes > 0 ? idleTimeoutMinutes * 60 : -1);
                // Explicitly set the last accessed time since maxInactiveInterval
                // = -1 will result in lastAccessedTime = session creationTime i.e.
                // last accessed time will not be updated for this session.
                session.setAttribute("__spring_security_map_session_skywalk_last_access_time", curTime);
                logger.trace("Setting last access attribute on session: " + session.getId() + " to millis: " + curTime);
            }
        }
    }
}
