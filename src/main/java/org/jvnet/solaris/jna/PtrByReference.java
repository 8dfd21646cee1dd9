package org.jvnet.solaris.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.ByReference;

/**
 * A pointer-to-pointer argument ({@code T **}) whose result is read back as a typed pointer.
 */
public class PtrByReference<T> extends ByReference {

    public PtrByReference() {
        super(Native.POINTER_SIZE);
        getPointer().setPointer(0, null);
    }

    public PtrByReference(T value) {
        this();
        setValue(value);
    }

    public void setValue(T value) {
        getPointer().setPointer(0, value instanceof PointerType ? ((PointerType) value).getPointer() : null);
    }

    public Pointer getPointerValue() {
        return getPointer().getPointer(0);
    }

    /**
     * Wraps the pointer now held in the reference in a new instance of type; a null pointer gives
     * null.
     */
    public T getValue(Class<T> type) {
        Pointer p = getPointerValue();
        if (p == null) {
            return null;
        }
        try {
            T t = type.newInstance();
            ((PointerType) t).setPointer(p);
            return t;
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
