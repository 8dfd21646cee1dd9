/*
 * Holds a step to run after pool teardown and the operation name PoolResource passes to
 * abandonDatasetAudit, defaulting to POOL_EXPORT_IN_PROGRESS.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.notificationSystem.events.pool.PoolEventTypeIF;

public abstract class PoolResourceCallback {
    private String rsoperation = PoolEventTypeIF.POOL_EXPORT_IN_PROGRESS.name();

    public PoolResourceCallback() {
        this.rsoperation = PoolEventTypeIF.POOL_EXPORT_IN_PROGRESS.name();
    }

    public PoolResourceCallback(String rsoperationIn) {
        this.rsoperation = rsoperationIn;
    }

    /**
     * Called by PoolResource after the pool database is shut down.
     */
    public abstract void callback();

    public String getOperation() {
        return this.rsoperation;
    }

    /**
     * A null caller yields the POOL_EXPORT_IN_PROGRESS default.
     */
    public static String getOp(PoolResourceCallback caller) {
        if (null != caller) {
            return caller.getOperation();
        } else {
            return PoolEventTypeIF.POOL_EXPORT_IN_PROGRESS.name();
        }
    }
}
