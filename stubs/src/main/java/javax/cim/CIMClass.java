// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * A CIM class declaration: its path, superclass, qualifiers, properties and methods.
 */
public class CIMClass {

	private final CIMObjectPath mPath;
	private final String mSuperClass;
	private final CIMQualifier<?>[] mQualifiers;
	private final CIMClassProperty<?>[] mProperties;
	private final CIMMethod<?>[] mMethods;

	public CIMClass(CIMObjectPath path, String superClass, CIMQualifier<?>[] qualifiers,
			CIMClassProperty<?>[] properties, CIMMethod<?>[] methods) {
		mPath = path;
		mSuperClass = superClass;
		mQualifiers = qualifiers == null ? new CIMQualifier<?>[0] : qualifiers.clone();
		mProperties = properties == null ? new CIMClassProperty<?>[0] : properties.clone();
		mMethods = methods == null ? new CIMMethod<?>[0] : methods.clone();
	}

	public CIMObjectPath getObjectPath() {
		return mPath;
	}

	public String getName() {
		return mPath.getObjectName();
	}

	public CIMClassProperty<?>[] getProperties() {
		return mProperties.clone();
	}

	/**
	 * @return the method of that name (case ignored), or null
	 */
	public CIMMethod<?> getMethod(String name) {
		for (CIMMethod<?> m : mMethods) {
			if (m.getName().equalsIgnoreCase(name)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * A copy without the inherited properties when localOnly, and without the class and method
	 * qualifiers unless includeQualifiers.
	 */
	public CIMClass filterProperties(boolean localOnly, boolean includeQualifiers) {
		List<CIMClassProperty<?>> props = new ArrayList<CIMClassProperty<?>>();
		for (CIMClassProperty<?> p : mProperties) {
			if (!localOnly || !p.isPropagated()) {
				props.add(p);
			}
		}
		CIMMethod<?>[] methods = mMethods;
		if (!includeQualifiers) {
			methods = new CIMMethod<?>[mMethods.length];
			for (int i = 0; i < methods.length; i++) {
				methods[i] = mMethods[i].withoutQualifiers();
			}
		}
		return new CIMClass(mPath, mSuperClass, includeQualifiers ? mQualifiers : null,
				props.toArray(new CIMClassProperty<?>[props.size()]), methods);
	}

	public boolean equals(Object o) {
		if (!(o instanceof CIMClass)) {
			return false;
		}
		CIMClass c = (CIMClass) o;
		return mPath.equals(c.mPath) && (mSuperClass == null ? c.mSuperClass == null : mSuperClass.equalsIgnoreCase(c.mSuperClass))
				&& new HashSet<Object>(Arrays.asList(mProperties)).equals(new HashSet<Object>(Arrays.asList(c.mProperties)))
				&& new HashSet<Object>(Arrays.asList(mMethods)).equals(new HashSet<Object>(Arrays.asList(c.mMethods)))
				&& new HashSet<Object>(Arrays.asList(mQualifiers)).equals(new HashSet<Object>(Arrays.asList(c.mQualifiers)));
	}

	public int hashCode() {
		return mPath.hashCode();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("class ").append(getName());
		if (mSuperClass != null) {
			sb.append(" : ").append(mSuperClass);
		}
		sb.append(" {\n");
		for (CIMClassProperty<?> p : mProperties) {
			sb.append('\t').append(p.getDataType()).append(' ').append(p).append(";\n");
		}
		for (CIMMethod<?> m : mMethods) {
			sb.append('\t').append(m).append(";\n");
		}
		return sb.append("};").toString();
	}
}
