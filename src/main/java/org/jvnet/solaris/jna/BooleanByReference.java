package org.jvnet.solaris.jna;

import com.sun.jna.ptr.ByReference;

/**
 * A {@code boolean_t *} argument: a native int, nonzero meaning true.
 */
public class BooleanByReference extends ByReference {

    public BooleanByReference() {
        this(false);
    }

    public BooleanByReference(boolean value) {
        super(4);
        setValue(value);
    }

    public void setValue(boolean value) {
        getPointer().setInt(0, value ? 1 : 0);
    }

    public boolean getValue() {
        return getPointer().getInt(0) != 0;
    }
}
