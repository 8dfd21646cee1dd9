// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver.embed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

/**
 * One HTTP exchange that the host received and hands to a request handler.
 */
public interface HttpConnection {

    void close();

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    InetSocketAddress getLocalAddress();

    InetSocketAddress getRemoteAddress();

    HttpPrincipal getPrincipal();

    String getProtocol();

    Object getRawConnectionObject();

    InputStream getRequestBody();

    Headers getRequestHeaders();

    String getRequestMethod();

    URI getRequestURI();

    OutputStream getResponseBody();

    int getResponseCode();

    Headers getResponseHeaders();

    void sendResponseHeaders(int statusCode, long contentLength) throws IOException;

    void setStreams(InputStream in, OutputStream out);
}
