// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

import java.util.Properties;

/**
 * The server's settings. Creating a JServerProperties installs its values for the whole process;
 * a value not given there is read from the system property of the same key, else the default.
 */
public class JServerProperties {
    public static final String PROPERTIES_DIRECTORY = "com.ws.jserver.propertiesdir";
    public static final String REPOSITORY_DIRECTORY = "com.ws.jserver.repositorydir";
    public static final String PROVIDER_THREADS = "com.ws.jserver.providerthreads";
    public static final String PROVIDER_THREAD_FACTORY = "com.ws.jserver.providerthreadfactory";
    public static final String MAX_OBJECTS_NON_PULL = "com.ws.jserver.maxobjectspernonpullrequest";
    public static final String REPOSITORY_ADAPTER = "com.ws.jserver.repositoryadapter";
    public static final String SECURITY_PLUGIN = "com.ws.jserver.securityplugin";
    public static final String SCHEMA_NAME = "com.ws.jserver.schemaname";
    public static final String INTEROP_NAMESPACE = "com.ws.jserver.interopnamespace";
    /** Comma-separated packages whose provider classes the repository registers. */
    public static final String PROVIDER_PACKAGES = "com.ws.jserver.providerpackages";

    private static final Properties PROPERTIES = new Properties();

    public JServerProperties(Properties properties) {
        PROPERTIES.putAll(properties);
    }

    static String get(String key, String defaultValue) {
        return PROPERTIES.getProperty(key, System.getProperty(key, defaultValue));
    }

    public static String getPropertiesDirectory() {
        return get(PROPERTIES_DIRECTORY, ".");
    }

    public static String getRepositoryDirectory() {
        return get(REPOSITORY_DIRECTORY, ".");
    }

    public static String getNumberProviderThreads() {
        return get(PROVIDER_THREADS, "10");
    }

    public static String getProviderThreadFactory() {
        return get(PROVIDER_THREAD_FACTORY, null);
    }

    public static int getMaxObjectsPerNonPullRequest() {
        return Integer.parseInt(get(MAX_OBJECTS_NON_PULL, "1000"));
    }

    public static String getRepositoryAdapter() {
        return get(REPOSITORY_ADAPTER, null);
    }

    public static String getSecurityPlugin() {
        return get(SECURITY_PLUGIN, null);
    }

    public static String getSchemaName() {
        return get(SCHEMA_NAME, "SELSARIO");
    }

    public static String getInteropNamespace() {
        return get(INTEROP_NAMESPACE, "interop");
    }

    static String getProviderPackages() {
        return get(PROVIDER_PACKAGES, "");
    }
}
