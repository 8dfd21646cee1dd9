/*
 * Declares the native libnvpair functions, which JNA binds by name when the interface loads;
 * nvlist_t calls them to allocate, pack, unpack, walk, read and add to name-value lists. Results
 * come back through the by-reference arguments, and the int return only says whether the call
 * succeeded. Numbers the C side holds unsigned arrive in signed Java types, so callers mask or
 * print them as unsigned.
 */
package org.jvnet.solaris.nvlist.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import org.jvnet.solaris.jna.PtrByReference;

/**
 * The native libnvpair. Functions returning int give 0 on success or an errno value.
 */
public interface libnvpair extends Library {

    /**
     * Loaded once when the interface initializes; every caller shares this instance.
     */
    public libnvpair LIBNVPAIR = Native.loadLibrary("nvpair", libnvpair.class);

    /**
     * On success the new list's address is written into nvlp; nvlist_t passes 0 as kmflag.
     */
    int nvlist_alloc(PtrByReference<nvlist_t> nvlp, int nvflag, int kmflag);

    void nvlist_free(nvlist_t nvl);

    /**
     * bufp receives a buffer allocated on the native side that the caller must free; buflen is a
     * structure the native call writes the packed size into.
     */
    int nvlist_pack(nvlist_t nvl, PointerByReference bufp, size_t buflen, int encoding, int kmflag);

    int nvlist_unpack(byte[] buf, long buflen, PtrByReference<nvlist_t> nvlp, int kmflag);

    nvpair_t nvlist_next_nvpair(nvlist_t nvl, nvpair_t nvpair);

    int nvlist_lookup_nvpair(nvlist_t nvl, String name, PtrByReference<nvpair_t> nvp);

    int nvlist_lookup_string(nvlist_t nvl, String name, PointerByReference val);

    /**
     * On success val holds the address of an array of nelem string pointers, which nvlist_t copies
     * out.
     */
    int nvlist_lookup_string_array(nvlist_t nvl, String name, PointerByReference val, IntByReference nelem);

    int nvlist_lookup_nvlist(nvlist_t nvl, String name, PtrByReference<nvlist_t> val);

    int nvlist_lookup_nvlist_array(nvlist_t nvl, String name, PointerByReference val, IntByReference nelem);

    int nvlist_lookup_byte_array(nvlist_t nvl, String name, PointerByReference val, IntByReference nelem);

    int nvlist_lookup_uint8_array(nvlist_t nvl, String name, PointerByReference val, IntByReference nelem);

    int nvlist_lookup_uint64_array(nvlist_t nvl, String name, PointerByReference val, IntByReference nelem);

    int nvlist_add_string(nvlist_t nvl, String name, String val);

    int nvlist_add_string_array(nvlist_t nvl, String name, String[] val, int nelem);

    int nvlist_add_boolean_value(nvlist_t nvl, String name, boolean val);

    int nvlist_add_byte(nvlist_t nvl, String name, byte val);

    /**
     * The Java int crosses as the uint32's bit pattern, so -1 is stored as 4294967295.
     */
    int nvlist_add_uint32(nvlist_t nvl, String name, int val);

    int nvlist_add_uint32_array(nvlist_t nvl, String name, int[] val, int nelem);

    int nvlist_add_nvlist(nvlist_t nvl, String name, nvlist_t val);

    String nvpair_name(nvpair_t nvp);

    int nvpair_type(nvpair_t nvp);

    int nvpair_value_nvlist(nvpair_t nvp, PtrByReference<nvlist_t> val);

    int nvpair_value_string(nvpair_t nvp, PointerByReference val);

    /**
     * The boolean arrives as an int, where any nonzero value means true.
     */
    int nvpair_value_boolean_value(nvpair_t nvp, IntByReference val);

    int nvpair_value_byte(nvpair_t nvp, ByteByReference val);

    int nvpair_value_int8(nvpair_t nvp, ByteByReference val);

    int nvpair_value_uint8(nvpair_t nvp, ByteByReference val);

    int nvpair_value_int16(nvpair_t nvp, ShortByReference val);

    int nvpair_value_uint16(nvpair_t nvp, ShortByReference val);

    int nvpair_value_int32(nvpair_t nvp, IntByReference val);

    int nvpair_value_uint32(nvpair_t nvp, IntByReference val);

    int nvpair_value_int64(nvpair_t nvp, LongByReference val);

    /**
     * A uint64 fills a signed long, so values of 2^63 and above read negative.
     */
    int nvpair_value_uint64(nvpair_t nvp, LongByReference val);

    int nvpair_value_hrtime(nvpair_t nvp, LongByReference val);
}
