/*
 * Bridges HTTP POSTs sent to a servlet to the CIM-XML request handler of an embedded WBEM server.
 * The constructor looks up the SMI service bean and starts the server when its settings enable it.
 * doPost checks that the server is running, then wraps the request and response in a
 * ServletConnection. It builds a Subject from Basic credentials and passes both to the handler
 * taken from the service's parser. GET answers only with a fixed greeting.
 */
package com.selsario.smi.servlet;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.ws.wbem.jserver.embed.Headers;
import com.ws.wbem.jserver.embed.RequestHandler;

import java.io.IOException;
import java.io.PrintWriter;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cimom	extends HttpServlet
{
	/**
	 * Assigned only in startServer, which the constructor calls; every POST reads it.
	 */
	private SMIService smiService;
	private static final long serialVersionUID = 1L;
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/html");
        PrintWriter out=resp.getWriter();
        out.println("Cimom Servlet says hi");
    }
	
	private final Logger logger = LoggerFactory.getLogger( Cimom.class );

	public Cimom()
	{
		super();
		try {
			// Runs once per servlet instance, so the service lookup and server start happen before
			// any request is served.
			startServer();
		} catch (ServletException e) {
			// start failures are ignored here
		}
	}
	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#getServletInfo()
	 */
	public String getServletInfo()
	{
		return "WBEM Solutions, Inc. Test Servlet";
	}

	/**
	 * Returns null when there is no Authorization header, or when Basic credentials hold no colon.
	 * A header with another scheme, or with no space, yields an empty Subject, which doPost does
	 * not reject.
	 */
	private Subject getSubject(Headers requestHeaders)
	{
		String auth = requestHeaders.getFirstHeaderValue("Authorization");
		Subject ret;
		if (null != auth) {

			ret = new Subject();
			int sp = auth.indexOf(' ');

			if (-1 != sp && auth.substring(0, sp).equals("Basic")) {
	            byte[] parsedData = DatatypeConverter.parseBase64Binary(auth.substring(sp + 1));
	            // Decodes with the platform default charset.
	            String parsed = new String(parsedData);
	            // Splits at the first colon only, so a decoded "admin:a:b" gives user "admin" and
	            // password "a:b".
	            int colon = parsed.indexOf(':');
	            if (-1 == colon) {
	                return null;
	            }
	            String userName = parsed.substring(0, colon);
	            String pass = parsed.substring(colon + 1);
	            ret.getPrincipals().add(new UserPrincipal(userName));
	            ret.getPrivateCredentials().add(new PasswordCredential(pass));
			}
		} else {
			ret = null;
		}
		return ret;
	}
	
	/**
	 * {@inheritDoc}
	 *
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 * The post is handled by the cimxmlHandler.handle() method, reached through a ServletConnection
	 * that implements the com.ws.wbem.jserver.embed.HttpConnection interface.
	 */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	
    	// When the server is not running, the method returns without writing anything, leaving the
    	// container's default response.
    	if (!smiService.isJserverRunning()) {
    		logger.warn("JServer is not running. ");
    		return;
    	}
    	
    	// init new connection, establish reference to cimxmlHandler in protocol.
    	final ServletConnection newConn = new ServletConnection(request, response);
    	final Subject subject = getSubject(newConn.getRequestHeaders());
    	
    	// Null covers both a missing header and a Basic value without a colon; both get a 401 with
    	// a Basic challenge.
    	if (null == subject) {
    		// request didn't contain Authorization header
    		response.addHeader("WWW-Authenticate", "Basic realm=\"myRealm\"");
    		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    	} else {
	    	try {
	    		final RequestHandler cimxmlHandler = smiService.getParser().getCimxmlHandler();
	    		cimxmlHandler.handle(newConn, subject);
	    	} catch (Throwable e) {
	    		// Any failure in the handler, including an Error, reaches the container as a
	    		// ServletException.
	    		throw new ServletException(e);
	    	}
	
	    	// Pushes buffered output to the client after the handler has written its reply.
	    	response.flushBuffer();
    	}
    	
    	return;
    }

	/**
	 * Looks up the SMI service and starts the JServer if the server is enabled.
	 *
	 * @throws ServletException 
	 */
	private synchronized void startServer( ) throws ServletException
	{
    	boolean prop;
    	try {
    		// Any failure here, in the lookup or in reading the settings, is logged and rethrown
    		// as ZebiException, and the server is not started.
    		smiService = (SMIService) SpringApplicationContext.getBean( "smiService");
    		prop =  smiService.getSMIServerStatusAndDefaults().isServerEnabled();
    	} catch (Exception e) {
    		logger.error("Unable to get spring bean in Cimom class. JServer is not started. ");
    		throw new ZebiException("Unable to get spring bean in Cimom class. ");
    	}
    	// A disabled server still leaves smiService set, so later POSTs only log a warning while
    	// the server is not running.
    	if (!prop) { 
    		return; 
    	}

    	smiService.startServer(false);
	}
}
