/*
 * Carries a single keytab file between HA nodes: the host name that names the file, and its raw
 * bytes as read from disk.
 */
package com.selsario.skywalk.service.kerberosAccess.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class KerberosKeytab extends BaseDomain {

    private static final long serialVersionUID = 1L;
    
    private String hostName;
    /**
     * Holds the whole file content, which mergeKeytabs writes back unchanged to KEYTAB_PATH +
     * KEYTAB_PREFIX + hostName.
     */
    private byte[] keytabByteArray;
    
    public String getHostName() {
        return hostName;
    }
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
    public byte[] getKeytabByteArray() {
        return keytabByteArray;
    }
    public void setKeytabByteArray(byte[] keytabByteArray) {
        this.keytabByteArray = keytabByteArray;
    }
    
}
