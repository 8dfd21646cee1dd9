/*
 * Converts the name-value list of a fault-management error log record into string entries in the
 * inherited properties map, picking one builder per record class type. buildProperties resolves
 * the class type name to an FmRecordClass.TYPE and dispatches to a builder. Each builder reads
 * fields from the nvlist, puts them under fixed keys, and returns false when a required field is
 * absent or a read throws, logging the exception instead of rethrowing it. Entries written before
 * a failure stay in the map. Only the disk builder also sets the record's recordBy value, which it
 * copies into properties as well.
 */
package com.selsario.solaris.lib.fm;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.fm.jna.fmd_log_record_t;

import javax.xml.bind.DatatypeConverter;

import org.jvnet.solaris.nvlist.jna.nvlist_t;

public class FmErrorLogRecord extends FmLogRecord {

    public FmErrorLogRecord(final fmd_log_record_t rp) {
        super(rp);
    }

    @Override
    protected boolean buildProperties(final nvlist_t nvl) {
        // Starts true, so the SED case and any type without a case in the switch report success
        // with no properties added.
        boolean result = true;
        // The class type string is resolved by name, so a type must match an FmRecordClass.TYPE
        // constant to reach one of the builders below.
        FmRecordClass.TYPE type = FmRecordClass.TYPE.fromName(recClass.getClassType());
        switch (type) {
            case DISK:
                result = buildDiskProperties(nvl);
                break;
            case NODE_STATUS:
                result = buildNodeStatusProperties(nvl);
                break;
            case IPMI:
                result = buildIPMIEventProperties(nvl);
                break;
            case NETWORK:
                result = buildNetworkEventProperties(nvl);
                break;
            case SENSOR:
                result = buildSensorEventProperties(nvl);
                break;
            case MEMORY:
                result = buildMemoryEventProperties(nvl);
                break;
            case FC:
                result = buildFCEventProperties(nvl);
                break;
            case SED:
                result = buildSEDEventProperties(nvl);
                break;
            case SCSI:
                result = buildSCSIEventProperties(nvl);
                break;
            case NVDIMM:
                result = buildNVDIMMEventProperties(nvl);
                break;
            case LUN:
                result = buildSTMFLunEventProperties(nvl);
                break;
            case POOL:
                result = buildPoolProperties(nvl);
                break;
            case LUN_MIGRATION:
                result = buildLunMigrationEventProperties(nvl);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * SED records carry no extra properties, so this builder always succeeds.
     */
    private boolean buildSEDEventProperties(final nvlist_t nvl) {
        return true;
    }

    private boolean buildFCEventProperties(final nvlist_t nvl) {
        try {
            // The port alias is optional and is stored only when present.
            String value = nvl.getString(FmNVLField.PORT_ALIAS.toString());
            if (null != value) {
                properties.put(FmNVLField.PORT_ALIAS.toString(), value);
            }

            // Format the port WWN as colon-separated hex bytes,
            // for example:  50:01:23:45:67:89:AB:CD
            byte[] bytes = nvl.getByteArray(FmNVLField.PORT_WWN.toString());
            if (null != bytes) {
                value = DatatypeConverter.printHexBinary(bytes);
                // Colons go in from the highest offset down so that each insert leaves the earlier
                // offsets unshifted: 8 bytes give 16 hex digits, and inserting at 14, 12, ..., 2
                // yields seven colons between byte pairs. With fewer than 7 bytes the hex string
                // is shorter than 14, the first insert throws, and the catch turns that into
                // false.
                value = new StringBuilder(value).insert(14, ':').insert(12, ':').
                        insert(10, ':').insert(8, ':').insert(6, ':').
                        insert(4, ':').insert(2, ':').toString();
                properties.put(FmNVLField.PORT_WWN.toString(), value);
            }

            // LUN_MAPPED is read as a primitive boolean and is always stored as the text "true" or
            // "false".
            boolean lunMapped = nvl.getBoolean(FmNVLField.LUN_MAPPED.toString());
            properties.put(FmNVLField.LUN_MAPPED.toString(), (lunMapped) ? "true" : "false");

            return true;
        } catch (Exception e) {
            // The exception itself is not passed to the logger here, so no stack trace is written
            // for this builder.
            logger.error("buildFCEventProperties failed.");
            return false;
        }
    }

    private boolean buildMemoryEventProperties(final nvlist_t nvl) {
        try {
            //build hc-list
            int count = 0;
            nvlist_t detector_nv_list = nvl.getNVList(FmNVLField.DETECTOR.toString());
            // The hc-list lives under the detector nvlist, not at the top level; any exception
            // while reading it ends the build with false.
            nvlist_t[] hcs = detector_nv_list.getNVListArray("hc-list");
            for (nvlist_t hc : hcs) {
                count++;
                properties.put("hc-name-"+count, hc.getString(FmNVLField.HC_NAME.toString()));
                properties.put("hc-id-"+count, hc.getString(FmNVLField.HC_ID.toString()));
            }
            return true;
        } catch(Exception e) {
            logger.error("buildMemoryEventProperties failed.");
            return false;
        }
    }

    private boolean buildSensorEventProperties(final nvlist_t nvl) {
        try {
            String type = nvl.getString(FmNVLField.TYPE.toString());
            // The sensor type is stored without a presence check, unlike the optional fields of
            // the IPMI and network builders.
            properties.put(FmNVLField.TYPE.toString(), type);

            // Both the authority values and the hc-list are read from the detector nvlist.
            nvlist_t detector_nv_list = nvl.getNVList(FmNVLField.DETECTOR.toString());
            nvlist_t authority_nv_list = detector_nv_list.getNVList("authority");

            //build authority
            String productId = authority_nv_list.getString(FmNVLField.PRODUCT_ID.toString());
            String serverId = authority_nv_list.getString(FmNVLField.SERVER_ID.toString());
            String chassisId = authority_nv_list.getString(FmNVLField.CHASSIS_ID.toString());

            properties.put(FmNVLField.PRODUCT_ID.toString(), productId);
            properties.put(FmNVLField.SERVER_ID.toString(), serverId);
            properties.put(FmNVLField.CHASSIS_ID.toString(), chassisId);

            //build hc-list
            nvlist_t[] nvListArray = detector_nv_list.getNVListArray("hc-list");

            // Only the first two hc-list entries are copied, to the fixed _1 and _2 keys; a list
            // with fewer than two entries throws an index exception, which the catch below reports
            // as failure.
            properties.put(FmNVLField.HC_NAME_1.toString(), nvListArray[0].getString(FmNVLField.HC_NAME.toString()));
            properties.put(FmNVLField.HC_ID_1.toString(), nvListArray[0].getString(FmNVLField.HC_ID.toString()));
            properties.put(FmNVLField.HC_NAME_2.toString(), nvListArray[1].getString(FmNVLField.HC_NAME.toString()));
            properties.put(FmNVLField.HC_ID_2.toString(), nvListArray[1].getString(FmNVLField.HC_ID.toString()));

            return true;
        } catch (Exception e) {
            logger.error("buildSensorEventProperties failed : ", e);
            return false;
        }
    }

    private boolean buildDiskProperties(final nvlist_t nvl) {
        try {
            // Pool, parent type, vdev type, path and FRU are stored under display keys without a
            // presence check.
            String key = FmNVLField.POOL.toString();
            properties.put("PoolName", nvl.getString(key));

            key = FmNVLField.PARENT_TYPE.toString();
            properties.put("ParentType", nvl.getString(key));

            key = FmNVLField.VDEV_TYPE.toString();
            properties.put("VdevType", nvl.getString(key));

            key = FmNVLField.VDEV_PATH.toString();
            properties.put("VdevPath", nvl.getString(key));

            key = FmNVLField.VDEV_FRU.toString();
            properties.put("VdevFru", nvl.getString(key));

            key = FmNVLField.VDEV_DEVID.toString();
            String value = nvl.getString(key);
            // The device id is required: without it the build fails after the earlier keys have
            // already been put, and recordBy is left unset.
            if (value == null) {
                return false;
            }
            properties.put("VdevDevId", value);

            // The presence of a pool failmode value decides the recording monitor: present means
            // SystemMonitor, absent means ZebiDiskMonitor.
            key = FmNVLField.POOL_FAILMODE.toString();
            if (nvl.getString(key) != null) {
                setRecordBy("SystemMonitor");
            } else {
                setRecordBy("ZebiDiskMonitor");
            }
            properties.put("RecordBy", getRecordBy());
            return true;
        } catch (Exception ex) {
            logger.error("buildDiskProperties failed : ", ex);
            return false;
        }
    }

    private boolean buildNodeStatusProperties(final nvlist_t nvl) {
        try {
            String key = FmNVLField.NODE_NAME.toString();
            // Node status records contribute only the node name.
            properties.put("NodeName", nvl.getString(key));
            return true;
        } catch (Exception ex) {
            logger.error("buildNodeStatusProperties failed : ", ex);
            return false;
        }
    }

    private boolean buildIPMIEventProperties(final nvlist_t nvl) {
        try {
            // Event fields are read from the top-level nvl and sensor details from its detector
            // nvlist. Every field is optional and is stored only when non-null, so a record
            // lacking all of them still succeeds with no properties.
            nvlist_t detector = nvl.getNVList("detector");
            String key = null;

            key = FmNVLField.EVT_SENSOR_EVENT.toString();
            if (nvl.getString(key) != null) {
                properties.put("SensorEvent", nvl.getString(key));
            }

            key = FmNVLField.EVT_EVENT_ACTION.toString();
            if (nvl.getString(key) != null) {
                properties.put("EventAction", nvl.getString(key));
            }

            key = FmNVLField.EVT_SENSOR_SUSPECT.toString();
            if (nvl.getString(key) != null) {
                properties.put("SensorSuspect", nvl.getString(key));
            }

            if (detector != null) {

                key = FmNVLField.EVT_SENSOR_NAME.toString();
                if (detector.getString(key) != null) {
                    properties.put("SensorName", detector.getString(key));
                }

                key = FmNVLField.EVT_SENSOR_NUM.toString();
                if (detector.getByte(key) != null) {
                    // The sensor number is a signed Java byte, so it is masked into 0..255: a
                    // stored 0xC8 reads as -56 and becomes "200".
                    int sensorNmbr = detector.getByte(key).intValue() & 0xFF;
                    properties.put("SensorNumber", String.valueOf(sensorNmbr));
                }

                key = FmNVLField.EVT_READING_TRIGGER.toString();
                // Reading and threshold triggers are stored as decimal strings of their long
                // values.
                if (detector.getLong(key) != null) {
                    properties.put("EventReadingTrigger", detector.getLong(key).toString());
                }

                key = FmNVLField.EVT_THRESHOLD_TRIGGER.toString();
                if (detector.getLong(key) != null) {
                    properties.put("EventThresholdTrigger", detector.getLong(key).toString());
                }

                key = FmNVLField.EVT_UNITS.toString();
                if (detector.getString(key) != null) {
                    properties.put("EventUnits", detector.getString(key));
                }
            }

            return true;
        } catch (Exception ex) {
            logger.error("buildIPMIProperties failed : ", ex);
            return false;
        }
    }

    private boolean buildNetworkEventProperties(final nvlist_t nvl) {
        try {
            // Each network field is optional; absent ones are skipped without failing the build.
            String key = FmNVLField.NODE_NAME.toString();
            String value = nvl.getString(key);
            if (value != null) {
                properties.put("NodeName", value);
            }

            key = FmNVLField.IPMP_NAME.toString();
            value = nvl.getString(key);
            if (value != null) {
                properties.put("IPMPName", value);
            }

            key = FmNVLField.IF_NAME.toString();
            value = nvl.getString(key);
            if (value != null) {
                properties.put("IFName", value);
            }

            return true;
        } catch (Exception ex) {
            logger.error("buildNetworkEventProperties failed : ", ex);
            return false;
        }
    }

    private boolean buildSCSIEventProperties(final nvlist_t nvl) {
        try {
            //Detector
            nvlist_t detector = nvl.getNVList("detector");
            if (detector != null) {
                String key = FmNVLField.DEVICE_PATH.toString();
                if (detector.getString(key) != null) {
                    properties.put("DevicePath", detector.getString(key));
                }

                key = FmNVLField.DEV_ID.toString();
                if (detector.getString(key) != null) {
                    properties.put("DeviceID", detector.getString(key));
                }
            }
            return true;
        } catch (Exception ex) {
            logger.error("buildSCSIEventProperties failed : ", ex);
            return false;
        }
    }

    private boolean buildNVDIMMEventProperties(final nvlist_t nvl) {
        try {
            String value = "";
            nvlist_t detector = nvl.getNVList("detector");
            if (detector != null) {
                String key = FmNVLField.DEVICE_PATH.toString();
                if (detector.getString(key) != null) {
                    properties.put("DevicePath", detector.getString(key));
                }
            }

            // Numeric NVDIMM fields are read as unsigned integer strings and skipped when
            // StringUtil.isEmpty reports them empty, while part and serial numbers are plain
            // strings checked only for null.
            String key = FmNVLField.MANUFACTURER_ID.toString();
            value = nvl.getUnsignedIntegerString(key);
            if (!StringUtil.isEmpty(value)) {
                properties.put("ManufacturerId", value);
            }

            key = FmNVLField.PART_NO.toString();
            if (nvl.getString(key) != null) {
                properties.put("PartNo", nvl.getString(key));
            }

            key = FmNVLField.SERIAL_NO.toString();
            if (nvl.getString(key) != null) {
                properties.put("SerialNo", nvl.getString(key));
            }

            key = FmNVLField.REVISION.toString();
            value = nvl.getUnsignedIntegerString(key);
            if (!StringUtil.isEmpty(value)) {
                properties.put("Revision", value);
            }

            key = FmNVLField.SLOT.toString();
            value = nvl.getUnsignedIntegerString(key);
            if (!StringUtil.isEmpty(value)) {
                properties.put("Slot", value);
            }

            key = FmNVLField.SOCKET.toString();
            value = nvl.getUnsignedIntegerString(key);
            if (!StringUtil.isEmpty(value)) {
                properties.put("Socket", value);
            }

            return true;
        } catch (Exception ex) {
            logger.error("buildNVDIMMEventProperties failed : ", ex);
            return false;
        }
    }

    private boolean buildSTMFLunEventProperties(final nvlist_t nvl) {
        try {
            // LUN records store only the GUID, under its own field name and with no presence
            // check.
            String guid = nvl.getString(FmNVLField.GUID.toString());
            properties.put(FmNVLField.GUID.toString(), guid);
            return true;
        } catch (Exception ex) {
            logger.error("buildSTMFLunEventProperties failed : ", ex);
            return false;
        }
    }

    private boolean buildPoolProperties(final nvlist_t nvl) {
        try {
            // Pool records store the name and GUID under display keys, without presence checks.
            String key = FmNVLField.POOL.toString();
            properties.put("PoolName", nvl.getString(key));
            key = FmNVLField.POOL_GUID.toString();
            properties.put("PoolGUID", nvl.getString(key));
            return true;
        } catch (Exception ex) {
            logger.error("buildPoolProperties failed : ", ex);
            return false;
        }
    }

    private boolean buildLunMigrationEventProperties(final nvlist_t nvl) {
        try {
            // LUN migration records use the same GUID key as the LUN case, so the two kinds are
            // not told apart in properties.
            String guid = nvl.getString(FmNVLField.GUID.toString());
            properties.put(FmNVLField.GUID.toString(), guid);
            return true;
        } catch (Exception ex) {
            logger.error("buildLunMigrationEventProperties failed : ", ex);
            return false;
        }
    }
}
