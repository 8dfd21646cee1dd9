package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_LogicalDiskConstants;

/**
 * Adds method and parameter names to the CIM logical disk constants. Methods marked "no
 * parameters" have no CAN_ fields.
 */
public class SNIA_LogicalDiskConstants extends CIM_LogicalDiskConstants {

    public final static String CCN_NAME = "SNIA_LogicalDisk";

    // method names
    public final static String CMN_SETPOWERSTATE = "SetPowerState";

    // parameter names
    public final static String CAN_SETPOWERSTATE_POWERSTATE = "PowerState";
    /**
     * SetPowerState takes two parameters, PowerState and Time.
     */
    public final static String CAN_SETPOWERSTATE_TIME = "Time";

    // method names
    public final static String CMN_RESET = "Reset";

    // no parameters

    // method names
    public final static String CMN_ENABLEDEVICE = "EnableDevice";

    // parameter names
    public final static String CAN_ENABLEDEVICE_ENABLED = "Enabled";

    // method names
    public final static String CMN_ONLINEDEVICE = "OnlineDevice";

    // parameter names
    public final static String CAN_ONLINEDEVICE_ONLINE = "Online";

    // method names
    public final static String CMN_QUIESCEDEVICE = "QuiesceDevice";

    // parameter names
    public final static String CAN_QUIESCEDEVICE_QUIESCE = "Quiesce";

    // method names
    public final static String CMN_SAVEPROPERTIES = "SaveProperties";

    // no parameters

    // method names
    public final static String CMN_RESTOREPROPERTIES = "RestoreProperties";

    // no parameters

    // method names
    public final static String CMN_REQUESTSTATECHANGE = "RequestStateChange";

    // parameter names
    public final static String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
    /**
     * "Job" and "TimeoutPeriod" are scoped to RequestStateChange by their prefix.
     */
    public final static String CAN_REQUESTSTATECHANGE_JOB = "Job";
    public final static String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";

}
