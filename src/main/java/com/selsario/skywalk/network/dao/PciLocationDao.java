/*
 * Turns a network device name into a numeric slot id. It does this by asking the inherited command
 * bridge for the device's physical location string, then matching that string against a fixed
 * location table chosen by the HA flag and the appliance revision.
 */
package com.selsario.skywalk.network.dao;

import com.selsario.skywalk.common.commandExecutor.BaseCommandExecutorBridge;

import org.springframework.stereotype.Component;

@Component
public class PciLocationDao extends BaseCommandExecutorBridge {

    /**
     * Binds this bridge to the command name "pcilocation.py", which executeCommand runs.
     */
    protected PciLocationDao() {
        super("pcilocation.py");
    }
    
    /**
     * Location strings the command can report. Each layout below gives them its own slot numbers.
     */
    public static final String ONBOARD = "onboard";
    public static final String RISER_TOP = "riser-top";
    public static final String RISER_MID = "riser-mid";
    public static final String RISER_BOTTOM = "riser-bottom";
    public static final String MOTHERBOARD_1 = "motherboard-1";
    public static final String MOTHERBOARD_2 = "motherboard-2";
    public static final String MOTHERBOARD_3 = "motherboard-3";
    public static final String MOTHERBOARD_4 = "motherboard-4";
    public static final String MOTHERBOARD_5 = "motherboard-5";
    public static final String MOTHERBOARD_6 = "motherboard-6";
    public static final String SLOT_01 = "slot-01";
    public static final String SLOT_02 = "slot-02";
    public static final String SLOT_03 = "slot-03";
    
    /**
     * Returns -1 when the reported location is not in the table for the chosen layout, including a
     * null location. applianceRevision is read only when ha is true and must then be non-null.
     */
    public int getSlotId(String devName, boolean ha, String applianceRevision) {
    	int slotId = -1;
    	String location = executeCommand(devName);
    	if (ha) {
    		// For a revision starting with "D", riser-mid is not mapped, so the bottom riser is
    		// slot 2, not 3.
    		if (applianceRevision.startsWith("D")) {
		    	if (ONBOARD.equals(location)) {
		    		slotId = 0;
		        } else if (RISER_TOP.equals(location)) {
		        	slotId = 1;
		        } else if (RISER_BOTTOM.equals(location)) {
		        	slotId = 2;
		        }
    		} else if (applianceRevision.startsWith("E")) {
    			if (ONBOARD.equals(location)) {
		    		slotId = 0;
		        } else if (SLOT_01.equals(location)) {
		        	slotId = 1;
		        } else if (SLOT_02.equals(location)) {
		        	slotId = 2;
		        } else if (SLOT_03.equals(location)) {
		        	slotId = 3;
		        }
    		} else {
    			if (ONBOARD.equals(location)) {
		    		slotId = 0;
		        } else if (RISER_TOP.equals(location)) {
		        	slotId = 1;
		        } else if (RISER_MID.equals(location)) {
		        	slotId = 2;
		        } else if (RISER_BOTTOM.equals(location)) {
		        	slotId = 3;
		        }
    		}
    	}  else {
    		// Without HA, motherboard-N maps to N, from 1 to 6, and onboard stays 0.
    		if (ONBOARD.equals(location)) {
	    		slotId = 0;
	        } else if (MOTHERBOARD_1.equals(location)) {
	        	slotId = 1;
	        } else if (MOTHERBOARD_2.equals(location)) {
	        	slotId = 2;
	        } else if (MOTHERBOARD_3.equals(location)) {
	        	slotId = 3;
	        } else if (MOTHERBOARD_4.equals(location)) {
	        	slotId = 4;
	        } else if (MOTHERBOARD_5.equals(location)) {
	        	slotId = 5;
	        } else if (MOTHERBOARD_6.equals(location)) {
	        	slotId = 6;
	        }
    	}
    	return slotId;
    }
}
