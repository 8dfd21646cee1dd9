/*
 * Project template for an Exchange Server 2007 workload, filling in defaults on top of
 * ProjectTemplate. The defaults are iSCSI access, a snapshot schedule group, one server, passive
 * database copies off, and a 10 GiB LUN named Exchange2007. Both constructors stamp the type
 * string, and the overrides return this class's own protocol and snapshot fields and a fixed
 * purpose key. Constructors are package-private, so instances are made from within this package.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.project.service.ProjectTemplateConstants;

import java.util.HashMap;
import java.util.Map;

public class ExchangeServer2007ProjectTemplate extends ProjectTemplate {

    private static final long serialVersionUID = 1L;

    /**
     * Returned by the getIntendedProtocol override below. Changeable only through the setter near
     * the end of the class.
     */
    private ProjectTemplateConstants.Protocol intendedProtocol = ProjectTemplateConstants.Protocol.iSCSI;

    private ProjectTemplateConstants.Snapshot snapshotTemplateGroupName = ProjectTemplateConstants.Snapshot.THIRTYMINS_DAILY_WEEKLY_QUIESCE; // default

    private int noOfExchangeServers = 1;

    private boolean enablePassiveDBLunCopy = false;

    /**
     * Protected so the 2010/2013 subclass can replace this default in its constructors.
     */
    protected String lunName = "Exchange2007";

    /**
     * Only a number. Its unit is held separately in lunSizeUnit, so the two must be changed
     * together.
     */
    private double lunSize = 10.0;  // default is 10 GiB

    private String lunSizeUnit = "GiB";

    ExchangeServer2007ProjectTemplate() {
        this.setType("ExchangeServer2007");
    }

    /**
     * Hands the hidden summary-page properties to ProjectTemplate, then sets the type. This
     * class's field defaults are applied before the type is set.
     */
    ExchangeServer2007ProjectTemplate(
            final Map<String, HashMap<String, String>> summaryPageHiddenProperties) {
        super(summaryPageHiddenProperties);
        this.setType("ExchangeServer2007");
    }

    /**
     * Returns this class's field, which starts as the thirty-minute, daily, weekly quiesce group.
     */
    @Override
    public ProjectTemplateConstants.Snapshot getSnapshotTemplateGroupName() {
        return this.snapshotTemplateGroupName;
    }

    public void setSnapshotTemplateGroupName(
            final ProjectTemplateConstants.Snapshot snapshotTemplateGroupName) {
        this.snapshotTemplateGroupName = snapshotTemplateGroupName;
    }

    /**
     * Fixed key for the workload. Subclasses override it, as the 2010/2013 template does.
     */
    @Override
    public String projectPurpose() {
        return "exchange_2007_server";
    }

    @Override
    public ProjectTemplateConstants.Protocol getIntendedProtocol() {
        return this.intendedProtocol;
    }

    public String getLunName() {
        return lunName;
    }

    public void setLunName(String lunName) {
        this.lunName = lunName;
    }

    public int getNoOfExchangeServers() {
        return noOfExchangeServers;
    }

    public void setNoOfExchangeServers(int noOfExchangeServers) {
        this.noOfExchangeServers = noOfExchangeServers;
    }

    public double getLunSize() {
        return lunSize;
    }

    public void setLunSize(double lunSize) {
        this.lunSize = lunSize;
    }

    public String getLunSizeUnit() {
        return lunSizeUnit;
    }

    public void setLunSizeUnit(String lunSizeUnit) {
        this.lunSizeUnit = lunSizeUnit;
    }

    /**
     * The only way to change the protocol from its iSCSI default.
     */
    public void setIntendedProtocol(ProjectTemplateConstants.Protocol intendedProtocol) {
        this.intendedProtocol = intendedProtocol;
    }

    public boolean isEnablePassiveDBLunCopy() {
        return enablePassiveDBLunCopy;
    }

    public void setEnablePassiveDBLunCopy(boolean enablePassiveDBLunCopy) {
        this.enablePassiveDBLunCopy = enablePassiveDBLunCopy;
    }
}
