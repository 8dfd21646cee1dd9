/*
 * Enumerates the originators that events are grouped by, each pairing a short mnemonic with a
 * second, lowercase name returned by getBeanName. A static map from mnemonic to that name is built
 * once when the class initialises, and getEventOriginator resolves a mnemonic back to its
 * constant.
 */
package com.selsario.skywalk.notificationSystem.events.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Identifies the originator of the event. Events are categorized based on their originator.
 * 
 * <b>Note:</b> - If new originators come up they should be added here. 
 *
 */
public enum EventOriginatorIF
{
    /**
     * First argument is the mnemonic, second the name in the map; mnemonics are not fixed width,
     * since FIPS and FORMAT are longer than three characters.
     */
    ACL("ACL", "acl"),
    POOL("POL", "pool"),
    PROJECT("PRO", "project"),
    SUBPROJECT("SUP", "subproject"),
    SHARE("SHR", "share"),
    SNAPSHOT("SNP", "snapshot"),
    VOLUME("VOL", "volume"),
    FOLDER("FOL", "folder"),
    DISK("DSK", "disk"),
    REPLICATION("RPC", "replication"),
    COPY("CPY", "copy"),
    UPGRADE("UGD", "upgrade"),
    PRECHECK("HCK", "healthcheck"),
    FAULT_MANAGEMENT("FAM", "fm"),
    SAN("SAN", "san"),
    FC("FBR", "fc"),
    ISCSI("ISC", "iscsi"),
    HOST_GROUP("HST", "hostgroup"),
    TARGET_GROUP("TGT", "targetgroup"),
    AUTO_SUPPORT("AUT", "autoSupport"),
    INTELLI_FLASH("IFS", "intelliflash"),
    PEER("CTR", "controller"),
    HA("HAV", "ha"),
    SMB("SMB", "smb"),
    IPMI("IPM", "ipmi"),
    NETWORK("NET", "network"),
    SERVICE("SVC", "service"),
    VM_WARE("VMW", "vmware"),
    NVDIMM("NVL", "nvdimm"),
    MIGRATION("MGR", "migration"),
    S3("S3B", "s3"),
    SYNCREP("SRP", "syncrep"),
    SAS("SAS", "sas"),
    NAS_AUDIT("NAL", "nasaudit"),
    FIPS("FIPS", "fips"),
    FORMAT("FORMAT", "format");
    
    private String mnemonicName;
    private String beanName;

    EventOriginatorIF(String mnemonicName, String beanName)
    {
        this.mnemonicName = mnemonicName;
        this.beanName = beanName;
    }

    public String getMnemonicName()
    {
        return mnemonicName;
    }

    public String getBeanName()
    {
        return beanName;
    }
    
    /**
     * Filled in the static block once all constants exist; keyed by mnemonic, so a repeated
     * mnemonic would keep the later constant's name. Every mnemonic listed above is distinct.
     */
    private static final Map<String, String> eventOriginatorMap;

    static {
    	eventOriginatorMap = new HashMap<String, String>();
        
        for(EventOriginatorIF c : values()) {
        	eventOriginatorMap.put(c.getMnemonicName(), c.getBeanName());
        }
    }
    
    /**
     * Returns the single shared map instance, not a copy.
     */
    public static Map<String, String> getEventOriginatorMap() {
		return eventOriginatorMap;
	}

	/**
	 * Linear, case-sensitive scan: "POL" gives POOL, while "pol", an unknown mnemonic or null
	 * gives null.
	 */
	public static EventOriginatorIF getEventOriginator(String mnemonicName) 
    {
    	for(EventOriginatorIF c : values()) 
    		if(c.getMnemonicName().equals(mnemonicName))
    			return c;
    	
    	return null;
    }
}
