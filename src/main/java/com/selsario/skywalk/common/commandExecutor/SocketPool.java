package com.selsario.skywalk.common.commandExecutor;

import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one socket to the command server, opened lazily. Nothing is synchronized, so
 * callers must stay on one thread.
 */
public class SocketPool {
	private static Logger logger = LoggerFactory.getLogger(SocketPool.class);
	
	private final int socketPort;
	private final String socketHost;
	private Socket socket;

	public SocketPool(String host, int port) {
		socketHost = host;
		socketPort = port;
	}
	
	/*
	 * Returns the socket member variable, re-initialising it first if it is null.
	 */
	public Socket getSocket() {
		// If connecting fails, the socket stays null and null is returned.
		if(socket == null) {
			reInitCmdServerSocket();
		}
		
		return socket;
	}
	
	/*
	 * this is not thread-safe , but we have a single-threaded executor in place
	 * please do not execute execute() of multiple CmdSocketWorker objects from multiple threads
	 */
	private void resetCmdServerSocket() {
        try {
            if(socket != null) {
                socket.close();
                socket = null;
            }
        }
        catch(Exception e) {
        	logger.error("Exception when trying to resetCmdServerSocket", e);
        }
    }
	
	/**
	 * Closes any current socket before connecting; if the connect fails, the field is left null.
	 */
	public void reInitCmdServerSocket() {
        resetCmdServerSocket();

        try {
        	socket = new Socket(socketHost, socketPort);
        	logger.debug("Established new socket to command executor server");
        }
        catch(Exception e) {
        	logger.error("Exception when trying to reInitCmdServerSocket", e);
        }
    }
	
	public void closeSocket() {
        try {
            logger.debug("About to close socket to cmd exec server..");
            if(socket != null) {
                socket.close();
                socket = null;
                logger.debug("Closed socket to cmd exec server.");
            }
        }
        catch(Exception e) {
        	 socket = null; //the socket is unusable now, so set it to null.
        	 logger.error("Exception when trying to closeSocket", e);
        }
    }
	
	/**
	 * Unlike closeSocket, this does not clear the field.
	 */
	public void shutdown() {
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
				logger.error("Unable to close socket gracefully", e);
			}
		}
	}
}
