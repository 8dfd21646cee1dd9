package com.selsario.wbem.schema.cim;

/**
 * CIM_SNMPTrapIndicationConstants represents the set of all classes, 
 * and property names that are part of the CIM_SNMPTrapIndication class in the CIM Schema. 
 *
 */
public class CIM_SNMPTrapIndicationConstants extends CIM_ProcessIndicationConstants {

    /**
     * The Name for CIM_SNMPTrapIndication class.
     */
    public final static String CCN_NAME = "CIM_SNMPTrapIndication";

    /**
     * The Name for usage of Enterprise.
     */
    public final static String CPN_ENTERPRISE = "Enterprise";

    /**
     * The Name for usage of AgentAddress.
     */
    public final static String CPN_AGENTADDRESS = "AgentAddress";

    /**
     * The Name for usage of GenericTrap.
     */
    public final static String CPN_GENERICTRAP = "GenericTrap";

    /**
     * The Name for usage of SpecificTrap.
     */
    public final static String CPN_SPECIFICTRAP = "SpecificTrap";

    /**
     * The Name for usage of TimeStamp.
     */
    public final static String CPN_TIMESTAMP = "TimeStamp";

    /**
     * The Name for usage of VarBindNames.
     */
    public final static String CPN_VARBINDNAMES = "VarBindNames";

    /**
     * The Name for usage of VarBindSyntaxes.
     */
    public final static String CPN_VARBINDSYNTAXES = "VarBindSyntaxes";

    /**
     * The Name for usage of VarBindValues.
     */
    public final static String CPN_VARBINDVALUES = "VarBindValues";

}
