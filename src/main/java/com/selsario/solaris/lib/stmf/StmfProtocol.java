/*
 * Maps the native protocol code found in target properties to a protocol constant.
 */
package com.selsario.solaris.lib.stmf;

public enum StmfProtocol {
	STMF_PROTOCOL_FIBRE_CHANNEL(0x0000),
	STMF_PROTOCOL_SCSI(0x0001),
	STMF_PROTOCOL_SSA(0x0002),
	STMF_PROTOCOL_IEEE_1394(0x0003),
	STMF_PROTOCOL_SRP(0x0004),
	STMF_PROTOCOL_ISCSI(0x0005),
	STMF_PROTOCOL_SAS(0x0006);
	
	private int code;

	private StmfProtocol(int cd) {
		code = cd;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Returns null for any code outside 0 to 6, which lets StmfTarget.getProtocol return null.
	 */
	public static StmfProtocol fromCode(int cd) {
		for (StmfProtocol protocol : StmfProtocol.class.getEnumConstants()) {
			if (protocol.code == cd)
				return protocol;
		}
		return null;
	}
}
