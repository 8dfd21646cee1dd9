/*
 * Serializable holder that pairs a long timestamp with an InputStream and a ZFSSend from the
 * libzfs binding; each setter stores its argument as given, and the matching getter returns it.
 */
package com.selsario.skywalk.service.snapshots.dto;

import java.io.InputStream;
import java.io.Serializable;

import org.jvnet.solaris.libzfs.ZFSSend;

public class FileChangeObject implements Serializable{

	private static final long serialVersionUID = 1L;
	private long timeStamp;
    private InputStream is;
    private ZFSSend zfsSend;
    
    
	public long getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	public InputStream getIs() {
		return is;
	}
	public void setIs(InputStream is) {
		this.is = is;
	}
	public ZFSSend getZfsSend() {
		return zfsSend;
	}
	public void setZfsSend(ZFSSend zfs) {
		this.zfsSend = zfs;
	}
	
   
    
}
