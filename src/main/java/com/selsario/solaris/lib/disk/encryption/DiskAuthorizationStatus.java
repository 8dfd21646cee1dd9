/*
 * Holds a disk's authorization state (enabled, supported, locked) and a numeric certification
 * code, all set only in the constructor and read through getters; toString renders them as four
 * lines.
 */
package com.selsario.solaris.lib.disk.encryption;

public class DiskAuthorizationStatus {
    private boolean authorizationEnabled;
    private boolean authorizationSupported;
    private boolean diskLocked;
    /**
     * Raw certification code, kept as given; toString maps 0 and 1 to names and labels every other
     * value as unknown.
     */
    private int     cert;

    public DiskAuthorizationStatus(boolean enabled, boolean supported, boolean locked, int cert) {
        this.authorizationEnabled = enabled;
        this.authorizationSupported = supported;
        this.diskLocked = locked;
        this.cert = cert;
    }

    public boolean isAuthorizationEnabled() {
        return authorizationEnabled;
    }

    public boolean isAuthorizationSupported() {
        return authorizationSupported;
    }

    public boolean isDiskLocked() {
        return diskLocked;
    }

    public int getCert() {
        return cert;
    }
    
    @Override
    public String toString() {
        String enabledStatus = authorizationEnabled ? "Authorization is Enabled" : "Authorization is Disabled";
        String supportedStatus = authorizationSupported ? "Authorization is Supported" : "Authorization is not Supported";
        String lockedStatus = diskLocked ? "Disk is locked" : "Disk is unlocked";
        String certStatus;
        // For example, a code of 2 or -1 falls through both checks to "Unknown Certification".
        if(cert == 0 ) {
            certStatus = "Uncertified";
        } else if(cert == 1) {
            certStatus = "FIPS Certified";
        } else {
            certStatus = "Unknown Certification";
        }
        // Fixed order: enabled, supported, locked, certification, joined by "\n" with no trailing
        // newline.
        return enabledStatus + "\n" + supportedStatus + "\n" + lockedStatus + "\n" + certStatus;
    }
}
