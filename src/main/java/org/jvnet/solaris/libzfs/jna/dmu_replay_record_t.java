/*
 * JNA view of a replay record header: a type, a payload length and an inline begin section with
 * magic, version, time, type, flags, two guids and a 256-byte name. fromByteArray places raw bytes
 * in native memory and decodes them through the Pointer constructor. toString renders every
 * decoded field.
 */
package org.jvnet.solaris.libzfs.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.selsario.solaris.common.StringUtil;

import java.util.Arrays;
import java.util.List;

import org.jvnet.solaris.jna.Memory;

public class dmu_replay_record_t extends Structure implements Structure.ByReference {

    /**
     * ByValue makes JNA embed this struct inline in the outer record rather than hold a pointer to
     * it.
     */
    public static class drr_begin_t extends Structure implements Structure.ByValue {
        public long drr_magic;
        public long drr_versioninfo;
        public long drr_creation_time;
        public int dmu_type;
        public int drr_flags;
        public long drr_toguid;
        public long drr_fromguid;
        /**
         * JNA sizes a structure from its array fields at construction, so this fixed 256-byte
         * length places the name correctly in the layout.
         */
        public byte[] drr_toname = new byte[256];

        @Override
        protected List getFieldOrder() {
            return Arrays.asList (
                    "drr_magic",
                    "drr_versioninfo",
                    "drr_creation_time",
                    "dmu_type",
                    "drr_flags",
                    "drr_toguid",
                    "drr_fromguid",
                    "drr_toname");
        }

        public drr_begin_t(Pointer p) {
            super(p);
            read();
        }

        public drr_begin_t() {
            super();
        }
    }

    public int drr_type;
    public int drr_payloadlen;
    public drr_begin_t drr_begin;

    public dmu_replay_record_t(Pointer p) {
        super(p);
        read();
    }

    /**
     * Copies buffer into newly allocated native memory of the same length; the Pointer constructor
     * then reads the fields from that copy.
     */
    public static dmu_replay_record_t fromByteArray(byte[] buffer) {
        Pointer copy = new Memory(buffer.length);
        copy.write(0, buffer, 0, buffer.length);

        return new dmu_replay_record_t(copy);
    }

    /**
     * 8 covers drr_type and drr_payloadlen; 304 is 8+8+8+4+4+8+8+256 for the begin fields with no
     * padding between them.
     */
    public static int getSize() {
        // XXX: assuming pack the size of the ByValue structure
        return 8 + 304;
    }

    @Override
    protected List getFieldOrder() {
        return Arrays.asList (
                "drr_type",
                "drr_payloadlen",
                "drr_begin");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("{ drr_type: ").append(drr_type);
        sb.append(", drr_payloadlen: ").append(drr_payloadlen);
        sb.append(", drr_magic: ").append(drr_begin.drr_magic);
        sb.append(", drr_versioninfo: ").append(drr_begin.drr_versioninfo);
        sb.append(", drr_creation_time: ").append(drr_begin.drr_creation_time);
        sb.append(", dmu_type: ").append(drr_begin.dmu_type);
        sb.append(", drr_flags: ").append(drr_begin.drr_flags);
        sb.append(", drr_toguid: ").append(drr_begin.drr_toguid);
        sb.append(", drr_fromguid: ").append(drr_begin.drr_fromguid);
        // drr_toname goes through StringUtil.nullTermStr rather than being appended as a raw byte
        // array.
        sb.append(", drr_toname: '").append(StringUtil.nullTermStr(drr_begin.drr_toname)).append("' }");

        return sb.toString();
    }
}
