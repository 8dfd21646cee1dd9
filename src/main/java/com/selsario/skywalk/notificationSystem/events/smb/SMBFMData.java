package com.selsario.skywalk.notificationSystem.events.smb;

import java.util.Map;

/**
 * This is a class which just holds SMB notification data which can be used while sending external notifications
 * (like in case of email and syslog).
 */
public class SMBFMData
{
    private Map<String,Map<String,String>> smbProperties = null;

    /**
     * Keeps the caller's map reference as given, so later changes to that map show through
     * getSmbProperties.
     */
    public SMBFMData(Map<String,Map<String,String>> smbProperties) {
        this.smbProperties = smbProperties;
    }

    public Map<String,Map<String,String>> getSmbProperties() {
        return smbProperties;
    }
}
