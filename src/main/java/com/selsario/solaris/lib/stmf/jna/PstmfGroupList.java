/*
 * Out-parameter for stmfGetTargetGroupList and stmfGetHostGroupList; native code stores a list
 * address in sgList, which JNA reads back as a stmfGroupList.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class PstmfGroupList extends Structure {
  public stmfGroupList.ByRef sgList;

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("sgList");
  }

  public static class ByRef extends PstmfGroupList implements Structure.ByReference {
  }
}
