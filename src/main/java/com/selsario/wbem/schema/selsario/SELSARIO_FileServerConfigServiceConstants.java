/*
 * Gathers the class, property, method and argument names of SELSARIO_FileServerConfigService so
 * that callers build requests from fields instead of loose text. Each method name has its own
 * group of argument names, prefixed with the method, and the groups are kept apart even where
 * values repeat, such as Job, FileServer or EthernetPort. The class has no state and no methods. A
 * field here with the same name as one in the SNIA parent hides that field instead of replacing
 * it.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.snia.SNIA_FileServerConfigurationServiceConstants;

/**
 * Names for SELSARIO_FileServerConfigService. Every field is a compile-time String constant, so its
 * value is copied into each class that uses it. After a value changes, every dependent class must
 * be recompiled or it keeps the old text.
 */
public class SELSARIO_FileServerConfigServiceConstants extends SNIA_FileServerConfigurationServiceConstants
{
    public static final String CCN_NAME                                 = "SELSARIO_FileServerConfigService";
    
    public static final String CPN_SYSTEMCREATIONCLASSNAME              = "SystemCreationClassName";
    public static final String CPN_SYSTEMNAME                           = "SystemName";
    public static final String CPN_CREATIONCLASSNAME                    = "CreationClassName";
    /**
     * CPN_NAME holds the property text Name, while CCN_NAME above holds the whole class name, so
     * the two are not interchangeable despite their similar names.
     */
    public static final String CPN_NAME                                 = "Name";
    public static final String CPN_ELEMENTNAME                          = "ElementName";
    
    /**
     * CreateFileServer has twelve argument names. CAN_CREATEFILESERVER_ELEMENTNAME has the same
     * text as CPN_ELEMENTNAME, but it is an argument and not a property, so it is kept as its own
     * field.
     */
    public static final String CMN_CREATEFILESERVER                     = "CreateFileServer";
    public static final String CAN_CREATEFILESERVER_ELEMENTNAME         = "ElementName";
    public static final String CAN_CREATEFILESERVER_JOB                 = "Job";
    public static final String CAN_CREATEFILESERVER_THEELEMENT          = "TheElement";
    public static final String CAN_CREATEFILESERVER_FILESERVERSETTINGS  = "FileServerSettings";
    public static final String CAN_CREATEFILESERVER_IPINTERFACESETTINGDATA=
                                                                          "IPInterfaceSettingData";
    public static final String CAN_CREATEFILESERVER_CIFSSETTINGDATA     = "CIFSSettingData";
    public static final String CAN_CREATEFILESERVER_NFSSETTINGDATA      = "NFSSettingData";
    public static final String CAN_CREATEFILESERVER_DNSSETTINGDATA      = "DNSSettingData";
    public static final String CAN_CREATEFILESERVER_NISSETTINGDATA      = "NISSettingData";
    /**
     * Among the file-server methods, only CreateFileServer takes NASComputerSystem.
     * HostingComputerSystem and EthernetPort are also used by AddIPInterface and
     * ModifyIPInterface, each through its own field.
     */
    public static final String CAN_CREATEFILESERVER_NASCOMPUTERSYSTEM   = "NASComputerSystem";
    public static final String CAN_CREATEFILESERVER_HOSTINGCOMPUTERSYSTEM=
                                                                          "HostingComputerSystem";
    public static final String CAN_CREATEFILESERVER_ETHERNETPORT        = "EthernetPort";
    
    /**
     * ModifyFileServer has eight argument names. It takes FileServer instead of TheElement, and it
     * has no IPInterfaceSettingData, NASComputerSystem, HostingComputerSystem or EthernetPort
     * entries.
     */
    public static final String CMN_MODIFYFILESERVER                     = "ModifyFileServer";
    public static final String CAN_MODIFYFILESERVER_FILESERVER          = "FileServer";
    public static final String CAN_MODIFYFILESERVER_JOB                 = "Job";
    public static final String CAN_MODIFYFILESERVER_ELEMENTNAME         = "ElementName";
    public static final String CAN_MODIFYFILESERVER_FILESERVERSETTINGS  = "FileServerSettings";
    public static final String CAN_MODIFYFILESERVER_CIFSSETTINGDATA     = "CIFSSettingData";
    public static final String CAN_MODIFYFILESERVER_NFSSETTINGDATA      = "NFSSettingData";
    public static final String CAN_MODIFYFILESERVER_DNSSETTINGDATA      = "DNSSettingData";
    public static final String CAN_MODIFYFILESERVER_NISSETTINGDATA      = "NISSettingData";
    
    /**
     * DeleteFileServer has only two argument names, FileServer and Job.
     */
    public static final String CMN_DELETEFILESERVER                     = "DeleteFileServer";
    public static final String CAN_DELETEFILESERVER_FILESERVER          = "FileServer";
    public static final String CAN_DELETEFILESERVER_JOB                 = "Job";
    
    public static final String CMN_ADDIPINTERFACE                       = "AddIPInterface";
    public static final String CAN_ADDIPINTERFACE_FILESERVER            = "FileServer";
    public static final String CAN_ADDIPINTERFACE_JOB                   = "Job";
    public static final String CAN_ADDIPINTERFACE_IPINTERFACESETTINGDATA=
                                                                          "IPInterfaceSettingData";
    public static final String CAN_ADDIPINTERFACE_HOSTINGCOMPUTERSYSTEM= 
                                                                          "HostingComputerSystem";
    public static final String CAN_ADDIPINTERFACE_ETHERNETPORT          = "EthernetPort";
    
    /**
     * ModifyIPInterface has both IPInterfaceSettingData and NewIPInterfaceSettingData. The two
     * constants differ only by the New prefix, and swapping them sends a value under the other
     * argument's name.
     */
    public static final String CMN_MODIFYIPINTERFACE                    = "ModifyIPInterface";
    public static final String CAN_MODIFYIPINTERFACE_FILESERVER         = "FileServer";
    public static final String CAN_MODIFYIPINTERFACE_IPINTERFACESETTINGDATA=
                                                                          "IPInterfaceSettingData";
    public static final String CAN_MODIFYIPINTERFACE_JOB                = "Job";
    public static final String CAN_MODIFYIPINTERFACE_NEWIPINTERFACESETTINGDATA=
                                                                          "NewIPInterfaceSettingData";
    public static final String CAN_MODIFYIPINTERFACE_HOSTINGCOMPUTERSYSTEM=
                                                                          "HostingComputerSystem";
    public static final String CAN_MODIFYIPINTERFACE_ETHERNETPORT       = "EthernetPort";
    
    public static final String CMN_DELETEIPINTERFACE                    = "DeleteIPInterface";
    public static final String CAN_DELETEIPINTERFACE_FILESERVER         = "FileServer";
    public static final String CAN_DELETEIPINTERFACE_IPINTERFACESETTINGDATA=
                                                                          "IPInterfaceSettingData";
    public static final String CAN_DELETEIPINTERFACE_JOB                = "Job";
    
    /**
     * StartService and StopService have only method names here, and no argument names are declared
     * for them.
     */
    public static final String CMN_STARTSERVICE                         = "StartService";
    
	public static final String CMN_STOPSERVICE                          = "StopService";

    /**
     * ChangeAffectedElementsAssignedSequence takes ManagedElements, AssignedSequence and Job.
     * Unlike the file-server and IP interface methods, it takes no FileServer or setting-data
     * argument.
     */
    public static final String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE=
                                                                          "ChangeAffectedElementsAssignedSequence";
    public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS=
                                                                          "ManagedElements";
    public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE=
                                                                          "AssignedSequence";
    /**
     * Every method with a Job argument has its own _JOB field holding Job. A caller should use the
     * field that matches the method it invokes, even though the text is the same.
     */
    public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB=
                                                                          "Job";
                                                                         
    /**
     * These RequestStateChange names are the same as in SELSARIO_FileShareConstants but are separate
     * fields. Each copy has to be kept in line with its own schema class.
     */
    public static final String CMN_REQUESTSTATECHANGE                   = "RequestStateChange";
    public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE    = "RequestedState";
    public static final String CAN_REQUESTSTATECHANGE_JOB               = "Job";
    public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD     = "TimeoutPeriod";
}
