package com.selsario.wbem.schema.cim;

/**
 * CIM_SharedSecretConstants represents the set of all classes, 
 * and property names that are part of the CIM_SharedSecret class in the CIM Schema. 
 *
 */
public class CIM_SharedSecretConstants extends CIM_CredentialConstants {

    /**
     * The Name for CIM_SharedSecret class.
     */
    public final static String CCN_NAME = "CIM_SharedSecret";

    /**
     * The Name for usage of SystemCreationClassName.
     */
    public final static String CPN_SYSTEMCREATIONCLASSNAME = "SystemCreationClassName";

    /**
     * The Name for usage of SystemName.
     */
    public final static String CPN_SYSTEMNAME = "SystemName";

    /**
     * The Name for usage of ServiceCreationClassName.
     */
    public final static String CPN_SERVICECREATIONCLASSNAME = "ServiceCreationClassName";

    /**
     * The Name for usage of ServiceName.
     */
    public final static String CPN_SERVICENAME = "ServiceName";

    /**
     * The Name for usage of RemoteID.
     */
    public final static String CPN_REMOTEID = "RemoteID";

    /**
     * The Name for usage of Secret.
     */
    public final static String CPN_SECRET = "Secret";

    /**
     * The Name for usage of Algorithm.
     */
    public final static String CPN_ALGORITHM = "Algorithm";

    /**
     * The Name for usage of Protocol.
     */
    public final static String CPN_PROTOCOL = "Protocol";
}
