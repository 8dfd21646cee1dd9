/*
 * Maps host bus adapter port speed codes, each a single bit, to enum constants, and turns a speed
 * bitmask into a readable list of speed labels. fromCode needs an exact match to one constant,
 * while portSpeedToString tests each bit on its own so that a mask holding several speeds can be
 * shown.
 */
package com.selsario.solaris.lib.stmf.hbaapi;

public enum HbaPortSpeed {
    HBA_PORTSPEED_UNKNOWN(0), /* Unknown - transceiver incapable of reporting */
    HBA_PORTSPEED_1GBIT(1), /* 1 GBit/sec */
    HBA_PORTSPEED_2GBIT(2), /* 2 GBit/sec */
    /**
     * The 10 Gbit constant holds bit value 4, below the 4 and 8 Gbit bits, so code values do not
     * rise with speed.
     */
    HBA_PORTSPEED_10GBIT(4), /* 10 GBit/sec */
    HBA_PORTSPEED_4GBIT(8), /* 4 GBit/sec */
    HBA_PORTSPEED_8GBIT(16), /* 8 GBit/sec */
    HBA_PORTSPEED_16GBIT(32), /* 16 GBit/sec */
    HBA_PORTSPEED_NOT_NEGOTIATED(1<<15); /* Speed not established */
    public int speed;
    
    HbaPortSpeed(int a) {
        speed = a;
    }

    /**
     * Returns the constant whose value equals code, or null when none does; a combined mask such
     * as 3 (1Gb plus 2Gb) matches no constant and gives null.
     */
    public static HbaPortSpeed fromCode(int code) {
        for(HbaPortSpeed speed : HbaPortSpeed.class.getEnumConstants()) {
            if(speed.speed == code) return speed;
        }
        return null;
    }

    /**
     * Labels come out in a fixed order, 1Gb, 2Gb, 4Gb, 8Gb, 10Gb, 16Gb, each followed by a space,
     * so a mask of 10 (bits 2 and 8) gives "2Gb 4Gb ".
     */
    public static String portSpeedToString(int portSpeed) {
    	StringBuffer sb = new StringBuffer();
    	boolean foundSpeed = false;
    	if ((portSpeed & HbaPortSpeed.HBA_PORTSPEED_1GBIT.speed) == HbaPortSpeed.HBA_PORTSPEED_1GBIT.speed) {
    		sb.append("1Gb ");
    		foundSpeed = true;
    	}
    	if ((portSpeed & HbaPortSpeed.HBA_PORTSPEED_2GBIT.speed) == HbaPortSpeed.HBA_PORTSPEED_2GBIT.speed) {
    		sb.append("2Gb ");
    		foundSpeed = true;
    	}
    	if ((portSpeed & HbaPortSpeed.HBA_PORTSPEED_4GBIT.speed) == HbaPortSpeed.HBA_PORTSPEED_4GBIT.speed) {
    		sb.append("4Gb ");
    		foundSpeed = true;
    	}
    	if ((portSpeed & HbaPortSpeed.HBA_PORTSPEED_8GBIT.speed) == HbaPortSpeed.HBA_PORTSPEED_8GBIT.speed) {
    		sb.append("8Gb ");
    		foundSpeed = true;
    	}
    	if ((portSpeed & HbaPortSpeed.HBA_PORTSPEED_10GBIT.speed) == HbaPortSpeed.HBA_PORTSPEED_10GBIT.speed) {
    		sb.append("10Gb ");
    		foundSpeed = true;
    	}
     	if ((portSpeed & HbaPortSpeed.HBA_PORTSPEED_16GBIT.speed) == HbaPortSpeed.HBA_PORTSPEED_16GBIT.speed) {
    		sb.append("16Gb ");
    		foundSpeed = true;
    	}
     	if ((portSpeed & HbaPortSpeed.HBA_PORTSPEED_NOT_NEGOTIATED.speed) == HbaPortSpeed.HBA_PORTSPEED_NOT_NEGOTIATED.speed) {
    		sb.append("not established ");
    		foundSpeed = true;
    	}
     	// Zero, the unknown code, and masks with no known bit fall through to "not established ".
     	if (!foundSpeed)
     		sb.append("not established ");
     	return sb.toString(); 
    }

};
