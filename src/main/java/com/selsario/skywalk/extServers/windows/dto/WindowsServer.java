/*
 * Holds the connection and role settings for one Windows server record: hostname, port,
 * credentials, the server, application and backup type codes, an enable flag and a description.
 * The public static int codes give the values that the type fields hold. copy overwrites this
 * object with another record's settings.
 */
package com.selsario.skywalk.extServers.windows.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class WindowsServer extends BaseDomain {
    private static final long serialVersionUID = 8035015700422901341L;

    /**
     * These codes are static but not final, so each is a single shared value, and an assignment
     * anywhere would change it for every user.
     */
    public static int SERVER_TYPE_STANDALONE        = 0;
    public static int SERVER_TYPE_CLUSTER           = 1;
    public static int SERVER_TYPE_SYSTEM_CENTER     = 2;

    public static int BACKUP_TYPE_UNKNOWN           = 0;
    public static int BACKUP_TYPE_FULL              = 1;
    public static int BACKUP_TYPE_COPY              = 5;

    public static int APPLICATION_TYPE_UNKNOWN      = 0;       // this is an invalid value!!!
    public static int APPLICATION_TYPE_EXCHANGE     = 1;
    public static int APPLICATION_TYPE_MSSQL        = 2;
    public static int APPLICATION_TYPE_HYPERV       = 4;

    protected String hostname;
    protected int port;
    protected String username;
    protected String password;
    protected int serverType;
    protected int applicationType;
    protected int backupType;
    /**
     * Declared volatile so that a change made by one thread through setEnable is seen by other
     * threads reading isEnable, without locking.
     */
    protected volatile boolean enable;
    protected String description;

    /**
     * Copies the fields declared in this class plus the id through the source's getters, so
     * afterwards this object stands for the same record. Only the id is taken from BaseDomain, and
     * a null source throws NullPointerException.
     */
    public void copy(WindowsServer windows) {
        this.hostname = windows.getHostname();
        this.port = windows.getPort();
        this.username = windows.getUsername();
        this.password = windows.getPassword();
        this.applicationType = windows.getApplicationType();
        this.backupType = windows.getBackupType();
        this.serverType = windows.getServerType();
        this.enable = windows.isEnable();
        this.description = windows.getDescription();
        this.setId(windows.getId());
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public int getServerType() {
        return serverType;
    }

    public void setApplicationType(int applicationType) {
        this.applicationType = applicationType;
    }

    public int getApplicationType() {
        return applicationType;
    }

    public void setBackupType(int backupType) {
        this.backupType = backupType;
    }

    public int getBackupType() {
        return backupType;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return this.port;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
