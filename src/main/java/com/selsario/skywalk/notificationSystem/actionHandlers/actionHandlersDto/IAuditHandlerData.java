/*
 * Read-only contract of seven string getters for audit data, implemented by AuditActionHandlerDto.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto;

public interface IAuditHandlerData extends IHandlerData {

    public String getUserName();
    public String getUserMachineId();
    public String getTicketId();
    public String getDate();
    public String getAction();
    public String getActionResult();
    public String getData();
}
