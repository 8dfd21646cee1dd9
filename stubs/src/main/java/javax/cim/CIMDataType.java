// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

/**
 * The type of a CIM value: one of the intrinsic types, a reference to a class, and whether it is
 * an array.
 */
public class CIMDataType {

	private static final int UINT8 = 1;
	private static final int UINT16 = 3;
	private static final int UINT32 = 5;
	private static final int UINT64 = 7;
	private static final int STRING = 9;
	private static final int BOOLEAN = 10;
	private static final int DATETIME = 13;
	private static final int REFERENCE = 15;
	private static final int OBJECT = 16;

	private static final String[] NAMES = { null, "uint8", null, "uint16", null, "uint32", null, "uint64", null,
			"string", "boolean", null, null, "datetime", null, "ref", "object" };

	public static final CIMDataType UINT8_T = new CIMDataType(UINT8, false);
	public static final CIMDataType UINT16_T = new CIMDataType(UINT16, false);
	public static final CIMDataType UINT16_ARRAY_T = new CIMDataType(UINT16, true);
	public static final CIMDataType UINT32_T = new CIMDataType(UINT32, false);
	public static final CIMDataType UINT64_T = new CIMDataType(UINT64, false);
	public static final CIMDataType UINT64_ARRAY_T = new CIMDataType(UINT64, true);
	public static final CIMDataType STRING_T = new CIMDataType(STRING, false);
	public static final CIMDataType STRING_ARRAY_T = new CIMDataType(STRING, true);
	public static final CIMDataType BOOLEAN_T = new CIMDataType(BOOLEAN, false);
	public static final CIMDataType BOOLEAN_ARRAY_T = new CIMDataType(BOOLEAN, true);
	public static final CIMDataType DATETIME_T = new CIMDataType(DATETIME, false);
	public static final CIMDataType DATETIME_ARRAY_T = new CIMDataType(DATETIME, true);
	public static final CIMDataType OBJECT_T = new CIMDataType(OBJECT, false);
	public static final CIMDataType OBJECT_ARRAY_T = new CIMDataType(OBJECT, true);

	private final int mType;
	private final boolean mArray;
	private final String mRefClassName;
	private final int mSize;

	private CIMDataType(int type, boolean array) {
		mType = type;
		mArray = array;
		mRefClassName = null;
		mSize = -1;
	}

	/**
	 * A reference to an instance of the given class.
	 */
	public CIMDataType(String refClassName) {
		mType = REFERENCE;
		mArray = false;
		mRefClassName = refClassName;
		mSize = -1;
	}

	/**
	 * An array of size references to instances of the given class.
	 */
	public CIMDataType(String refClassName, int size) {
		mType = REFERENCE;
		mArray = true;
		mRefClassName = refClassName;
		mSize = size;
	}

	public boolean equals(Object o) {
		if (!(o instanceof CIMDataType)) {
			return false;
		}
		CIMDataType t = (CIMDataType) o;
		return t.mType == mType && t.mArray == mArray && t.mSize == mSize
				&& (mRefClassName == null ? t.mRefClassName == null : mRefClassName.equalsIgnoreCase(t.mRefClassName));
	}

	public int hashCode() {
		return mType * 2 + (mArray ? 1 : 0) + (mRefClassName == null ? 0 : 31 * mRefClassName.toLowerCase().hashCode());
	}

	/**
	 * The MOF spelling, e.g. "uint16[]", "CIM_StoragePool ref" or "CIM_Error ref[2]".
	 */
	public String toString() {
		String s = mType == REFERENCE ? (mRefClassName + " ref") : NAMES[mType];
		return mArray ? s + "[" + (mSize < 0 ? "" : String.valueOf(mSize)) + "]" : s;
	}
}
