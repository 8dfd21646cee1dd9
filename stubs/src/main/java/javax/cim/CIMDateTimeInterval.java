// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.cim;

/**
 * A length of time, in the DMTF form ddddddddhhmmss.mmmmmm:000.
 */
public class CIMDateTimeInterval extends CIMDateTime {

	private final long mMillis;

	public CIMDateTimeInterval(long milliseconds) {
		if (milliseconds < 0) {
			throw new IllegalArgumentException("negative interval: " + milliseconds);
		}
		mMillis = milliseconds;
	}

	public long getTotalMilliseconds() {
		return mMillis;
	}

	public String getDateTimeString() {
		long s = mMillis / 1000;
		return String.format("%08d%02d%02d%02d.%06d:000", s / 86400, s / 3600 % 24, s / 60 % 60, s % 60,
				mMillis % 1000 * 1000);
	}
}
