/*
 * Holds an email's subject and the recipients it failed and succeeded to reach, exposing them
 * through getters and as three identification rows.
 */
package com.selsario.skywalk.notificationSystem.events.intelliFlash;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class EmailEventData implements IEventSpecificDataIF {

  private String subject;
  private String failedTo;
  private String successTo;

  public EmailEventData(String subject, String failedTo, String successTo) {
    this.subject = subject;
    this.failedTo = failedTo;
    this.successTo = successTo;
  }

  public String getSubject() {
    return subject;
  }

  /**
   * Returns failedTo, the value shown under Failed to send to.
   */
  public String getTo() {
    return failedTo;
  }

  public String getSuccessTo() {
    return successTo;
  }

  @Override
  public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
    // Rows keep the order subject, failed, successful, and each is flagged true; null values are
    // added as given.
    ArrayList<Triplet<String, String, Boolean>> details = new ArrayList<>();

    details.add(new Triplet<String, String, Boolean>("Subject", subject, true));
    details.add(new Triplet<String, String, Boolean>("Failed to send to", failedTo, true));
    details.add(new Triplet<String, String, Boolean>("Successfully send to", successTo, true));

    return details;
  }

}
