/*
 * Members of one target or host group as a count followed by contiguous stmfDevid records,
 * returned through PstmfGroupProperties.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class stmfGroupProperties extends Structure {
  public int count;
  public stmfDevid entry;

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("count", "entry");
  }

  /**
   * Returns entry followed by the records after it in native memory, count in total.
   */
  public stmfDevid[] getEntries() {
    return (stmfDevid[])entry.toArray(count);
  }

  public static class ByRef extends stmfGroupProperties implements Structure.ByReference {
  }
}
