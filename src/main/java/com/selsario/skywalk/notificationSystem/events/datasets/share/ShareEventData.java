/*
 * Carries the details of one share-level notification event and turns them into the labelled rows
 * that getEventIdentificationData returns. Constructors fill different subsets of fields: raw
 * sizes and usage, a share combined with its usage statistics, a sharing-setting change whose ACL
 * text is parsed from raw share strings, or a user ACL change rendered from ACL lists.
 * getEventIdentificationData emits fixed identification and size rows, then the rows of
 * DataSetEventData, then before and after rows chosen from whichever change fields were filled.
 * The sharing-change constructor sets shareType before deriving the ACL strings, because the
 * parsing reads shareType.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.share;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.DataSetEventData;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.skywalk.project.service.ACLParseHelper;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.skywalk.usageReports.dto.SubProjectUsageStat;

import java.util.ArrayList;
import java.util.List;

public class ShareEventData extends DataSetEventData  implements IEventSpecificDataIF {
	private String poolName;
	private String projectName;
	private String shareName;
        /**
         * Set only by the four-argument constructor and the two change constructors that chain to
         * it. The other constructors leave it null, but it is still emitted as the Container Name
         * row.
         */
        private String containerName;
	private String shareTotalSize;
	private String shareQuota;
	private String usedSize;
	/**
	 * Held without a percent sign. getEventIdentificationData appends one, and skips the usage row
	 * entirely when this is null.
	 */
	private String usedSizePercentage;
	private String shareReservationSpace;
	private String shareSnapshotSpace;
	/**
	 * The Share and usage-statistics constructor fills this from the free-size percentage figure
	 * of the statistics.
	 */
	private String shareAvailableSize;
	private String shareCompressionSaving;
	private String shareScope;
	/**
	 * No constructor sets this; it is assigned only through setMessage, yet it is the first row
	 * emitted.
	 */
	private String message;
        private String recordSize;
        /**
         * The change fields start as empty strings rather than null for instances whose
         * constructor never assigns them.
         */
        private String shareType = "";
        private String originalShareString = "";
        private String newShareString = "";
        private String originalACLString = ""; 
        private String newACLString = "";
        /**
         * True only for instances built from user ACL lists. It makes getEventIdentificationData
         * add the two user ACL list rows, independently of the sharing-setting rows.
         */
        private boolean userACLs = false;

        /**
         * Fills size and usage figures only. containerName, recordSize, message and all change
         * fields stay at their defaults.
         */
        public ShareEventData(String poolName, String projectName, String shareName, 
				String shareTotalSize, String shareQuota, String usedSize, 
				String usedSizePercentage, String shareReservationSpace, String shareSnapshotSpace, 
				String shareAvailableSize, String shareCompressionSaving, String shareScope) {
		super();
		this.poolName = poolName;
		this.projectName = projectName;
		this.shareName = shareName;
		this.shareTotalSize = shareTotalSize;
		this.usedSize = usedSize;
		this.usedSizePercentage = usedSizePercentage;
		this.shareQuota = shareQuota;
		this.shareReservationSpace = shareReservationSpace;
		this.shareSnapshotSpace = shareSnapshotSpace;
		this.shareAvailableSize = shareAvailableSize;
		this.shareCompressionSaving = shareCompressionSaving;
		this.shareScope = shareScope;
	}

        /**
         * The two change constructors chain here first. Sizes, usage and recordSize remain null.
         */
        public ShareEventData(String poolName, String projectName, String containerName, String shareName)    {
            this.poolName = poolName;
            this.projectName = projectName;
            this.shareName = shareName;            
            this.containerName = containerName;                        
        }
    
        /**
         * ACL text is derived only when all three strings are non-blank and the type is NFS or
         * SMB, ignoring case. ON and OFF in either string, and INHERITED in the new string, are
         * plain settings, so the matching ACL string stays empty. For example, original "on" with
         * new "INHERITED" leaves both ACL strings empty, while an ACL specification in either
         * position goes through getNetworkACLString.
         */
        public ShareEventData(String poolName, String projectName, String containerName, String shareName, 
                                String orgShareString, String newShrString, String shrType) {
            this(poolName, projectName, containerName, shareName);
            this.originalShareString  = orgShareString;
            this.newShareString = newShrString;
            // Must be assigned before the parsing below, because getNetworkACLString passes
            // shareType to the parser.
            this.shareType = shrType;
            if (!StringUtil.isWhite(originalShareString) && !StringUtil.isWhite(newShareString)  && !StringUtil.isWhite(shareType) )  {
                    if (shareType.equalsIgnoreCase("NFS") || shareType.equalsIgnoreCase("SMB"))  {
                        if (!originalShareString.equalsIgnoreCase("OFF") && !originalShareString.equalsIgnoreCase("ON")) {
                            originalACLString = this.getNetworkACLString(originalShareString);
                        } 
                        if (!newShareString.equalsIgnoreCase("OFF") && !newShareString.equalsIgnoreCase("ON") && !newShareString.equalsIgnoreCase("INHERITED"))    {
                            newACLString = this.getNetworkACLString(newShareString);
                        } 
                    }
            }            
        }

        /**
         * Both lists must be non-null, since getUserACLString iterates them directly. An empty
         * list gives an empty string.
         */
        public ShareEventData(String poolName, String projectName, String containerName, String shareName, 
                                ArrayList<UserACL> orgACLList, ArrayList<UserACL> newACLList)    {
            this(poolName, projectName, containerName, shareName);
            this.userACLs = true;
            this.originalACLString = getUserACLString(orgACLList);
            this.newACLString  = getUserACLString(newACLList);
            
        }
        /**
         * Summarises only the sharing-change fields, not names or sizes.
         */
        public String getShareDetails() {
        return "ShareEventData [shareType=" + shareType + ", originalShareString=" + originalShareString
                        + ", newShareString=" + newShareString + ", originalACLString=" + originalACLString
                        + ", newACLString=" + newACLString + "]";
            
        }
	
	/**
	 * Takes dataset properties such as compression, dedup and caching from the share for the
	 * DataSetEventData part, and names and sizes from the usage statistics. The reservation joins
	 * the share's value and metric with a space, so 10 and GB give "10 GB". shareScope is
	 * explicitly null.
	 */
	public ShareEventData(Share share, SubProjectUsageStat usageStat) {
		super(share.getCompression(), share.getDedup(), share.getCopies(), share.getPrimaryCache(), share.getSecondaryCache(), share.getLogbias(), share.getSync(), share.getCompressedLog());
		this.poolName = usageStat.getPoolName();
		this.projectName = usageStat.getProjectName();
		this.shareName = usageStat.getSubProjectName();
		this.shareTotalSize = usageStat.getTotalSizeString();
		this.usedSize = usageStat.getUsedDataSizeString();
		this.usedSizePercentage = usageStat.getUsedSizePercentage();
		this.shareQuota = usageStat.getQuotaString();
		this.shareReservationSpace = share.getReservation() + " " + share.getReservationMetric();
		this.shareSnapshotSpace = usageStat.getSnapshotSpaceString();
		this.shareAvailableSize = usageStat.getFreeSizePercentage();
		this.shareCompressionSaving = usageStat.getCompressionSavingString();
		this.shareScope = null;
                this.recordSize = share.getRecordSize();
	}
	
	/**
	 * Leaves all fields at their defaults. Only message and the change fields can be filled
	 * afterwards through setters.
	 */
	public ShareEventData(){

	}

	public String getPoolName() {
		return poolName;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getShareName() {
		return shareName;
	}

	public String getShareTotalSize() {
		return shareTotalSize;
	}

	public String getShareQuota() {
		return shareQuota;
	}

	public String getShareReservationSpace() {
		return shareReservationSpace;
	}

	public String getShareSnapshotSpace() {
		return shareSnapshotSpace;
	}

	public String getShareAvailableSize() {
		return shareAvailableSize;
	}

	public String getShareCompressionSaving() {
		return shareCompressionSaving;
	}

	public String getUsedSize() {
		return usedSize;
	}

	public String getUsedSizePercentage() {
		return usedSizePercentage;
	}

        public String getShareScope() {
            return shareScope;
        }
        
	
        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

    public String getShareType() {
        return shareType;
    }

    /**
     * Changing the type after construction does not re-derive the ACL strings. It only changes the
     * row titles built in getEventIdentificationData.
     */
    public void setShareType(String shareType) {
        this.shareType = shareType;
    }

    public String getOriginalShareString() {
        return originalShareString;
    }

    /**
     * Setting this does not parse anything. originalACLString must be set separately for a
     * Previous ACLs row to appear.
     */
    public void setOriginalShareString(String originalShareString) {
        this.originalShareString = originalShareString;
    }

    public String getNewShareString() {
        return newShareString;
    }

    public void setNewShareString(String newShareString) {
        this.newShareString = newShareString;
    }

    public String getNewACLString() {
        return newACLString;
    }

    public void setNewACLString(String newACLString) {
        this.newACLString = newACLString;
    }

    public String getOriginalACLString() {
        return originalACLString;
    }

    public void setOriginalACLString(String originalACLString) {
        this.originalACLString = originalACLString;
    }
        
	/**
	 * Builds label, value and flag triplets in a fixed order. The identification rows carry true
	 * and the size rows carry false, followed by the DataSetEventData rows, then the
	 * sharing-change rows and the user ACL rows. Null values, such as an unset recordSize, are
	 * still added as rows.
	 */
	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
		List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<Triplet<String, String, Boolean>>();
                eventIdentificationData.add(new Triplet<String, String, Boolean>("Message", message, true));
                eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool Name", poolName, true));
                eventIdentificationData.add(new Triplet<String, String, Boolean>("Container Name", containerName, true));
                eventIdentificationData.add(new Triplet<String, String, Boolean>("Project Name", projectName, true));
                eventIdentificationData.add(new Triplet<String, String, Boolean>("Share Name", shareName, true));                
                eventIdentificationData.add(new Triplet<String, String, Boolean>("Block Size", recordSize, true));
		// The usage row appears only when a percentage is present, so "42" becomes "42%".
		if ( usedSizePercentage != null )	{
			String currentUsage = usedSizePercentage + "%";		
                        eventIdentificationData.add(new Triplet<String, String, Boolean>("Share Current Usage", currentUsage, true));
                }
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Share Total Size", shareTotalSize, false));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Share Quota", shareQuota, false));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Share Used Size", usedSize, false));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Share Reservation Space", shareReservationSpace, false));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Share Snapshot Space", shareSnapshotSpace, false));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Share Available Size", shareAvailableSize, false));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Share Compression Saving", shareCompressionSaving, false));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Share Scope", shareScope, false));
		// The superclass rows sit between the size rows and the sharing-change rows.
		eventIdentificationData.addAll(super.getEventIdentificationData());
                // Change rows are added only when an original sharing string exists. On the
                // previous side, ON or OFF prints the setting in upper case. Any other value
                // prints the parsed ACL text if it is non-blank, and otherwise adds no previous
                // row.
                if (!StringUtil.isWhite(originalShareString))    {
                    String title  = "";
                    // Upper-cases the stored field itself, so later getShareType and
                    // getShareDetails calls also see the upper-case type.
                    shareType = shareType.toUpperCase();
                    String newValue = newShareString.toUpperCase();
                    // Print Original Values  
                    if (originalShareString.equalsIgnoreCase("OFF") || originalShareString.equalsIgnoreCase("ON")) {
                        title  = "Previous " + shareType +" Sharing Setting";
                        eventIdentificationData.add(new Triplet<String, String, Boolean>(title, originalShareString.toUpperCase(), true));
                    } else {
                        if (!StringUtil.isWhite(originalACLString))  {
                            title  = "Previous " + shareType +" ACLs";
                            eventIdentificationData.add(new Triplet<String, String, Boolean>(title, originalACLString, true));
                        }
                    } 
                    // Print New Values  
                    if (newShareString.equalsIgnoreCase("OFF") || newShareString.equalsIgnoreCase("ON") || newShareString.equalsIgnoreCase("INHERITED")) {
                        title  = "New " + shareType +" Sharing Setting";
                        if (newShareString.equalsIgnoreCase("INHERITED"))  {
                            newValue = "Inherited Project settings";
                        }
                        
                        eventIdentificationData.add(new Triplet<String, String, Boolean>(title, newValue, true));
                    } else {
                        // A new value that is not a plain setting, but whose parsed ACL text is
                        // blank, is reported as sharing ON.
                        if (!StringUtil.isWhite(newACLString))  {
                            title  = "New " + shareType +" ACLs";
                            eventIdentificationData.add(new Triplet<String, String, Boolean>(title, newACLString, true));
                        } else if (StringUtil.isWhite(newACLString))  {
                            title  = "New " + shareType +" Sharing Setting";
                            eventIdentificationData.add(new Triplet<String, String, Boolean>(title, "ON", true));
                        }
                    }
                                            
                }   
                // The user ACL rows reuse the two ACL string fields, which for these instances
                // hold the joined user ACL lists.
                if (userACLs)   {
                    eventIdentificationData.add(new Triplet<String, String, Boolean>("Orignal User ACL List", originalACLString, true));
                    eventIdentificationData.add(new Triplet<String, String, Boolean>("New User ACL List", newACLString, true));                                                    
                } 
		return eventIdentificationData;
	}
	
        /**
         * Reads shareType, so it must be set before this is called. The parser also receives
         * several builders that are not read afterwards; only the returned list is used. The list
         * is joined with "; " from each entry's toString, so three entries give "a; b; c".
         */
        private String getNetworkACLString(String shareString)    {
            StringBuilder nameStringBuilder = new StringBuilder();
            StringBuilder GuestStatus = new StringBuilder(); 
            StringBuilder secStringBuilder = new StringBuilder();   
            StringBuilder aclStringBuilder = new StringBuilder();   
            StringBuilder anonBuilder = new StringBuilder();   

            ArrayList<NetworkACL> aclList = ACLParseHelper.parseACLList(shareString, shareType.toUpperCase(), nameStringBuilder, GuestStatus, secStringBuilder, anonBuilder);
            int count  = 0;
            for (NetworkACL acl: aclList)   {
                    if (count > 0) {
                            aclStringBuilder.append("; ");
                    }
                    aclStringBuilder.append(acl.toString());
                    count++;	
            }	
            return aclStringBuilder.toString();
        }
		
         /**
          * Joins the same way as the network ACLs. The count guard puts a separator only between
          * entries, so a single entry yields no separator.
          */
         private String getUserACLString(ArrayList<UserACL> aclList)    {
            int count  = 0;
            StringBuilder aclStringBuilder = new StringBuilder(); 
            for (UserACL acl: aclList)   {
                    if (count > 0) {
                            aclStringBuilder.append("; ");
                    }
                    aclStringBuilder.append(acl.toString());
                    count++;	
            }	
            return aclStringBuilder.toString();
    
        }      
         
	
}
