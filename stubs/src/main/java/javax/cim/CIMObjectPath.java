// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

import java.util.Arrays;

/**
 * The path of a CIM class or instance: scheme, host, port, namespace, class name and, for an
 * instance, its key properties.
 */
public class CIMObjectPath {

	private static final CIMProperty<?>[] NO_KEYS = new CIMProperty<?>[0];

	private final String mScheme;
	private final String mHost;
	private final String mPort;
	private final String mNamespace;
	private final String mObjectName;
	private final CIMProperty<?>[] mKeys;

	/**
	 * A path holding only a class name.
	 */
	public CIMObjectPath(String objectName) {
		this(null, null, null, null, objectName, null);
	}

	public CIMObjectPath(String scheme, String host, String port, String namespace, String objectName,
			CIMProperty<?>[] keys) {
		mScheme = scheme;
		mHost = host;
		mPort = port;
		mNamespace = namespace;
		mObjectName = objectName;
		mKeys = keys == null ? NO_KEYS : keys.clone();
	}

	public String getScheme() {
		return mScheme;
	}

	public String getHost() {
		return mHost;
	}

	public String getPort() {
		return mPort;
	}

	public String getNamespace() {
		return mNamespace;
	}

	public String getObjectName() {
		return mObjectName;
	}

	/**
	 * @return the keys, an empty array for a class path
	 */
	public CIMProperty<?>[] getKeys() {
		return mKeys.clone();
	}

	/**
	 * @return the key of that name (case ignored), or null
	 */
	public CIMProperty<?> getKey(String name) {
		for (CIMProperty<?> k : mKeys) {
			if (k.getName().equalsIgnoreCase(name)) {
				return k;
			}
		}
		return null;
	}

	/**
	 * @return the value of the key of that name, or null when there is no such key
	 */
	public Object getKeyValue(String name) {
		CIMProperty<?> k = getKey(name);
		return k == null ? null : k.getValue();
	}

	/**
	 * Compares class name and keys only, not host or namespace.
	 */
	public boolean equalsModelPath(CIMObjectPath op) {
		if (op == null || !eqi(mObjectName, op.mObjectName) || mKeys.length != op.mKeys.length) {
			return false;
		}
		for (CIMProperty<?> k : mKeys) {
			CIMProperty<?> other = op.getKey(k.getName());
			if (other == null || !Arrays.deepEquals(new Object[] { k.getValue() }, new Object[] { other.getValue() })) {
				return false;
			}
		}
		return true;
	}

	public boolean equals(Object o) {
		if (!(o instanceof CIMObjectPath)) {
			return false;
		}
		CIMObjectPath op = (CIMObjectPath) o;
		return eqi(mHost, op.mHost) && eqi(mNamespace, op.mNamespace) && equalsModelPath(op);
	}

	public int hashCode() {
		int h = lower(mObjectName).hashCode() * 31 + lower(mNamespace).hashCode();
		for (CIMProperty<?> k : mKeys) {
			h += lower(k.getName()).hashCode() ^ Arrays.deepHashCode(new Object[] { k.getValue() });
		}
		return h;
	}

	/**
	 * The WBEM URI form, e.g. //host:5988/root/cimv2:CIM_Foo.Name="a",Id=3
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (mHost != null) {
			if (mScheme != null) {
				sb.append(mScheme).append(':');
			}
			sb.append("//").append(mHost);
			if (mPort != null) {
				sb.append(':').append(mPort);
			}
			sb.append('/');
		}
		if (mNamespace != null) {
			sb.append(mNamespace).append(':');
		}
		sb.append(mObjectName);
		for (int i = 0; i < mKeys.length; i++) {
			sb.append(i == 0 ? '.' : ',').append(mKeys[i].getName()).append('=')
					.append(CIMValuedElement.valueToString(mKeys[i].getValue()));
		}
		return sb.toString();
	}

	private static boolean eqi(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	private static String lower(String s) {
		return s == null ? "" : s.toLowerCase();
	}
}
