/*
 * One session record: the initiator's stmfDevid embedded inline (256 bytes), a 256-byte alias,
 * then a 64-bit creation time.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class stmfSession extends Structure {
  public stmfDevid initiator;
  public byte[] alias = new byte[256];
  public long creationTime;

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("initiator", "alias", "creationTime");
  }

}
