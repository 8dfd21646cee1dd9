/*
 * Enumerates two array-info identification kinds; ordinals follow declaration order (GUID 0,
 * HOSTNAME 1).
 */
package com.selsario.solaris.lib.stmf.jna;

public enum StmfArrayInfoType {

  ARRAY_INFO_TYPE_GUID,
  ARRAY_INFO_TYPE_HOSTNAME
}
