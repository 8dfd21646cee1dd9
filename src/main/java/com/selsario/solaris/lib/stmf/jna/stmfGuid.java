/*
 * Holds a 16-byte logical-unit identifier that libstmf calls read or fill, and renders it as hex
 * through StringUtil.bytesToHex with its flag set to true.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;
import com.selsario.solaris.common.StringUtil;

import java.util.Arrays;
import java.util.List;

public class stmfGuid extends Structure {

  public byte[] guid = new byte[16];

  public String getLuName() {
    return StringUtil.bytesToHex(guid, true);
  }

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("guid");
  }

}
