/*
 * Carries one virtual machine's identity and storage details between components: its name, host
 * server, two pool names, share name, file and mountpoint lists, and a managed-object id. All
 * fields are set through plain setters. getVmFilter builds a slash-joined key from pool, server
 * and name at the time it is called.
 */
package com.selsario.skywalk.extServers.vmware.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class VMInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String vmName;
	private String zebiShareName;
	private String zebiPoolName;
	private ArrayList<String> fileList;
	private ArrayList<String> mountpointList;
	private String esxServer;
	
	private String poolName;
	
	private String moRefId;
	private String vmFilter;
	/**
	 * Starts as an empty set, so callers can add to it without a null check. The setter replaces
	 * the reference and may leave it null.
	 */
	private HashSet<String> processedDatastoreSet = new HashSet<String>();
	
	public HashSet<String> getProcessedDatastoreSet() {
		return processedDatastoreSet;
	}
	public void setProcessedDatastoreSet(HashSet<String> processedDatastoreSet) {
		this.processedDatastoreSet = processedDatastoreSet;
	}
	public String getEsxServer() {
		return esxServer;
	}
	public void setEsxServer(String esxServer) {
		this.esxServer = esxServer;
	}
	public ArrayList<String> getMountpointList() {
		return mountpointList;
	}
	public void setMountpointList(ArrayList<String> mountpointList) {
		this.mountpointList = mountpointList;
	}
	public String getVmName() {
		return vmName;
	}
	public void setVmName(String vmName) {
		this.vmName = vmName;
	}
	public String getZebiShareName() {
		return zebiShareName;
	}
	public void setZebiShareName(String zebiShareName) {
		this.zebiShareName = zebiShareName;
	}
	public String getZebiPoolName() {
		return zebiPoolName;
	}
	public void setZebiPoolName(String zebiPoolName) {
		this.zebiPoolName = zebiPoolName;
	}
	public ArrayList<String> getFileList() {
		return fileList;
	}
	public void setFileList(ArrayList<String> fileList) {
		this.fileList = fileList;
	}
	
	public String toString() {
		return "VMName: " + this.vmName + " esxServer: " + this.esxServer + " zebiPoolName: " + this.zebiPoolName + " zebiShareName: " + this.zebiShareName;
	}
	public String getPoolName() {
		return poolName;
	}
	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}
	public String getMoRefId() {
		return moRefId;
	}
	public void setMoRefId(String moRefId) {
		this.moRefId = moRefId;
	}
	public String getVmFilter() {
		// Rebuilt on every call from the current fields, so any value given to setVmFilter is
		// overwritten. For example, pool "p1", server "esx1" and VM "vm1" give "p1/esx1/vm1", and
		// a null field shows as "null".
		this.vmFilter = zebiPoolName + "/" + esxServer + "/" + vmName;
		return vmFilter;
	}
	public void setVmFilter(String vmFilter) {
		this.vmFilter = vmFilter;
	}
}
