/*
 * Sends an event email through the shared email sender under a temporary system role, reusing the
 * injected fields of EmailActionHandler. Unlike its parent, it skips the SMTP-configured check and
 * passes true rather than false as the first sendEmail argument. Any exception is logged with the
 * event code instead of being thrown.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.common;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator.EmailContent;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.EmailActionHandlerDto;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.IHandlerData;

import java.io.File;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class CallHomeActionHandler extends EmailActionHandler {

	@Override
	public void doAction(IHandlerData iHandlerData) {
		// The role is granted before the try, so the finally block undoes it whether sending
		// succeeds or fails.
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

			emailSender.sendEmail(true, toEmail, fromEmail, subject, contentStreams, sendAttachment, attachment,
					fileName, deleteFileAfterSending, targetEntity, eventCode, eventProperties);
		} catch (Exception e) {
			String message = e.getMessage();

			// Errors are logged and swallowed, so the caller of doAction never sees a failed send.
			logger.error("Unable to send Email for Event: {}. {}", ((EmailActionHandlerDto) iHandlerData).getEventCode(), message);
		} finally {
			authService.removeSystemRole();
		}
	}
}
