/*
 * Reads one SES enclosure device and builds a picture of it. The constructor checks the path, then
 * loadInfo opens the device through the native library, takes a snapshot and walks its nodes with
 * an anonymous callback. Enclosure nodes supply the serial, the JBOD flag, controller names,
 * product ids and optional vendor-specific bytes; element nodes become SesDisk objects; aggregate
 * nodes of two exact product ids supply a serial parsed from a description string. After the walk,
 * the model and chassis serial are settled from vendor-specific data, a product-id match or the
 * disk count, and bay numbers are shifted by backplane location before the disks are published.
 * loadProperties and loadChassisSerialIDForMain then run on what the walk left behind.
 */
package com.selsario.solaris.lib.ses;

import com.sun.jna.Pointer;
import com.selsario.solaris.lib.ses.jna.libses;
import com.selsario.solaris.lib.ses.jna.ses_node_t;
import com.selsario.solaris.lib.ses.jna.ses_node_type_t;
import com.selsario.solaris.lib.ses.jna.ses_snap_t;
import com.selsario.solaris.lib.ses.jna.ses_target_t;
import com.selsario.solaris.lib.ses.jna.ses_walk_action_t;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jvnet.solaris.jna.CallbackHandler;
import org.jvnet.solaris.nvlist.jna.nvlist_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing a SES enclosure device in the system.
 * 
 */
public class SesDevice {
	protected final Logger logger = LoggerFactory.getLogger(SesDevice.class);

	/**
	 * Every device path must start with this prefix; loadProperties parses the text after it as
	 * the device order.
	 */
	private final static String checkName = "/dev/es/ses";
	/**
	 * Aggregate nodes are parsed for a serial only when the enclosure's product id equals one of
	 * these two ids exactly.
	 */
	private final static String SANDISK_IF100_PRODUCT_ID = "SDIFHS01";
	private final static String SANDISK_IF150_PRODUCT_ID = "SDIFHS02";
	/**
	 * A product id starting with this prefix stops the walk as soon as its enclosure node is read.
	 */
	private final static String SANDISK_IF_IGNORE_ID = "SDIFDS";
	/**
	 * The walk matches these prefixes with startsWith against the enclosure product id; each match
	 * fixes the model and builds the chassis serial as productId_serial.
	 */
	private final static String DDN_HE360_PRODUCT_ID = "HE-360";
	private final static String DDN_HE630_PRODUCT_ID = "HE-630";
	private final static String DDN_HE720_PRODUCT_ID = "HE-720";
	private final static String DDN_HE1800_PRODUCT_ID = "HE-1800";
	private final static String DDN_HE810_PRODUCT_ID = "HE-810";
	private final static String DDN_HE1260_PRODUCT_ID = "HE-1260";
	private final static String DDN_HE1620_PRODUCT_ID = "HE-1620";
	public static final String DDN_HE192_PRODUCT_ID = "HE-192";
	public static final String DDN_HE336_PRODUCT_ID = "HE-336";
	public static final String DDN_HE432_PRODUCT_ID = "HE-432";
	public static final String DDN_HE480_PRODUCT_ID = "HE-480";
	public static final String DDN_FE368_PRODUCT_ID = "FE-368";
	public static final String DDN_FE184_PRODUCT_ID = "FE-184";

	public static final String TINTRI_VENDOR_NAMESPACE = "Tintri";
	public static final String DDN_VENDOR_NAMESPACE = "DDN";

	private final String path;
	private final List<SesDisk> disks; /*Must find better way to do this, sync'd list for now.*/
	/**
	 * Parsed from the path suffix, or -1 if the suffix is not a number; see loadProperties.
	 */
	private int order;
	/**
	 * The walk sets this to true when the enclosure serial differs from the main appliance serial;
	 * nothing in this class sets it back to false.
	 */
	private boolean isJbod;
	/**
	 * Stays null when the device cannot be opened, because loadInfo returns before any model
	 * lookup.
	 */
	private SesDeviceModel model;
	private final String mainAppModel;
	private final String mainAppRev;
	private final String mainAppSerial;
	/**
	 * This is the serial callers see, often prefixed as productId_serial or model_serial;
	 * sesChassisSerial keeps the raw enclosure value.
	 */
	private String chassisSerial;
	/**
	 * This is the bare serial; for a non-JBOD device the constructor replaces whatever the walk
	 * stored with the appliance chassis id.
	 */
	private String chassisSerialId;
	private String sesChassisSerial;
	private boolean nodeSerialPresent;
	/**
	 * Both stay empty until loadControllers runs on an enclosure node, and they stay empty for
	 * JBODs.
	 */
	private String bkplnController = "";
	private String sataController = "";
	/**
	 * Gives the backplane and sata controller names for non-JBOD devices.
	 */
	final private Properties controllerMap;
	/**
	 * Holds the vendor-specific bytes of the last enclosure node that qualified; they are parsed
	 * only after the walk ends.
	 */
	private VendorSpecificData vendorSpecific;
	private String sesVendorId;
	private String sesProductId;
	private String sesProductRevision;

	/*Just for logging warnings once*/
	private boolean warnned = false;

	public SesDevice(String name, String appModel, String appRev, String appSerial,
			String appChassisID, Properties ctrlMap) {
		// Paths without the device prefix are rejected before any native call.
		if (!name.startsWith(checkName)) { /* check ses for format, should be like: /dev/es/sesX */
			throw new IllegalArgumentException("Invalid format " + name + " eg: /dev/es/sesX");
		}
		this.path = name;
		this.mainAppModel = appModel;
		this.mainAppRev = appRev;
		this.mainAppSerial = appSerial;
		this.controllerMap = ctrlMap;
		this.disks = Collections.synchronizedList(new ArrayList<SesDisk>());
		// The order here matters: loadInfo must run first because loadChassisSerialIDForMain needs
		// isJbod, which only the walk sets, and it must run last so the appliance chassis id
		// overrides any serial id the walk stored.
		loadInfo();
		loadProperties();
		/* Load the serial id from properties if it is not a JBOD */
		loadChassisSerialIDForMain(appChassisID);
	}

	private void loadChassisSerialIDForMain(String appChassisID) {
		// A JBOD keeps the serial id found in the walk; the main appliance enclosure takes the
		// constructor's id, even when that id is null.
		if (!this.isJbod) {
			this.chassisSerialId = appChassisID;
		}
	}

	private void loadProperties() {
		this.order = -1;
		// With the prefix already checked, the suffix is what follows it: '/dev/es/ses3' gives '3'
		// and order 3, while a suffix such as '3a' or an empty one fails to parse, is logged, and
		// leaves order at -1.
		int index = path.indexOf(checkName);
		if (index != -1) {
			String ord = path.substring(index + checkName.length());
			try {
				this.order = Integer.parseInt(ord);
			}catch(Exception e) {
				logger.debug("SesDevice order parse failed, String: {}", ord);
			}
		}
		// Model and revision are joined before the check, so a model 'SS1000' with revision 'A1'
		// matches and order 3 becomes 4, or an unparsed -1 becomes 0.
		String mainAppModelRev = mainAppModel+mainAppRev;
		if(mainAppModelRev.equals("SS1000A1") || mainAppModelRev.equals("SS2000A1")) {
			this.order++;
		}
	}

	/** 
	 * Loads the controller names. This has to be called once it is known
	 * whether this device is a JBOD.
	 */
	private void loadControllers() {
		/* JBODs do not have any controllers. */
		if (this.isJbod) {
			this.bkplnController = "";
			this.sataController = "";
		}else {
			/* Topmost expander is enclosed in that SAS Controller */
			this.bkplnController = controllerMap.getProperty("backplane", "");
			/* The bottom-most expander has SATA controllers */
			this.sataController = controllerMap.getProperty("sata", "");
		}
	}

	private void setDeviceModel(int bayCount) {
		logger.debug("Set Device Model: Bay Count = {}, JBOD? = {}", bayCount, this.isJbod);
		// For a JBOD an empty model is passed, so only the JBOD flag and the bay count drive the
		// lookup; for the main enclosure the appliance model is passed too.
		this.model = SesDeviceModel.findModel(isJbod, bayCount, (isJbod ? "" : mainAppModel));
		logger.debug("DeviceModel: {}", this.model);
	}

	/**
	 * Return a new instance of target disk.
	 * 
	 * @param bayNum bay number for this disk
	 * @param sesAddr dev address for this disk
	 * @return the disk object
	 */
	private SesDisk getNewDisk(long bayNum, long sesAddr) {
		// The disk starts with the bay and address given here; the walk then fills in SAS
		// addresses, the SATA flag and the LED state before keeping it.
		return new SesDisk(this, bayNum, sesAddr);
	}

	/**
	 * Returns the path the constructor accepted, which always starts with the device prefix.
	 */
	public String getPath() {
		return this.path;
	}

	public int getOrder() {
		return this.order;
	}

	/**
	 * Replaces the order parsed from the path, including the bump for the two appliance model
	 * keys.
	 */
	public void setOrder(int o) {
		this.order = o;
	}

	public boolean isJbod() {
		return this.isJbod;
	}

	public void setChassisSerial(String chassisSer) {
		this.chassisSerial = chassisSer;
	}

	public String getChassisSerial() {
		return this.chassisSerial;
	}

	public void setChassisSerialId(String chassisId) {
		this.chassisSerialId = chassisId;
	}

	public String getChassisSerialId() {
		return this.chassisSerialId;
	}

	public void addDisk(SesDisk disk) {
		this.disks.add(disk);
	}

	public String getSesChassisSerial() {
		return this.sesChassisSerial;
	}

	public void setSesChassisSerial(String sesChassisSerial) {
		this.sesChassisSerial = sesChassisSerial;
	}

	/**
	 * Returns the live synchronized list, not a copy, and loadInfo clears and refills it; callers
	 * that iterate it must synchronize on the list, as Collections.synchronizedList requires.
	 */
	public List<SesDisk> getDiskList() {
		return this.disks;
	}

	public SesDeviceModel getModel() {
		return this.model;
	}

	public String getBkplnController() {
		return this.bkplnController;
	}

	public String getSataController() {
		return this.sataController;
	}

	public boolean isNodeSerialPresent() {
		return this.nodeSerialPresent;
	}

	public void setNodeSerialPresent(boolean nodeSerialPresent) {
		this.nodeSerialPresent = nodeSerialPresent;
	}

	/**
	 * Returns the appliance model passed to the constructor, not the model detected from the
	 * enclosure.
	 */
	public String getMainApplianceEnclosureName() {
		return this.mainAppModel;
	}

	/**
	 * Callback proxy for walking SES devices. The handler dispatches the
	 * native callbacks to the callback installed for the current walk.
	 */
	private static CallbackHandler SesWalkCbHandler = new CallbackHandler(libses.ses_walk_f.class);
	/**
	 * One proxy serves every instance and every walk; it forwards each native callback to
	 * whichever callback the static handler has installed at that moment.
	 */
	private static libses.ses_walk_f SesWalkCbProxy = (libses.ses_walk_f) Proxy
			.newProxyInstance(SesDevice.class.getClassLoader(),
					new Class[] { libses.ses_walk_f.class }, SesWalkCbHandler);

	/**
	 * Walks the SES snapshot, routing each node to the given callback.
	 * 
	 * @param snap snapshot
	 * @param callback callback
	 * @param args arguments
	 * @return error code
	 */
	public int ses_walk(ses_snap_t snap, libses.ses_walk_f callback,
			Pointer args) {
		try {
			// The callback is installed just before the native walk and removed in finally, so it
			// belongs to this walk only and is cleared even if ses_walk throws.
			SesWalkCbHandler.install(callback);
			return libses.LIBSES.ses_walk(snap, SesWalkCbProxy, args);
		} finally {
			SesWalkCbHandler.uninstall();
		}
	}

	/**
	 * This will go through all of the SES nodes, collect the SesDisk
	 * information of each slot and determine the device model and chassis
	 * serial.
	 */
	public void loadInfo() {
		// Disks go into a local list during the walk, so the published list changes only after the
		// walk has ended and the model is settled.
		final List<SesDisk> diskList = new ArrayList<SesDisk>();
		// If opening fails, the method returns with no disks, no model and isJbod still false, so
		// the constructor then treats the device as the main enclosure.
		ses_target_t tp = libses.LIBSES.ses_open(1, path);
		if (tp == null) {
			logger.error("Could not open ses device {} for reading", path);
			return;
		}
		// The snapshot is held for the whole walk and released before the target is closed, in the
		// reverse order they were acquired.
		ses_snap_t sp = libses.LIBSES.ses_snap_hold(tp);

		logger.debug("Walk ses node list for {}", path);

		/* walk through ses enclosures */
		this.ses_walk(sp, new libses.ses_walk_f() {
			@Override
			public int callback(ses_node_t node, Pointer args) {
				// Properties are read for every node, and a node without them is skipped, since
				// its type alone gives nothing to record.
				ses_node_type_t type = ses_node_type_t.fromCode(libses.LIBSES.ses_node_type(node));
				nvlist_t props = libses.LIBSES.ses_node_props(node);
				if (props == null) { //If we can't read properties we can't know what we've got
					return ses_walk_action_t.SES_WALK_ACTION_CONTINUE.code;
				}

				/* found target ses enclosure */
				if (type == ses_node_type_t.SES_NODE_ENCLOSURE) {
					/*Get the chassis serial.*/
					String serial = props.getString("libses-chassis-serial");
					// The raw serial is stored twice: sesChassisSerial keeps it as read, while
					// chassisSerial may be rewritten below with a product or model prefix.
					SesDevice.this.setSesChassisSerial(serial);
					SesDevice.this.setChassisSerial(serial);
					// equals is called on the main appliance serial, so a null enclosure serial
					// also marks the device as a JBOD.
					if (!mainAppSerial.equals(serial)) { // If this is a different serial than the main, it's a Jbod.
						SesDevice.this.isJbod = true;
					}

					/* Load the bkplane and sata controller names by checking the isJbod variable */
					loadControllers();

					// These ids drive the model lookups below and the aggregate branch for nodes
					// that come later in the walk.
					SesDevice.this.sesVendorId = props.getString("ses-vendor-id");
					SesDevice.this.sesProductId = props.getString("ses-product-id");
					SesDevice.this.sesProductRevision = props.getString("ses-product-revision");

					//DDN has device models based on the product id.
					if (SesDevice.this.sesProductId.startsWith(DDN_HE360_PRODUCT_ID)) {
						// The prefix checks are separate ifs, not an else chain, so if one id
						// matched more than one prefix the last match would win; for example
						// 'HE-720X' sets HE720 and the chassis serial 'HE-720X_' followed by the
						// serial.
						SesDevice.this.model = SesDeviceModel.HE360;
						SesDevice.this.setChassisSerial(SesDevice.this.sesProductId+"_"+serial);
						SesDevice.this.setChassisSerialId(serial);
					}
					if (SesDevice.this.sesProductId.startsWith(DDN_HE630_PRODUCT_ID)) {
						SesDevice.this.model = SesDeviceModel.HE630;
						SesDevice.this.setChassisSerial(SesDevice.this.sesProductId+"_"+serial);
						SesDevice.this.setChassisSerialId(serial);
					}
					if (SesDevice.this.sesProductId.startsWith(DDN_HE720_PRODUCT_ID)) {
						SesDevice.this.model = SesDeviceModel.HE720;
						SesDevice.this.setChassisSerial(SesDevice.this.sesProductId+"_"+serial);
						SesDevice.this.setChassisSerialId(serial);
					}
					if (SesDevice.this.sesProductId.startsWith(DDN_HE1800_PRODUCT_ID)) {
						SesDevice.this.model = SesDeviceModel.HE1800;
						SesDevice.this.setChassisSerial(SesDevice.this.sesProductId+"_"+serial);
						SesDevice.this.setChassisSerialId(serial);
					}
					if (SesDevice.this.sesProductId.startsWith(DDN_HE810_PRODUCT_ID)) {
						SesDevice.this.model = SesDeviceModel.HE810;
						SesDevice.this.setChassisSerial(SesDevice.this.sesProductId+"_"+serial);
						SesDevice.this.setChassisSerialId(serial);
					}
					if (SesDevice.this.sesProductId.startsWith(DDN_HE1260_PRODUCT_ID)) {
						SesDevice.this.model = SesDeviceModel.HE1260;
						SesDevice.this.setChassisSerial(SesDevice.this.sesProductId+"_"+serial);
						SesDevice.this.setChassisSerialId(serial);
					}
					if (SesDevice.this.sesProductId.startsWith(DDN_HE1620_PRODUCT_ID)) {
						SesDevice.this.model = SesDeviceModel.HE1620;
						SesDevice.this.setChassisSerial(SesDevice.this.sesProductId+"_"+serial);
						SesDevice.this.setChassisSerialId(serial);
					}

					/*
					 * Try to make a specific model match based on device product id
					 * and vendor id.
					 */
					if ( null == SesDevice.this.model ) {
						// This generic lookup by product and vendor id always passes true as the
						// JBOD flag; when it finds a model, that model decides how the chassis
						// serial and the serial id are formed.
						SesDevice.this.model = SesDeviceModel.findModel(
								true, //isJBOD
								SesDevice.this.sesProductId, SesDevice.this.sesVendorId, SesDevice.this.logger);
						if ( null != SesDevice.this.model) {
							SesDevice.this.setChassisSerial(
									SesDevice.this.model.getChassisSerial(SesDevice.this.sesProductId,serial));
							SesDevice.this.setChassisSerialId(SesDevice.this.model.getChassisSerialId(serial));
							SesDevice.this.logger.debug("Found model:{} with make:{} product:{} usesVendorSpec:{} chassisSer:{}",
									SesDevice.this.model, SesDevice.this.sesVendorId, SesDevice.this.sesProductId, SesDevice.this.model.useVendorSpecific,
									getChassisSerial());
						}
					}

					// SanDisk diskpacks with this product id prefix are not
					// mapped as JBOD enclosures; ignore them
					if (SesDevice.this.sesProductId.startsWith(SANDISK_IF_IGNORE_ID)) {
						// Terminating stops the native walk, but loadInfo still runs its post-walk
						// steps on the disks gathered so far.
						return ses_walk_action_t.SES_WALK_ACTION_TERMINATE.code; // break out of walking right away.
					} else {
						// Find vendor specific
						SesDevice.this.vendorSpecific = null;
						// vendorSpecific is reset on each enclosure node, so bytes from an earlier
						// enclosure are not reused when this one does not qualify or has no
						// vendor-specific array.
						if(VendorSpecificData.isModelUsingVendorSpecificInquiry(
								SesDevice.this.sesVendorId, SesDevice.this.sesProductId, SesDevice.this.model)) {
							byte[] vendorSpec = props.getByteArray("ses-product-vendor-specific");
							SesDevice.this.logger.debug("Vendor Specific Value::{}", SesDevice.this.path);
							if (vendorSpec != null) {
								for (int i = 0; i < vendorSpec.length; i++) {
									// Each byte is masked with 0xff so a negative Java byte prints
									// as two hex digits; -1 prints as ff.
									SesDevice.this.logger.debug("VS[" + i + "]: " + Integer.toHexString(vendorSpec[i] & 0x000000ff));
								}
								SesDevice.this.vendorSpecific = new VendorSpecificData(vendorSpec);
								SesDevice.this.logger.debug("Created vendor specific data for, vendor:{} model:{}", SesDevice.this.sesVendorId, SesDevice.this.sesProductId);
							}
						}
					}
				} else if (type == ses_node_type_t.SES_NODE_ELEMENT) {
					// Only element types 0x17 and 0x1 become disks; every other element node falls
					// through to CONTINUE.
					Long eType = props.getLong("ses-element-type");
					/*
					 * Only array device slot (0x17) and device (0x1)
					 * elements describe disks.
					 */
					if (eType != null && (eType.longValue() == 0x17 || eType.longValue() == 0x1)) {
						// A slot element without a bay number is kept with bay -1, but a device
						// element without one is skipped.
						Long bayNum = props.getLong("ses-bay-number");
						/*
						 * Make sure we have a bay number if this is a device
						 * element.
						 */
						if (bayNum == null && eType.longValue() == 0x1) {
							return ses_walk_action_t.SES_WALK_ACTION_CONTINUE.code;
						}
						long bay = (bayNum == null) ? -1 : bayNum.longValue();
						long address = 0L;
						int i = 0;
						boolean isSata = false;
						SesDisk sd = SesDevice.this.getNewDisk(bay, address);
						// Each phy's address is stored under its index, with 0 when missing;
						// isSata and the local address end up holding the last phy's values, and a
						// missing SATA flag counts as false.
						nvlist_t[] phys = props.getNVListArray("ses-sas-phys");
						if (phys != null && phys.length > 0) {
							try {
								for (i = 0; i < phys.length; i++) {
									Long addr = phys[i].getLong("ses-sas-address");
									address = (addr == null) ? 0 : addr.longValue();
									sd.setSesSasAddress(i, address);
									Boolean sata = phys[i].getBoolean("ses-sas-sata-device");
									isSata = (sata == null) ? false : sata.booleanValue();
								}
							} catch (IndexOutOfBoundsException e) {
								// setSesSasAddress throws once the index passes what SesDisk
								// holds, and the remaining phys are then dropped; the warning
								// names the failing index and is logged only once per device.
								if (!SesDevice.this.warnned) {
									SesDevice.this.logger
									.warn("Ses {} reports {} phys, more than supported.",
											SesDevice.this.chassisSerial,
											i);
									SesDevice.this.warnned = true;
								}
							}
						}
						// A missing identify property counts as off, which gives LED state -1.
						Boolean ledObj = props.getBoolean("ses-identify");
						boolean ledState = (ledObj == null) ? false : ledObj.booleanValue();
						sd.setSata(isSata);
						sd.setLedState((ledState ? 0 : -1)); // 0 when identify is set, -1 otherwise
						sd.readDeviceAddress();
						diskList.add(sd);
					}
				} else if (type == ses_node_type_t.SES_NODE_AGGREGATE
						&& (SANDISK_IF100_PRODUCT_ID.equals(SesDevice.this.sesProductId)
								|| SANDISK_IF150_PRODUCT_ID.equals(SesDevice.this.sesProductId))) {
					/*
					 * Use the "serial" word from the ses-description field as
					 * the chassis serial number.
					 */
					SesDevice.this.model = SesDeviceModel.HD4000;
					// For 'name=x, serial=AB12, rev=3', startIndex finds 'serial=', endIndex the
					// next comma, and the serial is 'AB12'; with no later comma the serial runs to
					// the end, and a key that is absent or at index 0 leaves serial null.
					String sesDesc = props.getString("ses-description");
					String serial = null;
					final String SEARCH_KEY = "serial=";
					if (null != sesDesc) {
						int startIndex = sesDesc.indexOf(SEARCH_KEY);
						if (startIndex > 0) {
							int endIndex = sesDesc.indexOf(",", startIndex);
							if (endIndex < 0) {
								endIndex = sesDesc.length();
							}
							serial = sesDesc.substring(startIndex + SEARCH_KEY.length(),
									endIndex).trim();
							// The chassis serial is prefixed with the HD4000 model name, while the
							// serial id keeps the bare value.
							SesDevice.this
							.setChassisSerial(SesDeviceModel.HD4000.model + "_"
									+ serial);
							SesDevice.this.setChassisSerialId(serial);
							SesDevice.this.logger.debug(
									"Set SanDisk serial number to:{}", serial);
						}
					}
					if (null == serial) {
						SesDevice.this.logger
						.debug("Unable to determine SanDisk serial number from ses-description:{}",
								sesDesc);
					}
				}
				// All other node types, and aggregate nodes of other products, let the walk
				// continue unchanged.
				return ses_walk_action_t.SES_WALK_ACTION_CONTINUE.code;
			}
		}, null);
		// Reached whether the walk finished or was terminated, so the snapshot and the target are
		// released in both cases.
		libses.LIBSES.ses_snap_rele(sp);
		libses.LIBSES.ses_close(tp);

		/*
		 * If the vendor specific info can be obtained get the model based on id
		 */
		// set device model according to vendor specific data
		boolean selsarioFormatVendorSpec = vendorSpecific != null && vendorSpecific.parseVsData();
		// The && skips parseVsData when no bytes were kept; only a successful parse lets the
		// vendor data override what the walk set, and otherwise, if the walk found no model, the
		// model is looked up by disk count, which counts slots with bay -1 too.
		if (selsarioFormatVendorSpec) {
			logger.info("selsarioFormatVS: {}", vendorSpecific);
			String devModel = vendorSpecific.getDeviceModel();
			String devSerial = vendorSpecific.getDeviceSerial();

			// For model 'ES4000' and serial '1234', the chassis serial becomes 'ES4000_1234' and
			// the serial id '1234'.
			setChassisSerial(devModel + "_" + devSerial);
			setChassisSerialId(devSerial);
			setNodeSerialPresent(vendorSpecific.isNodeSerialPresent());

			// A name not in this chain leaves the model from the walk in place, which can be null.
			if (devModel.equals("ES2400")) {
				model = SesDeviceModel.ES2400;
			} else if (devModel.equals("ES4000")) {
				model = SesDeviceModel.ES4000;
			} else if (devModel.equals("ES4100")) {
				model = SesDeviceModel.ES4100;
			} else if (devModel.equals("ES2300")) {
				model = SesDeviceModel.ES2300;
			} else if (devModel.equals("ES2130")) {
				model = SesDeviceModel.ES2130;
			} else if (devModel.equals("ES3800")) {
				model = SesDeviceModel.ES3800;
			} else if (devModel.equals("ES4800")) {
				model = SesDeviceModel.ES4800;
			} else if (devModel.equals("J1100")) {
				model = SesDeviceModel.J1100;
			} else if (devModel.equals("J2100")) {
				model = SesDeviceModel.J2100;
			} else if (devModel.equals("ES2800")) {
				model = SesDeviceModel.ES2800;
			} else if (devModel.equals("ES2840")) {
				model = SesDeviceModel.ES2840;
			} else if (devModel.equals("ES4140")) {
				model = SesDeviceModel.ES4140;
			} else if (devModel.equals("ESH-25")) {
				model = SesDeviceModel.ESH25;
			} else if (devModel.equals("ESH-35")) {
				model = SesDeviceModel.ESH35;
			} else if (devModel.equals("ESH-20")) {
				model = SesDeviceModel.ESH20;
			} else if (devModel.equals("ESH-65")) {
				model = SesDeviceModel.ESH65;
			} else if (devModel.equals("ESF-10")) {
				model = SesDeviceModel.ESF10;
			} else if (devModel.equals("ESF-25")) {
				model = SesDeviceModel.ESF25;
			} else if (devModel.equals("ESF-50")) {
				model = SesDeviceModel.ESF50;
			} else if (devModel.equals("ESF-145")) {
				model = SesDeviceModel.ESF145;
			} else if (devModel.equals("ESF-5")) {
				model = SesDeviceModel.ESF5;
			} else if (devModel.equals("HE-25")) {
				model = SesDeviceModel.HE25;
			} else if (devModel.equals("HE-50")) {
				model = SesDeviceModel.HE50;
			} else if (devModel.equals("FE-5")) {
				model = SesDeviceModel.FE5;
			} else if (devModel.equals("FE-10")) {
				model = SesDeviceModel.FE10;
			} else if (devModel.equals("FE-25")) {
				model = SesDeviceModel.FE25;
			} else if (devModel.equals("FE-50")) {
				model = SesDeviceModel.FE50;
			} else if (devModel.equals("E3U-25")) {
				model = SesDeviceModel.E3U25;
			} else if (devModel.equals("E3U-50")) {
				model = SesDeviceModel.E3U50;
			} else if (devModel.equals("E2U-5")) {
				model = SesDeviceModel.E2U5;
			} else if (devModel.equals("E2U-10")) {
				model = SesDeviceModel.E2U10;
			} else if (devModel.equals("E2U-25")) {
				model = SesDeviceModel.E2U25;
			} else if (devModel.equals("E2U-50")) {
				model = SesDeviceModel.E2U50;
			}
			
			// for FE-run
			else if (devModel.equals("FE-100")) {
				model = SesDeviceModel.FE100;
			} else if (devModel.equals("FE-200")) {
				model = SesDeviceModel.FE200;
			} else if (devModel.equals("FE-300")) {
				model = SesDeviceModel.FE300;
			} else if (devModel.equals("FE-600")) {
				model = SesDeviceModel.FE600;
			} else if (devModel.equals("F2U-100")) {
				model = SesDeviceModel.F2U100;
			} else if (devModel.equals("F2U-200")) {
				model = SesDeviceModel.F2U200;
			} else if (devModel.equals("F4U-300")) {
				model = SesDeviceModel.F4U300;
			} else if (devModel.equals("F4U-600")) {
				model = SesDeviceModel.F4U600;
			} else if (devModel.equals("FE-400")) {
				model = SesDeviceModel.FE400;
			}
		} else if (model == null) {
			// Set device model based on number of disks if vendor specific is
			// not available
			setDeviceModel(diskList.size());
		}

		/*
		 * Modify the disk bay numbers based on the backplane location
		 */
		disks.clear();
		for (SesDisk sd : diskList) {
			/* use updated bay number and bkp location */
			if (selsarioFormatVendorSpec) {
				long bay = sd.getSesBayNumber();
				String bkpLoc = vendorSpecific.getBkpLocation();
				// Location 'F1' keeps bays as reported, 'F2' adds 24 and 'B1' adds 48, so bay 5
				// becomes 29 or 53; any other location, and bay -1, stay unchanged.
				if (bkpLoc.equals("F1")) {
					// Nothing to be done here
				} else if (bkpLoc.equals("F2")) {
					if (bay != -1) {
						sd.setSesBayNumber(bay + 24);
					}
				} else if (bkpLoc.equals("B1")) {
					if (bay != -1) {
						sd.setSesBayNumber(bay + 48);
					}
				}
			}

			// Disks are added in walk order, one at a time, after the list was cleared.
			disks.add(sd);
		}
	}
}
