/*
 * Kinds of destination a forwarded call can target.
 */
package com.selsario.skywalk.jmx.dto;

public enum NodeType {
	HA_LOCAL_CONTROLLER,
	HA_PEER_CONTROLLER,
	REMOTE_ARRAY
}
