/*
 * Base for kstat wrappers: reads the module, name and timestamps from a native header and renders
 * them as text. The name strings are converted from fixed native character arrays by
 * StringUtil.nullTermStr on each call.
 */
package com.selsario.solaris.lib.kstat;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.kstat.jna.zbks_header_t;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderData {

	protected static final int H_SIZE = 80;
	
	protected Logger logger = LoggerFactory.getLogger(HeaderData.class);
	
	private final zbks_header_t nData;
	
	public HeaderData(zbks_header_t d) {
		nData = d;
	}
	
	public String getModule() {		
		return StringUtil.nullTermStr(nData.module);
	}
	
	public String getName() {		
		return StringUtil.nullTermStr(nData.name);
	}
		
	public long getCtime() {
		return nData.ctime;
	}
	
	public long getStime() {
		return nData.stime;
	}
	
	public String getCrTime() {
		return getTimeStr(getCtime());
	}
	
	public String getSnapTime() {
		return getTimeStr();
	}
	
	/**
	 * A new formatter is made on each call, since SimpleDateFormat holds mutable state. The value
	 * goes to Date as milliseconds since the epoch and is formatted with the default locale
	 * pattern.
	 */
	protected String getTimeStr(long l) {
		Date d = new Date(l);
		SimpleDateFormat sdf = new SimpleDateFormat();
		return sdf.format(d);
	}
	
	protected String getTimeStr() {
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		return sdf.format(d);
	}
	
	/**
	 * The subclasses shown put this text in front of their own.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("STAT HEADER: ")
		.append("name=").append(getName()).append(", ")
		.append("module=").append(getModule()).append(", ")
		.append("ctime=").append(getCtime()).append(", ")
		.append("stime=").append(getStime()).append("\n");
		return sb.toString();
	}
}
