// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

import com.ws.wbem.jserver.embed.HttpConnection;
import com.ws.wbem.jserver.embed.RequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.wbem.WBEMException;

/**
 * The protocol parsers the server offers to a host that embeds it: one, for CIM-XML. The CIM-XML
 * encoding of operations is not part of this stand-in: its handler answers every request with a
 * CIM-XML error (CIM_ERR_NOT_SUPPORTED) for the message it received.
 */
public class ProtocolParsers {
    private static final Pattern MESSAGE_ID = Pattern.compile("<MESSAGE\\s+ID=\"([^\"]*)\"");
    private static final Pattern METHOD = Pattern.compile("<I?METHODCALL\\s+NAME=\"([^\"]*)\"");

    /**
     * Makes the request handler of one protocol for a server.
     */
    public interface Parser {
        RequestHandler getRequestHandler(WBEMServer server);
    }

    public Parser[] getParsers() {
        return new Parser[] {new Parser() {
            public RequestHandler getRequestHandler(WBEMServer server) {
                return new CimXmlHandler();
            }
        }};
    }

    private static final class CimXmlHandler implements RequestHandler {
        public String getHandlerName() {
            return "CIM-XML";
        }

        public void handle(HttpConnection connection, Subject subject) throws IOException {
            String request = read(connection.getRequestBody());
            String id = find(MESSAGE_ID, request, "0");
            String method = find(METHOD, request, "");
            String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\">"
                    + "<MESSAGE ID=\"" + id + "\" PROTOCOLVERSION=\"1.0\"><SIMPLERSP><IMETHODRESPONSE NAME=\"" + method + "\">"
                    + "<ERROR CODE=\"" + WBEMException.CIM_ERR_NOT_SUPPORTED + "\" DESCRIPTION=\"The CIM-XML operations are not served by this server stand-in\"/>"
                    + "</IMETHODRESPONSE></SIMPLERSP></MESSAGE></CIM>\n";
            byte[] bytes = body.getBytes("UTF-8");
            connection.getResponseHeaders().addHeader("Content-Type", "application/xml; charset=\"utf-8\"");
            connection.getResponseHeaders().addHeader("CIMOperation", "MethodResponse");
            connection.sendResponseHeaders(200, bytes.length);
            OutputStream out = connection.getResponseBody();
            out.write(bytes);
            out.flush();
        }

        private static String find(Pattern p, String text, String otherwise) {
            Matcher m = p.matcher(text);
            return m.find() ? m.group(1) : otherwise;
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (null != in) {
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0;) {
                    buffer.write(chunk, 0, n);
                }
            }
            return buffer.toString("UTF-8");
        }
    }
}
