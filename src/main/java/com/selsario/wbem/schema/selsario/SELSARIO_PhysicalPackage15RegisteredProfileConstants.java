/*
 * Names the SELSARIO_PhysicalPackage15RegisteredProfile class, four method names and each method's
 * parameters. Open, Pull and Close all have an EnumerationContext parameter constant, and Open and
 * Pull also share EndOfSequence, InstanceType and InstanceWithPathList.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RegisteredProfileConstants;

/**
 * Method and parameter names for SELSARIO_PhysicalPackage15RegisteredProfile. Each CAN_ constant
 * carries its method's name, so parameters shared by Open and Pull, such as MaxObjectCount, get
 * one constant per method.
 */
public class SELSARIO_PhysicalPackage15RegisteredProfileConstants extends CIM_RegisteredProfileConstants {
    public static final String CCN_NAME = "SELSARIO_PhysicalPackage15RegisteredProfile";
    /**
     * CloseConformantInstances has only one parameter constant, EnumerationContext.
     */
    public static final String CMN_CLOSECONFORMANTINSTANCES = "CloseConformantInstances";
    public static final String CAN_CLOSECONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
    public static final String CMN_OPENCONFORMANTINSTANCES = "OpenConformantInstances";
    /**
     * ResultClass, IncludedPropertyList, OperationTimeout and ContinueOnError appear only under
     * OpenConformantInstances; PullConformantInstances has no constants for them.
     */
    public static final String CAN_OPENCONFORMANTINSTANCES_RESULTCLASS = "ResultClass";
    public static final String CAN_OPENCONFORMANTINSTANCES_INCLUDEDPROPERTYLIST = "IncludedPropertyList";
    public static final String CAN_OPENCONFORMANTINSTANCES_OPERATIONTIMEOUT = "OperationTimeout";
    public static final String CAN_OPENCONFORMANTINSTANCES_CONTINUEONERROR = "ContinueOnError";
    public static final String CAN_OPENCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
    public static final String CAN_OPENCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
    public static final String CAN_OPENCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
    public static final String CAN_OPENCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
    public static final String CAN_OPENCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
    public static final String CMN_PULLCONFORMANTINSTANCES = "PullConformantInstances";
    /**
     * Pull repeats five of Open's parameter strings under its own prefix, so changing the string
     * in one method's constant does not carry over to the other method's constant.
     */
    public static final String CAN_PULLCONFORMANTINSTANCES_MAXOBJECTCOUNT = "MaxObjectCount";
    public static final String CAN_PULLCONFORMANTINSTANCES_ENUMERATIONCONTEXT = "EnumerationContext";
    public static final String CAN_PULLCONFORMANTINSTANCES_ENDOFSEQUENCE = "EndOfSequence";
    public static final String CAN_PULLCONFORMANTINSTANCES_INSTANCETYPE = "InstanceType";
    public static final String CAN_PULLCONFORMANTINSTANCES_INSTANCEWITHPATHLIST = "InstanceWithPathList";
    /**
     * GetCentralInstances has a single parameter constant, CentralInstances, and no
     * EnumerationContext.
     */
    public static final String CMN_GETCENTRALINSTANCES = "GetCentralInstances";
    public static final String CAN_GETCENTRALINSTANCES_CENTRALINSTANCES = "CentralInstances";
    /**
     * The class holds only static names, so the empty constructor creates nothing useful.
     */
    public SELSARIO_PhysicalPackage15RegisteredProfileConstants() {
    }
}
