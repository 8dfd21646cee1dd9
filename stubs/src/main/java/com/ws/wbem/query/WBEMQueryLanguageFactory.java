// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.query;

/**
 * Gives the query object for a query language name.
 */
public final class WBEMQueryLanguageFactory {
    private WBEMQueryLanguageFactory() {
    }

    /**
     * WQL and CQL (DMTF:CQL) are known; another name throws IllegalArgumentException.
     */
    public static WBEMQuery getQuery(String queryLanguage) {
        if ("WQL".equalsIgnoreCase(queryLanguage) || "CQL".equalsIgnoreCase(queryLanguage)
                || "DMTF:CQL".equalsIgnoreCase(queryLanguage)) {
            return new WBEMQuery();
        }
        throw new IllegalArgumentException("Unknown query language " + queryLanguage);
    }
}
