/*
 * Holds the details of one IntelliFlash event and flattens them into labelled triplets for
 * identifying that event. Each constructor fills at most one part: a message, one sub-payload, or
 * a list passed to the superclass. Setters add the connection and IntelliShell payloads, the two
 * node names and the message. getEventIdentificationData always emits the message row and
 * host-name rows first. It then adds the triplets of each non-null sub-payload and finally those
 * from the superclass.
 */
package com.selsario.skywalk.notificationSystem.events.intelliFlash;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.AbstractEventSpecificData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class IntelliFlashEventDataIF extends AbstractEventSpecificData
{

	private String message;
	private ExternalServerTimeDriftEventData externalServerTimeDriftEventData;
	private EmailEventData emailEventData;
	private UserAccountEventData userAccountEventData;
	private ServerConnectEventData connectEventData;
	private IntellishellEventData intellishellEventData;
	private String nodeA;
	private String nodeB;
	
	public IntelliFlashEventDataIF() {
	}

	/**
	 * The own payload fields stay null here, so only the superclass list adds rows after the
	 * message and host names.
	 */
	public IntelliFlashEventDataIF(List<IEventSpecificDataIF> eventSpecificDataIFList)
	{
		super(eventSpecificDataIFList);
	}
	
	public IntelliFlashEventDataIF(EmailEventData emailEventData) {
		this.emailEventData = emailEventData;
	}
	
	public IntelliFlashEventDataIF(ExternalServerTimeDriftEventData externalServerTimeDriftEventData)
	{
		this.externalServerTimeDriftEventData = externalServerTimeDriftEventData;
	}
	
	public IntelliFlashEventDataIF(String message) {
		this.message = message;
	}
	
	public IntelliFlashEventDataIF(UserAccountEventData userAccountEventData) {
		this.userAccountEventData = userAccountEventData;
	}

	public ExternalServerTimeDriftEventData getExternalServerTimeDriftEventData()
	{
		return externalServerTimeDriftEventData;
	}

	public EmailEventData getEmailEventData()
	{
		return emailEventData;
	}
	
	public UserAccountEventData getUserAccountEventData() {
		return userAccountEventData;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception
	{
		List<Triplet<String, String, Boolean>> details = new ArrayList<>();
		// The message row is always added, even when message is null.
		details.add(new Triplet<String, String, Boolean>("Message", message, true));
		// The single "Host Name" row is used only when nodeA is set and nodeB is not. In every
		// other case both rows are added, so with neither set the result holds "Host Name A" and
		// "Host Name B", both null.
		if (nodeA != null && nodeB == null) {
		    details.add(new Triplet<String, String, Boolean>("Host Name", nodeA, true));

		} else {
		    details.add(new Triplet<String, String, Boolean>("Host Name A", nodeA, true));
		    details.add(new Triplet<String, String, Boolean>("Host Name B", nodeB, true));
		}

		if (externalServerTimeDriftEventData != null)
		{
			details.addAll(externalServerTimeDriftEventData.getEventIdentificationData());
		}
		if (emailEventData != null) {
			details.addAll(emailEventData.getEventIdentificationData());
		}
		
		if(userAccountEventData != null)
		{
			details.addAll(userAccountEventData.getEventIdentificationData());
		}
		
		if(connectEventData != null)
		{
			details.addAll(connectEventData.getEventIdentificationData());
		}
		
		if (intellishellEventData != null) {
			details.addAll(intellishellEventData.getEventIdentificationData());
		}
		
		// Superclass rows come after every sub-payload; a null result from the superclass adds
		// nothing.
		List<Triplet<String, String, Boolean>> eventIdentificationData = super.getEventIdentificationData();
		if (eventIdentificationData != null)
		{
			details.addAll(eventIdentificationData);
		}
		return details;
	}
	
	/**
	 * No constructor takes a connection payload, so this setter is the only way to include those
	 * rows.
	 */
	public void setConnectionEventData(ServerConnectEventData connectEventData) {
		this.connectEventData = connectEventData;
	}
	
	public void setIntellishellEventData(IntellishellEventData intellishellEventData) {
        this.intellishellEventData = intellishellEventData;
    }
	
	public String getNodeA() {
		return nodeA;
	}

	public void setNodeA(String nodeA) {
		this.nodeA = nodeA;
	}

	public String getNodeB() {
		return nodeB;
	}

	public void setNodeB(String nodeB) {
		this.nodeB = nodeB;
	}
       
	public void setMessage(String message){
	
	    this.message = message;
	    
	}


}
