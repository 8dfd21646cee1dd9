/*
 * Lists the property names of SELSARIO_FixedStorageSetting as public static final strings that
 * callers read through the class name, with no state or methods involved. Related names are
 * grouped by quantity, so each bound sits next to its value. A field here hides any CIM parent
 * field of the same name, so the value a caller gets depends on which class the reference names.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_StorageSettingConstants;

/**
 * Property names for SELSARIO_FixedStorageSetting. DataRedundancy, PackageRedundancy and
 * DeltaReservation each come as a Min, Max and Goal set for one quantity. ExtentStripeLength and
 * UserDataStripeDepth each have a plain value with Min and Max and no Goal.
 */
public class SELSARIO_FixedStorageSettingConstants extends CIM_StorageSettingConstants
{
    /**
     * SELSARIO_FixedStorageSettingsAssociatedToCapabilitiesConstants takes its Dependent end from
     * this field, so a rename here also moves that association end.
     */
    public static final String CCN_NAME                                 = "SELSARIO_FixedStorageSetting";
    
    public static final String CPN_INSTANCEID                           = "InstanceID";
    public static final String CPN_ELEMENTNAME                          = "ElementName";
    public static final String CPN_NOSINGLEPOINTOFFAILURE               = "NoSinglePointOfFailure";
    public static final String CPN_DATAREDUNDANCYMIN                    = "DataRedundancyMin";
    public static final String CPN_DATAREDUNDANCYMAX                    = "DataRedundancyMax";
    public static final String CPN_DATAREDUNDANCYGOAL                   = "DataRedundancyGoal";
    public static final String CPN_PACKAGEREDUNDANCYMIN                 = "PackageRedundancyMin";
    public static final String CPN_PACKAGEREDUNDANCYMAX                 = "PackageRedundancyMax";
    public static final String CPN_PACKAGEREDUNDANCYGOAL                = "PackageRedundancyGoal";
    public static final String CPN_EXTENTSTRIPELENGTH                   = "ExtentStripeLength";
    public static final String CPN_EXTENTSTRIPELENGTHMIN                = "ExtentStripeLengthMin";
    public static final String CPN_EXTENTSTRIPELENGTHMAX                = "ExtentStripeLengthMax";
    /**
     * ParityLayout, NoSinglePointOfFailure and ChangeableType are single names with no Min, Max or
     * Goal companions.
     */
    public static final String CPN_PARITYLAYOUT                         = "ParityLayout";
    public static final String CPN_USERDATASTRIPEDEPTH                  = "UserDataStripeDepth";
    public static final String CPN_USERDATASTRIPEDEPTHMIN               = "UserDataStripeDepthMin";
    public static final String CPN_USERDATASTRIPEDEPTHMAX               = "UserDataStripeDepthMax";    
    public static final String CPN_CHANGEABLETYPE                       = "ChangeableType";
    public static final String CPN_DELTARESERVATIONMIN                  = "DeltaReservationMin";
    public static final String CPN_DELTARESERVATIONMAX                  = "DeltaReservationMax";
    public static final String CPN_DELTARESERVATIONGOAL                 = "DeltaReservationGoal";
    
    public static final String CPN_DESCRIPTION                          = "Description";
    
    /**
     * ThinProvisionedInitialReserve and ThinProvisionedPoolType share a prefix but are two
     * separate properties, each a single name with no bounds.
     */
    public static final String CPN_THINPROVISIONEDINITIALRESERVE        = "ThinProvisionedInitialReserve";
	public static final String CPN_THINPROVISIONEDPOOLTYPE              = "ThinProvisionedPoolType";
}
