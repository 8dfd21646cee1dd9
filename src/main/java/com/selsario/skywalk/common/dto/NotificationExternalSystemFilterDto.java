/*
 * Pairs an event code with two nullable flags, snmpEnabled and smisEnabled. The three-argument
 * constructor sets all of them at once; after the no-argument constructor they are set one by one
 * through setters.
 */
package com.selsario.skywalk.common.dto;

public class NotificationExternalSystemFilterDto  extends BaseDomain {
        private String eventCode;
        /**
         * Boolean objects, so a flag can stay null when never set, distinct from false.
         */
        private Boolean snmpEnabled;
        private Boolean smisEnabled;

    public NotificationExternalSystemFilterDto(String eventCode,Boolean snmpEnabled,Boolean smisEnabled)
    {
        this.eventCode=eventCode;
        this.snmpEnabled=snmpEnabled;
        this.smisEnabled=smisEnabled;
    }

    public NotificationExternalSystemFilterDto() {
    }

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }


    public Boolean getSnmpEnabled() {

        return snmpEnabled;
    }

    public void setSnmpEnabled(Boolean snmpEnabled) {
        this.snmpEnabled = snmpEnabled;
    }



    public Boolean getSmisEnabled() {
        return smisEnabled;
    }

    public void setSmisEnabled(Boolean smisEnabled) {
        this.smisEnabled = smisEnabled;
    }





}
