/*
 * Read-only contract for the fields an email send needs. It declares no setters, so code that sees
 * only this type cannot change the mail.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto;

import java.io.File;

public interface IEmailHandlerData extends IHandlerData
{
    public String getToEmail();
    public String getFromEmail();
    public String getSubject();
    public String getContent();
    public File getAttachment();
    public String getFileName();
    public boolean isDeleteFileAfterSending();
    public String getTargetEntity();
}
