/*
 * Pairs an error code with a list of failed VM names and renders that list as comma-separated
 * text.
 */
package com.selsario.skywalk.extServers.vmware;

import com.selsario.skywalk.common.exception.ZebiErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SnapshotResult implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private ZebiErrorCode errorCode;
	private List<String> failedVMList;
	
	
	public SnapshotResult(){
		errorCode = ZebiErrorCode.EZEBI_QUIESCE_NONE;
		failedVMList = new ArrayList<>();
	}
	
	public SnapshotResult(ZebiErrorCode errorCode, List<String> failedVMList){
		this.errorCode = errorCode;
		// The list is stored as given, not copied, so later changes by the caller show here, and
		// it may be null.
		this.failedVMList = failedVMList;
	}
	
	public ZebiErrorCode getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(ZebiErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	public List<String> getFailedVMList() {
		return failedVMList;
	}
	public void setFailedVMList(List<String> failedVMList) {
		this.failedVMList = failedVMList;
	}
	
	public String getFailedVMListString(){
		String result = "";
		
		if(null != failedVMList && !failedVMList.isEmpty()){
			result = failedVMList.toString();
			int length = result.length();
			// List.toString gives "[vm1, vm2]", and dropping the first and last characters leaves
			// "vm1, vm2"; a null or empty list yields an empty string.
			result = result.substring(1, length-1);
		}
		
		return result;
	}
	
	
	
}
