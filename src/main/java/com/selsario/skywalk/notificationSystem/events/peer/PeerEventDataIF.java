/*
 * Holds the facts about a peer-controller event and flattens them into labelled rows for display.
 * The facts are the host and controller names of the local and peer sides, optional clock readings
 * in epoch milliseconds, a time difference and a message. One constructor fills the clock fields
 * and the other fills the names plus a message. Setters can fill the names and the uptime later.
 * getEventIdentificationData emits the rows in a fixed order. It formats the clock values through
 * one shared date formatter under a lock.
 */
package com.selsario.skywalk.notificationSystem.events.peer;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PeerEventDataIF implements IEventSpecificDataIF {

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe. This single static instance is
     * therefore only used inside synchronized (DF) blocks. It prints the day, abbreviated month,
     * four-digit year, 24-hour time and zone, using the JVM default zone and locale.
     */
    private static final SimpleDateFormat DF = new SimpleDateFormat("d MMM yyyy HH:mm:ss z");
    /**
     * Read as epoch milliseconds via new Date(value). A null value produces a null value in the
     * matching Controller Time row instead of an exception.
     */
    Long peerControllerTime;
    Long localControllerTime;
    /**
     * Set only by the first constructor. When it is null, the Time Difference row is left out
     * entirely.
     */
    Long timeDifferenceInSeconds;

	String peerHostName;
    String peerControllerName;

	String localHostName;
    String localControllerName;

    /**
     * peerUpTime has a getter and setter but is never added to the identification rows.
     */
    String peerUpTime;

    /**
     * Set only by the second constructor and has no setter. Otherwise it stays null, yet the
     * Message row is still emitted with a null value.
     */
    String message;

    /**
     * Constructor with Time Difference values
     *
     * @param peerControllerTime
     * @param localControllerTime
     * @param timeDifferenceInSeconds
     * @param peerHostName
     * @param peerControllerName
     * @param localHostName
     * @param localControllerName
     */
    public PeerEventDataIF(Long peerControllerTime, Long localControllerTime, Long timeDifferenceInSeconds, String peerHostName,String peerControllerName, String localHostName, String localControllerName ) {
        this.peerControllerTime = peerControllerTime;
        this.localControllerTime = localControllerTime;
        this.timeDifferenceInSeconds = timeDifferenceInSeconds;
        this.peerHostName = peerHostName;
        this.peerControllerName = peerControllerName;
        this.localHostName = localHostName;
        this.localControllerName = localControllerName;
    }

    /**
     * Constructor with Controller Information and a message
     *
     * @param peerHostName
     * @param peerControllerName
     * @param localHostName
     * @param localControllerName
     * @param message
     */
    public PeerEventDataIF(String peerHostName, String peerControllerName, String localHostName, String localControllerName, String message) {
        this.peerHostName = peerHostName;
        this.peerControllerName = peerControllerName;
        this.localHostName = localHostName;
        this.localControllerName = localControllerName;
        this.message = message;
    }

    /**
     * Leaves every field null. The name and uptime setters can fill some of them later, but the
     * times, the difference and the message cannot be set afterwards.
     */
    public PeerEventDataIF() {

    }

    /**
     * Getters & Setters
     */

    public Long getPeerControllerTime() {
        return peerControllerTime;
    }

    public Long getLocalControllerTime() {
        return localControllerTime;
    }

    public Long getTimeDifferenceInSeconds() {
        return timeDifferenceInSeconds;
    }

    public String getPeerHostName() {
        return peerHostName;
    }

    public String getPeerControllerName() {
        return peerControllerName;
    }

    public String getLocalHostName() {
        return localHostName;
    }

    public String getLocalControllerName() {
        return localControllerName;
    }

    public String getPeerUpTime() {
        return peerUpTime;
    }

    public void setPeerUpTime(String peerUpTime) {
        this.peerUpTime = peerUpTime;
    }

    public void setLocalControllerName(String localControllerName) {
        this.localControllerName = localControllerName;
    }

    public void setLocalHostName(String localHostName) {this.localHostName = localHostName;}

    public void setPeerHostName(String peerHostName) {
        this.peerHostName = peerHostName;
    }

    public void setPeerControllerName(String peerControllerName) {
        this.peerControllerName = peerControllerName;
    }

	/**
	 * Returns label, value and Boolean triplets in this order: Message, then the local side as
	 * Host 1, Controller 1 and Controller Time 1, then the peer side as 2. Time Difference is
	 * appended last when present, giving 7 or 8 rows. The names and the time difference carry
	 * true, while the message and clock times carry false.
	 */
	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData()
	{
		List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<Triplet<String, String, Boolean>>();
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Message", message, false));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Host 1", localHostName, true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Controller 1", localControllerName, true));
        // One lock covers both format calls because DF is shared by every instance and thread.
        synchronized (DF) {
        String localTime = localControllerTime!=null ? DF.format(new Date(localControllerTime)) : null;
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Controller Time 1", localTime, false));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Host 2", peerHostName, true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Controller 2", peerControllerName, true));
        String peerTime = peerControllerTime!=null ? DF.format(new Date(peerControllerTime)) : null;
        eventIdentificationData.add(new Triplet<String, String, Boolean>("Controller Time 2", peerTime, false));
        }
        if(timeDifferenceInSeconds!=null) {
            // Printed as plain decimal seconds, keeping its sign: for example, 42 becomes "42" and
            // -5 becomes "-5".
            eventIdentificationData.add(new Triplet<String, String, Boolean>("Time Difference", Long.toString(timeDifferenceInSeconds), true));
        }

		return eventIdentificationData;
	}

    public String getMessage() {
        return message;
    }
}
