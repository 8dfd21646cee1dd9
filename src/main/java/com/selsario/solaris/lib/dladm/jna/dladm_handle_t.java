/*
 * Wraps a native libdladm handle pointer and tracks whether this object must close it. Only
 * handles made by initHandle own their pointer; a handle wrapping an existing pointer never closes
 * it. dispose closes an owned handle once, and finalize calls dispose as a fallback.
 */
package com.selsario.solaris.lib.dladm.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.selsario.solaris.lib.dladm.DladmException;

import org.jvnet.solaris.jna.PtrByReference;

/**
 * mirror libdladm's dladm_handle typedef.
 */
public class dladm_handle_t extends PointerType {

    private boolean owner = false;

    public dladm_handle_t() {
        super();
    }

    public dladm_handle_t(Pointer dp) {
        super(dp);
    }

    /**
    * Opens a new libdladm handle owned by the returned object.
    *
    * @return the opened handle
    */
    public static dladm_handle_t initHandle() {
        dladm_handle_t result = null;

        PtrByReference<dladm_handle_t> pH = new PtrByReference<dladm_handle_t>();
        int status = libdladm.LIBDLADM.dladm_open(pH);

        // The native status code is used as an index into dladm_status_t's declaration order, so
        // any non-zero code throws DladmException; a code beyond the enum's last constant throws
        // an index exception instead.
        if (dladm_status_t.DLADM_STATUS_OK != dladm_status_t.values()[status]) {
            throw new DladmException("Invalid library handle, error: " + status);
        }

        result = pH.getValue(dladm_handle_t.class); 
        result.owner = true;
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }
    
    public synchronized void dispose() {
        if (owner) {
            libdladm.LIBDLADM.dladm_close(this);
        }
        // Clearing owner after closing turns later dispose or finalize calls into no-ops.
        owner = false;
    }
}
