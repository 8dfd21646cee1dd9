package com.selsario.skywalk.common.validation;

/**
 * <code>NumberType</code> is enum representation for all the NumberType's used in NAS \
 *  web services, this types used annotation <code>CheckNumber</code> to check for value
 *
 */
public enum NumberType {
    /**
     * CheckNumberValidator handles each constant in its own switch case. A new constant without a
     * case there is always reported invalid.
     */
    LUN_ID,
    SCAN_POOL_OPERATION,
    NASAUDIT_QUOTA_SIZE,
    NASAUDIT_LOGRETENTION_DAYS
}
