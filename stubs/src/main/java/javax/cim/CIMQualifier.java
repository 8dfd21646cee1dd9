// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

/**
 * A qualifier on a class, property, method or parameter, e.g. OUT = true.
 *
 * @param <E> the Java type of the value
 */
public class CIMQualifier<E> extends CIMValuedElement<E> {

	public CIMQualifier(String name, CIMDataType type, E value) {
		super(name, type, value);
	}
}
