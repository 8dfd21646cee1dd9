// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

import java.util.ArrayList;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * The WBEM server the protocol handlers pass their requests to, each with the authentication of
 * its sender.
 */
public interface WBEMServer {

    CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath objectName, boolean deep, String[] propertyList,
            WBEMServerAuthentication auth) throws WBEMException;

    CIMInstance getInstance(CIMObjectPath objectName, String[] propertyList, WBEMServerAuthentication auth)
            throws WBEMException;

    CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath objectName, String assocClass, String resultClass,
            String role, String resultRole, String[] propertyList, WBEMServerAuthentication auth) throws WBEMException;

    CloseableIterator<CIMInstance> referenceInstances(CIMObjectPath objectName, String assocClass, String role,
            String[] propertyList, WBEMServerAuthentication auth) throws WBEMException;

    CloseableIterator<CIMObjectPath> enumerateClassNames(CIMObjectPath objectName, boolean deep,
            WBEMServerAuthentication auth) throws WBEMException;

    Object invokeMethod(CIMObjectPath objectName, String methodName, CIMArgument<?>[] inArgs,
            ArrayList<CIMArgument<?>> outArgs, WBEMServerAuthentication auth) throws WBEMException;

    void close();
}
