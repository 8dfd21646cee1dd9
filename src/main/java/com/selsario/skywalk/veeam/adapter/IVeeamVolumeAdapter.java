/*
 * Declares Veeam volume operations: lookup by name or snapshot origin, listing, finding LUNs for
 * iSCSI or FC hosts, target info, deletion and subproject enumeration.
 */
package com.selsario.skywalk.veeam.adapter;

import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.veeam.dto.VeeamTargetInfo;
import com.selsario.skywalk.veeam.dto.VeeamVolume;

import java.util.List;
import java.util.stream.Stream;

// methods to get veeam tracked by parsing information available on volume. 

public interface IVeeamVolumeAdapter {

	VeeamVolume getVolume(String unprefixedVeeamVolumeName);
	
	boolean volumeExists(String unPrefixedVolumeName);

	List<VeeamVolume> getVolumesByOrigin(String unprefixedSnapshotName, boolean includeSubsubprojects);
	
	public List<VeeamVolume> listVolumes();

	public List<VeeamVolume> getLUNsThatMayBeAccessedByIScsiHost();
	
	public List<VeeamVolume> getLUNsThatMayBeAccessedByFcHost();

	public void deleteVeeamTempVolumes();

	public void deleteVolume(String cloneNameWithPrefix);

	public List<VeeamTargetInfo> getTargetInfos(String volName);

	/**
	 * A Stream can be traversed only once, so a caller that needs the subprojects twice must
	 * collect them first.
	 */
	public Stream<SubProject> getAllSubProjects();

	public void deleteTempProject(String projectName);
	
}
