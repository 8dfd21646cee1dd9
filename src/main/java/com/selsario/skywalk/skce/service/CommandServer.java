/*
 * Accepts client connections on a socket bound to the given host and port, and hands each one,
 * with the shared CommandHelper, to a CommandWorker on a cached pool of daemon threads. run binds
 * first, then loops on accept until stop sets isStopped and closes the socket.
 */
package com.selsario.skywalk.skce.service;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.skce.worker.CommandWorker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on the loopback interface and hands each client connection to a command worker.
 *
 */
public class CommandServer implements Runnable {
    protected ServerSocket serverSocket = null;
    protected int serverPort;
    protected String serverHost;
    protected volatile boolean isStopped = false;
    protected ExecutorService poolExecutor;

    protected CommandHelper commandHelper;

    protected final Logger logger = LoggerFactory.getLogger(CommandServer.class);

    public CommandServer(String host, int port, CommandHelper helper) {
        this.serverHost = host;
        this.serverPort = port;
        this.commandHelper = helper;

        SelsarioThreadFactory ttf = new SelsarioThreadFactory("CW");
        ttf.setDaemon(true);
        this.poolExecutor = Executors.newCachedThreadPool(ttf);
    }

    @Override
    public void run() {
        try {
            InetAddress localhost = InetAddress.getByName(serverHost);
            // A backlog of 0 lets ServerSocket use its default queue length, and only the given
            // address is bound.
            serverSocket = new ServerSocket(serverPort, 0, localhost);
        }
        catch (IOException e) {
            // A bind failure ends run with an unchecked exception before any client is accepted.
            throw new RuntimeException(e.getMessage(), e);
        }

        while (!isStopped) {
            Socket clientSocket = null;
            try {
                clientSocket = serverSocket.accept();
                poolExecutor.execute(new CommandWorker(clientSocket, commandHelper));
            }
            catch (RejectedExecutionException re) {
                // ignore, but log
                logger.error(re.getMessage());
                // clientSocket is null only if accept itself threw, so a socket the executor
                // refused is closed here rather than left open.
                if (clientSocket != null) {
                    try {
                        clientSocket.close();
                    }
                    catch (Exception ce) {
                        logger.trace(ce.getMessage());
                    }
                }
            }
            catch (Exception e) {
                logger.error(e.getMessage());
                // Closing the socket in stop makes accept throw; isStopped tells that apart from
                // other errors, which just loop back to accept again.
                if (isStopped) {
                    logger.trace("Command Server Stopped.");
                    return;
                }
            }
        }
        poolExecutor.shutdown();
    }

    // Stops command Server
    public synchronized void stop() {
        // Set before the socket is closed, so the accept failure this close causes is read as a
        // stop.
        isStopped = true;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (poolExecutor != null && (!poolExecutor.isShutdown() || !poolExecutor.isTerminated())) {
                poolExecutor.shutdownNow();
            }
        }
        catch (IOException e) {
            logger.error(e.getMessage());
        }
    }
}
