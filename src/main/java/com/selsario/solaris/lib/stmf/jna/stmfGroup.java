/*
 * A 256-byte inline group name that identifies target and host groups in libstmf's group calls.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class stmfGroup extends Structure {
  public byte[] name = new byte[256];

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("name");
  }

}
