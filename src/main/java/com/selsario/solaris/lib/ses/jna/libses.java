/*
 * Binds the native ses library through JNA and holds string and numeric constants used alongside
 * it. The handle types chain together: ses_open yields a target for ses_snap_hold and ses_close,
 * and the snapshot feeds ses_walk and ses_snap_rele. The walk calls back with node handles, and
 * those nodes are then queried with ses_node_type and ses_node_props.
 */
package com.selsario.solaris.lib.ses.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.jvnet.solaris.nvlist.jna.nvlist_t;

public interface libses extends Library {
	/**
	 * Loaded when the interface is first initialized; JNA throws UnsatisfiedLinkError at that
	 * point if the library cannot be found.
	 */
	public static final libses	LIBSES						= Native.loadLibrary("ses", libses.class);

	public int					LIBSES_VERSION				= 1;

	public String				SES_DEV_PATH				= "/dev/es/";

	public String				SES_CTRL_FILE				= "/etc/zebi/conf/ses.ctrl.map";

	public String				SES_CTRL_BKPLN				= "backplane";

	public String				SES_CTRL_SATA				= "sata";

	public String				ZEBI_CONF_FILE				= "/etc/zebi/conf/zebi.conf";

	public String				SS_MODEL					= "appliance.model";

	public String				SS_REV						= "appliance.revision";

	public String				SS_CHASSIS_ID				= "chassis_id";

	public String				SS_SERIAL					= "appliance.head.ses";

	public String				DEFAULT_SS_SERIAL			= "1123581321345589";

	public String				NON_SAS_REV1				= "SS1000A1";

	public String				NON_SAS_REV2				= "SS2000A1";

	public long					DEVICE						= 1;

	public long					ARRAY_DEVICE				= 23;

	public long					ENCLOSURE					= 14;

	String						SES_PROP_ELEMENT_TYPE		= "ses-element-type";

	String						LIBSES_CHASSIS_SERIAL		= "libses-chassis-serial";

	String						SES_VENDOR_ID				= "ses-vendor-id";

	String						SES_PRODUCT_ID				= "ses-product-id";

	String						SES_PRODUCT_REVISION		= "ses-product-revision";

	String						SES_DESCRIPTION				= "ses-description";

	String						SES_PRODUCT_VENDOR_SPECIFIC	= "ses-product-vendor-specific";

	String						SES_BAY_NUMBER				= "ses-bay-number";

	String						SES_SAS_PHYS				= "ses-sas-phys";

	String						SES_SAS_ADDRESS				= "ses-sas-address";

	String						SES_SAS_SATA_DEV			= "ses-sas-sata-device";

	String						SES_INDENTIFY				= "ses-identify";

	String						SED_PRESENT					= "sed.present";

	/**
	 * The callback returns an int; ses_walk_action_t holds codes 0 to 2 for comparing such values.
	 */
	interface ses_walk_f extends Callback {
		int callback(ses_node_t node, Pointer data);
	}

	ses_target_t ses_open(int version, String devicePath);

	void ses_close(ses_target_t target);

	ses_snap_t ses_snap_hold(ses_target_t target);

	void ses_snap_rele(ses_snap_t snap);

	int ses_walk(ses_snap_t snap, ses_walk_f callback, Pointer arg);

	/**
	 * The returned int can be mapped with ses_node_type_t.fromCode, which gives null for unknown
	 * codes.
	 */
	int ses_node_type(ses_node_t node);

	nvlist_t ses_node_props(ses_node_t node);
}
