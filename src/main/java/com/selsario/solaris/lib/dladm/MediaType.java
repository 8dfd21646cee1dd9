package com.selsario.solaris.lib.dladm;

/**
 * Codes are single values, not bits as in DataLinkClass, so lookup needs an exact match.
 */
public enum MediaType {
    // DL_ETHER 		0x04
	DL_ETHER(4, "Ethernet"),
	
    // DL_WIFI 		0x80000004
	DL_WIFI(0x80000004, "WiFi"),

    // DL_IB 			0x1a
	DL_IB(0x1a, "Infiniband"),
	
    // DL_IPV4 		0x80000001
	DL_IPV4(0x80000001, "IPv4Tunnel"),

    // DL_IPV6 		0x80000002
	DL_IPV6(0x80000002, "IPv6Tunnel"),

    // DL_6TO4 		0x80000007
	DL_6TO4(0x80000007, "6to4Tunnel"),

    // DL_CSMACD 		0x00
	DL_CSMACD(0x00, "CSMA/CD"),

    // DL_TPB 		0x01
	DL_TPB(0x01, "TokenBus"),

    // DL_TPR 		0x02
	DL_TPR(0x02, "TokenRing"),

    // DL_METRO 		0x03
	DL_METRO(0x03, "MetroNet"),

    // DL_HDLC 		0x05
	DL_HDLC(0x05, "HDLC"),

    // DL_CHAR 		0x06
	DL_CHAR(0x06, "SyncCharacter"),

    // DL_CTCA 		0x07
	DL_CTCA(0x07, "CTCA"),

    // DL_FDDI 		0x08
	DL_FDDI(0x08, "FDDI"),

    // DL_FC 			0x10
	DL_FC(0x10, "FiberChannel"),

    // DL_ATM 		0x11
	DL_ATM(0x11, "ATM"),

    // DL_IPATM 		0x12
	DL_IPATM(0x12, "ATM(ClassicIP)"),

    // DL_X25 		0x13
	DL_X25(0x13, "X.25"),

    // DL_IPX25 		0x0d
	DL_IPX25(0x0d, "X.25(ClassicIP)"),

    // DL_ISDN 		0x14
	DL_ISDN(0x14, "ISDN"),

    // DL_HIPPI 		0x15
	DL_HIPPI(0x15, "HIPPI"),

    // DL_100VG 		0x16
	DL_100VG(0x16, "100BaseVGEthernet"),

    // DL_100VGTPR 	0x17
	DL_100VGTPR(0x17, "100BaseVGTokenRing"),

    // DL_ETH_CSMA 	0x18
	DL_ETH_CSMA(0x18, "IEEE802.3"),
	
    // DL_100BT 		0x19
	DL_100BT(0x19, "100BaseT"),
	
    // DL_FRAME 		0x0a
	DL_FRAME(0x0a, "FrameRelay"),

    // DL_MPFRAME 	0x0b
	DL_MPFRAME(0x0b, "MPFrameRelay"),

    // DL_ASYNC 		0x0c
	DL_ASYNC(0x0c, "AsyncCharacter"),

    // DL_IPNET 		0x80000005
	DL_IPNET(0x80000005, "IPNET"),

    // DL_OTHER 		0x09
	DL_OTHER(0x09, "Other");

	private int code;
	private String type;
	
	private MediaType(int code, String type) {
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
	 * Linear exact match. Unlisted codes return null, which getLinkMap shows as "--".
	 */
	public static MediaType getMediaByCode(int code) {
		for(MediaType mt: MediaType.class.getEnumConstants()) {
			if(code == mt.getCode())
				return mt;
		}
		return null;
	}
};
