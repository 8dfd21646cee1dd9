package com.selsario.skywalk.common.util;

public class IPUtil {

	/**
	 * check bit by bit.
	 * @param subnetIp e.g. "192.168.0.0"
	 * @param subnetMask e.g. "255.255.255.0"
	 * @param testIp e.g. "192.168.0.1"
	 * @return "192.168.0.1" and "255.255.255.0" are in the same subnet of "192.168.0.0" so it return true
	 */
	public static boolean sameSubnet(String subnetIp, String subnetMask, String testIp) {
		if (subnetIp == null || subnetMask == null || testIp == null) {
			return false;
		}

		String[] subnetIpArray = subnetIp.split("\\.");
		String[] subnetMaskArray = subnetMask.split("\\.");
		String[] testIpArray = testIp.split("\\.");
		// Only dotted four-part strings are compared; anything else is false.
		if (subnetIpArray.length != 4 || subnetMaskArray.length != 4 || testIpArray.length != 4) {
			return false;
		}

		for (int i = 0; i < 4; i++) {
			int subnetIpValue;
			int subnetMaskValue;
			int testIpValue;
			try {
				subnetIpValue = Integer.parseInt(subnetIpArray[i]);
				subnetMaskValue = Integer.parseInt(subnetMaskArray[i]);
				testIpValue = Integer.parseInt(testIpArray[i]);
			} catch (NumberFormatException e) {
				return false;
			}

			if ((subnetIpValue & subnetMaskValue) != (testIpValue & subnetMaskValue)) {
				return false;
			}
		}

		return true;
	}

}
