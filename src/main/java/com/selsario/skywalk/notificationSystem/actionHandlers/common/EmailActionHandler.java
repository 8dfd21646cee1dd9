/*
 * Sends the email described by an email handler DTO, but only when the email sender reports SMTP
 * as configured; otherwise it logs at debug level and returns. Sending runs with a system role
 * granted through the authentication service and removed in a finally block. Each DTO field is
 * passed straight to sendEmail, with false as the first argument. The injected fields are
 * protected so that CallHomeActionHandler can reuse them.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.common;

import com.selsario.skywalk.common.email.EmailSender;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator.EmailContent;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.EmailActionHandlerDto;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.IHandlerData;
import com.selsario.skywalk.security.service.AuthenticationService;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EmailActionHandler extends AbstractActionHandler {

    @Autowired
    protected EmailSender emailSender;
    @Autowired
    protected AuthenticationService authService;
    @Logging
    protected Logger logger;

    @Override
	public void doAction(IHandlerData iHandlerData) {
		// The SMTP check runs first, so without SMTP no role is granted and the DTO is read only
		// for its event code.
		if (emailSender.isSMTPConfigured()) {
			authService.grantSystemRole();
			try {
				EmailActionHandlerDto emailActionHandlerDto = (EmailActionHandlerDto) iHandlerData;

				String toEmail = emailActionHandlerDto.getToEmail();
				String fromEmail = emailActionHandlerDto.getFromEmail();
				String subject = emailActionHandlerDto.getSubject();
				EmailContent contentStreams = emailActionHandlerDto.getContentStreams();
				boolean sendAttachment = emailActionHandlerDto.isSendAttachment();
				File attachment = emailActionHandlerDto.getAttachment();
				String fileName = emailActionHandlerDto.getFileName();
				boolean deleteFileAfterSending = emailActionHandlerDto.isDeleteFileAfterSending();
				String targetEntity = emailActionHandlerDto.getTargetEntity();
				String eventCode = emailActionHandlerDto.getEventCode();
				Map<String, String> eventProperties = emailActionHandlerDto.getEventProperties();

				// Any exception in this block, including a failed cast above, ends in the catch
				// below rather than reaching the caller.
				emailSender.sendEmail(false, toEmail, fromEmail, subject, contentStreams, sendAttachment, attachment,
						fileName, deleteFileAfterSending, targetEntity, eventCode, eventProperties);
			} catch (Exception e) {
				String message = e.getMessage();
				logger.error("Unable to send Email for Event: {}. {}",((EmailActionHandlerDto) iHandlerData).getEventCode(), message);
			} finally {
				// This runs on success and failure alike, so the system role never outlives this
				// call.
				authService.removeSystemRole();
			}
		} else {
			EmailActionHandlerDto emailActionHandlerDto = (EmailActionHandlerDto) iHandlerData;

			logger.debug("Skipping email processing for event:{}, as SMTP is not configured", emailActionHandlerDto.getEventCode());
		}
    }

}
