/*
 * Records a time-drift measurement against an external server: the server name, the local host and
 * controller names and an optional offset in seconds, reported as identification rows.
 */
package com.selsario.skywalk.notificationSystem.events.intelliFlash;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class ExternalServerTimeDriftEventData implements IEventSpecificDataIF {

  private String kdcServer;
  private String localHostName;
  private String localControllerName;
  /**
   * Boxed so it can be null, in which case getEventIdentificationData omits the Time Difference
   * row.
   */
  private Long offsetValueInSeconds;

  public ExternalServerTimeDriftEventData(String kdcServer, String localHostName,
      String localControllerName, Long offsetValueInSeconds) {
    this.kdcServer = kdcServer;
    this.localHostName = localHostName;
    this.localControllerName = localControllerName;
    this.offsetValueInSeconds = offsetValueInSeconds;
  }

  public String getKdcServer() {
    return kdcServer;
  }

  public String getLocalHostName() {
    return localHostName;
  }

  public String getLocalControllerName() {
    return localControllerName;
  }

  public Long getOffsetValueInSeconds() {
    return offsetValueInSeconds;
  }

  @Override
  public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
    ArrayList<Triplet<String, String, Boolean>> details = new ArrayList<>();

    details.add(new Triplet<String, String, Boolean>("Server", kdcServer, true));
    // With an offset, e.g. 42L rendered as 42, four rows result, with Time Difference second;
    // without one, only three rows result. Every row is flagged true.
    if (offsetValueInSeconds != null) {
      details.add(new Triplet<String, String, Boolean>("Time Difference",
          Long.toString(offsetValueInSeconds), true));
    }
    details.add(new Triplet<String, String, Boolean>("Local Host Name", localHostName, true));
    details.add(
        new Triplet<String, String, Boolean>("Local Controller Name", localControllerName, true));

    return details;
  }

}
