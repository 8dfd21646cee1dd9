/*
 * Names where a call should run: a node type plus, for a remote array, the address and id that
 * getRemoteService uses. The two shared constants cover the HA controllers, which need neither.
 */
package com.selsario.skywalk.jmx.dto;

public class TargetNode {
	public static TargetNode HA_LOCAL_CONTROLLER = new TargetNode(NodeType.HA_LOCAL_CONTROLLER);
	public static TargetNode HA_PEER_CONTROLLER = new TargetNode(NodeType.HA_PEER_CONTROLLER);

	public NodeType nodeType;
	public String nodeAddress;
	public String nodeId;

	public TargetNode(NodeType t) {
		nodeType = t;
	}

	public TargetNode(NodeType t, String address, String id) {
		nodeType = t;
		nodeAddress = address;
		nodeId = id;
	}
}
