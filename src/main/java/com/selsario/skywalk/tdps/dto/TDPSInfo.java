/*
 * Plain data holder for TDPS installer details: four strings and an int flag, each behind a getter
 * and setter pair with no validation, so string fields stay null until set.
 */
package com.selsario.skywalk.tdps.dto;

public class TDPSInfo {
    private static final long serialVersionUID = 1L;

    private String version;
    private String apiVersion;
    private String filePath;
    private String reserved;

    /**
     * Defaults to 0 until setFlag is called; any int is accepted without range checks.
     */
    private int flag;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
