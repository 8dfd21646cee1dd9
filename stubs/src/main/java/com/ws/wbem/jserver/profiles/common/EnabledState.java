// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver.profiles.common;

/**
 * CIM_EnabledLogicalElement.EnabledState; each value's ordinal is its CIM code.
 */
public enum EnabledState {
    Unknown,
    Other,
    Enabled,
    Disabled,
    ShuttingDown,
    NotApplicable,
    EnabledButOffline,
    InTest,
    Deferred,
    Quiesce,
    Starting
}
