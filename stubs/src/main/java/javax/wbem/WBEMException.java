// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.wbem;

import javax.cim.CIMInstance;

/**
 * A failed CIM operation, with its DMTF CIM status code and optional CIM_Error instances.
 */
public class WBEMException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int CIM_ERR_FAILED = 1;
	public static final int CIM_ERR_ACCESS_DENIED = 2;
	public static final int CIM_ERR_INVALID_NAMESPACE = 3;
	public static final int CIM_ERR_INVALID_PARAMETER = 4;
	public static final int CIM_ERR_INVALID_CLASS = 5;
	public static final int CIM_ERR_NOT_FOUND = 6;
	public static final int CIM_ERR_NOT_SUPPORTED = 7;
	public static final int CIM_ERR_CLASS_HAS_CHILDREN = 8;
	public static final int CIM_ERR_CLASS_HAS_INSTANCES = 9;
	public static final int CIM_ERR_INVALID_SUPERCLASS = 10;
	public static final int CIM_ERR_ALREADY_EXISTS = 11;
	public static final int CIM_ERR_NO_SUCH_PROPERTY = 12;
	public static final int CIM_ERR_TYPE_MISMATCH = 13;
	public static final int CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED = 14;
	public static final int CIM_ERR_INVALID_QUERY = 15;
	public static final int CIM_ERR_METHOD_NOT_AVAILABLE = 16;
	public static final int CIM_ERR_METHOD_NOT_FOUND = 17;
	public static final int CIM_ERR_NAMESPACE_NOT_EMPTY = 20;
	public static final int CIM_ERR_INVALID_ENUMERATION_CONTEXT = 21;
	public static final int CIM_ERR_INVALID_OPERATION_TIMEOUT = 22;
	public static final int CIM_ERR_PULL_HAS_BEEN_ABANDONED = 23;
	public static final int CIM_ERR_PULL_CANNOT_BE_ABANDONED = 24;
	public static final int CIM_ERR_FILTERED_ENUMERATION_NOT_SUPPORTED = 25;
	public static final int CIM_ERR_CONTINUATION_ON_ERROR_NOT_SUPPORTED = 26;
	public static final int CIM_ERR_SERVER_LIMITS_EXCEEDED = 27;
	public static final int CIM_ERR_SERVER_IS_SHUTTING_DOWN = 28;

	private final int mID;
	private final CIMInstance[] mErrors;

	/**
	 * A CIM_ERR_FAILED with this message.
	 */
	public WBEMException(String message) {
		this(CIM_ERR_FAILED, message);
	}

	public WBEMException(int id) {
		this(id, null);
	}

	public WBEMException(int id, String message) {
		this(id, message, null, null);
	}

	public WBEMException(int id, String message, CIMInstance[] errors, Throwable cause) {
		super(message, cause);
		mID = id;
		mErrors = errors;
	}

	/**
	 * @return the CIM status code, e.g. CIM_ERR_NOT_FOUND
	 */
	public int getID() {
		return mID;
	}

	/**
	 * @return the CIM_Error instances, or null
	 */
	public CIMInstance[] getCIMErrors() {
		return mErrors == null ? null : mErrors.clone();
	}

	public String toString() {
		String m = getLocalizedMessage();
		return getClass().getName() + ": CIM status " + mID + (m == null ? "" : " (" + m + ")");
	}
}
