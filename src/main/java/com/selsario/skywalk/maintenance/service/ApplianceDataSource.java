/*
 * Declares three constants, CACHE, CACHE_OR_SCAN and SCAN, with no behaviour.
 */
package com.selsario.skywalk.maintenance.service;

public enum ApplianceDataSource {
    CACHE,
    CACHE_OR_SCAN,
    SCAN;
}
