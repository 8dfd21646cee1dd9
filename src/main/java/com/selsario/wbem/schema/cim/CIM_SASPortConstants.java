package com.selsario.wbem.schema.cim;

/**
 * CIM_SASPortConstants represents the set of all classes, 
 * and property names that are part of the CIM_SASPort class in the CIM Schema. 
 *
 */
public class CIM_SASPortConstants extends CIM_NetworkPortConstants {

    /**
     * The Name for CIM_SASPort class.
     */
    public final static String CCN_NAME = "CIM_SASPort";

    /**
     * The Name for usage of PortType.
     */
    public final static String CPN_PORTTYPE = "PortType";

    /**
     * The Name for method SetPowerState.
     */
    public final static String CMN_SETPOWERSTATE = "SetPowerState";

    /**
     * The Parameter Name for PowerState, method SetPowerState.
     */
    public final static String CAN_SETPOWERSTATE_POWERSTATE = "PowerState";

    /**
     * The Parameter Name for Time, method SetPowerState.
     */
    public final static String CAN_SETPOWERSTATE_TIME = "Time";

    /**
     * The Name for method Reset.
     */
    public final static String CMN_RESET = "Reset";

    /**
     * The Name for method EnableDevice.
     */
    public final static String CMN_ENABLEDEVICE = "EnableDevice";

    /**
     * The Parameter Name for Enabled, method EnableDevice.
     */
    public final static String CAN_ENABLEDEVICE_ENABLED = "Enabled";

    /**
     * The Name for method OnlineDevice.
     */
    public final static String CMN_ONLINEDEVICE = "OnlineDevice";

    /**
     * The Parameter Name for Online, method OnlineDevice.
     */
    public final static String CAN_ONLINEDEVICE_ONLINE = "Online";

    /**
     * The Name for method QuiesceDevice.
     */
    public final static String CMN_QUIESCEDEVICE = "QuiesceDevice";

    /**
     * The Parameter Name for Quiesce, method QuiesceDevice.
     */
    public final static String CAN_QUIESCEDEVICE_QUIESCE = "Quiesce";

    /**
     * The Name for method SaveProperties.
     */
    public final static String CMN_SAVEPROPERTIES = "SaveProperties";

    /**
     * The Name for method RestoreProperties.
     */
    public final static String CMN_RESTOREPROPERTIES = "RestoreProperties";

    /**
     * The Name for method RequestStateChange.
     */
    public final static String CMN_REQUESTSTATECHANGE = "RequestStateChange";

    /**
     * The Parameter Name for RequestedState, method RequestStateChange.
     */
    public final static String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";

    /**
     * The Parameter Name for Job, method RequestStateChange.
     */
    public final static String CAN_REQUESTSTATECHANGE_JOB = "Job";

    /**
     * The Parameter Name for TimeoutPeriod, method RequestStateChange.
     */
    public final static String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";

}
