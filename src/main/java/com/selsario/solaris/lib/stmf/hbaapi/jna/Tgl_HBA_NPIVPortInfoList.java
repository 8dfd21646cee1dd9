/*
 * Out-parameter for Tgl_HBA_GetNPIVPortList: a port count followed by an inline array of
 * HBA_NPIVDETAILS.
 */
package com.selsario.solaris.lib.stmf.hbaapi.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class Tgl_HBA_NPIVPortInfoList extends Structure {
    public int numPorts;
    /**
     * JNA sizes the structure from this array's length, so the array must be assigned before the
     * structure is allocated or passed.
     */
    public HBA_NPIVDETAILS[] npivDetails;
    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("numPorts", "npivDetails");
    }
    public static class ByRef extends Tgl_HBA_NPIVPortInfoList implements Structure.ByReference {
    }
}
