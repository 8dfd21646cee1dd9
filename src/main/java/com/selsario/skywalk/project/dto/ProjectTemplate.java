/*
 * Abstract base for project templates that a wizard fills in: target pool and project names, an
 * empty-project flag, NFS and SMB network access lists, snapshot schedules, FC and iSCSI
 * initiator-target group names and views, and an NPIV status. Jackson picks the concrete subclass
 * on reading from the "type" property in the JSON. Each subclass supplies its purpose, snapshot
 * template group and intended protocol. getSecureId builds a key from the pool and project names,
 * so both should be set before it is called.
 */
package com.selsario.skywalk.project.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;
import com.selsario.skywalk.project.service.ProjectTemplateConstants;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The type id in JSON is the subclass name given below; for example "SQLServer" reads into
 * SQLServerProjectTemplate. These names differ from the purpose strings that
 * ProjectTemplateFactory takes, such as "sql_server".
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="type")
@JsonSubTypes({
	@JsonSubTypes.Type(value = ExchangeServer2007ProjectTemplate.class, name = "ExchangeServer2007"),
	@JsonSubTypes.Type(value = ExchangeServer20102013ProjectTemplate.class, name = "ExchangeServer20102013"),
    @JsonSubTypes.Type(value = GenericProjectTemplate.class, name = "Generic"),
    @JsonSubTypes.Type(value = HyperVVDIProjectTemplate.class, name = "HyperVVDI"),
    @JsonSubTypes.Type(value = SQLServerProjectTemplate.class, name = "SQLServer"),
    @JsonSubTypes.Type(value = VirtualServerProjectTemplate.class, name = "VirtualServer"),
    @JsonSubTypes.Type(value = VMWareVDIProjectTemplate.class, name = "VmwareVDI"),
    }
)

public abstract class ProjectTemplate extends BaseDomain {
    private static final long		    serialVersionUID	= 1L;
    private String                      type;
    // Pool and project names start as null; if getSecureId runs before they are set, string
    // concatenation puts the text "null" into the key.
    private String                      poolName                    = null;
    private String                      projectName                 = null;
    private boolean                     emptyProject                = false;
    // Jackson names these two properties after the accessors (iscsiItvwd, fcItvwd), not after the
    // field names.
    private ItViewWizardData                     isci_itvwd = null;
    private ItViewWizardData                     fc_itvwd = null;
    // Starts as an empty map for the no-argument constructor; the other constructor replaces it
    // with the caller's map, which may be null.
    private Map<String, HashMap<String,String>> summaryPageHiddenProperties = new HashMap<String, HashMap<String,String>>();
    
    // These lists, the schedule array and the group name lists start as null rather than empty, so
    // readers must handle null.
    private ArrayList<NetworkACL> nfsNetworkACLList           = null;
    private ArrayList<NetworkACL> smbNetworkACLList           = null;
    private SnapshotSchedule[]    snapshotScheduleList;
    private ArrayList<InitiatorTargetGroupName> fcInitiatorTargetGroupNames = null;
    private ArrayList<InitiatorTargetGroupName>  iscsiInitiatorTargetGroupNames = null;
    private String                    npivStatus;
    
    // Package-private, so only classes in this package, such as the factory and the subclasses,
    // can construct templates.
    ProjectTemplate () {   	
	
    }

    // Keeps the caller's map itself, so changes the caller makes later are seen through
    // getSummaryPageHiddenProperties.
    ProjectTemplate (Map<String, HashMap<String,String>> summaryPageHiddenProperties) {
    	this.summaryPageHiddenProperties = summaryPageHiddenProperties;
    }
 
    
    //The purpose of the project like sql_server, vmware_vdi.
    public abstract String projectPurpose();
 
    // Each concrete template returns its own snapshot group.
    public abstract  ProjectTemplateConstants.Snapshot getSnapshotTemplateGroupName();
    
    //The intended protocol of the project
    public abstract ProjectTemplateConstants.Protocol getIntendedProtocol();
	
    public String getType() {
    	return this.type;
    }
    
    public void setType(String type) {
    	this.type = type;
    }

    public boolean isEmptyProject() {
        return emptyProject;
    }

    public void setEmptyProject(boolean emptyProject) {
        this.emptyProject = emptyProject;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

	@Override
	public String getSecureId() {
	    // For pool "p1" and project "db" the result is DATA, DIVIDER, "p1", DIVIDER, "db",
	    // DIVIDER; the key always ends with a divider.
	    return Module.DATA + Module.DIVIDER + poolName + Module.DIVIDER + projectName + Module.DIVIDER;
	}

	public ArrayList<InitiatorTargetGroupName> getFcInitiatorTargetGroupNames() {
        return fcInitiatorTargetGroupNames;
    }

    public void setFcInitiatorTargetGroupNames(ArrayList<InitiatorTargetGroupName> fcInitiatorTargetGroupNames) {
        this.fcInitiatorTargetGroupNames = fcInitiatorTargetGroupNames;
    }

    public ArrayList<InitiatorTargetGroupName> getIscsiInitiatorTargetGroupNames() {
        return iscsiInitiatorTargetGroupNames;
    }

    public void setIscsiInitiatorTargetGroupNames(ArrayList<InitiatorTargetGroupName> iscsiInitiatorTargetGroupNames) {
        this.iscsiInitiatorTargetGroupNames = iscsiInitiatorTargetGroupNames;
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

    public ItViewWizardData getIscsiItvwd() {
		return isci_itvwd;
	}

	public void setIscsiItvwd(ItViewWizardData isci_itvwd) {
		this.isci_itvwd = isci_itvwd;
	}
	
	public ItViewWizardData getFcItvwd() {
		return fc_itvwd;
	}

	public void setFcItvwd(ItViewWizardData fc_itvwd) {
		this.fc_itvwd = fc_itvwd;
	}
	
	// There is no setter; this returns the stored map itself, so callers can change its entries in
	// place.
	public Map<String, HashMap<String,String>> getSummaryPageHiddenProperties() {
		return this.summaryPageHiddenProperties;
	}

    public SnapshotSchedule[] getSnapshotScheduleList() {
        return snapshotScheduleList;
    }

    public void setSnapshotScheduleList(SnapshotSchedule[] snapshotScheduleList) {
        this.snapshotScheduleList = snapshotScheduleList;
    }

    public String getNpivStatus() {
        return npivStatus;
    }

    public void setNpivStatus(String npivStatus) {
        this.npivStatus = npivStatus;
    }

}
