/*
 * Holds, in serializable form, whether NDMP is enabled along with an integer status for each of
 * two controllers, A and B. The statuses are boxed, so either can be null. The no-argument
 * constructor leaves enabled false and both statuses null.
 */
package com.selsario.skywalk.ndmp.dto;

import java.io.Serializable;

public class NDMPStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean isEnabled = false;

    private Integer ndmpStatusOnCtrlA;

    private Integer ndmpStatusOnCtrlB;

    /**
     * The values are assigned through the setters, so construction goes through the same path as
     * later updates.
     */
    public NDMPStatus(boolean isEnabled, Integer ndmpStatusCtrlA, Integer ndmpStatusCtrlB) {
        super();
        this.setEnabled(isEnabled);
        this.setNdmpStatusOnCtrlA(ndmpStatusCtrlA);
        this.setNdmpStatusOnCtrlB(ndmpStatusCtrlB);
    }

    public NDMPStatus() {
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }


    public Integer getNdmpStatusOnCtrlA() {
        return ndmpStatusOnCtrlA;
    }

    public void setNdmpStatusOnCtrlA(Integer ndmpStatusOnCtrlA) {
        this.ndmpStatusOnCtrlA = ndmpStatusOnCtrlA;
    }

    public Integer getNdmpStatusOnCtrlB() {
        return ndmpStatusOnCtrlB;
    }

    public void setNdmpStatusOnCtrlB(Integer ndmpStatusOnCtrlB) {
        this.ndmpStatusOnCtrlB = ndmpStatusOnCtrlB;
    }
}
