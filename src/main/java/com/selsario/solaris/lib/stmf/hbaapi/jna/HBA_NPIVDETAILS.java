/*
 * Describes one NPIV port; Tgl_HBA_NPIVPortInfoList embeds these one after another after its
 * count.
 */
package com.selsario.solaris.lib.stmf.hbaapi.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class HBA_NPIVDETAILS extends Structure {
    public HBA_WWN NodeWWN;
    public HBA_WWN PortWWN;
    /**
     * JNA maps a Java boolean to a 4-byte native int by default, so each flag takes an int-sized
     * slot.
     */
    public boolean isEnabled;
    public boolean isOnline;
    public int PortFcId;
    public int NumberofDiscoveredPorts;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("NodeWWN", "PortWWN", "isEnabled", "isOnline", "PortFcId", "NumberofDiscoveredPorts");
    }

}
