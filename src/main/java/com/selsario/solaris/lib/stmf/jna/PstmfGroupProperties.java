/*
 * Out-parameter for stmfGetTargetGroupMembers and stmfGetHostGroupMembers; the native list address
 * lands in sgProps, and JNA reads it back as stmfGroupProperties.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class PstmfGroupProperties extends Structure {
  public stmfGroupProperties.ByRef sgProps;

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("sgProps");
  }

  public static class ByRef extends PstmfGroupProperties implements Structure.ByReference {
  }
}
