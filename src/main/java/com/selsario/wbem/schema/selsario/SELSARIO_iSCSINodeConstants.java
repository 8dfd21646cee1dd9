/*
 * Lists exact names for SELSARIO_iSCSINode: the SystemCreationClassName, SystemName,
 * CreationClassName and DeviceID properties by which CIM logical devices identify an instance,
 * some descriptive properties, and the device methods with their argument names. A field declared
 * here hides any parent field of the same name when it is reached through this class.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SCSIProtocolControllerConstants;

/**
 * Names for SELSARIO_iSCSINode, which takes the SCSI protocol controller constants as its parent.
 * Its properties follow CIM logical-device naming.
 */
public class SELSARIO_iSCSINodeConstants extends CIM_SCSIProtocolControllerConstants
{
	public static final String CCN_NAME = "SELSARIO_iSCSINode";
	public static final String CPN_SYSTEMCREATIONCLASSNAME = "SystemCreationClassName";
	public static final String CPN_SYSTEMNAME = "SystemName";
	public static final String CPN_CREATIONCLASSNAME = "CreationClassName";
	public static final String CPN_DEVICEID = "DeviceID";
	public static final String CPN_ELEMENTNAME = "ElementName";
	public static final String CPN_NAME = "Name";
	public static final String CPN_NAMEFORMAT = "NameFormat";
	public static final String CPN_HEALTHSTATE = "HealthState";
	/**
	 * SetPowerState takes PowerState and Time. Reset, SaveProperties and RestoreProperties have no
	 * argument constants here.
	 */
	public static final String CMN_SETPOWERSTATE = "SetPowerState";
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
	 * RequestStateChange uses the same three argument strings as the service and protocol endpoint
	 * constants, each declared separately.
	 */
	public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";
	public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
	public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";
	public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
