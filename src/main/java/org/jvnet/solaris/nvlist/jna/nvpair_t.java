/*
 * Wraps a native name/value pair pointer and reads its name, type code, and nested list or string
 * value through the shared libnvpair binding; the value getters return null whenever the native
 * call reports a nonzero status.
 */
package org.jvnet.solaris.nvlist.jna;

import com.sun.jna.PointerType;
import com.sun.jna.ptr.PointerByReference;

import org.jvnet.solaris.jna.PtrByReference;

public class nvpair_t extends PointerType {
    
    public String getNVPairName() {
        return libnvpair.LIBNVPAIR.nvpair_name(this);
    }

    public int getNVPairType() {
        return libnvpair.LIBNVPAIR.nvpair_type(this);
    }

    public nvlist_t getNVListValue() {
        PtrByReference<nvlist_t> r = new PtrByReference<nvlist_t>();
        if (libnvpair.LIBNVPAIR.nvpair_value_nvlist(this, r) != 0) {
            return null;
        }
        return r.getValue(nvlist_t.class);
    }

    public String getNVStringValue() {
        PointerByReference value = new PointerByReference();
        if (libnvpair.LIBNVPAIR.nvpair_value_string(this, value) != 0) {
            return null;
        }
        // The native call fills in a pointer to a C string, which is read starting at offset zero.
        return value.getValue().getString(0);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    
}
