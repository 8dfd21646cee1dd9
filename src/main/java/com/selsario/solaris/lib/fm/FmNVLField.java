/*
 * Names the keys of fault-management name-value records as lowercase strings. Each constant either
 * carries an explicit key or falls back to its own constant name, and toString lowercases
 * whichever was stored, so callers should use toString rather than name() to get the key.
 */
package com.selsario.solaris.lib.fm;

public enum FmNVLField {
	/* ereport class TYPES */
	ENA,
	POOL,
	POOL_NAME,
	POOL_FAILMODE,
	VDEV_TYPE,
	VDEV_PATH,
	VDEV_FRU,
	VDEV_DEVID,
	VDEV_STATE,
	REPLACED_VDEV_PATH,
	REPLACED_VDEV_DEVID,
	PARENT_TYPE,
	VDEV_AUX,
	NODE_NAME("node-name"),
	
	
	EVT_SENSOR_TYPE("event.sensor.type"),
	EVT_SENSOR_NUM("event.sensor.number"),
	EVT_SENSOR_OFF("event.sensor.offset"),
	EVT_SENSOR_EVENT("event.sensor.event"),
	EVT_SENSOR_NAME("event.sensor.name"),
	EVT_SENSOR_SUSPECT("event.sensor.suspect"),
	EVT_THRESHOLD_TRIGGER("event.sensor.trigger.threshold"),
	EVT_READING_TRIGGER("event.sensor.trigger.reading"),
	EVT_UNITS("event.sensor.units"),
	
	EVT_EVENT_TYPE("event.event.type"),
	EVT_EVENT_ACTION("event.event.action"),
	EVT_EVENT_DATA_1("event.event.data.1"),
	EVT_EVENT_DATA_2("event.event.data.2"),
	EVT_EVENT_DATA_3("event.event.data.3"),
	
	IPMP_NAME("ipmp-name"),
	IF_NAME("if-name"),
	
	/* Resource class TYPES */
	TYPE("type"),
	INSTANCE("instance"),
	NODE("node"),
	DETECTOR("detector"),
	
	/* X86 System class TYPES */
	PRODUCT_ID("product-id"),
	SERVER_ID("server-id"),
	CHASSIS_ID("chassis-id"),
	
	/* Hostcentric Chain TYPES upto 3 levels  */
	HC_NAME("hc-name"),
	HC_ID("hc-id"),
	HC_NAME_1("hc-name-1"),
	HC_ID_1("hc-id-1"),
	HC_NAME_2("hc-name-2"),
	HC_ID_2("hc-id-2"),
	HC_NAME_3("hc-name-3"),
	HC_ID_3("hc-id-3"),
	
	/* Fibre Channel Specific TYPES */
	PORT_ALIAS("port-alias"),
	PORT_WWN("port-wwn"),
	PORT_ID("port-id"),
	LUN_MAPPED("lun-mapped"),
	
	/* Device identification TYPES */
	DEVICE("device"),
	DEVICE_PATH("device-path"),
	DRIVER("driver"),
	DEV_ID("devid"),
	GUID,
	POOL_GUID("pool_guid"),
	MANUFACTURER_ID("manufacturer-id"),
	MODEL("model"),
	PART_NO("part-no"),
	SERIAL("serial"),
	SERIAL_NO("serial-no"),
	REVISION("revision"),
	
	/* Component label TYPES  */
	SLOT("slot"),
	SOCKET("socket"),
	CONNECTOR("connector"),
	PHY_ADDRESS("phy-address"),
	PHY_ID("phy-identifier"),
	DESCRIPTION("description"),
	VERSION("version"),
	
	SCHEME("scheme"),
	POOLNAME("pool-name"),
	MESSAGE("msg"),
	
	EXPECTED_TIME("expected_time"),
	ACTUAL_TIME("actual_time"),
	
	ERR_CODE("err_code"),
	
	DRIVE_CHARACTERISTIC("drive_characteristic"),
	SYSTEM_REQUIRES("system_requires");
	
	/**
	 * Key text before lowercasing, set once per constant by one of the two constructors.
	 */
	private String name;
	
	private FmNVLField() {
		// Enum.name() is already set when this body runs, so ENA stores "ENA" and POOL_NAME stores
		// "POOL_NAME"; toString later yields "ena" and "pool_name".
		this.name = name();
	}
	
	private FmNVLField(String str) {
		name = str;
	}
	
	@Override
	public String toString() {
		// Lowercasing runs on every call and applies to explicit keys as well, so a key given with
		// capitals would not come back as written. The keys listed here are already lowercase and
		// pass through unchanged, e.g. "event.sensor.type".
		return name.toLowerCase();
	}
}
