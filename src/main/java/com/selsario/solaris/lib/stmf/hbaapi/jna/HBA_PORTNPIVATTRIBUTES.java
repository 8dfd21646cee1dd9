/*
 * Receives NPIV capability details for one port from Sun_HBA_GetPortNPIVAttributes.
 */
package com.selsario.solaris.lib.stmf.hbaapi.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class HBA_PORTNPIVATTRIBUTES extends Structure {
    public int npivflag;
    public HBA_WWN NodeWWN;
    public HBA_WWN PortWWN;
    public int MaxNumberOfNPIVPorts;
    public int NumberOfNPIVPorts;
    /**
     * A single trailing byte; JNA pads the structure to native alignment, so its size exceeds the
     * sum of the field sizes.
     */
    public byte FabricPortNPIVSupport;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("npivflag", "NodeWWN", "PortWWN", "MaxNumberOfNPIVPorts", "NumberOfNPIVPorts",
                             "FabricPortNPIVSupport");
    }
}
