// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

import java.util.Calendar;

/**
 * A point in time, in the DMTF form yyyymmddhhmmss.mmmmmmsutc (utc: offset in minutes).
 */
public class CIMDateTimeAbsolute extends CIMDateTime {

	private final String mValue;

	/**
	 * The current time in the local time zone.
	 */
	public CIMDateTimeAbsolute() {
		Calendar c = Calendar.getInstance();
		int offset = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 60000;
		mValue = String.format("%04d%02d%02d%02d%02d%02d.%06d%c%03d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND) * 1000, offset < 0 ? '-' : '+', Math.abs(offset));
	}

	public String getDateTimeString() {
		return mValue;
	}
}
