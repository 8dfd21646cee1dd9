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

	/**
	 * Parses the DMTF form, e.g. "00000001010101.001000:000" (1 day, 1 hour, 1 minute, 1.001 s).
	 */
	public CIMDateTimeInterval(String dmtf) {
		if (dmtf == null || !dmtf.matches("\\d{14}\\.\\d{6}:000")) {
			throw new IllegalArgumentException("not a DMTF interval: " + dmtf);
		}
		long days = Long.parseLong(dmtf.substring(0, 8));
		long secs = ((days * 24 + Long.parseLong(dmtf.substring(8, 10))) * 60 + Long.parseLong(dmtf.substring(10, 12))) * 60
				+ Long.parseLong(dmtf.substring(12, 14));
		mMillis = secs * 1000 + Long.parseLong(dmtf.substring(15, 21)) / 1000;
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
