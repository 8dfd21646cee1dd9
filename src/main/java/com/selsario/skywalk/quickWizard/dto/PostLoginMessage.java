package com.selsario.skywalk.quickWizard.dto;

import java.io.Serializable;

/**
 * A message file shown once after login, until it is acknowledged. The host name is null when the
 * same file is on both nodes.
 */
public class PostLoginMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String hostName;
    private String fileName;
    private String message;
    private Long timeStamp;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
