/*
 * Lists the keys used to read fields out of a fault-management record's name-value list, each
 * rendered by toString as a lowercase string. A constant declared without an argument uses its own
 * constant name as its key, so POOL_NAME becomes "pool_name", while the others use the given
 * string, so NODE_NAME gives "node-name".
 */
package com.selsario.solaris.lib.fm;

public enum FmNVLField {
    
    ENA, POOL, POOL_NAME, POOL_FAILMODE, 
    VDEV_TYPE, VDEV_PATH, VDEV_FRU, VDEV_DEVID, VDEV_STATE, REPLACED_VDEV_PATH, REPLACED_VDEV_DEVID,
    PARENT_TYPE, VDEV_AUX,
    
    NODE_NAME ("node-name"),
    
    EVT_SENSOR_TYPE ("event.sensor.type"),
    EVT_SENSOR_NUM ("event.sensor.number"),
    EVT_SENSOR_OFF ("event.sensor.offset"),
    EVT_SENSOR_EVENT ("event.sensor.event"),
    EVT_SENSOR_NAME ("event.sensor.name"),
    EVT_SENSOR_SUSPECT ("event.sensor.suspect"),
    EVT_THRESHOLD_TRIGGER ("event.sensor.trigger.threshold"),
    EVT_READING_TRIGGER ("event.sensor.trigger.reading"),
    EVT_UNITS ("event.sensor.units"),
    EVT_EVENT_TYPE ("event.event.type"),
    EVT_EVENT_ACTION ("event.event.action"),
    EVT_EVENT_DATA_1 ("event.event.data.1"),
    EVT_EVENT_DATA_2 ("event.event.data.2"),
    EVT_EVENT_DATA_3 ("event.event.data.3"),
    
    IPMP_NAME ("ipmp-name"),
    IF_NAME ("if-name"),
    
    TYPE ("type"),
    DETECTOR ("detector"),
    PRODUCT_ID ("product-id"),
    SERVER_ID ("server-id"),
    CHASSIS_ID ("chassis-id"),
    HC_NAME ("hc-name"),
    HC_ID ("hc-id"),
    HC_NAME_1 ("hc-name-1"),
    HC_ID_1 ("hc-id-1"),
    HC_NAME_2 ("hc-name-2"),
    HC_ID_2 ("hc-id-2"),
    HC_NAME_3 ("hc-name-3"),
    HC_ID_3 ("hc-id-3"),
    PORT_ALIAS ("port-alias"),
    PORT_WWN ("port-wwn"),
    PORT_ID ("port-id"),
    LUN_MAPPED ("lun-mapped"),
    DEVICE_PATH ("device-path"),
    DEV_ID ("devid"),
    GUID,
    POOL_GUID ("pool_guid"),
    MANUFACTURER_ID ("manufacturer-id"),
    PART_NO ("part-no"),
    SERIAL_NO ("serial-no"),
    REVISION ("revision"),
    SLOT ("slot"),
    SOCKET ("socket");
    
    /**
     * Key text before lowercasing, set once by one of the two constructors below.
     */
    private String name;
    
    private FmNVLField() {
        name = name();
    }
    
    private FmNVLField(String str) {
        name = str;
    }
    
    /**
     * Lowercases every key, explicit strings included, so a key that needs capitals cannot be
     * expressed here; VDEV_DEVID yields "vdev_devid".
     */
    public String toString() {
        return name.toLowerCase();
    }
    
}
