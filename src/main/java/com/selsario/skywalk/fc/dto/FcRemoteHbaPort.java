/*
 * Describes a remote Fibre Channel initiator port as a BaseInitiator tagged fcInitiator, with an
 * index, port WWN, target group and a local flag that starts true. equals and hashCode use the
 * port WWN alone, so hash-based collections treat two ports with the same WWN as one. getAlias
 * adds colons to a 16-character WWN the same way FcHbaPort does, but the WWN getter here returns
 * it unchanged.
 */
package com.selsario.skywalk.fc.dto;

import com.selsario.skywalk.project.dto.BaseInitiator;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;

public class FcRemoteHbaPort extends BaseInitiator {
    private static final long serialVersionUID = 1L;
    
    private int index;
    private String portWWN;
    private String alias;
    private TargetGroup targetGroup;
    private boolean local = true;
    
    public FcRemoteHbaPort() {
    	super();
        setSubclassType("fcInitiator");
    }

    public TargetGroup getTargetGroup() {
		return targetGroup;
	}

	public void setTargetGroup(TargetGroup targetGroup) {
		this.targetGroup = targetGroup;
	}

	public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getPortWWN() {
        return portWWN;
    }

    public void setPortWWN(String portWWN) {
        this.portWWN = portWWN;
    }

    public String getAlias() {
    	if ((portWWN != null) && (portWWN.length() == 16)) {
    		return new StringBuilder(portWWN).insert(14, ':').insert(12, ':').insert(10, ':').insert(8, ':').insert(6, ':').insert(4, ':').insert(2, ':').toString();
    	}
        return portWWN;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
    
    public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	@Override
	public int hashCode() {
		// Starts at 7 and multiplies by the WWN hash, so a null WWN hashes to 7 and equal WWNs
		// always hash alike.
		int hashCode = 7;
		if (portWWN != null) {
			hashCode *= portWWN.hashCode();
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof FcRemoteHbaPort)) {
			return false;
		}
		
		if (this == obj) {
			return true;
		}
		
		FcRemoteHbaPort that = (FcRemoteHbaPort)obj;
		
		// Only portWWN is compared, case-sensitively; index, alias, target group and the local
		// flag play no part.
		if (this.portWWN.equals(that.portWWN)) {
			return true;
		}
		
		return false;
	}	
}
