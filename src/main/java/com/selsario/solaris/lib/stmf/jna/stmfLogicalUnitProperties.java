/*
 * Filled by stmfGetLogicalUnitProperties for one logical unit. Text fields are fixed-size inline
 * byte arrays, and luid embeds a 16-byte stmfGuid.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class stmfLogicalUnitProperties extends Structure {
  public byte[] alias = new byte[256];
  public byte[] vendor = new byte[8];
  public byte[] product = new byte[16];
  public byte[] revision = new byte[4];
  public int status;
  public byte[] providerName = new byte[256];
  public stmfGuid luid;
  /**
   * JNA maps this to a 4-byte native int by default.
   */
  public boolean  onlyActive;

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("alias", "vendor", "product", "revision", "status",
                         "providerName", "luid", "onlyActive");
  }

}
