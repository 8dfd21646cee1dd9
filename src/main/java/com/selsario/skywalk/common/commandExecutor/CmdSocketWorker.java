/*
 * Sends one command over a connection from the shared SocketPool and reads back an exit status and
 * an optional text response. A request frame is a 4-byte length followed by the command bytes. The
 * reply is a 4-byte exit status, a 4-byte length and then that many payload bytes. execute stores
 * the payload in response for subclasses to return. The socket is closed after every attempt, so
 * the next getSocket opens a new connection, and up to two I/O failures are tolerated before -1 is
 * returned.
 */
package com.selsario.skywalk.common.commandExecutor;

import com.selsario.skywalk.common.util.DataTypeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdSocketWorker {
	private static Logger logger = LoggerFactory.getLogger(CmdSocketWorker.class);
	
	protected SocketPool socketPool;
	protected String command;
	protected String response;

	public CmdSocketWorker(String command, SocketPool socketPool) {
		this.command = command;
		this.socketPool = socketPool;
	}

	/**
	 * Returns the exit status sent by the server; response stays null unless a payload of 1 to
	 * 1,048,576 bytes arrives. Exceptions other than I/O ones stop the loop at once and also give
	 * -1.
	 */
	public int execute() throws Exception {
		response = null;
		int retryCount = 0;
		
		Socket socket = socketPool.getSocket();		
		
		// Each pass is one attempt; a missing socket or an IOException (SocketException is a
		// subclass) counts as one retry, so at most two attempts are made.
		while (retryCount !=2) {
		    InputStream is = null;
	        OutputStream os = null;
	        try {
	            byte[] dataArray = getDataByteArray();
	            // The finally block clears the local socket after a failed attempt, so a new one
	            // is fetched from the pool here.
	            if (socket == null) {
	            	socket = socketPool.getSocket();
	            }
	            
	            if (socket == null) {
	            	logger.error("Failed to run the command:" + command + ". \n Socket connection could not be established while trying to resetCmdServerSocket");
	            	retryCount++;
	                continue;
	            }
	            
	            os = socket.getOutputStream();
	            
	            os.write(dataArray);
	            os.flush();
	            
	            is = socket.getInputStream();

	            // response: 4-byte exit status, 4-byte length, then the payload
	            byte[] exitStatusBytes = new byte[4];
	            is.read(exitStatusBytes, 0, 4);
	            int exitStatus = DataTypeUtils.byteArrayToInt(exitStatusBytes);
	            logger.debug("Got this exit status: {}", exitStatus);

	            byte[] lengthBytes = new byte[4];
	            is.read(lengthBytes, 0, 4);
	            int lengthToRead = DataTypeUtils.byteArrayToInt(lengthBytes);
	            logger.debug("Remaining length to read obtained as: {}", lengthToRead);

	            if(lengthToRead <= 0) {
	                logger.debug("Response length is 0.");
	                return exitStatus;
	            }

	            // 1 << 20 is 1,048,576 bytes; larger payloads are not read and response stays
	            // null.
	            if(lengthToRead > (1<<20)) {
	                logger.debug("Response length is > 1MB:{} so ignoring", lengthToRead);
	                return exitStatus;
	            }

	            byte[] buffer = new byte[4096];
	            ByteArrayOutputStream bOS = new ByteArrayOutputStream(); 
	            int len = -1;
	            // Reads in chunks of up to 4096 bytes until the announced length is used up or the
	            // stream ends; e.g. with 5000 announced, a 4096-byte read leaves 904 and the loop
	            // reads again.
	            while (lengthToRead > 0 && (len = is.read(buffer)) != -1) {
	                lengthToRead -= len;
	                bOS.write(buffer, 0, len);
	            }

	            bOS.flush();
	            bOS.close();
	            // Decodes with the platform default charset.
	            response = bOS.toString();
	            logger.debug("Got this response: {}", response);

	            return exitStatus;
	        }
	        catch (Exception e) {
	        	if (e instanceof SocketException || e instanceof IOException) {
	        		retryCount++;
	        		logger.error("Socket disconnected so trying again..");
	        	} else {
	        		logger.error("Failed to run the command:" + command, e);
	        		break;
	        	}
	        } finally {
	        	// Runs after every attempt, including the early returns, so the pooled socket is
	        	// closed and cleared and the next call opens a fresh connection through getSocket.
	        	socketPool.closeSocket();
	        	socket = null;
	                if(is != null) {
	                    try {
	                        is.close();
	                    } catch (IOException ioe) {}
	                }
	                if(os != null) {
	                    try {
	                        os.close();
	                    } catch (IOException ioe) {}
	                }
	        }
		}
		//By default, we return -1 in case while retry has failed
		return -1;
	}

	/**
	 * Request frame is a 4-byte length from DataTypeUtils followed by the command bytes. E.g. "ls
	 * -l" gives 4 + 5 = 9 bytes. The length is the byte count that getBytes yields.
	 */
	protected byte[] getDataByteArray() {
	    byte[] commandBytes = command.getBytes();
	    int length = commandBytes.length;
	    byte[] dataArray = new byte[4+length];
	    byte[] lengthBytes = DataTypeUtils.intToByteArray(length);
	    System.arraycopy(lengthBytes, 0, dataArray, 0, 4);
	    System.arraycopy(commandBytes, 0, dataArray, 4, length);

	    return dataArray;
	}
};
