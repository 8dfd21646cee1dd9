/*
 * Captures a volume's properties as display strings for a notification event and turns them into
 * labelled rows. The Volume-based constructor copies the names, formats the allocated and used
 * sizes, derives a usage percentage, and hands dataset properties such as compression and dedup to
 * DataSetEventData. The name-only constructors fill just the identifying fields and leave size,
 * usage and provisioning null. getEventIdentificationData then emits the volume rows followed by
 * the superclass rows; message and view can be set after construction.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.volume;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.DataSetEventData;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.VolumeService;
import com.selsario.skywalk.usageReports.UsageReportUtil;

import java.util.ArrayList;
import java.util.List;

public class VolumeEventData extends DataSetEventData implements IEventSpecificDataIF 
{
	private String   poolName;
	private String   projectName;
	private String   containerName;
	private String   name;
	private String   allocated;
	private String   used;
	private Boolean  thinProvisioned;
    private Double usedSizePercentage;
	private String   view;
	private String   message;
        private String blockSize;
	
    public VolumeEventData(Volume vobj)
	{
		super(vobj.getCompression(), vobj.getDedup(), vobj.getCopies(), vobj.getPrimaryCache(), 
                vobj.getSecondaryCache(), vobj.getLogbias(), vobj.getSync(), vobj.getCompressedLog());
		poolName               = vobj.getPoolName();
		projectName            = vobj.getProjectName();
		containerName          = vobj.getContainerName();
		name                   = vobj.getName();
		// Size and unit are joined with no separator, so the value reads as the number followed
		// directly by its unit text.
		allocated              = vobj.getAllocatedSize() + vobj.getAllocatedSizeUnit();
		// The used size is the dataset size truncated to whole bytes by longValue before
		// formatting, so this line needs that size to be non-null.
		used                   = VolumeService.formatSize(vobj.getVolDSSize().longValue());
                thinProvisioned        = vobj.getThinProvisioning();
                
                // Find the used percentage(getVolDSSize) and allocated(getVolSize) 
                Double volumeSize      = vobj.getVolSize();
                // Converts the allocated size into bytes so that it shares a scale with the
                // byte-based dataset size in the percentage below.
                Long   volSize         = ProjectServiceHelper.getBytesFromVariousScales(volumeSize, vobj.getVolSizeUnit());
                usedSizePercentage     = Double.valueOf(UsageReportUtil.findPercent(vobj.getVolDSSize().doubleValue(), 
                                        volSize.doubleValue()));
                // Starts the view as an empty string rather than null; the two-argument
                // constructor overwrites it afterwards.
                view                   = "";  
                this.blockSize         = vobj.getBlockSize();
	}
	
	/**
	 * Leaves allocated, used, usage percentage, block size and provisioning null, so the optional
	 * usage and provisioning rows are skipped.
	 */
	public VolumeEventData(String poolName, String projectName, String containerName, String volumeName)
	{
		this.poolName      = poolName;
		this.projectName   = projectName;
		this.containerName = containerName;
		this.name          = volumeName;
	}
	
	public VolumeEventData(String view, Volume vobj) 
	{
		this(vobj);
		this.view          = view;
	}
	
	/**
	 * Only the name is set here; every other field of this class stays null.
	 */
	public VolumeEventData(String lunName)
	{
		this.name          = lunName;
	}

	public String getPoolName() {
		return poolName;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getName() {
		return name;
	}

	public String getAllocated() {
		return allocated;
	}

	public String getUsed() {
		return used;
	}

	public Boolean isThinProvisioned() {
		return thinProvisioned;
	}
	
	public Double getUsedSizePercentage()
	{
            return usedSizePercentage;
	}

	public String getContainerName() 
	{
		return containerName;
	}
	
	public String getViewString() 
	{
		return view;
	}

	public void setViewString(String viewString) 
	{
		this.view = viewString;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception 
    {
        List<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();
        details.add(new Triplet("Message",          this.message,                                              true));
        details.add(new Triplet("View/s",           this.view,                                                      true));
        details.add(new Triplet("Pool Name",        this.poolName,                                                  true));
        details.add(new Triplet("Project Name",     this.projectName,                                               true));
        details.add(new Triplet("Container",        this.containerName,                                             true));
        details.add(new Triplet("LUN Name",         this.name,                                                      true));
        details.add(new Triplet("Block Size",       this.blockSize,                                                 true));
        if (this.usedSizePercentage != null) {
            // A percentage of 42.5 becomes the string 42.5%.
            String currentUsage = this.usedSizePercentage + "%";
            details.add(new Triplet("Volume Current Usage", currentUsage, true));
        }
        details.add(new Triplet("Allocated Size",   this.allocated,                                                 true));
        details.add(new Triplet("Used Size",        this.used,                                                      true));
        if (this.thinProvisioned != null) {
            // A true flag maps to Thin and false to Thick; the row is omitted when provisioning is
            // unknown.
            details.add(new Triplet("Provisioned Type", ((this.thinProvisioned.booleanValue() == true) ? "Thin" : "Thick"),  false));
        }
        // Superclass rows are appended last, after all the volume rows.
        details.addAll(super.getEventIdentificationData());
        return details;
        
    }
}
