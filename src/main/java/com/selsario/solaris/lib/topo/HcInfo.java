/*
 * HcInfo is a plain holder for five hardware identity strings: manufacturer, product, server,
 * chassis and node. LibZebiTopo fills it from the native topology query. A field stays null until
 * set, which is what callers see when that query fails.
 */
package com.selsario.solaris.lib.topo;

public class HcInfo {
	private String productManufacturer;
	private String productId;
	private String serverId;
	private String chassisId;
	private String nodeId;

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerId() {
		return serverId;
	}

	public void setChassisId(String chassisId) {
		this.chassisId = chassisId;
	}

	public String getChassisId() {
		return chassisId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getProductManufacturer() {
		return productManufacturer;
	}

	public void setProductManufacturer(String productManufacturer) {
		this.productManufacturer = productManufacturer;
	}

}
