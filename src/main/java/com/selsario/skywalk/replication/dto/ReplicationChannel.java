/*
 * Holds the settings of one replication data channel: whether it is secured, its compression
 * option, receive and sending ports, a starting position and a ReplicationToken. Unlike the other
 * classes here it does not extend BaseDomain, and every value is stored as set.
 */
package com.selsario.skywalk.replication.dto;

import com.selsario.skywalk.replication.service.ReplicationToken;

import java.io.Serializable;

public class ReplicationChannel implements Serializable {
	private static final long serialVersionUID = -795580916883909271L;
	private boolean				secured;
	private ReplicationConfig.CompressionOption	compression;
	/**
	 * Both ports default to 0 and are not range-checked.
	 */
	private int					receivePort;
	private int					sendingPort;
	private long				startingPosition;
	/**
	 * Serializing a channel also serializes this token when it is not null.
	 */
	private ReplicationToken	token;

	public boolean isSecured() {
		return secured;
	}

	public void setSecured(boolean secured) {
		this.secured = secured;
	}

	public int getReceivePort() {
		return receivePort;
	}

	public void setReceivePort(int receivePort) {
		this.receivePort = receivePort;
	}

	public int getSendingPort() {
		return sendingPort;
	}

	public void setSendingPort(int sendingPort) {
		this.sendingPort = sendingPort;
	}

	public long getStartingPosition() {
		return startingPosition;
	}

	public void setStartingPosition(long startingPosition) {
		this.startingPosition = startingPosition;
	}

	public ReplicationConfig.CompressionOption getCompression() {
		return compression;
	}

	public void setCompression(ReplicationConfig.CompressionOption compression) {
		this.compression = compression;
	}

	public ReplicationToken getToken() {
		return token;
	}

	public void setToken(ReplicationToken token) {
		this.token = token;
	}

	@Override
	public String toString() {
		// Prints only the secured flag, receive port and starting position; the sending port,
		// compression and token are left out.
		StringBuilder sb = new StringBuilder("[ReplicationChannel] ");
		sb.append(" secured:").append(isSecured());
		sb.append(" port:").append(getReceivePort());
		sb.append(" startingPosition:").append(getStartingPosition());
		return sb.toString();
	}

}
