package com.selsario.wbem.schema.cim;

/*
 Associates a DiskDrive with its hosting StoragePool.
 */

public class CIM_DriveComponentViewViewConstants extends CIM_AbstractComponentConstants {

    /**
     * The three names after CCN_NAME are declared in the same comma-separated statement and share
     * its public static final String modifiers.
     */
    public static final String CCN_NAME = "CIM_DriveComponentViewView";

    /*
     A DiskDrive that is hosted by a StoragePool.
     */
    public static final String CCN_PARTCOMPONENT = "CIM_DiskDriveView",

    /*
     The hosting StoragePool.
     */
    CCN_GROUPCOMPONENT = "CIM_StoragePoolView",

    /*
     The hosting StoragePool.
     */
    CPN_GROUPCOMPONENT = "GroupComponent",

    /*
     A DiskDrive that is hosted by a StoragePool.
     */
    CPN_PARTCOMPONENT = "PartComponent";
}
