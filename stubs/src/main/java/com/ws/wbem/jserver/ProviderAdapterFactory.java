// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMClass;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.Provider;
import javax.wbem.provider.PullAssociatorProvider;
import javax.wbem.provider.PullInstanceProvider;

/**
 * Finds the provider registered for a class in the repository and initializes it with the
 * server's provider handle the first time it is asked for.
 */
public class ProviderAdapterFactory {
    private final TProviderClient mHandle;
    private final Set<Provider> mInitialized = Collections.synchronizedSet(new HashSet<Provider>());

    public ProviderAdapterFactory(TProviderClient handle) {
        mHandle = handle;
    }

    /**
     * The class is named by the path, else by the class declaration.
     */
    private Provider get(CIMObjectPath op, CIMClass cc) throws WBEMException {
        String name = null != op && null != op.getObjectName() ? op.getObjectName() : null != cc ? cc.getName() : null;
        Provider p = CIMRepository.getProvider(name);
        if (null != p) {
            synchronized (p) {
                if (!mInitialized.contains(p)) {
                    p.initialize(mHandle);
                    mInitialized.add(p);
                }
            }
        }
        return p;
    }

    public PullInstanceProvider getPullInstanceProvider(CIMObjectPath op, CIMClass cc) throws WBEMException {
        Provider p = get(op, cc);
        return p instanceof PullInstanceProvider ? (PullInstanceProvider) p : null;
    }

    public PullAssociatorProvider getPullAssociatorProvider(CIMObjectPath op, CIMClass cc) throws WBEMException {
        Provider p = get(op, cc);
        return p instanceof PullAssociatorProvider ? (PullAssociatorProvider) p : null;
    }

    public IndicationProvider getCIMIndicationProvider(CIMClass cc) throws WBEMException {
        Provider p = get(null, cc);
        return p instanceof IndicationProvider ? (IndicationProvider) p : null;
    }

    /**
     * Closes the providers that were initialized.
     */
    public void shutdown() {
        synchronized (mInitialized) {
            for (Provider p : mInitialized) {
                try {
                    p.close();
                } catch (Throwable t) {
                    Logger.getLogger("com.ws.wbem.jserver").log(Level.WARNING, "Provider close failed", t);
                }
            }
            mInitialized.clear();
        }
    }
}
