/*
 * Holds an 8-byte world wide name and formats it as hex text.
 */
package com.selsario.solaris.lib.stmf.hbaapi.jna;

import com.sun.jna.Structure;
import com.selsario.solaris.common.StringUtil;

import java.util.Arrays;
import java.util.List;

/**
 * ByValue makes JNA pass the 8 bytes themselves, not a pointer, to HBA_OpenAdapterByWWN and
 * Sun_HBA_OpenTgtAdapterByWWN.
 */
public class HBA_WWN extends Structure implements Structure.ByValue {
    public byte[] wwn = new byte[8];

    public String getWWN() {
        return StringUtil.bytesToHex(wwn, false);
    }

    @Override
    protected List getFieldOrder() {
        return Arrays.asList(new String[]{"wwn"});
    }
}
