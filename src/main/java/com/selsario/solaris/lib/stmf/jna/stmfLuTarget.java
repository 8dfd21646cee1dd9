/*
 * A 256-byte inline name passed as the target argument of stmfLuMigStartSend and
 * stmfLuSyncStartSend.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class stmfLuTarget extends Structure {
  public byte[] name = new byte[256];

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("name");
  }

}
