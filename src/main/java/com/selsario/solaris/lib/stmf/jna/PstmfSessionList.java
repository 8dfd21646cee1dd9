/*
 * Out-parameter for stmfGetSessionList; the native list address lands in sSessList, and JNA reads
 * it back as a stmfSessionList after the call.
 */
package com.selsario.solaris.lib.stmf.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class PstmfSessionList extends Structure {
  public stmfSessionList.ByRef sSessList;

  @Override
  protected List getFieldOrder() {
    return Arrays.asList("sSessList");
  }

  public static class ByRef extends PstmfSessionList implements Structure.ByReference {
  }
}
