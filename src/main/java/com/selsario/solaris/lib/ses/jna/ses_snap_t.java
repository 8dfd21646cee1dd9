/*
 * Opaque JNA pointer type for snapshot handles from ses_snap_hold.
 */
package com.selsario.solaris.lib.ses.jna;

import com.sun.jna.PointerType;

public class ses_snap_t extends PointerType {

}
