/*
 * Tracks the progress of one replication operation: a state from the State enum, start and
 * completion times, percent done, and error text and code. After construction, only
 * setCurrentStatus changes the timestamps. Entering START restamps the start time, and COMPLETED
 * stamps the completion time and forces the percent to 100. Only the current-state getter and
 * setter are synchronized. The timestamp and speed setters and setRunningState discard their
 * arguments, so the times change only through state changes and the running flag is always derived
 * from the state.
 */
package com.selsario.skywalk.replication.dto;

import com.selsario.skywalk.common.util.SizeUtil;
import com.selsario.skywalk.replication.service.ReplicationException;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;

public class ReplicationOperationStatus implements Serializable {

    private static final long serialVersionUID = -2603139770033589314L;

    public enum State {

        UNKNOWN,
        START,
        BRINGDOWN,
        BRINGUP,
        MAKESOURCE,
        MAKETARGET,
        REPLICATING,
        ERROR,
        COMPLETED
    }
    private State currentStatus = State.UNKNOWN;
    /**
     * Set at construction, so it holds a time even before any START; each later START replaces it.
     */
    private Date startTimestamp = new Date();
    /**
     * Stays null until the state is set to COMPLETED.
     */
    private Date completeTimestamp;
    private String errMsg;
    private String errMessageForUser;
    private ReplicationException.ReplicationErrorCode errCode;
    private double percentComplete = 0;

    public ReplicationOperationStatus() {
        // Starts as an empty string, while errMsg and errCode start null.
        errMessageForUser = "";
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrMessageForUser() {
        return errMessageForUser;
    }

    public void setErrMessageForUser(String errMessageForUser) {
        this.errMessageForUser = errMessageForUser;
    }

    public ReplicationException.ReplicationErrorCode getErrCode() {
        return errCode;
    }

    public void setErrCode(ReplicationException.ReplicationErrorCode errCode) {
        this.errCode = errCode;
    }

    public Date getStartTimestamp() {
        return startTimestamp;
    }

    public Date getCompleteTimestamp() {
        return completeTimestamp;
    }

    public synchronized State getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Derived from the state, not stored, and not synchronized. True for START, BRINGDOWN,
     * BRINGUP, MAKESOURCE, MAKETARGET and REPLICATING; false for UNKNOWN, ERROR and COMPLETED.
     */
    public boolean isRunningState() {
        return (currentStatus == State.START
                || currentStatus == State.BRINGUP
                || currentStatus == State.BRINGDOWN
                || currentStatus == State.START
                || currentStatus == State.REPLICATING
                || currentStatus == State.MAKETARGET
                || currentStatus == State.MAKESOURCE);
    }

    public void setRunningState(boolean flag) {
        // intentional no-op
    }

    /**
     * Setting COMPLETED again restamps the completion time. ERROR leaves completeTimestamp and
     * percentComplete as they were. A null argument is stored first and then makes the switch
     * throw NullPointerException.
     */
    public synchronized void setCurrentStatus(State currentStatus) {
        this.currentStatus = currentStatus;

        switch (currentStatus) {
            case START:
                this.startTimestamp = new Date();
                break;
            case COMPLETED:
                completeTimestamp = new Date();
                percentComplete = 100;
                break;
            case BRINGDOWN:
            case BRINGUP:
            case ERROR:
            case MAKESOURCE:
            case MAKETARGET:
            case REPLICATING:
            case UNKNOWN:
            default:
            // no-op
        }
    }

    public double getPercentComplete() {
        return percentComplete;
    }

    /**
     * No range check is made. A value outside 0 to 100 is stored as given, and a later COMPLETED
     * overwrites it with 100.
     */
    public void setPercentComplete(double complete) {
        percentComplete = complete;
    }

    /**
     * Returns the percentage as a string, formatted with the shared decimal format.
     *
     * @return Percent completed in a string form
     */
    public String getPercentCompleted() {
        // The number of digits shown depends on the pattern that SizeUtil.getDecimalFormat
        // returns.
        DecimalFormat decimalFormat = SizeUtil.getDecimalFormat();
        return decimalFormat.format(percentComplete);
    }

    // setters that ignore their argument
    public final void setStartTimestamp(Date date) {
    }

    public final void setCompleteTimestamp(Date date) {
    }

    public final void setUpdateTimestamp(Date date) {
    }

    public final void setSendSpeed(long speed) {
    }
}
