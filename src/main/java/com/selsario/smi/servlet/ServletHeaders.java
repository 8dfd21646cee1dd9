/*
 * Presents HTTP headers to the embedded server in one of two modes, chosen by the constructor.
 * Built from a request, it reads headers live from the servlet request and ignores changes. Built
 * from a response, it keeps a map with one value per header name, which ServletConnection copies
 * to the servlet response. Each method branches on whether request or response is set.
 */
package com.selsario.smi.servlet;

import com.ws.wbem.jserver.embed.Headers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements the Header interface.
 */
public class ServletHeaders implements Headers
{
	final HttpServletRequest request;
	final HttpServletResponse response;
	/**
	 * Null in request mode; methods reach it only after finding request null or response non-null.
	 */
	final Map<String,String> responseHdrs;

	/**
	 * Constructor
	 * @param req HttpServletRequest
	 */
	ServletHeaders(HttpServletRequest req)
	{
		this.request = req;
		this.response = null;
		this.responseHdrs = null;
	}

	ServletHeaders(HttpServletResponse rsp)
	{
		this.response = rsp;
		this.responseHdrs = new HashMap<>();
		this.request = null;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.ws.wbem.jserver.embed.Headers#addHeader(java.lang.String, java.lang.String)
	 */
	@Override
	public void addHeader(String header, String value) {
		if (null != this.response) {
			// A second add for the same name replaces the first, so a response header keeps only
			// its last value.
			this.responseHdrs.put(header, value);
		}
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.Headers#containsHeader(java.lang.String)
	 */
	@Override
	public boolean containsHeader(String header) {
		boolean ret = false;
		if (null != request) {
			if (null != request.getHeader(header)) {
				ret = true;
			}
		} else {
			ret = this.responseHdrs.containsKey(header);
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.Headers#getFirstHeaderValue(java.lang.String)
	 */
	@Override
	public String getFirstHeaderValue(String header) {
		String val;
		if (null != request) {
			val = request.getHeader(header);
		} else {
			val = this.responseHdrs.get(header);
		}
		return val;
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.Headers#getHeader(java.lang.String)
	 */
	@Override
	public List<String> getHeader(String header) {
		List<String> hdrVals = null;
		if (null != request) {
			// Returns every value of a repeated request header; a header the request lacks gives
			// an empty list rather than null.
			Enumeration<?> vals = request.getHeaders(header);
			if (null != vals) {
				hdrVals = new ArrayList<>();
				while (vals.hasMoreElements()) {
					Object val = vals.nextElement();
					if (val instanceof String) {
						hdrVals.add((String) val);
					}
				}
			}
		} else {
			// In response mode, a missing name yields null and a present one a one-element list.
			String val = this.responseHdrs.get(header);
			if (null != val) {
				hdrVals = new ArrayList<>(1);
				hdrVals.add(val);
			}
		}
		return hdrVals;
	}

	/**
	 * Returns the names of the response headers; empty for request headers.
	 * {@inheritDoc}
	 *
	 * @see com.ws.wbem.jserver.embed.Headers#HeaderSet()
	 */
	@Override
	public Set<String> HeaderSet() {
		Set<String> ret;
		if (null != this.response) {
			// This is the map's live key view, not a copy.
			ret = this.responseHdrs.keySet();
		} else {
			ret = Collections.emptySet();
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.Headers#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		boolean ret;
		if (null != request) {
			Enumeration<?> vals = request.getHeaderNames();
			ret = !vals.hasMoreElements();
		} else {
			ret = this.responseHdrs.isEmpty();
		}
		return ret;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.ws.wbem.jserver.embed.Headers#remove(java.lang.String)
	 */
	@Override
	public List<String> remove(String header) {
		List<String> ret = null;
		// Request headers cannot be removed, so request mode always returns null.
		if (null != response) {
			String val = this.responseHdrs.remove(header);
			if (null != val) {
				ret = new ArrayList<>(1);
				ret.add(val);
			}
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.Headers#size()
	 */
	@Override
	public int size() {
		int ret = 0;
		if (null != request) {
			// Counts header names by walking the enumeration, not header values.
			Enumeration<?> vals = request.getHeaderNames();
			while (vals.hasMoreElements()) {
				ret++;
				vals.nextElement();
			}
		} else {
			ret = this.responseHdrs.size();
		}
		return ret;
	}

	/**
	 * Always returns null.
	 * {@inheritDoc}
	 *
	 * @see com.ws.wbem.jserver.embed.Headers#values()
	 */
	@Override
	public Collection<List<String>> values() {
		return null;
	}
}
