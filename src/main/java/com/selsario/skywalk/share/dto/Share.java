/*
 * Share data object extending SubProject with quota, NFS/SMB sharing, ACL, record-size, CIFS, VTL
 * and iSCSI settings, plus a list of child Folder objects. Jackson reads a "type" property to pick
 * Folder, SubShare, Share or AuditDataset when deserializing, and both constructors call
 * setType("Share"). Most members are plain accessors, some hand-written and some generated by
 * Lombok. The logic sits in setAnonymousIdFromField, which parses a key=value anon entry and
 * accepts it only when NFS sharing is on, and in isNFSEnabled/isSMBEnabled, which treat any value
 * other than exactly "off" as enabled.
 */
package com.selsario.skywalk.share.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.nas.audit.dto.AuditDataset;
import com.selsario.skywalk.project.dto.AutohomeACL;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.UserACL;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.StringUtils;

@JsonTypeInfo(
	    use = JsonTypeInfo.Id.NAME, 
	    include = JsonTypeInfo.As.PROPERTY, 
	    property = "type")
@JsonSubTypes({
		// Share is listed twice so that both the lowercase "share" and the capitalised "Share"
		// type values map to this class.
		@JsonSubTypes.Type(value = Folder.class, name = "Folder"),
		@JsonSubTypes.Type(value = SubShare.class, name = "SubShare"),
		@JsonSubTypes.Type(value = Share.class, name = "share"),
		@JsonSubTypes.Type(value = Share.class, name = "Share"),
		@JsonSubTypes.Type(value = AuditDataset.class, name = "AuditDataset")
	})

public class Share extends SubProject {

	private static final long serialVersionUID = 1L;
	private boolean overrideMountPoint;
	private double quota;
	private String quotaMetric;
	private boolean quotaEnabled;
	private boolean edit = true;

	// autohomeEnabled and aclInherit are strings that default to "on", whereas sharenfs and
	// sharesmb below default to "off", so a new Share reports NFS and SMB as disabled.
	private String autohomeEnabled = "on";
	private ArrayList<AutohomeACL> autohomeAclList = new ArrayList<AutohomeACL>();

	private boolean workgroupMode = false;
	@Getter	@Setter
	private double userQuota;
	@Getter	@Setter
	private String userQuotaMetric;
	@Getter	@Setter
	private boolean userQuotaEnabled = false;
	private  String sourceQuota;

	private String sharenfs = "off";
	private String sharesmb = "off";

	// Both network ACL lists start empty, so their getters return non-null lists until a setter
	// passes null.
	private ArrayList<NetworkACL> nfsNetworkACLList = new ArrayList<NetworkACL>();
	private ArrayList<NetworkACL> smbNetworkACLList = new ArrayList<NetworkACL>();

	private boolean overrideSharenfs;
	private boolean overrideSharesmb;

	// CIFS options
	@Getter	@Setter
	private boolean krbStatus;
	@Getter	@Setter
	private String cifsDisplayName;
	@Getter	@Setter
	private boolean guestStatus;

	private String aclInherit = "on";
	private boolean overrideAclInherit = false;

	
	private String recordSize; 
	private boolean forceRecordSize = true;
	// Java field initialisation makes this false, while forceRecordSize above starts true.
	private boolean overrideRecordSize ;   //By default it should be false.
	private String  atime;
	private String nbmand;
	
	private boolean storeNFSCIFSSharingProps;
	/**
	 * For VTL
	 */
	@Getter
	@Setter
	private Integer vtlDriveCount= 4;
	// The VTL drive and slot counts both default to 4 and are boxed Integers, so the setters can
	// set them to null.
	@Getter
	@Setter
	private Integer vtlSlotCount= 4;
	@Setter
	@Getter 
	private String vtlTargetName;
	// A Boolean wrapper that defaults to false; getKeepVtlData returns the wrapper itself.
	@Setter
	@Getter
	private Boolean keepVtlData = false;
	// Has no initialiser, so it stays null until setInitiatorList is called.
	@Getter @Setter
	private List<IscsiInitiator> initiatorList;
	
	private ArrayList<UserACL> aclList = new ArrayList<UserACL>();

	public boolean isMountpointParentOfAnother() {
		return mountpointParentOfAnother;
	}

	// Lombok generates no accessor when a method of that name already exists, so the hand-written
	// isMountpointParentOfAnother and setMountpointParentOfAnother are the ones in effect.
	@Getter @Setter
	private boolean mountpointParentOfAnother;
	
	@Getter @Setter	private boolean containsSubshares = false;
	
	// Protected so that subclasses can reach it; setChildren swaps in the caller's list reference
	// rather than copying its elements.
	protected List<Folder> children = new LinkedList<Folder>();
	
	public List<Folder> getChildren() {
		return children;
	}

	public void setChildren(List<Folder> children) {
		this.children = children;
	}

	public void setMountpointParentOfAnother(boolean mountpointParentOfAnother) {
		this.mountpointParentOfAnother = mountpointParentOfAnother;
	}

	// Public field with no accessors in this class; as a Long it is null until assigned.
	public Long quotaInByte;
	 
     // Starts at SMBOfflineCacheMode.NONE rather than null.
     @Getter @Setter
	private SMBOfflineCacheMode smbOfflineCacheMode = SMBOfflineCacheMode.NONE;

     // JsonIgnore keeps this name out of JSON input and output.
     @Getter @Setter
	@JsonIgnore
	private String smisFilesystemName;

	// Expects the anon entry as key=value. For "anon=65534", split on "=" gives ["anon","65534"]
	// and 65534 becomes anonymousId. String.split drops trailing empty strings, so "anon=" yields
	// one part and "a=b=c" yields three, and both reach the two-part error. A non-numeric value
	// makes Integer.valueOf throw NumberFormatException.
	public void setAnonymousIdFromField(StringBuilder anonFieldValue) {
		
		// A null or empty builder is rejected before any parsing.
		if(null != anonFieldValue && anonFieldValue.length() > 0){
			String []fieldParts = anonFieldValue.toString().split("=");
			if(fieldParts != null && fieldParts.length == 2){
				// The NFS check runs only once the shape is valid, so a well-formed anon entry
				// still fails when StringUtil.isWhite reports sharenfs or when sharenfs equals
				// "off".
				if(StringUtil.isWhite(this.getSharenfs()) || !this.isNFSEnabled()) {
					throw new ZebiException("Invalid anon field detected in sharing property, anon only supported by NFS.");
				}
				// The Integer is unboxed into the int field, and no range check is applied.
				this.anonymousId=Integer.valueOf(fieldParts[1]);
			}else{
				throw new ZebiException("Invalid anon field detected in sharing property, expecting one key value component.");
			}
		}else{
			throw new ZebiException("Invalid anon field detected in sharing property, detected empty key value component.");
		}
	}

	public int getAnonymousId() {
		return anonymousId;
	}

	public void setAnonymousId(int anonymousUserOrGroupId) {
		this.anonymousId = anonymousUserOrGroupId;
	}
	
	// Declared after the methods that use it; it holds NetworkACL.USERID_DEFAULT_NOBODY until a
	// setter replaces it.
	private int anonymousId=NetworkACL.USERID_DEFAULT_NOBODY;
	
	

	// Seeds children with one Folder whose name is empty, so getChildren on a freshly built Share
	// returns a one-element list.
	public Share() {
		setType("Share");
		Folder dummyFolder = new Folder();
		dummyFolder.setName("");
		this.children.add(dummyFolder);
	}

	// Sets the type to "Share" whatever string is passed, and adds no placeholder Folder, so
	// children starts empty.
	public Share(String type) {
		setType("Share");
	}

	public String getAutohomeEnabled() {
		return autohomeEnabled;
	}

	public void setAutohomeEnabled(String autohomeEnabled) {
		this.autohomeEnabled = autohomeEnabled;
	}

	public ArrayList<AutohomeACL> getAutohomeAclList() {
		return autohomeAclList;
	}

	public void setAutohomeAclList(ArrayList<AutohomeACL> autohomeAclList) {
		this.autohomeAclList = autohomeAclList;
	}

	public boolean isOverrideMountPoint() {
		return overrideMountPoint;
	}

	public void setOverrideMountPoint(boolean overrideMountPoint) {
		this.overrideMountPoint = overrideMountPoint;
	}

	public double getQuota() {
		return quota;
	}

	public void setQuota(double quota) {
		this.quota = quota;
	}

	public String getQuotaMetric() {
		return quotaMetric;
	}

	public void setQuotaMetric(String quotaMetric) {
		this.quotaMetric = quotaMetric;
	}

	public boolean isQuotaEnabled() {
		return quotaEnabled;
	}

	public void setQuotaEnabled(boolean quotaEnabled) {
		this.quotaEnabled = quotaEnabled;
	}

	public boolean isEdit() {
		return edit;
	}

	public void setEdit(boolean edit) {
		this.edit = edit;
	}

	public String getSharenfs() {
		return sharenfs;
	}

	public void setSharenfs(String sharenfs) {
		this.sharenfs = sharenfs;
	}

	 

	public String getSourceQuota() {
		return sourceQuota;
	}

	public void setSourceQuota(String sourceQuota) {
		this.sourceQuota = sourceQuota;
	}

	public String getSharesmb() {
		return sharesmb;
	}

	public void setSharesmb(String sharesmb) {
		this.sharesmb = sharesmb;
	}

	public ArrayList<NetworkACL> getNfsNetworkACLList() {
		return nfsNetworkACLList;
	}

	public void setNfsNetworkACLList(ArrayList<NetworkACL> nfsNetworkACLList) {
		this.nfsNetworkACLList = nfsNetworkACLList;
	}

	public ArrayList<NetworkACL> getSmbNetworkACLList() {
		return smbNetworkACLList;
	}

	public void setSmbNetworkACLList(ArrayList<NetworkACL> smbNetworkACLList) {
		this.smbNetworkACLList = smbNetworkACLList;
	}

	public boolean isOverrideSharenfs() {
		return overrideSharenfs;
	}

	public void setOverrideSharenfs(boolean overrideSharenfs) {
		this.overrideSharenfs = overrideSharenfs;
	}

	public boolean isOverrideSharesmb() {
		return overrideSharesmb;
	}

	public void setOverrideSharesmb(boolean overrideSharesmb) {
		this.overrideSharesmb = overrideSharesmb;
	}

	public String getAclInherit() {
		return aclInherit;
	}

	public void setAclInherit(String aclInherit) {
		this.aclInherit = aclInherit;
	}

	public boolean isOverrideAclInherit() {
		return overrideAclInherit;
	}

	public void setOverrideAclInherit(boolean overrideAclInherit) {
		this.overrideAclInherit = overrideAclInherit;
	}

	// Returns the live list, so a caller that adds to it changes this Share.
	public ArrayList<UserACL> getAclList() {
		return aclList;
	}

	public void setAclList(ArrayList<UserACL> aclList) {
		this.aclList = aclList;
	}

	public String getRecordSize() {
		return recordSize;
	}

	public void setRecordSize(String recordSize) {
		this.recordSize = recordSize;
	}

	public boolean isForceRecordSize() {
		return forceRecordSize;
	}

	public void setForceRecordSize(boolean forceRecordSize) {
		this.forceRecordSize = forceRecordSize;
	}

	public boolean isOverrideRecordSize() {
		return overrideRecordSize;
	}

	public void setOverrideRecordSize(boolean overrideRecordSize) {
		this.overrideRecordSize = overrideRecordSize;
	}

	

	public String getAtime() {
		return atime;
	}

	public void setAtime(String atime) {
		this.atime = atime;
	}

	public String getNbmand() {
		return nbmand;
	}

	public void setNbmand(String nbmand) {
		this.nbmand = nbmand;
	}

	public boolean isStoreNFSCIFSSharingProps() {
		return storeNFSCIFSSharingProps;
	}

	public void setStoreNFSCIFSSharingProps(boolean storeNFSCIFSSharingProps) {
		this.storeNFSCIFSSharingProps = storeNFSCIFSSharingProps;
	}

	@JsonIgnore
	public boolean isNFSEnabled() {
		// StringUtils.equals is null-safe, so a null sharenfs counts as enabled; only the exact
		// lowercase "off" disables it, so "OFF" still reads as enabled.
		return (!StringUtils.equals("off", this.sharenfs));
	}

	@JsonIgnore
	public boolean isSMBEnabled() {
		// Same rule for sharesmb: anything other than exactly "off", null included, counts as
		// enabled.
		return (!StringUtils.equals("off", this.sharesmb));
	}

	
	
	public boolean isWorkgroupMode() {
		return workgroupMode;
	}

	public void setWorkgroupMode(boolean workgroupMode) {
		this.workgroupMode = workgroupMode;
	}

	
	// As with mountpointParentOfAnother, these explicit VTL and initiator accessors stand in place
	// of the ones the Lombok annotations would otherwise generate.
	public void setVtlDriveCount(Integer vtlDriveCount) {
		this.vtlDriveCount = vtlDriveCount;
	}
	
	public Integer getVtlDriveCount() {
		return vtlDriveCount;
	}
	
	public void setVtlTargetName(String vtlTargetName) {
		this.vtlTargetName = vtlTargetName;
	}
	
	public String getVtlTargetName() {
		return vtlTargetName;
	}
 
	public void setInitiatorList(List<IscsiInitiator> initiatorList) {
		this.initiatorList = initiatorList;
	}
	
	public List<IscsiInitiator> getInitiatorList() {
		return initiatorList;
	}

	public void setVtlSlotCount(Integer vtlSlotCount) {
		this.vtlSlotCount = vtlSlotCount;
	}
	
	public Integer getVtlSlotCount() {
		return vtlSlotCount;
	}
	
	public void setKeepVtlData(Boolean keepVtlData) {
		this.keepVtlData = keepVtlData;
	}
	
	public Boolean getKeepVtlData() {
		return keepVtlData;
	}
}
