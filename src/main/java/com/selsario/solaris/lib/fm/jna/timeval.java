/*
 * Converts between java.util.Date and a native seconds-plus-microseconds pair.
 */
package com.selsario.solaris.lib.fm.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class timeval extends Structure {	
	
	public long tv_sec;
	public long tv_usec;
	
	public timeval() {
		super();
	}
	
	/**
	 * For example, 1500 ms becomes tv_sec 1 and tv_usec 500000.
	 */
	public void setValue(Date d) {
		long t = d.getTime(); // msec since epoch
		tv_sec = t / 1000L;
		tv_usec = (t % 1000L) * 1000L;
	}
	
	/**
	 * Integer division drops sub-millisecond microseconds, so 1234 usec adds only 1 ms.
	 */
	public Date getValue() {
		long t = tv_sec * 1000L + (tv_usec / 1000L);
		return new Date(t);
	}
	
	@Override
	protected List getFieldOrder() {
		return Arrays.asList("tv_sec", "tv_usec");
	}
}
