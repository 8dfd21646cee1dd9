/*
 * Marks a request on successful Basic authentication by setting the request attribute
 * __spring_security_basic_auth_successful to true, so later code handling the same request can
 * read it.
 */
package com.selsario.skywalk.common.spring;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;

public class BasicAuthenticationFilter extends org.springframework.security.web.authentication.www.BasicAuthenticationFilter {

	@Override
	protected void onSuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, Authentication authResult) throws IOException {
		request.setAttribute("__spring_security_basic_auth_successful", true);
	}

}
