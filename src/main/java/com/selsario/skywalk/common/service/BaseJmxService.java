package com.selsario.skywalk.common.service;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.jmx.service.PeerZebiJmxServer;
import com.selsario.skywalk.jmx.service.PeerZebiJmxServerManager;
import com.selsario.skywalk.monitoring.service.PeerMonitoringService;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.security.service.AuthenticationService;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Generically speaking, BaseJmxService provides common methods
 * to access local or remote M+1 or HA services.
 *
 */
public class BaseJmxService extends BaseService implements ApplicationContextAware {

    /**
     * Set once by Spring through setApplicationContext; every local lookup in this class reads
     * beans from it.
     */
    private ApplicationContext appContext;

    /**
     * Passed as the local flag of getService, so getLocalService resolves a Spring bean in this
     * process.
     */
    public static boolean LOCAL_NODE = true;

    /**
     * Passed as the local flag of getService, so getPeerService goes to the HA peer, or yields
     * null when HA is not supported.
     */
    public static boolean PEER_NODE = false;

    @Autowired
    protected PeerZebiJmxServerManager manager;

    @Autowired
    private PoolService poolService;

    @Autowired
    private AuthenticationService authService;

    @Autowired
    private JmxHelper jmxHelper;

    @Autowired
    private PeerMonitoringService peerMonitorService;

    @Autowired
    private ClusterService clusterService;

    /**
     * Chooses the manager lookup in getPeerServer: USER uses getUserAuthJmxServer and MACHINE uses
     * getMachineAuthJmxServer.
     */
    public enum JmxServerType {
        USER, MACHINE;
    }

    /**
     * getHAPeerServer is used to retrieve the appropriate
     * peer service over high availability connection
     *
     * <p>
     * Used by {@link #getMachineService(Class, boolean)}
     *
     * @param type
     * @return PeerZebiJmxServer
     */
    protected PeerZebiJmxServer getHAPeerServer(JmxServerType type) {
        // The cluster service's peer node name is preferred; the JMX helper's HA peer address is
        // only a fallback when that name is empty.
        String peerNode = clusterService.getPeerNodeName();
        if (StringUtil.isEmpty(peerNode)) {
            peerNode = jmxHelper.getHAJmxHostAddress(HAService.PEER_NODE);
        }

        // The host name only shapes the error message below; the connection itself always targets
        // peerNode.
        final String peerHostName = clusterService.getPeerHostNameWithoutRefresh();
        String machineNameLabel;
        String machineName;

        // Report the host name when one is known, otherwise the node name, so the message names
        // whatever identifies the peer.
        if(StringUtil.isWhite(peerHostName)) {
            machineNameLabel = "node";
            machineName = peerNode;
        } else {
            machineNameLabel = "host";
            machineName = peerHostName;
        }

        // No connection is attempted unless the peer monitoring service reports the peer
        // reachable; otherwise the caller gets EZEBI_HOST_UNREACHABLE.
        if (peerMonitorService.isPeerNodeReachableRecently()) {
            return getPeerServer(type, peerNode, true);
        } else {
            String errorMessage;

            // When neither a host nor a node name is known, the message stays generic instead of
            // showing empty quotes.
            if (StringUtil.isWhite(machineName)) {
                errorMessage = "Unable to connect to HA peer node";
            } else {
                errorMessage = "Unable to connect to HA " + machineNameLabel + " '"
                    + machineName + "'.";
            }

            throw new ZebiException(errorMessage, ZebiErrorCode.EZEBI_HOST_UNREACHABLE);
        }
    }

    /**
     * Get a connection to another host for communication with an instance of
     * one of the following JMX services:
     *
     * <li>ZebiUserRemoteService
     * <li>ZebiMachineRemoteService
     *
     * @param type
     * @param peerHost
     * @param isHAPeer
     * @return
     *
     * @see PeerZebiJmxServerManager#getUserAuthJmxServer(String, boolean)
     * @see PeerZebiJmxServerManager#getMachineAuthJmxServer(String, boolean)
     */
    protected PeerZebiJmxServer getPeerServer(JmxServerType type, String peerHost,
            boolean isHAPeer) {
        // An empty peer address fails with EZEBI_HOST_UNKNOWN before the manager is consulted.
        if (StringUtil.isEmpty(peerHost)) {
            throw new ZebiException("Unable to connect to unknown peer node",
                    ZebiErrorCode.EZEBI_HOST_UNKNOWN);
        }

        PeerZebiJmxServer server = null;

        // Any other type, including null, leaves server null and ends in the EZEBI_HOST_UNKNOWN
        // exception below.
        if (type == JmxServerType.USER) {
            server = manager.getUserAuthJmxServer(peerHost, isHAPeer);
        } else if (type == JmxServerType.MACHINE) {
            server = manager.getMachineAuthJmxServer(peerHost, isHAPeer);
        }

        // This method never returns null; a missing server from the manager always becomes an
        // exception.
        if (server == null) {
            logger.debug("Unable to get JMX server for host {}", peerHost);

            throw new ZebiException("Unable to get JMX server for host " +
                                    peerHost, ZebiErrorCode.EZEBI_HOST_UNKNOWN);
        }

        return server;
    }

    /**
     * Get a remote or local instance of a specific ZebiMachineRemoteService service
     *
     * @param <T>
     * @param serviceClass
     * @param local
     * @return
     *
     * @see #getPeerServer(JmxServerType, String, boolean)
     * @see PeerZebiJmxServer#getMachineService(Class)
     * @see #getLocalService(Class)
     * @see #getPeerService(Class)
     */
    public <T> T getMachineService(Class<T> serviceClass, boolean local) {
        // Returns null when a remote service is asked for and HA is not supported, so callers must
        // handle null.
        T svc = null;

        if (local) {
            svc = appContext.getBean(serviceClass);
        } else {
            // Get HA enabled remote server
            if (haSupported()) {
                PeerZebiJmxServer peerServer = getHAPeerServer(JmxServerType.MACHINE);

                svc = peerServer.getMachineService(serviceClass);
            }
        }

        return svc;
    }

    /**
     * Get an instance of one of the following JMX services on the
     * specified remote host:
     *
     * <li>ZebiMachineRemoteService
     *
     * @param <T>
     * @param serviceClass represents a ZebiMachineRemoteService interface
     * @param nodeAddress is the remote address for which you want a connection
     * @return an instance of the specific serviceClass
     *
     * @see #getPeerServer(JmxServerType, String, boolean)
     * @see PeerZebiJmxServer#getMachineService(Class)
     * @see #getServiceByAddress(Class, String)
     *
     * <pre>{@code
     *
     *   // get remote machine service
     *   ZebiMachineRemoteService serviceB =  getMachineServiceByAddress(ZebiMachineRemoteService.class, nodeAddress);
     *   serviceB.doSomething("now");
     *
     * }</pre>
     */
    public <T> T getMachineServiceByAddress(Class<T> serviceClass, String nodeAddress) {
        // Direct address lookup with isHAPeer false; unlike the HA path there is no reachability
        // check first.
        PeerZebiJmxServer peerServer = getPeerServer(JmxServerType.MACHINE, nodeAddress, false);
        return peerServer.getMachineService(serviceClass);
    }

    /**
     * Get an instance of one of the following JMX services on the
     * specified remote host:
     *
     * <li>ZebiMachineRemoteService
     *
     * @param <T>
     * @param serviceClass represents a ZebiMachineRemoteService interface
     * @param arrayId registered on the credence server
     * @return an instance of the specified serviceClass
     *
     * TODO:
     * @see #getPeerServer(JmxServerType, String, boolean)
     * @see PeerZebiJmxServer#getMachineService(Class)
     * @see #getServiceByArrayId(Class, String)
     *
     * <pre>{@code
     *
     *   // get remote machine service
     *   ZebiMachineRemoteService serviceB =  getMachineServiceByArrayId(ZebiMachineRemoteService.class, "arrayId");
     *   serviceB.doSomething("now");
     *
     * }</pre>
     */
    @SuppressWarnings("unused")
    public <T> T getMachineServiceByArrayId(Class<T> serviceClass, String arrayId) {
        String nodeAddress = "TODO";
        PeerZebiJmxServer peerServer = getPeerServer(JmxServerType.MACHINE, nodeAddress, false);
        return peerServer.getMachineService(serviceClass);
    }

    /**
     * Used by monitoring services located on machine A to query the machine service located on
     * the High Availability (HA) peer.
     *
     * @param <T>
     * @param serviceClass
     * @param local
     * @return
     *
     * @see #getHAPeerServer(JmxServerType)
     * @see PeerZebiJmxServer#getMachineService(Class)
     */
    public <T> T getHAMachineService(Class<T> serviceClass, boolean local) {
        // Unlike getMachineService there is no haSupported check here: a non-local request either
        // returns a peer service or throws.
        T svc = null;

        if (local) {
            svc = appContext.getBean(serviceClass);
        } else {
            // Get Peer Zebi Machine Remote Service over HA
            PeerZebiJmxServer peerServer = getHAPeerServer(JmxServerType.MACHINE);
            svc = peerServer.getMachineService(serviceClass);
        }

        return svc;
    }

    /**
     * Get a remote or local instance of a specific service
     *
     * @param <T>
     * @param serviceClass
     * @param local
     * @return
     * @see #getPeerServer(JmxServerType, String, boolean)
     * @see PeerZebiJmxServer#getUserService(Class)
     */
    public <T> T getService(Class<T> serviceClass, boolean local) {
        // Same rules as getMachineService but with a USER server; a non-local request without HA
        // support returns null.
        T svc = null;

        if (local) {
            svc = appContext.getBean(serviceClass);
        } else {
            // Get HA enabled remote server
            if (haSupported()) {
                PeerZebiJmxServer peerHASystem = getHAPeerServer(JmxServerType.USER);
                svc = peerHASystem.getUserService(serviceClass);
            }
        }

        return svc;
    }

    /**
     * Get a reference to a local service in the appContext
     *
     * @param <T>
     * @param serviceClass represents a ZebiUserRemoteService interface
     * @return An instance of a local service in the appContext
     *
     * @see #getService(Class, boolean)
     */
    public <T> T getLocalService(Class<T> serviceClass) {
        return getService(serviceClass, LOCAL_NODE);
    }

    /**
     * Get a reference to a ZebiUserRemoteService on a peer machine.
     *
     * @param <T>
     * @param serviceClass represents a ZebiUserRemoteService interface
     * @return An instance of an HA-enabled ZebiUserRemoteService or
     * null if HA is not supported.
     *
     * @see #getService(Class, boolean)
     */
    public <T> T getPeerService(Class<T> serviceClass) {
        return getService(serviceClass, PEER_NODE);
    }

    /**
     * Get an instance of one of the following JMX services on the
     * specified remote host:
     *
     * <li>ZebiUserRemoteService
     *
     * @param <T>
     * @param serviceClass represents a ZebiUserRemoteService interface
     * @param nodeAddress is the remote address for which you want a connection
     * @return an instance of the specific serviceClass or null
     *
     * @see #getPeerServer(JmxServerType, String, boolean)
     * @see PeerZebiJmxServer#getUserService(Class)
     *
     * <pre>{@code
     *
     *   // operation performed on remote host
     *   ZebiUserRemoteService serviceB =  getServiceByAddress(ZebiUserRemoteService.class, nodeAddress);
     *   serviceB.doSomething("now");
     *
     * }</pre>
     *
     */
    public <T> T getServiceByAddress(Class<T> serviceClass, String nodeAddress) {
        // Never null from getPeerServer; an empty address throws EZEBI_HOST_UNKNOWN.
        PeerZebiJmxServer peerServer = getPeerServer(JmxServerType.USER, nodeAddress, false);
        return peerServer.getUserService(serviceClass);
    }

    /**
     * Get an instance of one of the following JMX services on the
     * specified remote host:
     *
     * <li>ZebiUserRemoteService
     *
     * @param <T>
     * @param serviceClass represents a ZebiUserRemoteService interface
     * @param arrayId registered on the credence server
     * @return an instance of the specific serviceClass or null
     *
     * TODO:
     * @see #getPeerServer(JmxServerType, String, boolean)
     * @see PeerZebiJmxServer#getUserService(Class)
     *
     * <pre>{@code
     *
     *   // operation performed on remote host
     *   ZebiUserRemoteService serviceB =  getServiceByArrayId(ZebiUserRemoteService.class, "arrayId");
     *   serviceB.doSomething("now");
     *
     * }</pre>
     */
    @SuppressWarnings("unused")
    public <T> T getServiceByArrayId(Class<T> serviceClass, String arrayId) {
        String nodeAddress = "TODO";
        PeerZebiJmxServer peerServer = getPeerServer(JmxServerType.USER, nodeAddress, false);
        return peerServer.getUserService(serviceClass);
    }

    /**
     * Get an instance of a pool service (ZebiUserRemoteService) on an M1 or M2 node.
     * Returns an instance of local service if pool exists
     * locally or an instance of remote service otherwise
     *
     * @param serviceClass represents a ZebiUserRemoteService interface
     * @param poolName is local zpool
     * @return an instance of the specific serviceClass or null
     *
     * @see #getPeerServer(JmxServerType, String, boolean)
     */
    public <T> T getServiceByPoolName(Class<T> serviceClass, String poolName) {
        T svc = null;

        // isPoolCached is consulted only when HA is supported. A pool not cached here is assumed
        // to be on the HA peer, and that path throws when the peer is unreachable.
        if (haSupported()
                && !poolService.isPoolCached(poolName)) {
            // Only HA-enabled machines can get remote service in this fashion
            PeerZebiJmxServer peerServer = getHAPeerServer(JmxServerType.USER);
            svc = peerServer.getUserService(serviceClass);
        } else {
            // Get local service
            svc = appContext.getBean(serviceClass);
        }

        return svc;
    }

    /**
     * Get an instance of any specified local pool service (ZebiUserRemoteService)
     * running on any M1, or M2 node. Useful for workflows (e.g. ExportWorkflow)
     * that execute on local or remote nodes given a datasetPath.
     *
     * @param serviceClass
     * @param datasetPath
     * @return
     *
     * @see PoolService#isPoolCached(String)
     * @see BaseJmxService#getLocalService(Class)
     * @see BaseJmxService#getPeerService(Class)
     */
    public <T> T getServiceByDatasetPath (Class<T> serviceClass, String datasetPath) {
        // Without HA the path is never parsed and the local bean is always returned. With HA, a
        // path that yields no pool name fails with EZEBI_RESOURCE_NOT_FOUND.
        if (haSupported()) {
            DatasetPath dp = new DatasetPath(datasetPath);
            String poolName = dp.getPoolName();
            if (!StringUtil.isEmpty(poolName)) {
                return getServiceByPoolName(serviceClass, poolName);
            } else {
                throw new ZebiException("Unable to process " + datasetPath,
                        ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND);
            }
        } else {
            return appContext.getBean(serviceClass);
        }
    }

    /**
     * Helper to get the AOP target interface of the implementation class
     * Used to get "I" interface to get the @Path annotation on the remote service interface
     *
     * @param targetClass
     * @return
     * @throws ClassNotFoundException
     */
    public Class<?> getTargetInterface(Class<?> targetClass) throws ClassNotFoundException {
        // Example: "com.x.FooService$$Proxy" is cut at "$$" to "com.x.FooService", then becomes
        // "com.x.IFooService".
        String targetClassName = targetClass.getCanonicalName();
        int i = targetClassName.indexOf("$$");

        // Cut only when "$$" is found after the first character; a plain class name is used as it
        // is.
        if (i > 0) {
            targetClassName = targetClassName.substring(0, i);
        }

        // The class must be in a named package; with no '.' in the name, j is -1 and the substring
        // call throws.
        int j = targetClassName.lastIndexOf(".");
        String targetInterfaceName = targetClassName.substring(0,j) + ".I" + targetClassName.substring(j+1);
        // Throws ClassNotFoundException unless an I-prefixed interface exists in the same package.
        return Class.forName(targetInterfaceName);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.appContext = applicationContext;
    }
}
