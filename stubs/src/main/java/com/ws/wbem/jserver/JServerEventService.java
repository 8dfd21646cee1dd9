// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

import javax.cim.CIMInstance;

/**
 * A service that passes the indications the providers deliver on to their listeners.
 */
public interface JServerEventService {

    void deliverEvent(CIMInstance indication, CIMInstance[] indicationTemplates);
}
