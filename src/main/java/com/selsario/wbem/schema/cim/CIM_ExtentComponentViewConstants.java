package com.selsario.wbem.schema.cim;

/*
 Associates a StorageExtent with its hosting StoragePool.
 */

public class CIM_ExtentComponentViewConstants extends CIM_AbstractComponentConstants {

    /**
     * The names after CCN_NAME share one comma-separated declaration. The part is a
     * CIM_StorageExtent hosted by a CIM_StoragePoolView.
     */
    public static final String CCN_NAME = "CIM_ExtentComponentView";

    /*
     A StorageExtent that is hosted by a StoragePool.
     */
    public static final String CCN_PARTCOMPONENT = "CIM_StorageExtent",

    /*
     The hosting StoragePool.
     */
    CCN_GROUPCOMPONENT = "CIM_StoragePoolView",

    /*
     The hosting StoragePool.
     */
    CPN_GROUPCOMPONENT = "GroupComponent",

    /*
     A StorageExtent that is hosted by a StoragePool.
     */
    CPN_PARTCOMPONENT = "PartComponent";
}
