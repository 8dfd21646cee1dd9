// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

import javax.cim.CIMObjectPath;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * The security plugin: authenticates the subject of each request and authorizes its operation.
 */
public interface AuthService {

    void initialize(ProviderHandle handle) throws WBEMException;

    /**
     * @return the session token of the request
     */
    String authenticate(Subject subject, String clientHost) throws WBEMException;

    void authorizeRequest(Subject subject, String operation, String sessionToken, CIMObjectPath ns) throws WBEMException;

    void sessionCompleted(String sessionToken);

    AuthServiceType getType();

    void close();
}
