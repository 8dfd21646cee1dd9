/*
 * Forwards health-check work (reports, on-demand runs, force-stops, file checks and schedules) to
 * the peer controller through a remote IHealthCheckService taken from the base JMX service. Each
 * public operation first needs HA support and a reachable peer, then makes one remote call. If
 * either check fails, it returns a marker value (null, -1 or false) without calling the peer.
 * Reachability finds the peer's name through HAService, falls back to a JMX host address, and then
 * asks ClusterService.
 */
package com.selsario.skywalk.healthcheck.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseJmxService;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.healthcheck.dto.HCScheduler;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("haHealthCheck")
public class HAHealthCheck extends BaseJmxService {

    @Autowired
    ClusterService clusterService;

    @Autowired
    HAService haService;

    @Autowired
    JmxHelper jmxHelper;

    /**
     * Any failure from getMachineService is rethrown as a ZebiException that carries only the
     * original message. The callers below that catch ZebiException therefore also absorb lookup
     * failures.
     */
    public IHealthCheckService getPeerHealthCheckService() {
        IHealthCheckService healthCheckService = null;
        try {
            healthCheckService = getMachineService(IHealthCheckService.class, false);
        } catch (Exception e) {
            logger.error("error in getPeerHealthCheckService ", e);
            throw new ZebiException(e.getMessage());
        }
        return healthCheckService;
    }

    public boolean isPeerNodeReachable() {
        // The peer is named from the local node's view of the HA pair. If StringUtil reports that
        // name empty, the JMX host address of the peer node is used instead.
        String peer = haService.getPeerNodeName(HAService.LOCAL_NODE);
        if(StringUtil.isEmpty(peer)){
            peer = jmxHelper.getHAJmxHostAddress(HAService.PEER_NODE);
        }
        return clusterService.isNodeReachable(peer);
    }

    @Secured("method#health#operate#all")
    public List<String> getPeerHealthCheckReport(String reportFileName) {
        try {
            // Only this method catches every Exception, so any failure, runtime ones included,
            // ends as null instead of propagating.
            if (!haSupported() || !isPeerNodeReachable()) return null;
            return getPeerHealthCheckService().getHealthCheckStatusReport(reportFileName);
        } catch(Exception e) {
            logger.error("Unable to get getPrecheckReport from peer node due to {} ", e);
            return null;
        }
    }

    @Secured("method#health#operate#all")
    public int healthCheckOnDemandInPeer(String jobId, String hc_type, String resourceGroupName, String category) {
        try {
            // -1 stands for HA unsupported, peer unreachable or a ZebiException. Other exception
            // types still reach the caller; otherwise the peer's own result is returned unchanged.
            if (!haSupported() || !isPeerNodeReachable()) return -1;
            return getPeerHealthCheckService().healthCheckOnDemand(jobId, hc_type, resourceGroupName, category);
        } catch(ZebiException e) {
            logger.error("Unable to get healthCheckOnDemand from peer node due to {} ", e);
            return -1;
        }
    }

    @Secured("method#ha#update")
    public int healthCheckForceStopInPeer(String jobId) {
        try {
            if (!haSupported() || !isPeerNodeReachable()) return -1;
            return getPeerHealthCheckService().healthCheckForceStop(jobId);
        } catch(ZebiException e) {
            logger.error("Unable to get healthCheckForceStop from peer node due to {} ", e);
            return -1;
        }
    }

    @Secured("method#ha#update")
    public boolean isFileExistsOnPeer(String fileName) {
        try {
            // A false here cannot be told apart from the peer reporting that the file does not
            // exist.
            if (!haSupported() || !isPeerNodeReachable()) return false;
            return getPeerHealthCheckService().isFileExists(fileName);
        } catch(ZebiException e) {
            logger.error("Unable to get File Exists status from peer node due to {} ", e);
            return false;
        }
    }

    @Secured("method#ha#update")
    public boolean scheduleHealthCheck(HCScheduler hcScheduler){
        try {
            // False covers a skipped call and a caught failure as well as an insert the peer
            // refused.
            if (!haSupported() || !isPeerNodeReachable()) return false;
            return getPeerHealthCheckService().insertHealthCheckSchedule(hcScheduler);
        } catch(ZebiException e) {
            logger.error("Unable to create schedule in peer node due to {} ", e);
            return false;
        }
    }

    @Secured("method#ha#update")
    public boolean reScheduleHealthCheck(HCScheduler hcScheduler){
        try {
            if (!haSupported() || !isPeerNodeReachable()) return false;
            // As with scheduling, false does not show whether the peer was reached at all.
            return getPeerHealthCheckService().updateHealthCheckSchedule(hcScheduler);
        } catch(ZebiException e) {
            logger.error("Unable to update schedule in peer node due to {} ", e);
            return false;
        }
    }
}
