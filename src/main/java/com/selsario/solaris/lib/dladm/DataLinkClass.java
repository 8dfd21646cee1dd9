package com.selsario.solaris.lib.dladm;

/*
 * Data link classes; the codes are bit values, so getAll() ORs them into a mask.
 */
public enum DataLinkClass {
		// DATALINK_CLASS_PHYS 		(0x01)	
		DATALINK_CLASS_PHYS(1,"phys"), 

		// DATALINK_CLASS_VLAN 		(0x02)	
		DATALINK_CLASS_VLAN(2, "vlan"), 
		
		// DATALINK_CLASS_AGGR 		(0x04)	
		DATALINK_CLASS_AGGR(4, "aggr"),
		
		// DATALINK_CLASS_VNIC		(0x08)	
		DATALINK_CLASS_VNIC(8, "vnic"), 
		
		// DATALINK_CLASS_ETHERSTUB	(0x10)
		DATALINK_CLASS_ETHERSTUB(16, "etherstub"), 
		
		// DATALINK_CLASS_SIMNET		(0x20)	
		DATALINK_CLASS_SIMNET(32, "simnet"), 
		
		// DATALINK_CLASS_BRIDGE		(0x40)	
		DATALINK_CLASS_BRIDGE(64, "bridge"), 
		
		// DATALINK_CLASS_IPTUN		(0x80)	
		DATALINK_CLASS_IPTUN(128, "iptun"), 
		
		// DATALINK_CLASS_PART		(0x100)
		DATALINK_CLASS_PART(256, "part");
		
	private int code;
	private String type;
	
	private DataLinkClass(int code, String type) {
		this.code = code;
		this.type = type;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getType() {
		return type;
	}

	/**
	 * ORs every code together. With the nine classes 0x01 through 0x100 this gives 0x1FF (511).
	 */
	public static int getAll() {
		int value=0;
		for(DataLinkClass dc: DataLinkClass.class.getEnumConstants()) {
			value |= (dc.getCode());
		}
		return value;
	}

	/**
	 * Matches exact codes only. A combined mask such as 3 (phys|vlan), or any unlisted code,
	 * returns null.
	 */
	public static DataLinkClass getLinkClassByCode(int code) {
		for(DataLinkClass dc: DataLinkClass.class.getEnumConstants()) {
			if(code == dc.getCode())
				return dc;
		}
		return null;
	}

	/**
	 * The comparison is case-sensitive. A null or unknown type returns null.
	 */
	public static DataLinkClass getLinkClassByType(String type) {
		for(DataLinkClass dc: DataLinkClass.class.getEnumConstants()) {
			if(dc.getType().equals(type))
				return dc;
		}
		return null;
	}
};
