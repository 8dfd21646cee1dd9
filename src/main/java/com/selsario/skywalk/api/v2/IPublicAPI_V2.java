/*
 * Declares the second major version of the public API on top of the 1.2 contract, adding event-log
 * record retrieval, volume snapshot cloning with property-copy and HA-pair options, and VSS
 * snapshot disconnection.
 */
package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_2;
import com.selsario.skywalk.extServers.windows.service.IAgentAPI_V2_0;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;

import java.util.List;

public interface IPublicAPI_V2 extends IPublicAPI_V1_2 {

	List<SystemEventLogIF> getRecords();

	void cloneVolumeSnapshot(String fullname, String cloneName, boolean clonePropertiesFromParent, boolean clonePropertiesFromOriginProject, boolean includeHAPair);

	IAgentAPI_V2_0.DisconnectSnapshotResponse_V2 vssDisconnectSnapshot(IAgentAPI_V2_0.DisconnectSnapshotRequest_V2 snapshotRequest);
}
