/*
 * Refreshes a session's last-accessed time after the rest of the filter chain has run. The
 * repository's MapSession is updated directly and through MapSessionUtility.
 */
package com.selsario.skywalk.common.spring;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.session.MapSession;
import org.springframework.web.filter.GenericFilterBean;

public class ConcurrentSessionFilter extends GenericFilterBean {

    private final Logger logger = LoggerFactory.getLogger(ConcurrentSessionFilter.class);

    @Autowired
    private SkywalkSessionRepository sessionRepository;

    @Override
    public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) res;
        // The chain runs first, so downstream code can set the do-not-refresh attribute and stop
        // the update below.
        chain.doFilter(request, response);
        if (request.getAttribute("__spring_security_concurrent_session_do_not_refresh") == null) {
            logger.trace("After doFilter, request was a refresh request.");
            // getSession(false) never creates a session, so requests without one are left
            // untouched.
            HttpSession session = request.getSession(false);
            if (session != null) {
                logger.trace("After doFilter got session: {}", session.getId());
                MapSession mappedSession = sessionRepository.getSession(session.getId());
                // A session unknown to the repository is skipped.
                if (mappedSession != null) {
                    final Long curTime = System.currentTimeMillis();
                    logger.trace("Setting last accessed time for session: {} to {}", session.getId(), curTime);
                    // Both updates use the same curTime value, so the two stored times match.
                    mappedSession.setLastAccessedTime(curTime);
                    MapSessionUtility.setLastAccessedTime(mappedSession, curTime);
                }
            }
        }
    }
}
