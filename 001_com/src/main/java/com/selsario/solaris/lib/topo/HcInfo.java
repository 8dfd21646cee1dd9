/*
 * Holds the product, server and chassis identifiers of a hardware component as plain strings. Each
 * field stays null until its setter runs, and LibZebiTopo skips the setters when the native lookup
 * fails.
 */
package com.selsario.solaris.lib.topo;

public class HcInfo {
    private String productId;
    private String serverId;
    private String chassisId;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return this.productId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return this.serverId;
    }

    public void setChassisId(String chassisId) {
        this.chassisId = chassisId;
    }

    public String getChassisId() {
        return this.chassisId;
    }
    
    
}
