/*
 * Names the array package class, its properties, and its IsCompatible method with that method's
 * ElementToCheck argument.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_PhysicalPackageConstants;

public class SELSARIO_ArrayPackageConstants extends CIM_PhysicalPackageConstants {
    /**
     * Three associations (ArrayLocation, ArrayPackaging and ArrayPhysicalComponent) reuse this
     * value, so changing it renames the package in all of them.
     */
    public static final String CCN_NAME = "SELSARIO_ArrayPackage";
    
    public static final String CPN_CREATIONCLASSNAME = "CreationClassName";
    public static final String CPN_TAG = "Tag";
    public static final String CPN_MANUFACTURER = "Manufacturer";
    public static final String CPN_MODEL = "Model";
    public static final String CPN_SERIALNUMBER = "SerialNumber";

    public static final String CMN_ISCOMPATIBLE = "IsCompatible";
    public static final String CAN_ISCOMPATIBLE_ELEMENTTOCHECK = "ElementToCheck";
}
