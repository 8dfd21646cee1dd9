// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

/**
 * The declaration of a qualifier in a namespace; its path names the namespace and the qualifier.
 *
 * @param <E> the Java type of the default value
 */
public class CIMQualifierType<E> extends CIMValuedElement<E> {

	private final CIMObjectPath mPath;

	public CIMQualifierType(CIMObjectPath path, CIMDataType type, E value) {
		super(path.getObjectName(), type, value);
		mPath = path;
	}

	public CIMObjectPath getObjectPath() {
		return mPath;
	}
}
