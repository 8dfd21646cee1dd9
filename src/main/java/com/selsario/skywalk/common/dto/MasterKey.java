/*
 * Holds a key as a byte array with a long checksum, optionally with an id passed to BaseDomain's
 * constructor.
 */
package com.selsario.skywalk.common.dto;

public class MasterKey extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private byte[] masterKey;
	private long checksum;
	
	public MasterKey(byte[] masterKey, long checksum) {
		// The array reference is stored and returned as is, so caller changes show through.
		this.masterKey = masterKey;
		this.checksum = checksum;
	}
	
	public MasterKey(Long id, byte[] masterKey, long checksum) {
		super(id);
		this.masterKey = masterKey;
		this.checksum = checksum;
	}
	
	public MasterKey() {}
	
	public byte[] getMasterKey() {
		return masterKey;
	}
	public void setMasterKey(byte[] masterKey) {
		this.masterKey = masterKey;
	}
	public long getChecksum() {
		return checksum;
	}
	public void setChecksum(long checksum) {
		this.checksum = checksum;
	}

	
}
