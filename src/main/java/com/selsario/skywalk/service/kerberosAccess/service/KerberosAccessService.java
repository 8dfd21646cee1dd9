/*
 * Sets up and tears down Kerberos NFS access on the local node, and on its HA peer whenever
 * haSupported() is true, by running shell scripts through the shared CommandExecutor. Enabling
 * resolves service IPs to FQDNs and runs the AD script, which prints the host names of the keytabs
 * it produced. Those keytab files are read, sent to the peer through HAService.mergeKeytabs, and
 * then deleted locally, after which SMB3d restarts on both nodes. Every script call is followed at
 * once by commandExecutor.getExitStatus(), so the executor holds the last status as shared state
 * and each call and its read must stay paired.
 */
package com.selsario.skywalk.service.kerberosAccess.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.service.activeDirectory.dto.ActiveDirectory;
import com.selsario.skywalk.service.activeDirectory.service.ADService;
import com.selsario.skywalk.service.kerberosAccess.dto.KerberosConfig;
import com.selsario.skywalk.service.kerberosAccess.dto.KerberosKeytab;
import com.selsario.skywalk.service.kerberosAccess.dto.KrbIp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("kaService")
@RemotingDestination
public class KerberosAccessService extends BaseService {

    @Logging
    private Logger logger;

    @Autowired
    private CommandExecutor commandExecutor;

    @Autowired
    private HAService haService;

    @Autowired
    private InetAddressService inetAddressService;

    @Autowired
    private PoolService poolService;
    
    @Autowired
    private NetworkService networkService;
    
    @Autowired
    private ADService adService;
    
    @Autowired
    private ClusterService clusterService;
    
    private static final String SCRIPT_NFS_LDAP_CLIENT = "nfsldapclient.sh";

    private static final String SCRIPT_NFS_AD_CONFIG = "nfsadconfig.sh";

    /**
     * A keytab's file name is this prefix plus its host name; host "nfs1" gives
     * /etc/krb5/nfskrb5.keytab.nfs1. Replicate, merge and delete all build the path the same way,
     * so they always agree on which files they touch.
     */
    private static final String KEYTAB_PREFIX = "nfskrb5.keytab.";
    
    public static final String KEYTAB_PATH = "/etc/krb5/";
    
    /**
     * Configures the local node first; the peer is tried only after the local node returns
     * "success". A failure on the peer undoes the local step and throws. An enable failure is not
     * thrown: it is appended to the return value, so callers get either "success" or a message
     * that begins "Successfully configured kerberos!".
     */
    @RemotingInclude
    @Secured("method#data_service/cifs#update_property")
    public String configureKerberos(String userName, String password) {
        String result = haService.configureKerberos(HAService.LOCAL_NODE);

        if (result.equals("success")) {
            if (haSupported()) {
                result = haService.configureKerberos(HAService.PEER_NODE);
                if (!result.equals("success")) {
                    // Rolls back the local node so that both HA nodes end up in the same state
                    // before the exception is raised.
                    haService.unConfigureKerberos(HAService.LOCAL_NODE);
                    String errorMessage = "Unable to configure kerberos on the HA host '" 
                            + clusterService.getPeerHostName() + "'."
                            + (StringUtil.isEmpty(result) ? "" : " Reason: " + result);
                    throw new ZebiException(errorMessage);
                }
            }
            
            List<String> serviceIpList = networkService.getServiceIPList();
            try {
                enableKerberos(serviceIpList, userName, password);
            } catch (Exception e) {
                // The configuration stays in place even when enabling fails, which is why the
                // message still reports success for the configure step.
                result = "Successfully configured kerberos!" + "\n\n" + e.getMessage();
            }
        } else {
            result = "Failed to configure kerberos." 
                    + (StringUtil.isEmpty(result) ? "" : " Reason: " + result);
            throw new ZebiException(result);
        }
        
        return result;
    }
    
    /**
     * Passes 1 when IDMU is enabled and 0 otherwise, for example "setLdapConfig 1". This method
     * does not throw on a non-zero exit; it returns the trimmed response, or "" if the response is
     * null. Callers must therefore test the result against "success".
     */
    @Secured({"method#data_service/cifs#update_property", "method#data_service/cifs#create"})
    public String saveKerberosConfig() {
        boolean idmuEnabled = adService.getCurrentActiveDirectoryConfig().isIdmuEnabled();
        int arg = idmuEnabled ? 1 : 0;
        String command = "setLdapConfig " + arg;

        String response = commandExecutor.executeCBCommandString(command, SCRIPT_NFS_LDAP_CLIENT);
        int exitStatus = commandExecutor.getExitStatus();
        if (exitStatus != 0) {
            String msg = "Failed to configure kerberos.";
            logger.error(msg + " '" + SCRIPT_NFS_LDAP_CLIENT + " " + command
                    + "' returned status " + exitStatus + "." + (response == null ? "" : " Response: " + response.trim()));
            return (response == null ? "" : response.trim());
        }
        logger.info("Kerberos has been successfully configured.");
        return "success";
    }
    
    /**
     * Disables Kerberos for every IP the AD script currently reports as configured, then
     * unconfigures the local node and the peer. If that list is empty, disableKerberos returns at
     * once and the unconfigure steps still run. If disabling throws, neither node is unconfigured.
     */
    @RemotingInclude
    @Secured({"method#data_service/cifs#delete", "method#data_service/cifs#update_property"})
    public void unConfigureKerberos(String userName, String password) {
        List<String> ldapIpList = getLdapIpList();
        disableKerberos(ldapIpList, userName, password);
        
        haService.unConfigureKerberos(HAService.LOCAL_NODE);

        if (haSupported()) {
            haService.unConfigureKerberos(HAService.PEER_NODE);
        }
    }

    /**
     * The script's exit status is never read, so this always logs success.
     */
    public void unInitKerberos() {
        commandExecutor.executeCBCommand("unInit", SCRIPT_NFS_LDAP_CLIENT);
        logger.info("Kerberos has been successfully unconfigured.");
    }
    
    /**
     * Expects output in the form "domain#baseDn[#gc1,gc2]", with at least two '#' fields. For
     * "corp.local#dc=corp,dc=local#gc1,gc2" the result has domain "corp.local", base DN
     * "dc=corp,dc=local" and gcList [gc1, gc2].
     */
    @RemotingInclude
    @Secured("method#data_service/cifs#read")
    public KerberosConfig getKerberosConfig() {
        String command = "getLdapConfig";
        String ldapConfigVal = commandExecutor.executeCBCommandString(command, SCRIPT_NFS_LDAP_CLIENT);
        int exitStatus = commandExecutor.getExitStatus();
        if (exitStatus != 0) {
            String msg = "Unable to get kerberos config.";
            logger.error(msg + " '" + SCRIPT_NFS_LDAP_CLIENT + " " + command
                    + "' returned status " + exitStatus + ".");
            throw new ZebiException(msg);
        }
        
        KerberosConfig kc = new KerberosConfig();
        String[] components = ldapConfigVal.trim().split("#");
        kc.setDomainName(components[0]);
        kc.setSearchBaseDn(components[1]);
        if (components.length > 2) {
            // Arrays.asList returns a fixed-size list, so adding to or removing from gcList later
            // throws UnsupportedOperationException.
            List<String> gcList = Arrays.asList(components[2].split(","));
            kc.setGcList(gcList);
        }
        return kc;
    }
    
    @RemotingInclude
    @Secured({"method#data_service/cifs#read", "method#ha#read"})
    public boolean isKerberosConfigured() {
        final ActiveDirectory ad = adService.getCurrentActiveDirectoryConfig();

        final String joinMode = ad.getJoinMode();
        if (!joinMode.equals("DOMAIN")) {
            return false;
        }

        final boolean idmuEnabled = ad.isIdmuEnabled();
        int arg = idmuEnabled ? 1 : 0;

        final String command = "ldapConfigured " + arg;
        final String ldapConfigurationStatus = commandExecutor.executeCBCommandString(command, SCRIPT_NFS_LDAP_CLIENT);
        final int exitStatus = commandExecutor.getExitStatus();
        if (exitStatus != 0) {
            final String msg = "Unable to get kerberos configuration status.";
            logger.error(msg + " '" + SCRIPT_NFS_LDAP_CLIENT + " " + command
                    + "' returned status " + exitStatus + ".");
            throw new ZebiException(msg);
        }
        return Boolean.parseBoolean(ldapConfigurationStatus.trim());
    }
    
    @RemotingInclude
    @Secured({"method#data_service/cifs#update_property", "method#data_service/cifs#create"})
    public void enableKerberos(List<String> ipList, String userName, String password) {
        if (ipList.isEmpty()) {
            return;
        }
        if (haSupported()) {
            boolean peerKrbStatus;
            try {
                peerKrbStatus = haService.isKerberosConfigured(HAService.PEER_NODE);
            } catch (Exception e) {
                throw new ZebiException("Kerberos can not be enabled."
                          + " Reason: " + "Unable to get kerberos configuration status from the host '" 
                                + clusterService.getPeerHostName() + "'."); 
            }
            if (!peerKrbStatus) {
                throw new ZebiException("Kerberos can not be enabled."
                + " Reason: " + "Kerberos is not configured in the host '" 
                    + clusterService.getPeerHostName() + "'.");
            }
        }
        List<String> configurableIpList = new ArrayList<String>();
        List<String> skippedIpList = new ArrayList<String>();
        // The real command carries the password, while commandLog masks it, so only the masked
        // form reaches the executor's logging.
        String command = "enableKRB " + userName + " " + password;
        String commandLog = "enableKRB " + userName + " " + "********";
        
        for (int i=0; i<ipList.size(); i++) {
            String ip = ipList.get(i);
            try {
                InetAddress inetAddress = inetAddressService.getByName(ip);
                String fqdn = inetAddress.getCanonicalHostName();
                if (fqdn.equals(ip)) {
                    skippedIpList.add(ip);
                    continue;
                }   
            } catch (UnknownHostException e) {
             // if the host is not valid, ignore it.
            }
            command = command + " " + ip;
            commandLog = commandLog + " " + ip;
            configurableIpList.add(ip);
        }
        // The script runs only when at least one IP survived the lookups.
        if (!configurableIpList.isEmpty()) {
            String result = commandExecutor.executeCBCommandString(command, SCRIPT_NFS_AD_CONFIG, commandLog);
            int exitStatus = commandExecutor.getExitStatus();

            if (exitStatus != 0) {
                // The message lists the whole input ipList, not only the IPs that were actually
                // sent to the script.
                result = "Failed to enable kerberos for " + ipList + "."
                        + (StringUtil.isEmpty(result) ? "" : " Reason: " + result);
                throw new ZebiException(result);
            }
            // The script's output is the '#'-separated host names of the keytabs it created under
            // KEYTAB_PATH, such as "nfs1#nfs2".
            List<String> hostNameList = Arrays.asList(result.trim().split("#"));
            try {
                if (haSupported()) {
                    replicateKeytabs(hostNameList);
                }
            } finally {
                // The local keytab files are removed even when replication throws, so they are
                // never left behind.
                deleteKeytabs(hostNameList);
            }

            logger.info("Kerberos has been enabled for " + configurableIpList);
            
            // SMB3d is restarted only after the keytabs are in place on both nodes.
            haService.restartSMB3D(HAService.LOCAL_NODE);
            if (haSupported()) {
                haService.restartSMB3D(HAService.PEER_NODE);
            }
        }
        // The IPs that could be enabled stay enabled. The skipped ones are reported by this
        // exception only after that work is done.
        if (!skippedIpList.isEmpty()) {
            throw new ZebiException("Kerberos is not enabled for " + skippedIpList 
                    + ". Reason: Unable to resolve to FQDN.");
        }
    }
    
    @Secured("method#data_service/cifs#update_property")
    public void restartSMB3D() {
        String result = commandExecutor.executeCBCommandString("restartSMB3d", "misc.pl");

        int exitStatus = commandExecutor.getExitStatus();
        if (exitStatus != 0) {
            result = "Failed to restart SMB3d."
                    + (StringUtil.isEmpty(result) ? "" : " Reason: " + result);
            logger.error(result);
            throw new ZebiException(result);
        }
    }
    
    /**
     * Reads each named keytab into memory and sends all of them to the peer in a single call. A
     * missing or unreadable file is logged and skipped, so the peer may receive fewer keytabs than
     * hostNameList names. If none can be read, the peer is not called at all.
     */
    private void replicateKeytabs(List<String> hostNameList) {
        List<KerberosKeytab> keytabList = new ArrayList<>();

        for (int i = 0; i < hostNameList.size(); i++) {
            String keytabName = KEYTAB_PREFIX + hostNameList.get(i);
            String keytabPath = KEYTAB_PATH + keytabName;
            File f = new File(keytabPath);
            if (!f.exists()) {
                logger.error("Unable to replicate kerberos keytab '" 
                                + keytabName + "' to the host '" + clusterService.getPeerHostName() + "'."
                                + " " + keytabPath + " does not exist.");
                continue;
            }

            FileInputStream fis = null;
            // The buffer is sized from the file length at this moment, and a single read call
            // fills it.
            byte[] keytabByteArray = new byte[(int) f.length()];

            try {
                fis = new FileInputStream(f);
                fis.read(keytabByteArray);
            } catch (Exception e) {
                logger.error("Error while reading kerberos keytab '"
                        + keytabPath + "'.", e);
                continue;
            } finally {
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }

            KerberosKeytab keytab = new KerberosKeytab();
            keytab.setHostName(hostNameList.get(i));
            keytab.setKeytabByteArray(keytabByteArray);
            keytabList.add(keytab);
        }
        if (!keytabList.isEmpty()) {
            // Send the keytabs to the peer node and merge them there
            haService.mergeKeytabs(HAService.PEER_NODE, keytabList);
        }
    }


    @Secured({"method#data_service/cifs#update_property", "method#data_service/cifs#create"})
    public void mergeKeytabs(List<KerberosKeytab> keytabList) {
        for (int i = 0; i < keytabList.size(); i++) {
            KerberosKeytab keytab = keytabList.get(i);
            String keytabPath = KEYTAB_PATH + KEYTAB_PREFIX + keytab.getHostName();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(keytabPath);
                fos.write(keytab.getKeytabByteArray());
            } catch (Exception e) {
                logger.error("Error while preparing kerberos keytab '"
                        + keytabPath + "'.", e);
                List<String> writtenHostNames = new ArrayList<>();
                // The bound j <= i includes the keytab that just failed, so a partly written file
                // is removed together with the earlier ones.
                for (int j = 0; j <= i; j++) {
                    writtenHostNames.add(keytabList.get(j).getHostName());
                }
                deleteKeytabs(writtenHostNames);
                throw new ZebiException("Error while preparing kerberos keytab '"
                        + keytabPath + "'.");
            } finally {
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        String command = "mergeKeytab";
        List<String> hostNameList = new ArrayList<>();
        for (int i = 0; i < keytabList.size(); i++) {
            String hostName = keytabList.get(i).getHostName();
            command = command + " " + hostName;
            hostNameList.add(hostName);
        }

        int exitStatus = commandExecutor.executeCBCommand(command, SCRIPT_NFS_AD_CONFIG);
        // Deleting before the status check means the files are gone on both the success and the
        // failure path.
        deleteKeytabs(hostNameList);
        if (exitStatus != 0) {
            logger.error("Failed to merge kerberos keytabs. '" 
                    + SCRIPT_NFS_AD_CONFIG + " " + command
                    + "' returned status " + exitStatus + ".");
            throw new ZebiException("Failed to merge kerberos keytabs.");
        }
    }
    
    /**
     * The result of File.delete is ignored, so a file that is already gone is silently skipped.
     */
    private void deleteKeytabs(List<String> hostNameList) {
        for (int i = 0; i < hostNameList.size(); i++) {
            String keytabPath = KEYTAB_PATH + KEYTAB_PREFIX + hostNameList.get(i);
            File f = new File(keytabPath);
            f.delete();
        }
    }
    
    
    @RemotingInclude
    @Secured({"method#data_service/cifs#update_property", "method#ha#update"})
    public void disableKerberos(List<String> ipList, String userName, String password) {
        if (ipList.isEmpty()) {
            return;
        }
        
        if (haSupported()) {
            boolean peerKrbStatus;
            try {
                peerKrbStatus = haService.isKerberosConfigured(HAService.PEER_NODE);
            } catch (Exception e) {
                throw new ZebiException("Kerberos can not be disabled."
                +" Reason: " + "Unable to get kerberos configuration status from the host '" 
                    + clusterService.getPeerHostName() + "'.");    
            }
            if (!peerKrbStatus) {
                throw new ZebiException("Kerberos can not be disabled."
                    + " Reason: " + "Kerberos is not configured in the host '" 
                        + clusterService.getPeerHostName() + "'.");
            }
        }
        
        String result = haService.disableKrb(HAService.LOCAL_NODE, ipList, userName, password);

        if (result.equals("success")) {
            if (haSupported()) {
                result = haService.disableKrb(HAService.PEER_NODE, ipList, userName, password);
                if (!result.equals("success")) {
                    result = "Failed to disable kerberos for " + ipList + " in the HA host '" 
                            + clusterService.getPeerHostName() + "'."
                            + (StringUtil.isEmpty(result) ? "" : " Reason: " + result);
                    throw new ZebiException(result);
                }
            }
            // restart SMB3d service at the end
            haService.restartSMB3D(HAService.LOCAL_NODE);
            if (haSupported()) {
                haService.restartSMB3D(HAService.PEER_NODE);
            }
        } else {
            result = "Failed to disable kerberos for " + ipList + "."
                    + (StringUtil.isEmpty(result) ? "" : " Reason: " + result);
            throw new ZebiException(result);
        }
    }
    
    @Secured({"method#data_service/cifs#update_property", "method#ha#update"})
    public String disableKrb(List<String> ipList, String userName, String password) {
        String command = "disableKRB " + userName + " " + password;
        String commandLog = "disableKRB " + userName + " " + "********";
        for (int i=0; i<ipList.size(); i++) {
            command = command + " " + ipList.get(i);
            commandLog = commandLog + " " + ipList.get(i);
        }

        String response = commandExecutor.executeCBCommandString(command, SCRIPT_NFS_AD_CONFIG, commandLog);
        int exitStatus = commandExecutor.getExitStatus();

        if (exitStatus != 0) {
            return (response == null ? "" : response.trim());
        } else {
            logger.info("Kerberos has been disabled for " + ipList);
            return "success";
        }
    }
    
    @RemotingInclude
    @Secured("method#data_service/cifs#read")
    public List<KrbIp> getKrbStatus() {
        List<String> ldapIpList = getLdapIpList();
        List<String> serviceIpList = networkService.getServiceIPList();
        
        List<KrbIp> krbIpList = new ArrayList<>();
        for (String ip : serviceIpList) {
            KrbIp krbIp = new KrbIp();
            krbIp.setIpAddress(ip);
            try {
                InetAddress inetAddress = inetAddressService.getByName(ip);
                String fqdn = inetAddress.getCanonicalHostName();
                krbIp.setHostName(fqdn);
            
            } catch (UnknownHostException e) {
             // if the host is not valid, ignore it.
            }
           
            if (ldapIpList.contains(ip)) {
                krbIp.setKrbStatus(true);
            } else {
                krbIp.setKrbStatus(false);
            }
            krbIpList.add(krbIp);
        }
        
        return krbIpList;
    }

    private List<String> getLdapIpList() {
        String command = "getConfigIPs";
        String ldapConfiguredIpVal = commandExecutor.executeCBCommandString(command, SCRIPT_NFS_AD_CONFIG);
        int exitStatus = commandExecutor.getExitStatus();
        if (exitStatus != 0) {
            String msg = "Unable to get the list of kerberos configured IPs.";
            logger.error(msg + " '" + SCRIPT_NFS_AD_CONFIG + " " + command
                    + "' returned status " + exitStatus + ".");
            throw new ZebiException(msg);
        }
        if (ldapConfiguredIpVal != null) {
            ldapConfiguredIpVal = ldapConfiguredIpVal.trim();
        }
        List<String> ldapIpList = new ArrayList<String>();
        if (!StringUtil.isEmpty(ldapConfiguredIpVal)) {
            ldapIpList = Arrays.asList(ldapConfiguredIpVal.split("#"));
        }
        return ldapIpList;
    }

}
