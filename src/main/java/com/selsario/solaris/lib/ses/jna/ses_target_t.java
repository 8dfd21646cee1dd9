/*
 * Opaque JNA pointer type for target handles returned by ses_open.
 */
package com.selsario.solaris.lib.ses.jna;

import com.sun.jna.PointerType;

public class ses_target_t extends PointerType {

}
