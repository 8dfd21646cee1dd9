/*
 * Identifies a partner array by hostname and array GUID, with equality and hashing over both
 * fields so partners can serve as set members or map keys.
 */
package com.selsario.skywalk.replication.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.io.Serializable;

public class MigrationPartner extends BaseDomain implements Serializable {
	private static final long serialVersionUID = 7483723793279559851L;

	public final static int VERSION = 1;
    
    private String hostname;
    private String array_guid;
    
    /**
     * The constructor sets both identity fields; equals and hashCode depend on them, so a partner
     * changed through its setters hashes differently afterwards.
     */
    public MigrationPartner(String array_hostname, String array_guid) {
        this.hostname = array_hostname;
        this.array_guid = array_guid;
    }
    
    /**
     * Hostname of the partner array.
     * @return The hostname of the partner array
     */
    public String getHostname() {
		return hostname;
	}

	/**
     * Hostname of the partner array.
     * @param hostname The hostname of the partner array
     */
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getArray_guid() {
		return array_guid;
	}

	public void setArray_guid(String array_guid) {
		this.array_guid = array_guid;
	}

	@Override
	public int hashCode() {
		int result = (array_guid == null) ? 0 : array_guid.hashCode();
		// Combines the two field hashes with the multiplier 31, and a null field contributes 0.
		return 31 * result + ((hostname == null) ? 0 : hostname.hashCode());
	}

	@Override
    public boolean equals (Object obj) {
        if (obj == null) {
            return false;
        }
        
        if ((obj instanceof MigrationPartner) == false) {
            return false;
        }
        
        MigrationPartner mp = (MigrationPartner) obj;
        // Reads the other object's fields directly and needs both to match; a subclass instance
        // also passes the instanceof check above.
        return (mp.array_guid.equals(array_guid) && mp.hostname.equals(hostname));
        
    }
    
}
