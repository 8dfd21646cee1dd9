/*
 * Opens JMX client connections to peer servers in three flavors and optionally caches them: open
 * (no credentials added), machine-authenticated (a stored machine account's host name and shared
 * key) and user-authenticated (the logged-in user's credentials). With caching on, each flavor has
 * its own map. The first caller for a key inserts a placeholder entry and connects, while later
 * callers for that key wait on the entry until it holds a connector or an exception. Cached
 * connectors report to this object as a connection listener, so closed or failed connections leave
 * their map. A daemon thread evicts idle user entries, and destroy closes every cached connector.
 * All connecting goes through connect, which probes the port first and turns failures into
 * ZebiException.
 */
package com.selsario.skywalk.jmx.service;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.jmx.JMXThreadClientSocketFactory;
import com.selsario.skywalk.network.service.InetAddressService;
import com.selsario.skywalk.replication.service.ReplicationException;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.dto.AuthenticationDetails;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.IntelliPermissionService;
import com.selsario.skywalk.system.service.SystemInfoService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.CommunicationException;
import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * Acts both as the connection factory and as the JMXConnectionNotification listener for every
 * connector it caches, using the PeerEntry handback to find which cache entry a notification
 * concerns.
 */
public class PeerZebiJmxServerManager extends BaseService implements NotificationListener, DisposableBean {

	@Logging
	private Logger logger;

    @Autowired
    private MachineAccountDao machineAccountDao;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private InetAddressService inetAddressService;

    @Autowired
    private AuthenticationService authService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private SystemInfoService systemInfoService;

    public static final String ACCOUNT_RESERVED_FOR_ZEBI_HA = "account_reserved_for_zebi_ha";

	/**
	 * When false, each getter opens a fresh connection on every call and leaves all three maps
	 * empty.
	 */
	private boolean cacheEnabled = false;

	private Thread cacheCleanerThread;
	/**
	 * Volatile because stopService clears it from another thread while the cleaner loop reads it.
	 */
	private volatile boolean cacheCleanerEnabled = true;

	/**
	 * Each URL format is passed to String.format with the peer given twice as arguments, so the
	 * format may reference the peer once or twice.
	 */
	private String openServiceUrlFormat;

	private String machineServiceUrlFormat;

	private String userServiceUrlFormat;

    /**
     * Milliseconds allowed for the plain socket probe in isPortReachable before a JMX connect is
     * tried.
     */
    private int connectionTimeout = 4000;
    /**
     * Port probed by isPortReachable; the probe uses this value, not the port inside the service
     * URL.
     */
    private int port = 9999;

    /**
     * Each map is guarded by synchronizing on the map itself; open and machine entries are keyed
     * by peer, user entries by the composite key from getUserCacheKey.
     */
    private final Map<String, PeerEntry> cachedOpenServerMap;

	private final Map<String, PeerEntry> cachedMachineServerMap;

    private final Map<String, PeerEntry> cachedUserServerMap;

	/**
	 * Copied into a new HashMap for every connection, so credentials put into the copy never reach
	 * this shared map; it must be set before the first connection because the copy constructor
	 * needs a non-null map.
	 */
	private Map<String, ?> connectionEnvMap;

	/**
	 * One cache slot; connector and exception both null means the first caller is still
	 * connecting, and waiters block on this object until one of them is set.
	 */
	private final class PeerEntry {
		public String peer;
		public JMXConnector connector;
        /**
         * Volatile along with lastAccessTime so values written by one thread are visible to others
         * reading the entry outside its lock, as the cleaner thread does with lastAccessTime.
         */
        public volatile PeerZebiJmxServer zebiJmxServer;
        /**
         * Set only after a successful cached connect; cleanupConnection treats null as nothing to
         * remove.
         */
        public Map<String, PeerEntry> cacheMap;
		/**
		 * Zero means never stamped, and the cleaner skips such entries.
		 */
		public volatile long lastAccessTime = 0;
        public Exception exception;
	}

	public PeerZebiJmxServerManager() {
		cachedOpenServerMap = new HashMap<String, PeerEntry>();
		cachedMachineServerMap = new HashMap<String, PeerEntry>();
        cachedUserServerMap = new HashMap<String, PeerEntry>();
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public void setConnectionEnvMap(Map<String, ?> map) {
		this.connectionEnvMap = map;
	}

	public void setOpenServiceUrlFormat(String serviceUrlFormat) {
		this.openServiceUrlFormat = serviceUrlFormat;
	}

	public void setMachineServiceUrlFormat(String serviceUrlFormat) {
		this.machineServiceUrlFormat = serviceUrlFormat;
	}

    public void setUserServiceUrlFormat(String serviceUrlFormat) {
        this.userServiceUrlFormat = serviceUrlFormat;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Returns a connection to the peer's open service; with caching on, concurrent callers for the
     * same peer share one connect attempt and its success or failure.
     */
    public PeerZebiJmxServer getOpenZebiJmxServer(String peer) {
		JMXThreadClientSocketFactory.setHostName(peer);

		PeerEntry entry = null;
		boolean newConnection = false;

		if (this.cacheEnabled) {
			synchronized (cachedOpenServerMap) {
				// Lookup and placeholder insertion happen under one map lock, so exactly one
				// caller per peer sees null and becomes the connecting thread.
				entry = cachedOpenServerMap.get(peer);
				if (null == entry) {
                    entry = new PeerEntry();
					cachedOpenServerMap.put(peer, entry);
					newConnection = true;
				}
			}

			logger.debug("Open Zebi Server for peer:{}, new connection:{}", peer, newConnection);
			if (!newConnection) {
				synchronized (entry) {
					// The loop rechecks the condition after every wake-up, so a spurious wake-up
					// or an unrelated notifyAll returns the thread to waiting.
					while ((entry.exception == null) && (entry.connector == null)) {
						try {
							logger.debug( "OpenZebiJmx waiting on peer:{}, new connection:{}", peer, newConnection );
							entry.wait();
						} catch (InterruptedException e) {
							logger.error("OpenZebiJmx peer {} connection waiting error :", peer, e);
							// An interrupted waiter gives up and reports the interruption as a
							// ZebiException, leaving the entry for other callers.
							throw new ZebiException(e);
						}
					}
				}
			} else {
	            try {
                    // Connecting happens outside the map lock, so callers for other peers are not
                    // blocked during the probe timeout and JMX handshake.
                    PeerEntry peerEntry = _getOpenZebiJmxServer(peer);

			        // Fields are copied into the placeholder already in the map rather than
			        // replacing it, because waiters hold a reference to this same object.
			        synchronized( entry ) {
                        entry.zebiJmxServer = peerEntry.zebiJmxServer;
                        entry.peer = peerEntry.peer;
                        entry.connector = peerEntry.connector;
                        entry.cacheMap = cachedOpenServerMap;
			            // Registering with the entry as handback lets handleNotification find and
			            // evict exactly this entry when the connection closes or fails.
			            entry.connector.addConnectionNotificationListener(this, null, entry);
                    }
                } catch (Exception e) {
			        logger.error("OpenZebiJmx Connection error:{}", e.getMessage());
			        synchronized( entry ){
                        entry.exception = e;
                    }

			        //If connection has failed remove the peer from the cache.
			        synchronized (cachedOpenServerMap) {
                        // Removing the failed placeholder means the next call creates a fresh
                        // entry and retries, while threads already waiting on it still read the
                        // stored exception.
                        cachedOpenServerMap.remove(peer);
                    }
                } finally {
		            logger.debug("OpenZebiJmx notify for peer:{}, new connection:{}", peer, newConnection);
		            synchronized( entry ){
                        // notifyAll runs in finally so waiters wake on both success and failure;
                        // by then connector or exception has been set.
                        entry.notifyAll();
                    }
                }
			}

			//If connection has failed throw exception to caller
            if (entry.exception != null) {
                if( entry.exception instanceof ZebiException) {
                    throw (ZebiException)entry.exception;
                } else {
                    throw new ZebiException( entry.exception );
                }
            }
		} else {
            // Uncached path: the new connector is kept in no map and gets no listener.
            entry = _getOpenZebiJmxServer(peer);
		}

        // Stamps the entry on every successful return; the cleaner thread uses this stamp for user
        // entries.
        entry.lastAccessTime = System.currentTimeMillis();
        return entry.zebiJmxServer;
	}

    /* Attach to the peer's machine authentication server, reusing a cached connection
       when caching is enabled.
    */
    public PeerZebiJmxServer getMachineAuthJmxServer(String peer, boolean isHAPeer) {
        // Same placeholder, wait and notify protocol as getOpenZebiJmxServer, applied to
        // cachedMachineServerMap and using a stored machine account for credentials.
        JMXThreadClientSocketFactory.setHostName(peer);

        PeerEntry entry = null;
        boolean newConnection = false;

        if (this.cacheEnabled) {
            synchronized (cachedMachineServerMap) {
                entry = cachedMachineServerMap.get(peer);
                if (null == entry) {
                    entry = new PeerEntry();
                    cachedMachineServerMap.put(peer, entry);
                    newConnection = true;
                }
            }

            logger.debug("Get Machine Auth for peer:{}, new connection:{}", peer, newConnection);
            if (!newConnection) {
                synchronized (entry) {
                    while ((entry.exception == null) && (entry.connector == null)) {
                        try {
                            logger.debug( "Machine Auth waiting on peer:{}, new connection:{}", peer, newConnection );
                            entry.wait();
                        } catch (InterruptedException e) {
                            logger.error("Machine Auth peer {} connection waiting error :", peer, e);
                            throw new ZebiException(e);
                        }
                    }
                }
            } else {
                try {
                    // Account lookup happens here too, so a missing account is stored in the entry
                    // and rethrown to every waiter like a connection failure.
                    PeerEntry peerEntry = _getMachineAuthJmxServer(peer, isHAPeer);

                    synchronized( entry ) {
                        entry.zebiJmxServer = peerEntry.zebiJmxServer;
                        entry.peer = peerEntry.peer;
                        entry.connector = peerEntry.connector;
                        entry.cacheMap = cachedMachineServerMap;
                        entry.connector.addConnectionNotificationListener(this, null, entry);
                    }
                } catch (Exception e) {
                    logger.error("Machine Auth Connection error:{}", e.getMessage());
                    synchronized( entry ){
                        entry.exception = e;
                    }

                    //If connection has failed remove the peer from the cache.
                    synchronized (cachedMachineServerMap) {
                        cachedMachineServerMap.remove(peer);
                    }
                } finally {
                    logger.debug("Machine Auth notify for peer:{}, new connection:{}", peer, newConnection);
                    synchronized( entry ){
                        entry.notifyAll();
                    }
                }
            }

            //If connection has failed throw exception to caller
            if (entry.exception != null) {
                if( entry.exception instanceof ZebiException) {
                    throw (ZebiException)entry.exception;
                } else {
                    throw new ZebiException( entry.exception );
                }
            }
        } else {
            entry = _getMachineAuthJmxServer(peer, isHAPeer);
        }

        entry.lastAccessTime = System.currentTimeMillis();
        return entry.zebiJmxServer;
    }

    private PeerEntry _getOpenZebiJmxServer(String peer) {
        // No credentials are added to the copied environment, so the connection carries only what
        // connectionEnvMap already holds.
        String serviceUrl = String.format(openServiceUrlFormat, peer, peer);
        HashMap envMap = new HashMap(connectionEnvMap);
        return connect(peer, serviceUrl, envMap, Boolean.FALSE );
    }

	/*
		Retrieve machine account parameters for remote replication and IntelliZebi
	 */
	private PeerEntry _getMachineAuthJmxServer(String peer, boolean isHAPeer) {
		// Callers whose peer flag is true always use the reserved account; other peers are looked
		// up by name and then by resolved address.
		MachineAccount account = null;

        if( isHAPeer ) {
            account = machineAccountDao.findByPeer(ACCOUNT_RESERVED_FOR_ZEBI_HA);
        } else {
            account = machineAccountDao.findByPeer( peer );
            if (null == account) {
                //Retrieve from peer ipaddress
                try {
                    String peerIp = inetAddressService.getByName(peer).getHostAddress();
                    if( !peerIp.equals( peer )) {
                        account = machineAccountDao.findByPeer(peerIp);
                    }
                } catch (Exception e1) {
                    //not required to throw exception here, the exception is going to get thrown below
                    logger.debug(e1.getMessage());
                }
            }
        }

        if (null == account) {
            logger.error("Failed to find authentication account to {}.", peer);
            throw new ReplicationException(
                    ReplicationException.ReplicationErrorCode.AUTH_MISSING, "No account for '" + peer + "'.");
        }

        return _getMachineAuthJmxServer(peer, account.getMyHostName(), account.getSharedKey() );
	}

	/**
	 * Always opens a new connection with the given identity and key; nothing is cached, stamped or
	 * registered as a listener.
	 */
	public PeerZebiJmxServer getMachineAuthJmxServer(String peer, String myMachineId, String shareKey) {
		//Update thread host name map
		JMXThreadClientSocketFactory.setHostName(peer);

        //Connect to the peer
        PeerEntry entry = _getMachineAuthJmxServer(peer, myMachineId, shareKey);
        return entry.zebiJmxServer;
    }

	private PeerEntry _getMachineAuthJmxServer(String peer, String myMachineId, String shareKey) {
	    //Connect to peer
		String serviceUrlStr = String.format(machineServiceUrlFormat, peer, peer);
		HashMap envMap = new HashMap(connectionEnvMap);
		// Credentials are a six-element array in fixed order: machine id, shared key, empty realm,
		// this node's management GUID, the logged-in user's remote address and the ticket from the
		// login details.
		String realm = "";
		String originNodeId = clusterService.getManagementGuid(false);
		String remoteUserAddress = authService.getLoggedInUserDetail().getRemoteAddress();
		String caseTicket = authService.getLoggedInUserDetail().getTicket();
		String[] creds = new String[] {myMachineId, shareKey, realm, originNodeId, remoteUserAddress, caseTicket};

		envMap.put(JMXConnector.CREDENTIALS, creds);

		return connect(peer,serviceUrlStr,envMap, Boolean.FALSE);
	}

	/* Quick test to determine whether peer is reachable */
    boolean isPortReachable(String serverIp, int port, int timeout) {
        // Returns false for an unresolved name, a refused connection or a timeout; any connect
        // exception is logged at debug level and swallowed.
        boolean result = false;
        Socket sock = new Socket();
        try {
            InetSocketAddress sockAddress = new InetSocketAddress(serverIp, port);
            if (sockAddress.isUnresolved()) {
                logger.warn("Server address {} is unresolved.", serverIp);
                // Returning here still runs the finally block, so the unconnected socket is closed
                // on this path as well.
                return result;
            }
            logger.trace("Try connecting to {}:{} ... ", serverIp, port);
            sock.connect(sockAddress, timeout);
            result = sock.isConnected();
            logger.trace("Result: {}.", result);
        } catch (Exception e) {
            logger.debug("Connecting to " + serverIp + ":" + port + ".", e);
        } finally {
        	try {
                sock.close();
                logger.trace("Testing socket is closed {}.", sock.isClosed());
			} catch (IOException e) {
				logger.debug("Could not close the testing socket.");
			}
        }
        return result;
    }

    /* Perform peer connection */
	private PeerEntry connect(String peer, String serviceUrlStr, HashMap envMap, Boolean isUserAuth) {
		// Shared connection routine for all three flavors; it either returns an entry with
		// connector and zebiJmxServer set, or throws a ZebiException with no connector left open.
		PeerZebiJmxServer zebiJmxServer = null;

        PeerEntry entry = null;

        String machineNameLabel;
        String machineName;
        // Chooses the wording of error messages: for example, if peer "NodeB" matches the cluster
        // peer node name "nodeb", messages read "Node '<peer host name>'", otherwise "host
        // '<peer>'".
        if (peer.equalsIgnoreCase(clusterService.getPeerNodeName())) {
            machineNameLabel = "node";
            machineName = clusterService.getPeerHostNameWithoutRefresh();
        } else {
            machineNameLabel = "host";
            machineName = peer;
        }

        try {
			logger.trace("ServerURL='{}' used to connect to {}.", serviceUrlStr, peer);
			JMXServiceURL serviceUrl = new JMXServiceURL(serviceUrlStr);
			// The probe gives a fast, timeout-bounded failure before JMXConnectorFactory.connect,
			// which has no timeout set here.
			boolean isReachable =
                    this.isPortReachable(serviceUrl.getHost(), getPort(), getConnectionTimeout());
			if (!isReachable) {
                // Thrown inside the try, this exception passes through the ZebiException catch
                // below unchanged and keeps the EZEBI_HOST_UNREACHABLE code.
                throw new ZebiException(
					StringUtils.capitalize(machineNameLabel) +" '" +
						machineName +"' " +
						systemInfoService.getArrayOSName() +
                            " is not reachable. Please check the network connection and make sure " +
                            machineNameLabel + " '" + machineName + "' " +
						systemInfoService.getArrayOSName() + " Web UI is running.",
						ZebiErrorCode.EZEBI_HOST_UNREACHABLE,
						"Unable to connect to '"+ machineName +"':'" + serviceUrl.getPort()+"'."
					);
			}

			logger.trace("EnvironmentMap='{}' used to connect to {}.", envMap, peer);

			entry = new PeerEntry();
            // User entries record the composite cache key as their peer, so cleanupConnection
            // removes the host mapping under that key rather than the bare peer.
            entry.peer = (isUserAuth)?getUserCacheKey(peer):peer;

			entry.connector = JMXConnectorFactory.connect(serviceUrl, envMap);

			//Create a new connection with cache.
			try {
				zebiJmxServer =  new PeerZebiJmxServer(entry.connector.getMBeanServerConnection(), peer, this.cacheEnabled );
			} catch (IOException ioe) {
				// If obtaining the MBean server connection fails, the just-opened connector is
				// closed before rethrowing, and the IOException then reaches the handler below.
				try {
					entry.connector.close();
				} catch (IOException ce) {
					logger.debug("Closing JMX connection.", ce);
				}
				throw ioe;
			}
            entry.zebiJmxServer = zebiJmxServer;
        } catch( MalformedURLException me ) {
			final String msg = "JMX service URL is not valid. Check JMX configuration file.";
			logger.error(msg,me);
            throw new ZebiException(msg,me );
		} catch (IOException e) {
			Throwable cause = e.getCause();
			// The cause decides the error: a CommunicationException becomes a host-unreachable
			// ZebiException, an SSL handshake failure gets certificate advice, and anything else
			// logs the full message but throws only the plain one.
			if (cause instanceof CommunicationException) {
                final String msg = "Failed to connect to " +
                    machineNameLabel +  " '" +
						machineName +"'. Please make sure network configuration is correct.";
				logger.error(msg, e);
                throw new ZebiException(msg, ZebiErrorCode.EZEBI_HOST_UNREACHABLE);
			} else {
				String msg;
				String plainMsg;
				if (cause instanceof SSLHandshakeException) {
                    msg = "Failed to connect to " +
                        machineNameLabel + " '" +
							machineName +
                            "' caused by SSL communication errors. Please make sure " +
                            machineNameLabel + "'s SSL certificate is imported properly.";
					plainMsg = msg;
				} else {
                    msg = "Failed to connect to " +
                        machineNameLabel + " '" +
							machineName +"'. Caused by: " +
							e.getMessage();
                    plainMsg = "Failed to connect to " +
                        machineNameLabel + " '" + machineName + "'";
                }
				logger.error(msg, e);
                throw new ZebiException(plainMsg );
			}
		} catch (ZebiException ze) {
			throw ze;
		} catch (Exception e) {
            String msg = "Failed to connect to " +
                machineNameLabel + " '" + machineName +
                "'. Reason: " +
                e.getMessage();
            logger.error(msg, e);
            throw new ZebiException( msg, ZebiErrorCode.EZEBI_HOST_UNREACHABLE );
        }

		return entry;
	}

    private String getUserCacheKey(String peer) {
        String currentUserName = authenticationService.getLoggedInUserName();
        AuthenticationDetails details = authenticationService.getLoggedInUserDetail();

        //Make a composite key for intelliZebi cache callers
        return details.getUserAccountType()+":"+currentUserName +
                "@"+ peer+"#"+
                IntelliPermissionService.getIntelliPermissionGranted().ordinal()+"#"+
                details.getRemoteAddress();
    }
    /**
     * Same placeholder, wait and notify protocol as getOpenZebiJmxServer, but keyed by the
     * composite user key and stored in cachedUserServerMap, the only map the cleaner thread
     * sweeps.
     */
    public PeerZebiJmxServer getUserAuthJmxServer(String peer, boolean isHAPeer) {
        JMXThreadClientSocketFactory.setHostName(peer);

        PeerEntry entry = null;
        boolean newConnection = false;

        if (this.cacheEnabled) {
            // The key is computed once here from the calling thread's login details, and the same
            // key is used for insertion and for removal on failure.
            String key = getUserCacheKey(peer);

            synchronized (cachedUserServerMap) {
                entry = cachedUserServerMap.get(key);
                if (null == entry) {
                    entry = new PeerEntry();
                    cachedUserServerMap.put(key, entry);
                    newConnection = true;
                }
            }

            logger.trace("Get User Auth for peer:{}, new connection:{}", peer, newConnection);
            if (!newConnection) {
                synchronized (entry) {
                    while ((entry.exception == null) && (entry.connector == null)) {
                        try {
                            logger.trace( "User Auth waiting on peer:{}, new connection:{}", peer, newConnection );
                            entry.wait();
                        } catch (InterruptedException e) {
                            logger.error("User Auth peer {} connection waiting error :", peer, e);
                            throw new ZebiException(e);
                        }
                    }
                }
            } else {
                try {
                    PeerEntry peerEntry = _getUserAuthJmxServer(peer, isHAPeer);

                    synchronized( entry ) {
                        entry.zebiJmxServer = peerEntry.zebiJmxServer;
                        entry.peer = peerEntry.peer;
                        entry.connector = peerEntry.connector;
                        entry.cacheMap = cachedUserServerMap;
                        entry.connector.addConnectionNotificationListener(this, null, entry);
                    }
                } catch (Exception e) {
                    logger.error("User Auth Connection error:{}", e.getMessage());
                    synchronized( entry ){
                        entry.exception = e;
                    }

                    //If connection has failed remove the peer from the cache.
                    synchronized (cachedUserServerMap) {
                        cachedUserServerMap.remove(key);
                    }
                } finally {
                    logger.trace("User Auth notify for peer:{}, new connection:{}", peer, newConnection);
                    synchronized( entry ){
                        entry.notifyAll();
                    }
                }
            }

            //If connection has failed throw exception to caller
            if (entry.exception != null) {
                if( entry.exception instanceof ZebiException) {
                    throw (ZebiException)entry.exception;
                } else {
                    throw new ZebiException( entry.exception );
                }
            }
        } else {
            entry = _getUserAuthJmxServer(peer, isHAPeer);
        }

        entry.lastAccessTime = System.currentTimeMillis();
        return entry.zebiJmxServer;
    }

    /*
    Retrieve user account parameters for remote IntelliZebi
  */
    private PeerEntry _getUserAuthJmxServer(String peer, boolean isHAPeer) {
        // haToken stays empty for other peers; for peers with the flag set it carries the reserved
        // account's shared key.
        String haToken = "";
        if( isHAPeer ) {
            MachineAccount iAccount = machineAccountDao.findByPeer(ACCOUNT_RESERVED_FOR_ZEBI_HA);
            //Add HA token, internal password
            haToken = iAccount.getSharedKey();
            // Callers with the system role authenticate as the reserved account itself; all other
            // callers send their own user name and password together with the token.
            if( authService.isSystemRole() ){
                return _getUserAuthJmxServer(peer, iAccount.getMyHostName(), iAccount.getSharedKey(),haToken);
            }
        }

        String currentUserName = authenticationService.getLoggedInUserName();
        String currentCredentials = authenticationService.getLoggedInUserPassword();

        return _getUserAuthJmxServer(peer, currentUserName, currentCredentials,haToken);
    }

    /**
     * Credentials are an eight-element array: user name, password, empty realm, management GUID,
     * remote address, ticket, token and the permission level name.
     */
    private PeerEntry _getUserAuthJmxServer(String peer, String username, String password, String haToken) {
        //Connect to peer
        String serviceUrlStr = String.format(userServiceUrlFormat, peer, peer);
        HashMap envMap = new HashMap(connectionEnvMap);
        String realm = "";
        String originNodeId = clusterService.getManagementGuid(false);
        AuthenticationDetails details = authService.getLoggedInUserDetail();
        String remoteUserAddress = details.getRemoteAddress();
        String caseTicket = details.getTicket();
        String intelliPermissionGranted =
                IntelliPermissionService.getIntelliPermissionGranted().name();
        String[] creds = new String[] {username, password, realm, originNodeId, remoteUserAddress, caseTicket, haToken, intelliPermissionGranted};

        envMap.put(JMXConnector.CREDENTIALS, creds);

        return connect(peer,serviceUrlStr,envMap, Boolean.TRUE);
    }

	/**
	 * The listener is removed before closing so the notification sent while closing does not route
	 * back into handleNotification; each step catches its own failure so the close is still
	 * attempted.
	 */
	protected void destroyPeerEntry(PeerEntry entry) {
		logger.trace("Destroy peer entry to '{}'.", entry.peer);

		try {
			entry.connector.removeConnectionNotificationListener(this);
		} catch (Exception e) {
			logger.error("Removing JMX connection listener.", e);
		}
		try {
			entry.connector.close();
		} catch (Exception e) {
			logger.error("Closing JMX connection.", e);
		}
	}

	/**
	 * Synchronized on the manager so notifications arriving on several threads run cleanups one at
	 * a time.
	 */
	private synchronized void cleanupConnection(PeerEntry entry) {

		if (null == entry.cacheMap) {
			return;
		}
		boolean removed;
		synchronized (entry.cacheMap) {
			// PeerEntry does not override equals, so this removes by identity; false means the
			// entry was already evicted by the cleaner or never stored, and nothing is closed
			// twice.
			removed = entry.cacheMap.values().remove(entry);
		}
		if (false == removed) {
			logger.debug("Unable to find peer entry in the cache map, peer:'{}',", entry.peer);
			return;
		}

		destroyPeerEntry(entry);

		// Runs only after a successful removal, so a host mapping is removed once per evicted
		// entry.
		JMXThreadClientSocketFactory.removeHostMapping(entry.peer);
	}

	/**
	 * OPENED counts as a cleanup signal only on a thread whose name contains "heartbeat"; CLOSED,
	 * FAILED and NOTIFS_LOST always evict, and every other type is logged and ignored.
	 */
	@Override
	public void handleNotification(Notification notification, Object handback) {
		logger.trace("HandleNotification: {}, object:{}", notification, handback);
		String type = notification.getType();
		boolean cleanup = false;

        logger.debug("JMX Notifiction type: {}.", type);
		if (JMXConnectionNotification.OPENED.equals(type)) {
			String threadName = Thread.currentThread().getName();
			if (threadName.contains("heartbeat")) {
				cleanup = true;
			}
		} else if (JMXConnectionNotification.CLOSED.equals(type) ||
				JMXConnectionNotification.FAILED.equals(type) ||
				JMXConnectionNotification.NOTIFS_LOST.equals(type)) {
			cleanup = true;
        } else {
            logger.debug("Un-processed notifiction type: {}.", type);
			return;
		}

		if (handback instanceof PeerEntry) {
			if (cleanup) {
				cleanupConnection((PeerEntry) handback);
			}
		} else {
			logger.warn("Unexpected handback class:'{}' notifiction handler.", handback.getClass());
		}
	}

	/**
	 * Called at container shutdown; it closes every cached connector in all three maps but leaves
	 * the map contents in place.
	 */
	@Override
	public void destroy() throws Exception {
		for(PeerEntry entry : cachedOpenServerMap.values()) {
			destroyPeerEntry(entry);
		}
		for(PeerEntry entry : cachedMachineServerMap.values()) {
			destroyPeerEntry(entry);
		}
		for(PeerEntry entry : cachedUserServerMap.values()) {
			destroyPeerEntry(entry);
		}
	}

    /**
     * Starts the daemon cleaner after initialization; a failure to start is only logged, so
     * entries are then never evicted by age.
     */
    @PostInitialize
    public void startService(){
        try {
            cacheCleanerThread = new Thread(new CacheCleanerTask());
            cacheCleanerThread.setDaemon(true);
            cacheCleanerThread.setName("Jmx-Cache-Cleaner-Thread");
            cacheCleanerThread.start();
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Clearing the flag first and then interrupting wakes the sleeping cleaner, whose loop sees
     * the cleared flag and exits.
     */
    @PreDestroy
    public void stopService() {
        if (cacheCleanerThread != null) {
            cacheCleanerEnabled = false;
            cacheCleanerThread.interrupt();
            cacheCleanerThread = null;
        }
    }

    /**
     * Sweeps only cachedUserServerMap; open and machine entries leave their maps through
     * connection notifications or destroy.
     */
    class CacheCleanerTask implements Runnable {
        @Override
        public void run() {
            // The system role is granted once before the loop, so every sweep runs on this thread
            // after the grant.
            authService.grantSystemRole();

            // 3 hours is 10,800,000 ms and 6 hours is 21,600,000 ms; with sweeps every 3 hours an
            // idle entry is evicted between 6 and 9 hours after its last access.
            final long cleanUpInterval = 3 * 60 * 60 * 1000;
            //If cache marked stale for 6 hours then clean
            final long staleInterval = 6 * 60 * 60 * 1000;
            while (cacheCleanerEnabled) {
                try {
                    Thread.sleep(cleanUpInterval);
                    // Holding the map lock while sweeping keeps getters from inserting or reading
                    // user entries mid-iteration; removal goes through the iterator to avoid a
                    // ConcurrentModificationException.
                    synchronized (cachedUserServerMap) {
                        long now = System.currentTimeMillis();
                        Iterator<PeerEntry> it = cachedUserServerMap.values().iterator();
                        while(it.hasNext()) {
                            PeerEntry entry = it.next();
                            // Entries with a zero stamp, such as placeholders still connecting,
                            // are never evicted here.
                            if( entry.lastAccessTime != 0 && (now - entry.lastAccessTime) > staleInterval) {
                                if (cacheCleanerEnabled) {
                                    it.remove();
                                    destroyPeerEntry(entry);
                                } else {
                                    // A stop request during a sweep ends it at once without
                                    // closing further stale entries.
                                    break;
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // interrupted exception is nothing to worry about
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }
}
