// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

/**
 * A CIM datetime value: a point in time or an interval, held in the DMTF text form.
 */
public abstract class CIMDateTime {

	/**
	 * @return the DMTF form, 25 characters
	 */
	public abstract String getDateTimeString();

	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((CIMDateTime) o).getDateTimeString().equals(getDateTimeString());
	}

	public int hashCode() {
		return getDateTimeString().hashCode();
	}

	public String toString() {
		return getDateTimeString();
	}
}
