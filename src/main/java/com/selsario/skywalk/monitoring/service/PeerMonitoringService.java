/*
 * Polls the peer controller on a background thread every 30 seconds and sends a notification event
 * when the peer's Web UI service goes down and again when it comes back. It also turns maintenance
 * mode off once it has been on longer than the configured limit. initService starts the single
 * worker, and stopService sets the volatile stop flag and interrupts it. Down times are kept in
 * systemEventTimeDao, which is what makes each outage raise its event once. The worker reads those
 * times back into its flags at the start of every pass. The worker also refreshes
 * cachedPeerNodeReachable, which other callers read through isPeerNodeReachableRecently.
 */
package com.selsario.skywalk.monitoring.service;

import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.network.service.SystemConfigService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.peer.PeerEventDataIF;
import com.selsario.skywalk.notificationSystem.events.peer.PeerEventIF;
import com.selsario.skywalk.notificationSystem.events.peer.PeerEventTypeIF;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.service.activeDirectory.service.ADService;
import com.selsario.skywalk.system.dao.SystemEventTimeDao;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.skywalk.zebiupgrade.service.HAUpgrade;
import com.selsario.skywalk.zebiupgrade.service.UpgradeStatus;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PeerMonitoringService extends BaseService {

    @Autowired
    private HAUpgrade haUpgrade;
    @Autowired
    private SystemEventTimeDao systemEventTimeDao;
    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private HAService haService;
    @Autowired
    private DashboardService dashboardService;
    @Autowired
    private ADService adService;
    @Autowired
    private EventCreatorIF eventCreatorIF;
    @Autowired
    private PoolResourceService poolResourceService;
    @Autowired
    private SystemConfigService systemService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private SystemInfoService systemInfoService;
    /**
     * Given in minutes and converted to milliseconds before comparison; for example, 120 becomes
     * 7,200,000 ms.
     */
    @Value( "${max.maintenance.mode.enabled.time.in.minutes}" )
    public int maxMaintenanceModeEnabledTimeInMins;

    /**
     * Volatile so the worker thread sees the write made by stopService on another thread.
     */
    private volatile boolean stop = false;
    public static final String ID = "peer-monitor";

    private UpgradeStatus upgradeStatus;
    private Thread currentWorkerThread = null;
    private String arrayOSName = "";
    /*
     * This can be used where caching of peer board reachability is acceptable
     */
    private volatile boolean cachedPeerNodeReachable = true;

    @PostInitialize
    public void initService() {
        // Cached once here for log and event messages; the event description parameters instead
        // call getArrayOSName afresh on each pass.
        arrayOSName = systemInfoService.getArrayOSName();
        currentWorkerThread = new Thread( new PeerMonitoringWorker() );
        currentWorkerThread.start();
    }

    @PreDestroy
    public void stopService() {
        stop = true;
        // The stop flag is set before the interrupt, so a worker woken from a sleep or retry wait
        // finds stop already true and leaves its loop.
        currentWorkerThread.interrupt();
    }

    /**
     * Returns the result of the worker's most recent probe without contacting the peer; it stays
     * true until the first probe fails.
     */
    public boolean isPeerNodeReachableRecently() {
        return cachedPeerNodeReachable;
    }

    /**
     * On a failed first probe, retries up to three more times 2 seconds apart. idx runs 0, 1, 2
     * and the third check of idx++ < 2 fails, so there are at most four probes over about 6
     * seconds. An interrupt stops the retries early, and the last result is still cached.
     */
    private boolean isPeerNodeReachable() {
        boolean nodeUp = haUpgrade.isPeerNodeReachable();
        if ( !nodeUp ) {
            int idx = 0;
            do {
                try {
                    Thread.sleep( 2000 );
                } catch ( InterruptedException e ) {
                    break;
                }
                nodeUp = haUpgrade.isPeerNodeReachable();
            } while ( idx++ < 2 && !nodeUp );
        }
        cachedPeerNodeReachable = nodeUp;
        return nodeUp;
    }

    /**
     * Any exception from getPeerZebiVersion counts as down. A down result gets one more try after
     * a 2 second wait, and an interrupt during that wait returns false at once.
     */
    public boolean isPeerZebiUp() {
        boolean zebiUp = false;
        try {
            haUpgrade.getPeerZebiVersion();
            zebiUp = true;
        } catch ( Exception e ) {
            zebiUp = false;
        }
        if ( !zebiUp ) {
            try {
                //wait for the failover array to bring up the zebi service in case we miss one of its downtime
                Thread.sleep( 2000 );
            } catch ( InterruptedException e1 ) {
                return zebiUp;
            }
            try {
                haUpgrade.getPeerZebiVersion();
                zebiUp = true;
            } catch ( Exception e ) {
                zebiUp = false;
            }
        }
        return zebiUp;
    }

    private class PeerMonitoringWorker implements Runnable {

        /**
         * Flags persist across loop passes; isNodeDown and isZebiDown are reloaded from the stored
         * down times at the start of each pass, so they carry over a service restart.
         */
        protected boolean isNodeDown = false;
        protected boolean isZebiDown = false;
        protected boolean isPeerNodeReachable = true;
        protected boolean isPeerZebiUp = true;
        protected String uuid = "";

        @Override
        public void run() {
            authenticationService.grantSystemRole();
            logger.info( "Controller Monitoring Service started." );
            while ( !stop ) {
                // Refreshed every pass; the host and controller names below are all read from this
                // snapshot.
                upgradeStatus = haUpgrade.getUpgradeStatus();
                if ( haSupported() ) {
                    try {
                        /*
                            The last down time of the peer node and of its UI service is kept in systemEventTimeDao,
                            so a down event is sent only once until the peer is seen up again and the time is reset.
                        */
                        isNodeDown = isPeerDownTimeSet( "peer_node_last_downtime_alert" );
                        if ( !isNodeDown ) {
                            // Only reloaded when no node outage is recorded; otherwise the value
                            // from the previous pass is kept.
                            isZebiDown = isPeerDownTimeSet( "peer_zebi_last_downtime_alert" );
                        }

                        String peerHostName = upgradeStatus.getPeerHostName();
                        String peerControllerName = upgradeStatus.getPeerControllerName();
                        String localHostName = upgradeStatus.getLocalHostName();
                        String localControllerName = upgradeStatus.getLocalControllerName();
                        Map<String, String> eventDescriptionParameters = new HashMap<>();
                        eventDescriptionParameters.put( "<array_os_name>", systemInfoService.getArrayOSName() );
                        eventDescriptionParameters
                            .put( "<node_name>", ( StringUtil.isWhite( peerHostName ) ) ? peerControllerName : peerHostName );
                        // Skip peer checks while any controller node upgrade is running
                        if ( !haSupported() || StringUtil.isEmpty( peerHostName ) || upgradeStatus.isUpgradeRunning() ) {
                            //do nothing
                        } else {
                            logger.debug( "Monitoring the Node and " + arrayOSName );
                            isPeerNodeReachable = isPeerNodeReachable();
                            // Short-circuits: when the node is unreachable, the UI is not probed
                            // and is treated as down.
                            isPeerZebiUp = isPeerNodeReachable && isPeerZebiUp();
                            if ( !isPeerNodeReachable ) {
                                // True only on the first failed pass of an outage. It records the
                                // time and sets isNodeDown, but no event is sent for a node
                                // outage.
                                if ( updateAlertDownTime( "peer_node_last_downtime_alert" ) ) {
                                    isNodeDown = true;
                                    //no need to send a ZEBI DOWN if one of the nodes themselves are down
                                }
                            } else if ( isPeerNodeReachable && !isPeerZebiUp ) {
                                // if ZEBIs timestamp is null, this is the first time it is going down
                                if ( !isNodeDown && updateAlertDownTime( "peer_zebi_last_downtime_alert" ) ) {
                                    //This is the first time down event is generated, check if the peer node is down before.
                                    if ( !isNodeDown ) {
                                        // The down event goes out only when no node outage is
                                        // recorded and the UI down time was newly stored, so it
                                        // fires once per UI outage.
                                        uuid = UUID.randomUUID().toString();
                                        String message =
                                            arrayOSName + " Web UI is Down on '" + peerControllerName + "'. UI service is " + "not " + "available.";
                                        PeerEventDataIF peerEventDataIF =
                                            new PeerEventDataIF( peerHostName, peerControllerName, localHostName, localControllerName, message );
                                        PeerEventTypeIF peerEventTypeIF = PeerEventTypeIF.PEER_INTELLI_FLASH_DOWN;
                                        EventGeneralData eventGeneralData =
                                            new EventGeneralData( uuid, arrayOSName, PeerMonitoringService.ID, eventDescriptionParameters );
                                        eventCreatorIF.createAndSendEvent( PeerEventIF.class, peerEventTypeIF, eventGeneralData, peerEventDataIF );
                                        logger.error( message );
                                        isZebiDown = true;
                                    }
                                }
                            }

                            // Recovery path. Clearing the node down time lets the next node outage
                            // be recorded again.
                            if ( isPeerNodeReachable ) {
                                if ( isNodeDown ) {
                                    isNodeDown = false;
                                    resetAlertDownTime( "peer_node_last_downtime_alert" );
                                }
                                if ( isPeerZebiUp ) {
                                    if ( isZebiDown ) {
                                        // An up event is sent only when isZebiDown shows a UI down
                                        // time was stored; resetting it afterwards re-arms the
                                        // down alert.
                                        uuid = UUID.randomUUID().toString();
                                        PeerEventDataIF peerEventDataIF =
                                            new PeerEventDataIF( peerHostName, peerControllerName, localHostName, localControllerName, null );
                                        PeerEventTypeIF peerEventTypeIF = PeerEventTypeIF.PEER_INTELLI_FLASH_UP;
                                        EventGeneralData eventGeneralData =
                                            new EventGeneralData( uuid, arrayOSName, PeerMonitoringService.ID, eventDescriptionParameters );
                                        eventCreatorIF.createAndSendEvent( PeerEventIF.class, peerEventTypeIF, eventGeneralData, peerEventDataIF );
                                        logger.info( arrayOSName + " UI is up on node '" + peerControllerName + "'." );
                                        isZebiDown = false;
                                        resetAlertDownTime( "peer_zebi_last_downtime_alert" );
                                    }
                                }
                            }

                        }

                        // Runs on every pass where HA is supported, independent of the peer probe
                        // results.
                        if ( dashboardService.isMaintenanceModeEnabled() ) {
                            if ( isMaintenanceModeEnabledForMaxAllowedTime() ) {
                                logger.info( "Reached the maximum maintenance mode enabled duration of {} minutes. Disabling " +
                                    "maintenance mode..", maxMaintenanceModeEnabledTimeInMins );
                                dashboardService.setMaintenanceMode( false );
                            }
                        }
                    } catch ( Exception e ) {
                        // Any failure is logged and the loop continues with its next pass.
                        logger.error( "Exception occurred in Node Monitoring Service ", e );
                    }
                }
                if ( stop ) {
                    // Skips the sleep so the while condition sees stop and ends the worker
                    // immediately.
                    continue;
                }
                try {
                    // Poll interval; an interrupt here ends the worker instead of continuing.
                    Thread.sleep( 30_000 ); //30 sec
                } catch ( InterruptedException ie ) {

                    break;
                }
            }
        }

        private boolean isPeerDownTimeSet( String eventName ) {
            // A stored time means an outage for this event name is already recorded.
            return ( systemEventTimeDao.getSystemEventTime( eventName ) != null );
        }

        private void resetAlertDownTime( String eventName ) {
            systemEventTimeDao.setSystemEventTime( eventName, null );
        }

        /**
         * Check-and-set. It stores the current time and returns true only when no time is stored;
         * later calls in the same outage return false, which suppresses repeat alerts.
         */
        private boolean updateAlertDownTime( String eventName ) {
            Timestamp ts = systemEventTimeDao.getSystemEventTime( eventName );
            if ( ts == null ) {
                systemEventTimeDao.setSystemEventTime( eventName, new Timestamp( System.currentTimeMillis() ) );
                return true;
            }
            return false;
        }

        private boolean isMaintenanceModeEnabledForMaxAllowedTime() {
            long maintenanceModeSetTimeMillis = dashboardService.getMaintenanceModeSetTime();
            long currentTimeMillis = System.currentTimeMillis();
            // The absolute difference means a set time in the future also counts as elapsed. For
            // example, a 60 minute limit is 3,600,000 ms, and a mode set 61 minutes ago gives
            // 3,660,000, which is greater, so this returns true.
            long diff = Math.abs( currentTimeMillis - maintenanceModeSetTimeMillis);
            if ( diff > maxMaintenanceModeEnabledTimeInMins * 60L * 1000 ) {
                return true;
            }
            return false;
        }
    }

}
