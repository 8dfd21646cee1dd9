// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem;

import com.ws.wbem.jserver.TProviderClient;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.WBEMQueryLanguageFactory;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Keeps the indication filters a provider supports and the ones subscribers activated, and hands
 * each indication that an active filter selects to the server through the provider handle.
 */
public class IndicationManager {
    private final ProviderHandle mHandle;
    private final String mClassName;
    private final Logger mLogger;
    private final List<WBEMQuery> mSupported = new ArrayList<WBEMQuery>();
    private final Map<String, WBEMQuery> mActive = new LinkedHashMap<String, WBEMQuery>();

    public IndicationManager(ProviderHandle handle, String className, Logger logger) {
        mHandle = handle;
        mClassName = className;
        mLogger = logger;
    }

    public synchronized void registerSupportedFilterQueries(String[] queries) {
        for (String query : queries) {
            mSupported.add(parse(query, "WQL"));
        }
    }

    /**
     * Refuses a filter whose indication class none of the supported queries selects.
     */
    public synchronized void authorizeFilter(CIMInstance filter) throws WBEMException {
        WBEMQuery query = parse(filter);
        for (WBEMQuery supported : mSupported) {
            if (null != supported && null != query && FQLParser.isA(query.getFromClassName(), supported.getFromClassName())) {
                return;
            }
        }
        throw GenericOperationErrors.getOperationNotSupportedByProviderException(filter.getObjectPath(), "AuthorizeFilter", mClassName);
    }

    public synchronized void activateFilter(CIMInstance filter, CIMInstance subscription) throws WBEMException {
        WBEMQuery query = parse(filter);
        if (null == query) {
            throw GenericOperationErrors.getInvalidQueryException(filter.getObjectPath(), "WQL", String.valueOf(filter.getPropertyValue("Query")), "ActivateFilter", null);
        }
        mActive.put(String.valueOf(filter.getPropertyValue("Query")), query);
    }

    public synchronized void deActivateFilter(CIMInstance filter) {
        mActive.remove(String.valueOf(filter.getPropertyValue("Query")));
    }

    public synchronized boolean hasActiveSubscriptions(IndicationType type) {
        for (WBEMQuery query : mActive.values()) {
            if (FQLParser.isA(type.getClassName(), query.getFromClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the instance (and the one before a modification) into an indication of the type's
     * class and delivers it.
     */
    public void deliverInstanceIndication(IndicationType type, CIMInstance source, CIMInstance previous) throws WBEMException {
        List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        props.add(new CIMProperty<CIMInstance>("SourceInstance", CIMDataType.OBJECT_T, source));
        if (null != previous) {
            props.add(new CIMProperty<CIMInstance>("PreviousInstance", CIMDataType.OBJECT_T, previous));
        }
        props.add(new CIMProperty<CIMDateTimeAbsolute>("IndicationTime", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute()));
        CIMObjectPath sp = source.getObjectPath();
        CIMObjectPath op = new CIMObjectPath(sp.getScheme(), sp.getHost(), sp.getPort(), sp.getNamespace(), type.getClassName(), null);
        deliverIndication(type, new CIMInstance(op, props.toArray(new CIMProperty<?>[props.size()])));
    }

    /**
     * Delivered once when at least one active filter of this type selects it.
     */
    public void deliverIndication(IndicationType type, CIMInstance indication) throws WBEMException {
        boolean selected = false;
        synchronized (this) {
            for (WBEMQuery query : mActive.values()) {
                selected |= FQLParser.isA(type.getClassName(), query.getFromClassName()) && query.testWhereClause(indication);
            }
        }
        if (selected && mHandle instanceof TProviderClient) {
            ((TProviderClient) mHandle).deliverEvent(indication, null);
        }
    }

    private WBEMQuery parse(CIMInstance filter) {
        Object language = filter.getPropertyValue("QueryLanguage");
        return parse((String) filter.getPropertyValue("Query"), null == language ? "WQL" : language.toString());
    }

    private WBEMQuery parse(String query, String language) {
        try {
            WBEMQuery q = WBEMQueryLanguageFactory.getQuery(language);
            if (q.initialize(query)) {
                return q;
            }
        } catch (IllegalArgumentException e) {
            mLogger.log(Level.FINE, "Unknown filter query language {0}", language);
        }
        mLogger.log(Level.WARNING, "Filter query not understood: {0}", query);
        return null;
    }
}
