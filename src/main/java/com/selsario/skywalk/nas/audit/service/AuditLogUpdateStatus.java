/*
 * Serializable status of one audit-log update job: task id, start time, message, numeric status
 * code, controller host, NasAuditState and a local flag. A new default object reads as not
 * started, with message "Audit logs not started" and code UPDATELOGS_COMPLETE. The six-argument
 * constructor records a started job. The three-argument constructor records a job that failed to
 * start, under the START_JOB_FAILURE task id. toString gives a one-line summary.
 */
package com.selsario.skywalk.nas.audit.service;

import com.selsario.skywalk.common.util.StringUtil;

import java.io.Serializable;

public class AuditLogUpdateStatus implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * All fields are public, so they can be written directly as well as through the setters.
     */
    public String taskId = "";

    public String taskStartTime = "";
    public String errorMessage = "Audit logs not started";
    /**
     * The default code is UPDATELOGS_COMPLETE even though the default state is
     * UPDATE_AUDITLOGS_NOTSTARTED, so state and code must be read together.
     */
    public int statusCode = NALConst.UPDATELOGS_COMPLETE;
    public String controllerHost = "";
    public NasAuditState state = NasAuditState.UPDATE_AUDITLOGS_NOTSTARTED;
    public boolean local = true;

    public AuditLogUpdateStatus() {
    }

    /**
     * The state is always set to UPDATE_AUDITLOGS_STARTED, whatever statusCodeIn is.
     * statusMessageIn is stored as the error message.
     */
    public AuditLogUpdateStatus(final String taskIdIn,
            final String taskStartTimeIn,
            final String controllerHostIn,
            final int statusCodeIn,
            final boolean localIn,
            final String statusMessageIn) {

        super();
        setTaskId(taskIdIn);
        setTaskStartTime(taskStartTimeIn);
        setControllerHost(controllerHostIn);
        setStatusCode(statusCodeIn);
        setLocal(localIn);
        setState(NasAuditState.UPDATE_AUDITLOGS_STARTED);
        setErrorMessage(statusMessageIn);
    }

    /**
     * Only the message, host, local flag, task id and state are set. The start time stays "" and
     * the status code keeps its default of UPDATELOGS_COMPLETE, even though the state is FAILED.
     */
    public AuditLogUpdateStatus(final String errorMessageIn, final String controllerHostIn, final boolean localIn) {
        setErrorMessage(errorMessageIn);
        setControllerHost(controllerHostIn);
        setLocal(localIn);
        setTaskId(NALConst.START_JOB_FAILURE);
        setState(NasAuditState.UPDATE_AUDITLOGS_FAILED);
    }

    public NasAuditState getState() {
        return this.state;
    }

    public void setState(final NasAuditState state) {
        this.state = state;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public void setTaskId(final String taskId) {
        this.taskId = taskId;
    }

    public String getTaskStartTime() {
        return this.taskStartTime;
    }

    public void setTaskStartTime(final String taskStartTime) {
        this.taskStartTime = taskStartTime;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    public String getControllerHost() {
        return this.controllerHost;
    }

    public void setControllerHost(final String controllerHost) {
        this.controllerHost = controllerHost;
    }

    public void setLocal(final boolean local) {
        this.local = local;
    }

    /**
     * Named getLocal rather than isLocal, so bean tools that look for the is- prefix on booleans
     * will not find it under that name.
     */
    public boolean getLocal() {
        return this.local;
    }

    @Override
    public String toString() {
        try {
            // Only taskId and taskStartTime go through StringUtil.safeTrim; the other values print
            // as stored, and a null host or message prints as "null". An example result is "id:t1
            // start:s state:UPDATE_AUDITLOGS_STARTED code:1 node:h1 local:true msg:m".
            return String.format("id:%s start:%s state:%s code:%d node:%s local:%b msg:%s",
                    StringUtil.safeTrim(taskId),
                    StringUtil.safeTrim(taskStartTime),
                    state,
                    statusCode,
                    controllerHost,
                    local,
                    errorMessage);
        } catch (final Exception e) {
            // Any exception from formatting or safeTrim gives this fixed text instead of being
            // passed on.
            return "job unknown";
        }
    }
}
