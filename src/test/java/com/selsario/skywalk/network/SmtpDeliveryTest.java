package com.selsario.skywalk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.network.smtp.dto.SMTPConfig;
import com.selsario.skywalk.network.smtp.service.SMTPConfigService;

/** Job 36: an enabled SMTP server is saved and receives the test mail (GreenMail as the mail server). */
public class SmtpDeliveryTest {

	@Test
	public void savesTheServerAndDeliversTheTestMail() throws Exception {
		TestServer.context();
		TestServer.login("admin", "admin");
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			SMTPConfigService smtp = TestServer.bean(SMTPConfigService.class);
			SMTPConfig config = new SMTPConfig();
			config.setEnabled(true);
			config.setEmailHost("127.0.0.1");
			config.setPort(mail.getSmtp().getPort());
			config.setSecurityType(SMTPConfig.SecurityType.NONE);
			config.setDefaultFromAddress("t6array@example.com");
			config.setSystemAdminAddress("t6admin@example.com");
			smtp.saveSMTPConfigUI(config);
			assertTrue(mail.waitForIncomingEmail(10000, 1));
			MimeMessage[] got = mail.getReceivedMessages();
			assertEquals("t6admin@example.com", got[0].getAllRecipients()[0].toString());
			assertTrue(got[0].getSubject(), got[0].getSubject().contains("Test Email."));
			assertEquals("127.0.0.1", smtp.getSMTPConfigUI().getEmailHost());
		} finally {
			TestServer.bean(SMTPConfigService.class).saveSMTPConfig(disabled());
			mail.stop();
		}
	}

	private static SMTPConfig disabled() {
		SMTPConfig config = new SMTPConfig();
		config.setEnabled(false);
		return config;
	}
}
