/*
 * Converts the name-value list of a high-value informational fault-management record into string
 * properties, choosing a builder by the record class. The ZFS spare builder copies pool and vdev
 * fields, substituting "-" for missing optional strings, requires both the vdev and the replaced
 * vdev device ids, and marks the record as written by ZebiDiskMonitor. The cluster disk retire
 * builder copies device fields from the detector nvlist.
 */
package com.selsario.solaris.lib.fm;

import com.selsario.solaris.lib.fm.jna.fmd_log_record_t;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.jna.vdev_aux_t;
import org.jvnet.solaris.libzfs.jna.vdev_state_t;
import org.jvnet.solaris.nvlist.jna.nvlist_t;

public class FmHiValLogRecord extends FmLogRecord {

    public FmHiValLogRecord(final fmd_log_record_t rp) {
        super(rp);
    }

    @Override
    protected boolean buildProperties(final nvlist_t nvl) {
        // Starts false, so any record class without a case here reports failure, unlike the error
        // record builder, which defaults to success.
        boolean result = false;
        switch (recClass) {
            case FM_RESOURCE_SYSEVENT_ZFS_SPARE:
                result = buildSpareProperties(nvl);
                break;
            case FM_EREPORT_SYS_CLUSTER_DISK_RETIRE:
                result = buildDiskEventProperties(nvl);
                break;
            default:
                break;
        }
        return result;
    }

    private boolean buildSpareProperties(final nvlist_t nvl) {
        //PoolName
        String key = FmNVLField.POOL_NAME.toString();
        String value = nvl.getString(key);
        properties.put("PoolName", (value == null) ? "-" : value);

        //VdevPath
        key = FmNVLField.VDEV_PATH.toString();
        value = nvl.getString(key);
        properties.put("VdevPath", (value == null) ? "-" : value);

        //VdevDevId
        key = FmNVLField.VDEV_DEVID.toString();
        value = nvl.getString(key);
        // A missing device id fails the build with PoolName and VdevPath already put; the same
        // holds for the replaced device id below. This builder has no try/catch, so an exception
        // thrown while reading reaches the caller.
        if (value == null) {
            return false;
        }
        properties.put("VdevDevId", value);

        //VdevState
        key = FmNVLField.VDEV_STATE.toString();
        Long state = nvl.getLong(key);
        // VdevState is written only when both the state and aux codes are present and at least one
        // of them decodes to a known constant; LibZFS turns the pair into the state text.
        if (state != null) {
            vdev_state_t vState = vdev_state_t.fromCode(state.intValue());
            key = FmNVLField.VDEV_AUX.toString();
            Long aux = nvl.getLong(key);
            if (aux != null) {
                vdev_aux_t vAux = vdev_aux_t.fromCode(aux.intValue());
                if ((vState != null) || (vAux != null)) {
                    String v = LibZFS.getVdevState(vState, vAux);
                    properties.put("VdevState", v);
                }
            }
        }

        // ReplacedVdevPath
        key = FmNVLField.REPLACED_VDEV_PATH.toString();
        value = nvl.getString(key);
        properties.put("ReplacedVdevPath", (value == null) ? "-" : value);

        key = FmNVLField.REPLACED_VDEV_DEVID.toString();
        value = nvl.getString(key);
        if (value == null) {
            return false;
        }
        properties.put("ReplacedVdevDevId", value);

        setRecordBy("ZebiDiskMonitor");
        properties.put("RecordBy", getRecordBy());
        return true;
    }

    private boolean buildDiskEventProperties(final nvlist_t nvl) {
        try {
            // An info line calling the class unsupported is logged on every call, yet the detector
            // fields are still copied and the build returns true.
            logger.info("Record class: {} not supported", nativeRec.rec_class);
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
            logger.error("buildDiskEventProperties failed : ", ex);
            return false;
        }
    }
}
