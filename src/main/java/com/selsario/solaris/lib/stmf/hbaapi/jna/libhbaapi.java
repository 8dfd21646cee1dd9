/*
 * Binds the native HBA library through JNA. Adapters are addressed by index, their names are
 * fetched into caller-supplied byte buffers, and opening one yields an int handle. The query calls
 * and HBA_CloseAdapter take that handle. Every call except HBA_CloseAdapter returns an int.
 */
package com.selsario.solaris.lib.stmf.hbaapi.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

public interface libhbaapi extends Library {

  /**
   * Loaded when the interface is first initialized; JNA maps the name to libHBAAPI.so on Unix-like
   * systems, and a load failure throws UnsatisfiedLinkError at that point.
   */
  libhbaapi LIBHBAAPI = Native.loadLibrary("HBAAPI", libhbaapi.class);

  public int HBA_LoadLibrary();

  public int HBA_FreeLibrary();

  public int HBA_GetNumberOfAdapters();

  public int Sun_HBA_GetNumberOfTgtAdapters();

  public int HBA_GetAdapterName(int adapterIndex, byte[] adapterBuffer);

  public int Sun_HBA_GetTgtAdapterName(int adapterIndex, byte[] adapterBuffer);

  public int HBA_OpenAdapter(byte[] adapterName);

  public int Sun_HBA_OpenTgtAdapter(byte[] adapterName);

  public void HBA_CloseAdapter(int handle);

  public int HBA_GetAdapterAttributes(int handle, HBA_ADAPTERATTRIBUTES hba_adapterattributes);

  public int HBA_GetAdapterPortAttributes(int handle, int portIndex, HBA_PORTATTRIBUTES hba_portattributes);

  public int HBA_GetDiscoveredPortAttributes(int handle, int portIndex, int discoveredPortIndex,
                                             HBA_PORTATTRIBUTES hba_portattributes);

  public int Sun_HBA_OpenTgtAdapterByWWN(IntByReference phandle, HBA_WWN wwn);

  public int HBA_OpenAdapterByWWN(IntByReference phandle, HBA_WWN wwn);

  public int Sun_HBA_ForceLip(int handle, IntByReference status);

  public int Sun_HBA_GetPortNPIVAttributes(int handle, int portindex, HBA_PORTNPIVATTRIBUTES hba_portnpivattributes);

  public int Tgl_HBA_GetNPIVPortList(int handle, int portIndex, int numPorts, Tgl_HBA_NPIVPortInfoList list);
}
