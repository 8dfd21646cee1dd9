/*
 * Out-parameter for stmfGetTargetList. Because sdList is ByReference, it occupies one pointer;
 * native code stores a list address there, and JNA reads that address back as a stmfDevidList.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class PstmfDevidList extends Structure {
  public stmfDevidList.ByRef sdList;

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("sdList");
  }

  public static class ByRef extends PstmfDevidList implements Structure.ByReference {
  }
}
