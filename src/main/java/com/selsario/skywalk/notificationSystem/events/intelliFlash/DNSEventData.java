/*
 * Carries the active and down DNS server lists plus a message and renders them as three
 * identification rows, joining each list into newline-separated text.
 */
package com.selsario.skywalk.notificationSystem.events.intelliFlash;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class DNSEventData implements IEventSpecificDataIF {

  private List<String> activeDNSServers;
  private List<String> downDNSServers;
  private String message;

  public DNSEventData(List<String> activeDNSServers, List<String> downDNSServers, String message) {
    this.activeDNSServers = activeDNSServers;
    this.downDNSServers = downDNSServers;
    this.message = message;
  }

  @Override
  public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
    // Rows come in a fixed order of active servers, in-active servers, then message; only the
    // in-active row sets its Boolean to true.
    List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<>();
    eventIdentificationData
        .add(new Triplet<String, String, Boolean>("Active DNS Servers",
            convertToString(activeDNSServers), false));
    eventIdentificationData.add(new Triplet<String, String, Boolean>("In-Active DNS Servers",
        convertToString(downDNSServers), true));

    eventIdentificationData.add(
        new Triplet<String, String, Boolean>("Message", message, false));
    return eventIdentificationData;
  }


  /**
   * Returns null for an empty list and otherwise joins the entries with newlines, e.g. [ns1, ns2]
   * becomes ns1, a newline, then ns2; the list itself must be non-null because isEmpty is called
   * first.
   */
  private String convertToString(List<String> inputList) {
    String finalMessage = "";
    boolean first = true;
    if (inputList.isEmpty()) {
      return null;
    } else {
      for (String message : inputList) {
        if (first) {
          finalMessage = finalMessage.concat(message);
          first = false;
        } else {
          finalMessage = finalMessage.concat("\n").concat(message);
        }
      }
    }
    return finalMessage;
  }

}
