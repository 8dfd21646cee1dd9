/*
 * Out-parameter for stmfGetViewEntryList; the list address lands in sVEList, and JNA reads it back
 * as a stmfViewEntryList after the call.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class PstmfViewEntryList extends Structure {
  public stmfViewEntryList.ByRef sVEList;

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("sVEList");
  }

  public static class ByRef extends PstmfViewEntryList implements Structure.ByReference {
  }
}
