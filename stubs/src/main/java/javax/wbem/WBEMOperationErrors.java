// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.wbem;

import javax.cim.CIMObjectPath;

/**
 * Builds the WBEMException for each kind of failure, with its CIM status code and a message that
 * names the operation and the object path.
 */
public final class WBEMOperationErrors {

	private WBEMOperationErrors() {
	}

	private static WBEMException make(int id, CIMObjectPath op, WBEMOperation operation, String text, String detail,
			Throwable cause) {
		StringBuilder sb = new StringBuilder();
		sb.append(operation == null ? "Operation" : operation.getName()).append(" on ").append(op).append(": ").append(text);
		if (detail != null) {
			sb.append(" (").append(detail).append(')');
		}
		return new WBEMException(id, sb.toString(), null, cause);
	}

	public static WBEMException getOtherFailureException(CIMObjectPath op, Throwable cause, WBEMOperation operation,
			String detail) {
		return make(WBEMException.CIM_ERR_FAILED, op, operation, String.valueOf(cause), detail, cause);
	}

	public static WBEMException getOtherFailureException(CIMObjectPath op, String message, WBEMOperation operation,
			String detail) {
		return make(WBEMException.CIM_ERR_FAILED, op, operation, message, detail, null);
	}

	public static WBEMException getWBEMServerExceedsLimitsException(CIMObjectPath op, WBEMOperation operation,
			String detail) {
		return make(WBEMException.CIM_ERR_SERVER_LIMITS_EXCEEDED, op, operation, "server limits exceeded", detail, null);
	}

	public static WBEMException getClassNotFoundException(CIMObjectPath op, WBEMOperation operation, String detail) {
		return make(WBEMException.CIM_ERR_INVALID_CLASS, op, operation, "class not found", detail, null);
	}

	public static WBEMException getInstanceNotFoundException(CIMObjectPath op, WBEMOperation operation, String detail) {
		return make(WBEMException.CIM_ERR_NOT_FOUND, op, operation, "instance not found", detail, null);
	}

	public static WBEMException getContinuationOnErrorNotSupportedException(CIMObjectPath op, WBEMOperation operation,
			String detail) {
		return make(WBEMException.CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED, op, operation,
				"continuation on error not supported", detail, null);
	}

	public static WBEMException getUnknownQueryLanguageException(CIMObjectPath op, String queryLanguage, String detail,
			WBEMOperation operation) {
		return make(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, op, operation,
				"query language not supported: " + queryLanguage, detail, null);
	}

	public static WBEMException getInvalidQueryException(CIMObjectPath op, String queryLanguage, String query,
			WBEMOperation operation, String detail) {
		return make(WBEMException.CIM_ERR_INVALID_QUERY, op, operation, "invalid " + queryLanguage + " query: " + query,
				detail, null);
	}

	public static WBEMException getOperationNotSupportedByWBEMServerException(CIMObjectPath op, WBEMOperation operation,
			String detail) {
		return make(WBEMException.CIM_ERR_NOT_SUPPORTED, op, operation, "operation not supported", detail, null);
	}

	public static WBEMException getNoSuchMethodException(CIMObjectPath op, String methodName, WBEMOperation operation) {
		return make(WBEMException.CIM_ERR_METHOD_NOT_FOUND, op, operation, "no such method: " + methodName, null, null);
	}

	public static WBEMException getMethodNotSupportedException(CIMObjectPath op, String text, WBEMOperation operation) {
		return make(WBEMException.CIM_ERR_NOT_SUPPORTED, op, operation, "method not supported: " + text, null, null);
	}

	public static WBEMException getClassHasSubClassesException(CIMObjectPath op, WBEMOperation operation, String detail) {
		return make(WBEMException.CIM_ERR_CLASS_HAS_CHILDREN, op, operation, "class has subclasses", detail, null);
	}

	public static WBEMException getClassHasInstancesException(CIMObjectPath op, WBEMOperation operation, String detail) {
		return make(WBEMException.CIM_ERR_CLASS_HAS_INSTANCES, op, operation, "class has instances", detail, null);
	}

	public static WBEMException getInvalidTimeoutException(CIMObjectPath op, long timeout, WBEMOperation operation,
			String detail) {
		return make(WBEMException.CIM_ERR_INVALID_OPERATION_TIMEOUT, op, operation, "invalid timeout: " + timeout, detail,
				null);
	}

	public static WBEMException getInvalidValueForInputParameterException(CIMObjectPath op, WBEMOperation operation,
			String text, String parameter, Object value) {
		return make(WBEMException.CIM_ERR_INVALID_PARAMETER, op, operation, text, parameter + " = " + value, null);
	}

	public static WBEMException getMissingInputParameterException(CIMObjectPath op, WBEMOperation operation,
			String text, String methodName) {
		return make(WBEMException.CIM_ERR_INVALID_PARAMETER, op, operation, text, methodName, null);
	}
}
