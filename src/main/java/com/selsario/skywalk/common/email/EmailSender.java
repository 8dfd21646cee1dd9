/*
 * Builds and sends outgoing notification email from the stored SMTP settings, and raises an event
 * describing the outcome of each send attempt. startService passes the stored SMTP config to
 * initEmailSender, which builds a JavaMailSenderImpl (or clears it when SMTP is disabled) and
 * keeps the config in smtpConfig; every send path reads both fields. The public entry points
 * either route to an admin or customer-support address or take explicit recipients, and each one
 * that sends ends in the full sendEmailWithAttachment. That method checks maintenance mode,
 * assembles the MIME body, sends to each comma-separated address in turn and reports
 * EMAIL_SEND_SUCCESSFUL, EMAIL_SEND_FAILED_PARTIALLY or EMAIL_SEND_FAILED through eventCreatorIF.
 * A static map of KB article counts per event code is filled at startup and read through
 * getNumberOfKBArticles.
 */
package com.selsario.skywalk.common.email;

import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.common.dao.NotificationKBArticlesDao;
import com.selsario.skywalk.common.dto.NotificationKBArticlesDto;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.network.smtp.dto.SMTPConfig;
import com.selsario.skywalk.network.smtp.service.SMTPConfigService;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator.EmailContent;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.EmailEventData;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.ssl.service.SslService;
import com.selsario.skywalk.zebiInfo.service.CustomerInfoService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.annotation.PreDestroy;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.MailAuthenticationException;
import org.springframework.mail.MailParseException;
import org.springframework.mail.MailPreparationException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.stereotype.Service;

/**
 * A single Spring bean whose mailSender and smtpConfig fields are replaced by initEmailSender;
 * each send reads whichever pair is current at call time.
 */
@Service
public class EmailSender {

    @Logging
    protected Logger logger;

    @Autowired
    private SMTPConfigService emailServerConfigService;

    @Autowired
    private AuthenticationService authService;

    @Autowired
    private NetworkService networkService;

    @Autowired
    private CustomerInfoService customerInfoService;

    @Autowired
    private HAService haService;

    @Autowired
    private SMTPConfigService smtpConfigService;

    @Autowired
    private DiskService diskService;

    @Autowired
    private EventCreatorIF eventCreatorIF;

    @Autowired
    private DashboardService dashboardService;

    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private NotificationKBArticlesDao notificationKBArticlesDao;

    /**
     * Starts from the property, but each admin-routing call and each full send overwrite it with
     * DiskService.CS_EMAIL, so that constant is the value actually compared and used.
     */
    @Value("${customer.support.email}")
    private String csEmail;

    /**
     * When false, the default From address is always the fixed fallback in
     * formDefaultEmailFromNetworkProperties, whatever the network settings are.
     */
    @Value("${use.domainname.for.from.email}")
    private boolean useDomainNameForEmailFromAddress;

    /**
     * Consulted only when both host and domain names are known; it chooses host.domain over the
     * domain alone.
     */
    @Value("${use.hostname.for.from.email}")
    private boolean useHostNameForEmailFromAddress;

    /**
     * Adds a JSON file attachment beside the inline JSON part, only for customer-support mail that
     * carries JSON.
     */
    @Value("${customer.support.email.include.json.attachment:true}")
    private boolean csEmailIncludeJsonAttachment;

    /**
     * Read only when the configured security type is neither TLS nor SSL; in that case it forces
     * implicit SSL.
     */
    @Value("${mail.smtp.ssl.enable:false}")
    private boolean mailSmtpSslEnable;

    /**
     * Applies only to the TLS security type, where it makes STARTTLS mandatory instead of
     * opportunistic.
     */
    @Value("${mail.smtp.starttls.required:false}")
    private boolean mailStartTlsRequired;

    /**
     * Controls whether startService loads the KB article counts; when false the map stays empty
     * and getNumberOfKBArticles returns 0 for every code.
     */
    @Value("${include.kb.link.in.email:true}")
    private boolean includeKBLinkInEmail;

    /**
     * A non-blank value replaces mail.smtp.ssl.protocols for every security type, including the
     * list chosen for TLS.
     */
    @Value("${mail.smtp.ssl.protocols.override:}") // default: empty string to mean no override
    // Default values for TLS: TLSv1 TLSv1.2 or just TLSv1.2 (depending on SslService.isTls1State())
    private String sslProtocolsOverride = "";

    /**
     * Null when SMTP is disabled or startup initialization failed; sendEmailWithAttachment treats
     * null as a mail server that is not configured, raises an event and throws.
     */
    private JavaMailSenderImpl mailSender;
    /**
     * The last config passed to initEmailSender, kept even when it is disabled so that
     * isSMTPConfigured and the admin routing can read it; null until the first call.
     */
    private SMTPConfig smtpConfig;

    private static final SimpleDateFormat DF = new SimpleDateFormat("d MMM yyyy HH:mm:ss z");
    /**
     * Subtypes for MimeMultipart: mixed for customer-support mail and for wrapped attachments,
     * alternative for the text and HTML renderings of one body.
     */
    private static final String MIME_MULTIPART_MIXED = "mixed";
    private static final String MIME_MULTIPART_ALTERNATIVE = "alternative";
    
    /**
     * Static, so it is shared by all instances; written only by initEventCodeKBArticlesMap and
     * read by getNumberOfKBArticles.
     */
    private static Map<String, Integer> eventCodeKBArticlesMap = new HashMap<>();

    /**
     * Initializes the email sender properties.
     *
     * @param esc
     */
    public void initEmailSender(SMTPConfig esc) {
        // When the config is disabled, the else branch clears mailSender so that later sends fail
        // fast with an event instead of using a stale server.
        if (esc.isEnabled()) {
            JavaMailSenderImpl jMailSender = new JavaMailSenderImpl();
            jMailSender.setHost(esc.getEmailHost());
            jMailSender.setPort(esc.getPort());

            Properties prop = new Properties();
            // The security type selects the transport: TLS upgrades a plain connection with
            // STARTTLS, while SSL connects over TLS from the start.
            if (esc.getSecurityType() == SMTPConfig.SecurityType.TLS) {
                prop.setProperty("mail.smtp.starttls.enable", "true");
                if (mailStartTlsRequired) {
                    logger.info(" mail.smtp.starttls.required set to true in property file seting same in sender property");
                    prop.setProperty("mail.smtp.starttls.required", "true");
                }
                // The allowed protocol list follows the TLSv1 state reported by SslService, so
                // turning TLSv1 off also drops it from SMTP.
                if (SslService.isTls1State()) {
                    prop.setProperty("mail.smtp.ssl.protocols", "TLSv1 TLSv1.2");                    
                } else {
                    prop.setProperty("mail.smtp.ssl.protocols", "TLSv1.2");
                }
            } else if (esc.getSecurityType() == SMTPConfig.SecurityType.SSL) {
                prop.setProperty("mail.smtp.ssl.enable", "true");
            } else if (mailSmtpSslEnable) {
                logger.info(" mail.smtp.ssl.enable flag set to true in property file overriding security type to SSL enabled");
                prop.setProperty("mail.smtp.ssl.enable", "true");
            }
            // Runs after the branches above so that the override takes precedence over the TLS
            // protocol list.
            if (!StringUtil.isWhite(sslProtocolsOverride)) {
                prop.setProperty("mail.smtp.ssl.protocols", sslProtocolsOverride);
            }

            // Authentication is on only when it is enabled and both credentials are present; a
            // username without a password falls to the unauthenticated branch.
            if (esc.isUseAuth() && esc.getUsername() != null && esc.getPassword() != null) {
                prop.setProperty("mail.smtp.auth", "true");
                jMailSender.setUsername(esc.getUsername());
                jMailSender.setPassword(esc.getPassword());
                // Makes the login name the default From address whenever a caller gives no
                // explicit From.
                esc.setDefaultFromAddress(esc.getUsername());
            } else {
                prop.setProperty("mail.smtp.auth", "false");
                jMailSender.setUsername(null);
                jMailSender.setPassword(null);
            }

            jMailSender.setJavaMailProperties(prop);

            mailSender = jMailSender;

            logger.debug("Finished initializing the java mail properties:{}", jMailSender.getHost());
        } else {
            // Clear the existing mail sender;
            mailSender = null;
        }
        // Stored in both branches, so a disabled config still replaces the previous one.
        smtpConfig = esc;
    }

    /**
     * Loads the stored SMTP config, builds the sender and, if enabled, loads the KB counts. Any
     * failure is only logged, which can leave mailSender null so that later sends raise
     * EMAIL_SEND_FAILED.
     */
    @PostInitialize
    public void startService() {
        try {
            logger.debug("Got this java mail sender bean: {}, includeKBLinkInEmail: {}", mailSender, includeKBLinkInEmail);
            SMTPConfig esc = emailServerConfigService.getSMTPConfig();
            initEmailSender(esc);
            if (includeKBLinkInEmail) {
                initEventCodeKBArticlesMap();
            }
        } catch (Exception e) {
            logger.error("Unable to initialize email service", e);
        }
    }

    @PreDestroy
    public void stopService() {
    }

    /**
     * Sends an email to the admin address defined in the SMTP settings.
     *
     * @param sendCallHomeMail Set this flag to true when sending email to customer support.
     * @param fromEmail
     * @param subject
     * @param contentStreams
     * @param eventTarget
     * @throws Exception
     */
    public void sendAdminEmail(boolean sendCallHomeMail, String fromEmail, String subject, EmailContent contentStreams, String eventTarget,
            boolean appendDefaultInfo, String eventCode, Map<String, String> eventProperties) throws Exception {
        // Refreshes csEmail before routing, so the call-home address comes from
        // DiskService.CS_EMAIL rather than from the property.
        csEmail = DiskService.CS_EMAIL;
        if (smtpConfig == null) {
            // No SMTP config was loaded, so no mail sender exists either; sendEmail raises
            // EMAIL_SEND_FAILED and throws.
            sendEmail("", fromEmail, subject, contentStreams, eventTarget, appendDefaultInfo, eventCode, eventProperties);
            return;
        }
        // Call-home mail goes only to customer support, and only when the config enables it and an
        // address exists; otherwise nothing is sent and no event is raised.
        if (sendCallHomeMail) {
            if (smtpConfig.isEmailSelsario() && !StringUtil.isWhite(csEmail)) {
                sendEmail(csEmail, fromEmail, subject, contentStreams, eventTarget, appendDefaultInfo, eventCode, eventProperties);
            }
        } else if (smtpConfig.getSystemAdminAddress() != null) {
            sendEmail(smtpConfig.getSystemAdminAddress(), fromEmail, subject, contentStreams, eventTarget, appendDefaultInfo, eventCode, eventProperties);
        } else if (smtpConfig.getUsername() != null) {
            sendEmail(smtpConfig.getUsername(), fromEmail, subject, contentStreams, eventTarget, appendDefaultInfo, eventCode, eventProperties);
        }
    }

    public void sendAdminEmail(boolean sendCallHomeMail, String fromEmail, String subject, EmailContent contentStreams, String eventTarget, String eventCode, Map<String, String> eventProperties)
            throws Exception {
        this.sendAdminEmail(sendCallHomeMail, fromEmail, subject, contentStreams, eventTarget, false, eventCode, eventProperties);
    }

    /**
     * Sends an email to the given comma separated addresses.
     *
     * @param toEmail
     * @param fromEmail
     * @param subject
     * @param contentStreams
     * @param eventTarget
     * @throws Exception
     */
    public void sendEmail(String toEmail, String fromEmail, String subject, EmailContent contentStreams, String eventTarget, boolean appendDefaultInfo, String eventCode, Map<String, String> eventProperties) throws Exception {
        // Plain sends delegate with no attachment, no file name and no deletion.
        sendEmailWithAttachment(toEmail, fromEmail, subject, contentStreams, null, null, false, eventTarget, appendDefaultInfo, eventCode, eventProperties);
    }

    public void sendEmail(String toEmail, String fromEmail, String subject, EmailContent contentStreams, String eventTarget, String eventCode, Map<String, String> eventProperties) throws Exception {
        this.sendEmail(toEmail, fromEmail, subject, contentStreams, eventTarget, false, eventCode, eventProperties);
    }

    /**
     * Sends an email with a attachment file.
     *
     * @param toEmail
     * @param fromEmail
     * @param subject
     * @param contentStreams
     * @param attachment
     * @param fileName
     * @param deleteFileAfterSending
     * @param eventTarget
     * @param eventCode
     * @throws Exception
     */
    public void sendEmailWithAttachment(String toEmail, String fromEmail, String subject, EmailContent contentStreams, File attachment, String fileName, boolean deleteFileAfterSending, String eventTarget, boolean appendDefaultInfo, String eventCode, Map<String, String> eventProperties) throws Exception {

        // During maintenance mode only mail whose event code equals that of the
        // MAINTENANCE_MODE_ENABLED event goes out. Anything else, including mail with no event
        // code, is dropped with a log line and no event.
        boolean maintenanceModeEnabled = dashboardService.isMaintenanceModeEnabled();
        if (maintenanceModeEnabled) {
            if (eventCode == null) {
                logger.info("Skipped sending email as the maintenance mode is enabled. Subject: " + subject);
                return;
            } else {
                // The dummy event is built only to read the code of the maintenance-mode event
                // type for the comparison.
                NotificationEventIF dummyEvent = eventCreatorIF.createDummyEvent(NotificationEventIF.class, IntelliFlashEventTypeIF.MAINTENANCE_MODE_ENABLED);
                if (!dummyEvent.getCode().equals(eventCode)) {
                    logger.info("Skipped sending email as the maintenance mode is enabled. Subject: " + subject);
                    return;
                }
            }
        }
        // No sender means SMTP is disabled or was never set up: an EMAIL_SEND_FAILED event is
        // raised and the call throws before any message is built.
        if (mailSender == null) {
            Map<String, String> eventDescriptionParameters = new HashMap<>();
            eventDescriptionParameters.put("<subject>", subject);
            // Example: an empty toEmail splits to one empty string, which the list prints as "[]";
            // "a@x,b@y" prints as "[a@x, b@y]".
            String[] emails = toEmail.split(",");
            List<String> emailList = Arrays.asList(emails);

            EmailEventData emailEventData = new EmailEventData(subject, emailList.toString(), "");
            IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(emailEventData);

            IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.EMAIL_SEND_FAILED;
            EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), "Intelli-Flash",
                    "email-sender", eventDescriptionParameters, "Mail server not configured.");

            eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, intelliFlashEventDataIF);
            throw new ZebiException("Mail server parameters not initialized.");
        }

        MimeMessage message = mailSender.createMimeMessage();
        String plainText = contentStreams.getPlainTextContent();
        String json = contentStreams.getJsonContent();
        String html = contentStreams.getHtmlContent();

        csEmail = DiskService.CS_EMAIL;
        // True only when toEmail is exactly the customer-support address; a list that contains it
        // alongside another address does not match, so that list gets the alternative layout.
        final boolean isEmailDestinedForCustomerSupport = smtpConfig.isEmailSelsario() && !StringUtil.isWhite(csEmail) && !StringUtil.isWhite(toEmail) && toEmail.equals(csEmail);

        // Mixed keeps the JSON, the attachment and the text as separate parts; alternative marks
        // text and HTML as two renderings of one body.
        MimeMultipart multipart = new MimeMultipart(isEmailDestinedForCustomerSupport ? MIME_MULTIPART_MIXED : MIME_MULTIPART_ALTERNATIVE);
        // A multipart body needs plain text plus either JSON or HTML. Failing that, HTML alone is
        // accepted, while plain text alone, or no content, throws.
        if ((!StringUtil.isWhite(json) && !StringUtil.isWhite(plainText)) || (!StringUtil.isWhite(html) && !StringUtil.isWhite(plainText))) {
            if (isEmailDestinedForCustomerSupport) {
                // JSON part and text part
                if (!StringUtil.isWhite(json)) {
                    MimeBodyPart rawJsonPart = new MimeBodyPart();
                    rawJsonPart.setText(json, "utf-8");
                    multipart.addBodyPart(rawJsonPart);

                    // Attach JSON as a file as well
                    if (csEmailIncludeJsonAttachment) {
                        MimeBodyPart jsonAttachementPart = new MimeBodyPart();
                        DataSource source = new ByteArrayDataSource(json, "application/json");
                        jsonAttachementPart.setDataHandler(new DataHandler(source));
                        // The file name follows <eventCode, or
                        // ALERT>_<yyyy-MM-dd-HH-mm-ss>_<random UUID>.txt; the UUID keeps names
                        // distinct within the same second.
                        String fileUUID = String.valueOf(UUID.randomUUID());
                        String eventCodeStr = (eventCode != null) ? eventCode : "ALERT";
                        String jsonFilePayload = eventCodeStr + "_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + "_" + fileUUID + ".txt";
                        jsonAttachementPart.setFileName(jsonFilePayload);
                        multipart.addBodyPart(jsonAttachementPart);
                    }
                }

                // Plain text body part
                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setText(plainText, "utf-8");
                multipart.addBodyPart(textPart);
            } else {
                // Text part and HTML part, as multipart alternative
                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setText(plainText, "utf-8");
                multipart.addBodyPart(textPart);
                if (!StringUtil.isWhite(html)) {
                    MimeBodyPart htmlPart = new MimeBodyPart();
                    htmlPart.setContent(html, "text/html; charset=utf-8");
                    multipart.addBodyPart(htmlPart);
                }
            }

            message.setContent(multipart);
        } else if (!StringUtil.isWhite(html)) {
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(html, "text/html; charset=utf-8");
            multipart.addBodyPart(htmlPart);
            message.setContent(multipart);
        } else {
            // Text part only is not supported
            throw new ZebiException("Got a null or empty HTML payload.");
        }
        // Fetched for every send, although only the default From path reads it.
        Map<String, String> networkProps = networkService.populateNetworkProperties();
        
        // An explicit From takes precedence. Otherwise the config default is used (set to the SMTP
        // username when auth is on), and after that an address built from the network properties.
        if (fromEmail != null) {
            message.addFrom(InternetAddress.parse(fromEmail));
        } else {
            String defaultFromAddress = smtpConfig.getDefaultFromAddress();
            if (defaultFromAddress == null) {
                defaultFromAddress = formDefaultEmailFromNetworkProperties(networkProps);
            }
            message.addFrom(InternetAddress.parse(defaultFromAddress));
        }

        message.setSubject(subject);

        // The attachment joins after message.setContent; it is still sent because saveChanges
        // below runs afterwards. An alternative body is first wrapped in a mixed multipart so the
        // attachment is not treated as another rendering of the body.
        if (attachment != null) {
            MimeBodyPart attachementPart = new MimeBodyPart();
            javax.activation.DataSource source = new FileDataSource(attachment.getAbsolutePath());
            attachementPart.setDataHandler(new DataHandler(source));
            attachementPart.setFileName(fileName);
            if (isEmailDestinedForCustomerSupport) {
                multipart.addBodyPart(attachementPart);
            } else {
                MimeBodyPart alternativeBodyPart = new MimeBodyPart();
                alternativeBodyPart.setContent(multipart);
                MimeMultipart mixedMultipart = new MimeMultipart(MIME_MULTIPART_MIXED);
                mixedMultipart.addBodyPart(alternativeBodyPart);
                mixedMultipart.addBodyPart(attachementPart);
                message.setContent(mixedMultipart);
            }
        }

        // Fixes the headers for the final content once; the same message object is then reused for
        // every recipient.
        message.saveChanges();

        String[] emails = toEmail.split(",");
        StringBuilder errorNotificationMessageBuilder = new StringBuilder();
        StringBuilder successEmails = new StringBuilder();
        List<String> failedEmails = new ArrayList<>();

        this.traceEmailProperties();

        Map<String, List<String>> failureToEmailReason = new LinkedHashMap<>();
        // Each address is sent separately by replacing the TO header on the shared message, so one
        // bad address does not stop the others and no recipient sees the others.
        for (String email : emails) {
            Exception e = null;
            String reason = "";
            try {
                // Blank entries, as in "a@x,,b@y" or a trailing comma, are skipped and counted
                // neither as a success nor as a failure.
                if (email != null && email.trim().length() > 0) {
                    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.trim()));
                    mailSender.send(message);
                    if (successEmails.length() > 0) {
                        successEmails.append(", ").append(email);
                    } else {
                        successEmails.append(email);
                    }
                    logger.info("Sent email with subject \"{}\" to {}.", subject, email);
                }
            } catch (MailAuthenticationException mailAuthException) {
                e = mailAuthException;
                reason = "Failed to send email due to wrong credentials(username/password) for user: " + smtpConfig.getUsername();
            } catch (MailParseException mailParsingException) {
                e = mailParsingException;
                reason = "Failed to send email due to some error in mail parsing. ";
            } catch (MailPreparationException mailPreparationException) {
                e = mailPreparationException;
                reason = "Failed to send email as errors were encountered while preparing the mail. ";
            } catch (MailSendException mailSendException) {
                e = mailSendException;
                // These checks run in order, and later matches overwrite earlier ones, so a
                // STARTTLS send failure replaces the host messages. Unmatched messages get a
                // generic reason that includes the details.
                if (mailSendException.getMessage().contains("java.net.UnknownHostException")) {
                    reason = "Unknown host: " + smtpConfig.getEmailHost() + ", or DNS not configured.";
                }
                if (mailSendException.getMessage().contains("java.net.ConnectException")) {
                    reason = "Failed to send email as the array could not connect to SMTP host:" + smtpConfig.getEmailHost() + " port:" + smtpConfig.getPort() + ".";
                }

                if (mailSendException.getMessage().contains("com.sun.mail.smtp.SMTPSendFailedException")
                        && mailSendException.getMessage().toLowerCase().contains("starttls")) {
                    reason = "Failed to send email as TLS is disabled.";
                }

                if (StringUtil.isEmpty(reason)) {
                    reason = "Failed to send email due to network issue or wrong configuration. Error details: "
                            + mailSendException.getMessage();
                }

            } catch (Exception exception) {
                e = exception;
                reason = "Failed to send email to Unknown Reason. ";
            }

            // Failed addresses are grouped by reason text in first-seen order; for example, two
            // connection failures share one entry that lists both addresses.
            if (e != null) {
                failedEmails.add(email);
                logger.error("Unable to send email with subject \"" + subject + "\" to: {}", email);
                logger.error("Reason :" + reason);
                logger.debug("Unable to send email with subject \"" + subject + "\" to: {}", email, e);
                // Exception messages are concatenated with no separator to form the message of the
                // exception thrown at the end.
                errorNotificationMessageBuilder.append(e.getMessage());

                if (!failureToEmailReason.containsKey(reason)) {
                    ArrayList<String> mappedEmails = new ArrayList<>();
                    mappedEmails.add(email);
                    failureToEmailReason.put(reason, mappedEmails);
                } else {
                    List<String> mappedEmails = failureToEmailReason.get(reason);
                    mappedEmails.add(email);
                }
            }
        }
        // Reached only after the send loop, so a throw earlier, such as for an unsupported body,
        // leaves the file in place.
        if (attachment != null && deleteFileAfterSending) {
            attachment.delete();
        }

        // Create IF Event
        IntelliFlashEventTypeIF intelliFlashEventTypeIF;

        // Example: with "a@x,b@y" where only b fails, the result is EMAIL_SEND_FAILED_PARTIALLY. A
        // list of only blank entries sends nothing yet still reaches the success type.
        if (failedEmails.size() > 0) {
            if (successEmails.length() == 0) {
                //all mails have failed.
                intelliFlashEventTypeIF = IntelliFlashEventTypeIF.EMAIL_SEND_FAILED;
            } else {
                //partial mails have failed
                intelliFlashEventTypeIF = IntelliFlashEventTypeIF.EMAIL_SEND_FAILED_PARTIALLY;
            }
        } else {
            // no failed mails
            intelliFlashEventTypeIF = IntelliFlashEventTypeIF.EMAIL_SEND_SUCCESSFUL;
        }
        Map<String, String> eventDescriptionParameters = new HashMap<>();
        eventDescriptionParameters.put("<subject>", subject);

        // Built even when nothing failed, in which case it holds only the header line.
        String reasonMessage = createReasonMessage(failureToEmailReason);

        // A null field means no address of that kind.
        EmailEventData emailEventData = new EmailEventData(subject, failedEmails.isEmpty() ? null : failedEmails.toString(),
                successEmails.length() == 0 ? null : successEmails.toString());
        IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(emailEventData);
        EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), "IntelliFlash",
                "email-sender", eventDescriptionParameters, reasonMessage);

        // The event is raised before the throw below, so callers that catch the exception still
        // have the outcome recorded.
        eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class, intelliFlashEventTypeIF, eventGeneralData, intelliFlashEventDataIF);

        if (failedEmails.size() > 0) {
            throw new ZebiException(errorNotificationMessageBuilder.toString());
        }
    }

    /**
     * Diagnostics only: it does nothing unless trace logging is on, and the outer catch keeps any
     * failure from reaching the send path.
     */
    private void traceEmailProperties() {
        try {
            if (!logger.isTraceEnabled()) {
                return;
            }

            logger.trace("Sending email:");
            try {
                // An unconnected socket from the default factory is created only to list the
                // protocols the JVM supports, and try-with-resources closes it again.
                SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
                try (SSLSocket s = (SSLSocket) sf.createSocket()) {
                    logger.trace("  Possible supported protocols:{}", Arrays.toString(s.getSupportedProtocols()));
                    logger.trace("   override protocols:{}", sslProtocolsOverride);
                }
            } catch (Exception ex) {
                logger.trace("Log possible protocols error", ex);
            }

            try {
                logger.trace("  Email SMTP properties:");
                // Dumps the session properties, which come from the JavaMail properties set in
                // initEmailSender.
                for (Map.Entry<Object, Object> entry : mailSender.getSession().getProperties().entrySet()) {
                    logger.trace("    key={} value={}", entry.getKey(), entry.getValue());
                }
            } catch (Exception ex) {
                logger.trace("Log properties error", ex);
            }
        } catch (Exception e) {
            // Ignore.
        }
    }

    /**
     * Example: a map of {"Unknown host: h, or DNS not configured." -> [b@y]} yields the header,
     * then a newline, "[b@y]", a newline and "Reason: Unknown host: h, or DNS not configured.".
     * With no failures, only the header is returned.
     */
    private String createReasonMessage(Map<String, List<String>> failureToEmailReason) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\nFailed to send email to following addresses:");
        for (Map.Entry<String, List<String>> failureToEmail : failureToEmailReason.entrySet()) {
            String reason = failureToEmail.getKey();
            List<String> emails = failureToEmail.getValue();
            if (emails != null && !emails.isEmpty()) {
                String emailsString = emails.toString();
                stringBuilder.append("\n").append(emailsString).append("\n").append("Reason: ").append(reason);
            }
        }
        return stringBuilder.toString();
    }

    public void sendEmailWithAttachment(String toEmail, String fromEmail, String subject, EmailContent contentStreams, File attachment, String fileName, boolean deleteFileAfterSending, String eventTarget, String eventCode, Map<String, String> eventProperties) throws Exception {
        sendEmailWithAttachment(toEmail, fromEmail, subject, contentStreams, attachment, fileName, deleteFileAfterSending, eventTarget, false, eventCode, eventProperties);
    }

    /**
     * Same routing as sendAdminEmail, but the inner calls always pass deleteFileAfterSending as
     * false, and the file is deleted here once after whichever branch ran, even when nothing was
     * sent. A throw from an inner call skips that delete.
     */
    public void sendAdminEmailWithAttachment(boolean sendCallHomeMail, String fromEmail, String subject, EmailContent contentStreams, File attachment, String fileName, boolean deleteFileAfterSending, String eventTarget, boolean appendDefaultInfo, String eventCode, Map<String, String> eventProperties) throws Exception {
        csEmail = DiskService.CS_EMAIL;
        if (smtpConfig == null) {
            // No SMTP config was loaded, so no mail sender exists either; this raises
            // EMAIL_SEND_FAILED and throws.
            sendEmailWithAttachment("", fromEmail, subject, contentStreams, attachment, fileName, false, eventTarget, appendDefaultInfo, eventCode, eventProperties);
        } else if (sendCallHomeMail) {
            if (smtpConfig.isEmailSelsario() && !StringUtil.isWhite(csEmail)) {
                sendEmailWithAttachment(csEmail, fromEmail, subject, contentStreams, attachment, fileName, false, eventTarget, appendDefaultInfo, eventCode, eventProperties);
            } else {
                logger.debug("Mail couldn't be send to home as either call home is disabled or email is not configured.");
            }
        } else if (smtpConfig.getSystemAdminAddress() != null) {
            sendEmailWithAttachment(smtpConfig.getSystemAdminAddress(), fromEmail, subject, contentStreams, attachment, fileName, false, eventTarget, appendDefaultInfo, eventCode, eventProperties);
        } else if (smtpConfig.getUsername() != null) {
            sendEmailWithAttachment(smtpConfig.getUsername(), fromEmail, subject, contentStreams, attachment, fileName, false, eventTarget, appendDefaultInfo, eventCode, eventProperties);
        }
        if (attachment != null && deleteFileAfterSending) {
            attachment.delete();
        }
    }

    public void sendAdminEmailWithAttachment(boolean sendCallHomeMail, String fromEmail, String subject, EmailContent contentStreams, File attachment, String fileName, boolean deleteFileAfterSending, String eventTarget, String eventCode, Map<String, String> eventProperties) throws Exception {
        sendAdminEmailWithAttachment(sendCallHomeMail, fromEmail, subject, contentStreams, attachment, fileName, deleteFileAfterSending, eventTarget, false, eventCode, eventProperties);
    }

    /**
     * A single dispatcher that grants the system role for the whole send and removes it in
     * finally, even when a send throws.
     */
    public void sendEmail(boolean sendCallHomeMail, String toEmail, String fromEmail, String subject, EmailContent contentStreams, boolean sendAttachment, File attachment, String fileName, boolean deleteFileAfterSending, String eventTarget, String eventCode, Map<String, String> eventProperties) throws Exception {
        authService.grantSystemRole();
        try {
            // A null or empty toEmail selects admin routing; otherwise the explicit list is used.
            // sendAttachment chooses the attachment overload, so the attachment is ignored when it
            // is false.
            boolean isAdminEmail = toEmail == null || toEmail.isEmpty();
            if (isAdminEmail) {
                if (sendAttachment) {
                    sendAdminEmailWithAttachment(sendCallHomeMail, fromEmail, subject, contentStreams, attachment, fileName, deleteFileAfterSending, eventTarget, eventCode, eventProperties);
                } else {
                    sendAdminEmail(sendCallHomeMail, fromEmail, subject, contentStreams, eventTarget, eventCode, eventProperties);
                }
            } else {
                if (sendAttachment) {
                    sendEmailWithAttachment(toEmail, fromEmail, subject, contentStreams, attachment, fileName, deleteFileAfterSending, eventTarget, eventCode, eventProperties);
                } else {
                    sendEmail(toEmail, fromEmail, subject, contentStreams, eventTarget, eventCode, eventProperties);
                }
            }
        } finally {
            authService.removeSystemRole();
        }
    }

    private String formDefaultEmailFromNetworkProperties(Map<String, String> networkProps) {
        // We do not use domain name information
        if (!useDomainNameForEmailFromAddress) {
            return "notify@vendor.example";
        }
        String hostName = networkProps.get("HostName");
        String domainName = networkProps.get("DomainName");

        if ("N/A".equals(hostName) && "N/A".equals(domainName)) {
            return "notify@vendor.example";
        }

        String email = "intelliflash-report@";
        if (!"N/A".equals(hostName) && !"N/A".equals(domainName)) {
            if (useHostNameForEmailFromAddress) {
                email += hostName + "." + domainName;
            } else {
                email += domainName;
            }
        } else if (!"N/A".equals(domainName)) {
            email += domainName;
        } else {
            email = "notify@vendor.example";
        }
        return email;
    }

    /**
     * True only when a config has been loaded and its enabled flag is set; a config stored while
     * disabled returns false.
     */
    public boolean isSMTPConfigured() {
        if (null != smtpConfig) {
            return smtpConfig.isEnabled();
        }
        return false;
    }

    /**
     * Entries are put one at a time, so a failure partway through keeps the codes read so far; the
     * error is logged and startup continues.
     */
    private void initEventCodeKBArticlesMap() {
        try {
            for (NotificationKBArticlesDto eventArticleCount : notificationKBArticlesDao.getEventArticleCounts()) {
                eventCodeKBArticlesMap.put(eventArticleCount.getEventCode(), eventArticleCount.getArticleCount());
            }
        } catch (Exception e) {
            logger.error("Unable to initialize event KB article count. Event emails will not contain KB article links", e);
        }
    }
    
    /**
     * Unknown codes, and every code when the map was not loaded, give 0 instead of null, so
     * callers can compare the count directly.
     */
    public static int getNumberOfKBArticles(String eventCode) {
        Integer result = eventCodeKBArticlesMap.get(eventCode);
        if (null == result) {
            result = 0;
        }
        return result;
    }
}
