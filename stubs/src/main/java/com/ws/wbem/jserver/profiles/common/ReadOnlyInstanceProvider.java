// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.WBEMQueryLanguageFactory;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullInstanceProvider;

/**
 * Base of the server's own providers whose instances are computed: getInstance and execQuery
 * work on enumerateInstances; creating, changing, deleting and methods are not supported.
 */
public abstract class ReadOnlyInstanceProvider implements PullInstanceProvider {
    protected final String mClassName;
    protected ProviderHandle mHandle;

    protected ReadOnlyInstanceProvider(String className) {
        mClassName = className;
    }

    public String getClassName() {
        return mClassName;
    }

    public void initialize(ProviderHandle handle) throws WBEMException {
        mHandle = handle;
    }

    public void close() throws WBEMException {
    }

    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
        CloseableIterator<CIMInstance> all = enumerateInstances(op, propertyList, null, null, false);
        while (all.hasNext()) {
            CIMInstance ci = all.next();
            if (op.equalsModelPath(ci.getObjectPath())) {
                all.close();
                return ci;
            }
        }
        throw GenericOperationErrors.getInstanceNotFoundException(op, "GetInstance", op.getObjectName());
    }

    public boolean instanceExists(CIMObjectPath op) throws WBEMException {
        try {
            getInstance(op, new String[0]);
            return true;
        } catch (WBEMException we) {
            if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                throw we;
            }
            return false;
        }
    }

    public CloseableIterator<CIMInstance> execQuery(CIMObjectPath op, String query, String queryLanguage) throws WBEMException {
        WBEMQuery wq;
        try {
            wq = WBEMQueryLanguageFactory.getQuery(queryLanguage);
        } catch (IllegalArgumentException e) {
            throw GenericOperationErrors.getUnknownQueryLanguageException(op, queryLanguage, null, "ExecuteQuery");
        }
        if (!wq.initialize(query)) {
            throw GenericOperationErrors.getInvalidQueryException(op, queryLanguage, query, "ExecuteQuery", null);
        }
        List<CIMInstance> result = new ArrayList<CIMInstance>();
        CloseableIterator<CIMInstance> all = enumerateInstances(op, null, null, null, false);
        while (all.hasNext()) {
            CIMInstance ci = all.next();
            if (wq.testWhereClause(ci)) {
                result.add(wq.applySelectList(ci));
            }
        }
        return new CloseableAddableIterator<CIMInstance>(result);
    }

    public CIMObjectPath createInstance(CIMInstance ci) throws WBEMException {
        throw GenericOperationErrors.getOperationNotSupportedByProviderException(ci.getObjectPath(), "CreateInstance", mClassName);
    }

    public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException {
        throw GenericOperationErrors.getOperationNotSupportedByProviderException(ci.getObjectPath(), "ModifyInstance", mClassName);
    }

    public void deleteInstance(CIMObjectPath op) throws WBEMException {
        throw GenericOperationErrors.getOperationNotSupportedByProviderException(op, "DeleteInstance", mClassName);
    }

    public Object invokeMethod(CIMObjectPath op, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
            throws WBEMException {
        throw GenericOperationErrors.getMethodNotSupportedException(op, methodName, "InvokeMethod");
    }

    /**
     * A path of this class in the namespace (and on the host) of the given one.
     */
    protected CIMObjectPath path(CIMObjectPath like, String className, CIMProperty<?>[] keys) {
        return new CIMObjectPath(like.getScheme(), like.getHost(), like.getPort(), like.getNamespace(), className, keys);
    }
}
