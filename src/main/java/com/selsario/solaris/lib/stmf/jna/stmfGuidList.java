/*
 * Logical-unit list from stmfGetLogicalUnitList: a count followed by that many contiguous 16-byte
 * stmfGuid records.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class stmfGuidList extends Structure {
  public int count;
  public stmfGuid entry;

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("count", "entry");
  }

  /**
   * Element 0 is entry itself, so the returned array shares this structure's memory.
   */
  public stmfGuid[] getEntries() {
    return (stmfGuid[])entry.toArray(count);
  }

  public static class ByRef extends stmfGuidList implements Structure.ByReference {
  }
}
