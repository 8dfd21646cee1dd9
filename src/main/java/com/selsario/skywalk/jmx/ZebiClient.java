/*
 * Runs a fixed sequence against the local node's JMX server. It asks the trust service for a
 * machine trust and prints the returned shared_key, then opens a machine-authenticated connection.
 * Finally it calls prepareReplication with a hard-coded ReplicationTask and addReplication with
 * null. setPeerZebiJmxServerManager must be called before execute, which returns 0 whenever it
 * completes.
 */
package com.selsario.skywalk.jmx;

import com.selsario.skywalk.common.command.Executable;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.jmx.service.IJmxTrustService;
import com.selsario.skywalk.jmx.service.PeerZebiJmxServer;
import com.selsario.skywalk.jmx.service.PeerZebiJmxServerManager;
import com.selsario.skywalk.replication.dto.ReplicationTask;
import com.selsario.skywalk.replication.service.IReplicationTargetService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.security.access.AccessDeniedException;

public class ZebiClient implements Executable {
    @Logging
    transient Logger logger;

    private IReplicationTargetService replicationTargetService;
    private IJmxTrustService jmxTrustService;

    private PeerZebiJmxServerManager manager;

    public ZebiClient() { }

    public void setReplicationService(IReplicationTargetService replicationTargetService) {
        this.replicationTargetService = replicationTargetService;
    }

    public void setPeerZebiJmxServerManager(PeerZebiJmxServerManager manager) {
        this.manager = manager;
    }

    @Override
    public int execute(String[] args, BeanFactory factory) {
        HashMap<String, String> map = new HashMap<>();
        map.put("username", "sampleuser");
        map.put("password", "<password>");

        PeerZebiJmxServer server;
        server = manager.getOpenZebiJmxServer("localhost");
        jmxTrustService = server.getJmxTrustService();
        Map<String, String> resultMap;
        // The result is read by key, so a missing shared_key yields null, which is printed as is.
        resultMap = jmxTrustService.requestMachineTruest("guest", "admin", "host-id", "localhost");
        String sharedKey = resultMap.get("shared_key");
        System.out.println("shared key: " + sharedKey);

        PeerZebiJmxServer machineAuthServer;
        machineAuthServer = manager.getMachineAuthJmxServer("localhost", "admin", "admin");
        replicationTargetService = machineAuthServer.getReplicationTargetService();

        // The task sends no start snapshot, end snapshot 1, includeSnapshot false and secured
        // false to prepareReplication.
        ReplicationTask task = new ReplicationTask();
        task.setSrcDataSet("pool-0/Local/rep-t1");
        task.setDstHostName("10.10.10.132");
        task.setDstDataSet("pool-0/Replica/rep-t1");
        task.setStartSnapshot(null);
        task.setEndSnapshot("1");
        task.setIncludeSnapshot(false);
        task.setSecured(false);

        // Each call has its own try, so an AccessDeniedException from the first is logged and the
        // second still runs; any other exception ends execute.
        try {
            replicationTargetService.prepareReplication(null, task);
            logger.debug("replicationTargetService called.");
        } catch (AccessDeniedException ade) {
            logger.error("replicationTargetService.", ade);
        }

        try {
            replicationTargetService.addReplication(null);
            logger.debug("addReplication called.");
        } catch (AccessDeniedException ade) {
            logger.error("addReplication.", ade);
        }

        return 0;
    }
}
