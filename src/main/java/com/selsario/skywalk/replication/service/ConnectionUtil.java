/*
 * Opens an outbound socket and writes a serialized token as a length-prefixed handshake before
 * handing the socket back to the caller. The short connect delegates to the full one with no
 * timeout and no local ports. bind tries the local ports in the set's iteration order and closes
 * the socket if none of them works.
 */
package com.selsario.skywalk.replication.service;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;

import javax.net.SocketFactory;

import org.apache.commons.lang.SerializationUtils;

public class ConnectionUtil {	
	
	public static <T extends Serializable> Socket connect(String ip, int port, T token, SocketFactory sf) throws IOException {
		// A timeout of -1 selects the blocking connect, and null ports skip binding.
		return connect(ip, port, token, sf, -1, null);
	}
	
	/**
	 * After connecting, the serialized token is written with a 2-byte length prefix before the
	 * socket is returned. With localPorts, the socket leaves from the first of them that is free.
	 */
	public static <T extends Serializable> Socket connect(String ip, int port, T token, SocketFactory sf, int timeout, Set<Integer> localPorts) throws IOException {
		if (null == token || sf == null) {
			throw new NullPointerException("Token or SocketFactory can not be null.");
		}
		Socket socket = sf.createSocket();
		// done becomes true only after the token is flushed, so a failure in bind, connect or
		// write closes the socket in the finally block before the exception propagates.
		boolean done = false;
		try {
			if (localPorts != null) {
				bind(socket, localPorts);
			}
			if (timeout < 0) {
				socket.connect(new InetSocketAddress(ip, port));
			} else {
				socket.connect(new InetSocketAddress(ip, port), timeout);
			}
				
			OutputStream os = socket.getOutputStream();
			byte[] sizeBytes = new byte[2];
			byte[] tokenBytes = SerializationUtils.serialize(token);
			// The low byte is sent first. For example, a 300-byte token (0x12C) is sent as 0x2C
			// and then 0x01; only the low 16 bits of the length are written.
			sizeBytes[0] = (byte)(tokenBytes.length & 0xff);
			sizeBytes[1] = (byte)((tokenBytes.length & 0xff00) >> 8);
			os.write(sizeBytes);
			os.write(tokenBytes);
			os.flush();
			done = true;
		} finally {
			if (!done) {
				socket.close();
			}
		}
		
		return socket;
	}

	private static void bind(Socket socket, Set<Integer> localPorts) throws IOException {
		// This starts as a BindException, so an empty set still throws. Otherwise the exception
		// from the last port tried is thrown.
		IOException failure = new BindException("No free port in " + localPorts);
		for (Integer localPort : localPorts) {
			try {
				socket.bind(new InetSocketAddress(localPort));
				return;
			} catch (IOException e) {
				failure = e;
			}
		}
		socket.close();
		throw failure;
	}
}
