/*
 * Carries a project's attributes for an event and renders them as labelled rows of label, value
 * and flag through getEventIdentificationData, placing the parent class's data-set rows in the
 * middle. Each constructor fills a different subset: names only, names plus a sub-project, a full
 * snapshot from a Project and its usage stats, or a share-setting change. The share-change
 * constructor parses NFS or SMB share strings that are not plain ON or OFF into ACL text through
 * ACLParseHelper, and the rows later use that text. Fields a constructor does not set stay null or
 * false, except the five share fields, which start empty.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.project;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.ACLParseHelper;
import com.selsario.skywalk.usageReports.dto.ProjectUsageStat;

import java.util.ArrayList;
import java.util.List;

public class ProjectEventData extends DataSetEventData implements IEventSpecificDataIF
{
    private String poolName;
    private String projectName;
    private String containerName;
    private boolean quotaEnabled;
    private String quota;
    private boolean reservationEnabled;
    private String reservation;
    private String readonly;
    private String subProjectName;
    private String aclInheritance;
    private String defaultLUNSize;
    private String usedSize;
    private String usedPercentage;
    private String recordSize;
    
    /**
     * These five start as empty strings rather than null, unlike the other string fields.
     */
    private String shareType="";
    private String originalShareString="";
    private String newShareString="";
    private String originalACLString="";
    private String newACLString="";
    
    public ProjectEventData(String poolName, String projectName, String containerName)
    {
        this.poolName = poolName;
        this.projectName = projectName;
        this.containerName = containerName;
    }
    
    /**
     * Quota, used size and used percentage come from the usage stats and the rest from the
     * project; the data-set properties are passed to the parent constructor.
     */
    public ProjectEventData(Project project, ProjectUsageStat projectUsageStat)
    {
        super(project.getCompression(), project.getDedup(), project.getCopies(), project.getPrimaryCache(), project.getSecondaryCache(), project.getLogbias(), project.getSync(), project.getCompressedLog());
        this.poolName = projectUsageStat.getPoolName();
        this.projectName = projectUsageStat.getProjectName();
        this.containerName = project.getContainerName();
        this.quota = projectUsageStat.getQuotaString();
        this.quotaEnabled = project.isQuotaEnabled();
        this.reservationEnabled = project.isReservationEnabled();
        // Joins value and metric with a space, so a reservation of 10 with metric "GB" becomes "10
        // GB".
        this.reservation = String.valueOf(project.getReservation()) + " " + project.getReservationMetric();
        this.readonly = project.getReadonly();
        this.aclInheritance = project.getAclInherit();
        this.defaultLUNSize = project.getDefaultVolumeBlockSize();
        this.recordSize = project.getRecordSize();
        this.usedPercentage = projectUsageStat.getUsedSizePercentage();
        this.usedSize = projectUsageStat.getUsedSizeString();
    }
    
    public ProjectEventData()
    {

    }
    
    
    /**
     * Delegates to the names-only constructor, then adds the sub-project name.
     */
    public ProjectEventData(String poolName, String projectName, String containerName, String subProjectName)
	{
    	this(poolName, projectName, containerName);
		this.subProjectName=subProjectName;
	}

	/**
	 * Describes a change in sharing from orgShareString to newShrString for the given share type.
	 */
	public ProjectEventData(String poolName, String projectName, String containerName, String orgShareString, String newShrString,String shrType)
	{
		this(poolName, projectName, containerName);
		this.originalShareString=orgShareString;
		this.newShareString=newShrString;
		this.shareType=shrType;
		
		// ACL parsing needs all three strings non-blank and a share type of NFS or SMB in any
		// case; otherwise both ACL strings stay empty.
		if(!StringUtil.isWhite(this.originalShareString) && !StringUtil.isWhite(this.newShareString) && !StringUtil.isWhite(this.shareType))
		{
			if(this.shareType.equalsIgnoreCase("NFS")|| this.shareType.equalsIgnoreCase("SMB"))
			{
				// ON and OFF are plain sharing toggles; any other value is parsed as an ACL list.
				// shareType must already be assigned above, because getACLString reads it.
				if(!this.originalShareString.equalsIgnoreCase("OFF") && !this.originalShareString.equalsIgnoreCase("ON"))
				{
					this.originalACLString=getACLString(this.originalShareString);
				}
				
				if(!this.newShareString.equalsIgnoreCase("OFF") && !this.newShareString.equalsIgnoreCase("ON"))
				{
					this.newACLString=getACLString(this.newShareString);
				}		
			}
		}
	}

	public String getPoolName()
    {
        return poolName;
    }
    
    public void setPoolName(String poolName)
    {
        this.poolName = poolName;
    }

    public String getProjectName()
    {
        return projectName;
    }

    public void setProjectName(String projectName)
    {
        this.projectName = projectName;
    }
    
	public String getSubProjectName()
	{
		return subProjectName;
	}

	public void setSubProjectName(String subProjectName)
	{
		this.subProjectName = subProjectName;
	}

	public boolean isQuotaEnabled()
	{
		return quotaEnabled;
	}

	public void setQuotaEnabled(boolean quotaEnabled)
	{
		this.quotaEnabled = quotaEnabled;
	}

	public String getQuota()
	{
		return quota;
	}

	public void setQuota(String quota)
	{
		this.quota = quota;
	}

	public boolean isReservationEnabled()
	{
		return reservationEnabled;
	}

	public void setReservationEnabled(boolean reservationEnabled)
	{
		this.reservationEnabled = reservationEnabled;
	}

	public String getReservation()
	{
		return reservation;
	}

	public void setReservation(String reservation)
	{
		this.reservation = reservation;
	}

	public String getReadonly()
	{
		return readonly;
	}

	public void setReadonly(String readonly)
	{
		this.readonly = readonly;
	}

	public String getContainerName() {
		return containerName;
	}
	public String getUsedSize() {
		return usedSize;
	}
	
	public void setUsedSize(String usedSize) {
		this.usedSize = usedSize;
	}
	
	public String getUsedPercentage() {
		return usedPercentage;
	}
	
	public void setUsedPercentage(String usedPercentage) {
		this.usedPercentage = usedPercentage;
	}
	
	public String getShareType()
	{
		return shareType;
	}

	public void setShareType(String shareType)
	{
		this.shareType = shareType;
	}

	public String getOriginalShareString()
	{
		return originalShareString;
	}

	public void setOriginalShareString(String originalShareString)
	{
		this.originalShareString = originalShareString;
	}

	public String getNewShareString()
	{
		return newShareString;
	}

	public void setNewShareString(String newShareString)
	{
		this.newShareString = newShareString;
	}

	public String getNewACLString()
	{
		return newACLString;
	}

	public void setNewACLString(String newACLString)
	{
		this.newACLString = newACLString;
	}

	public String getOriginalACLString()
	{
		return originalACLString;
	}

	public void setOriginalACLString(String originalACLString)
	{
		this.originalACLString = originalACLString;
	}

	/**
	 * Row order: identifying rows flagged true, then quota and reservation rows flagged false,
	 * then the parent's rows, then ACL inheritance, LUN size and used size, and finally any
	 * share-change rows.
	 */
	@Override
	public List<Triplet<String,String,Boolean>> getEventIdentificationData() throws Exception
	{
       	List<Triplet<String,String,Boolean>> eventIdentificationData = new ArrayList<Triplet<String, String,Boolean>>();
        eventIdentificationData.add(new Triplet<String,String,Boolean>("Pool Name" , poolName, true));  
        eventIdentificationData.add(new Triplet<String,String,Boolean>("Container Name" , containerName,true));
        eventIdentificationData.add(new Triplet<String,String,Boolean>("Project Name", projectName,true));
        eventIdentificationData.add(new Triplet<String,String,Boolean>("Sub Project Name", subProjectName,true));
        eventIdentificationData.add(new Triplet<String,String,Boolean>("Block Size", recordSize,true));
        // The usage row appears only when a percentage is known, so "45" is shown as "45%".
        if(null != usedPercentage){
        	String currentUsage = usedPercentage + "%";
        	eventIdentificationData.add(new Triplet<String,String,Boolean>("Project Current Usage",currentUsage,true));
        }
        eventIdentificationData.add(new Triplet<String,String,Boolean>("Quota Enabled", quotaEnabled ? "Yes" : "No",false));
        eventIdentificationData.add(new Triplet<String,String,Boolean>("Quota", quota , false));
        eventIdentificationData.add(new Triplet<String,String,Boolean>("Reservation Enabled", reservationEnabled ? "Yes" : "No" , false));
        eventIdentificationData.add(new Triplet<String,String,Boolean>("Reservation", reservation , false));
        // The parent's rows are spliced in here, between Reservation and ACL Inheritance, which
        // fixes their position in the output.
        List<Triplet<String,String,Boolean>> baseData=super.getEventIdentificationData();
        eventIdentificationData.addAll(baseData);
        
        eventIdentificationData.add(new Triplet<String,String,Boolean>("ACL Inheritance", aclInheritance ,false));
        eventIdentificationData.add(new Triplet<String,String,Boolean>("Default LUN Size", defaultLUNSize ,false));
        eventIdentificationData.add(new Triplet<String,String,Boolean>("Used Size", usedSize ,false));
        
        // Share-change rows appear only when an original share string was given.
        if(!StringUtil.isWhite(originalShareString))
		{
			// Uppercases the shareType field itself, so later reads see the uppercased value;
			// titles read like "Previous NFS Sharing Setting".
			shareType=shareType.toUpperCase();
			String title="";
			if(originalShareString.equalsIgnoreCase("OFF") || originalShareString.equalsIgnoreCase("ON"))
			{
				title="Previous "+ shareType+ " Sharing Setting";
				eventIdentificationData.add(new Triplet<String,String,Boolean>(title,originalShareString.toUpperCase() , true));
			}
			else
			{
				title="Previous Network "+ shareType+ " ACLs";
				eventIdentificationData.add(new Triplet<String,String,Boolean>(title,originalACLString , true));
			}
			
			// For the new value, ON or OFF is shown uppercased; an ACL list replacing OFF is
			// reported as "ON"; otherwise the parsed ACLs are shown only when non-blank. Example:
			// original "off" with an ACL list as the new value gives "Previous NFS Sharing
			// Setting" OFF and "New NFS Sharing Setting" ON.
			if(newShareString.equalsIgnoreCase("OFF") || newShareString.equalsIgnoreCase("ON"))
			{
				title="New "+ shareType+ " Sharing Setting";
				eventIdentificationData.add(new Triplet<String,String,Boolean>(title, newShareString.toUpperCase(), true));
			}
			else if(originalShareString.equalsIgnoreCase("OFF"))
			{
				title="New "+ shareType+ " Sharing Setting";
				eventIdentificationData.add(new Triplet<String,String,Boolean>(title, "ON", true));
			}
			else if(!StringUtil.isWhite(newACLString))
			{
				title="New Network "+ shareType+ " ACLs";
				eventIdentificationData.add(new Triplet<String,String,Boolean>(title, newACLString , true));
			}
		}
       	return eventIdentificationData;	
	}
	
	/**
	 * Parses the share string for the current share type and joins each NetworkACL's toString with
	 * "; ", so three entries give "a; b; c" and an empty list gives an empty string.
	 */
	private String getACLString(String shareString)
	{
		StringBuilder nameStringBuilder= new StringBuilder();
		StringBuilder guestStatus= new StringBuilder();
		StringBuilder secStringBuilder= new StringBuilder();
		StringBuilder aclStringBuilder=new StringBuilder();
		StringBuilder anonBuilder=new StringBuilder();
		
		ArrayList<NetworkACL> aclList=ACLParseHelper.parseACLList(shareString,shareType.toUpperCase(),nameStringBuilder,guestStatus,secStringBuilder,anonBuilder);
		
		// The counter puts the separator before every entry except the first.
		int count=0;
		for (NetworkACL acl : aclList)
		{
			if(count > 0)
				aclStringBuilder.append("; ");
			
			aclStringBuilder.append(acl.toString());
			count++;
		}
		return aclStringBuilder.toString();
	}

	/**
	 * Shows the share-related fields only.
	 */
	@Override
	public String toString()
	{
		return "ProjectEventData [shareType=" + shareType + ", originalShareString=" + originalShareString + ", newShareString=" + newShareString + ", originalACLString=" + originalACLString
				+ ", newACLString=" + newACLString + "]";
	}

	

}
