package com.selsario.solaris.lib.ses;

/**
 * Derived by SesDisk.getDiskState from the bay number and SAS addresses.
 */
public enum SesDiskState {
    SDS_CONNECTED,           // connected
    SDS_PULLEDOUT,           // pulled out
    SDS_BYPASSED,            // bypassed (no SAS address)
    SDS_INVALID              // Invalid SAS address
}
