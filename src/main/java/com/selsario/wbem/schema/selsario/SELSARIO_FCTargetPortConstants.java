/*
 * Names the Fibre Channel target port class, the key and status properties read from its
 * instances, and the device methods it offers with each method's argument names.
 * SELSARIO_FCPortSAPImplementationConstants reads CCN_NAME as its antecedent class. Each method
 * name pairs with the CAN_ constants that carry the same method prefix. Reset, SaveProperties and
 * RestoreProperties have no argument names listed.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_FCPortConstants;

/**
 * Represents a Fibre Channel target port.<br>
 * An FcPort exposes a protocol endpoint through SELSARIO_FCPortSAPImplementation.<br>
 * 
 */
public class SELSARIO_FCTargetPortConstants extends CIM_FCPortConstants {

    public static final String CCN_NAME = "SELSARIO_FCTargetPort";

    /**
     * SystemCreationClassName, SystemName, CreationClassName and DeviceID are the usual CIM keys
     * of a logical device.
     */
    public static final String CPN_SYSTEMCREATIONCLASSNAME = "SystemCreationClassName";
    public static final String CPN_SYSTEMNAME = "SystemName";
    public static final String CPN_CREATIONCLASSNAME = "CreationClassName";
    public static final String CPN_DEVICEID = "DeviceID";
    public static final String CPN_OPERATIONALSTATUS = "OperationalStatus";
    public static final String CPN_PERMANENTADDRESS = "PermanentAddress";
    public static final String CPN_PORTTYPE = "PortType";
    public static final String CPN_USAGERESTRICTION = "UsageRestriction";
    public static final String CPN_SPEED = "Speed";
    public static final String CPN_MAXSPEED = "MaxSpeed";
    public static final String CPN_NETWORKADDRESSES = "NetworkAddresses";
    public static final String CPN_HEALTHSTATE = "HealthState";
    public static final String CPN_ELEMENTNAME = "ElementName";
    public static final String CPN_LINKTECHNOLOGY = "LinkTechnology";
    public static final String CPN_NAME = "Name";
    public static final String CPN_PORTNUMBER = "PortNumber";

    public static final String CMN_DECOMMISSION = "Decommission";
    /**
     * Decommission and Recommission both take a Messages argument, and each method keeps its own
     * constant with the same value.
     */
    public static final String CAN_DECOMMISSION_FORCE = "Force";
    public static final String CAN_DECOMMISSION_MESSAGES = "Messages";

    public static final String CMN_RECOMMISSION = "Recommission";
    public static final String CAN_RECOMMISSION_MESSAGES = "Messages";

    public static final String CMN_SETPOWERSTATE = "SetPowerState";
    /**
     * SetPowerState lists two arguments, the power state and a time.
     */
    public static final String CAN_SETPOWERSTATE_POWERSTATE = "PowerState";
    public static final String CAN_SETPOWERSTATE_TIME = "Time";

    public static final String CMN_RESET = "Reset";

    public static final String CMN_ENABLEDEVICE = "EnableDevice";
    public static final String CAN_ENABLEDEVICE_ENABLED = "Enabled";

    public static final String CMN_ONLINEDEVICE = "OnlineDevice";
    public static final String CAN_ONLINEDEVICE_ONLINE = "Online";

    public static final String CMN_QUIESCEDEVICE = "QuiesceDevice";
    public static final String CAN_QUIESCEDEVICE_QUIESCE = "Quiesce";

    public static final String CMN_SAVEPROPERTIES = "SaveProperties";
    public static final String CMN_RESTOREPROPERTIES = "RestoreProperties";
    
    /**
     * Same values as the RequestStateChange constants in SELSARIO_FCProtocolEndpointConstants.
     */
    public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";
    /**
     * RequestedState, Job and TimeoutPeriod are read by name, so the order they appear in here has
     * no effect.
     */
    public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
    public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
    public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";

}
