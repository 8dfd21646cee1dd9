// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver.embed;

import java.io.IOException;

import javax.security.auth.Subject;

/**
 * Answers the requests of one protocol that the host receives.
 */
public interface RequestHandler {

    /**
     * The protocol name, e.g. "CIM-XML".
     */
    String getHandlerName();

    void handle(HttpConnection connection, Subject subject) throws IOException;
}
