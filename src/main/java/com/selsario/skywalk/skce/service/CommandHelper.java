/*
 * Runs named maintenance commands, passed as a string array, against the injected services. Each
 * call holds the system role while it works and gives it up in a finally block. Most commands run
 * on the caller's thread. Pool add and remove notices go instead to a cached pool of daemon
 * threads, which later refresh the Windows server cache. The executor exists only after
 * initAsyncWorker runs and is stopped at shutdown. Callers get "0" for an accepted command and "1"
 * for an unknown name, while the copy, encryption and test tools return their own text.
 */
package com.selsario.skywalk.skce.service;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.extServers.vmware.VMWareAccessService;
import com.selsario.skywalk.extServers.windows.service.WindowsAccessService;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.network.smtp.service.SMTPConfigService;
import com.selsario.skywalk.notificationSystem.events.common.config.NotificationThresholdConfigurationServiceHelper;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.replication.portconfig.service.ReplicationPortConfigService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.EncryptionService;
import com.selsario.skywalk.syncreplication.service.SyncrepGroupManagerService;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("commandHelper")
public class CommandHelper {
    protected final Logger logger = LoggerFactory.getLogger(CommandHelper.class);

    @Autowired
    PoolResourceService poolResourceService;
    @Autowired
    PoolService poolService;
    @Autowired
    private VMWareAccessService vmwareAccessService;
    @Autowired
    private WindowsAccessService windowsAccessService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private SMTPConfigService smtpConfigService;
    @Autowired
    private AuthenticationService authService;
    @Autowired
    private ReplicationPortConfigService replicationPortConfigService;
    @Autowired
    private CCRService ccrService;
    @Autowired
    private EncryptionService encService;

    @Autowired
    private HAService haService;
    @Autowired
    private NotificationThresholdConfigurationServiceHelper notificationThresholdConfigurationServiceHelper;
    @Autowired
    private SyncrepGroupManagerService syncrepGroupManagerService;

    // use this executor to perform pool events and refresh related caches
    protected ExecutorService poolExecutor;

    /**
     * Until this runs, poolExecutor is null, so a notifyPoolAdded or notifyPoolRemoved command
     * arriving earlier would fail. A cached pool starts a thread for each concurrent task and
     * reuses idle ones. Daemon threads do not keep the JVM alive.
     */
    @PostInitialize
    public void initAsyncWorker() {
        SelsarioThreadFactory ttf = new SelsarioThreadFactory("CH");
        ttf.setDaemon(true);
        poolExecutor = Executors.newCachedThreadPool(ttf);
    }

    /**
     * shutdownNow interrupts workers that are still running, so a pool notification in progress at
     * shutdown may stop part way.
     */
    @PreDestroy
    public void shutDownDestroyer() {
        poolExecutor.shutdownNow();
    }

    /**
     * parameters[0] selects the command and later elements are its arguments, so an empty array
     * throws. Exceptions from the called services propagate to the caller, except where a branch
     * or helper catches them.
     */
    public String handleCommand(String[] parameters) {
        String result = "0";
        try {
            // The role is granted before anything else and removed in the finally block, even when
            // a service throws or an index is out of range.
            authService.grantSystemRole();
            String command = parameters[0];
            if (command.equals("releasePoolResource")) {
                String poolName = parameters[1];
                PoolResource poolResource = poolResourceService.getPoolResource(poolName);
                logger.info("release pool resource of {} start", poolName);
                // Runs synchronously, so the caller waits for the whole release, and a pool name
                // with no resource makes the service's result drive what happens here.
                poolResource.releasePoolResources();
                logger.info("release pool resource of {} done", poolName);
            } else if (command.equals("notifyPoolAdded")) {
                String poolName = parameters[1];
                logger.info("notify pool {} added", poolName);
                // Returns "0" at once, before the pool service has been told; a failure inside the
                // worker is never reported back through this result.
                poolExecutor.execute(
                        new AsyncCommandWorker(command, poolName));
            } else if (command.equals("notifyPoolRemoved")) {
                String poolName = parameters[1];
                logger.info("notify pool {} removed", poolName);
                poolExecutor.execute(
                        new AsyncCommandWorker(command, poolName));
            } else if (command.equals("updateVMWareServerCache")) {
                refreshVMCache();
            } else if (command.equals("updateWindowsServerCache")) {
                refreshWindowsCache();
            } else if (command.equals("updateHostCache")) {
                resetHostCache();
            } else if (command.equals("updateEmailServerConfig")) {
                smtpConfigService.reInitEmailSender();
            } else if (command.equals("updateReplicationSrcPortConfig")) {
                replicationPortConfigService.reconfigureSourceReplicatonPorts();
            } else if (command.equals("updateReplicationTargetPortConfig")) {
                replicationPortConfigService.reconfigureTargetReplicatonPorts();
            } else if (command.equals("updateReplicationSourceProjectList")) {
                // accepted, nothing to do
            } else if (command.equals("updateReplicationSourceLicenseInfo")) {
                // accepted, nothing to do
            } else if (command.equals("copytool")) {
                // Import needs exactly four elements, e.g. ["copytool","import",a,b] calls
                // importTables(a,b) and returns its int as text, so 0 becomes "0". Any other shape
                // logs an error and still returns "0".
                if (parameters.length == 4 && parameters[1].equals("import")) {
                    int ret = ccrService.importTables(parameters[2], parameters[3]);
                    result = String.valueOf(ret);
                    // Whenever the first import argument contains "useraccount", the
                    // authentication cache is cleared after the import.
                    if (parameters[2].indexOf("useraccount") > -1)
                        authService.clearAuthenticationCache();
                } else if (parameters.length == 3 && parameters[1].equals("export")) {
                    String exportResult = ccrService.exportTables(parameters[2]);
                    // For example, an export result of "ok" comes back as "Result:ok".
                    result = "Result:" + exportResult;
                } else
                    logger.error("invalid command: " + Arrays.toString(parameters));
            } else if (command.equals("enctool")) {
                // Exactly three elements are required; any other count logs an error and returns
                // "0" rather than "1".
                if (parameters.length == 3)
                    result = encService.executeCommand(parameters[1], parameters[2]);
                else
                    logger.error("invalid command: " + Arrays.toString(parameters));
            } else if (command.equals("updateSpaceUsageThresholdMap")) {
                refreshSpaceUsageThresholdMap();
            } else if (command.equals("executeTests")) {
                try {
                    logger.trace("Getting test runner...");
                    // The bean and its ExecuteTests(String) method are found by name at run time.
                    // With only the command given, the argument is "all". Any failure, including a
                    // missing bean, is caught and its message returned as the result.
                    Object testRunner = SpringApplicationContext.getBean("TestRunner");
                    logger.trace("Invoking tests...");
                    String testResults = (String)(testRunner.getClass().getMethod("ExecuteTests", String.class).invoke(testRunner, parameters.length < 2 ? "all" : parameters[1]));
                    logger.trace("Test results: " + System.lineSeparator() + "{}", testResults);
                    result = testResults;
                    logger.trace("Done testing!");
                } catch (Exception e) {
                    String msg = "CommandHelper error executing tests: " + e;
                    logger.error(msg);
                    result = msg;
                }
            }else if(command.equals("syncrepHeartbeatDown")) {
                logger.debug("Processing Sync replication heartbeat down.");
                // These syncrep commands need an argument at index 1, otherwise the index error
                // propagates.
                syncrepGroupManagerService.processSyncrepHeartbeatDown(parameters[1]);
            }else if(command.equals("syncrepHeartbeatUp")) {
                logger.debug("Processing Sync replication heartbeat up.");
                syncrepGroupManagerService.processSyncrepHeartbeatUp(parameters[1]);
            }else if(command.equals("syncrepIOFailed")) {
                logger.debug("Processing Sync replication I/O failed.");
                syncrepGroupManagerService.processSyncrepIOFailed(parameters[1]);
            }else if (command.equals("test")) {
                logger.info("Test command executed successfully.");
            } else if(command.equals("notifyPeerNodeDown")) {
                logger.info("Processing peer controller down.");
                syncrepGroupManagerService.processPeerNodeDown();
            } else {
                // Only names matching no branch return "1"; bad argument shapes in known commands
                // do not.
                result = "1";
                logger.error("unknown command: " + Arrays.toString(parameters));
            }
            return result;
        } finally {
            authService.removeSystemRole();
        }
    }

    /**
     * Runs on an executor thread, possibly after handleCommand has already removed the role in its
     * finally block, so it grants and removes the system role around its own work. Command names
     * other than the two pool notices do nothing.
     */
    private class AsyncCommandWorker implements Runnable {
        String command;
        String pool;

        AsyncCommandWorker(String command, String pool) {
            this.command = command;
            this.pool = pool;
        }

        @Override
        public void run() {

            try {
                authService.grantSystemRole();

                if (command.equals("notifyPoolAdded")) {
                    logger.trace("before notifying pool {} added", pool);
                    // Added pools are reported with the POOL_IMPORTED event name and removed pools
                    // with POOL_EXPORTED; the Windows cache refresh follows only after the notice
                    // call returns normally.
                    poolService.notifyPoolAdded(pool, PoolEventTypeIF.POOL_IMPORTED.name());
                    logger.trace("after notifying pool {} added", pool);
                    refreshWindowsCache();

                } else if (command.equals("notifyPoolRemoved")) {
                    logger.trace("before notifying pool {} removed", pool);
                    poolService.notifyPoolRemoved(pool, PoolEventTypeIF.POOL_EXPORTED.name());
                    logger.trace("after notifying pool {} removed", pool);
                    refreshWindowsCache();
                }
            } finally {
                authService.removeSystemRole();
            }
        }
    }

    /**
     * Any failure is logged, and the command still returns "0".
     */
    private void refreshVMCache() {
        try {
            vmwareAccessService.refreshVMListFromVMWareServers();
        } catch (Exception ex) {
            logger.error("failed to refresh VMWare server cache", ex);
        }
    }

    private void refreshWindowsCache() {
        try {
            windowsAccessService.refreshWindowsServers();
        } catch (Exception ex) {
            // Only the message is logged, with no stack trace, and the exception is not rethrown,
            // so a worker still returns normally.
            logger.error(ex.getMessage());
        }
    }

    private void resetHostCache() {
        // The local node's cache is always reset; the peer node's is reset only when HA is
        // supported.
        haService.resetSystemHostCache(HAService.LOCAL_NODE);
        if (haService.haSupported()) {
            haService.resetSystemHostCache(HAService.PEER_NODE);
        }
    }

    /**
     * Failures are logged and not rethrown.
     */
    private void refreshSpaceUsageThresholdMap() {
        try {
            notificationThresholdConfigurationServiceHelper.refreshSpaceUsageThresholdMap();
        } catch (Exception ex) {
            logger.error("failed to refresh space usage threshold map", ex);
        }
    }
}
