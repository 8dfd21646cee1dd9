// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem;

/**
 * The kinds of indication a provider delivers, each with the CIM indication class it produces.
 */
public enum IndicationType {
    Process("CIM_AlertIndication"),
    InstanceCreation("CIM_InstCreation"),
    InstanceDeletion("CIM_InstDeletion"),
    InstanceModification("CIM_InstModification");

    private final String mClassName;

    private IndicationType(String className) {
        mClassName = className;
    }

    public String getClassName() {
        return mClassName;
    }
}
