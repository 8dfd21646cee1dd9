/*
 * Names the file system capabilities class, the properties read from its instances, and four
 * methods with their argument names. The CreateGoalSettings, CreateGoal and
 * GetElementNameCapabilities names and arguments carry the same values as in
 * SELSARIO_ExportedFileShareCapabilitiesConstants, and each class keeps its own copy.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.snia.SNIA_FileSystemCapabilitiesConstants;

/**
 * This class models the file system capabilities.<br>
 * The class is based on SNIA_FileSystemCapabilities.
 */
public class SELSARIO_FSCapabilitiesConstants extends SNIA_FileSystemCapabilitiesConstants {

    public static final String CCN_NAME = "SELSARIO_FSCapabilities";

    /**
     * The same InstanceID and ElementName pair is declared in the other SELSARIO capabilities
     * constants classes.
     */
    public static final String CPN_INSTANCEID = "InstanceID";
    public static final String CPN_ELEMENTNAME = "ElementName";
    /**
     * The config service capabilities class has a plural SupportedActualFileSystemTypes property
     * in place of this one.
     */
    public static final String CPN_ACTUALFILESYSTEMTYPE = "ActualFileSystemType";
    public static final String CPN_SUPPORTEDPROPERTIES = "SupportedProperties";
    
    /**
     * GetRequiredStorageSize is the only method here with five arguments: a file system goal, an
     * extent setting, and three size values.
     */
    public static final String CMN_GETREQUIREDSTORAGESIZE = "GetRequiredStorageSize";
    public static final String CAN_GETREQUIREDSTORAGESIZE_FILESYSTEMGOAL = "FileSystemGoal";
    public static final String CAN_GETREQUIREDSTORAGESIZE_EXTENTSETTING = "ExtentSetting";
    public static final String CAN_GETREQUIREDSTORAGESIZE_EXPECTEDSIZE = "ExpectedSize";
    public static final String CAN_GETREQUIREDSTORAGESIZE_MINIMUMSIZEACCEPTABLE = "MinimumSizeAcceptable";
    public static final String CAN_GETREQUIREDSTORAGESIZE_MAXIMUMSIZEUSABLE = "MaximumSizeUsable";
    
    public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";
    
    public static final String CMN_CREATEGOAL = "CreateGoal";
    /**
     * Job appears under CreateGoal only, and CreateGoalSettings lists no job argument.
     */
    public static final String CAN_CREATEGOAL_JOB = "Job";
    public static final String CAN_CREATEGOAL_TEMPLATEGOAL = "TemplateGoal";
    public static final String CAN_CREATEGOAL_SUPPORTEDGOAL = "SupportedGoal";
    
    /**
     * Mask comes before length here, the reverse of SELSARIO_ExportedFileShareCapabilitiesConstants.
     * Order has no effect because each value is reached by name.
     */
    public static final String CMN_GETELEMENTNAMECAPABILITIES = "GetElementNameCapabilities";
    public static final String CAN_GETELEMENTNAMECAPABILITIES_SUPPORTEDFEATURES = "SupportedFeatures";
    public static final String CAN_GETELEMENTNAMECAPABILITIES_ELEMENTNAMEMASK = "ElementNameMask";
    public static final String CAN_GETELEMENTNAMECAPABILITIES_MAXELEMENTNAMELEN = "MaxElementNameLen";

}
