package com.selsario.skywalk.service.openldap.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.service.openldap.dto.OpenLdapConfig;

import java.util.List;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("openLdapConfigService")
@RemotingDestination
public class OpenLdapConfigService extends BaseService implements IOpenLdapConfigService {

    @Logging
    private Logger logger;

    @Autowired
    private CommandExecutor commandExecutor;

    @Autowired
    private ServiceManager serviceManager;

    @Autowired
    protected LibZFS libzfs;

    private static final String SCRIPT_OPEN_LDAP = "openldap.sh";

    @Value("${admin.ldaps.default.port}")
    private int ldapsDefaultPort;

    @Value("${system.share.pool}")
    private String systemSharePool;


    /**
     * Reads the user settable openldap config properties
     * @return openldap configuration properties wrapped in OpenLdapConfig object
     */
    @RemotingInclude
    @Secured("method#data_service/cifs#read")
    public OpenLdapConfig getOpenLdapConfig() {
        OpenLdapConfig oc = new OpenLdapConfig();
        if (isOpenLdapConfigured()) {
            // Get openldap status
            String command = "getOpenLdapConfig";
            String openldapConfigVal = commandExecutor.executeCBCommandString(command, SCRIPT_OPEN_LDAP);
            int exitStatus = commandExecutor.getExitStatus();
            if (exitStatus != 0) {
                throw new ZebiException("Unable to get ldap config.");
            }

            // Create a Openldap Config object
            String[] values = openldapConfigVal.trim().split("#");
            oc.setServer(values[0]);
            oc.setSecured(Boolean.parseBoolean(values[1]));
            oc.setBindSearch(values[2]);
            String bindEntry = !oc.getBindSearch().equals(values[3]) ? values[3] : null;
            oc.setBindEntry(bindEntry);
            oc.setUserSearch(values[4]);
            oc.setGroupSearch(values[5]);
            // Set configured status
            oc.setConfigured(true);
        } else {
            oc.setConfigured(false);
        }
        return oc;
    }

    /**
     * Method to un-configure Openldap on this node and on the peer node
     */
    @RemotingInclude
    @Secured({"method#data_service/cifs#delete", "method#data_service/cifs#update_property"})
    public void  unConfigureOpenLdap() {
        unInitOpenLdap();
        if(haSupported()) {
            serviceManager.getPeerService(IOpenLdapConfigService.class).unInitOpenLdap();
        }
    }

    /**
     * Test if openldap configuration is in active state
     * @return true if openldap is configured and active directory is not
     */
    @RemotingInclude
    @Secured({"method#data_service/cifs#read", "method#ha#read"})
    public boolean isOpenLdapConfigured() {

        // Check if ActiveDirectory is configured, AD & ldap are mutually exclusive.
        ZFSObject systemShare = libzfs.open(systemSharePool);
        String adConfigVal = systemShare.getUserProperty("adconfig:com.selsario.active_directory.config");
        systemShare.dispose();
        if (adConfigVal != null) {
            return false;
        }

        // Check openldap configuration status
        String command = "OpenldapConfigured";

        String openldapConfigurationStatus = commandExecutor.executeCBCommandString(command, SCRIPT_OPEN_LDAP);
        int exitStatus = commandExecutor.getExitStatus();
        if (exitStatus != 0) {
            throw new ZebiException("Unable to get ldap configuration status.");
        }
        return Boolean.parseBoolean(openldapConfigurationStatus.trim());
    }

    /**
     * Method to configure openldap given the configuration parameters. Overwrites existing configuration.
     * @param oc, ldap configuration object
     */
    @RemotingInclude
    @Secured({"method#data_service/cifs#update_property", "method#data_service/cifs#create"})
    public void configureOpenLdap(OpenLdapConfig oc) {
        // If entry is missing(optional) use bindSearch
        if (StringUtil.isEmpty(oc.getBindEntry())) {
            oc.setBindEntry(oc.getBindSearch());
            oc.setBindPassword("test");             // bindPassword is not captured for anonymous search
        }

        // set default ldaps port
        if (oc.isSecured() && !oc.getServer().contains(":")) {
            oc.setServer(oc.getServer().concat(":" + ldapsDefaultPort));
        }

        // Intialize openldap on this node
        setUpOpenLdap(oc);

        // Check if peer node service is available
        if(haSupported()) {
            // Initialize ldap on peer node
            try {
                serviceManager.getPeerService(IOpenLdapConfigService.class).setUpOpenLdap(oc);
            }catch (Exception e) {
                unInitOpenLdap();
                throw e;
            }
        }
    }

    /**
     * Prepares setOpenLdapConfig command with all attributes passed via openldapConfig object.
     * @param log StringBuilder used for logging, filled without the bind password
     * @return setOpenLdapConfig command
     */
    private String prepareOpenLdapCommand(StringBuilder log, OpenLdapConfig oc) {
        final StringBuilder s = new StringBuilder();
        final String quoteChars = "'";

        s.append("setOpenLdapConfig").append(" ");

        // Add mandatory fields
        s.append(quoteChars).append(escapeForShellCompatibility(oc.getServer())).append(quoteChars).append(" ");
        s.append(oc.isSecured()).append(" ");
        s.append(quoteChars).append(escapeForShellCompatibility(oc.getBindSearch())).append(quoteChars).append(" ");
        s.append(quoteChars).append(escapeForShellCompatibility(oc.getBindEntry())).append(quoteChars).append(" ");
        s.append(quoteChars).append(escapeForShellCompatibility(oc.getBindPassword())).append(quoteChars).append(" ");



        // Add Optional Fields
        s.append(quoteChars).append(escapeForShellCompatibility(oc.getUserSearch())).append(quoteChars).append(" ");
        s.append(quoteChars).append(escapeForShellCompatibility(oc.getGroupSearch())).append(quoteChars).append(" ");

        // Add Predefined Fields
        s.append("posixAccount=posixAccount").append(" ");

        s.append("posixGroup=posixGroup").append(" ");

        // Add log, the bind password is masked
        log.append("setOpenLdapConfig").append(" ");

        // Add mandatory fields
        log.append(oc.getServer()).append(" ");
        log.append(oc.isSecured()).append(" ");
        log.append(quoteChars).append(oc.getBindSearch()).append(quoteChars).append(" ");
        log.append(quoteChars).append(oc.getBindEntry()).append(quoteChars).append(" ");
        log.append("********").append(" ");

        // Add Optional Fields
        log.append(quoteChars).append(oc.getUserSearch()).append(quoteChars).append(" ");
        log.append(quoteChars).append(oc.getGroupSearch()).append(quoteChars).append(" ");

        // Add Predefined Fields
        log.append("posixAccount=posixAccount").append(" ");

        log.append("posixGroup=posixGroup").append(" ");

        return s.toString();
    }

    // Escapes single quotes so the value can be placed inside a single-quoted shell argument
    private String escapeForShellCompatibility(String input) {
        if(input != null && !input.isEmpty()){
            final StringBuilder sb = new StringBuilder();
            for (final char c : input.toCharArray()) {
                if (c == '\'') {
                    sb.append("\'\\\'\'");
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        return input;
    }

    /**
     * Configures openLdap on this node, also invoked on the peer node
     * @param oc, ldap configuration object
     */
    @Override
    public void setUpOpenLdap(OpenLdapConfig oc) {

        // Unconfigure ldap if it is already configured
        if (isOpenLdapConfigured()) {
            unInitOpenLdap();
        }


        // Initialized ldap, NOTE : bindPassword won't be loggedinto file
        StringBuilder log = new StringBuilder();
        String command = prepareOpenLdapCommand(log, oc);
        // Execute preparedLdapCommand
        int exitStatus = commandExecutor.executeCBCommand(command, SCRIPT_OPEN_LDAP,log.toString());

        // Rollback if any issue while settting Openldap
        if (exitStatus != 0) {
            unInitOpenLdap();
            throw new ZebiException("Failed to configure Ldap.");
        }

        logger.info("Ldap has been successfully configured.");
    }

    /**
     * Unconfigures openLdap on this node, also invoked on the peer node
     */
    @Override
    public void unInitOpenLdap() {

        // Command to unconfigure openldap
        String command = "unInitOpenldap";
        int exitStatus = commandExecutor.executeCBCommand(command, SCRIPT_OPEN_LDAP);
        if (exitStatus != 0) {
            throw new ZebiException("Unable to unconfigure Ldap.");
        }

        logger.info("Ldap has been successfully unconfigured.");
    }

    /**
     * Add new open ldap client certificate
     */
    public void addCertificate(String fileName, String filePath) {

        String command = "addCert '" + escapeForShellCompatibility(filePath) + "' '" + escapeForShellCompatibility(fileName) + "'";
        int exitStatus = commandExecutor.executeCBCommand(command, SCRIPT_OPEN_LDAP);

        if (exitStatus != 0) {
            throw new ZebiException("Unable to add certificate.");
        }

        logger.info("Certificate has been successfully added.");
    }

    /**
     * Delete the certificates
     */
    public void deleteCertificate(List<String> aliases) {

        for (String alias : aliases) {
            String command = "deleteCert '" + escapeForShellCompatibility(alias) + "'";
            int exitStatus = commandExecutor.executeCBCommand(command, SCRIPT_OPEN_LDAP);

            if (exitStatus != 0) {
                logger.error("Unable to delete certificate: {}", alias);
            }else {
                logger.info("Certificate has been successfully deleted: {}", alias);
            }
        }
    }
}
