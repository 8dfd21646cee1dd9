/*
 * Mirrors the native adapter-attribute record that HBA_GetAdapterAttributes fills for an open
 * adapter handle. Text fields are fixed-size byte arrays laid out inline, and NodeWWN embeds an
 * 8-byte HBA_WWN between them.
 */
package com.selsario.solaris.lib.stmf.hbaapi.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class HBA_ADAPTERATTRIBUTES extends Structure {
  public byte[] Manufacturer = new byte[64];
  public byte[] SerialNumber = new byte[64];
  public byte[] Model = new byte[256];
  public byte[] ModelDescription = new byte[256];
  public HBA_WWN NodeWWN;
  public byte[] NodeSymbolicName = new byte[256];
  public byte[] HardwareVersion = new byte[256];
  public byte[] DriverVersion = new byte[256];
  public byte[] OptionROMVersion = new byte[256];
  public byte[] FirmwareVersion = new byte[256];
  public int VendorSpecificID;
  public int NumberOfPorts;
  public byte[] DriverName = new byte[256];

  @Override
  protected List getFieldOrder() {
    // JNA lays fields out in exactly this order, so it must match the native struct; a name that
    // matches no public field makes JNA fail when sizing the structure.
    return Arrays.asList("Manufacturer", "SerialNumber", "Model", "ModelDescription", "NodeWWN", "NodeSymbolicName",
                         "HardwareVersion", "DriverVersion", "OptionROMVersion", "FirmwareVersion",
                         "VendorSpecificID", "NumberOfPorts", "DriverName");
  }
}
