/*
 * Wraps a native name-value list pointer and turns each Java operation into libnvpair calls on it.
 * Lists come from alloc or unpack, can be serialized with pack, and are freed once through dispose
 * or ffree. Getters look a name up and return null on any failure, and every numeric getter goes
 * through getLong, which finds the pair and lets number pick the native read from the pair's type
 * code. The put methods add entries and throw NVListException on any nonzero result.
 */
package org.jvnet.solaris.nvlist.jna;

import static org.jvnet.solaris.nvlist.jna.libnvpair.LIBNVPAIR;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import org.jvnet.solaris.jna.PtrByReference;

/**
 * A native name-value list; the accessors call libnvpair on it. Getters return null when the
 * name is absent or holds another kind of value.
 */
public class nvlist_t extends PointerType {

    /** nvlist_alloc flag: names are unique */
    public static final int NV_UNIQUE_NAME = 0x1;

    /* data_type_t values of the native nvpair types */
    private static final int DATA_TYPE_BOOLEAN = 1;
    private static final int DATA_TYPE_BYTE = 2;
    private static final int DATA_TYPE_INT16 = 3;
    private static final int DATA_TYPE_UINT16 = 4;
    private static final int DATA_TYPE_INT32 = 5;
    private static final int DATA_TYPE_UINT32 = 6;
    private static final int DATA_TYPE_INT64 = 7;
    private static final int DATA_TYPE_UINT64 = 8;
    private static final int DATA_TYPE_HRTIME = 18;
    /**
     * DATA_TYPE_BOOLEAN (1) is a name with no value, while BOOLEAN_VALUE (21) carries true or
     * false.
     */
    private static final int DATA_TYPE_BOOLEAN_VALUE = 21;
    private static final int DATA_TYPE_INT8 = 22;
    private static final int DATA_TYPE_UINT8 = 23;

    /**
     * The caller owns the new list and must free it with dispose or ffree.
     */
    public static nvlist_t alloc(int nvflag) {
        PtrByReference<nvlist_t> r = new PtrByReference<nvlist_t>();
        // The errno from the native call is dropped; only the exception is thrown.
        if (LIBNVPAIR.nvlist_alloc(r, nvflag, 0) != 0) {
            throw new NVListException();
        }
        return r.getValue(nvlist_t.class);
    }

    /**
     * A list whose names are unique, as a map's keys are.
     */
    public static nvlist_t allocMap() {
        return alloc(NV_UNIQUE_NAME);
    }

    /**
     * Frees the list without clearing this object's pointer, so the object must not be used or
     * disposed afterwards.
     */
    public static void ffree(nvlist_t nvl) {
        LIBNVPAIR.nvlist_free(nvl);
    }

    /**
     * Rebuilds a list from the bytes pack() gave.
     */
    public static nvlist_t unpack(byte[] buf) {
        PtrByReference<nvlist_t> r = new PtrByReference<nvlist_t>();
        // The whole array is handed over as the packed buffer, so it must hold exactly one packed
        // list.
        if (LIBNVPAIR.nvlist_unpack(buf, buf.length, r, 0) != 0) {
            throw new NVListException();
        }
        return r.getValue(nvlist_t.class);
    }

    public byte[] pack() {
        PointerByReference buf = new PointerByReference();
        size_t len = new size_t();
        // Encoding 0 and kmflag 0 are passed as they stand.
        if (LIBNVPAIR.nvlist_pack(this, buf, len, 0, 0) != 0) {
            throw new NVListException();
        }
        // Copies the size the native call wrote into len's Java field; without this, len.size
        // would keep its initial value instead of the packed length.
        len.read();
        Pointer p = buf.getValue();
        // The size is cast to int, so a packed list must stay below 2^31 bytes.
        byte[] r = p.getByteArray(0, (int) len.size);
        // The bytes are copied before the native buffer is freed, so the returned array stays
        // valid.
        Native.free(Pointer.nativeValue(p));
        return r;
    }

    /**
     * Synchronized, and the pointer is cleared after freeing, so repeated or concurrent calls free
     * the list only once.
     */
    public synchronized void dispose() {
        if (getPointer() != null) {
            LIBNVPAIR.nvlist_free(this);
            setPointer(null);
        }
    }

    /**
     * Null starts the walk; null is returned after the last pair.
     */
    public nvpair_t getNextNVPair(nvpair_t prev) {
        return LIBNVPAIR.nvlist_next_nvpair(this, prev);
    }

    public String getString(String name) {
        PointerByReference r = new PointerByReference();
        if (LIBNVPAIR.nvlist_lookup_string(this, name, r) != 0) {
            return null;
        }
        // getString copies the characters into a Java String that does not depend on the list's
        // memory.
        return r.getValue().getString(0);
    }

    public String[] getStringArray(String name) {
        PointerByReference r = new PointerByReference();
        IntByReference n = new IntByReference();
        if (LIBNVPAIR.nvlist_lookup_string_array(this, name, r, n) != 0) {
            return null;
        }
        // A count of 0 returns an empty array without reading through the returned pointer.
        return n.getValue() == 0 ? new String[0] : r.getValue().getStringArray(0, n.getValue());
    }

    public nvlist_t getNVList(String name) {
        PtrByReference<nvlist_t> r = new PtrByReference<nvlist_t>();
        if (LIBNVPAIR.nvlist_lookup_nvlist(this, name, r) != 0) {
            return null;
        }
        return r.getValue(nvlist_t.class);
    }

    public nvlist_t[] getNVListArray(String name) {
        PointerByReference r = new PointerByReference();
        IntByReference n = new IntByReference();
        if (LIBNVPAIR.nvlist_lookup_nvlist_array(this, name, r, n) != 0) {
            return null;
        }
        nvlist_t[] a = new nvlist_t[n.getValue()];
        // Each element is the address of a nested list and is wrapped in a new nvlist_t below.
        Pointer[] ps = n.getValue() == 0 ? new Pointer[0] : r.getValue().getPointerArray(0, n.getValue());
        for (int i = 0; i < a.length; i++) {
            a[i] = new nvlist_t();
            a[i].setPointer(ps[i]);
        }
        return a;
    }

    /**
     * A byte or uint8 array.
     */
    public byte[] getByteArray(String name) {
        PointerByReference r = new PointerByReference();
        IntByReference n = new IntByReference();
        // Tries a byte array first and then a uint8 array with the same references. For example, a
        // 3-element uint8 array fails the first lookup, passes the second and gives 3 bytes; null
        // comes back only when both lookups fail.
        if (LIBNVPAIR.nvlist_lookup_byte_array(this, name, r, n) != 0
                && LIBNVPAIR.nvlist_lookup_uint8_array(this, name, r, n) != 0) {
            return null;
        }
        return n.getValue() == 0 ? new byte[0] : r.getValue().getByteArray(0, n.getValue());
    }

    /**
     * Maps a uint64 array (e.g. "vdev_stats") onto a structure of that layout, built through
     * its Pointer constructor; the structure reads the list's own memory.
     */
    public Structure getStructureFromLongArray(String name, Class<? extends Structure> type) {
        PointerByReference r = new PointerByReference();
        IntByReference n = new IntByReference();
        // A null array pointer is treated like a missing name.
        if (LIBNVPAIR.nvlist_lookup_uint64_array(this, name, r, n) != 0 || r.getValue() == null) {
            return null;
        }
        try {
            // The type needs a public constructor taking a Pointer; without one, the reflection
            // failure surfaces as IllegalArgumentException.
            return type.getConstructor(Pointer.class).newInstance(r.getValue());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Boolean getBoolean(String name) {
        nvpair_t pair = lookup(name);
        if (pair == null) {
            return null;
        }
        switch (pair.getNVPairType()) {
        // A value-less flag counts as true simply by being present.
        case DATA_TYPE_BOOLEAN:
            return Boolean.TRUE;
        case DATA_TYPE_BOOLEAN_VALUE:
            IntByReference v = new IntByReference();
            // A failed read of the value gives null rather than false.
            return LIBNVPAIR.nvpair_value_boolean_value(pair, v) == 0 ? v.getValue() != 0 : null;
        default:
            return null;
        }
    }

    /**
     * Any integer type, widened (unsigned types without sign).
     */
    public Long getLong(String name) {
        nvpair_t pair = lookup(name);
        // Null means the name is absent or its type is not one of the integer types that number
        // handles.
        return pair == null ? null : number(pair);
    }

    public Integer getInteger(String name) {
        Long v = getLong(name);
        // Keeps the low 32 bits: a uint32 of 4294967295 reads as -1.
        return v == null ? null : v.intValue();
    }

    public Short getShort(String name) {
        Long v = getLong(name);
        return v == null ? null : v.shortValue();
    }

    public Byte getByte(String name) {
        Long v = getLong(name);
        return v == null ? null : v.byteValue();
    }

    /**
     * A 32-bit value as an unsigned decimal string.
     */
    public String getUnsignedIntegerString(String name) {
        Long v = getLong(name);
        // Reinterprets the low 32 bits as unsigned: an int32 of -1 gives "4294967295".
        return v == null ? null : Integer.toUnsignedString(v.intValue());
    }

    /**
     * A 64-bit value as an unsigned decimal string (e.g. a pool guid).
     */
    public String getUnsignedLongString(String name) {
        Long v = getLong(name);
        // A uint64 stored as -1 in the long prints as "18446744073709551615".
        return v == null ? null : Long.toUnsignedString(v.longValue());
    }

    private nvpair_t lookup(String name) {
        PtrByReference<nvpair_t> r = new PtrByReference<nvpair_t>();
        // A nonzero result means no pair has this name.
        if (LIBNVPAIR.nvlist_lookup_nvpair(this, name, r) != 0) {
            return null;
        }
        return r.getValue(nvpair_t.class);
    }

    /**
     * Only the reference matching the pair's type is filled; unknown types give null.
     */
    private static Long number(nvpair_t pair) {
        ByteByReference b = new ByteByReference();
        ShortByReference s = new ShortByReference();
        IntByReference i = new IntByReference();
        LongByReference l = new LongByReference();
        switch (pair.getNVPairType()) {
        case DATA_TYPE_BYTE:
            // The mask removes sign extension: byte 0xff becomes 255, not -1.
            return LIBNVPAIR.nvpair_value_byte(pair, b) == 0 ? (long) (b.getValue() & 0xff) : null;
        case DATA_TYPE_INT8:
            return LIBNVPAIR.nvpair_value_int8(pair, b) == 0 ? (long) b.getValue() : null;
        case DATA_TYPE_UINT8:
            return LIBNVPAIR.nvpair_value_uint8(pair, b) == 0 ? (long) (b.getValue() & 0xff) : null;
        case DATA_TYPE_INT16:
            return LIBNVPAIR.nvpair_value_int16(pair, s) == 0 ? (long) s.getValue() : null;
        case DATA_TYPE_UINT16:
            return LIBNVPAIR.nvpair_value_uint16(pair, s) == 0 ? (long) (s.getValue() & 0xffff) : null;
        case DATA_TYPE_INT32:
            return LIBNVPAIR.nvpair_value_int32(pair, i) == 0 ? (long) i.getValue() : null;
        case DATA_TYPE_UINT32:
            // The mask widens without sign: -1 becomes 4294967295.
            return LIBNVPAIR.nvpair_value_uint32(pair, i) == 0 ? i.getValue() & 0xffffffffL : null;
        case DATA_TYPE_INT64:
            return LIBNVPAIR.nvpair_value_int64(pair, l) == 0 ? l.getValue() : null;
        case DATA_TYPE_UINT64:
            // A long cannot widen further, so uint64 values keep their signed bit pattern.
            return LIBNVPAIR.nvpair_value_uint64(pair, l) == 0 ? l.getValue() : null;
        case DATA_TYPE_HRTIME:
            return LIBNVPAIR.nvpair_value_hrtime(pair, l) == 0 ? l.getValue() : null;
        default:
            return null;
        }
    }

    private void check(int r) {
        if (r != 0) {
            throw new NVListException();
        }
    }

    public void put(String name, String value) {
        check(LIBNVPAIR.nvlist_add_string(this, name, value));
    }

    public void put(String name, String[] value) {
        // The array's length is sent as the element count; a null array throws before the native
        // call.
        check(LIBNVPAIR.nvlist_add_string_array(this, name, value, value.length));
    }

    public void put(String name, boolean value) {
        check(LIBNVPAIR.nvlist_add_boolean_value(this, name, value));
    }

    public void put(String name, byte value) {
        check(LIBNVPAIR.nvlist_add_byte(this, name, value));
    }

    /**
     * Stored as uint32.
     */
    public void put(String name, int value) {
        // Negative ints come back as large values from getLong, for example -1 as 4294967295, and
        // as -1 from getInteger.
        check(LIBNVPAIR.nvlist_add_uint32(this, name, value));
    }

    public void put(String name, int[] value) {
        check(LIBNVPAIR.nvlist_add_uint32_array(this, name, value, value.length));
    }

    /**
     * The value is copied into this list.
     */
    public void put(String name, nvlist_t value) {
        // This list keeps its own copy, so the caller still owns value and must free it.
        check(LIBNVPAIR.nvlist_add_nvlist(this, name, value));
    }
}
