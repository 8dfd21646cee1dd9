/*
 * Mirrors the port-attribute record that HBA_GetAdapterPortAttributes fills for a local port and
 * HBA_GetDiscoveredPortAttributes fills for a discovered port. JNA writes the structure before
 * each call and reads it back afterwards, so the fields hold the native result once the call
 * returns.
 */
package com.selsario.solaris.lib.stmf.hbaapi.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class HBA_PORTATTRIBUTES extends Structure {
    public HBA_WWN NodeWWN;
    public HBA_WWN PortWWN;
    public int PortFcId;
    public int PortType;
    public int PortState;
    public int PortSupportedClassofService;
    /**
     * Nested structures that are not ByReference are embedded by value, so each FC4 field adds 32
     * bytes inline.
     */
    public HBA_FC4TYPES PortSupportedFc4Types;
    public HBA_FC4TYPES PortActiveFc4Types;
    public byte[] PortSymbolicName = new byte[256];
    public byte[] OSDeviceName = new byte[256];
    public int PortSupportedSpeed;
    public int PortSpeed;
    public int PortMaxFrameSize;
    public HBA_WWN FabricName;
    public int NumberofDiscoveredPorts;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList(new String[]{"NodeWWN", "PortWWN", "PortFcId", "PortType", "PortState",
                                          "PortSupportedClassofService", "PortSupportedFc4Types", "PortActiveFc4Types",
                                          "PortSymbolicName", "OSDeviceName", "PortSupportedSpeed", "PortSpeed",
                                          "PortMaxFrameSize", "FabricName", "NumberofDiscoveredPorts"});
    }
}
