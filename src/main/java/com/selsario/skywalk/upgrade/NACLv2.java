/*
 * Holds one access entry parsed from a share option string: the host value, an access mode of
 * "Read-Only" or "Read-Write", and a share type label.
 */
package com.selsario.skywalk.upgrade;

class NACLv2 {

    private String IP;
    private String accessMode;
    private String shareType;

    public String getIP() {
        return IP;
    }

    public void setIP(String iP) {
        IP = iP;
    }

    public String getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(String accessMode) {
        this.accessMode = accessMode;
    }

    public String getShareType() {
        return shareType;
    }

    public void setShareType(String shareType) {
        this.shareType = shareType;
    }
}
