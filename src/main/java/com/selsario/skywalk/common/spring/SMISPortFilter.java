/*
 * Redirects any request that arrives on the configured SMI-S provider port to the application's
 * /cimom path, unless it already targets that path, and passes every other request down the filter
 * chain unchanged.
 */
package com.selsario.skywalk.common.spring;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.filter.GenericFilterBean;

public class SMISPortFilter extends GenericFilterBean {

    /**
     * When Spring builds this bean, the smis.provider.port property is injected here and replaces
     * the 5989 initializer.
     */
    @Value("${smis.provider.port}")
    protected int SMIS_PROVIDER_PORT = 5989;

	public void doFilter(ServletRequest request, ServletResponse response, 
			FilterChain chain) throws IOException, ServletException {
		int serverPort = request.getServerPort();
		String requestURI = ((HttpServletRequest)request).getRequestURI();
		// This is built from the context path, so a context path of /app gives /app/cimom; because
		// the same string is the redirect target, the redirected request passes the startsWith
		// test and goes on down the chain.
		String cimom = ((HttpServletRequest)request).getContextPath() + "/cimom";
		
		// With port 5989, /app/status is redirected, while /app/cimom/x and any request on another
		// port go on down the chain.
		if (serverPort == SMIS_PROVIDER_PORT &&
			   ! requestURI.startsWith(cimom)) {
			((HttpServletResponse)response).sendRedirect(cimom);
		}
		else {
			chain.doFilter(request, response);
		}
	}
}
