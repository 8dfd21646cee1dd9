/*
 * Keeps one live status object per id, created on first request and marked attached, and hands out
 * detached copies that callers may change and pass back. updateStatus copies a detached object's
 * fields into the live one for that id. The status table is locked during lookup and creation, and
 * dataClass needs an accessible no-argument constructor.
 */
package com.selsario.skywalk.common.service;

import com.selsario.skywalk.common.dto.BaseDataStatus;

import java.util.Hashtable;

public class BaseStatusService<T extends BaseDataStatus<T>> extends BaseService {
    protected Class<T> dataClass;
    protected Hashtable<Long, T> statusTable;

    public BaseStatusService(Class<T> dataClass) {
        this.dataClass = dataClass;
        this.statusTable = new Hashtable<Long, T>();
    }

    public T getStatus(Long id) {

        // Lookup and lazy creation share the table lock, so two callers asking for a new id get
        // the same object. A failure to instantiate dataClass is rethrown as
        // IllegalArgumentException.
        synchronized (statusTable) {
            T status = statusTable.get(id);
            try {
                if (status == null) {
                    status = dataClass.newInstance();
                    status.setAttachMode(true);
                    statusTable.put(id, status);
                }
                return status;
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public T getStatusCopy(Long id) {

        T status = getStatus(id);
        T obj = null;

        try {
            // The copy is a fresh instance filled from the live status and marked detached, so
            // updateStatus will accept it.
            obj = dataClass.newInstance();
            obj.copy(status);
            obj.setAttachMode(false);
            return obj;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void updateStatus(Long id, T data) {
        // Attached objects, such as the live one from getStatus, are skipped; only detached data
        // is copied in, and the live object is then marked attached again.
        if (!data.isAttached()) {
            T status = getStatus(id);
            if (status != null) {
                status.copy(data);
                status.setAttachMode(true);
            }
        }
    }
}
