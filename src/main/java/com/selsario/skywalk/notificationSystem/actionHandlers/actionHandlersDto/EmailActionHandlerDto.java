/*
 * Carries what one email notification needs: addresses, subject, HTML body, an optional attachment
 * and the event it came from. getContent reads the body through the EmailContent object on each
 * call, so replacing that object with setContentStreams changes the text returned. Event
 * properties and content streams are the only fields with setters; one of the two constructors
 * fixes all the others.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator.EmailContent;

import java.io.File;
import java.util.Map;

public class EmailActionHandlerDto implements IEmailHandlerData {

    private boolean sendCallHomeMail;
    private String toEmail;
    private String fromEmail;
    private String subject;
    private String content;
    private boolean sendAttachment;
    private File attachment;
    private String fileName;
    private boolean deleteFileAfterSending;
    private String eventTarget;
    private String eventCode;
    private Map<String, String> eventProperties;
    private EmailContent contentStreams;

    /**
     * Leaves eventProperties null, so callers that need properties must use the other constructor
     * or setEventProperties.
     */
    public EmailActionHandlerDto(boolean sendCallHomeMail, String toEmail, String fromEmail, String subject,
                                 EmailContent contentStreams, boolean sendAttachment, File attachment,
                                 String fileName, boolean deleteFileAfterSending, String eventTarget,
                                 String eventCode) {
        this.sendCallHomeMail = sendCallHomeMail;
        this.toEmail = toEmail;
        this.fromEmail = fromEmail;
        this.subject = subject;
        this.content = this.content;
        this.sendAttachment = sendAttachment;
        this.attachment = attachment;
        this.fileName = fileName;
        this.deleteFileAfterSending = deleteFileAfterSending;
        this.eventTarget = eventTarget;
        this.eventCode = eventCode;
        this.contentStreams = contentStreams;
    }

    /**
     * contentStreams must not be null here, because its HTML is read during construction.
     */
    public EmailActionHandlerDto(boolean sendCallHomeMail, String toEmail, String fromEmail, String subject,
                                 EmailContent contentStreams, boolean sendAttachment, File attachment,
                                 String fileName, boolean deleteFileAfterSending, String eventTarget,
                                 String eventCode, Map<String, String> eventProperties) {
        this.sendCallHomeMail = sendCallHomeMail;
        this.toEmail = toEmail;
        this.fromEmail = fromEmail;
        this.subject = subject;
        this.content = contentStreams.getHtmlContent();
        this.sendAttachment = sendAttachment;
        this.attachment = attachment;
        this.fileName = fileName;
        this.deleteFileAfterSending = deleteFileAfterSending;
        this.eventTarget = eventTarget;
        this.eventCode = eventCode;
        this.eventProperties = eventProperties;
        this.contentStreams = contentStreams;
    }

    /**
     * isSendCallHomeMail and isSendAttachment are not part of IEmailHandlerData, so only code that
     * holds the concrete type can read them.
     */
    public boolean isSendCallHomeMail()
    {
        return this.sendCallHomeMail;
    }

    public boolean isSendAttachment()
    {
        return this.sendAttachment;
    }

    @Override
    public String getToEmail()
    {
        return this.toEmail;
    }

    @Override
    public String getFromEmail()
    {
        return this.fromEmail;
    }

    @Override
    public String getSubject() {
        return this.subject;
    }

    /**
     * Reads the HTML from contentStreams at call time rather than from a stored string, so a null
     * contentStreams makes this call throw a NullPointerException.
     */
    @Override
    public String getContent() {
        return this.contentStreams.getHtmlContent();
    }

    @Override
    public File getAttachment() {
        return this.attachment;
    }

    @Override
    public String getFileName() {
        return this.fileName;
    }

    /**
     * The value is only reported back; this class never opens, reads or deletes the attachment
     * file.
     */
    @Override
    public boolean isDeleteFileAfterSending() {
        return this.deleteFileAfterSending;
    }

    /**
     * Exposes the eventTarget constructor argument under the interface's name getTargetEntity.
     */
    @Override
    public String getTargetEntity() {
        return this.eventTarget;
    }

    public String getEventCode() {
        return this.eventCode;
    }

    /**
     * Keeps the caller's map itself, and getEventProperties returns that same map, so a change
     * made through either reference is seen by both.
     */
    public void setEventProperties(Map<String, String> eventProperties)
    {
        this.eventProperties = eventProperties;
    }

    public Map<String, String> getEventProperties()
    {
        return eventProperties;
    }
    public void setContentStreams(EmailContent contentStreams)
    {
        this.contentStreams = contentStreams;
    }

    public EmailContent getContentStreams() {
        return contentStreams;
    }

}
