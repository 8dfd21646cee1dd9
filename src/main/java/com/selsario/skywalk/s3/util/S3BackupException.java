/*
 * Checked exception for S3 backup and restore failures. It carries an error code alongside the
 * message, so callers can branch on the kind of failure without parsing text.
 */
package com.selsario.skywalk.s3.util;

public class S3BackupException extends Exception {
    public static enum S3BackupErrorCode {
        START_SNAPSHOT_MISSING, END_SNAPSHOT_MISSING, UPLOAD_SNAPSHOT_MISSING, 

        BACKUP_FAILED, 
        PAUSED, ABORTED, ABANDONED,

        RESTORE_FAILED 
    }
    
    private S3BackupErrorCode code;
    
    public S3BackupException(S3BackupErrorCode code, String errDesc) {
        super(errDesc);
        setCode(code);
    }

    public S3BackupErrorCode getCode() {
        return code;
    }

    public void setCode(S3BackupErrorCode code) {
        this.code = code;
    }
}
