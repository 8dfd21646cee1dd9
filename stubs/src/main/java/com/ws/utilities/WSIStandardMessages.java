// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.utilities;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The server's message texts, looked up by key and filled with their arguments.
 */
public final class WSIStandardMessages {
    private static final Map<String, String> MESSAGES = new HashMap<String, String>();

    static {
        MESSAGES.put("ERROR_PROVIDER_NOT_REGISTERED", "No provider is registered for class {0}");
        MESSAGES.put("ERROR_CIMOM_REPOSITORY_INIT", "The CIM repository could not be initialized");
    }

    private WSIStandardMessages() {
    }

    /**
     * An unknown key is returned as it is.
     */
    public static String getMessage(String key, Object... args) {
        String text = MESSAGES.get(key);
        return null == text ? key : MessageFormat.format(text, args);
    }
}
