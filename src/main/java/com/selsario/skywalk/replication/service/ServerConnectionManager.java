package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ServerSocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.serialization.ValidatingObjectInputStream;
import org.apache.commons.lang.SerializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages a set of ports, which binds to one or more interface and
 * listens on incoming connections. Each incoming connection is held
 * until the {@link #accept(Serializable)} is called to retrieve
 * it with a meaningful tokens identify the incoming connection. If no one
 * calls {@link #accept(Serializable)} to claim the connection within certain
 * period, the connection will be dropped.
 * 
 * Tokens are {@link ReplicationToken}s: the bytes of an incoming token are read only if they hold
 * no class other than {@link ReplicationToken} and the {@link UUID} in it.
 * 
 * When the token is a {@link ReplicationToken}, then its partnerHostGUID
 * is verified against the management guid of this system.
 * 
 */
public class ServerConnectionManager<T extends Serializable> {
    private final Logger logger = LoggerFactory.getLogger(ServerConnectionManager.class);

    /**
     * Represents the listener for one local port.
     */
    private class ServerSocketInfo {
        Integer                      port;
        ServerSocket                 socket;
        ServerSocketFactory          factory;
        Thread                       thread;

        // held while the server socket is being created.
        Lock                         lock;
    }

    private class ConnectionInfo {
        T    token;
        Thread thread;
        Socket socket;
        long createTime;
    }

    /**
     * List of local ports managed.
     */
    private Map<Integer, ServerSocketInfo>                            activeSocket;

    /**
     * List of connection received already but not claimed.
     */
    private Map<T, ConnectionInfo>                                    activeConnection;
    private List<ConnectionInfo> establishedConnection;

    private ThreadPoolExecutor                                        executor;

    private Timer cleanupTimer;

    private class SocketListener implements Runnable {
        ServerSocketInfo ssi;

        private class Reception implements Runnable {
            Socket socket;

            public Reception(Socket socket) {
                this.socket = socket;
            }

            @Override
            public void run() {
                processConnection(socket);
            }

        }

        public SocketListener(ServerSocketInfo ssi) {
            this.ssi = ssi;
        }

        @Override
        public void run() {
            ServerSocket serverSocket = ssi.socket;

            while (!Thread.currentThread().isInterrupted()) {
                Socket newSocket = null;
                try {
                    newSocket = serverSocket.accept();
                    Reception reception = new Reception(newSocket);
                    executor.submit(reception);
                } catch (RejectedExecutionException ree) {
                    logger.warn("Processing request from {} is rejected.", newSocket.getInetAddress(), ree);
                    IOUtils.closeQuietly(newSocket);
                } catch (IOException e) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    logger.warn("Listening on socket port:{} error.", ssi.port, e);
                    break;
                }
            }
        }
    }

	public String managementGuid;
    /**
     * prvoide a reasonable default, 3s
     */
    private int readTimeout = 3 * 1000;
    private long connectionIdleTimeout = 60 * 1000;

    /**
     * Initialize the ServerSocketManager.
     */
    public ServerConnectionManager(final String managementGuid) {
        activeSocket = new HashMap<Integer, ServerSocketInfo>();
        activeConnection = new HashMap<T,
                ServerConnectionManager<T>.ConnectionInfo>();
        establishedConnection = 
                new ArrayList<ServerConnectionManager<T>.ConnectionInfo>();
		this.managementGuid = managementGuid;
        SelsarioThreadFactory threadFactory = new SelsarioThreadFactory("SCM");
        threadFactory.setDaemon(true);

        executor = new ThreadPoolExecutor(1, 10, 5, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(50), threadFactory);
    
        cleanupTimer = new Timer("SCM-Idle-Cleane", true);
        cleanupTimer.scheduleAtFixedRate(new TimerTask() {
            
            @Override
            public void run() {
                cleanIdleConnection(false);
            }
        }, connectionIdleTimeout, connectionIdleTimeout);
    }

    /**
     * Return the token from the InputStream of the socket.
     */
    private T readToken(Socket socket) throws IOException {
        byte sizeBytes[] = new byte[2];

        int oldTimeout = socket.getSoTimeout();
        socket.setSoTimeout(readTimeout);

        InputStream is = socket.getInputStream();
        int ret = is.read(sizeBytes);
        if (ret == 1) {
            ret = is.read(sizeBytes, 1, 1);
        }
        if (ret < 0) {
            throw new IOException("Connection closed by peer?");
        }

        // two-byte little-endian length of the serialized token
        int size = (sizeBytes[0] & 0xff) + ((sizeBytes[1] & 0xff) << 8);
        byte tokenBytes[] = new byte[size];
        IOUtils.readFully(is, tokenBytes);

        T token = null;
        Object obj = null;
        try {
            obj = new ValidatingObjectInputStream(new ByteArrayInputStream(tokenBytes))
                    .accept(ReplicationToken.class, UUID.class).readObject();
            token = (T) obj;
        } catch (SerializationException se) {
            throw new IOException("Unable to deserialize token.", se);
        } catch (Exception e) { // CHECKSTYLE IGNORE THIS LINE
            throw new IOException("Failed to deserialize token, got " + obj + ".", e);
        }

        socket.setSoTimeout(oldTimeout);
        return token;
    }

    /**
     * Process connection from peer.
     * The processing means to read the token for the connection, and
     * placed it onto the pending list, waiting for someone to claim the token
     * connection.
     * 
     * If there is already another pending connection using the same token,
     * then close the old connection and replace the map entry with the new
     * socket.
     */
    protected void processConnection(Socket newSocket) {
        T token = null;
        Socket oldSocket = null;

        // Step 1: Read the token.
        try {
            token = readToken(newSocket);

            byte[] verification = new byte[1];
            if (verifyToken(token)) {
                verification[0] = 0;
            } else {
                verification[0] = 1;
            }
            OutputStream outputStream = newSocket.getOutputStream();
            outputStream.write(verification);
            outputStream.flush();
            if (verification[0] != 0) {
                IOUtils.closeQuietly(newSocket);
                return;
            }
        } catch (Exception e) { // CHECKSTYLE IGNORE THIS LINE
            logger.debug("Failed to process connections from {}.", newSocket.getInetAddress(), e);
            IOUtils.closeQuietly(newSocket);
            return;
        }

        ConnectionInfo ci = null;
        ConnectionInfo tempCi = new ConnectionInfo();
        tempCi.token = token;

        // Step 2: Place the socket and wake up the waiting thread if any.
        synchronized (activeConnection) {
            ci = activeConnection.get(token);
            if (ci == null) {
                ci = tempCi;
                activeConnection.put(token, ci);
            } else {
                // other waiting for it.
                establishedConnection.remove(ci);

            }
            // mark the current to be the youngest.
            establishedConnection.add(ci);

            synchronized (ci) {
                if (ci.socket != null) {
                    oldSocket = ci.socket;
                }
                ci.createTime = System.currentTimeMillis();
                ci.socket = newSocket;
                ci.notifyAll();
            }
        }

        // make sure the any old socket is closed.
        if (oldSocket != null) {
            logger.debug("Closing old socket with the same token {}.", token);
            IOUtils.closeQuietly(oldSocket);
        }
    }

    /**
     * Verify the received token from peer. When the token is a {@link ReplicationToken}, its
     * partner-host guid must match the management guid of this system.
     */
    private boolean verifyToken(T token) throws Exception {
        if (token instanceof ReplicationToken) {
            String partnerHostGUID = ((ReplicationToken) token).getPartnerHostGUID();
            if (!this.managementGuid.equals(partnerHostGUID)) {
                return false;
            }
        }
        return true;
    }

    private void cleanIdleConnection(boolean all) {
        long now = System.currentTimeMillis();
        long expired = now - (all ? 0 : connectionIdleTimeout);
        synchronized (activeConnection) {
            for (ConnectionInfo ci = null; 
                    (establishedConnection.size() > 0) && (ci = establishedConnection.get(0)) != null;) {
                synchronized (ci) {
                    if (ci.createTime <= expired) {
                        logger.debug("Removing idle connection from {} with token '{}'.",
                                ci.socket.getInetAddress(), ci.token);
                        IOUtils.closeQuietly(ci.socket);
                        activeConnection.remove(ci.token);
                        establishedConnection.remove(0);
                    } else {
                        break;
                    }
                }
            }
            
            if (!all) {
                return;
            }
            
            for (ConnectionInfo aci : activeConnection.values()) {
                synchronized (aci) {
                    if (aci.thread != null) {
                        aci.thread.interrupt();
                    }
                }
            }
            activeConnection.clear();
        }

    }
    /**
     * Accept an incoming connection with certain timeout. The waiting timeout could be specified;
     * a timeout of 0 waits until a connection arrives.
     *
     * @param token
     *          the token to accept
     * @param timeout
     *          the max duration to wait for the incoming connection.
     * @return
     *          the connected socket, or null if no connection arrived within the timeout.
     */
    public Socket accept(T token, long timeout) throws InterruptedException,
            IOException {
        ConnectionInfo ci = null;
        ConnectionInfo tempCi = new ConnectionInfo();

        tempCi.token = token;
        tempCi.thread = Thread.currentThread();

        // Step 1: Get the mutex
        synchronized (activeConnection) {
            ci = activeConnection.remove(token);
            if (ci != null) {
                establishedConnection.remove(ci);
                return ci.socket;
            }

            ci = tempCi;
            activeConnection.put(token, ci);
        }

        if (executor.isShutdown()) {
            throw new IOException("Connection Manager is shutting down.");
        }

        // Step 2: Wait for the fill-in from the socket listener.
        synchronized (ci) {
            if (ci.socket == null) {
                ci.wait(timeout);
            }
        }

        if (executor.isShutdown()) {
            throw new IOException("Connection Manager is shutting down.");
        }

        synchronized (activeConnection) {
            ci = activeConnection.remove(token);
            if (ci != null) {
                establishedConnection.remove(ci);
            }
        }

        if (ci == null) {
            String msg = "No connection info for token " + token + ", "
                    + "multiple guys waiting for it.";
            logger.warn(msg);
            throw new IOException(msg);
        }

        return ci.socket;
    }

    /**
     * This is similar to {@link #accept(Serializable, long)} without timeout waiting on
     * the connection.
     */
    public Socket accept(T token) throws InterruptedException, IOException {
        return accept(token, 0);
    }

    /**
     * Add a factory to the list, which will call createServerSocket
     * for the given port number to generate a listener for begin
     * accepting connections.
     * 
     */
    public void addPort(int port, ServerSocketFactory factory)
            throws IOException {
        ServerSocketInfo ssi = null;
        Integer portInt = new Integer(port);

        // Step 1: check and prepare for the input
        synchronized (activeSocket) {
            if (executor.isShutdown()) {
                throw new IOException("Connection Manager is shutting down.");
            }

            ssi = activeSocket.get(portInt);

            if (null != ssi) {
                throw new IOException("Port " + port + " is in use.");
            }

            ssi = new ServerSocketInfo();

            // The port entry will be locked and released after the
            // serverSocket is created and running.
            ssi.lock = new ReentrantLock();
            ssi.lock.lock();
            ssi.port = portInt;
            ssi.factory = factory;

            activeSocket.put(portInt, ssi);
        }

        assert(ssi != null);
        
        
        // Step 2: create the server socket without holding the activeSocket lock.
        // Lock the ssi so others are blocked while we are creating
        // the serverSocket.
        try {
            ssi.socket = factory.createServerSocket(port);
        } catch (IOException e) {
            ssi.lock.unlock();

            synchronized (activeSocket) {
                ServerSocketInfo activeSsi = activeSocket.get(portInt);
                if (activeSsi == ssi) {
                    activeSocket.remove(portInt);
                }
            }
            throw e;
        }

        // Step 3: create the accept-listener thread
        ssi.thread = new Thread(new SocketListener(ssi));
        ssi.thread.setDaemon(true);
        ssi.thread.setName("SvrCnnMgr" + ssi.port);
        ssi.thread.start();

        ssi.lock.unlock();
    }

    public boolean isPortActive(int port) {
        synchronized (activeSocket) {
            ServerSocketInfo ssi = activeSocket.get(new Integer(port));
            if (ssi != null) {
                return ssi.socket != null;
            }
        }
        return false;
    }

    public boolean removePort(int port) {
        // not implemented yet
        throw new UnsupportedOperationException("Not Implemented Yet.");
    }

    public void shutdown() {
        executor.shutdown();
        synchronized (activeSocket) {
            for (ServerSocketInfo ssi : activeSocket.values()) {
                // wait until the server socket is created before shutting
                // it down.
                ssi.lock.lock();
                try {
                    if (ssi.socket != null) {
                        // stop the accept thread
                        ssi.thread.interrupt();
    
                        // close the socket to interrupt thread blocking accept()
                        IOUtils.closeQuietly(ssi.socket);
    
                        // wait for the thread die before leaving the locking here
                        ssi.thread.join();
                    }
                } catch (Exception e) { // CHECKSTYLE IGNORE THIS LINE
                    logger.warn("Shuting down connection manager port:{}.", ssi.port, e);
                } finally {
                    ssi.lock.unlock();
                }
            }
            activeSocket.clear();
        }
        cleanupTimer.cancel();
        cleanIdleConnection(true);
    }
}
