/*
 * Holds one provider instance per concrete class for the whole process, plus the single
 * ProviderHandle given to lazily created providers. Access to the map is serialized by locking the
 * map itself.
 */
package com.selsario.smi.providers.common;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.provider.ProviderHandle;

public class ProviderRegistry {

    private static Map<Class<?>, BaseProvider<?>> mProviderMap = new HashMap<Class<?>, BaseProvider<?>>();
    private static ProviderHandle mHandle;

    public static ProviderHandle getProviderHandle() {
        return mHandle;
    }

    protected static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

    public static BaseProvider<?> getProvider(Class<?> clazz) {
        BaseProvider<?> provider = null;
        try {
            synchronized (mProviderMap) {
                provider = mProviderMap.get(clazz);
                if (null == provider) {
                    // The provider enters the map only after initialize succeeds; any failure,
                    // including in initialize, becomes an IllegalArgumentException and a later
                    // call retries.
                    provider = (BaseProvider<?>) clazz.newInstance();
                    provider.initialize(mHandle);
                    mProviderMap.put(clazz, provider);
                }
            }
           return provider;

        } catch (Throwable th) {
            mLogger.log(Level.SEVERE, "Could not load provider: {0}", new Object[] { clazz });
            throw new IllegalArgumentException(clazz + " can not be loaded", th);
        }
    }

    public static void registerProvider(BaseProvider<?> provider) {
        if (null != provider) {
            synchronized (mProviderMap) {
                // A provider already cached for that class is kept; the new one is ignored.
                if (!mProviderMap.containsKey(provider.getClass())) {
                    mProviderMap.put(provider.getClass(), provider);
                }
            }
        }
    }

    public static void setHandle(ProviderHandle handle) {
        // The first non-null handle sticks, and later handles are ignored.
        if (null == mHandle) {
            mHandle = handle;
        }
    }

    private ProviderRegistry() {
    }
}
