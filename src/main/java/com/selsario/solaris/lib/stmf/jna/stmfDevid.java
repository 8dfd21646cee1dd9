/*
 * A length byte followed by a fixed 255-byte identifier buffer.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class stmfDevid extends Structure {
  /**
   * Java bytes are signed, so read this as identLength & 0xff; for example, -1 means 255.
   */
  public byte identLength;
  public byte[] ident = new byte[255];

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("identLength", "ident");
  }

}
