// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

/**
 * Open pull enumerations: each context names the iterator the providers fill, and every pull
 * takes the next page from it.
 */
class PullOperations {
    private final Map<String, CloseableAddableIterator<CIMInstance>> mContexts =
            new ConcurrentHashMap<String, CloseableAddableIterator<CIMInstance>>();

    EnumerateResponse<CIMInstance> openInstanceWithPathEnumeration(CloseableAddableIterator<CIMInstance> iterator,
            UnsignedInteger32 maxObjectCount, UnsignedInteger32 timeout) throws WBEMException {
        String context = UUID.randomUUID().toString();
        mContexts.put(context, iterator);
        return nextPage(context, iterator, maxObjectCount);
    }

    EnumerateResponse<CIMInstance> getMaxObjects(CIMObjectPath op, String context, UnsignedInteger32 maxObjectCount,
            OperationIteratorType type) throws WBEMException {
        CloseableAddableIterator<CIMInstance> iterator = null == context ? null : mContexts.get(context);
        if (null == iterator) {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT, "Unknown enumeration context " + context);
        }
        return nextPage(context, iterator, maxObjectCount);
    }

    void closeEnumeration(CIMObjectPath op, String context) throws WBEMException {
        CloseableAddableIterator<CIMInstance> iterator = null == context ? null : mContexts.remove(context);
        if (null == iterator) {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT, "Unknown enumeration context " + context);
        }
        iterator.close();
    }

    /**
     * At the end the context is dropped, and an exception a provider left in the iterator is
     * thrown.
     */
    private EnumerateResponse<CIMInstance> nextPage(String context, CloseableAddableIterator<CIMInstance> iterator,
            UnsignedInteger32 maxObjectCount) throws WBEMException {
        long max = null == maxObjectCount ? Long.MAX_VALUE : maxObjectCount.longValue();
        List<CIMInstance> page = new ArrayList<CIMInstance>();
        while (page.size() < max && iterator.hasNext()) {
            page.add(iterator.next());
        }
        boolean end = !iterator.hasNext();
        if (end) {
            mContexts.remove(context);
            if (null != iterator.getWBEMException()) {
                throw iterator.getWBEMException();
            }
        }
        return new EnumerateResponse<CIMInstance>(end ? null : context, new CloseableAddableIterator<CIMInstance>(page), end);
    }
}
