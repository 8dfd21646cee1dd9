/*
 * Carries the settings and state of one volume: its name, used, allocated and volume sizes with
 * their units, thin provisioning, block size, write-back cache, status, view list, management URL,
 * forceAptpl flag and protocol. Field initializers give a new instance working defaults: 1.0 GB
 * sizes, 16KB blocks, cache "enable" and an empty view list. copyContents replaces these defaults
 * with the source Volume's values and converts its views to IC_ITView through ConversionHelper. It
 * ends by handing the same source to setParentProps, inherited from IC_SubProject.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto;

import com.selsario.skywalk.intellicare.ConversionHelper;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Volume;

import java.util.ArrayList;
import java.util.List;

/**
 * LUN DTO
 *
 */
public class IC_Volume extends IC_SubProject implements IntellicareDataObject<Volume> {

    private String luName;
    private Long usedSize;
    private Long volDSSize;
    /**
     * Each size is paired with a unit string, e.g. 1.0 with "GB"; the pair is stored as given and
     * never converted between units here.
     */
    private Double allocatedSize = 1.0;
    private String allocatedSizeUnit = "GB";
    private Double volSize = 1.0;
    private String volSizeUnit = "GB";

    private Boolean thinProvisioning = false;
    private String blockSize = "16KB";
    private String writeBackCache = "enable";
    private String luStatus = "";
    /**
     * Starts empty, so getViewList does not return null on a new instance; copyContents swaps in
     * the helper's converted list.
     */
    private List<IntellicareDataObject<ITView>> viewList = new ArrayList<IntellicareDataObject<ITView>>();
    private boolean overrideViews;
    private String mgmtUrl = "";
    /**
     * Starts true, and copyContents sets it to true again without reading the source, so only
     * setForceAptpl can make it false.
     */
    private boolean forceAptpl = true;
    private String protocol;

    public List<IntellicareDataObject<ITView>> getViewList() {
        return viewList;
    }

    public void setViewList(List<IntellicareDataObject<ITView>> viewList) {
        this.viewList = viewList;
    }

    public String getLuName() {
        return luName;
    }

    public void setLuName(String luName) {
        this.luName = luName;
    }

    public Long getUsedSize() {
        return usedSize;
    }

    public void setUsedSize(Long usedSize) {
        this.usedSize = usedSize;
    }

    public Boolean getThinProvisioning() {
        return thinProvisioning;
    }

    public void setThinProvisioning(Boolean thinProvisioning) {
        this.thinProvisioning = thinProvisioning;
    }

    public void setAllocatedSizeUnit(String allocatedUnit) {
        allocatedSizeUnit = allocatedUnit;

    }

    public String getAllocatedSizeUnit() {

        return allocatedSizeUnit;
    }

    public void setAllocatedSize(Double allocated) {
        allocatedSize = allocated;

    }

    public Double getAllocatedSize() {

        return allocatedSize;
    }

    public void setBlockSize(String blockSize) {
        this.blockSize = blockSize;
    }

    public String getBlockSize() {
        return blockSize;
    }

    public void setWriteBackCache(String writeCache) {
        this.writeBackCache = writeCache;
    }

    public String getWriteBackCache() {
        return writeBackCache;
    }

    /**
     * @return the luStatus
     */
    public String getLuStatus() {
        return luStatus;
    }

    /**
     * @param luStatus the luStatus to set
     */
    public void setLuStatus(String luStatus) {
        this.luStatus = luStatus;
    }

    public void setVolSize(Double volumeSize) {
        this.volSize = volumeSize;
    }

    public Double getVolSize() {
        return volSize;
    }

    public void setVolSizeUnit(String volSizeUnit) {
        this.volSizeUnit = volSizeUnit;
    }

    public String getVolSizeUnit() {
        return volSizeUnit;
    }

    /**
     * @return the overrideViews
     */
    public boolean isOverrideViews() {
        return overrideViews;
    }

    /**
     * @param overrideViews the overrideViews to set
     */
    public void setOverrideViews(boolean overrideViews) {
        this.overrideViews = overrideViews;
    }

    /**
     * @return the mgmtUrl
     */
    public String getMgmtUrl() {
        return mgmtUrl;
    }

    /**
     * @param mgmtUrl the mgmtUrl to set
     */
    public void setMgmtUrl(String mgmtUrl) {
        this.mgmtUrl = mgmtUrl;
    }

    public boolean isForceAptpl() {
        return forceAptpl;
    }

    public void setForceAptpl(boolean forceAptpl) {
        this.forceAptpl = forceAptpl;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Long getVolDSSize() {
        return volDSSize;
    }

    public void setVolDSSize(Long volDSSize) {
        this.volDSSize = volDSSize;
    }

    @Override
    public void copyContents(Volume obj) {
        this.luName = obj.getLuName();
        this.usedSize = obj.getUsedSize();
        this.volDSSize = obj.getVolDSSize();
        this.allocatedSize = obj.getAllocatedSize();
        this.allocatedSizeUnit = obj.getAllocatedSizeUnit();
        this.volSize = obj.getVolSize();
        this.volSizeUnit = obj.getVolSizeUnit();
        this.thinProvisioning = obj.getThinProvisioning();
        this.blockSize = obj.getBlockSize();
        this.writeBackCache = obj.getWriteBackCache();
        this.luStatus = obj.getLuStatus();
        // Views are converted into IC_ITView objects, and the result replaces the default empty
        // list.
        this.viewList = new ConversionHelper<IntellicareDataObject<ITView>>().cloneDataList(obj.getViewList(), IC_ITView.class);
        this.overrideViews = obj.isOverrideViews();
        this.mgmtUrl = obj.getMgmtUrl();
        this.forceAptpl = true;
        this.protocol = obj.getProtocol();
        // Runs after all of this class's own fields are set, and receives the same Volume, so the
        // inherited state comes from the same source.
        setParentProps(obj);

    }

}
