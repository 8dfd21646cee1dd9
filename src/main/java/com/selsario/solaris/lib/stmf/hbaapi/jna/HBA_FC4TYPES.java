/*
 * Wraps 32 raw bytes (256 bits), which HBA_PORTATTRIBUTES embeds inline twice.
 */
package com.selsario.solaris.lib.stmf.hbaapi.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class HBA_FC4TYPES extends Structure {
    public byte[] bits = new byte[32];

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("bits");
    }
}
