/*
 * Holds the CIM class name of SELSARIO_GeneratedStorageSetting and the names of its properties as
 * string constants, so code that builds or reads these instances can use a field instead of
 * retyping a literal. The class has no methods and no state. Each field is a public static final
 * String that callers read directly, and by extending CIM_StorageSettingConstants it sits in the
 * same family as that parent's constants. The compiler catches a misspelled field name, but it
 * cannot catch a misspelled value, so each string must match the schema spelling exactly.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_StorageSettingConstants;

/**
 * Class and property name strings for SELSARIO_GeneratedStorageSetting. Static fields are hidden,
 * not overridden, so a reference through a superclass type gets that class's value. As
 * compile-time constants these strings are inlined into callers, which must be recompiled after a
 * change.
 */
public class SELSARIO_GeneratedStorageSettingConstants extends CIM_StorageSettingConstants
{
	/**
	 * SELSARIO_GeneratedStorageSettingsFromCapabilitiesConstants repeats this string as
	 * CCN_DEPENDENT, so a rename here needs the same change there.
	 */
	public final static String CCN_NAME = "SELSARIO_GeneratedStorageSetting";

	public final static String CPN_INSTANCEID = "InstanceID";
	public final static String CPN_ELEMENTNAME = "ElementName";
	public final static String CPN_NOSINGLEPOINTOFFAILURE = "NoSinglePointOfFailure";
	/**
	 * DataRedundancy, PackageRedundancy and DeltaReservation each come as a Min, Max and Goal trio
	 * of names.
	 */
	public final static String CPN_DATAREDUNDANCYMIN = "DataRedundancyMin";
	public final static String CPN_DATAREDUNDANCYMAX = "DataRedundancyMax";
	public final static String CPN_DATAREDUNDANCYGOAL = "DataRedundancyGoal";
	public final static String CPN_PACKAGEREDUNDANCYMIN = "PackageRedundancyMin";
	public final static String CPN_PACKAGEREDUNDANCYMAX = "PackageRedundancyMax";
	public final static String CPN_PACKAGEREDUNDANCYGOAL = "PackageRedundancyGoal";
	public final static String CPN_EXTENTSTRIPELENGTH = "ExtentStripeLength";
	public final static String CPN_EXTENTSTRIPELENGTHMIN = "ExtentStripeLengthMin";
	public final static String CPN_EXTENTSTRIPELENGTHMAX = "ExtentStripeLengthMax";
	public final static String CPN_PARITYLAYOUT = "ParityLayout";
	public final static String CPN_USERDATASTRIPEDEPTH = "UserDataStripeDepth";
	public final static String CPN_USERDATASTRIPEDEPTHMIN = "UserDataStripeDepthMin";
	public final static String CPN_USERDATASTRIPEDEPTHMAX = "UserDataStripeDepthMax";
	public final static String CPN_CHANGEABLETYPE = "ChangeableType";
	public final static String CPN_DELTARESERVATIONMIN = "DeltaReservationMin";
	public final static String CPN_DELTARESERVATIONMAX = "DeltaReservationMax";
	public final static String CPN_DELTARESERVATIONGOAL = "DeltaReservationGoal";
	public final static String CPN_DESCRIPTION = "Description";
	public final static String CPN_THINPROVISIONEDINITIALRESERVE = "ThinProvisionedInitialReserve";
	public final static String CPN_THINPROVISIONEDPOOLTYPE = "ThinProvisionedPoolType";
}
