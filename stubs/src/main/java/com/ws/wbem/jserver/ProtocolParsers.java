// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

import com.ws.wbem.jserver.embed.RequestHandler;

/**
 * The protocol parsers the server offers to a host that embeds it: one, for CIM-XML.
 */
public class ProtocolParsers {

    /**
     * Makes the request handler of one protocol for a server.
     */
    public interface Parser {
        RequestHandler getRequestHandler(WBEMServer server);
    }

    public Parser[] getParsers() {
        return new Parser[] {new Parser() {
            public RequestHandler getRequestHandler(WBEMServer server) {
                return new CimXmlHandler(server);
            }
        }};
    }
}
