/*
 * Carries general, non-type-specific event data: an identifier, creation timestamp, target entity,
 * collector name, description and details, plus optional e-mail, attachment, error and
 * authentication fields. Each constructor fills a different subset, generates a UUID when none is
 * supplied, and stamps the current time. The remaining fields are set afterwards through setters.
 */
package com.selsario.skywalk.notificationSystem.events.common;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.db.ActionOnDuplicateRecord;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.util.StringUtil;

import java.io.File;
import java.util.Map;
import java.util.UUID;

public class EventGeneralData  extends BaseDomain{
	
	private String uuid;
	private Long eventTimestampInMillis;
	private String targetEntity;
	private String nodeName;
	private String collectorName;	
	private String eventDescription;
	private String eventDetails;
	private String errorMessage;
	private boolean sendCallHomeMail;
	private String toEmail;
	private String fromEmail;
	private String extraInfo;
	private File attachment;
	private String filename;
	/**
	 * Attachment sending and waiting for the task thread stay off unless a setter turns them on.
	 */
	private boolean sendAttachment = false;	
	private boolean waitForTaskThreadToFinish=false;
	/**
	 * Duplicate handling defaults to INSERT_ON_DUPLICATE for every constructor.
	 */
	private ActionOnDuplicateRecord actionOnDuplicateRecord=ActionOnDuplicateRecord.INSERT_ON_DUPLICATE;
	private IErrorCodeIF errorCodeIF;
	private String subState;
	private String recommendedAction;
	
	/**
	 * Package-private, so classes in this package can read and replace the map without going
	 * through the accessors.
	 */
	Map<String, String> descriptionParameters;
	private IAuthenticationData authenticationData;
	
	/**
	 * Delegates to the eight-argument constructor with extraInfo, toEmail and fromEmail set to
	 * null. The five-argument overload below also takes a reference as its fifth parameter, so a
	 * literal null in that position is ambiguous and will not compile without a cast.
	 */
	public EventGeneralData(String uuid, String targetEntity,String collectorName,String eventDescription,String eventDetails){
		this(uuid,targetEntity,collectorName,eventDescription,eventDetails, null, null, null);		
	}
	
	/**
	 * Leaves eventDescription null; the fourth argument becomes eventDetails, not the description.
	 */
	public EventGeneralData(String uuid, String targetEntity,String collectorName, String eventDetails, Map<String, String> descriptionParameters) {
		setUuid(uuid);
		this.eventTimestampInMillis=System.currentTimeMillis();
		this.targetEntity = targetEntity;
		this.collectorName=collectorName;		
		this.eventDetails=eventDetails;
		this.descriptionParameters = descriptionParameters;
	}
	
	/**
	 * Sets only the identifier, time, target, collector and parameters; description, details and
	 * error message stay null.
	 */
	public EventGeneralData(String uuid, String targetEntity,String collectorName, Map<String, String> descriptionParameters) {
		setUuid(uuid);
		this.eventTimestampInMillis=System.currentTimeMillis();
		this.targetEntity = targetEntity;
		this.collectorName=collectorName;		
		this.descriptionParameters = descriptionParameters;
	}
	
	/**
	 * Same as the five-string form but keeps extraInfo; only the e-mail addresses are null.
	 */
	public EventGeneralData(String uuid, String targetEntity,String collectorName,String eventDescription,String eventDetails, String extraInfo){
		this(uuid,targetEntity,collectorName,eventDescription,eventDetails, extraInfo, null, null);		
	}
	
	public EventGeneralData(String uuid, String targetEntity,String collectorName, String eventDescription, String eventDetails, Map<String, String> descriptionParameters) {
		setUuid(uuid);
		this.eventTimestampInMillis=System.currentTimeMillis();
		this.targetEntity = targetEntity;
		this.collectorName=collectorName;		
		this.eventDescription=eventDescription;
		this.eventDetails=eventDetails;
		this.descriptionParameters = descriptionParameters;
	}

	/**
	 * Full form that the shorter string constructors chain into. It never sets
	 * descriptionParameters, so they stay null unless setDescriptionParameters is called.
	 */
	public EventGeneralData(String uuid,String targetEntity,String collectorName,String eventDescription, String eventDetails,  String extraInfo, String toEmail, String fromEmail) {
		setUuid(uuid);
		this.eventTimestampInMillis=System.currentTimeMillis();
		this.targetEntity = targetEntity;		
		this.collectorName=collectorName;
		this.eventDescription=eventDescription;
		this.eventDetails=eventDetails;
		this.extraInfo=extraInfo;
		this.toEmail=toEmail;
		this.fromEmail=fromEmail;
	}
	
	/**
	 * The only constructor that takes errorMessage; description and details stay null.
	 */
	public EventGeneralData(String uuid, String targetEntity,String collectorName, Map<String, String> descriptionParameters,String errorMessage) {
		setUuid(uuid);
		this.eventTimestampInMillis=System.currentTimeMillis();
		this.targetEntity = targetEntity;
		this.collectorName=collectorName;		
		this.descriptionParameters = descriptionParameters;
		this.errorMessage=errorMessage;
	}
	
	/**
	 * Replaces the uuid with a random UUID string when StringUtil.isEmpty rejects it as given or
	 * after trimming, for example "   ". Any other value is kept untrimmed, so " a1 " stays " a1
	 * ".
	 */
	private void setUuid(String uuid) {
		if(StringUtil.isEmpty(uuid) || StringUtil.isEmpty(uuid.trim())){
			this.uuid=UUID.randomUUID().toString();
		}
		else{
			this.uuid=uuid;
		}
	}



	public String getUuid() {
		return uuid;
	}

	public Long getEventTimestampInMillis() {
		return eventTimestampInMillis;
	}


	public String getTargetEntity() {
		return targetEntity;
	}
	
	public String getEventDetails() {
		return eventDetails;
	}

	public String getToEmail() {
		return toEmail;
	}

	public void setToEmail(String toEmail) {
		this.toEmail = toEmail;
	}



	public void setEventDetails(String eventDetails) {
		this.eventDetails = eventDetails;
	}

	public String getFromEmail() {
		return fromEmail;
	}

	
	public String getCollectorName() {
		return collectorName;
	}
	
	public String getEventDescription() {
		return eventDescription;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public File getAttachment() {
		return attachment;
	}

	public void setAttachment(File attachment) {
		this.attachment = attachment;
	}

	public String getFilename() {
		return filename;
	}

	public boolean isSendAttachment() {
		return sendAttachment;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setSendAttachment(boolean sendAttachment) {
		this.sendAttachment = sendAttachment;
	}
	
	public IErrorCodeIF getErrorCodeIF() {
		return errorCodeIF;
	}

	public void setErrorCodeIF(IErrorCodeIF errorCodeIF) {
		this.errorCodeIF = errorCodeIF;
	}

	public String getSubState() {
		return subState;
	}

	public void setSubState(String subState) {
		this.subState = subState;
	}

	public boolean isSendCallHomeMail() {
		return sendCallHomeMail;
	}

	public void setSendCallHomeMail(boolean sendCallHomeMail) {
		this.sendCallHomeMail = sendCallHomeMail;
	}

	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}

	/**
	 * Overrides the time stamped at construction; null is accepted because the field is a Long.
	 */
	public void setEventTimestampInMillis(Long eventTimestampInMillis) {
		this.eventTimestampInMillis = eventTimestampInMillis;
	}

	/**
	 * Returns the stored map itself, so changes made through it affect this object.
	 */
	public Map<String, String> getDescriptionParameters() {
		return descriptionParameters;
	}

	/**
	 * Stores the caller's map reference as is, without copying.
	 */
	public void setDescriptionParameters(
			Map<String, String> descriptionParameters) {
		this.descriptionParameters = descriptionParameters;
	}

	/**
	 * No constructor fills authenticationData; it stays null until this setter is called.
	 */
	public void setAuthenticationData(IAuthenticationData authenticationData){
		this.authenticationData = authenticationData;
	}
    
	public IAuthenticationData getAuthenticationData() {
		return authenticationData;
	}


	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}


	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}	
	
	public boolean isWaitForTaskThreadToFinish() {
		return waitForTaskThreadToFinish;
	}


	public void setWaitForTaskThreadToFinish(boolean waitForTaskThreadToFinish) {
		this.waitForTaskThreadToFinish = waitForTaskThreadToFinish;
	}
	
	public ActionOnDuplicateRecord getActionOnDuplicateRecord() {
		return actionOnDuplicateRecord;
	}

	
	/**
	 * A null argument replaces the INSERT_ON_DUPLICATE default.
	 */
	public void setActionOnDuplicateRecord(
			ActionOnDuplicateRecord actionOnDuplicateRecord) {
		this.actionOnDuplicateRecord = actionOnDuplicateRecord;
	}


	public String getRecommendedAction() {
		return recommendedAction;
	}


	public void setRecommendedAction(String recommendedAction) {
		this.recommendedAction = recommendedAction;
	}
}
