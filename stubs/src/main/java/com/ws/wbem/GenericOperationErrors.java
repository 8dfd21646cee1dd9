// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Builds the WBEMException a provider throws for the usual failures, with the CIM status code of
 * DSP0200 and a message naming the operation and the object.
 */
public final class GenericOperationErrors {
    private static final int ACCESS_DENIED = WBEMException.CIM_ERR_ACCESS_DENIED;
    private static final int INVALID_PARAMETER = WBEMException.CIM_ERR_INVALID_PARAMETER;
    private static final int QUERY_LANGUAGE_NOT_SUPPORTED = WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED;
    private static final int INVALID_QUERY = WBEMException.CIM_ERR_INVALID_QUERY;
    private static final int METHOD_NOT_FOUND = WBEMException.CIM_ERR_METHOD_NOT_FOUND;
    private static final int CONTINUATION_ON_ERROR_NOT_SUPPORTED = WBEMException.CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED;

    private GenericOperationErrors() {
    }

    public static WBEMException getAccessDeniedException() {
        return new WBEMException(ACCESS_DENIED, "Access denied");
    }

    public static WBEMException getContinuationOnErrorNotSupportedException(CIMObjectPath op, String operation, String className) {
        return error(CONTINUATION_ON_ERROR_NOT_SUPPORTED, op, operation, "continue on error is not supported by " + className, null);
    }

    public static WBEMException getInstanceNotFoundException(CIMObjectPath op, String operation, String detail) {
        return error(WBEMException.CIM_ERR_NOT_FOUND, op, operation, "instance not found " + detail, null);
    }

    public static WBEMException getInvalidQueryException(CIMObjectPath op, String queryLanguage, String query, String operation, String detail) {
        return error(INVALID_QUERY, op, operation, "invalid " + queryLanguage + " query: " + query + (null == detail ? "" : " (" + detail + ")"), null);
    }

    public static WBEMException getInvalidValueForInputParameterException(CIMObjectPath op, String message, String operation, String parameter, String detail) {
        return error(INVALID_PARAMETER, op, operation, "invalid value for parameter " + parameter + ": " + message + " (" + detail + ")", null);
    }

    public static WBEMException getMethodNotSupportedException(CIMObjectPath op, String method, String operation) {
        return error(WBEMException.CIM_ERR_NOT_SUPPORTED, op, operation, "method not supported: " + method, null);
    }

    public static WBEMException getMissingInputParameterException(CIMObjectPath op, String method, String message, String parameter) {
        return error(INVALID_PARAMETER, op, method, "missing parameter " + parameter + ": " + message, null);
    }

    public static WBEMException getNoSuchMethodException(CIMObjectPath op, String method, String operation) {
        return error(METHOD_NOT_FOUND, op, operation, "no such method: " + method, null);
    }

    public static WBEMException getOperationNotSupportedByProviderException(CIMObjectPath op, String operation, String className) {
        return error(WBEMException.CIM_ERR_NOT_SUPPORTED, op, operation, "operation not supported by the provider of " + className, null);
    }

    public static WBEMException getOtherFailureException(CIMObjectPath op, Throwable cause, String operation, String detail) {
        return error(WBEMException.CIM_ERR_FAILED, op, operation, detail + ": " + cause, cause);
    }

    public static WBEMException getOtherFailureException(CIMObjectPath op, String message, String operation, String detail) {
        return error(WBEMException.CIM_ERR_FAILED, op, operation, detail + ": " + message, null);
    }

    public static WBEMException getUnknownInputParameterException(CIMObjectPath op, String message, String operation, String detail) {
        return error(INVALID_PARAMETER, op, operation, message + " (" + detail + ")", null);
    }

    public static WBEMException getUnknownQueryLanguageException(CIMObjectPath op, String queryLanguage, String detail, String operation) {
        return error(QUERY_LANGUAGE_NOT_SUPPORTED, op, operation, "query language not supported: " + queryLanguage, null);
    }

    private static WBEMException error(int id, CIMObjectPath op, String operation, String message, Throwable cause) {
        return new WBEMException(id, operation + " on " + op + ": " + message, (CIMInstance[]) null, cause);
    }
}
