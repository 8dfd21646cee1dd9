/*
 * Runs maintenance steps for an embedded upgrade: it switches or records auto-support state
 * through the configAS.sh script, upgrades a ZFS pool to the version the loaded ZFS library
 * reports, refreshes CCR via iscsimgmt.pl, and answers whether HA is ready. Shell work goes
 * through the injected CommandExecutor. For executeCBCommandString calls the exit code is read
 * afterwards with getExitStatus, so that read must directly follow the call it belongs to. A pool
 * upgrade clears the pool's HA cache first, then publishes a POOL_UPGRADED notification. The
 * protected getters hand the injected services and DAOs to subclasses.
 */
package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.dao.ClusterDao;
import com.selsario.skywalk.ha.dao.ResourceDao;
import com.selsario.skywalk.ha.dto.ClusterMode;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.network.dao.NetworkCommandExecutorBridge;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventDataIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.ssl.service.SslService;
import com.selsario.skywalk.system.dao.SystemPropertyDao;
import com.selsario.skywalk.system.service.CommonInfoService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmbeddedUpgradeService extends BaseService {

    @Logging
    private Logger logger;
    @Autowired
    private CommandExecutor commandExecutor;
    @Autowired
    private ResourceDao resourceDao;
    @Autowired
    private ClusterDao clusterDao;
    @Autowired
    private NetworkCommandExecutorBridge networkCommandExecutorBridge;
    @Autowired
    private SystemPropertyDao systemPropertyDao;
    @Autowired
    private CommonInfoService commonInfoService;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private EventCreatorIF eventCreatorIF;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private IscsiService iscsiService;
    @Autowired
    private SslService sslService;
	@Autowired
	private SubProjectService subProjectService;
    @Autowired
    private HAService haService;

    /**
     * Key of the system property that stores the outcome of the first displayAS check as "true" or
     * "false".
     */
    private final String INTELLICARE_ENABLE_STATUS = "INTELLICARE_ENABLE_STATUS";

    /**
     * This runs configAS script with 'enableAS' argument. This enables intellicare. If it fails, it just logs an error
     * message.
     */
    public void enableAutoSupport() {
        String scriptName = "configAS.sh";
        String arguments = "enableAS";
        commandExecutor.executeCBCommandString(arguments, scriptName);
        // The exit status is read separately from the command call. Status 8 is logged as success,
        // 0 is left silent, and any other value is logged as an error naming the script and its
        // argument.
        int exitStatus = commandExecutor.getExitStatus();
        if (exitStatus == 8) {
            logger.info("Auto support enabled successfully.");
        } else if (exitStatus != 0) {
            logger.error("Failed to enable auto support. '" + scriptName + " " + arguments + "' exited with status '"
                    + exitStatus + "'.");
        }
    }

    /**
     * Detects and upgrade zfs pool version.
     */
    public void upgradePool(String poolName) {
        LibZFS libzfs = new LibZFS();
        ZFSPool zfsPool = null;
        try {
            zfsPool = libzfs.getPool(poolName);

            // Compares the pool's on-disk version property with the SPA version the library
            // reports. For example, 28 against 5000 sets poolUgradeNeeded, while equal values skip
            // all the work below.
            long currentVersion = zfsPool.getLongProperty(zpool_prop_t.ZPOOL_PROP_VERSION);
            long newPoolVersion = zfsPool.getSpaVersion();
            boolean poolUgradeNeeded = currentVersion < newPoolVersion;
            if (poolUgradeNeeded) {
                // the HA cache is kept for the ZebiSystem and ZebiVarPool pools
                if (!poolName.equals("ZebiSystem") && !poolName.equals("ZebiVarPool")) {
                    // removing ha cache file for this pool
                    String command = "rmHAPoolCache " + poolName;
                    int exitStatus = this.commandExecutor.executeCBCommand(command, "ha.sh");

                    // A failed cache removal is only logged, and the upgrade below still runs.
                    if (exitStatus == 0) {
                        logger.debug("HA cached pool config is removed successfully for pool: {}.", poolName);
                    } else {
                        logger.error(
                                "Failed to remove HA cached pool config for pool: " + poolName + ". Exited with status '"
                                        + exitStatus + "'.");
                    }
                }
                zfsPool.upgrade();
                logger.info("Pool '{}' has been upgraded.", poolName);

                // The event is sent in its own try, so a notification failure cannot reach the
                // outer handler and log the upgrade as failed.
                try {
                    sendPoolEvent(zfsPool, PoolEventTypeIF.POOL_UPGRADED);
                } catch (Exception e) {
                    logger.error("Error in sending Pool upgrade event for pool: " + poolName);
                }
            }
        } catch (Exception e) {
            // On any failure the message reports the target SPA version when the pool handle was
            // obtained, or 'unknown' when getPool itself threw.
            String errMsg = "Unable to upgrade pool '" + poolName + "' to version '"
                    + (zfsPool != null ? String.valueOf(zfsPool.getSpaVersion()) : "unknown") + "'.";
            logger.error(errMsg, e);
        } finally {
            // Native handles are released on every path. The pool handle is null here when getPool
            // failed.
            if (zfsPool != null) {
                zfsPool.dispose();
            }
            libzfs.dispose();
        }
    }

    /**
     * Builds a pool notification keyed by the pool name, with a random UUID as event id and the
     * text 'Embedded Upgrade', and fills the <version> and <pool_name> placeholders of the event
     * description. Any exception is logged at debug level and not rethrown.
     */
    private void sendPoolEvent(ZFSPool zfsPool, PoolEventTypeIF poolEventType) {
        try {
            String poolName = zfsPool.getName();

            PoolEventDataIF poolEventDataIF = new PoolEventDataIF(poolName);

            Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
            eventDescriptionParameters.put("<version>", String.valueOf(zfsPool.getSpaVersion()));
            eventDescriptionParameters.put("<pool_name>", poolName);

            EventGeneralData eventGeneralData =
                    new EventGeneralData(UUID.randomUUID().toString(), poolName, "Embedded Upgrade",
                            eventDescriptionParameters);
            eventCreatorIF.createAndSendEvent(PoolEventIF.class, poolEventType, eventGeneralData, poolEventDataIF);
        } catch (Exception e) {
            logger.debug("Unable to send notification for " + poolEventType.name());
        }
    }

    /**
     * From here on, the accessors expose the injected collaborators to subclasses.
     */
    protected ResourceDao getResourceDao() {
        return resourceDao;
    }

    /**
     * Runs UPDATE_CCR through iscsimgmt.pl. A nonzero exit status is logged together with the
     * script's output and is otherwise ignored, so callers get no failure signal.
     */
    protected void updateCCR() {
        String result = commandExecutor.executeCBCommandString("UPDATE_CCR", "iscsimgmt.pl");
        int code = commandExecutor.getExitStatus();
        if (code != 0) {
            logger.error("updateCCR failed: return code=" + code + ", response=" + result);
        }
    }

    /**
     * Acts only while the property is unset or empty, so once a value has been stored it does
     * nothing. Exit code 1 from displayAS stores true and then runs disableAS; any other code
     * stores false and leaves auto support as it is.
     */
    protected void addIntellicareEnableStatus() {
        String status = systemPropertyDao.getSystemProperty(INTELLICARE_ENABLE_STATUS);
        if (StringUtil.isEmpty(status)) {
            int returnVal = this.commandExecutor.executeCBCommand("displayAS", "configAS.sh");
            if (returnVal == 1) {
                systemPropertyDao.setSystemProperty(INTELLICARE_ENABLE_STATUS, String.valueOf(true));
                this.commandExecutor.executeCBCommand("disableAS", "configAS.sh");
            } else {
                systemPropertyDao.setSystemProperty(INTELLICARE_ENABLE_STATUS, String.valueOf(false));
            }
            logger.info("Added " + INTELLICARE_ENABLE_STATUS + " flag to the table 'skywalk_system_info'.");
        }
    }

    /**
     * Returns false only when HA is supported and the cluster mode is not BOOT_AS_CLUSTER. When HA
     * is not supported the result is always true.
     */
    protected boolean isHAReady() {
        if (haSupported() && clusterDao.getClusterMode() != ClusterMode.BOOT_AS_CLUSTER)
            return false;
        else
            return true;
    }

    protected NetworkCommandExecutorBridge getNetworkCommandExecutorBridge() {
        return this.networkCommandExecutorBridge;
    }

    protected CommonInfoService getCommonInfoService() {
        return this.commonInfoService;
    }

    protected NetworkService getNetworkService() {
        return this.networkService;
    }

    protected ClusterService getClusterService() {
        return this.clusterService;
    }

    protected IscsiService getIscsiService() {
        return this.iscsiService;
    }

    protected SslService getSslService() {
        return this.sslService;
    }

	protected SubProjectService getSubProjectService(){ return this.subProjectService; }
    protected HAService getHAService() {
        return this.haService;
    }
}
