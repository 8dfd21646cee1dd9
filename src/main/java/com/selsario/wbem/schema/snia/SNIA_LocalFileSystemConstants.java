package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_LocalFileSystemConstants;

public class SNIA_LocalFileSystemConstants extends CIM_LocalFileSystemConstants {

    public final static String CCN_NAME = "SNIA_LocalFileSystem";

    // property names
    public final static String CPN_PATHNAMESEPARATORSTRING = "PathNameSeparatorString";
    public final static String CPN_LOCALACCESSDEFINITIONREQUIRED = "LocalAccessDefinitionRequired";
    public final static String CPN_DIRECTORYSERVICEUSAGE = "DirectoryServiceUsage";
    public final static String CPN_MULTIPLEDISKSSUPPORTED = "MultipleDisksSupported";

    // method names
    public final static String CMN_GETFILEPROPERTIES = "GetFileProperties";

    // parameter names
    public final static String CAN_GETFILEPROPERTIES_DIRECTORYNAME = "DirectoryName";
    public final static String CAN_GETFILEPROPERTIES_HANDLE = "Handle";
    public final static String CAN_GETFILEPROPERTIES_NUMBEROFFILES = "NumberOfFiles";
    /**
     * GetFileProperties has four parameter names: DirectoryName, Handle, NumberOfFiles and
     * FileRecs. These constants carry only the names, not whether a parameter is passed in or
     * returned.
     */
    public final static String CAN_GETFILEPROPERTIES_FILERECS = "FileRecs";

    // method names
    public final static String CMN_REQUESTSTATECHANGE = "RequestStateChange";

    // parameter names
    public final static String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";
    public final static String CAN_REQUESTSTATECHANGE_JOB = "Job";
    public final static String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";

}
