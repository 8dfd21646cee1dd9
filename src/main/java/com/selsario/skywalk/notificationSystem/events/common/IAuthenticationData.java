package com.selsario.skywalk.notificationSystem.events.common;

/**
 * Read through IEventIF.getAuthenticationData to get the user, machine and ticket behind an event.
 */
public interface IAuthenticationData {
    /**
     * This method returns the name of the user who for which this event triggered
     */
    String getUserName();

    /**
     * This method returns machine ID from where this event has been generated.
     */
    String getUserMachineId();

    /**
     * This method return the ticket used for authentication at the time of raising this event.
     */
    String getTicket();
}
