// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An instance of a CIM class: its object path and its properties.
 */
public class CIMInstance {

	private final CIMObjectPath mPath;
	private final CIMProperty<?>[] mProperties;

	public CIMInstance(CIMObjectPath path, CIMProperty<?>[] properties) {
		mPath = path;
		mProperties = properties == null ? new CIMProperty<?>[0] : properties.clone();
	}

	public CIMObjectPath getObjectPath() {
		return mPath;
	}

	public String getClassName() {
		return mPath == null ? null : mPath.getObjectName();
	}

	public CIMProperty<?>[] getProperties() {
		return mProperties.clone();
	}

	/**
	 * @return the key properties
	 */
	public CIMProperty<?>[] getKeys() {
		List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
		for (CIMProperty<?> p : mProperties) {
			if (p.isKey()) {
				keys.add(p);
			}
		}
		return keys.toArray(new CIMProperty<?>[keys.size()]);
	}

	/**
	 * @return the property of that name (case ignored), or null
	 */
	public CIMProperty<?> getProperty(String name) {
		for (CIMProperty<?> p : mProperties) {
			if (p.getName().equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * @return the value of the property of that name, or null when there is no such property
	 */
	public Object getPropertyValue(String name) {
		CIMProperty<?> p = getProperty(name);
		return p == null ? null : p.getValue();
	}

	/**
	 * A copy holding only the listed properties (case ignored); a null list keeps them all.
	 */
	public CIMInstance filterProperties(String[] propertyList) {
		if (propertyList == null) {
			return this;
		}
		Set<String> names = new HashSet<String>();
		for (String n : propertyList) {
			if (n != null) {
				names.add(n.toLowerCase());
			}
		}
		List<CIMProperty<?>> kept = new ArrayList<CIMProperty<?>>();
		for (CIMProperty<?> p : mProperties) {
			if (names.contains(p.getName().toLowerCase())) {
				kept.add(p);
			}
		}
		return new CIMInstance(mPath, kept.toArray(new CIMProperty<?>[kept.size()]));
	}

	/**
	 * Same path and the same properties, in any order.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof CIMInstance)) {
			return false;
		}
		CIMInstance ci = (CIMInstance) o;
		return (mPath == null ? ci.mPath == null : mPath.equals(ci.mPath))
				&& new HashSet<CIMProperty<?>>(Arrays.asList(mProperties))
						.equals(new HashSet<CIMProperty<?>>(Arrays.asList(ci.mProperties)));
	}

	public int hashCode() {
		int h = mPath == null ? 0 : mPath.hashCode();
		for (CIMProperty<?> p : mProperties) {
			h += p.hashCode();
		}
		return h;
	}

	/**
	 * MOF-like text: instance of Class { Name = value; ... };
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("instance of ").append(getClassName()).append(" {\n");
		for (CIMProperty<?> p : mProperties) {
			sb.append("\t").append(p).append(";\n");
		}
		return sb.append("};").toString();
	}
}
