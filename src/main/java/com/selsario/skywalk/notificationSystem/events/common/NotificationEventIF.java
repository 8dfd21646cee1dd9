/*
 * Represents one notification event and both renders it and routes it to handlers. setEventDataIF
 * supplies the event type, the per-instance general data and the event-specific data. Most getters
 * read the general data first and fall back to the type's defaults, and error-code details take
 * precedence for the type code, the priority and the acknowledge and logging flags. sendEvent
 * hands the event to the notification service. processEvent resolves a data creator and an action
 * handler by bean names built from a listener ID and the originator's bean name, and the HTML
 * details, event code and SystemEventLogIF record are all assembled from the getters.
 */
package com.selsario.skywalk.notificationSystem.events.common;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.IErrorDetails;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.Pair;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreator;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.DataCreatorProvider;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataFactoryCreator.DataCreatorProviderFactory;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.IHandlerData;
import com.selsario.skywalk.notificationSystem.actionHandlers.common.ActionHandlerFactory;
import com.selsario.skywalk.notificationSystem.actionHandlers.common.IActionHandler;
import com.selsario.skywalk.notificationSystem.common.NotificationServiceIF;
import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;
import com.selsario.skywalk.security.dto.UserAccount;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class NotificationEventIF implements IEventIF
{
    /**
     * Injected through setNotificationServiceIF; sendEvent, getNodeName and toSystemEventLog
     * dereference it, so it must be set before they run.
     */
    private NotificationServiceIF notificationServiceIF;
    /**
     * Used by processEvent to obtain the DataCreatorProvider named after the listener's bean-name
     * prefix; must be set before processEvent runs.
     */
    private DataCreatorProviderFactory factoryCreatorFactory;
    /**
     * Used by processEvent to obtain the IActionHandler chosen by the listener's prefix; must be
     * set before processEvent runs.
     */
    private ActionHandlerFactory actionHandlerFactory;
    /**
     * Source of the type-level defaults (originator, category, result type, priority, state,
     * description and listener flags); the getters that read it return null or false while it is
     * unset.
     */
    private IEventTypeIF eventType;
    /**
     * Per-instance data whose values override or extend the type defaults; the getters that read
     * it return null or false while it is unset.
     */
    private EventGeneralData eventGeneralData;
    /**
     * Supplies the label/value rows rendered by createEventDetails; it is protected, so subclasses
     * can read it directly.
     */
    protected IEventSpecificDataIF eventSpecificDataIF; 
    private EventThresholdData eventThresholdData;

    @Logging
    protected Logger logger;
    
    /**
     * Replaces all three data parts at once, and each may be null; the threshold data is not
     * touched here and is set separately.
     */
    public void setEventDataIF(IEventTypeIF eventType, EventGeneralData eventGeneralData,
                               IEventSpecificDataIF eventSpecificDataIF)
    {
        this.eventType = eventType;
        this.eventGeneralData = eventGeneralData;
        this.eventSpecificDataIF = eventSpecificDataIF;
    }
    
    @Override
    public void sendEvent()
    {
        // Requires notificationServiceIF to be set; the event passes itself, so the service reads
        // everything through this object's getters.
        notificationServiceIF.notify(this);
    }

    @Override
    public void processEvent(ListenerID listenerID)
    {
        // The event identifier is the originator's bean name, so together with the listener prefix
        // it selects a data creator for this originator and listener pair.
        String eventIdentifierBeanNamePrefix = getEventIdentifier();
        String listenerIDBeanNamePrefix = listenerID.getBeanNamePrefix();
        // The provider depends only on the listener, while the creator it yields depends on both
        // the listener and the event originator.
        String dataCreatorProviderBeanName =
                BeanNameCreatorHelper.createDataCreatorProviderBeanName(listenerIDBeanNamePrefix);
        DataCreatorProvider dataCreatorProvider =
                factoryCreatorFactory.createDataCreatorProvider(dataCreatorProviderBeanName);
        String dataCreatorBeanName =
                BeanNameCreatorHelper.createDataCreatorBeanName(eventIdentifierBeanNamePrefix,
                                                                listenerIDBeanNamePrefix);
        DataCreator dataCreator = dataCreatorProvider.provideCreator(dataCreatorBeanName);
        String actionHandlerBeanName =
                BeanNameCreatorHelper.createActionHandlerBeanName(listenerIDBeanNamePrefix);
        // The handler is chosen by listener alone, so every event reaching one listener prefix
        // goes through the same handler bean.
        IActionHandler actionHandler = actionHandlerFactory.createActionHandler(actionHandlerBeanName);
        IHandlerData handlerDto = dataCreator.createHandlerDto(this);
        // A null DTO from the data creator means this listener takes no action for the event, and
        // the handler's doAction is skipped.
        if(handlerDto != null)
        {
            actionHandler.doAction(handlerDto);
        }
    }

    @Override
    public String getEventIdentifier()
    {
        // Requires eventType to be set, because getEventOriginator returns null without it.
        return getEventOriginator().getBeanName();
    }

    @Override
    public String getUuid()
    {
        // Like the other general-data getters below, this returns null (or false for the boolean
        // ones) when no general data has been set.
        if(eventGeneralData == null)
        {
            return null;
        }
        return eventGeneralData.getUuid();
    }

    @Override
    public Long getEventTimestampInMillis()
    {
        if(eventGeneralData == null)
        {
            return null;
        }
        return eventGeneralData.getEventTimestampInMillis();
    }

    @Override
    public String getEventTarget()
    {
        if(eventGeneralData == null)
        {
            return null;
        }
        return eventGeneralData.getTargetEntity();
    }

    @Override
    public String getEventDetails()
    {
        // Pre-rendered details from the general data take precedence; otherwise the HTML is built
        // from the event-specific identification rows by createEventDetails.
        if (eventGeneralData != null && eventGeneralData.getEventDetails()!=null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("<html><body>");
            sb.append("<b>").append(getCode()).append("</b>");
            sb.append("<br/>").append(escapeHtml(getEventDescription()));
            sb.append("<br/>");
            String eventDetails = eventGeneralData.getEventDetails();
            // The details string is appended without escaping, so any markup it carries is kept,
            // whereas the description and error message are escaped.
            sb.append(eventDetails);
            String errorMessage = getErrorMessage();
            // The error block is added only when StringUtil.isWhite does not report the message as
            // blank.
            if (!StringUtil.isWhite(errorMessage)) {
                sb.append("<br/>").append("<br/>");
                sb.append("Error Message: ").append(escapeHtml(errorMessage));
            }
            sb.append("</body></html>");
            return sb.toString();
        }
        
        return createEventDetails();
    }

    @Override
    public String getErrorMessage()
    {
        // Requires eventGeneralData to be set; getEventDetails, createEventDetails and
        // toSystemEventLog all call this.
        return eventGeneralData.getErrorMessage();
    }

    /**
     * Replaces the five HTML-significant characters and passes null through. For example, a<b &
     * 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String escapeHtml(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray())
        {
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * creates the event details
     */
    private String createEventDetails()
    {
        // Starts as an empty list so that, if fetching the rows throws, the error is logged and
        // the HTML still renders the header with no detail rows.
        List<Triplet<String,String,Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();
        try{
            details = eventSpecificDataIF.getEventIdentificationData();         
        }catch (Exception e) {
            logger.error("Error in getting Event Details", e);
        }
        
        StringBuilder s = new StringBuilder();
        boolean firstDetail = true;
        s.append("<html><body>");
        s.append("<b>").append(getCode()).append("</b>");
        s.append("<br/>").append(escapeHtml(getEventDescription()));
        s.append("<br/>");
        s.append("<br/>");
        // Each Triplet is read as a Pair, so only its label and value are used; the Boolean third
        // element does not affect the output.
        for (Pair<String, String> detail : details) {
            String first = escapeHtml(detail.getFirst());
            String second = detail.getSecond();
            // A row with a null value is dropped entirely, label included, and does not count as
            // the first row.
            if(second == null)
                continue;
            // Escaping runs before the newline replacement so the inserted tags survive; for
            // example a, newline, b<c becomes a<br/>b&lt;c.
            second = escapeHtml(second).replaceAll("\n", "<br/>");
            // The separator goes before every row except the first, since the two breaks after the
            // description already open the block.
            if(firstDetail)
            {
                firstDetail = false;
            }else{
                //to avoid the empty line at the end 
                s.append("<br/>");
            }
            s.append("<b>");
            s.append(first).append(":  ");
            s.append("</b>").append(second);
        }

        // The cast expects the stored IAuthenticationData to be an AuthenticationData; any other
        // implementation throws ClassCastException here.
        AuthenticationData authenticationData = (AuthenticationData) eventGeneralData.
                getAuthenticationData();
        if(authenticationData != null){
            UserAccount.Type userAccountType = authenticationData.getUserAccountType();
            String userName = authenticationData.getUserName();
            boolean vCenterLogin = authenticationData.isvCenterLogin();
            // Only USER_DB accounts get a User row; a null user name prints as a single space, and
            // a vCenter login adds a suffix.
            if(userAccountType != null && userAccountType.equals(UserAccount.Type.USER_DB)){
                s.append("<br/>"); 
                s.append("<b>").append("User").append("</b>").append(":  ").append(userName == null ? " ":escapeHtml(userName));
                if(vCenterLogin){
                    s.append(" (VCenter Login)");
                } 
            }    
        }
        String errorMessage = getErrorMessage();
        if (!StringUtil.isWhite(errorMessage)) {
            s.append("<br/>");
            s.append("<br/>");
            s.append("<b>");
            s.append("Error Message: ");
            s.append("</b>");
            // Same order as for the detail values: escape first, then turn newlines into <br/>.
            errorMessage = escapeHtml(errorMessage).replaceAll("\n", "<br/>");
            s.append(errorMessage);
        }

        s.append("</body></html>");
        return s.toString();
    }

    @Override
    public String getSubState()
    {
        if(eventGeneralData == null)
        {
            return null;
        }
        return eventGeneralData.getSubState();
    }

    @Override
    public String getCollectorName()
    {
        if(eventGeneralData == null)
        {
            return null;
        }
        return eventGeneralData.getCollectorName();
    }

    @Override
    public String getExtraInfo()
    {
        if(eventGeneralData == null)
        {
            return null;
        }
        return eventGeneralData.getExtraInfo();
    }

    @Override
    public boolean isSendCallHomeMail()
    {
        if(eventGeneralData == null)
        {
            return false;
        }
        return eventGeneralData.isSendCallHomeMail();
    }

    @Override
    public String toEmail()
    {
        if(eventGeneralData == null)
        {
            return null;
        }
        return eventGeneralData.getToEmail();
    }

    @Override
    public String fromEmail()
    {
        if(eventGeneralData == null)
        {
            return null;
        }
        return eventGeneralData.getFromEmail();
    }

    @Override
    public boolean isSendAttachment()
    {
        if(eventGeneralData == null)
        {
            return false;
        }
        return eventGeneralData.isSendAttachment();
    }

    @Override
    public File getAttachment()
    {
        if(eventGeneralData == null)
        {
            return null;
        }
        return eventGeneralData.getAttachment();
    }

    @Override
    public String getAttachedFileName() {
        if(eventGeneralData == null)
        {
            return null;
        }
        return eventGeneralData.getFilename();
    }
    
    
    public EventGeneralData getEventGeneralData()
    {
    	if(eventGeneralData == null)
        {
            return null;
        }
    	return eventGeneralData;
    }
    
    public String getEventKey()
    {
    	// Uses the current clock rather than the event's own timestamp, so two calls on the same
    	// event can give different keys; the time part follows Timestamp's yyyy-mm-dd
    	// hh:mm:ss.fffffffff form.
    	Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    	return this.getCode() + "-" + timestamp.toString(); 
    }

    @Override
    public String getState()
    {
        if(eventType == null)
        {
            return null;
        }
        // Reads the state name through the type-data chain; only eventType itself is checked for
        // null.
        return eventType.getEventTypeData().getEventStateIF().getStateName();
    }

    /**
     * the code is made of:
     * mnemonic of originator
     * event category code 4 digits
     * result type mnemonic
     * event type 5 digits
     */
    @Override
    public String getCode()
    {
        // Requires eventType to be set. Worked example: originator mnemonic XY, category code 12,
        // result mnemonic E and type code 42 give XY + 0012 + E + 00042 = XY0012E00042; %04d and
        // %05d only pad, so larger numbers make the code longer.
        String originatorCodeS = getEventOriginator().getMnemonicName();
        Integer eventCategoryCode = getEventCategory().getEventCode();
        String eventCategoryCodeS = String.format("%04d", eventCategoryCode);
        String eventResultS = getEventResultType().getMnemonicCode(); //eventResult
        // The type code comes from getEventTypeCode, so an error code attached to the general data
        // replaces the type mnemonic in this last field.
        String eventTypeS = String.format("%05d", getEventTypeCode()); //the mnemonic will be a five digit
        return originatorCodeS.concat(eventCategoryCodeS).concat(eventResultS).concat(eventTypeS);
    }
    
    public int getEventTypeCode()
    {
        IErrorCodeIF errorCodeIF = null;
        if(eventGeneralData != null){
            errorCodeIF = eventGeneralData.getErrorCodeIF();
        }
        // An error code in the general data wins over the type's own mnemonic; when there is no
        // error code, eventType must be set.
        if(errorCodeIF == null){
            return eventType.getEventTypeMnemonic();
        }else{
            return errorCodeIF.getErrorDetails().getErrorCode();
        }
    }

    @Override
    public EventOriginatorIF getEventOriginator()
    {
        if(eventType == null)
        {
            return null;
        }
        return eventType.getEventTypeData().getEventOriginator();
    }

    @Override
    public IEventCategoryIF getEventCategory()
    {
        if(eventType == null)
        {
            return null;
        }
        return eventType.getEventTypeData().getEventCategory();
    }

    @Override
    public EventResultTypeIF getEventResultType()
    {
        if(eventType == null)
        {
            return null;
        }
        return eventType.getEventTypeData().getEventResultType();
    }

    @Override
    public EventPriorityIF getEventPriority()
    {
        IErrorCodeIF errorCodeIF = null;
        if(eventGeneralData != null){
            errorCodeIF = eventGeneralData.getErrorCodeIF();
        }
        // The error details may supply a priority that overrides the type's; a null priority there
        // falls through to the type default.
        if(errorCodeIF != null){
            IErrorDetails errorDetails = errorCodeIF.getErrorDetails();
            EventPriorityIF eventPriorityIF = errorDetails.getEventPriorityIF();
            if(eventPriorityIF != null)
            {
                return eventPriorityIF;
            }
        }

        if(eventType == null)
        {
            return null;
        }
        return eventType.getEventTypeData().getEventPriority();
    }

    @Override
    public EventStateIF getEventStateIF()
    {
        if(eventType == null)
        {
            return null;
        }
        return eventType.getEventTypeData().getEventStateIF();
    }

    @Override
    public String getEventDescription()
    {
        String eventDescription = "";

        //the first we will do is check if generalData is not null and eventDescription is not null,
        //if there we will use it. if not we will check if eventType is not null, if so we will use it.
        //if both are null we will use empty string. after that we will check the parameters and
        //replace them in the string..
        if(eventGeneralData == null && eventType == null)
        {
            eventDescription = "";
        }else if(eventGeneralData == null){
                eventDescription = eventType.getEventTypeData().getEventDescription();
        }else if(eventGeneralData.getEventDescription() == null){
             // Placeholders are plain-text keys, replaced literally wherever they occur; for
             // example, with {pool} mapped to p1 the template Pool {pool} full becomes Pool p1
             // full, and a null value simply erases the key.
             String ed = eventType.getEventTypeData().getEventDescription();
             Map<String,String> descriptionParameters = eventGeneralData.getDescriptionParameters();
             if(descriptionParameters != null){
                 for(Map.Entry<String,String> es: descriptionParameters.entrySet())
                 {
                    String key = es.getKey();
                    String value = es.getValue();
                    if(value == null){
                        value = "";
                    }
                    ed = ed.replace(key, value);
                 }
             }
             eventDescription = ed;
        }else{
            // An explicit description is used verbatim, and the description parameters are not
            // applied to it.
            eventDescription = eventGeneralData.getEventDescription();
        }

        // Each suffix is joined with one space, first the error code's message and then a
        // non-blank recommended action; for example Disk full, Write failed and Retry give Disk
        // full Write failed Retry.
        if(eventGeneralData != null && eventGeneralData.getErrorCodeIF() != null){
                eventDescription =  eventDescription.concat(" ").
                concat(eventGeneralData.getErrorCodeIF().getErrorDetails().getErrorMessage());
        }

        if(eventGeneralData != null && !StringUtil.isWhite(eventGeneralData.getRecommendedAction())){
                eventDescription =  eventDescription.concat(" ").
                concat(eventGeneralData.getRecommendedAction());
        }
        return eventDescription;
    }

    @Override
    public boolean isNeedAck()
    {
        IErrorCodeIF errorCodeIF = null;
        if(eventGeneralData != null){
            errorCodeIF = eventGeneralData.getErrorCodeIF();
        }
        // Listener data from the error details overrides the type's listener data; isLogInDB and
        // isLogAudit below follow the same precedence.
        if(errorCodeIF != null){
            IErrorDetails errorDetails = errorCodeIF.getErrorDetails();
            EventListenerData eventListenerData = errorDetails.getEventListenerData();
            if(eventListenerData != null)
            {
                return eventListenerData.isNeedAck();
            }
        }
        // With no error-code listener data and no event type, no acknowledgement is required.
        if(eventType == null)
        {
            return false;
        }
        if (eventType != null)
        {
            return eventType.getEventTypeListenerData().isNeedAck();
        }
        return false;
    }

    public void setNeedAck(boolean ack)
    {
        // Writes into the event type's listener data, so it has no effect on isNeedAck while
        // error-code listener data is present.
        if(eventType != null){
            eventType.getEventTypeListenerData().setAcknowledgementRequired(ack);
        }
    }
    
    @Override
    public boolean isLogInDB()
    {
        IErrorCodeIF errorCodeIF = null;
        if(eventGeneralData != null){
            errorCodeIF = eventGeneralData.getErrorCodeIF();
        }
        if(errorCodeIF != null){
            IErrorDetails errorDetails = errorCodeIF.getErrorDetails();
            EventListenerData eventListenerData = errorDetails.getEventListenerData();
            if(eventListenerData != null)
            {
                return eventListenerData.isLogInDB();
            }
        }
        if(eventType == null)
        {
            return false;
        }
        if (eventType != null)
        {
            return eventType.getEventTypeListenerData().isLogInDB();
        }
        return false;
    }

    @Override
    public boolean isLogAudit()
    {
        IErrorCodeIF errorCodeIF = null;
        if(eventGeneralData != null){
            errorCodeIF = eventGeneralData.getErrorCodeIF();
        }
        if(errorCodeIF != null){
            IErrorDetails errorDetails = errorCodeIF.getErrorDetails();
            EventListenerData eventListenerData = errorDetails.getEventListenerData();
            if(eventListenerData != null)
            {
                return eventListenerData.isLogAudit();
            }
        }
        if(eventType == null)
        {
            return false;
        }
        if (eventType != null)
        {
            return eventType.getEventTypeListenerData().isLogAudit();
        }
        return false;
    }

    public void setActionHandlerFactory(ActionHandlerFactory actionHandlerFactory)
    {
        this.actionHandlerFactory = actionHandlerFactory;
    }

    public void setFactoryCreatorFactory(DataCreatorProviderFactory factoryCreatorFactory)
    {
        this.factoryCreatorFactory = factoryCreatorFactory;
    }

    public void setNotificationServiceIF(NotificationServiceIF notificationServiceIF)
    {
        this.notificationServiceIF = notificationServiceIF;
    }

     /**
     * @return the eventSpecificDataIF
     */
    public IEventSpecificDataIF getEventSpecificDataIF() {
        return eventSpecificDataIF;
    }

    @Override
    public IEventTypeIF getEventType()
    {
        return eventType;
    }

    @Override
    public SystemEventLogIF toSystemEventLog() {
        // Builds the record only from this object's getters; the event timestamp, general data,
        // priority, category and result type must all be non-null, or a NullPointerException is
        // thrown.
        SystemEventLogIF systemEventLogIF = new SystemEventLogIF();
        systemEventLogIF.setCollectorName(getCollectorName());
        systemEventLogIF.setDescription(getEventDescription());
        systemEventLogIF.setEventCode(getCode());
        systemEventLogIF.setEventTime(new Timestamp(getEventTimestampInMillis()));
        systemEventLogIF.setEventViewed(isNeedAck());
        systemEventLogIF.setExtraInfo(getEventGeneralData().getExtraInfo());
        systemEventLogIF.setJobId(getUuid());
        // The log message is the full HTML from getEventDetails, while the description field holds
        // the plain text from getEventDescription.
        systemEventLogIF.setLogMessage(getEventDetails());
        systemEventLogIF.setErrorMessage(getErrorMessage());
        systemEventLogIF.setNodeName(notificationServiceIF.getSystemInfoService().getLocalHostName());
        systemEventLogIF.setPriority(getEventPriority().toString());
        systemEventLogIF.setRecordType(getEventCategory().getEventCategoryName());
        systemEventLogIF.setResultType(getEventResultType().getName());
        systemEventLogIF.setState(getState());
        systemEventLogIF.setSubState(getSubState());
        systemEventLogIF.setTargetEntity(getEventTarget());
        return systemEventLogIF;
    }

    @Override
    public IAuthenticationData getAuthenticationData() {
        if(eventGeneralData != null){
            return eventGeneralData.getAuthenticationData();
        }
        return null;
    }

    @Override
    public boolean isWaitForTaskThreadToFinish()
    {
        return eventGeneralData != null && eventGeneralData.isWaitForTaskThreadToFinish();
    }

    @Override
    public String getNodeName() {
        // Always the local host name from the system info service, never a value carried in the
        // event data.
        return notificationServiceIF.getSystemInfoService().getLocalHostName();
    }

    @Override
    public String getRecommendedAction() {
        // Returns an empty string only when no general data is set; otherwise it returns whatever
        // the general data holds, which may be null.
        String recommendedAction = "";
        if(eventGeneralData != null){
            recommendedAction = eventGeneralData.getRecommendedAction();
        }
        return recommendedAction;
    }

    public void setAuthenticationData(AuthenticationData authenticationData) {
        // Ignored while no general data is set, so it must be called after setEventDataIF to take
        // effect.
        if(eventGeneralData != null){
            eventGeneralData.setAuthenticationData(authenticationData);
        }
    }
    
    @Override
    public EventThresholdData getEventThresholdData()
    {
        // Not part of setEventDataIF; it stays null until setEventThresholdData is called.
        return eventThresholdData;
    }

    public void setEventThresholdData(EventThresholdData eventThresholdData)
    {
        this.eventThresholdData = eventThresholdData;
    }
    
}
