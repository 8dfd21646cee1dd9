package com.selsario.solaris.lib.stmf.hbaapi;

/**
 * Codes run contiguously from 0 to 29. OK is the only success value.
 */
public enum HbaStatus {
    /* status codes for FC HBA API */
    HBA_STATUS_OK(0),
    HBA_STATUS_ERROR(1), /* Error */
    HBA_STATUS_ERROR_NOT_SUPPORTED(2), /* Function not supported */
    HBA_STATUS_ERROR_INVALID_HANDLE(3), /* Invalid handle */
    HBA_STATUS_ERROR_ARG(4), /* Bad argument */
    HBA_STATUS_ERROR_ILLEGAL_WWN(5), /* WWN not recognized */
    HBA_STATUS_ERROR_ILLEGAL_INDEX(6), /* Index out of range */
    HBA_STATUS_ERROR_MORE_DATA(7), /* Larger sized buffer needed */
    HBA_STATUS_ERROR_STALE_DATA(8), /* Referenced data is stale */
    HBA_STATUS_SCSI_CHECK_CONDITION(9), /* SCSI CHECK CONDITION reported */
    HBA_STATUS_ERROR_BUSY(10), /* HBA, device or target is busy */
    HBA_STATUS_ERROR_TRY_AGAIN(11), /* Please try again */
    HBA_STATUS_ERROR_UNAVAILABLE(12), /* HBA, device or target is unavailable */
    HBA_STATUS_ERROR_ELS_REJECT(13), /* ELS reject received */
    HBA_STATUS_ERROR_INVALID_LUN(14), /* Invalid LUN specified */
    HBA_STATUS_ERROR_INCOMPATIBLE(15), /* Incompatible DLLs */
    HBA_STATUS_ERROR_AMBIGUOUS_WWN(16), /* WWN matches multiple entities */
    HBA_STATUS_ERROR_LOCAL_BUS(17), /* Local Bus Failure */
    HBA_STATUS_ERROR_LOCAL_TARGET(18), /* Local Target Failure */
    HBA_STATUS_ERROR_LOCAL_LUN(19), /* Local LUN Failure */
    HBA_STATUS_ERROR_LOCAL_SCSIID_BOUND(20), /* SCSI ID already bound */

    HBA_STATUS_ERROR_TARGET_FCID(21), /* Target FCID Failure */
    HBA_STATUS_ERROR_TARGET_NODE_WWN(22), /* Target NodeWWN Failure */
    HBA_STATUS_ERROR_TARGET_PORT_WWN(23), /* Target PortWWN Failure */
    HBA_STATUS_ERROR_TARGET_LUN(24), /* Target LUN Failure */
    HBA_STATUS_ERROR_TARGET_LUID(25), /* Target LUID Failure */
    HBA_STATUS_ERROR_NO_SUCH_BINDING(26), /* No such binding */
    HBA_STATUS_ERROR_NOT_A_TARGET(27), /* Cannot create binding for non target */

    HBA_STATUS_ERROR_UNSUPPORTED_FC4(28), /* FC4-type not supported */
    HBA_STATUS_ERROR_INCAPABLE(29); /* API call not supported */

    public int code;
    
    HbaStatus(int code) {
        this.code = code;
    }

    /**
     * Returns null for any code outside 0 to 29. Callers must check for null before switching on
     * the result, since a switch on a null enum throws NullPointerException.
     */
    public static HbaStatus fromCode(int code) {
        for(HbaStatus status : HbaStatus.class.getEnumConstants()) {
            if(status.code == code) {
                return status;
            }
        }
        return null;
    }
}
