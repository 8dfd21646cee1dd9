/*
 * Holds a read-only snapshot of one host bus adapter port, built once from native port, adapter
 * and NPIV attribute structures plus values the caller supplies. The constructor turns raw codes
 * into display strings at build time, using the port type, state and speed helpers, so the getters
 * only return stored values.
 */
package com.selsario.solaris.lib.stmf.hbaapi;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.stmf.hbaapi.jna.HBA_ADAPTERATTRIBUTES;
import com.selsario.solaris.lib.stmf.hbaapi.jna.HBA_PORTATTRIBUTES;
import com.selsario.solaris.lib.stmf.hbaapi.jna.HBA_PORTNPIVATTRIBUTES;

public class HbaPort {
    private final String nodeWWN;
    private final String portWWN;
    private final int portFcId;
    private final String portType;
    private final String portState;
    private final String supportedSpeeds;
    private final String currentSpeed;
    private final int portIndex;
    private final String portMode;
    private final String manufacturer;
    private final String model;
    private final String firmwareVersion;
    private final String driverName;
    private final String driverVersion;
    private final RemotePort[] remotePorts;
    private final boolean npiv;
	private final boolean npivSupported;
	private final byte fabricPortNPIVSupport;
		
		
    /**
     * All three attribute structures and mode must be non-null, since each is dereferenced here;
     * index, remotePorts and npiv are stored as given.
     */
    public HbaPort(HBA_PORTATTRIBUTES pattr, HBA_ADAPTERATTRIBUTES attr, HBA_PORTNPIVATTRIBUTES npivattr,
            int index, PortMode mode, RemotePort[] remotePorts, boolean npiv) {
        this.nodeWWN = pattr.NodeWWN.getWWN();
        this.portWWN = pattr.PortWWN.getWWN();

        this.portFcId = pattr.PortFcId;
        // Type and state lookups fall back to their unknown constants for unmatched codes, so
        // toString here is never called on null.
        this.portType = HbaPortType.fromCode(pattr.PortType).toString();
        this.portState = HbaPortState.fromCode(pattr.PortState).toString();
        // Speeds are bitmasks, so a supported mask of 26 (bits 2, 8 and 16) becomes "2Gb 4Gb 8Gb
        // ", while a current speed of 0 becomes "not established ".
        this.supportedSpeeds = HbaPortSpeed.portSpeedToString(pattr.PortSupportedSpeed);
        this.currentSpeed = HbaPortSpeed.portSpeedToString(pattr.PortSpeed);
        this.portIndex = index;
        this.portMode = mode.toString();

        this.manufacturer = StringUtil.nullTermStr(attr.Manufacturer);
        this.model = StringUtil.nullTermStr(attr.Model);
        this.firmwareVersion = StringUtil.nullTermStr(attr.FirmwareVersion);
        this.driverName = StringUtil.nullTermStr(attr.DriverName);
        this.driverVersion = StringUtil.nullTermStr(attr.DriverVersion);

        // The caller's array itself is kept and later returned by getRemotePorts, not a copy, so
        // changes to it by either side show up in both.
        this.remotePorts = remotePorts;
        // npiv is the caller's flag for this port, kept apart from npivSupported, which comes from
        // the adapter's NPIV attributes.
        this.npiv = npiv;
        // A maximum of zero or fewer NPIV ports means unsupported; for example a maximum of 0
        // gives false and 255 gives true.
        this.npivSupported = npivattr.MaxNumberOfNPIVPorts > 0;
        // Kept as the raw byte with no decoding.
        this.fabricPortNPIVSupport = npivattr.FabricPortNPIVSupport;
    }

    public String getNodeWWN() { return nodeWWN; }
    public String getPortWWN() { return portWWN; }
    public int getPortFcId() { return portFcId; }
    public String getPortType() { return portType; }
    public String getPortState() { return portState; }
    public String getSupportedSpeeds() { return supportedSpeeds; }
    public String getCurrentSpeed() { return currentSpeed; }
    public int getPortIndex() { return portIndex; }
    public String getPortMode() { return portMode; }
    public String getManufacturer() { return manufacturer ; }
    public String getModel() { return  model; }
    public String getFirmwareVersion() { return firmwareVersion; }
    public String getDriverName() { return driverName; }
    public String getDriverVersion() { return driverVersion; }
    public RemotePort[] getRemotePorts() { return remotePorts; }
    public boolean isNpiv() { return npiv; }
	public byte getFabricPortNPIVSupport() { return fabricPortNPIVSupport; }
	public boolean isNpivSupported() { return npivSupported; }
}
