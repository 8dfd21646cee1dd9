// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

import java.security.Principal;

import javax.security.auth.Subject;

/**
 * Who sent a request, and from which host.
 */
public class WBEMServerAuthentication {
    private final Subject mSubject;
    private final String mHost;

    public WBEMServerAuthentication(Subject subject, String host) {
        mSubject = null == subject ? new Subject() : subject;
        mHost = host;
    }

    public Subject getSubject() {
        return mSubject;
    }

    public String getHost() {
        return mHost;
    }

    /**
     * The name of the subject's first principal, or null.
     */
    public String getUserName() {
        for (Principal p : mSubject.getPrincipals()) {
            return p.getName();
        }
        return null;
    }
}
