/*
 * Holds one local Fibre Channel HBA port as a BaseTarget tagged fcTarget, with its hardware and
 * driver details, link state, NPIV flags and the remote ports seen through it. Fields keep values
 * exactly as set; the WWN getters lower-case only what they return, and getAlias builds a
 * colon-separated form from the port WWN. NPIV members are kept in a set and joined into a
 * comma-separated string that Jackson leaves out of JSON.
 */
package com.selsario.skywalk.fc.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.project.dto.BaseTarget;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FcHbaPort extends BaseTarget {
    private static final long serialVersionUID = 1L;
    
    private String portFcId;
    private String portMode;
    private String portWWN;
    private String nodeWWN;
    private String currentSpeed;
    private String supportedSpeeds;
    private String state;
    private String type;                
    private List<FcRemoteHbaPort> remotePorts;
    private String manufacturer;
    private String model;
    private String firmwareVersion;
    private String driverName;
    private String driverVersion;
    private String alias;
	private TargetGroup targetGroup;
	private String linkName;
	private String linkId;
	private int linkStateId;
	private boolean npiv;
	private String poolName;
	/**
	 * Starts as an empty set so getNpivMembersString yields an empty string before any setter
	 * runs; the joiner iterates the field directly, so it needs a non-null set.
	 */
	private Set<String> npivMembers = new HashSet<String>();
	private boolean npivSupported;
	private byte fabricPortNPIVSupport;
	
	public FcHbaPort() {
		super();
        // Each instance marks itself with the subclass type fcTarget through the inherited setter,
        // right after the base constructor runs.
        setSubclassType("fcTarget");
	}
	
	public String getPortFcId() {
        return portFcId;
    }

    public void setPortFcId(String portFcId) {
        this.portFcId = portFcId;
    }

    public String getPortMode() {
        return portMode;
    }

    public void setPortMode(String portMode) {
        this.portMode = portMode;
    }

    public String getPortWWN() {
    	// Null is returned as is so toLowerCase is never called on it; otherwise only the returned
    	// copy is lower-cased, so 2100ABCD comes back as 2100abcd while the field keeps its case.
    	if (portWWN == null) {
    		return null;
    	}
        return portWWN.toLowerCase();
    }

    public void setPortWWN(String portWWN) {
        this.portWWN = portWWN;
    }
    
    public String getNodeWWN() {
    	// Same rule as the port WWN: null stays null, and any other value is returned lower-cased
    	// with the stored value unchanged.
    	if (nodeWWN == null) {
    		return null;
    	}
        return nodeWWN.toLowerCase();
    }

    public void setNodeWWN(String nodeWWN) {
        this.nodeWWN = nodeWWN;
    }

    public String getCurrentSpeed() {
        return currentSpeed;
    }

    public void setCurrentSpeed(String currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<FcRemoteHbaPort> getRemotePorts() {
        return remotePorts;
    }

    public void setRemotePorts(List<FcRemoteHbaPort> remotePorts) {
        this.remotePorts = remotePorts;
    }

    public String getSupportedSpeeds() {
        return supportedSpeeds;
    }

    public void setSupportedSpeeds(String supportedSpeeds) {
        this.supportedSpeeds = supportedSpeeds;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getModel() {
		return model;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverVersion(String driverVersion) {
		this.driverVersion = driverVersion;
	}

	public String getDriverVersion() {
		return driverVersion;
	}

	public String getAlias() {
		// Only a 16-character port WWN is reformatted; null and every other length come back
		// unchanged, and the raw field is used, so case is not lowered as it is in getPortWWN.
		if ((portWWN != null) && (portWWN.length() == 16)) {
			// Colons go in from the right, at 14 down to 2, so each insert leaves the earlier
			// offsets in place; 0123456789abcdef becomes 01:23:45:67:89:ab:cd:ef.
			return new StringBuilder(portWWN).insert(14, ':').insert(12, ':').insert(10, ':').insert(8, ':').insert(6, ':').insert(4, ':').insert(2, ':').toString();
		}
		return portWWN;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public TargetGroup getTargetGroup() {
		return targetGroup;
	}

	@Override
	public void setTargetGroup(TargetGroup targetGroup) {
		this.targetGroup = targetGroup;
	}

	public String getLinkName() {
		return linkName;
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	public String getLinkId() {
		return linkId;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public int getLinkStateId() {
		return linkStateId;
	}

	public void setLinkStateId(int linkStateId) {
		this.linkStateId = linkStateId;
	}

	public boolean isNpiv() {
		return npiv;
	}

	public void setNpiv(boolean npiv) {
		this.npiv = npiv;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public Set<String> getNpivMembers() {
		return npivMembers;
	}
	
	/**
	 * Rebuilt from npivMembers on every call, and hidden from Jackson so it is not written as a
	 * separate JSON property.
	 */
	@JsonIgnore
	public String getNpivMembersString() {
		StringBuilder members = new StringBuilder();
		
		// Order follows set iteration, which a HashSet does not fix, so {a, b} may give a,b or
		// b,a.
		for (String m : npivMembers) {
			// A comma goes before each member except the first, so the result has no leading or
			// trailing separator.
			if (members.length() > 0) {
				members.append(",");
			}
			members.append(m);
		}
		return members.toString();
	}

	public void setNpivMembers(Set<String> npivMembers) {
		this.npivMembers = npivMembers;
	}

	public byte getFabricPortNPIVSupport() {
		return fabricPortNPIVSupport;
	}

	public void setFabricPortNPIVSupport(byte fabricPortNPIVSupport) {
		this.fabricPortNPIVSupport = fabricPortNPIVSupport;
	}

	public boolean isNpivSupported() {
		return npivSupported;
	}

	public void setNpivSupported(boolean npivSupported) {
		this.npivSupported = npivSupported;
	}
}
