package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SoftwareIdentityConstants;

/**
 * Constants for SELSARIO_Software, the class that the ElementSoftwareIdentity constants here use as
 * their Antecedent.
 */
public class SELSARIO_SoftwareConstants extends CIM_SoftwareIdentityConstants {

    public final static String CCN_NAME = "SELSARIO_Software";

    public final static String CPN_INSTANCEID = "InstanceID";
    public final static String CPN_VERSIONSTRING = "VersionString";
    public final static String CPN_MANUFACTURER = "Manufacturer";
    public final static String CPN_CLASSIFICATIONS = "Classifications";
    public final static String CPN_CLASSIFICATIONDESCRIPTIONS = "ClassificationDescriptions";
    /**
     * CCN_NAME is the class name and CPN_NAME is the property "Name". Mixing them up sends
     * "SELSARIO_Software" where "Name" is expected.
     */
    public final static String CPN_NAME = "Name";

}
