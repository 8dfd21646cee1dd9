/*
 * Holds eight double counters for disk activity, split into HDD and SSD and into read and write,
 * each given as an operation figure and an MB/s figure. All start at zero, are set one at a time
 * through setters, and toString joins them into one line.
 */
package com.selsario.skywalk.analytic.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class DiskWidgetData extends BaseDomain {
    private static final long serialVersionUID = 1L;

    /**
     * The explicit zero matches Java's default for double; any counter that is never set reads
     * back as 0.0.
     */
    private double hddReadOps = 0;
    private double hddReadMBps = 0;
    private double hddWriteOps = 0;
    private double hddWriteMBps = 0;
    private double ssdReadOps = 0;
    private double ssdReadMBps = 0;
    private double ssdWriteOps = 0;
    private double ssdWriteMBps = 0;

	public DiskWidgetData() {
    	super();
    }
	
	public double getHddReadOps() {
		return hddReadOps;
	}
	
	public void setHddReadOps(double hddReadOps) {
		this.hddReadOps = hddReadOps;
	}
	
	public double getHddReadMBps() {
		return hddReadMBps;
	}
	
	public void setHddReadMBps(double hddReadMBps) {
		this.hddReadMBps = hddReadMBps;
	}
	
	public double getHddWriteOps() {
		return hddWriteOps;
	}
	
	public void setHddWriteOps(double hddWriteOps) {
		this.hddWriteOps = hddWriteOps;
	}
	
	public double getHddWriteMBps() {
		return hddWriteMBps;
	}
	
	public void setHddWriteMBps(double hddWriteMBps) {
		this.hddWriteMBps = hddWriteMBps;
	}
	
	public double getSsdReadOps() {
		return ssdReadOps;
	}
	
	public void setSsdReadOps(double ssdReadOps) {
		this.ssdReadOps = ssdReadOps;
	}
	
	public double getSsdReadMBps() {
		return ssdReadMBps;
	}
	
	public void setSsdReadMBps(double ssdReadMBps) {
		this.ssdReadMBps = ssdReadMBps;
	}
	
	public double getSsdWriteOps() {
		return ssdWriteOps;
	}
	
	public void setSsdWriteOps(double ssdWriteOps) {
		this.ssdWriteOps = ssdWriteOps;
	}
	
	public double getSsdWriteMBps() {
		return ssdWriteMBps;
	}
	
	public void setSsdWriteMBps(double ssdWriteMBps) {
		this.ssdWriteMBps = ssdWriteMBps;
	}
	
	@Override
	public String toString() {
		// Emits name:value pairs separated by single spaces in a fixed HDD-then-SSD order; a fresh
		// object prints as hddReadOps:0.0 hddReadMBps:0.0 and so on through ssdWriteMBps:0.0,
		// because Java renders a double zero as 0.0.
		return 
				"hddReadOps:" + hddReadOps
				+ " hddReadMBps:"+ hddReadMBps
				+ " hddWriteOps:"+ hddWriteOps
				+ " hddWriteMBps:"+ hddWriteMBps
				+ " ssdReadOps:"+ ssdReadOps
				+ " ssdReadMBps:"+ ssdReadMBps
				+ " ssdWriteOps:"+ ssdWriteOps
				+ " ssdWriteMBps:"+ ssdWriteMBps;		
	}
}
