package com.selsario.skywalk.service.cifsAutoHome.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.monitoring.collectors.userdata.SMBMonitorCollector;
import com.selsario.skywalk.monitoring.service.DataCollectorManager;
import com.selsario.skywalk.monitoring.service.IRRDDataCollectorInterface;
import com.selsario.skywalk.project.dto.AutohomeACL;
import com.selsario.skywalk.project.service.ProjectServiceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * AutoHomeService is part of skywalk services. It provides following functionalities.
 * 1. Maintains the auto home config which indicates if autohome is configured
 *    for samba filesystems, and if yes then what is the parent folder for auto home.
 *     This config is stored in file /etc/smbautohome.
 *
 * 2. Exposes method to view various users who have sub-folders in the parent autohome directory.
 * 3. Also it allow setting of ACLs against user and groups of active directory.
 *
 */
@Service ("autoHomeService")
@RemotingDestination
public class AutoHomeService extends BaseZFSService {

    /** Logger instance. */
    @Logging
    private Logger logger;

    /** Data collector manager instance. */
    @Autowired
    private DataCollectorManager dcm;

    public static final String AH_CONFIGURED_PROP = "com.selsario.zebi:ah_configured";

    public static final String AH_PATH_PROP = "com.selsario.zebi:ah_path";

    public static final String AH_DATASET_PROP = "com.selsario.zebi:ah_dataset";

    private static final String AH_ACL_FILE = "/etc/smbautohomerules";


    /**
     * Returns the value of the given autohome property.
     * @param propName String
     * @return property value, or null for an unknown property
     */
    public String getAHProp(String propName) {

        // Both values are derived from /etc/smbautohome, not read from pool properties. Any other
        // name, AH_CONFIGURED_PROP included, yields null.
        String value = null;
        if (AH_DATASET_PROP.equals(propName)) {
            String autohomeMountpoint = getAutohomeMountpoint();
            value = getAutohomeDataset(autohomeMountpoint);
        } else if (AH_PATH_PROP.equals(propName)) {
            value = getAutohomeMountpoint();
        }

        return value;
    }

    /**
     * Sets the given property on the pool.
     * @param poolName String
     * @param propValue String
     * @param propName String
     */
    public void setAHProp(String poolName, String propValue, String propName) {

        // Writes the property on the pool object. getAHProp never reads it back.
        ZFSObject poolObject = libzfs.open(poolName);
        poolObject.setProperty(propName, propValue);
    }


    @RemotingInclude
    @Secured ("method#data_service/cifs#update_property")
    public String saveAutoHomeConfig(String mountpoint) {

        // Reports the outcome as a string instead of throwing: "success", or the failure message
        // from writing the config file.
        try {
            writeConfigFile(mountpoint, false);
            // The monitor update is best effort. A missing collector or a failed cast is
            // swallowed, and the save still reports success. The path is re-read from the file, so
            // the collector gets it without a trailing slash.
            try {
                String mp = getAHProp(AutoHomeService.AH_PATH_PROP);
                IRRDDataCollectorInterface idc =
                                             dcm.getRRDCollectorInstance("zebi-smb-monitor");
                SMBMonitorCollector smbc = (SMBMonitorCollector) idc;
                smbc.setAutohomeMountpoint(mp);
            } catch (Exception e) {
                //do nothing
            }

            return "success";
        } catch (Exception e) {
            return "Unable to configure autohome: " + e.getMessage();
        }
    }

    public void disableAutohome(String mountpoint) {
        try {
            writeConfigFile(mountpoint, true);
        } catch (Exception e) {
            logger.error("Unable to resetAutohomeConfig ", e);
        }
    }

    public void enableAutohome(String mountpoint) {
        try {
            writeConfigFile(mountpoint, false);
        } catch (Exception e) {
            logger.error("Unable to resetAutohomeConfig ", e);
        }
    }

    // Produces one line such as "*    /export/ah/&" from "/export/ah". getAutohomeUsageData splits
    // on exactly these four spaces, so both places must change together. A null mountpoint throws
    // NullPointerException.
    private void writeConfigFile(String mountpoint, boolean reset) throws Exception {
        if (!mountpoint.endsWith("/")) {
            mountpoint = mountpoint + "/";
        }
        String configVal = "*    " + mountpoint + "&";

        // Disabling comments the line out, giving "#*    /export/ah/&", and keeps the path.
        // isAutoHomeConfigured reads the leading # as off. getAutohomeMountpoint strips it and
        // still returns the path.
        if (reset) {
            configVal = "#" + configVal;
        }

        // The local file is written first. An HA sync failure is only logged and does not undo the
        // write.
        writeSMBAutoHomeFile(configVal);

        try {
            commandExecutor.executeCBCommandString(
                    "updateSMBAHFilesToHA sys_smbautohome", "misc.pl");
        } catch (Exception e) {
            logger.error("Exception when trying to update HA related stuff", e);
        }

    }

    /**
     * Reads smbautohome mapping rule from file.
     * @return auto home config
     */
    private String readSMBAutoHomeFile() {

        // A missing or unreadable file yields "" rather than null. Characters are decoded with the
        // platform default charset.
        final File f = new File("/etc/smbautohome");
        FileReader fr = null;
        final StringBuilder s = new StringBuilder();
        try {
            fr = new FileReader(f);
            int ch;
            while ((ch = fr.read()) != -1) {
                s.append((char) ch);
            }
        } catch (Exception e) {
            logger.trace("Unable to read /etc/smbautohome config file, maybe it does not exist.");
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (Exception e) {
                logger.error("Unable to close /etc/smbautohome file reader handle", e);
            }
        }

        return s.toString();
    }

    /**
     * How many auth home users are there.
     * @return int
     */
    public int getNumAutohomeUsers() {
        // Counts only the entries kept by getAutohomeUsageData, so guest, nobody and hidden
        // folders are not counted.
        final HashMap<String, String> usageData = getAutohomeUsageData();
        return usageData.size();
    }

    /**
     * Gets the usage data for AutoHome directories.
     *
     * AutoHomeDirectories's are the dynamic dirs where every smb user gets his own dir
     * which is not visible to the world.
     *
     * This method looks for all sub folders on parent autohome path and returns a map of
     * folder name to formatted size.
     * @return HashMap
     */
    public HashMap<String, String> getAutohomeUsageData() {

        final HashMap<String, String> usageData = new HashMap<String, String>();

        try {
            final String autohomeConfig = readSMBAutoHomeFile();

            if (autohomeConfig == null) {
                return usageData;
            }
            // Content shorter than two characters is treated as having no autohome path.
            if (autohomeConfig.length() < 2) {
                return usageData;
            }

            // "*    /export/ah/&" gives "/export/ah/" once & is removed. The trailing slash is
            // what makes mp + s a valid child path. A commented-out line still yields the path.
            // Content without a four-space run throws, and the catch returns the map as filled so
            // far.
            final String[] confStrings = autohomeConfig.split("    ");
            String mp = confStrings[1];
            mp = mp.replaceAll("&", "");

            final File f = new File(mp);
            String[] dirList = null;

            if (f.isDirectory()) {
                dirList = f.list();
                for (String s : dirList) {
                    // Skips guest, nobody and hidden entries.
                    if ("guest".equals(s) || "nobody".equals(s) || s.startsWith(".")) {
                        continue;
                    }
                    final File child = new File(mp + s);
                    // This is File.length of the entry itself, not a sum over the files inside it.
                    final long size = child.length();
                    usageData.put(s, formatSize(size));
                }
            }
        } catch (Exception e) {
            logger.error("Unable to get autohome usage data", e);
        }

        return usageData;
    }

    /**
     * Writes smbautohome config file at /etc folder.
     * @param configVal String
     * @throws Exception exception
     *            Exception
     */
    private void writeSMBAutoHomeFile(String configVal) throws Exception {

        final File f = new File("/etc/smbautohome");
        FileOutputStream fos = null;

        try {
            // Opening truncates the file, so the whole file is replaced by this single line,
            // written with no trailing newline.
            fos = new FileOutputStream(f);
            fos.write(configVal.getBytes());
            fos.flush();
        } catch (Exception e) {
            logger.error("Unable to write /etc/smbautohome config file", e);
            // The cause is only logged. saveAutoHomeConfig shows this message to the caller.
            throw new Exception("Unable to configure auto home. Reason: Unable to write"
                    + " /etc/smbautohome config file.");
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                logger.error("Unable to close /etc/smbautohome file outputstream handle", e);
            }
        }

    }

    /**
     * Reads smbautohomerules rule from file.
     * @return file contents
     */
    private String readSMBAutoHomeRules() {

        final File f = new File(AH_ACL_FILE);
        FileReader fr = null;
        final StringBuilder s = new StringBuilder();
        try {
            fr = new FileReader(f);
            int ch;
            while ((ch = fr.read()) != -1) {
                s.append((char) ch);
            }
        } catch (Exception e) {
            logger.error("Unable to read {} config file, maybe it does not exist.", AH_ACL_FILE);
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (Exception e) {
                logger.error("Unable to close {} file reader handle", AH_ACL_FILE, e);
            }
        }

        logger.debug("Got this config from {} {}", AH_ACL_FILE, s.toString());
        return s.toString();
    }

    /**
     * Writes smbautohomerules rule to file.
     * @param config String
     */
    private void writeSMBAutoHomeRulesToFile(String config) {

        final File f = new File(AH_ACL_FILE);
        FileOutputStream fos = null;

        try {
            // Replaces the whole rules file. An empty list leaves it empty.
            fos = new FileOutputStream(f);
            fos.write(config.getBytes());
            fos.flush();
        } catch (Exception e) {
            logger.error("Unable to write to {}", AH_ACL_FILE, e);
            throw new ZebiException("Unable to create Autohome ACLs.", e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                logger.error("Unable to close {} file outputstream handle", AH_ACL_FILE, e);
            }
        }

    }

    /**
     * Returns true if autohome configuration is present, false otherwise.
     * @return boolean
     */
    @RemotingInclude
    @Secured ("method#data_service/cifs#read")
    public boolean isAutoHomeConfigured() {

        final String configString = readSMBAutoHomeFile();
        if (configString == null) {
            return false;
        }
        // An empty file or a commented-out line both count as not configured.
        if (configString.length() < 1) {
            return false;
        }

        if (configString.startsWith("#")) {
            return false;
        }

        return true;
    }

    /**
     * Ge the autohome mount point.
     * @return String
     */
    private String getAutohomeMountpoint() {

        String configString = readSMBAutoHomeFile();
        if (configString == null) {
            return null;
        }
        if (configString.length() < 1) {
            return null;
        }

        // Strips *, spaces, & and # wherever they occur. "#*    /export/ah/&" becomes "/export/ah"
        // after the trailing slash is removed below.
        configString = configString.replaceAll("\\*", "");
        configString = configString.replaceAll(" ", "");
        configString = configString.replaceAll("&", "");
        configString = configString.replaceAll("#", "");

        //Removing trailing / if any
        if (configString.endsWith("/")) {
            configString = configString.substring(0, configString.length() - 1);
        }

        return configString;
    }

    /**
     * Returns dataset that is assigned to autohome.
     * @param mountpoint String
     * @return String
     */
    private String getAutohomeDataset(String mountpoint) {

        final String datasetName = ProjectServiceHelper
                .getDatasetFromMountpoint(mountpoint, commandExecutor);
        return datasetName;
    }


    /**
     * Returns the rules which represent the allowed and denied users to access parent root
     * autohome folder.
     * @return list of autohome ACLs
     */
    public ArrayList<AutohomeACL> getAutohomeAclList() {
        final String config = readSMBAutoHomeRules();
        if (config == null) {
            return new ArrayList<AutohomeACL>();
        }
        if (config.length() < 2) {
            return new ArrayList<AutohomeACL>();
        }

        final String[] rules = config.split("\n");

        final ArrayList<AutohomeACL> aclList = new ArrayList<AutohomeACL>();

        for (String rule : rules) {
            final AutohomeACL ah = new AutohomeACL();
            final String actualRule = rule.substring(3);
            // The regex "\\\\" matches one literal backslash.
            final String[] userAtDomain = actualRule.split("\\\\");
            ah.setDomainOrWorkgroup(userAtDomain[0]);

            if (rule.startsWith("+")) {
                ah.setAclMode("Allow");
            } else {
                ah.setAclMode("Deny");
            }

            // A type letter other than a, u or g leaves the ACL type unset.
            if (rule.startsWith("+a") || rule.startsWith("-a")) {
                ah.setAclType("Everyone");
            } else if (rule.startsWith("+u") || rule.startsWith("-u")) {
                ah.setAclType("User");
                ah.setAclUser(userAtDomain[1]);
            } else if (rule.startsWith("+g") || rule.startsWith("-g")) {
                ah.setAclType("Group");
                ah.setAclGroup(userAtDomain[1]);
            }

            aclList.add(ah);
        }

        return aclList;
    }

    /**
     * Creates smb auto home rules. Earlier rules are removed.
     * @param autohomeAclList ArrayList <AutohomeACL>
     */
    public void saveAutohomeAcls(ArrayList<AutohomeACL> autohomeAclList) {
        // Writes the format that getAutohomeAclList parses. Everyone is stored as DOMAIN\*, and
        // every type other than Everyone or User is written as a group. A null mode or type throws
        // NullPointerException.
        StringBuilder s = new StringBuilder("");

        for (AutohomeACL ah : autohomeAclList) {
            if (ah.getAclMode().equals("Allow")) {
                s.append("+");
            } else {
                s.append("-");
            }

            if (ah.getAclType().equals("Everyone")) {
                s.append("a ").append(ah.getDomainOrWorkgroup()).append("\\*");
            } else if (ah.getAclType().equals("User")) {
                s.append("u ").append(ah.getDomainOrWorkgroup()).append("\\")
                    .append(ah.getAclUser());
            } else { //group
                s.append("g ").append(ah.getDomainOrWorkgroup()).append("\\")
                    .append(ah.getAclGroup());
            }
            s.append("\n");
        }

        // The write must succeed before the service refresh and the HA sync run. If the write
        // fails, the exception propagates and neither runs. Failures in the two later steps are
        // only logged.
        writeSMBAutoHomeRulesToFile(s.toString());

        try {
            commandExecutor.executeCBCommandString("refreshService smb/server", "misc.pl");
        } catch (Exception e) {
            logger.error("Exception when trying to refresh smb/server", e);
        }

        try {
            commandExecutor.executeCBCommandString("updateSMBAHFilesToHA sys_smbautohomerules",
                    "misc.pl");
        } catch (Exception e) {
            logger.error("Exception when trying to refresh HA related stuff", e);
        }

    }
}
