/*
 * Native list of group names, a count followed by contiguous stmfGroup records, returned through
 * PstmfGroupList.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class stmfGroupList extends Structure {
  public int count;
  public stmfGroup entry;

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("count", "entry");
  }

  /**
   * Reads count stmfGroup records laid end to end from entry onward; entry is element 0.
   */
  public stmfGroup[] getEntries() {
    return (stmfGroup[])entry.toArray(count);
  }

  public static class ByRef extends stmfGroupList implements Structure.ByReference {
  }
}
