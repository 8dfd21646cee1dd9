/*
 * Declares the Fibre Channel operations: resetting an HBA port with an NPIV reset flag, listing
 * local ports or a pool's target groups filtered by an NPIV flag, updating a pool's NPIV target
 * group members, and listing remote ports for a project or a volume.
 */
package com.selsario.skywalk.fc.service;

import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;

import java.util.List;

public interface IFcService {

    public void resetHbaPort(FcHbaPort fcHbaPort, boolean npivReset);

	public List<FcHbaPort> getFcHbaPortList(boolean isNpiv);

	public List<TargetGroup> listFcTargetGroupByPool(String poolName, boolean npiv);
	
	public void updateNpivTargetGroupMembers(String poolName);

    public List<FcRemoteHbaPort> getFcRemoteHbaPortListForProject(Project projectname);

    public List<FcRemoteHbaPort> getFcRemoteHbaPortListForVolume(Volume volume);

}
