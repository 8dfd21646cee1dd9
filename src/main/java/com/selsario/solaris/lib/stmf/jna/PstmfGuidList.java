/*
 * Out-parameter for stmfGetLogicalUnitList; the native list address lands in sgList, and JNA reads
 * it back as a stmfGuidList after the call.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class PstmfGuidList extends Structure {
  public stmfGuidList.ByRef sgList;

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("sgList");
  }

  public static class ByRef extends PstmfGuidList implements Structure.ByReference {
  }
}
