/*
 * Declares a single operation that configures an NVL partition on a pool device.
 */
package com.selsario.skywalk.project.service;

import com.selsario.skywalk.project.dto.Pool;

public interface INVLService {
    
    public int configureNVLPartition(Pool pool, String device, String label, String type);
}
