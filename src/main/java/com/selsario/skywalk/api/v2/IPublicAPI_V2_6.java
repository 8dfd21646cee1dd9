package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_2;
import com.selsario.skywalk.common.validation.CheckNumber;
import com.selsario.skywalk.common.validation.CheckString;
import com.selsario.skywalk.common.validation.CheckSubproject;
import com.selsario.skywalk.common.validation.NumberType;
import com.selsario.skywalk.common.validation.StringType;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

/**
 * This interface defines this version's operations.
 *
 */

public interface IPublicAPI_V2_6 extends IPublicAPI_V2_5 {
	
	
	/**
	 * String fields start as "" and protocol as an empty list, so a fresh object never has them
	 * null. datasetPath, mountPoint and logRetentionDays start null.
	 */
	public class AuditDataset_V2_6 {

	    public AuditDataset_V2_6() {
	    }

	    public String poolName = ""; // Name of the pool containing this dataset.
	    public String name = ""; // Name of the share.
	    public double auditQuota = 0; //audit log quota in bytes 
	    public String quotaMetric = ""; // reporting unit e.g. MiB, GiB 
	    public double usedSpace = 0; // used size in bytes 
	    public double totalSpace = 0; // total size of the audit dataset in bytes
	    public String datasetPath; //pool/project [username] /[dataset]
	    public String mountPoint; //mount point on the appliance
	    public String cifsDisplayName = "";
	    
	    /**
	     * A Long, so it can be null when not set, unlike the int thresholds that default to 0 and
	     * the boolean that defaults to false.
	     */
	    public Long logRetentionDays; //Number of days after which audit logs ara deleted
	    public int spaceCriticalThreshold; //Alert when used space is more than this percent
	    public int spaceWarningThreshold; //warning at this level
	    public boolean spaceThresholdConfigured;

	    public List<String> protocol = new ArrayList<String>();	    

	}

	/**
	 * Every list starts null and is only present once filled in, so readers must handle null as
	 * well as empty.
	 */
	public class AuditConfig_V2_6{
	    
		public List<AuditDataset_V2_6> auditDatasets; // list of all audit datasets
		public List<String> accessProtocols; //SMB and NFS
		public List<SharePermissions_V2_6> userPermissions; //ACLs on the audit share.
		public List<NetworkACL_V2_1> nfsNetworkAcls; //Network ACL to access aduit log directory over NFS. 
		public List<NetworkACL_V2_1> smbNetworkAcls; //Network ACL to access aduit log directory over SMB. 
		
		public String warning; //Warnings, if any. For example, when SMB protocol is used for accessing audit log directory, then the net creds are not provided

	}
	/**
	 * Extends the V1_2 share permission with an inheritance mode and a numeric access mask.
	 */
	public class SharePermissions_V2_6 extends IPublicAPI_V1_2.SharePermissions{

	    
	    public String inheritance;
	    public int permissionMask; //access permission mask
	  
	    /**
	     * Package-private, so only code in this package can create an instance with these
	     * defaults.
	     */
	    SharePermissions_V2_6(){

	        // A default entry denies EVERYONE until the mode and type are overwritten.
	        this.sharePermissionMode   = Mode_enum.DENY;
	        this.sharePermissionEnum = Permission_type_enum.EVERYONE;
	        this.inheritance = "Both";
	        this.permissionMask = 2032127;
	        // User and group lists start empty, not null, so callers can add to them directly.
	        this.groupList = new ArrayList<>();
	        this.userList = new ArrayList<>();


	    }

	}
	
	/**
	 * Adds state and subState to the V2_3 notification.
	 * PublicAPI_V2_3.convertEventToNotificationV26 fills them from the event after the base
	 * fields.
	 */
	class Notification_V2_6 extends Notification_V2_3{
	    
		public String state;
		
		public String subState;
	    
	}
	

	public void enableAudit();

	public void disableAudit();

	public boolean isAuditEnabled();

	/**
	 * This function returns an object describing the current and user defined 
	 * NAS Audit configuration
	 * @return AuditConfig_V2_6
	 */
	public AuditConfig_V2_6 getAuditConfig();


	/**
	 * Setting the default properties for Audit datasets created on all the pool for a given system.
	 * @param auditQuotaSize
	 * @param logRetentionDays
	 */
	public void setAuditConfig(@CheckNumber(NumberType.NASAUDIT_QUOTA_SIZE)Long auditQuotaSize, @CheckNumber(NumberType.NASAUDIT_LOGRETENTION_DAYS)Long logRetentionDays);


	/**
	 * Setting the default properties for Audit datasets created on a given pool.
	 * @param poolName Pool name
	 * @param auditQuotaSize Default Quota size for audit log directory. In Bytes
	 * @param logRetentionDays Default Retention time in days
	 */
	public void setPoolAuditConfig(@CheckString(StringType.POOL_NAME)String poolName, @CheckNumber(NumberType.NASAUDIT_QUOTA_SIZE)Long auditQuotaSize,
			@CheckNumber(NumberType.NASAUDIT_LOGRETENTION_DAYS)Long logRetentionDays);


	/**
	 * Adds a user permission for the audit log directory.
	 * @param sharePermissions
	 */
	public void addUserACLForAuditDataset(@Valid IPublicAPI_V1_2.SharePermissions sharePermissions);


	public void saveUserACLForAuditDataset(@Valid IPublicAPI_V1_2.SharePermissions[] sharePermissions);

	public void removeUserACLForAuditDataset( @Valid IPublicAPI_V1_2.SharePermissions perm);                        

	/**
	 * Sets the access protocol enabled for writing logs.
	 * @param accessProtocol Here the value is "NFS"
	 */
	public void addAuditDatatsetAccessProtocol(
			@CheckString(value=StringType.NAS_PROTOCOL_GPNAS) String accessProtocol);

	/**
	 * Remove all the protocols.
	 */
	public void removeAuditDatatsetAccessProtocols();
        

	/**
	 * Sets the Network ACLs on the audit log dataset for an given access protocol
	 * @param accessProtocol
	 * @param networkACL
	 */
	public void addNetworkACLForAuditDataset(@CheckString(value=StringType.NAS_PROTOCOL_GPNAS) String accessProtocol,
			@Valid NetworkACL_V2_1 networkACL);                

	/**
	 * Array form of addNetworkACLForAuditDataset. Each ACL is validated, and the protocol must
	 * pass the NAS_PROTOCOL_GPNAS check.
	 */
	public void setNetworkACLForAuditDataset(@CheckString(value=StringType.NAS_PROTOCOL_GPNAS)String accessProtocol,
			@Valid NetworkACL_V2_1[] networkACL);                

	/**
	 * The ACL to remove is validated the same way as one being added.
	 */
	public void removeNetworkACLForAuditDataset( @CheckString(value=StringType.NAS_PROTOCOL_GPNAS)String accessProtocol,
			@Valid NetworkACL_V2_1 accessControlList) ;                        
	
	/**
	 * @param datasetPath path of the dataset whose path type is to be fetched
	 * @param snapshotName name of the snapshot, may be null or empty
	 * @return
	 */
	public String getPathType(@CheckString(value=StringType.DATASET_PATH)  String datasetPath, @CheckString(value=StringType.SNAPSHOT_NAME, nullPolicy = CheckString.NullPolicy.NULL_AND_EMPTY_STRINGS_ALLOWED)String snapshotName) ;
	
	
	
	

	
	  /**
     * This method checks if the nas protocols are enabled, if enabled then disables it. Enable them back after updating all the share properties
     */
	public int modifyAuditShareProperties(@CheckSubproject(subclass=Share_V2_4.class, operation= CheckSubproject.SubProjectOperation.UPDATE)Share_V2_4 share);

	/**
	 * This method checks if the nas protocols are enabled, if enabled then disables it. Enable them back after updating all the share properties
	 * @param poolName
	 * @param share
	 * @return
	 */
	public int modifyAuditShareProperties(@CheckString(value=StringType.POOL_NAME)String poolName, 
			@CheckSubproject(subclass=Share_V2_4.class, operation=CheckSubproject.SubProjectOperation.UPDATE)Share_V2_4 share);
	
	 String bringUserAuditLogsUpToDate();

	/**
	 * Get the details of notification by given id.
	 * @param jobId Id of notification.
	 * @return
	 */
	 public Notification_V2_6 getNotificationById(@CheckString(StringType.JOB_ID)String jobId);
	
	

	

}
