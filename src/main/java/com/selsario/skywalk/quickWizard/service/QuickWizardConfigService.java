/*
 * Backs a remotely called setup wizard: it reads and saves hardware, settings, storage, network
 * and preference data, and it records the wizard's progress as a QuickWizardStatus name in the
 * commonInfoService property store. On HA systems it also talks to the peer node, either through
 * haService calls that take a node selector or through serviceManager.getPeerService proxies. Long
 * save and finish calls write progress text into the shared inProgressMessage field, and the
 * client reads it through separate getInprogressMessage calls. finishQuickWizard reboots both
 * controllers in turn and leaves the status at COMPLETING. On the next start, afterPropertiesSet
 * and then completeQuickWizard pick up that status and finish the job. The service also picks the
 * page a login goes to, merges post-login messages from both nodes, and runs the call-home
 * heartbeat check.
 */
package com.selsario.skywalk.quickWizard.service;

import com.selsario.skywalk.analytic.service.ServiceStateMaintainer;
import com.selsario.skywalk.common.db.ActionOnDuplicateRecord;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.dao.ClusterDao;
import com.selsario.skywalk.ha.dto.ClusterMode;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.intellicare.AnalyticsHistoryDataUploader;
import com.selsario.skywalk.ipmi.dto.ArrayIpmiConfig;
import com.selsario.skywalk.ipmi.service.IpmiService;
import com.selsario.skywalk.maintenance.dto.Appliance;
import com.selsario.skywalk.maintenance.dto.ChassisDiskAllocationInfo;
import com.selsario.skywalk.maintenance.dto.Disk;
import com.selsario.skywalk.maintenance.dto.IncludeType;
import com.selsario.skywalk.maintenance.dto.JBOD;
import com.selsario.skywalk.maintenance.dto.PoolDiskAllocationInfo;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.maintenance.service.DiskValidationService;
import com.selsario.skywalk.network.dto.ArraySystemHost;
import com.selsario.skywalk.network.dto.DNS;
import com.selsario.skywalk.network.dto.NTP;
import com.selsario.skywalk.network.proxyconfig.dto.ProxyConfig;
import com.selsario.skywalk.network.proxyconfig.service.ProxyConfigService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.network.service.SystemConfigService;
import com.selsario.skywalk.network.smtp.dto.SMTPConfig;
import com.selsario.skywalk.network.smtp.service.SMTPConfigService;
import com.selsario.skywalk.notification.service.INotificationService;
import com.selsario.skywalk.notification.service.NotificationService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolConfig;
import com.selsario.skywalk.project.dto.VDevType;
import com.selsario.skywalk.project.dto.VDevice;
import com.selsario.skywalk.project.service.IPoolService;
import com.selsario.skywalk.project.service.ISubProjectService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.quickWizard.dto.LoginRedirectStatus;
import com.selsario.skywalk.quickWizard.dto.PostLoginMessage;
import com.selsario.skywalk.quickWizard.dto.QuickWizardHardwareData;
import com.selsario.skywalk.quickWizard.dto.QuickWizardNetworkData;
import com.selsario.skywalk.quickWizard.dto.QuickWizardPreferencesData;
import com.selsario.skywalk.quickWizard.dto.QuickWizardSettingsData;
import com.selsario.skywalk.quickWizard.dto.QuickWizardStatus;
import com.selsario.skywalk.quickWizard.dto.QuickWizardStorageData;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.service.localUserAccounts.dto.LocalUser;
import com.selsario.skywalk.service.localUserAccounts.service.LocalUserService;
import com.selsario.skywalk.ssl.dto.CertPrincipal;
import com.selsario.skywalk.ssl.service.SslService;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.zebiInfo.CustomerInfo;
import com.selsario.skywalk.zebiInfo.service.CustomerInfoService;
import com.selsario.skywalk.zebiupgrade.ZebiVersion;
import com.selsario.skywalk.zebiupgrade.service.HAUpgrade;
import com.selsario.skywalk.zebiupgrade.service.UpgradeService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service ("quickWizardConfigService")
@RemotingDestination
public class QuickWizardConfigService extends BaseService implements InitializingBean {
    // Collaborators are injected by Spring. Calls to the peer node go through haService with a
    // node selector, or through serviceManager.getPeerService proxies, and the code below guards
    // most of them with haSupported().
    @Autowired
    private CommonInfoService commonInfoService;
    @Autowired
    private DiskService diskService;
    @Autowired
    private HAService haService;
    @Autowired
    private ServiceStateMaintainer ssm;
    @Autowired
    private SystemConfigService systemConfigService;
    @Autowired
    private CustomerInfoService customerInfoService;
    @Autowired
    private SMTPConfigService smtpConfigService;
    @Autowired
    private AnalyticsHistoryDataUploader ahdUploader;
    @Autowired
    UserAccountService userAccountService;
    @Autowired
    private PoolService poolService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private IpmiService ipmiService;
    @Autowired
    private ServiceManager serviceManager;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private SubProjectService subProjectService;
    @Autowired
    private ProxyConfigService proxyConfigService;
    @Autowired
    private SslService sslService;
    @Autowired
    private LocalUserService localUserService;
    @Autowired
    private DiskValidationService diskValidationService;
    @Autowired
    private ClusterDao clusterDao;
    @Autowired
    private EventCreatorIF eventCreatorIF;
    @Autowired
    private HAUpgrade haUpgrade;
    @Autowired
    private UpgradeService upgradeService;
    @Autowired
    private SystemInfoService systemInfoService ; 

    // Set from the customer.support.email property when the bean is created. testCallhome replaces
    // it with DiskService.CS_EMAIL before sending, so after the first test call it holds that
    // value.
    @Value("${customer.support.email}")
    private String csEmail;

    @Autowired
    AuthenticationService authService;

    // Stored as the text "true" or "false" and read back with Boolean.valueOf, so a missing or
    // null property counts as disabled.
    public static final String QUICK_WIZARD_ENABLE_STATUS = "quick_wizard_enable_status";
    // Holds the name of a QuickWizardStatus constant. updateQuickWizardStatus writes it, and
    // getQuickWizardStatus, getLoginRedirectStatus and afterPropertiesSet read it.
    public static final String QUICK_WIZARD_STATUS = "quick_wizard_status";
    // Progress text for the running save or finish step. It is an instance field of a singleton
    // bean, so every caller shares it, and it stays empty between operations.
    private String inProgressMessage = "";
    // True only while validatePoolDisks runs inside saveStorageData. During that time
    // getInprogressMessage reports diskValidationService's message instead of inProgressMessage.
    private boolean diskValidationInProgress = false;
    // Set once in afterPropertiesSet and read only by completeQuickWizard, which does its cluster
    // work only when this is true.
    private boolean completeQuickWizard = false;

    // Runs after injection. On HA systems it checks whether the stored status is COMPLETING, which
    // finishQuickWizard writes just before it reboots the local node. It only sets a flag; the
    // resource switch and the status update happen later, in the @PostInitialize method.
    @Override
    public void afterPropertiesSet() {
        if(haSupported()) {
            String state = commonInfoService.getProperty(QUICK_WIZARD_STATUS);
            if (QuickWizardStatus.COMPLETING.toString().equals(state)) {
                completeQuickWizard = true;
            }
        }
    }

    /**
     * Completes the Quick Wizard when the node started up in COMPLETING state
     * by switching the resource group back and marking the wizard as completed.
     */
    @PostInitialize
    public void completeQuickWizard() {
        if(completeQuickWizard) {
            /* 
             * It is okay if the resource switch call fails.
             * Log the exception and complete Quickwizard
             */
            try {
                clusterService.switchResourceGroup(true, true);
            } catch (Exception e) {
                logger.error("Failed to switch resources back..", e);
            }
            // After this, the stored enable status "false" parses to false in
            // getLoginRedirectStatus, so logins no longer go to QUICK_WIZARD. The stored COMPLETED
            // status is reported as PREFERENCES by getQuickWizardStatus.
            updateQuickWizardStatus(QuickWizardStatus.COMPLETED);
            commonInfoService.setProperty(QUICK_WIZARD_ENABLE_STATUS, "false", true);
        }
    }

    // Returns the first rule that matches, so the order of the checks is the contract. An HA
    // appliance in INSTALLED cluster mode goes to CONFIGURE_HA. On HA, an enabled wizard goes to
    // QUICK_WIZARD. Unaccepted TOS goes to TOS, except when there is exactly one upgrade history
    // entry and the wizard is not COMPLETED. Missing array management settings, more than one
    // history entry and equal controller versions go to POSTUPGRADE_WIZARD. After that, any locked
    // pool goes to CONFIRM_PASSCODE, an existing subproject goes to DASHBOARD, and everything else
    // goes to DATA.
    @RemotingInclude
    @Secured({"auth#"})
    public LoginRedirectStatus getLoginRedirectStatus() throws ConnectException {
        //if HA appliance and clusterMode is Installed redirect to HA wizard page to configure HA
        if (diskService.isHAAppliance() && clusterDao.getClusterMode() == ClusterMode.INSTALLED) {
            return LoginRedirectStatus.CONFIGURE_HA;
        }
        // Boolean.valueOf on a null or missing property gives false, so a system where the
        // property was never written is treated as not having accepted the TOS.
        boolean tosAccepted = Boolean.valueOf(commonInfoService.getProperty("tos_accepted"));
        //IntelliCare Wizard Enabled?
        boolean icwEnabled = Boolean.valueOf(commonInfoService.getProperty(QUICK_WIZARD_ENABLE_STATUS)).booleanValue();

        // Only the size of this list is used below. Size 1 can skip the TOS redirect, and a size
        // above 1 enables the post-upgrade wizard check.
        List<Pair<String, String>> upgradeHistory = upgradeService.getUpgradeHistory();

        if (haSupported()) {
            if (icwEnabled) {
                // The returned mode is not used. If the peer call throws, the exception reaches
                // the caller and no redirect is returned.
                haService.getClusterMode(HAService.PEER_NODE);
                return LoginRedirectStatus.QUICK_WIZARD;
            }

            if (!tosAccepted) {
                boolean redirectToTOS = true;
                boolean isICWCompleted = QuickWizardStatus.COMPLETED.toString().equals(commonInfoService.getProperty(QUICK_WIZARD_STATUS));
                // Example: with one history entry and a stored status of SETTINGS, redirectToTOS
                // becomes false and the checks continue. With two entries, or with status
                // COMPLETED, the result is TOS.
                if ((haSupported()) && (upgradeHistory.size() == 1) && (!isICWCompleted)) {
                    redirectToTOS = false;
                }
                
                if (redirectToTOS) {
                    return LoginRedirectStatus.TOS;
                }
            }
            
            // After an upgrade with missing array management settings, redirect to the post-upgrade wizard
            String arrayHostname = commonInfoService.getProperty("array_mgmt_hostname");
            String arrayIP = commonInfoService.getProperty("array_mgmt_address");
            // Either value being null or empty is enough, but both conditions must hold. With two
            // history entries and an empty array_mgmt_address this goes on to compare versions,
            // while with one entry it is skipped.
            if ((StringUtil.isEmpty(arrayHostname) || StringUtil.isEmpty(arrayIP))&& (upgradeHistory.size() > 1)) {
                String localZebiVersion = haUpgrade.getZebiVersion();
                String peerZebiVersion = haUpgrade.getPeerZebiVersion();
                // If the two controllers report different version strings, nothing is returned
                // here and the checks below decide the page.
                if (localZebiVersion.equals(peerZebiVersion))
                    return LoginRedirectStatus.POSTUPGRADE_WIZARD;
            }
        }
        
        // This check and the ones after it apply to both HA and non-HA systems, once the HA-only
        // redirects above have not matched.
        if (diskService.checkIfAnyPoolLocked()) {
            return LoginRedirectStatus.CONFIRM_PASSCODE;
        }

        boolean subprojectExists = subProjectService.checkIfSubProjectExists();
        if (!subprojectExists && haSupported()) {
            // Asks the peer only when the local node has no subproject. If the peer call fails,
            // the error is logged and subprojectExists stays false, which leads to DATA.
            try {
                subprojectExists = serviceManager.getPeerService(ISubProjectService.class).checkIfSubProjectExists();
            } catch (Exception e) {
                logger.error("Error while checking for subprojects in the peer node.", e);
            }
        }
        if (subprojectExists) {
            return LoginRedirectStatus.DASHBOARD;
        }

        return LoginRedirectStatus.DATA;
    }

    // An empty or missing property gives NOT_STARTED. COMPLETED is reported as PREFERENCES. Any
    // other stored text goes through Enum.valueOf, which throws IllegalArgumentException when no
    // constant has that exact name.
    @RemotingInclude
    @Secured({"auth#"})
    public QuickWizardStatus getQuickWizardStatus() {
        String state = commonInfoService.getProperty(QUICK_WIZARD_STATUS);
        if (StringUtil.isEmpty(state)) {
            return QuickWizardStatus.NOT_STARTED;
        }
        if (QuickWizardStatus.COMPLETED.toString().equals(state)) {
            return QuickWizardStatus.PREFERENCES;
        }
        return QuickWizardStatus.valueOf(state);
    }

    // Builds the hardware summary. The local appliance is always loaded with every disk type. On
    // HA, the peer appliance comes from haService, and isControllerA places each appliance so that
    // slot A always holds controller A, whichever node answered the call. Memory and CPU details
    // come from ssm.
    @RemotingInclude
    @Secured({"auth#"})
    public QuickWizardHardwareData getHardwareData() {
        QuickWizardHardwareData data = new QuickWizardHardwareData();
        Appliance localAppliance = diskService.getApplianceDisks(IncludeType.ALL);
        diskService.populateStorageInfo(localAppliance);

        localAppliance.setLocal(true);
        localAppliance.setHostName(clusterService.getLocalHostName());

        if (haSupported()) {
            Appliance peerAppliance = haService.getApplianceInfo(HAService.PEER_NODE);
            // Marks the peer's appliance as non-local so the client can tell the two apart. The
            // local one was flagged true above.
            peerAppliance.setLocal(false);

            if (isControllerA()) {
                data.setApplianceA(localAppliance);
                data.setApplianceB(peerAppliance);
            } else {
                data.setApplianceA(peerAppliance);
                data.setApplianceB(localAppliance);
            }
        } else {
            data.setApplianceA(localAppliance);
        }
        data.setMemoryInfo(ssm.getMemoryInfo(true));

        String cpuInfo = ssm.getCPUInfo(true);
        // Keeps the text before the last " (", so "Model X 2.1GHz (16 cores)" becomes "Model X
        // 2.1GHz".
        data.setCpuInfo(cpuInfo.substring(0, cpuInfo.lastIndexOf(" (")));
        data.setZebiVersion(ZebiVersion.getZebiDisplayVersion());
        return data;
    }

    // Collects DNS, the array system host, IPMI settings (known appliances only) and NTP into one
    // object for the settings page.
    @RemotingInclude
    @Secured({"auth#"})
    public QuickWizardSettingsData getSettingsData() throws ConnectException {
        QuickWizardSettingsData data = new QuickWizardSettingsData();
        DNS dns = systemConfigService.getDNS();
        data.setDns(dns);
        
        ArraySystemHost arraySystemHost = networkService.getArraySystemHost();
        //For NonHa, ArraySystemHost should no have anything
        if (!haSupported()) {
            arraySystemHost.setArrayMgmtAddress(null);
            arraySystemHost.setArrayMgmtHostName(null);
        }
        
        data.setArraySystemHost(arraySystemHost);
        if (diskService.isKnownAppliance()) {
            // On an appliance that is not known, arrayIpmiConfig is never set here, and
            // saveSettingsData skips the KVM save for such appliances as well.
            ArrayIpmiConfig arrayIpmiConfig = ipmiService.getArrayIpmiConfig();
            data.setArrayIpmiConfig(arrayIpmiConfig);
        }

        NTP ntp = systemConfigService.getNTP();
        data.setNtp(ntp);
        return data;
    }

    // Saves only the sections whose isSave flag is set, in the order DNS, access, KVM, management,
    // NTP, and sets inProgressMessage before each step. Only the NTP result goes into the returned
    // map, under the key "ntp". With modify false the stored status moves to SETTINGS; with modify
    // true the status is left unchanged. An exception from any save stops the later sections.
    @RemotingInclude
    @Secured({"auth#"})
    public Map<String, HashMap<String, String>> saveSettingsData(QuickWizardSettingsData data, boolean modify) throws ConnectException {
        NTP ntp = data.getNtp();
        DNS dns = data.getDns();
        ArraySystemHost arraySystemHost = data.getArraySystemHost();
        ArrayIpmiConfig arrayIpmiConfig = data.getArrayIpmiConfig();

        Map<String, HashMap<String, String>> resultMap = new HashMap<>();
        if (data.isSaveDNS()) {
            inProgressMessage = "Saving DNS settings...";
            systemConfigService.saveDNS(dns);
        }

        if (data.isSaveAccessSettings()) {
            inProgressMessage = "Saving access settings...";
            // A null password means that password is left unchanged. Each of the two passwords is
            // checked on its own.
            if ((data.getConsolePwd() != null)) {
                LocalUser zebiadminUser = new LocalUser();
                zebiadminUser.setUserName("zebiadmin");
                zebiadminUser.setPassword(data.getConsolePwd());
                localUserService.savePasswordForLocalUser(zebiadminUser);
            }
            if (data.getWebPwd() != null) {
                // The web password always goes to the account named admin of type USER_DB.
                UserAccount webUserAccount = userAccountService.findByNameType("admin", UserAccount.Type.USER_DB);
                webUserAccount.setPassword(data.getWebPwd());
                webUserAccount.setPropertyDirty(true);
                userAccountService.save(webUserAccount);
            }
        }

        if (data.isSaveKVM()) {
            // On appliances that are not known, isSaveKVM has no effect and sets no progress
            // message.
            if (diskService.isKnownAppliance()) {

                inProgressMessage = "Saving BMC settings...";
                ipmiService.saveArrayIpmiConfig(arrayIpmiConfig);
            }
        }

        if (data.isSaveManagementSettings()) {
            inProgressMessage = "Saving management settings...";
            networkService.saveArraySystemHost(arraySystemHost);
        }

        if (data.isSaveNTP()) {
            inProgressMessage = "Saving NTP settings...";
            HashMap<String, String> result = saveNTP(ntp);
            resultMap.put("ntp", result);
        }

        // Cleared after the last section so that a later getInprogressMessage poll returns an
        // empty string.
        inProgressMessage = "";

        if (!modify) {
            updateQuickWizardStatus(QuickWizardStatus.SETTINGS);
        }

        // Trace dump of the NTP result. Any exception here is swallowed, so logging cannot make an
        // otherwise successful save fail.
        try {
            for (Map.Entry<String, HashMap<String, String>> entry : resultMap.entrySet()) {
                String cat = entry.getKey();
                for (Map.Entry<String, String> entryInr : entry.getValue().entrySet()) {
                    logger.trace("resultMap[{}]: key:{} val:{}", cat, entryInr.getKey(), entryInr.getValue());
                }
            }
        } catch (Exception ignore) { }
        
        return resultMap;
    }

    // While the stored wizard enable status is "true", NTP is saved with background sync. A
    // missing property or any other value parses to false.
    private HashMap<String, String> saveNTP(NTP ntp) {
        String enableStatus = commonInfoService.getProperty(QUICK_WIZARD_ENABLE_STATUS);
        boolean doBackgroundSync = Boolean.valueOf(enableStatus).booleanValue();
        return systemConfigService.saveNTP(ntp, doBackgroundSync);
    }

    // Builds the pool list for the storage page. Local pools are first listed in light form and
    // then loaded in full with getPool. On HA, the peer's pools are loaded the same way and marked
    // non-local. The local appliance with chassis allocation counts is attached only when at least
    // one pool exists on either node.
    @RemotingInclude
    @Secured({"auth#"})
    public QuickWizardStorageData getStorageData() {
        QuickWizardStorageData data = new QuickWizardStorageData();

        List<Pool> poolList = new ArrayList<Pool>();
        List<Pool> localPoolList = poolService.getLightPoolList(false);
        for (Pool pool : localPoolList) {
            poolList.add(poolService.getPool(pool));
        }

        if (haSupported()) {
            List<Pool> peerPoolList = serviceManager.getPeerService(IPoolService.class).getLightPoolList(false);
            for (Pool pool : peerPoolList) {
                Pool peerPool = serviceManager.getPeerService(IPoolService.class).getPool(pool);
                peerPool.setLocal(false);
                poolList.add(peerPool);
            }
        }

        // Storage info is filled in once, on the combined local and peer list, after all pools are
        // gathered.
        poolService.populateStorageInfo(poolList);

        data.setPoolList(poolList);

        if (!poolList.isEmpty()) {
            Appliance appliance = diskService.getApplianceDisks(IncludeType.ALL);
            populateChassisDiskAllocationInfo(appliance);
            data.setAppliance(appliance);
        }
        return data;
    }

    // With modify true, every existing pool on this node and, on HA, on the peer is destroyed
    // first. Then the disks are optionally validated and each requested pool is created. With
    // force false, every pool is attempted and the failures are reported together. With force
    // true, the first failure is rethrown at once and later pools are not attempted. The STORAGE
    // status is written only when modify is false and no pool failed.
    @RemotingInclude
    @Secured({"auth#"})
    public void saveStorageData(QuickWizardStorageData data, boolean force, boolean modify) {
        if (modify) {
            List<Pool> localPools = poolService.getLightPoolList(false);
            for (Pool pool : localPools) {
                this.inProgressMessage = ("Deleting pool '" + pool.getPoolName() + "'...");
                this.poolService.destroyPool(pool, true);
            }
            if (haSupported()) {
                List<Pool> peerPools = this.serviceManager.getPeerService(IPoolService.class).getLightPoolList(false);
                for (Pool pool : peerPools) {
                    this.inProgressMessage = ("Deleting pool '" + pool.getPoolName() + "'...");
                    this.serviceManager.getPeerService(IPoolService.class).destroyPool(pool, true);
                }
            }
        }

        if (data.isDiskValidation()) {
            this.diskValidationInProgress = true;
            try {
                this.poolService.validatePoolDisks(data.getPoolList(), force);
            } finally {
                this.diskValidationInProgress = false;
            }
        }

        String errorMessage = "";
        for (Pool pool : data.getPoolList()) {
            this.inProgressMessage = ("Creating pool '" + pool.getPoolName() + "'...");
            try {
                this.poolService.createPool(pool, force, "", "", "");
            } catch (ZebiException ze) {
                if (force) {
                    this.inProgressMessage = "";
                    throw ze;
                }
                // Example: if pools A and B fail with messages "x" and "y", the final exception
                // text is "Error while creating pool(s):\nx\ny".
                errorMessage = errorMessage + "\n" + ze.getMessage();
            }
        }
        this.inProgressMessage = "";
        if (!errorMessage.isEmpty()) {
            throw new ZebiException("Error while creating pool(s):" + errorMessage);
        }
        if (!modify) {
            updateQuickWizardStatus(QuickWizardStatus.STORAGE);
        }
    }

    // Records the STORAGE step without creating or validating any pool.
    @RemotingInclude
    @Secured({"auth#"})
    public void saveStorageDataNew() {
        updateQuickWizardStatus(QuickWizardStatus.STORAGE);
    }

    // Guarded by the method#network#read role rather than auth# like the other wizard calls, and
    // returns the current array network configuration.
    @RemotingInclude
    @Secured({"method#network#read"})
    public QuickWizardNetworkData getNetworkData() throws ConnectException {
        QuickWizardNetworkData data = new QuickWizardNetworkData();
        data.setArrayNetworkConfig(networkService.getArrayNetworkConfig());

        return data;
    }

    // Only a ZebiException from the save is held back. The status (when modify is false) is
    // updated and the message cleared before it is rethrown, so the wizard moves past NETWORK even
    // when the save failed. Other exceptions propagate at once and skip both steps.
    @RemotingInclude
    @Secured({"auth#"})
    public void saveNetworkData(QuickWizardNetworkData data, boolean modify) throws ConnectException {
        this.inProgressMessage = "Saving network configuration...";
        ZebiException exception = null;
        try {
            networkService.saveArrayNetworkConfig(data.getArrayNetworkConfig());
        } catch (ZebiException e) {
            exception = e;
        }

        this.inProgressMessage = "";

        if (!modify) {
            updateQuickWizardStatus(QuickWizardStatus.NETWORK);
        }

        if (exception != null) {
            throw exception;
        }
    }

    // Gathers customer info, the call-home enabled flag, SMTP and proxy settings for the
    // preferences page.
    @RemotingInclude
    @Secured({"auth#"})
    public QuickWizardPreferencesData getPreferencesData() {
        QuickWizardPreferencesData data = new QuickWizardPreferencesData();
        CustomerInfo customerInfo = customerInfoService.readCustomerInfo();
        data.setCustomerInfo(customerInfo);
        boolean intelliCareEnabled = customerInfoService.getIntelliCareEnabled();
        data.setIntelliCareEnabled(intelliCareEnabled);

        SMTPConfig smtpConfig = smtpConfigService.getSMTPConfig();
        // Blanks the password on the returned SMTP object so the page receives no stored password.
        smtpConfig.setPassword("");
        data.setSmtpConfig(smtpConfig);

        ProxyConfig proxyConfig = proxyConfigService.getProxyConfig();
        data.setProxyConfig(proxyConfig);
        return data;
    }

    // Saves customer info, the call-home flag, SMTP and proxy settings in that order, then creates
    // a temporary keystore from a certificate principal built from the customer's details. With
    // modify false, the status becomes PREFERENCES.
    @RemotingInclude
    @Secured({"auth#"})
    public void savePreferencesData(QuickWizardPreferencesData data, boolean modify) {
        CustomerInfo cuInfo = data.getCustomerInfo();
        SMTPConfig smtpConfig = data.getSmtpConfig();
        ProxyConfig proxyConfig = data.getProxyConfig();

        this.inProgressMessage = "Saving customer information...";
        customerInfoService.saveCustomerInfo(cuInfo);
        customerInfoService.saveIntelliCareEnabled(data.isIntelliCareEnabled());

        this.inProgressMessage = "Saving SMTP settings...";
        smtpConfigService.saveSMTPConfigUI(smtpConfig);

        this.inProgressMessage = "Saving proxy settings...";
        proxyConfigService.saveProxyConfig(proxyConfig);

        this.inProgressMessage = "Generating ssl certificate...";
        CertPrincipal cp = new CertPrincipal();
        cp.setOrgUnit(cuInfo.getCustomerName());
        cp.setOrganisation(cuInfo.getCustomerName());
        cp.setLocation(cuInfo.getCustomerCity());
        cp.setState(cuInfo.getCustomerState());
        cp.setCountry(cuInfo.getCustomerCountry());
        // The common name is the array management host name joined to the local node's domain, so
        // "array1" and "example.com" give "array1.example.com".
        String cn = clusterService.getArrayManagementHostName() + "." + haService.getSystemHost(HAService.LOCAL_NODE).getDomainName();
        cp.setCommonName(cn);
        sslService.generateTempKeystore(cp);

        this.inProgressMessage = "";

        if (!modify) {
            updateQuickWizardStatus(QuickWizardStatus.PREFERENCES);
        }
    }

    // Moves resources to the local controller and reboots the peer. It then waits for the peer to
    // answer and to report BOOT_AS_CLUSTER, moves resources to the peer, stores COMPLETING and
    // reboots the local node. The next start of this node finishes the wizard in
    // afterPropertiesSet and completeQuickWizard. Each timeout throws a ZebiException, and no
    // status change is made before that point.
    @RemotingInclude
    @Secured({"auth#"})
    public void finishQuickWizard() throws ConnectException {
        String localControllerName = clusterService.getLocalControllerName();
        String peerControllerName = clusterService.getPeerControllerName();

        this.inProgressMessage = ("Switching resources to " + localControllerName + "...");
        clusterService.switchResourceGroup(false, false);

        this.inProgressMessage = ("Rebooting " + peerControllerName + "...");
        haService.rebootNode(HAService.PEER_NODE, HAService.HA_MODE);

        boolean rebooted = false;
        int i;
        // Up to 15 probes with no pause between them. A probe that throws goes straight to the
        // next one without adding dots, and a return code of 0 ends the wait as rebooted.
        for (i = 0; i < 15; i++) {
            int code;
            try {
                code = haService.testPeerNode(HAService.LOCAL_NODE);
            } catch (Exception e) {
                logger.debug("waiting for reboot {}", Integer.valueOf(i));
                continue;
            }
            if (code == 0) {
                rebooted = true;
                break;
            }
            this.inProgressMessage += "...";
        }
        if (rebooted) {
            this.inProgressMessage = ("Connecting to " + peerControllerName + "...");

            ClusterMode peerMode = null;
            // Up to 60 polls, each after a 5 second sleep, so the peer has about 300 seconds to
            // report BOOT_AS_CLUSTER.
            for (i = 0; i < 60; i++) {
                try {
                    Thread.sleep(5000L);
                } catch (Exception e) {
                    this.logger.trace(e.getMessage());
                }
                try {
                    peerMode = ClusterMode.fromCode(haService.getClusterMode(HAService.PEER_NODE));
                    // A mode other than BOOT_AS_CLUSTER jumps straight to the next poll. Dots are
                    // therefore added to the progress text only when the poll threw.
                    if (peerMode != ClusterMode.BOOT_AS_CLUSTER) {
                        continue;
                    }
                    break;
                } catch (ConnectException rmiException) {
                    logger.trace(rmiException.getMessage());
                } catch (ZebiException unreachableException) {
                    logger.trace(unreachableException.getMessage());
                } catch (Exception e) {
                    logger.trace(e.getMessage(), e);
                }
                inProgressMessage += "...";
            }
            // peerMode holds the last mode read without an exception, or null if every poll
            // failed. Both cases other than BOOT_AS_CLUSTER end in the timeout error.
            if (peerMode != ClusterMode.BOOT_AS_CLUSTER) {
                logger.error("Timeout waiting for {} to boot into HA-mode", peerControllerName);
                throw new ZebiException("Timeout waiting for " + peerControllerName + " to boot into HA-mode.");
            }
            this.inProgressMessage = ("Switching resources to " + peerControllerName + "...");
            clusterService.switchResourceGroup(true, false);
            // Written before the local reboot so that the node comes back up in COMPLETING and
            // finishes the wizard by itself.
            updateQuickWizardStatus(QuickWizardStatus.COMPLETING);

            this.inProgressMessage = ("Rebooting " + localControllerName + "...");
            haService.rebootNode(HAService.LOCAL_NODE, HAService.HA_MODE);
        } else {
            logger.error("Timeout waiting for {} to reboot ", peerControllerName);
            throw new ZebiException("Timeout waiting for " + peerControllerName + " to reboot.");
        }
    }

    // Polled by the client while a save or finish call is running.
    @RemotingInclude
    @Secured({"auth#"})
    public String getInprogressMessage() {
        if (this.diskValidationInProgress) {
            return diskValidationService.getInProgressMessage();
        }
        return this.inProgressMessage;
    }

    // Stores the enum's name, which getQuickWizardStatus parses back with valueOf.
    private void updateQuickWizardStatus(QuickWizardStatus status) {
        commonInfoService.setProperty(QUICK_WIZARD_STATUS, status.toString(), true);
    }

    // The chassis summary counts the appliance's known and unknown disks. Each JBOD gets its own
    // summary from its own disk list only, so JBOD disks are not included in the chassis counts.
    private void populateChassisDiskAllocationInfo(Appliance appliance) {
        List<Disk> diskList = new ArrayList();
        diskList.addAll(appliance.getDiskList());
        diskList.addAll(appliance.getUnknownDiskList());

        appliance.setChassisDiskAllocInfo(getChassisDiskAllocationInfo(diskList));

        for (JBOD jbod : appliance.getJbodList()) {
            diskList = jbod.getDiskList();
            jbod.setChassisDiskAllocInfo(getChassisDiskAllocationInfo(diskList));
        }
    }

    // Counts disks by type and by size key, for all disks and for free disks, and gathers per-pool
    // counts. HDD and NVMe are matched by type; any other type is counted as SSD. A disk with no
    // pool is free; a disk in a pool is added to that pool's entry.
    private ChassisDiskAllocationInfo getChassisDiskAllocationInfo(List<Disk> diskList) {
        Map<String, Integer> totalHDDs = new HashMap();
        Map<String, Integer> totalSSDs = new HashMap();
        Map<String, Integer> totalNVMeSSDs = new HashMap();

        Map<String, Integer> freeHDDs = new HashMap();
        Map<String, Integer> freeSSDs = new HashMap();
        Map<String, Integer> freeNVMeSSDs = new HashMap();

        List<PoolDiskAllocationInfo> poolDiskAllocInfoList = new ArrayList();

        for (Disk disk : diskList) {
            // The size key is the human-readable size with spaces removed, so "1.2 TB" and "1.2TB"
            // share one count.
            String diskSizeWithMetric = disk.getSizeH().replace(" ", "");
            if (disk.getDiskType().equals(Disk.TYPE_HDD)) {
                updateDiskCountMap(totalHDDs, diskSizeWithMetric);

                Pool pool = disk.getPool();
                if (pool == null) {
                    updateDiskCountMap(freeHDDs, diskSizeWithMetric);
                } else {
                    if (pool.getPoolName().equals("ZebiSystem")) {
                        // An HDD in the ZebiSystem pool is still in the total above, but it is
                        // neither free nor listed under a pool. SSD and NVMe disks in that pool
                        // are not skipped.
                        continue;
                    }
                    populatePoolDiskAllocationInfo(poolDiskAllocInfoList, disk);
                }
            } else if (disk.getDiskType().equals(Disk.TYPE_NVMe)) {
                updateDiskCountMap(totalNVMeSSDs, diskSizeWithMetric);
                Pool pool = disk.getPool();
                if (pool == null) {
                    updateDiskCountMap(freeNVMeSSDs, diskSizeWithMetric);
                } else {
                    populatePoolDiskAllocationInfo(poolDiskAllocInfoList, disk);
                }
            } else {
                updateDiskCountMap(totalSSDs, diskSizeWithMetric);
                Pool pool = disk.getPool();
                if (pool == null) {
                    updateDiskCountMap(freeSSDs, diskSizeWithMetric);
                } else {
                    populatePoolDiskAllocationInfo(poolDiskAllocInfoList, disk);
                }

            }
        }
        ChassisDiskAllocationInfo chassisDiskAllocInfo = new ChassisDiskAllocationInfo();
        chassisDiskAllocInfo.setTotalHDDs(totalHDDs);
        chassisDiskAllocInfo.setTotalSSDs(totalSSDs);
        chassisDiskAllocInfo.setFreeHDDs(freeHDDs);
        chassisDiskAllocInfo.setFreeSSDs(freeSSDs);
        chassisDiskAllocInfo.setTotalNVMeSSDs(totalNVMeSSDs);
        chassisDiskAllocInfo.setFreeNVMeSSDs(freeNVMeSSDs);
        chassisDiskAllocInfo.setPoolDiskAllocInfoList(poolDiskAllocInfoList);
        return chassisDiskAllocInfo;
    }

    // Adds one to the count for the size key, starting at 1 when the key is new. Example: an empty
    // map becomes {"4TB"=1}, then {"4TB"=2}.
    private void updateDiskCountMap(Map<String, Integer> diskCountMap, String diskSizeWithMetric) {
        Integer count = diskCountMap.get(diskSizeWithMetric);
        if (count == null) {
            diskCountMap.put(diskSizeWithMetric, new Integer(1));
        } else {
            diskCountMap.put(diskSizeWithMetric, new Integer(++count));
        }
    }

    // Finds the pool's entry with a linear search by name, or appends a new one. The disk's use
    // type picks the data, meta, cache (RW) or spare map. Any other use type leaves the counts
    // unchanged, but the pool's entry is still created.
    private void populatePoolDiskAllocationInfo(List<PoolDiskAllocationInfo> poolDiskAllocInfoList, Disk disk) {
        String poolName = disk.getPool().getPoolName();
        PoolDiskAllocationInfo poolDiskAllocInfo = null;
        for (PoolDiskAllocationInfo p : poolDiskAllocInfoList) {
            if (poolName.equals(p.getPoolName())) {
                poolDiskAllocInfo = p;
                break;
            }
        }
        if (poolDiskAllocInfo == null) {
            poolDiskAllocInfo = new PoolDiskAllocationInfo(poolName);
            poolDiskAllocInfoList.add(poolDiskAllocInfo);
        }
        Map<String, Integer> diskCountMap = null;
        if (disk.getUseType().equals(VDevType.DATA.toString())) {
            diskCountMap = poolDiskAllocInfo.getDataDiskCountMap();
        } else if (disk.getUseType().equals(VDevType.META.toString())) {
            diskCountMap = poolDiskAllocInfo.getMetaDiskCountMap();
        } else if (disk.getUseType().equals(VDevType.RW.toString())) {
            diskCountMap = poolDiskAllocInfo.getCacheDiskCountMap();
        } else if (disk.getUseType().equals(VDevType.SPARE.toString())) {
            diskCountMap = poolDiskAllocInfo.getSpareDiskCountMap();
        }

        if (diskCountMap != null) {
            String diskSizeWithMetric = disk.getSizeH().replace(" ", "");
            updateDiskCountMap(diskCountMap, diskSizeWithMetric);
        }
    }

    // Previews allocation for pools that have not been created yet. It loads every local disk,
    // including those in each JBOD. For each disk, the first pool whose config lists the disk's
    // alias in its data, meta, rw or spare vdev sets the disk's use type and pool. It then builds
    // the chassis and JBOD summaries. Disks that match no pool keep the state they were loaded
    // with.
    @RemotingInclude
    @Secured({"auth#"})
    public Appliance getApplianceWithChassisDiskAllocationInfo(List<Pool> poolList) {
        Appliance appliance = diskService.getApplianceDisks(IncludeType.ALL);
        List<Disk> diskList = new ArrayList();
        diskList.addAll(appliance.getDiskList());
        diskList.addAll(appliance.getUnknownDiskList());
        for (JBOD jbod : appliance.getJbodList()) {
            diskList.addAll(jbod.getDiskList());
        }
        for (Disk disk : diskList) {
            for (Pool pool : poolList) {
                PoolConfig config = pool.getPoolConfig();
                // The || chain stops at the first vdev that matches, so a disk listed in several
                // vdevs takes the type from the first one in the order data, meta, rw, spare.
                if ((setDiskUseType(disk, config.getData())) || (setDiskUseType(disk, config.getMeta()))
                        || (setDiskUseType(disk, config.getRw())) || (setDiskUseType(disk, config.getSpare()))) {
                    disk.setPool(pool);
                    break;
                }
            }
        }
        populateChassisDiskAllocationInfo(appliance);
        return appliance;
    }

    // A null vdev, such as a pool with no spare set, gives false. On a match, the disk's use type
    // is set to the vdev's type as a side effect before true is returned.
    private boolean setDiskUseType(Disk disk, VDevice vdev) {
        if (vdev != null) {
            for (Disk vDisk : vdev.getDiskList()) {
                if (disk.getAlias().equals(vDisk.getAlias())) {
                    disk.setUseType(vdev.getDevType().toString());
                    return true;
                }
            }
        }
        return false;
    }

    // Saves the given config only for the test email to the admin address. The previous config is
    // saved back on both the success and the failure path, and any failure is rethrown to the
    // caller.
    @RemotingInclude
    @Secured({"auth#"})
    public String testSMTPConfig(SMTPConfig esc) {
        SMTPConfig prevConfig = smtpConfigService.getSMTPConfig();
        try {
            smtpConfigService.saveSMTPConfig(esc);
            smtpConfigService.sendTestEmail(esc.getSystemAdminAddress());
        } catch (Exception ex) {
            smtpConfigService.saveSMTPConfig(prevConfig);
            throw ex;
        }

        smtpConfigService.saveSMTPConfig(prevConfig);
        return "Test Email sent successfully.";
    }

    // Throws when ahdUploader reports that the auto-support server cannot be reached; otherwise
    // returns a success text.
    @RemotingInclude
    @Secured({"auth#"})
    public String testIntellicare() {
        if(!ahdUploader.isAutoSupportServerReachable()) {
            throw new ZebiException("Intellicare server is not reachable.");
        }
        return "Successfully connected to Intellicare.";
    }

    // Sends the test email with whatever SMTP config is currently stored, to DiskService.CS_EMAIL.
    @RemotingInclude
    @Secured({"auth#"})
    public String testCallhome() {
        this.csEmail = DiskService.CS_EMAIL;
        smtpConfigService.sendTestEmail(this.csEmail);
        return "Successfully sent email to callhome.";
    }

    // Requires the method#admin#create role. The accepted flag is stored before the event is sent,
    // so a failure while sending the event still leaves TOS recorded as accepted.
    @RemotingInclude
    @Secured({"method#admin#create"})
    public void acceptTOS() {
        commonInfoService.setProperty("tos_accepted", Boolean.toString(true), true);
        logger.info("Terms of Service has been accepted.");

        // Each acceptance gets a new random UUID as its job id.
        EventGeneralData eventGeneralData = new EventGeneralData(
                UUID.randomUUID().toString(), "IntelliFlash", "quick-wizard-config-service", null);
        IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF();
        IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.TOS_ACCEPTED;
        eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, intelliFlashEventDataIF);
    }

    // Picks the OEM or the default TOS resource from the classpath and returns its bytes decoded
    // as UTF-8. An IOException is wrapped in a ZebiException.
    @RemotingInclude
    @Secured({"auth#"})
    public String getTOS() {
        Resource resource = null ;
        if (systemInfoService.isUnisOEM()) {
            resource = new ClassPathResource("/main-config/tos-unis");
        } else  {
            resource = new ClassPathResource("/main-config/tos");
        }
        
        try {
            byte[] tosByteArr = Files.readAllBytes(Paths.get(resource.getURI()));
            return new String(tosByteArr, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ZebiException("Unable to read Terms of Service.", e);
        }
    }

    // Like testSMTPConfig, but it first saves the given customer info. Only the SMTP config is
    // restored afterwards, so the customer info stays saved whether or not the test succeeds.
    @RemotingInclude
    @Secured({"auth#"})
    public String icwTestSMTPConfig(SMTPConfig esc, CustomerInfo cuInfo) {
        SMTPConfig prevConfig = smtpConfigService.getSMTPConfig();
        try {
            customerInfoService.saveCustomerInfo(cuInfo);

            smtpConfigService.saveSMTPConfig(esc);
            smtpConfigService.sendTestEmail(esc.getSystemAdminAddress());
        } catch (Exception ex) {
            smtpConfigService.saveSMTPConfig(prevConfig);
            throw ex;
        }

        smtpConfigService.saveSMTPConfig(prevConfig);
        return "Test Email sent successfully.";
    }

    // Routes each acknowledgement by host name. A null host name is acknowledged on both nodes,
    // the local host name on this node only, and any other name on the peer only. Each message has
    // its own try, so one failure is logged and the rest are still processed.
    @RemotingInclude
    public void ackPostLoginMessages(PostLoginMessage[] plmarr) {
        String hostName = clusterService.getLocalHostName();

        for (PostLoginMessage plm : plmarr) {
            try {
                // getPostLoginMessages sets the host name to null for messages found on both
                // nodes, so this branch clears both copies.
                if (plm.getHostName() == null) {
                    notificationService.ackPostLoginMessages(plm);
                    serviceManager.getPeerService(INotificationService.class).ackPostLoginMessages(plm);
                } else if (hostName.equals(plm.getHostName())) {
                    notificationService.ackPostLoginMessages(plm);
                } else {
                    serviceManager.getPeerService(INotificationService.class).ackPostLoginMessages(plm);
                }
            } catch (Exception e) {
                logger.error("Unable to ack post login messages for peer node.", e);
            }
        }
    }

    // Merges local and peer messages by file name. A file present on both nodes keeps the local
    // object, with its host name set to null. If the peer cannot be reached, only local messages
    // are returned. The result is sorted by ascending timestamp.
    @RemotingInclude
    public List<PostLoginMessage> getPostLoginMessages() {
        List<PostLoginMessage> peerplmList = new ArrayList();

        List<PostLoginMessage> localplmList = notificationService.getPostLoginMessages();

        if (haSupported()) {
            try {
                peerplmList = serviceManager.getPeerService(INotificationService.class).getPostLoginMessages();
            } catch (Exception e) {
                logger.error("Unable to get post login messages from peer node.", e);
            }
        }
        Map<String, PostLoginMessage> plmMap = new HashMap();

        for (PostLoginMessage localplm : localplmList) {
            plmMap.put(localplm.getFileName(), localplm);
        }

        // Example: local files {a, b} and peer files {b, c} give a, b (host name null) and c.
        for (PostLoginMessage peerplm : peerplmList) {
            if (plmMap.containsKey(peerplm.getFileName())) {
                PostLoginMessage plm = plmMap.get(peerplm.getFileName());
                plm.setHostName(null);
            } else {
                plmMap.put(peerplm.getFileName(), peerplm);
            }

        }

        List<PostLoginMessage> finalList = new ArrayList(plmMap.values());
        Collections.sort(finalList, new Comparator<PostLoginMessage>() {
            @Override
            public int compare(PostLoginMessage o1, PostLoginMessage o2) {
                return o1.getTimeStamp().compareTo(o2.getTimeStamp());
            }
        });
        return finalList;
    }

    // Raises the SMTP-not-configured event with a fresh job id. Any failure is only logged, so the
    // heartbeat check continues.
    private void sendSMTPDisabledNotification() {
        try {
            IntelliFlashEventTypeIF eventTypeIF = IntelliFlashEventTypeIF.SMTP_DISABLED;

            StringBuilder message = new StringBuilder();
            message.append("SMTP is not configured.");
            message.append("\nConfiguring SMTP is required in order to receive email notifications.");
            message.append("\nThrough IntelliFlash UI, please navigate to Settings -> Network ->  SMTP to configure SMTP settings.");

            String jobId = UUID.randomUUID().toString();
            EventGeneralData eventGeneralData = new EventGeneralData(
                    jobId, "smtp", "quick-wizard-config-service", Collections.emptyMap());
            // Marked UPDATE_ON_DUPLICATE because this event is raised again on every heartbeat run
            // while SMTP stays disabled.
            eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);

            IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF();
            intelliFlashEventDataIF.setMessage(message.toString());
            eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, eventTypeIF, eventGeneralData, intelliFlashEventDataIF);

        } catch (Exception e) {
            logger.error("Could not send SMTP disabled notification.", e);
        }
    }

    // Raises the call-home-disabled event in the same way as the SMTP one, and also only logs
    // failures.
    private void sendCallHomeDisabledNotification() {
        try {
            IntelliFlashEventTypeIF eventTypeIF = IntelliFlashEventTypeIF.CALLHOME_DISABLED;

            StringBuilder message = new StringBuilder();
            message.append("The CallHome feature automatically sends emails notifications");
            message.append("\nthat contain critical system alerts to the Technical Support team.");
            message.append("\nThese email notifications enable the Technical Support team");
            message.append("\nto provide proactive support on the issue.");
            message.append("\nTo enable CallHome, through IntelliFlash UI,");
            message.append("\nPlease navigate to Settings -> Administration -> Customer Support -> Support tab and turn on CallHome.");

            String jobId = UUID.randomUUID().toString();
            EventGeneralData eventGeneralData = new EventGeneralData(
                    jobId, "callhome", "quick-wizard-config-service", Collections.emptyMap());
            eventGeneralData.setActionOnDuplicateRecord(ActionOnDuplicateRecord.UPDATE_ON_DUPLICATE);

            IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF();
            intelliFlashEventDataIF.setMessage(message.toString());
            eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, eventTypeIF, eventGeneralData, intelliFlashEventDataIF);

        } catch (Exception e) {
            logger.error("Could not send CallHome disabled notification.", e);
        }
    }

    // Has no remoting annotation and first grants the system role. On HA, controller B skips the
    // check while it can reach controller A, so a single controller does the work. A null config
    // stops the check, and disabled SMTP raises the SMTP event. With SMTP enabled and the
    // call-home setting marked changed, it sends either the call-home-disabled event or a
    // heartbeat email. The changed flag is reset after each run where SMTP is enabled, and any
    // exception is logged.
    public void monitorCallhomeHeartBeat() {
        try {
            authService.grantSystemRole();

            // on HA, check from controllerB, if controllerA is reachable
            if (haSupported() && !isControllerA()) {
                String peerNodeName = haService.getPeerNodeName(true);
                if (clusterService.isNodeReachable(peerNodeName)) {
                    logger.debug("CallHome HeartBeat check will be done by controller '{}'", peerNodeName);
                    return;
                } else {
                    logger.debug("controller '{}' is not reachable. CallHome HeartBeat check will be done by this controller", peerNodeName);
                }
            }

            SMTPConfig smtpConfig = smtpConfigService.getSMTPConfig();
            if (null == smtpConfig) {
                logger.error("Got an invalid (null) SMTPConfig object.");
                return;
            }

            if (!smtpConfig.isEnabled()) {
                sendSMTPDisabledNotification();
            } else {
                logger.trace("Call home changed:{}", Boolean.valueOf(customerInfoService.isCallHomeChanged()));
                if (customerInfoService.isCallHomeChanged()) {
                    // When the SMTP config's email check tested here returns false, the
                    // call-home-disabled event is raised instead of the heartbeat email.
                    if(!(smtpConfig.isEmailSelsario())) {
                        sendCallHomeDisabledNotification();
                    } else if (customerInfoService.isCallHomeChanged()) {
                        smtpConfigService.sendCallHomeHeartBeatEmail("CallHome Is Enabled");
                    }
                }
                // Reset whether or not anything was sent, so the next run acts again only after
                // another call-home change.
                customerInfoService.resetCallHomeChanged();
            }
        } catch (Exception e) {
            logger.error("Got an error monitoring callhome heart beat.", e);
        }
    }

    // Remote entry point that runs the same heartbeat check on demand under the auth# role.
    @RemotingInclude
    @Secured(value={"auth#"})
    public void testMonitorCallhomeHeartBeat() {
        monitorCallhomeHeartBeat();
    }
}
