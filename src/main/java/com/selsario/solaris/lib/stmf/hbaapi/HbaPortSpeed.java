/*
 * HbaPortSpeed maps host bus adapter port speeds to single-bit codes so that one int can carry
 * several speeds at once. fromCode turns one exact code back into a constant, and
 * portSpeedToString decodes a combined mask into readable labels.
 */
package com.selsario.solaris.lib.stmf.hbaapi;

public enum HbaPortSpeed {
	HBA_PORTSPEED_UNKNOWN(0),
	HBA_PORTSPEED_1GBIT(1),
	HBA_PORTSPEED_2GBIT(2),
	HBA_PORTSPEED_10GBIT(4),
	HBA_PORTSPEED_4GBIT(8),
	HBA_PORTSPEED_8GBIT(16),
	HBA_PORTSPEED_16GBIT(32),
	HBA_PORTSPEED_32GBIT(64),
	HBA_PORTSPEED_NOT_NEGOTIATED(1 << 15);

	/**
	 * Holds the bit value for this speed. UNKNOWN is 0, and NOT_NEGOTIATED is bit 15, which is
	 * 32768.
	 */
	public int speed;

	HbaPortSpeed(int speed) {
		this.speed = speed;
	}

	/**
	 * Scans the constants for an exact match, so it only resolves single values. For example, 8
	 * gives HBA_PORTSPEED_4GBIT and 0 gives UNKNOWN, but a mask such as 3 gives null.
	 */
	public static HbaPortSpeed fromCode(int code) {
		for (HbaPortSpeed hps : HbaPortSpeed.class.getEnumConstants()) {
			if (hps.speed == code)
				return hps;
		}
		return null;
	}

	/**
	 * Tests each bit in turn and appends a label plus a trailing space, in ascending speed order
	 * rather than flag order. For example, 0x24 (4 | 32) yields "10Gb 16Gb ". A mask with no known
	 * bit, such as 0, yields "not established ".
	 */
	public static String portSpeedToString(int portSpeed) {
		StringBuffer sb = new StringBuffer();
    	boolean foundSpeed = false;

		if ((portSpeed  & HbaPortSpeed.HBA_PORTSPEED_1GBIT.speed) == HbaPortSpeed.HBA_PORTSPEED_1GBIT.speed)
		{
    		sb.append("1Gb ");
    		foundSpeed = true;
    	}

    	if ((portSpeed  & HbaPortSpeed.HBA_PORTSPEED_2GBIT.speed) == HbaPortSpeed.HBA_PORTSPEED_2GBIT.speed)
    	{
    		sb.append("2Gb ");
    		foundSpeed = true;
    	}

    	if ((portSpeed  & HbaPortSpeed.HBA_PORTSPEED_4GBIT.speed) == HbaPortSpeed.HBA_PORTSPEED_4GBIT.speed)
    	{
    		sb.append("4Gb ");
    		foundSpeed = true;
    	}

    	if ((portSpeed  & HbaPortSpeed.HBA_PORTSPEED_8GBIT.speed) == HbaPortSpeed.HBA_PORTSPEED_8GBIT.speed)
    	{
    		sb.append("8Gb ");
    		foundSpeed = true;
    	}

    	if ((portSpeed  & HbaPortSpeed.HBA_PORTSPEED_10GBIT.speed) == HbaPortSpeed.HBA_PORTSPEED_10GBIT.speed)
    	{
    		sb.append("10Gb ");
    		foundSpeed = true;
    	}

    	if ((portSpeed  & HbaPortSpeed.HBA_PORTSPEED_16GBIT.speed) == HbaPortSpeed.HBA_PORTSPEED_16GBIT.speed)
    	{
    		sb.append("16Gb ");
    		foundSpeed = true;
    	}

    	if ((portSpeed  & HbaPortSpeed.HBA_PORTSPEED_32GBIT.speed) == HbaPortSpeed.HBA_PORTSPEED_32GBIT.speed)
    	{
    		sb.append("32Gb ");
    		foundSpeed = true;
    	}

    	if ((portSpeed  & HbaPortSpeed.HBA_PORTSPEED_NOT_NEGOTIATED.speed) == HbaPortSpeed.HBA_PORTSPEED_NOT_NEGOTIATED.speed)
    	{
    		sb.append("not established ");
    		foundSpeed = true;
    	}

    	// This fallback also covers 0, where no bit is set.
    	if (false == foundSpeed) sb.append("not established ");

    	return sb.toString();
	}
}
