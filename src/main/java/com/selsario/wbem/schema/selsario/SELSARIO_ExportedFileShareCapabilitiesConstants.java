/*
 * Names the exported file share capabilities class, the properties read from its instances, and
 * the methods it offers with each method's argument names. Each CAN_ constant carries its method's
 * name as a prefix, so the same argument name can be given under more than one method.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.snia.SNIA_ExportedFileShareCapabilitiesConstants;

public class SELSARIO_ExportedFileShareCapabilitiesConstants extends SNIA_ExportedFileShareCapabilitiesConstants {

    /**
     * SELSARIO_ExportedFileShareCapabilitiesOfFESConstants copies this value into its capabilities
     * end when it is compiled.
     */
    public static final String CCN_NAME = "SELSARIO_ExportedFileShareCapabilities";

    public static final String CPN_INSTANCEID = "InstanceID";
    public static final String CPN_ELEMENTNAME = "ElementName";
    public static final String CPN_FILESHARINGPROTOCOL = "FileSharingProtocol";
    public static final String CPN_SUPPORTEDPROPERTIES = "SupportedProperties";

    public static final String CMN_CREATEGOAL = "CreateGoal";
    public static final String CAN_CREATEGOAL_JOB = "Job";
    public static final String CAN_CREATEGOAL_TEMPLATEGOAL = "TemplateGoal";
    public static final String CAN_CREATEGOAL_SUPPORTEDGOAL = "SupportedGoal";
    
    /**
     * CreateGoalSettings has the same two settings arguments here as in the FES and FS
     * capabilities classes.
     */
    public static final String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
    public static final String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";
    
    /**
     * GetElementNameCapabilities takes three arguments. SELSARIO_FSCapabilitiesConstants lists them
     * in another order, which has no effect because each is read by name.
     */
    public static final String CMN_GETELEMENTNAMECAPABILITIES = "GetElementNameCapabilities";
    public static final String CAN_GETELEMENTNAMECAPABILITIES_SUPPORTEDFEATURES = "SupportedFeatures";
    public static final String CAN_GETELEMENTNAMECAPABILITIES_MAXELEMENTNAMELEN = "MaxElementNameLen";
    public static final String CAN_GETELEMENTNAMECAPABILITIES_ELEMENTNAMEMASK = "ElementNameMask";

}
