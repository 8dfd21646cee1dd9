/*
 * A checked exception whose S3RetryableErrorCode tells callers which retryable condition occurred.
 */
package com.selsario.skywalk.s3.util;

public class S3RetryableException extends Exception {
    
    public static enum S3RetryableErrorCode {
        BACKUP_IN_PROGRESS,
        MEM_LIMIT_EXCEEDED,
        ;
    }
    
    /**
     * Assigned by the constructor; setCode can replace it.
     */
    private S3RetryableErrorCode code;

    public S3RetryableException(S3RetryableErrorCode code, String errDesc) {
        super(errDesc);
        setCode(code);
    }

    public S3RetryableErrorCode getCode() {
        return code;
    }

    public void setCode(S3RetryableErrorCode code) {
        this.code = code;
    }

}
