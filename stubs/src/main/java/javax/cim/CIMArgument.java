// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

/**
 * An input or output argument of a method call.
 *
 * @param <E> the Java type of the value
 */
public class CIMArgument<E> extends CIMValuedElement<E> {

	public CIMArgument(String name, CIMDataType type, E value) {
		super(name, type, value);
	}
}
