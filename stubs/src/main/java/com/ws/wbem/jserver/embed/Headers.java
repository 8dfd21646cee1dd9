// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver.embed;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The headers of a request or of its response.
 */
public interface Headers {

    void addHeader(String header, String value);

    boolean containsHeader(String header);

    String getFirstHeaderValue(String header);

    List<String> getHeader(String header);

    Set<String> HeaderSet();

    boolean isEmpty();

    List<String> remove(String header);

    int size();

    Collection<List<String>> values();
}
