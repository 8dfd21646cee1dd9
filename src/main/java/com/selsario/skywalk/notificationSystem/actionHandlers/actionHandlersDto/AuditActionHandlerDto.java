/*
 * Holds one audit record as strings supplied through the constructor. The IAuditHandlerData
 * getters return them exactly as given, without parsing or validation, so the date stays whatever
 * text the caller passed. Only eventCode, which is not part of that interface, can be changed
 * after construction.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto;

public class AuditActionHandlerDto implements IAuditHandlerData {

    private String userName;
    private String userMachineId;
    private String ticketId;
    private String date;
    private String action;
    private String actionResult;
    private String data;
    private String eventCode;



    /**
     * The arguments must follow the field order, and all eight parameters are Strings, so a
     * swapped pair still compiles.
     */
    public AuditActionHandlerDto(String userName, String userMachineId, String ticketId, String date, String action, String actionResult, String data, String eventCode) {
        this.userName = userName;
        this.userMachineId = userMachineId;
        this.ticketId = ticketId;
        this.date = date;
        this.action = action;
        this.actionResult = actionResult;
        this.data = data;
        this.eventCode = eventCode;
    }

    @Override
    public String getUserName() {
        return this.userName;
    }

    @Override
    public String getUserMachineId() {
        return this.userMachineId;
    }

    @Override
    public String getTicketId() {
        return this.ticketId;
    }

    @Override
    public String getDate() {
        return this.date;
    }

    @Override
    public String getAction() {
        return this.action;
    }

    @Override
    public String getActionResult() {
        return this.actionResult;
    }

    @Override
    public String getData() {
        return this.data;
    }

    public String getEventCode() {
        return this.eventCode;
    }
    /**
     * This is the only mutator; every other field is fixed once the object is built.
     */
    public void setEventCode(String eventCode) {

        this.eventCode = eventCode;
    }
}
