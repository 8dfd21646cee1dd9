/*
 * Holds a snapshot of one UserACL record plus the share mount point, and flattens it into labelled
 * name/value triplets through getEventIdentificationData. Fields are copied once in the
 * constructor, and setters can then change them one at a time.
 */
package com.selsario.skywalk.notificationSystem.events.acl;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.project.dto.UserACL;

import java.util.ArrayList;
import java.util.List;

public class ACLEventData implements IEventSpecificDataIF {

	private String aclType;	
	private String aclUser;
	private String aclGroup;
	private String aclValDisplay;
	private int aclVal;
	private String aclMode;
	private String aclInheritanceFlag;
	private boolean includeSubShares;
	private String mountPoint;
	
	/**
	 * Copies each ACL field from the record and stores mountPoint. When aclRecord is null nothing
	 * is assigned: strings stay null, aclVal stays 0, includeSubShares stays false, and mountPoint
	 * is dropped even if given.
	 */
	public ACLEventData(UserACL aclRecord, String mountPoint){
		if(aclRecord!=null){
			this.aclType=aclRecord.getAclType();
			this.aclUser=aclRecord.getAclUser();
			this.aclGroup=aclRecord.getAclGroup();
			this.aclValDisplay=aclRecord.getAclValDisplay();
			this.aclVal=aclRecord.getAclVal();
			this.aclMode=aclRecord.getAclMode();
			this.aclInheritanceFlag=aclRecord.getAclInheritanceFlag();
			this.includeSubShares=aclRecord.isIncludeSubShares();
			this.mountPoint=mountPoint;
		}
	}
    
	/**
	 * Leaves every field at its default. There is no setter for mountPoint, so on this path it
	 * stays null.
	 */
	public ACLEventData() {
		
	}

	public String getAclType() {
		return aclType;
	}

	public void setAclType(String aclType) {
		this.aclType = aclType;
	}

	public String getAclUser() {
		return aclUser;
	}

	public void setAclUser(String aclUser) {
		this.aclUser = aclUser;
	}

	public String getAclGroup() {
		return aclGroup;
	}

	public void setAclGroup(String aclGroup) {
		this.aclGroup = aclGroup;
	}

	public String getAclValDisplay() {
		return aclValDisplay;
	}

	public void setAclValDisplay(String aclValDisplay) {
		this.aclValDisplay = aclValDisplay;
	}

	public int getAclVal() {
		return aclVal;
	}

	public void setAclVal(int aclVal) {
		this.aclVal = aclVal;
	}

	public String getAclMode() {
		return aclMode;
	}

	public void setAclMode(String aclMode) {
		this.aclMode = aclMode;
	}

	public String getAclInheritanceFlag() {
		return aclInheritanceFlag;
	}

	public void setAclInheritanceFlag(String aclInheritanceFlag) {
		this.aclInheritanceFlag = aclInheritanceFlag;
	}

	public boolean isIncludeSubShares() {
		return includeSubShares;
	}

	public void setIncludeSubShares(boolean includeSubShares) {
		this.includeSubShares = includeSubShares;
	}

	
	/**
	 * Builds a new list of nine triplets in fixed order, each holding a label, the field's text
	 * and a flag. User, type, group and value carry true; the other five carry false. Non-string
	 * fields are converted with toString, so an aclVal of 0 yields "0" and includeSubShares false
	 * yields "false", while null strings pass through as null.
	 */
	public List<Triplet<String,String,Boolean>> getEventIdentificationData() throws Exception {
		List<Triplet<String,String,Boolean>> eventIdentificationData=new ArrayList<Triplet<String,String,Boolean>>();
		eventIdentificationData.add(new Triplet<String,String,Boolean>("ACL User",aclUser,true));
		eventIdentificationData.add(new Triplet<String,String,Boolean>("ACL Type",aclType,true));
		eventIdentificationData.add(new Triplet<String,String,Boolean>("ACL Group",aclGroup,true));
		eventIdentificationData.add(new Triplet<String,String,Boolean>("ACL Value",Integer.toString(aclVal),true));
		eventIdentificationData.add(new Triplet<String,String,Boolean>("ACL Val Display",aclValDisplay,false));
		eventIdentificationData.add(new Triplet<String,String,Boolean>("ACL Mode",aclMode,false));
		eventIdentificationData.add(new Triplet<String,String,Boolean>("ACL Inheritance Flag",aclInheritanceFlag,false));
		eventIdentificationData.add(new Triplet<String,String,Boolean>("Include Sub Shares",Boolean.toString(includeSubShares),false));
		eventIdentificationData.add(new Triplet<String,String,Boolean>("Share Mount Point",mountPoint,false));
		
		return eventIdentificationData;
	}
}
