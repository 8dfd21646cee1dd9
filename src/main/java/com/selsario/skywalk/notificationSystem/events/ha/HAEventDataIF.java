/*
 * Holds an optional HA Resource and turns it into labelled identification rows: the resource name,
 * a group label and a failover-mode description, or an empty list when no resource is set.
 */
package com.selsario.skywalk.notificationSystem.events.ha;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.ha.dto.Resource;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This POJO class will contain all the information related to an HA event.
 *
 */
public class HAEventDataIF implements IEventSpecificDataIF {

  private Resource resource = null;

  public Resource getResource() {
    return resource;
  }

  public void setResource(Resource resource) {
    this.resource = resource;
  }

  @Override
  public List<Triplet<String, String, Boolean>> getEventIdentificationData() {
    // An unset resource yields the immutable empty list rather than null.
    if (null == resource) {
      return Collections.emptyList();
    } else {
      List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<>();
      String resourceGroupLabel = "Resource Group A";
      String resourceFailoverMode = "Immediately";
      // Any group name other than defaultResourceGroup2 (case-insensitive) keeps the label
      // Resource Group A; getGroupName and getFailoverMode must return non-null values here, since
      // equalsIgnoreCase is called on them.
      if (resource.getGroupName().equalsIgnoreCase("defaultResourceGroup2")) {
        resourceGroupLabel = "Resource Group B";
      }
      // Only AUTO changes the text, to Wait until all IPs fail; LOG_ONLY and any unmatched mode
      // keep Immediately.
      if (resource.getFailoverMode().equalsIgnoreCase("LOG_ONLY")) {
        resourceFailoverMode = "Immediately";
      } else if (resource.getFailoverMode().equalsIgnoreCase("AUTO")) {
        resourceFailoverMode = "Wait until all IPs fail";
      }


      eventIdentificationData
          .add(new Triplet<String, String, Boolean>("Resource Name", resource.getResourceName(),
              true));
      eventIdentificationData
          .add(new Triplet<String, String, Boolean>("Resource Group Name", resourceGroupLabel,
              true));
      eventIdentificationData.add(new Triplet<String, String, Boolean>("Failover Mode",
          resourceFailoverMode, true));

      return eventIdentificationData;
    }
  }
}
