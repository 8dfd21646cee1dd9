/*
 * Opaque JNA pointer type for node handles passed to walk callbacks.
 */
package com.selsario.solaris.lib.ses.jna;

import com.sun.jna.PointerType;

public class ses_node_t extends PointerType {

}
