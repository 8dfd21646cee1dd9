/*
 * Holds the status of one LUN as public fields and copies them onto an IPublicAPI_V1_0.LunStatus
 * for the API. Size and block size are kept as strings, and operational and access states as ints.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;

import java.io.Serializable;

public class StmfLunStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    public String guid;
    public String alias;
    public String dataFile;
    public String metaFile;
    public String vendorId;
    public String productId;
    public String mgmtURL;
    public String serialNumber;

    public int viewCount;

    public String size;
    public String blockSize;

    public boolean writeProtect;
    public boolean writeCacheDisable;
    public int operationalStatus;
    public int accessState;

    public String datasetPath;

    @Override
    public String toString() {
        return "StmfLunStatus [guid=" + guid + ", alias=" + alias + ", dataFile=" + dataFile + ", metaFile="
                + metaFile + ", vendorId=" + vendorId + ", productId=" + productId + ", mgmtURL=" + mgmtURL
                + ", serialNumber=" + serialNumber + ", viewCount=" + viewCount + ", size=" + size + ", blockSize="
                + blockSize + ", writeProtect=" + writeProtect + ", writeCacheDisable=" + writeCacheDisable
                + ", operationalStatus=" + operationalStatus + ", accessState=" + accessState + ", datasetPath="
                + datasetPath + "]";
    }

    /**
     * Overwrites the fields of an object the caller supplies and returns nothing. serialNumber is
     * not among the copied fields, so the target keeps whatever serialNumber it already had. A
     * null lu throws NullPointerException at the first assignment.
     */
    public void copyToLunStatus(IPublicAPI_V1_0.LunStatus lu) {
        lu.guid = this.guid;
        lu.alias = this.alias;
        lu.dataFile = this.dataFile;
        lu.metaFile = this.metaFile;
        lu.vendorId = this.vendorId;
        lu.productId = this.productId;
        lu.mgmtURL = this.mgmtURL;
        lu.viewCount = this.viewCount;
        lu.size = this.size;
        lu.blockSize = this.blockSize;
        lu.writeProtect = this.writeProtect;
        lu.writeCacheDisable = this.writeCacheDisable;
        lu.operationalStatus = this.operationalStatus;
        lu.accessState = this.accessState;
        lu.datasetPath = this.datasetPath;
    }
}
