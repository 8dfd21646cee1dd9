/*
 * Holds the settings of a SQL Server project template: a protocol choice, a snapshot schedule
 * choice, six block-LUN groups (database, log, backup, temp DB, temp DB log, large object) and one
 * NAS file-share group. Each LUN group has a name, a count, a size and a size-unit string. The
 * share group adds a mount point, a sharing string, and quota and reservation options. Both
 * constructors defer to ProjectTemplate and then set the type "SQLServer". Three overrides report
 * this template's protocol, its snapshot schedule and the fixed purpose "sql_server". Every other
 * member is a getter or setter over its field with no checks, so values are stored exactly as
 * callers pass them.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.project.service.ProjectTemplateConstants;

import java.util.HashMap;
import java.util.Map;

public class SQLServerProjectTemplate extends ProjectTemplate {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as iSCSI; the base class reads it through the getIntendedProtocol override, and
     * setIntendedProtocol can replace it.
     */
    private ProjectTemplateConstants.Protocol intendedProtocol = ProjectTemplateConstants.Protocol.iSCSI;

    // This controls the type of zSnap action (schedule) to create and associate with the project.
    private ProjectTemplateConstants.Snapshot snapshotTemplateGroupName = ProjectTemplateConstants.Snapshot.THIRTYMINS_DAILY_WEEKLY_QUIESCE;

    //
    // Data LUN - block settings
    //
    private String databaseLunName = "DataLUN";

    /**
     * Number of database LUNs, starting at 1; like every count in this template, it takes any int
     * the setter is given.
     */
    private int databaseLunCount = 1;
    /**
     * The size is read together with the unit string below, so the default means 10 GiB, which
     * converts to 10 × 1,073,741,824 = 10,737,418,240 bytes with SizeUnit.GB.
     */
    private double databaseLunSize = 10;
    /**
     * The unit is kept as free text; "GiB" is the name of SizeUnit.GB, which SizeUnit.fromName
     * matches case-insensitively.
     */
    private String databaseLunSizeUnit = "GiB";

    //
    // Log LUN - block settings
    //
    private String logLunName = "LogLUN";

    /**
     * The log LUN group defaults to one LUN of 1 GiB, a tenth of the database LUN default.
     */
    private int logLunCount = 1;
    private double logLunSize = 1;
    private String logLunSizeUnit = "GiB";

    //
    // Backup LUN - block settings
    //
    private String backupLunName = "SqlBackupLUN";

    /**
     * The backup group uses the same name, count, size and unit pattern, starting at one LUN of 1
     * GiB.
     */
    private int backupLunCount = 1;
    private double backupLunSize = 1;
    private String backupLunSizeUnit = "GiB";

    //
    // Temp DB - block settings
    //
    private String tempDBLunName = "TempDBDataLUN";

    /**
     * The temp DB data group starts at one LUN of 1 GiB.
     */
    private int tempDBLunCount = 1;
    private double tempDBLunSize = 1;
    private String tempDBLunSizeUnit = "GiB";

    //
    // Temp DB Log - block settings
    //
    private String tempDBLogLunName = "TempDBLogLUN";

    /**
     * The temp DB log group starts at one LUN of 1 GiB, like the temp DB data group.
     */
    private int tempDBLogLunCount = 1;
    private double tempDBLogLunSize = 1;
    private String tempDBLogLunSizeUnit = "GiB";

    //
    // Large Object LUN (filestream) - block settings
    //
    private String largeObjLunName = "LargeObjLUN";

    /**
     * The size and unit below are still carried while the count is 0, so raising the count alone
     * picks up a 1 GiB size.
     */
    private int largeObjLunCount = 0;	// It's optional, and default is 0
    private double largeObjLunSize = 1;
    private String largeObjLunSizeUnit = "GiB";

    //
    // File Share - NAS settings
    //
    private String shareName = "SQLServerShare";

    private int shareCount = 1;
    /**
     * Stays null until setMountPoint is called, so readers of getMountPoint must allow for null.
     */
    private String mountPoint = null;
    /**
     * A string, not a boolean, so any text passed to the setter is kept as it is.
     */
    private String nfsOrSmbSharing = "on";
    /**
     * The quota flag and the quota size are separate fields, so enabling the flag without calling
     * setShareQuota leaves the 1 GiB default in place.
     */
    private boolean shareQuotaEnabled = false;
    private double shareQuota = 1;
    private String shareQuotaUnit = "GiB";
    /**
     * The reservation uses the same pattern as the quota: off by default, with a 1 GiB value
     * already held.
     */
    private boolean shareReservationEnabled = false;
    private double shareReservation = 1;
    private String shareReservationUnit = "GiB";

    /**
     * Package-private, so only code in this package can create the template; setting the type
     * after super() replaces whatever type the superclass constructor left.
     */
    SQLServerProjectTemplate() {
        super();

        // Set the template type
        this.setType("SQLServer");
    }

    /**
     * Passes the map of string keys to string-to-string maps to ProjectTemplate unchanged, then
     * sets the same type as the no-arg constructor.
     */
    SQLServerProjectTemplate(Map<String, HashMap<String, String>> summaryPageHiddenProperties) {
        super(summaryPageHiddenProperties);

        // Set the template type
        this.setType("SQLServer");
    }

    /**
     * Overrides the base accessor so the base class sees this template's protocol field.
     */
    @Override
    public ProjectTemplateConstants.Protocol getIntendedProtocol() {
        return this.intendedProtocol;
    }
    public void setIntendedProtocol(ProjectTemplateConstants.Protocol intendedProtocol) {
        this.intendedProtocol = intendedProtocol;
    }


    /**
     * Reports the chosen snapshot schedule; its setter sits further down, under the generic
     * methods.
     */
    @Override
    public ProjectTemplateConstants.Snapshot getSnapshotTemplateGroupName() {
        return this.snapshotTemplateGroupName;
    }

    /**
     * A fixed value with no setter, written in a different form from the "SQLServer" type set in
     * the constructors.
     */
    @Override
    public String projectPurpose() {
        return "sql_server";
    }


    public String getDatabaseLunName() {
        return this.databaseLunName;
    }

    public void setDatabaseLunName(String databaseLunName) {
        this.databaseLunName = databaseLunName;
    }

    public int getDatabaseLunCount() {
        return this.databaseLunCount;
    }

    /**
     * No lower bound is checked, so a count of 0 or below is stored as given.
     */
    public void setDatabaseLunCount(int databaseLunCount) {
        this.databaseLunCount = databaseLunCount;
    }

    public double getDatabaseLunSize() {
        return this.databaseLunSize;
    }

    /**
     * Stores only the number; the unit changes separately through setDatabaseLunSizeUnit, so 10
     * paired with "TiB" means 1024 times the default.
     */
    public void setDatabaseLunSize(double databaseLunSize) {
        this.databaseLunSize = databaseLunSize;
    }

    public String getDatabaseLunSizeUnit() {
        return databaseLunSizeUnit;
    }

    public void setDatabaseLunSizeUnit(String databaseLunSizeUnit) {
        this.databaseLunSizeUnit = databaseLunSizeUnit;
    }

    //
    // Log LUN - block settings
    //
    public String getLogLunName() {
        return this.logLunName;
    }

    public void setLogLunName(String logLunName) {
        this.logLunName = logLunName;
    }

    public int getLogLunCount() {
        return this.logLunCount;
    }

    public void setLogLunCount(int logLunCount) {
        this.logLunCount = logLunCount;
    }

    public double getLogLunSize() {
        return this.logLunSize;
    }

    public void setLogLunSize(double logLunSize) {
        this.logLunSize = logLunSize;
    }

    public String getLogLunSizeUnit() {
        return logLunSizeUnit;
    }

    public void setLogLunSizeUnit(String logLunSizeUnit) {
        this.logLunSizeUnit = logLunSizeUnit;
    }

    //
    // Backup LUN - block settings
    //
    public String getBackupLunName() {
        return this.backupLunName;
    }

    public void setBackupLunName(String backupLunName) {
        this.backupLunName = backupLunName;
    }

    public int getBackupLunCount() {
        return this.backupLunCount;
    }

    public void setBackupLunCount(int backupLunCount) {
        this.backupLunCount = backupLunCount;
    }

    public double getBackupLunSize() {
        return this.backupLunSize;
    }

    public void setBackupLunSize(double backupLunSize) {
        this.backupLunSize = backupLunSize;
    }

    public String getBackupLunSizeUnit() {
        return backupLunSizeUnit;
    }

    public void setBackupLunSizeUnit(String backupLunSizeUnit) {
        this.backupLunSizeUnit = backupLunSizeUnit;
    }

    //
    // Temp DB - block settings
    //
    public String getTempDBLunName() {
        return this.tempDBLunName;
    }

    public void setTempDBLunName(String tempDBLunName) {
        this.tempDBLunName = tempDBLunName;
    }

    public int getTempDBLunCount() {
        return this.tempDBLunCount;
    }

    public void setTempDBLunCount(int tempDBLunCount) {
        // Same unchecked count pattern as the database LUNs; each group's count is independent of
        // the others.
        this.tempDBLunCount = tempDBLunCount;
    }

    public double getTempDBLunSize() {
        return this.tempDBLunSize;
    }

    public void setTempDBLunSize(double tempDBLunSize) {
        this.tempDBLunSize = tempDBLunSize;
    }

    public String getTempDBLunSizeUnit() {
        return tempDBLunSizeUnit;
    }

    public void setTempDBLunSizeUnit(String tempDBLunSizeUnit) {
        this.tempDBLunSizeUnit = tempDBLunSizeUnit;
    }

    //
    // Temp DB Log - block settings
    //
    public String getTempDBLogLunName() {
        return this.tempDBLogLunName;
    }

    public void setTempDBLogLunName(String tempDBLogLunName) {
        this.tempDBLogLunName = tempDBLogLunName;
    }

    public int getTempDBLogLunCount() {
        return this.tempDBLogLunCount;
    }

    public void setTempDBLogLunCount(int tempDBLogLunCount) {
        this.tempDBLogLunCount = tempDBLogLunCount;
    }

    public double getTempDBLogLunSize() {
        return this.tempDBLogLunSize;
    }

    public void setTempDBLogLunSize(double tempDBLogLunSize) {
        this.tempDBLogLunSize = tempDBLogLunSize;
    }

    public String getTempDBLogLunSizeUnit() {
        return tempDBLogLunSizeUnit;
    }

    public void setTempDBLogLunSizeUnit(String tempDBLogLunSizeUnit) {
        this.tempDBLogLunSizeUnit = tempDBLogLunSizeUnit;
    }

    //
    // Large Object LUN - block settings
    //
    public String getLargeObjLunName() {
        return this.largeObjLunName;
    }

    public void setLargeObjLunName(String largeObjLunName) {
        this.largeObjLunName = largeObjLunName;
    }

    public int getLargeObjLunCount() {
        return largeObjLunCount;
    }

    /**
     * Unlike the other five LUN counts, which start at 1, this one starts at 0.
     */
    public void setLargeObjLunCount(int largeObjLunCount) {
        this.largeObjLunCount = largeObjLunCount;
    }

    public double getLargeObjLunSize() {
        return largeObjLunSize;
    }

    public void setLargeObjLunSize(double largeObjLunSize) {
        this.largeObjLunSize = largeObjLunSize;
    }

    public String getLargeObjLunSizeUnit() {
        return largeObjLunSizeUnit;
    }

    public void setLargeObjLunSizeUnit(String largeObjLunSizeUnit) {
        this.largeObjLunSizeUnit = largeObjLunSizeUnit;
    }

    //
    // Other generic methods
    //
    public void setSnapshotTemplateGroupName(
            ProjectTemplateConstants.Snapshot snapshotTemplateGroupName) {
        // Replaces the value that the getSnapshotTemplateGroupName override returns to the base
        // class.
        this.snapshotTemplateGroupName = snapshotTemplateGroupName;
    }

    //
    // File Share - NAS settings
    //
    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        // Accepts null, which is also the default.
        this.mountPoint = mountPoint;
    }

    public String getNfsOrSmbSharing() {
        return nfsOrSmbSharing;
    }

    public void setNfsOrSmbSharing(String nfsOrSmbSharing) {
        // Stored as given; nothing limits it to "on" or to any other value.
        this.nfsOrSmbSharing = nfsOrSmbSharing;
    }

    public boolean isShareQuotaEnabled() {
        return shareQuotaEnabled;
    }

    public void setShareQuotaEnabled(boolean shareQuotaEnabled) {
        // Only toggles the flag; the quota size and unit stay in their own fields.
        this.shareQuotaEnabled = shareQuotaEnabled;
    }

    public double getShareQuota() {
        return shareQuota;
    }

    public void setShareQuota(double shareQuota) {
        this.shareQuota = shareQuota;
    }

    public String getShareQuotaUnit() {
        return shareQuotaUnit;
    }

    public void setShareQuotaUnit(String shareQuotaUnit) {
        this.shareQuotaUnit = shareQuotaUnit;
    }

    public boolean isShareReservationEnabled() {
        return shareReservationEnabled;
    }

    public void setShareReservationEnabled(boolean shareReservationEnabled) {
        // Only toggles the flag; the reservation size and unit are set through their own setters.
        this.shareReservationEnabled = shareReservationEnabled;
    }

    public double getShareReservation() {
        return shareReservation;
    }

    public void setShareReservation(double shareReservation) {
        this.shareReservation = shareReservation;
    }

    public String getShareReservationUnit() {
        return shareReservationUnit;
    }

    public void setShareReservationUnit(String shareReservationUnit) {
        // The unit for the reservation size; it defaults to "GiB", as every size unit in this
        // template does.
        this.shareReservationUnit = shareReservationUnit;
    }
}
