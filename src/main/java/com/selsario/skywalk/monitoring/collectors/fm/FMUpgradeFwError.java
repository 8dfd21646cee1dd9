/*
 * Maps each of three firmware-upgrade failure record classes (disk, pool, process) to an
 * FMErrorDetails that holds that class, a message and a numeric code in the 842xx range.
 * fromFmRecordClass does a linear search over the constants and returns null for any record class
 * that has no error, such as the success classes.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.solaris.lib.fm.FmRecordClass;

public enum FMUpgradeFwError implements IErrorCodeIF {
  
  UPGRADE_FIRMWARE_DISK_ERROR(FmRecordClass.FM_EREPORT_FIRMWARE_UPGRADE_DISK_FAILURE, "Firmware upgrade disk error.", 84201),
  UPGRADE_FIRMWARE_POOL_ERROR(FmRecordClass.FM_EREPORT_FIRMWARE_ENCRYPT_UPGRADE_POOL_FAILURE, "Firmware upgrade pool error.", 84202),
  UPGRADE_FIRMWARE_PROCESS_ERROR(FmRecordClass.FM_EREPORT_FIRMWARE_UPGRADE_PROCESS_FAILURE, "Firmware upgrade process error.", 84203);
  
  /**
   * Built once per constant, so getErrorDetails returns the same instance on every call.
   */
  private FMErrorDetails fmErrorDetails;
  
  /**
   * the constructor
   * @param fmRecordClass
   * @param error
   * @param errorCode
   */
  private FMUpgradeFwError(FmRecordClass fmRecordClass, String error, int errorCode) {
    fmErrorDetails = new FMErrorDetails(fmRecordClass, error, errorCode);
  }

  @Override
  public IFMErrorDetails getErrorDetails() {
    return fmErrorDetails;
  }

  /**
   * get FMUpgradeFwError from FmRecordClass
   * @param fmRecord - FmRecordClass
   * @return FMUpgradeFwError
   */
  public static FMUpgradeFwError fromFmRecordClass(FmRecordClass fmRecord) {
      // Matches by equals on the stored record class; a null argument finds no match and yields
      // null.
      for (FMUpgradeFwError fmError : FMUpgradeFwError.values()) {
          if (fmError.getErrorDetails().getFmRecordClass().equals(fmRecord)) {
              return fmError;
          }
      }
      return null;
  }

}
