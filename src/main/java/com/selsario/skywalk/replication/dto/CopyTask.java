/*
 * Describes one copy task: its role and state, the partner array, the source pool, project,
 * dataset and snapshot, timing and progress counters, and the set of sub-project names it covers.
 * Those names come from one of three sources, checked in the same order by every name method: a
 * non-empty brace-expansion string first, then a prefix with a numeric suffix range, then a bare
 * prefix. The expanded names are cached in a transient list that setSubProjectNameExpansionString
 * clears, so a new pattern is expanded again on its next use.
 */
package com.selsario.skywalk.replication.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.replication.service.CopyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.andrz.brace.BraceExpansion;

import org.apache.commons.lang.StringUtils;

public class CopyTask extends BaseDomain implements Cloneable {
	private String taskGUID;
	private CopyService.Role role;
	private CopyService.State status;
	private String partnerHost;
	private String partnerHostGUID;
	private String sourcePool;
	private String sourceProject;
	private String sourceDataset;
	private String snapshot;
	private long startTime;
	private long endTime;
	/**
	 * Number of sub-project names; updateAndGetTotal recomputes it from the name source, and the
	 * range branch of getSubProjectNames uses it as the initial list capacity.
	 */
	private long total;
	private long completed;

	private String poolName;
	private String projectName;
	private String subProjectNamePrefix;
	/**
	 * With subProjectNameSuffixEnd, an inclusive numeric range appended to the prefix; both zero
	 * means no range, so the prefix alone is the single name.
	 */
	private long subProjectNameSuffixStart;
	private long subProjectNameSuffixEnd;
	private String subProjectNameExpansionString;

	private long percentComplete;
	private String errorCode;
	
	/**
	 * Cache of the expanded names; transient, so Java serialization leaves it out and it is
	 * rebuilt on demand.
	 */
	private transient List<String> subProjectNames;


	public String getTaskGUID() {
		return taskGUID;
	}

	public void setTaskGUID(String taskGUID) {
		this.taskGUID = taskGUID;
	}
	
	public CopyService.Role getRole() {
		return role;
	}

	public void setRole(CopyService.Role role) {
		this.role = role;
	}
	
	/**
	 * Maps an ordinal to the Role constant at that position, so 0 gives the first declared role; a
	 * negative or too large value throws ArrayIndexOutOfBoundsException.
	 */
	public void setRole(int role) {
		this.role = CopyService.Role.values()[role];
	}

	public CopyService.State getStatus() {
		return status;
	}

	public void setStatus(CopyService.State status) {
		this.status = status;
	}

	/**
	 * Same ordinal lookup as setRole(int), against the State constants.
	 */
	public void setStatus(int status) {
		this.status = CopyService.State.values()[status];
	}

	public String getPartnerHost() {
		return partnerHost;
	}

	public void setPartnerHost(String partnerHost) {
		this.partnerHost = partnerHost;
	}

	public String getPartnerHostGUID() {
		return partnerHostGUID;
	}

	public void setPartnerHostGUID(String partnerHostGUID) {
		this.partnerHostGUID = partnerHostGUID;
	}

	public String getSourcePool() {
		return sourcePool;
	}

	public void setSourcePool(String sourcePool) {
		this.sourcePool = sourcePool;
	}

	public String getSourceProject() {
		return sourceProject;
	}

	public void setSourceProject(String sourceProject) {
		this.sourceProject = sourceProject;
	}

	public String getSourceDataset() {
		return sourceDataset;
	}

	public void setSourceDataset(String sourceDataset) {
		this.sourceDataset = sourceDataset;
	}

	public String getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(String snapshot) {
		this.snapshot = snapshot;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getCompleted() {
		return completed;
	}

	public void setCompleted(long completed) {
		this.completed = completed;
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

	public String getSubProjectNamePrefix() {
		return subProjectNamePrefix;
	}

	public void setSubProjectNamePrefix(String subProjectNamePrefix) {
		this.subProjectNamePrefix = subProjectNamePrefix;
	}

	public long getSubProjectNameSuffixStart() {
		return subProjectNameSuffixStart;
	}

	public void setSubProjectNameSuffixStart(long subProjectNameSuffixStart) {
		this.subProjectNameSuffixStart = subProjectNameSuffixStart;
	}

	public long getSubProjectNameSuffixEnd() {
		return subProjectNameSuffixEnd;
	}

	public void setSubProjectNameSuffixEnd(long subProjectNameSuffixEnd) {
		this.subProjectNameSuffixEnd = subProjectNameSuffixEnd;
	}

	public String getSubProjectNameExpansionString() {
		return subProjectNameExpansionString;
	}

	public void setSubProjectNameExpansionString(String subProjectNameExpansionString) {
		this.subProjectNameExpansionString = subProjectNameExpansionString;
		// Drops the cached names so the next lookup expands the new pattern instead of returning
		// names from the old one.
		this.subProjectNames = null;
	}

	public long getPercentComplete() {
		return percentComplete;
	}

	public void setPercentComplete(long percentComplete) {
		this.percentComplete = percentComplete;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public CopyTask clone() throws CloneNotSupportedException {
		return (CopyTask)super.clone();
	}
	
    /**
     * Only the expansion branch reuses the cache; the range branch rebuilds the list on every
     * call, e.g. prefix "vol" with range 3..5 gives vol3, vol4, vol5, and a bare prefix yields a
     * one-element immutable list; with none of these set the field is returned as it stands.
     */
    public List<String> getSubProjectNames() {
		if (!StringUtils.isEmpty(subProjectNameExpansionString)) {
			if (subProjectNames == null) {
				subProjectNames = braceExpansion(subProjectNameExpansionString);
			}
		} else if (subProjectNameSuffixStart != 0 || subProjectNameSuffixEnd != 0) {					
			subProjectNames = new ArrayList<>((int)total);
			for (long i = subProjectNameSuffixStart; i <= subProjectNameSuffixEnd; i ++) {
				subProjectNames.add(subProjectNamePrefix + String.valueOf(i));
			}
		} else if (!StringUtils.isEmpty(subProjectNamePrefix)) {
			subProjectNames= Collections.singletonList(subProjectNamePrefix);
		}

		return subProjectNames;		
    }

    public String getFirstCopyDataSetName() {
    	return getFirstCopyDataSetName(subProjectNamePrefix,
    			subProjectNameSuffixStart,
    			subProjectNameSuffixEnd,
    			subProjectNameExpansionString);
    }
    
    /**
     * Static so callers can get the first name from raw values without a CopyTask: prefix "vol"
     * with range 3..5 gives "vol3", with range 0..0 just "vol", and an empty prefix gives null.
     */
    public static String getFirstCopyDataSetName(String subProjectNamePrefix, long subProjectNameSuffixStart, long subProjectNameSuffixEnd, String subProjectNameExpansionString) {
    	if (StringUtils.isEmpty(subProjectNameExpansionString)) {
    		if (StringUtils.isEmpty(subProjectNamePrefix)) {
    			return null;
    		} else if (subProjectNameSuffixStart == 0 && subProjectNameSuffixEnd == 0) {
    			return subProjectNamePrefix;
    		}
    		
    		return subProjectNamePrefix + String.valueOf(subProjectNameSuffixStart);
    	} else {
    		// Expands the whole pattern on each call and takes its first element; the fallback in
    		// braceExpansion makes an unparsable pattern return itself.
    		return braceExpansion(subProjectNameExpansionString).get(0);
    	}
    }

    
    /**
     * Range arithmetic counts both ends: 3..5 gives 5 - 3 + 1 = 3, and a 0..0 range gives 1,
     * matching the single prefix name.
     */
    public long updateAndGetTotal() {
    	if (StringUtils.isEmpty(subProjectNameExpansionString)) {
    		total = subProjectNameSuffixEnd - subProjectNameSuffixStart + 1;
    	} else {
        	if (subProjectNames == null) {
        		subProjectNames = braceExpansion(subProjectNameExpansionString);
        	}
        	total =subProjectNames.size();
    	}

    	return total;
    }
    
    /**
     * Zero-based index over the same sequence getSubProjectNames builds: prefix "vol" with range
     * 3..5 and index 1 gives "vol4".
     */
    public String getSubProjectNameAtIndex(long index) {
    	if (StringUtils.isEmpty(subProjectNameExpansionString)) {
    		if (subProjectNameSuffixStart == 0 && subProjectNameSuffixEnd == 0) {
    			if (index != 0) {
    				// Without a range there is exactly one name, so only index 0 is accepted.
    				throw new ArrayIndexOutOfBoundsException();
    			}
    			return StringUtils.isEmpty(subProjectNamePrefix) ? null : subProjectNamePrefix;
    		}

        	String suffix = String.valueOf(subProjectNameSuffixStart + index);
        	return StringUtils.isEmpty(subProjectNamePrefix) ? null : subProjectNamePrefix + suffix;
    	} else {
        	if (subProjectNames == null) {
        		subProjectNames = braceExpansion(subProjectNameExpansionString);
        	}
        	// The long index is narrowed to int for List.get, which throws for an index outside
        	// the expanded names.
        	return subProjectNames.get((int)index);    		
    	}
    }

    
    /**
     * Any exception from the library is caught and the pattern itself becomes the only name, so a
     * bad pattern yields one literal name instead of an error.
     */
    private static List<String> braceExpansion(String subProjectNameExpansionString) {
		try {
			return BraceExpansion.expand(subProjectNameExpansionString);
		} catch (Exception e) {
			// Fall back to the literal string when it cannot be expanded
			return Collections.singletonList(subProjectNameExpansionString);
		}

    }
}
