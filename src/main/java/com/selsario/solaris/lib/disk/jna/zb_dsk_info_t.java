/*
 * Mirrors a native disk-information record for JNA: fixed-size byte arrays hold the text fields,
 * while the long and int fields hold the block count, sizes, error counters, status codes and
 * authentication flags. The constructor sizes each array and getFieldOrder fixes the memory order,
 * and both must match the native definition for the fields to line up.
 */
package com.selsario.solaris.lib.disk.jna;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class zb_dsk_info_t extends Structure {

    public byte[] path;
    public byte[] name;
    public byte[] ctrlr_name;
    public byte[] vendor_id;
    public byte[] product_id;
    public byte[] alias;
    public byte[] kstat_name;
    public byte[] serial;
    public long blk_count;
    public int blk_size; // bytes in physical block
    public int error;
    public int status;
    public int drv_type;
    public int soft_errors;
    public int hard_errors;
    public int transport_errors;
    public int dsk_bay; // disk bay
    public byte[] dsk_chassis; // chassis type
    public int dsk_led_status; // disk led status on/off/blink
    public byte[] dsk_revision_id; // fw revision id
    public int dsk_rpm;
    public int dsk_is_nvme;
    public int dsk_nvme_single_port;
    public int dsk_auth_supported;
    public int dsk_auth_enabled;
    public int dsk_auth_locked;
    public int dsk_cert_type;

    /**
     * JNA takes each inline array's length from the allocated array, so the arrays must exist
     * before the layout is computed; path spans 256 bytes and dsk_revision_id spans 5.
     */
    public zb_dsk_info_t() {
        super();
        path = new byte[256];
        name = new byte[128];
        ctrlr_name = new byte[128];
        vendor_id = new byte[64];
        product_id = new byte[64];
        alias = new byte[64];
        kstat_name = new byte[64];
        serial = new byte[64];
        dsk_chassis = new byte[128];
        dsk_revision_id = new byte[5];
    }

    @Override
    protected List getFieldOrder() {

        // Names must match the fields exactly, and JNA lays the fields out in this order, so
        // moving one shifts every later field.
        return Arrays.asList("path", "name", "ctrlr_name", "vendor_id",
                "product_id", "alias", "kstat_name", "serial", "blk_count",
                "blk_size", "error", "status", "drv_type", "soft_errors",
                "hard_errors", "transport_errors", "dsk_bay", "dsk_chassis",
                "dsk_led_status", "dsk_revision_id", "dsk_rpm",
                "dsk_is_nvme", "dsk_nvme_single_port", "dsk_auth_supported",
                "dsk_auth_enabled", "dsk_auth_locked", "dsk_cert_type"

        );
    }
}
