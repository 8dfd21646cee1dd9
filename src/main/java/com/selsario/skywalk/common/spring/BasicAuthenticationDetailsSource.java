/*
 * Spring Security calls buildDetails during authentication to attach an AuthenticationDetails
 * holding the request's remote address and the current time as the last-login timestamp.
 */
package com.selsario.skywalk.common.spring;

import com.selsario.skywalk.security.dto.AuthenticationDetails;

import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AuthenticationDetailsSource;

public class BasicAuthenticationDetailsSource implements AuthenticationDetailsSource<HttpServletRequest,
        AuthenticationDetails> {

    @Override
    public AuthenticationDetails buildDetails(HttpServletRequest context) {

        AuthenticationDetails details = new AuthenticationDetails();
        details.setRemoteAddress(context.getRemoteAddr());
        // The timestamp is taken when the details are built, not when authentication succeeds.
        details.setLastLogin( new Timestamp( System.currentTimeMillis() ) );

        return details;
    }
}
