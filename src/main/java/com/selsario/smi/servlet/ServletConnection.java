/*
 * Adapts one servlet request/response pair to the embedded server's HttpConnection, so the CIM-XML
 * handler can read the request and write its reply through the servlet container. Request headers
 * are read live from the servlet request. Response headers the handler adds are held in a map and
 * copied to the servlet response only when sendResponseHeaders runs, which also sets the status
 * and length. The handler must therefore call it after adding headers and before writing to
 * getResponseBody. One instance is made per POST, so the attribute map and status last only for
 * that request.
 */
package com.selsario.smi.servlet;

import com.ws.wbem.jserver.embed.Headers;
import com.ws.wbem.jserver.embed.HttpConnection;
import com.ws.wbem.jserver.embed.HttpPrincipal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class created by the Cimom servlet's doPost() method.
 * This class implements HttpConnection and is passed to the cimxmlHandler.handle() method.
 **/
public class ServletConnection implements HttpConnection {
	final HttpServletRequest request;		// request passed from doPost() method.
	final HttpServletResponse response;
	/**
	 * Wraps the container-authenticated user, or "guest" when there is none; it is separate from
	 * the Basic-auth Subject that the servlet passes to the handler.
	 */
	final ServletPrincipal principal;
	final ServletHeaders requestHdrs;
	final ServletHeaders responseHdrs;
	/**
	 * Name/value store for the handler, dropped along with the connection after the POST.
	 */
	final Map<String,Object> attributes;
	/**
	 * Stays 0 until sendResponseHeaders records the code that was sent.
	 */
	int status;

	/**
	 * Constructor
	 *
	 * @param request
	 * @param response
	 */
	public ServletConnection(HttpServletRequest request, HttpServletResponse response)
	{
		this.request = request;
		this.response = response;
		this.attributes = new HashMap<String,Object>();
		this.principal = new ServletPrincipal(request.getUserPrincipal());
		this.requestHdrs = new ServletHeaders(request);
		this.responseHdrs = new ServletHeaders(response);
		this.status = 0;
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#close()
	 */
	@Override
	public void close()
	{
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#getAttribute(java.lang.String)
	 */
	@Override
	public Object getAttribute(String name)
	{
		return this.attributes.get(name);
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#getLocalAddress()
	 */
	@Override
	public InetSocketAddress getLocalAddress()
	{
		// Built from the address string and port the container reports for the server side.
		return new InetSocketAddress(this.request.getLocalAddr(), this.request.getLocalPort());
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#getPrincipal()
	 */
	@Override
	public HttpPrincipal getPrincipal() {
		return this.principal;
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#getProtocol()
	 */
	@Override
	public String getProtocol() {
		return this.request.getProtocol();
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#getRawConnectionObject()
	 */
	@Override
	public Object getRawConnectionObject() {
		// No socket is exposed, so callers get null.
		return null;
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#getRemoteAddress()
	 */
	@Override
	public InetSocketAddress getRemoteAddress() {
		return new InetSocketAddress(this.request.getRemoteAddr(), this.request.getRemotePort());
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#getRequestBody()
	 */
	@Override
	public InputStream getRequestBody() {
		try {
			// The signature declares no checked exception, so an IOException is rethrown
			// unchecked.
			return this.request.getInputStream();
		} catch (java.io.IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#getRequestHeaders()
	 */
	@Override
	public Headers getRequestHeaders() {
		return this.requestHdrs;
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#getRequestMethod()
	 */
	@Override
	public String getRequestMethod() {
		return this.request.getMethod();
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#getRequestURI()
	 */
	@Override
	public URI getRequestURI() {
			URI ret;
		try {
			// getRequestURL gives the scheme, host, port and path without the query string; a URL
			// that won't parse yields null.
			ret = new URI(this.request.getRequestURL().toString());
		} catch (URISyntaxException e) {
			ret = null;
		} catch (ClassCastException cce) {
			ret = null;
		}
		return ret;
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#getResponseBody()
	 */
	@Override
	public OutputStream getResponseBody() {
		try {
			// Same unchecked wrapping as getRequestBody, for the response stream.
			return this.response.getOutputStream();
		} catch (java.io.IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#getResponseCode()
	 */
	@Override
	public int getResponseCode() {
		return this.status;
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#getResponseHeaders()
	 */
	@Override
	public Headers getResponseHeaders() {
			return this.responseHdrs;
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#sendResponseHeaders(int, long)
	 */
	@Override
	public void sendResponseHeaders(int statusCode, long contentLength)
			throws IOException
	{
		this.status = statusCode;
		this.response.setStatus(this.status);
		// A length of 0 leaves Content-Length unset; negative values pass through to
		// setContentLength unchanged.
		if (0 != contentLength) {
			final Long t = new Long(contentLength);
			// A length above Integer.MAX_VALUE, such as 3000000000 against 2147483647, fails with
			// an IOException after the status has already been set.
			if (t > (long)Integer.MAX_VALUE) {
				throw new IOException("ContentLength is too large: " + contentLength);
			} else {
				this.response.setContentLength(t.intValue());
			}
		}
		// Only the single stored value per name is copied, and setHeader replaces any value
		// already on the servlet response.
		final Set<String> hdrs = this.responseHdrs.HeaderSet();
		for (Iterator<String> i=hdrs.iterator(); i.hasNext(); ) {
			final String hdr = i.next();
			this.response.setHeader(hdr, this.responseHdrs.getFirstHeaderValue(hdr));
		}
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#setAttribute(java.lang.String, java.lang.Object)
	 */
	@Override
	public void setAttribute(String name, Object value) {
		this.attributes.put(name, value);
	}
	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpConnection#setStreams(java.io.InputStream, java.io.OutputStream)
	 */
	@Override
	public void setStreams(InputStream i, OutputStream o)
	{
		// Streams always come from the servlet request and response, so any supplied streams are
		// ignored.
		return;
	}
}
