/*
 * Carries the data for one pool notification and turns it into the ordered label/value rows that
 * describe the event. Size figures arrive as preformatted Strings, either directly through the
 * sixteen-argument constructor or copied out of a PoolUsageStat, whose byte counts also yield the
 * two usage percentages. Context such as the node, resource group, warning, disk messages and
 * failure text is attached afterwards through setters. Those setters must run before
 * getEventIdentificationData for their values to appear in the rows. The single-name constructor
 * leaves every size and percentage null.
 */
package com.selsario.skywalk.notificationSystem.events.pool;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.usageReports.UsageReportUtil;
import com.selsario.skywalk.usageReports.dto.PoolUsageStat;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

public class PoolEventDataIF implements IEventSpecificDataIF{
	
	//Fields specific to Pool Event
	private String poolName;
	private String allocatedSize;
	private String totalPoolSize;
	private String totalUsedSize;
	private String availableSize;
	private String totalMetaSpace;
	private String usedMetaSpace;
	private String freeMetaSpace;
	private String snapshotSize;
	private String originalDataAndSnapSize;
	private String afterCompressionSize;
	private String afterDedupSize;
	private String unusedReservationSize;
	private String percentSaving;
	/**
	 * This is null unless a full constructor set it, and a null value makes
	 * getEventIdentificationData skip the current-usage row.
	 */
	private Double usedSizePercentage;
	private String controllerName;
	private String resourceGroupName;
	private String diskLabelClearStatusMsg;
    private Double usedMetaSizePercentage;
	/**
	 * The builder is kept by reference, so text the caller appends after setWarningMessage still
	 * appears in later rows.
	 */
	private StringBuilder warningMessage;
	/**
	 * This defaults to empty rather than null, so the failure row is left out until a non-empty
	 * message is set; diskValidationReport below works the same way.
	 */
	private String failureMessage = "";
	private String diskValidationReport = "";

    /**
     * Copies the formatted strings from the usage stat and derives both percentages from its byte
     * counts by passing used then total to UsageReportUtil.findPercent: data used over pool size,
     * and meta used over meta size. Each result is boxed to fit the Double parameters.
     */
    public PoolEventDataIF(PoolUsageStat ps) {

        this(ps.getPoolName(), ps.getTotalPoolSizeString(), ps.getOriginalDataAndSnapSizeString(),
                ps.getAfterCompressionSizeString(), ps.getAfterDedupSizeString(),
                ps.getAllocatedSizeString(), ps.getUnusedReservationSizeString(), ps.getSnapshotSizeString(),
                ps.getTotalUsedSizeString(), ps.getPercentSaving(), ps.getAvailableSizeString(),
                ps.getUsedMetaSpaceString(), ps.getFreeMetaSpaceString(), ps.getTotalMetaSpaceString(),
                Double.valueOf(UsageReportUtil.findPercent(ps.getTotalUsedSizeBytes(), ps.getTotalPoolSizeBytes())),
                Double.valueOf(UsageReportUtil.findPercent(ps.getUsedMetaSpaceBytes(), ps.getTotalMetaSpaceBytes())));

    }
    /**
     * The parameter order differs from the field declaration order, so positional mistakes compile
     * silently; metaUsagePercentage is stored as usedMetaSizePercentage. Node, resource group and
     * the message fields stay null or at their defaults.
     */
    public PoolEventDataIF(String poolName, String totalPoolSize, String originalDataAndSnapSize, String afterCompressionSize, String afterDedupSize,
            String allocatedSize, String unusedReservationSize, String snapshotSize, String totalUsedSize, String percentSaving,
            String availableSize, String usedMetaSpace, String freeMetaSpace, String totalMetaSpace, Double usedSizePercentage, Double metaUsagePercentage) {	
        this.poolName = poolName;
        this.totalPoolSize = totalPoolSize;
        this.originalDataAndSnapSize = originalDataAndSnapSize;
        this.afterCompressionSize = afterCompressionSize;
        this.afterDedupSize = afterDedupSize;
        this.allocatedSize = allocatedSize;
        this.unusedReservationSize = unusedReservationSize;
        this.snapshotSize = snapshotSize;
        this.totalUsedSize = totalUsedSize;
        this.percentSaving = percentSaving;
        this.availableSize = availableSize;
        this.usedMetaSpace = usedMetaSpace;
        this.freeMetaSpace = freeMetaSpace;
        this.totalMetaSpace = totalMetaSpace;
        this.usedSizePercentage = usedSizePercentage;
        this.usedMetaSizePercentage = metaUsagePercentage;
	}
	
	//To support a very minimal criteria
	public PoolEventDataIF(String poolName) {
		// Only the name is set, so getEventIdentificationData still emits the unconditional size
		// rows, with null values, and skips both percentage rows.
		this.poolName = poolName;
	}

	public String getPoolName() {
		return poolName;
	}

    public String getTotalPoolSize() {
        return totalPoolSize;
    }

    public String getOriginalDataAndSnapSize() {
        return originalDataAndSnapSize;
    }

    public String getAfterCompressionSize() {
        return afterCompressionSize;
    }

    public String getAfterDedupSize() {
        return afterDedupSize;
    }


	public String getAllocatedSize() {
		return allocatedSize;
	}

	public String getUnusedReservationSize() {
		return unusedReservationSize;
	}

	public String getSnapshotSize() {
		return snapshotSize;
	}

	public String getTotalUsedSize() {
		return totalUsedSize;
	}

	public String getPercentSaving() {
		return percentSaving;
	}

	public String getAvailableSize() {
		return availableSize;
	}

	public String getUsedMetaSpace() {
		return usedMetaSpace;
	}

	public String getFreeMetaSpace() {
		return freeMetaSpace;
	}

	public String getTotalMetaSpace() {
		return totalMetaSpace;
	}

	public Double getUsedSizePercentage() {
        return usedSizePercentage;
    }

    /**
     * The getter name drops the word Used, but it returns usedMetaSizePercentage.
     */
    public Double getMetaSizePercentage() {
        return usedMetaSizePercentage;
    }

    public String getControllerName() {
		return controllerName;
	}
	
	public void setControllerName(String contollerName) {
		this.controllerName = contollerName;
	}
	
	public String getResourceGroupName() {
		return resourceGroupName;
	}
	
	public void setResourceGroupName(String resourceGroupName) {
		this.resourceGroupName = resourceGroupName;
	}
	
	public String getDiskLabelClearStatusMsg() {
		return diskLabelClearStatusMsg;
	}
	
	public void setDiskLabelClearStatusMsg(String diskLabelClearStatusMsg) {
		this.diskLabelClearStatusMsg = diskLabelClearStatusMsg;
	}

	public StringBuilder getWarningMessage() {
		return warningMessage;
	}

	public void setWarningMessage(StringBuilder warningMessage) {
		this.warningMessage = warningMessage;
	}

	public String getFailureMessage() {
		return failureMessage;
	}
	
	public void setFailureMessage(String failureMessage) {
		this.failureMessage = failureMessage;
	}
	
	public String getDiskValidationReport() {
		return diskValidationReport;
	}
	
	public void setDiskValidationReport(String diskValidationReport){
		this.diskValidationReport = diskValidationReport ;
	}

	
	/**
	 * Builds a new list on each call, in a fixed display order. The pool name comes first, then
	 * the optional warning, resource group and disk-label rows, then the node and size rows, with
	 * each percentage row inserted only when present, and the failure and disk-validation rows
	 * last. Each Triplet holds a label, a value and a Boolean. The Boolean is true for the name,
	 * percentage and message rows and false for the node and plain size rows.
	 */
	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() {
		List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<Triplet<String, String, Boolean>>();
		eventIdentificationData.add(new Triplet<String,String,Boolean>("Pool Name", poolName, true));
		// Spring's hasLength treats a null builder or one of length zero as absent, so an empty
		// warning adds no row.
		if(StringUtils.hasLength(warningMessage)){
			eventIdentificationData.add(new Triplet<String,String, Boolean>("Warning", warningMessage.toString(), true));
		}
		if(!StringUtils.isEmpty(resourceGroupName)){
			eventIdentificationData.add(new Triplet<String,String, Boolean>("Resource Group Name", resourceGroupName, true));
		}
		if(!StringUtils.isEmpty(diskLabelClearStatusMsg)){
			eventIdentificationData.add(new Triplet<String,String, Boolean>("Disk label clear status", diskLabelClearStatusMsg, true));
		}
		// This row is added unconditionally, so a null controller name still produces a row with a
		// null value.
		eventIdentificationData.add(new Triplet<String,String, Boolean>("Node Name", controllerName, false));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool Size", totalPoolSize, false));
		if (usedSizePercentage != null) {
			// Double.toString applies no rounding here: 75.5 becomes 75.5% and a whole 80.0
			// becomes 80.0%.
			String currentUsage = usedSizePercentage.toString() + "%";
			eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool Current Usage",
					currentUsage, true));
		}
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool Used Size", totalUsedSize, false));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool Available Size", availableSize, false));
        if(usedMetaSizePercentage != null) {
            String currentMetaUsage = usedMetaSizePercentage.toString() + "%";
            eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool Meta Current Usage",
                      currentMetaUsage, true));
        }
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool Meta Space Size", totalMetaSpace, false));
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool Used Meta Space Size", usedMetaSpace, false));
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool Available Meta Space Size", freeMetaSpace, false));
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Original Data + Snapshot Size", originalDataAndSnapSize, false));
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool Size After Compression", afterCompressionSize, false));
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool Size After Deduplication", afterDedupSize, false));
        // These two labels carry a trailing colon and space, unlike the other labels, and
        // consumers receive them verbatim.
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Unused Reservation: ", unusedReservationSize, false));
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Allocated Size: ", allocatedSize, false));
        // isEmpty is true for null or an empty string, so the default empty failure message adds
        // no row.
        if(!StringUtils.isEmpty(failureMessage)){
            eventIdentificationData.add(new Triplet<String,String, Boolean>("Failure Message", failureMessage, true));
        }
        if(!StringUtils.isEmpty(diskValidationReport)){
            eventIdentificationData.add(new Triplet<String,String, Boolean>("Disk Validation Report", diskValidationReport, true));
        }
        return eventIdentificationData;
	}

}
