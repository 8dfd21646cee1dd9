/*
 * Carries the details of an uploaded analytic history file (upload time, size in bytes or units
 * given by the caller, file name and failure message) and turns them into an ordered list of
 * labelled entries that identify the event. The name and failure reason always appear, while size
 * and time appear only when set. The failure message has no setter, so it is fixed when the object
 * is built.
 */
package com.selsario.skywalk.notificationSystem.events.intelliFlash;

import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.AbstractEventSpecificData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UploadedAnalyticHistoryDataIF extends AbstractEventSpecificData {

    private Date uploadTime;
    private Double fileSize;
    private String fileName;
    private String failureMessage;

    public UploadedAnalyticHistoryDataIF(Date uploadTime, Double fileSize, String fileName,String failureMessage) {
        this.uploadTime = uploadTime;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.failureMessage = failureMessage;
    }

    public Date getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(Date uploadTime) {
        this.uploadTime = uploadTime;
    }

    public Double getFileSize() {
        return fileSize;
    }

    public void setFileSize(Double fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Entries keep a fixed order: name, size, time, then failure reason. With size and time both
     * null the list holds two entries, and with both set it holds four.
     */
    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
        ArrayList<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();
        
        details.add(new Triplet<String, String, Boolean>("File Name", fileName, true));
        if(fileSize != null) {
            // The raw number is passed through BaseZFSService.formatSize, so the entry shows that
            // method's text rather than the Double itself.
            String sizeString = BaseZFSService.formatSize(fileSize);
            details.add(new Triplet<String, String, Boolean>("File Size", sizeString, true));
        }
        if(uploadTime != null) {
            // The pattern gives the day without padding, the short month name, a four-digit year,
            // 24-hour time and the zone, in the JVM's default zone and locale. A new formatter is
            // made per call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat DF = new SimpleDateFormat("d MMM yyyy HH:mm:ss z");
            details.add(new Triplet<String, String, Boolean>("Upload Time", DF.format(uploadTime), true));
        }
        
        // This entry is added even when the message is null, as it is for a successful upload.
        details.add(new Triplet<String, String, Boolean>("Failure Reason", failureMessage, true));
        return details;
    }
}
