/*
 * Manages the single stored SMTP configuration row and keeps the shared EmailSender in step with
 * it. Saving normalises the incoming SMTPConfig in place (encrypting or reusing the password,
 * rejecting blocked recipient addresses, deduplicating admin addresses), writes it through the
 * DAO, asks ccrService to sync the table, then reloads it decrypted and reinitialises EmailSender.
 * The UI save path then sends a test email and, if anything throws, saves the previously loaded
 * config again. Reads take the first row returned by loadAll and decrypt the password only when
 * auth is on. The test and heartbeat sends map common mail exceptions to short ZebiException
 * messages.
 */
package com.selsario.skywalk.network.smtp.service;

import com.selsario.skywalk.analytic.service.DashboardService;
import com.selsario.skywalk.common.email.EmailSender;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.network.smtp.dao.SMTPConfigDao;
import com.selsario.skywalk.network.smtp.dto.SMTPConfig;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator.EmailContent;
import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator.EmailContentHelper;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.util.StringEncryptor;
import com.selsario.skywalk.zebiInfo.service.CustomerInfoService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("smtpConfigService")
@RemotingDestination
public class SMTPConfigService extends BaseService {

    @Logging
    private Logger logger;

    @Autowired
    private SMTPConfigDao emailServerConfigDao;

    @Autowired
    private EmailSender emailSender;

    @Autowired
    private CCRService ccrService;

    @Autowired
    private CustomerInfoService customerInfoService;

    @Autowired
    private DashboardService dashboardService;

    @Autowired
    private EmailContentHelper emailContentHelper;

    /**
     * When true, the test and heartbeat subjects get extra text added by emailContentHelper using
     * clusterService.
     */
    @Value("${add.default.information}")
    public boolean addDefaultInformation;

    @Autowired
    public ClusterService clusterService;
    @Autowired
    AuthenticationService authService;

    /**
     * Every read of this field in this class follows an assignment from DiskService.CS_EMAIL, so
     * the injected property value is replaced before use.
     */
    @Value("${customer.support.email}")
    private String csEmail;

    @Autowired
    @Qualifier("stringEncryptor")
    private StringEncryptor encryptor;

    /**
     * Semicolon-separated entries; an entry starting with "@" blocks any address ending in that
     * suffix, other entries block one exact address, case-insensitively in both cases.
     */
    @Value("${no.email.list}")
    private String noEmailList;

    @RemotingInclude
    @Secured("method#network/smtp#update")
    public void saveSMTPConfigUI(SMTPConfig esc) {
        // Read decrypted, so passing it back to saveSMTPConfig re-encrypts the password rather
        // than double-encrypting it.
        SMTPConfig prevConfig = getSMTPConfig();   // to restore in case of some failure.
        try {
            saveSMTPConfig(esc);
            if (esc.isEnabled()) {
                // saveSMTPConfig has already rewritten esc's address list into a trimmed,
                // deduplicated string and reinitialised the sender, so the test exercises the new
                // settings.
                sendTestEmail(esc.getSystemAdminAddress());
            }
        } catch (Exception ex) {
            // Also runs when saveSMTPConfig itself threw, for example on a blocked address.
            // Rethrowing a caught Exception compiles because the try body throws no checked
            // exceptions.
            saveSMTPConfig(prevConfig);   // rollback in case of testEmail failure.
            throw ex;
        }
    }

    /**
     * Mutates esc before writing it, and the order matters: the DB update comes first so that both
     * the sync and the reload at the end see the new row.
     */
    @Secured("method#network/smtp#update")
    public void saveSMTPConfig(SMTPConfig esc) {
        if (esc.isEnabled()) {
            if (esc.isUseAuth()) {
                // This is the mask that getSMTPConfigUI returns; getting it back means the
                // password was not changed, so the stored, already encrypted value from the first
                // row is reused instead of encrypting the mask.
                if (!esc.getPassword().equalsIgnoreCase("****************")) {
                    String encryptedPassword = encryptor.encrypt(esc.getPassword());
                    esc.setPassword(encryptedPassword);
                } else {
                    List<SMTPConfig> list = emailServerConfigDao.loadAll();
                    SMTPConfig config = list.get(0);
                    esc.setPassword(config.getPassword());
                }
            } else {
                // Without auth, no credentials are persisted, and getSMTPConfig will not try to
                // decrypt a password.
                esc.setUsername(null);
                esc.setPassword(null);
            }
            esc.setEnabled(true);

            //Check user input for "No Email" address
            String[] blockedEmailArr = noEmailList.split(";");
            // The admin address must be non-null when enabled, since split is called on it
            // directly.
            for (String address : esc.getSystemAdminAddress().split(",")) {
                String trimmedAddress = address.trim();
                for (String blockedEmail : blockedEmailArr) {
                    boolean blocked = blockedEmail.startsWith("@") ? trimmedAddress.toLowerCase().endsWith(blockedEmail.toLowerCase()) : trimmedAddress.equalsIgnoreCase(blockedEmail);
                    if (blocked) {
                        throw new ZebiException("Sending notifications to " + address + " is not supported.");
                    }
                }
            }

            // false keeps customer contact emails out of the stored list.
            esc.setSystemAdminAddress(parseEmailAddress(esc.getSystemAdminAddress(), false));

        } else {
            // Disabling resets every connection field so no old credentials or host remain; the
            // admin address is left as given.
            esc.setEmailHost(null);
            esc.setPort(25);
            esc.setUseAuth(false);
            esc.setUsername(null);
            esc.setPassword(null);
            esc.setEnabled(false);
            esc.setDefaultFromAddress(null);
            esc.setSecurityType(SMTPConfig.SecurityType.NONE);
        }

        emailServerConfigDao.update(esc);
        // A sync failure is only logged, so the local save stands even if the sync does not.
        try {
            ccrService.sync("email_server_config");
            logger.info("Syncing of email server config success.");
        } catch (Exception e) {
            logger.error("Unable to sync email server config table. ", e);
        }

        // init email sender with new config.
        logger.debug("Calling init method of emailSender: {}", emailSender);
        esc = getSMTPConfig();  // reload from DB so the sender gets the decrypted password
        emailSender.initEmailSender(esc);
    }

    /**
     * Splits on commas, trims, drops blanks and deduplicates through a HashSet, so the output
     * order follows the set, not the input. Example: "a@x, ,b@x,a@x" gives "a@x" and "b@x" joined
     * by one comma in either order. The systemAdminAddress argument must be non-null.
     */
    private String parseEmailAddress(String systemAdminAddress, boolean includeCustomerContactEmail) {
        Set<String> emailList = new HashSet<>();
        if (includeCustomerContactEmail) {
            String customerSupportEmail = customerInfoService.readCustomerInfo().getContactEmail();
            if (customerSupportEmail != null) {
                for (String e : customerSupportEmail.split("\\,"))
                    if (!e.trim().equals(""))
                        emailList.add(e.trim());
            }
        }

        for (String e : systemAdminAddress.split("\\,"))
            if (!e.trim().equals(""))
                emailList.add(e.trim());

        StringBuilder emails = new StringBuilder();
        for (String e : emailList) {
            if (emails.length() != 0) {
                emails.append(",");
            }
            emails.append(e);
        }

        return emails.toString();
    }

    /**
     * Refuses while maintenance mode is on. On failure, the first matching exception class name
     * found in the message picks a shorter message, an unmatched message is kept as is, and only
     * the message text is carried by the thrown ZebiException.
     */
    public void sendTestEmail(String email) {
        if (dashboardService.isMaintenanceModeEnabled())
            throw new ZebiException("Maintenance mode is enabled. Emails will not be sent during maintenance.");

        EmailContent contentStreams = emailContentHelper.createTestEmailContent();
        try {
            String subject = "Test Email.";
            if (addDefaultInformation)
                subject = emailContentHelper.addDefaultInfoToSubject(clusterService, subject);
            emailSender.sendEmail(email, null, subject, contentStreams, "Test Email", true, null, null);
        } catch (Exception e) {
            String message = e.getMessage();
            // Reloaded from the DB to name the host, port or user; on the UI save path this is
            // already the new config.
            SMTPConfig esc = getSMTPConfig();
            if (message != null) {
                if (message.contains("java.net.UnknownHostException")) {
                    message = "Unknown host " + esc.getEmailHost() + ".";
                } else if (message.contains("java.net.ConnectException")) {
                    message = "Could not connect to SMTP host:" + esc.getEmailHost() + " port:" + esc.getPort() + ".";
                } else if (message.contains("javax.mail.AuthenticationFailedException")) {
                    message = "Authentication failed for " + esc.getUsername() + ". Username/Password not accepted.";
                } else if (message.contains("com.sun.mail.smtp.SMTPSendFailedException") && message.toLowerCase().contains("starttls")) {
                    message = "Mail server " + esc.getEmailHost() + " expects auth information to be supplied and TLS to be enabled.";
                }
            } else {
                message = "Unknown Error in sending email.";
            }

            logger.error(message, e);
            throw new ZebiException(message);
        }
    }

    /**
     * Failures are logged and not propagated to the caller.
     */
    public void reInitEmailSender() {
        try {
            SMTPConfig esc = getSMTPConfig();
            emailSender.initEmailSender(esc);
        } catch (Exception e) {
            logger.error("Unable to re-init email sender with new settings.", e);
        }
    }

    @RemotingInclude
    @Secured({"method#network/smtp#read", "method#ha#read"})
    public SMTPConfig getSMTPConfigUI() {
        SMTPConfig esc = getSMTPConfig();
        if (null != esc) {
            esc.setPassword("****************");
        }
        return esc;
    }

    @Secured({"method#network/smtp#read", "method#ha#read"})
    public SMTPConfig getSMTPConfig() {
        List<SMTPConfig> list = emailServerConfigDao.loadAll();
        SMTPConfig esc = list.get(0);

        if (esc.isUseAuth()) {
            String decryptedPassword = encryptor.decrypt(esc.getPassword());
            esc.setPassword(decryptedPassword);
        }

        return esc;
    }

    /**
     * Prefers the admin address, then the username, then appends CS_EMAIL when the config flag
     * allows it. Example: admin null, username "u@h", flag set, CS_EMAIL "cs@h" gives
     * "DEFAULT-EMAIL(u@h,cs@h)"; with nothing set it gives "DEFAULT-EMAIL(not configured)".
     */
    public String getDefaultEmailDisplay() {
        String emails = "";

        SMTPConfig smtpConfig = getSMTPConfig();
        if (smtpConfig.getSystemAdminAddress() != null) {
            emails = smtpConfig.getSystemAdminAddress();
        } else if (smtpConfig.getUsername() != null) {
            emails = smtpConfig.getUsername();
        }
        csEmail = DiskService.CS_EMAIL;
        if (smtpConfig.isEmailSelsario() && csEmail != null) {
            if ("".equals(emails)) {
                emails = csEmail;
            } else {
                emails += ("," + csEmail);
            }
        }

        if ("".equals(emails)) {
            return "DEFAULT-EMAIL(not configured)";
        } else {
            return "DEFAULT-EMAIL(" + emails + ")";
        }
    }

    /**
     * Sends to CS_EMAIL under the system role. The finally block removes that role whether the
     * send succeeds or fails.
     */
    public void sendCallHomeHeartBeatEmail(String specificSubject) {
        EmailContent contentStreams = emailContentHelper.createCallHomeHeartBeatEmailContent();
        try {
            String subject = specificSubject;
            if (addDefaultInformation) {
                authService.grantSystemRole();
                subject = emailContentHelper.addDefaultInfoToSubject(clusterService, subject);
            }
            authService.grantSystemRole();
            csEmail = DiskService.CS_EMAIL;
            emailSender.sendEmail(csEmail, null, subject, contentStreams, "CallHome Heart Beat Email", true, null, null);
        } catch (Exception e) {
            String message = e.getMessage();
            // Failure messages are mapped the same way as in sendTestEmail.
            SMTPConfig esc = getSMTPConfig();
            if (message != null) {
                if (message.contains("java.net.UnknownHostException")) {
                    message = "Unknown host " + esc.getEmailHost() + ".";
                } else if (message.contains("java.net.ConnectException")) {
                    message = "Could not connect to SMTP host:" + esc.getEmailHost() + " port:" + esc.getPort() + ".";
                } else if (message.contains("javax.mail.AuthenticationFailedException")) {
                    message = "Authentication failed for " + esc.getUsername() + ". Username/Password not accepted.";
                } else if (message.contains("com.sun.mail.smtp.SMTPSendFailedException") && message.toLowerCase().contains("starttls")) {
                    message = "Mail server " + esc.getEmailHost() + " expects auth information to be supplied and TLS to be enabled.";
                }
            } else {
                message = "Unknown Error in sending email.";
            }

            logger.error(message, e);
            throw new ZebiException(message);
        } finally {
            authService.removeSystemRole();
        }
    }
}
