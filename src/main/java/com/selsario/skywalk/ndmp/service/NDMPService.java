/*
 * Manages the local NDMP daemon's stored configuration and its on/off state, and reports status,
 * sessions and statistics, merging in the peer controller's results when HA is supported. Settings
 * live in the DAO: updateNDMPConfig reads the first stored row, passes user, password, auth type
 * and port to a misc.pl command, then enables or disables ndmpd to match the enabled flag.
 * saveNdmpConfig stores new settings and applies them locally, restoring the previous row if that
 * fails. On HA it then syncs ndmp_config via CCR and has the peer apply it. The read methods call
 * the same INDMPService methods on the peer obtained from ServiceManager.
 */
package com.selsario.skywalk.ndmp.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ndmp.dao.NDMPConfigDao;
import com.selsario.skywalk.ndmp.dto.NDMPConfig;
import com.selsario.skywalk.ndmp.dto.NDMPSessionInfo;
import com.selsario.skywalk.ndmp.dto.NDMPStatistics;
import com.selsario.skywalk.ndmp.dto.NDMPStatus;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.system.service.SystemInfoService;
import com.selsario.solaris.lib.ndmp.LibNDMP;
import com.selsario.solaris.lib.ndmp.NDMPSession;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("ndmpService")
@RemotingDestination
public class NDMPService extends BaseService implements INDMPService  {

    @Autowired
    private NDMPConfigDao ndmpConfigDao;
    @Autowired
    private CCRService ccrService;
    @Autowired
    private ServiceManager serviceManager;

    @Autowired
    private CommandExecutor commandExecutor;

    @Autowired
    private LibNDMP libNDMP;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private SystemInfoService systemInfoService;
    
    @Logging
    protected final Logger	logger		= LoggerFactory.getLogger(NDMPService.class);

    /**
     * Status codes compared with libNDMP.getNDMPStatus(); the unknown value fills the peer's slot
     * when HA is not supported.
     */
    public final int NDMP_IS_ENABLED = 0;
    
    public final int NDMP_IS_DISABLED  = 1;
    
    public final int  NDMP_IS_MAINTENANCE = 2;
    
    public final int  NDMP_UNKNOWN_STATE = -1; 
    
    public synchronized void startService() throws Exception {
        try {
            // Startup applies the stored settings; exceptions are only logged, and a non-zero
            // result is logged inside updateNDMPConfig, so startup carries on either way.
            updateNDMPConfig();  
        } catch (Exception ex) {
            logger.error("Failed to start NDMP service: ", ex);
        }
    }
    
    @Override
    @Secured("method#network/ndmp#read")
    public int getNDMPStatus() {
        return libNDMP.getNDMPStatus();
    }
    
    @RemotingInclude
    @Secured("method#network/ndmp#read")
    public NDMPStatus getNDMPStatusHA() {
        NDMPStatus ndmpStatus = new NDMPStatus();
        boolean isCtrlA = systemInfoService.isControllerA();
        NDMPConfig config = getNDMPConfig();
        Integer peerStatus = NDMP_UNKNOWN_STATE;
        // Enabled reflects the stored setting, not the daemon's running state.
        ndmpStatus.setEnabled(config.isEnabled());
        
        if(haSupported()) {
            peerStatus = serviceManager.getPeerService(INDMPService.class).getNDMPStatus();
        }
        // The local code goes into this controller's slot and the peer's into the other; e.g. on
        // controller B with HA off, B gets the local code and A gets -1.
        if(isCtrlA) {
            ndmpStatus.setNdmpStatusOnCtrlA(libNDMP.getNDMPStatus());
            ndmpStatus.setNdmpStatusOnCtrlB(peerStatus);
        } else {
            ndmpStatus.setNdmpStatusOnCtrlB(libNDMP.getNDMPStatus());
            ndmpStatus.setNdmpStatusOnCtrlA(peerStatus);
        }
        return ndmpStatus;
    }
    
    @RemotingInclude
    @Secured("method#network/ndmp#update")
    public synchronized void saveNdmpConfig(NDMPConfig newConfig) throws ZebiException{
        try{
            // A null argument leaves everything unchanged.
            if(null!=newConfig) {
                NDMPConfig prevConfig = getNDMPConfig();
                String newPassword = newConfig.getServerPassword();
                // A blank value or the mask sent out by getNDMPConfigUI means the password was not
                // edited, so the stored encoded one is kept; any other value is encoded before
                // storage.
                if(StringUtil.isWhite(newPassword) || newPassword.equalsIgnoreCase("****************")) {
                    newConfig.setServerPassword(prevConfig.getServerPassword());
                } else {
                    String encryptedPassword = libNDMP.encodeNDMPPassword(newPassword);
                    newConfig.setServerPassword(encryptedPassword);
                }
                // Must be stored first, because updateNDMPConfig reads its settings from the DAO,
                // not from newConfig.
                ndmpConfigDao.update(newConfig);
                
                // On a non-zero result the previous row is restored and reapplied to return the
                // daemon to its old settings; the exception thrown here is caught below and
                // replaced by the generic one.
                if(0 != updateNDMPConfig()) {
                    ndmpConfigDao.update(prevConfig);
                    updateNDMPConfig();
                    throw new ZebiException("Failed to change NDMP Configuration");
                }
                // The peer is touched only after local success, and the CCR sync comes before the
                // peer's update so that the peer reads the new row.
                if (haSupported()) {
                    //sync changes to the peer node with CCR
                    ccrService.sync("ndmp_config");
                    serviceManager.getPeerService(INDMPService.class).updateNDMPConfig();
                }
            }
        } catch (Exception ex) {
            // Any failure, including the rollback case above, ends as the same generic
            // ZebiException.
            logger.error("Failed to change NDMP Configuration: ", ex);
            throw new ZebiException("Failed to save NDMP configuration.");
        } 
    }
    
    /**
     * Returns the first non-zero misc.pl result, or 0 when both the parameter step and the
     * service-state step succeed.
     */
    @Override
    @Secured("method#network/ndmp#update")
    public int updateNDMPConfig() {
        int res = 0;
        //Update NDMP Config
        NDMPConfig config = getNDMPConfig();
        StringBuilder configParams = new StringBuilder();
        // Space-separated arguments in the order user, password, auth type, port; with port 10000
        // the string ends in " 10000", and a null field is appended as "null".
        configParams.append("setNDMPParams");
        configParams.append(" "+config.getServerUsername());
        configParams.append(" " + config.getServerPassword());
        configParams.append(" "+config.getAuthType());
        configParams.append(" "+config.getServerPort());
        logger.debug("Calling misc.pl with setNDMPParams for user: {}", config.getServerUsername());
        res = commandExecutor.executeCBCommand(configParams.toString(), "misc.pl");
        if(0 != res) {
            logger.error("Failed to update NDMP Configuration. Error: {}", res);
            return res;
        }
        // The service state is changed only after the parameters were applied.
        res = updateNDMPServiceStatus(config.isEnabled());
        if(0 != res) {
            logger.error("Failed to start NDMP service. Error: {}", res);
        }
        return res;
    }
    
    /**
     * Runs a command only when the current state differs from the wanted one, otherwise returns 0;
     * maintenance (2) and unknown (-1) count as different in both directions, so a daemon in
     * maintenance gets enableService when start is true.
     */
    private int updateNDMPServiceStatus(boolean start) {
        int currentStatus = getNDMPStatus();
        if(start) { 
            if(NDMP_IS_ENABLED != currentStatus) {
                logger.info("Starting NDMP Service.");
                return commandExecutor.executeCBCommand("enableService ndmpd", "misc.pl");
            }
        } else {
            if(NDMP_IS_DISABLED != currentStatus ) {
                logger.info("Stoping NDMP Service.");
                return commandExecutor.executeCBCommand("disableService ndmpd", "misc.pl");
            }
        }
        return 0;
    }
    
    @RemotingInclude
    @Secured("method#network/ndmp#read")
    public NDMPConfig getNDMPConfigUI() {
        NDMPConfig config = getNDMPConfig();
        // The encoded password is replaced by the mask that saveNdmpConfig treats as "unchanged".
        config.setServerPassword("****************");
        return config;
    }
    
    @Secured("method#network/ndmp#read")
    protected synchronized NDMPConfig getNDMPConfig() {
        // Only the first stored row is used; with none, a fresh NDMPConfig is returned, so callers
        // get an object rather than null.
        List<NDMPConfig> ndmpConfig = ndmpConfigDao.loadAll();
        if(0 == ndmpConfig.size()) {
            return new NDMPConfig();
        }
        return ndmpConfig.get(0);
    }
    
    @Override
    @Secured("method#network/ndmp#read")
    public List<NDMPSessionInfo> getLocalNdmpSessions() {
        List<NDMPSessionInfo> sessions = new ArrayList<>();
        for (NDMPSession session : libNDMP.getNDMPSessions()) {
            NDMPSessionInfo sessionInfo = new NDMPSessionInfo(session);
            // The resource group comes from the pool named in each session's dataset path.
            sessionInfo.setResourceGroup(getResourceGroupName(sessionInfo.getDatasetPath()));
            sessions.add(sessionInfo);
        }
        return sessions;
    }
    
    @RemotingInclude
    @Secured("method#network/ndmp#read")
    public List<NDMPSessionInfo> getNdmpSessions() {
        List<NDMPSessionInfo> sessions = new ArrayList<>();
        try{
            // If the local call throws, an empty list is returned; if only the peer call throws,
            // the local sessions are returned.
            sessions = getLocalNdmpSessions();
            if(haSupported()) {
                List<NDMPSessionInfo> peerSessions = serviceManager.getPeerService(INDMPService.class).getLocalNdmpSessions();
                sessions.addAll(peerSessions);
            }
        } catch (Exception ex) {
            logger.error("Failed to get NDMP Sessions : {}", ex.getMessage());
            logger.debug("Failed to get NDMP Sessions." , ex);
        }
        return sessions;
        
    }
    
    @Override
    @Secured("method#network/ndmp#read")
    public NDMPStatistics getLocalNDMPStats() {
        return new NDMPStatistics(libNDMP.getNDMPStats());
    }
    
    @RemotingInclude
    @Secured("method#network/ndmp#read")
    public NDMPStatistics getNdmpStats() {
        NDMPStatistics ndmpStats = new NDMPStatistics();
        try{
            // A local failure yields an empty NDMPStatistics, while a peer failure keeps the local
            // stats uncombined.
            ndmpStats = getLocalNDMPStats();
            if(haSupported()) {
                NDMPStatistics peerStats = new NDMPStatistics();
                peerStats = serviceManager.getPeerService(INDMPService.class).getLocalNDMPStats();
                ndmpStats = ndmpStats.combineStats(peerStats);
            }
        } catch (Exception ex) {
            logger.error("Failed to collect NDMP Statistics: {}", ex.getMessage());
            logger.debug("Failed to collect NDMP Statistics" , ex);
        }
        return ndmpStats;
    }

    private String getResourceGroupName(final String datasetPath) {
        // Returns an empty string when the path is empty or has no pool name; otherwise it returns
        // the cluster's label for that pool.
        String resourceGrpName = "";
        if (!StringUtil.isEmpty(datasetPath)) {
            DatasetPath path = new DatasetPath(datasetPath);
            if (!StringUtil.isEmpty(path.getPoolName())) {
               resourceGrpName =  clusterService.getResourceGroupLabelByPool(path.getPoolName());
            }
        }
        return resourceGrpName;
    }
}
