/*
 * Session list from stmfGetSessionList, returned through PstmfSessionList as a count followed by
 * contiguous stmfSession records.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class stmfSessionList extends Structure {
  public int count;
  public stmfSession entry;

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("count", "entry");
  }

  /**
   * Wraps count consecutive records from entry onward, with entry itself as element 0.
   */
  public stmfSession[] getEntries() {
    return (stmfSession[])entry.toArray(count);
  }

  public static class ByRef extends stmfSessionList implements Structure.ByReference {
  }
}
