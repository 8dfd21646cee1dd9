/*
 * Native list of device ids: a count followed by contiguous stmfDevid records, reached through
 * PstmfDevidList.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class stmfDevidList extends Structure {

  public int count;
  public stmfDevid entry;

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("count", "entry");
  }

  /**
   * toArray maps count consecutive records starting at entry's memory, with entry itself as
   * element 0.
   */
  public stmfDevid[] getEntries() {
    return (stmfDevid[])entry.toArray(count);
  }

  public static class ByRef extends stmfDevidList implements Structure.ByReference {
  }
}
