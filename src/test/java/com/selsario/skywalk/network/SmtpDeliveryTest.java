/*
 * Checks the mail path end to end: each test starts a GreenMail SMTP server on a free local port
 * and points the program's SMTP settings at it, either on the SMTPConfigService bean or through
 * the JSON API. It then makes the program send mail and inspects what GreenMail received. Settings
 * are always saved before any mail is provoked, because mail goes to whatever server is
 * configured. Each finally block saves a disabled config and stops GreenMail, so later tests are
 * not left pointing at a released port. ok checks a response's status, and disabled builds that
 * config.
 */
package com.selsario.skywalk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.network.smtp.dto.SMTPConfig;
import com.selsario.skywalk.network.smtp.service.SMTPConfigService;
import com.selsario.skywalk.usageReports.UsageReportMailerService;

/** An enabled SMTP server is saved and receives the test mail (GreenMail as the mail server). */
public class SmtpDeliveryTest {

	@Test
	public void savesTheServerAndDeliversTheTestMail() throws Exception {
		// The context and an admin login come first, and the service bean below is taken from that
		// context.
		TestServer.context();
		TestServer.login("admin", "admin");
		// Port 0 lets GreenMail bind a free port; the port it actually bound is read back from
		// getSmtp() when the config is filled in.
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			SMTPConfigService smtp = TestServer.bean(SMTPConfigService.class);
			SMTPConfig config = new SMTPConfig();
			config.setEnabled(true);
			config.setEmailHost("127.0.0.1");
			config.setPort(mail.getSmtp().getPort());
			// No TLS, matching GreenMail's plain SMTP setup.
			config.setSecurityType(SMTPConfig.SecurityType.NONE);
			config.setDefaultFromAddress("t6array@example.com");
			config.setSystemAdminAddress("t6admin@example.com");
			// Saving through the UI method is what sends the test mail: the checks below expect
			// one message to the system admin address whose subject contains "Test Email.".
			smtp.saveSMTPConfigUI(config);
			// Waits up to 10000 ms for one message; a false result fails the test here, before got
			// is indexed.
			assertTrue(mail.waitForIncomingEmail(10000, 1));
			MimeMessage[] got = mail.getReceivedMessages();
			// Only the first recipient of the first message is checked.
			assertEquals("t6admin@example.com", got[0].getAllRecipients()[0].toString());
			assertTrue(got[0].getSubject(), got[0].getSubject().contains("Test Email."));
			assertEquals("127.0.0.1", smtp.getSMTPConfigUI().getEmailHost());
		} finally {
			// Only enabled is set to false here, so the program stops using the port GreenMail is
			// about to release, whatever the assertions did.
			TestServer.bean(SMTPConfigService.class).saveSMTPConfig(disabled());
			mail.stop();
		}
	}

	/** A High alert (a manual upgrade package that fails) and a failed usage-report mail arrive as mail. */
	@Test
	public void alertsArriveAsMail() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// Element 2 of the login response is used as the session cookie for every later call;
		// element 0 is the status and element 1 the body (see ok).
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		try {
			// Same settings as the first test, posted as a one-element JSON argument array.
			ok(TestServer.post("/smtpConfigService/saveSMTPConfigUI", "[{\"enabled\":true,\"emailHost\":\"127.0.0.1\",\"port\":"
					+ mail.getSmtp().getPort() + ",\"securityType\":\"NONE\",\"defaultFromAddress\":\"t6array@example.com\","
					+ "\"systemAdminAddress\":\"t6admin@example.com\"}]", cookie));
			// Text that is not an archive, placed in the manual-upgrade folder under the
			// zebi.data.dir directory, so processing answers 400 and, as the subjects checked
			// later show, raises the E52018 alert mail.
			FileUtils.writeStringToFile(new File(System.getProperty("zebi.data.dir"), "ZebiVarPool/manual-upgrade/t6-bad.tar.gz"),
					"not a package", StandardCharsets.UTF_8);
			assertEquals("400", TestServer.post("/haUpgrade/processManualUpgradeDownloads", "[]", cookie)[0]);

			// The email field is not an address, so running this schedule yields the E34021 alert
			// instead of a report.
			ok(TestServer.post("/usageReportService/saveReportEmailSchedule", "[{\"reportType\":\"Pool\",\"poolName\":\"ZebiSystem\","
					+ "\"email\":\"t6 no address\",\"schedule\":{\"intervalType\":\"Day\",\"repeatInterval\":1,\"hh\":6,\"mm\":30}}]", cookie));
			JsonNode report = null;
			// The schedule is looked up by its email among all listed schedules; the last match is
			// kept.
			for (JsonNode r : new ObjectMapper().readTree(ok(TestServer.post("/usageReportService/fetchReportEmailSchedules", "[]", cookie)))) {
				report = "t6 no address".equals(r.get("email").asText()) ? r : report;
			}
			// the scheduler's run of the report
			TestServer.bean(UsageReportMailerService.class).run(report.get("id").asText(), "ZebiSystem");
			// Waits up to 20000 ms for at least three messages, more than the two subjects
			// asserted below.
			assertTrue(mail.waitForIncomingEmail(20000, 3));
			// Subjects are joined one per line so both alerts can be searched in one string, and
			// the whole list shows in a failure message.
			StringBuilder subjects = new StringBuilder();
			for (MimeMessage m : mail.getReceivedMessages()) {
				subjects.append(m.getSubject()).append('\n');
			}
			assertTrue(subjects.toString(), subjects.indexOf("E52018 - Failed to process the manually uploaded") > 0);
			assertTrue(subjects.toString(), subjects.indexOf("E34021 - Failed to send usage report email for Pool 'ZebiSystem'") > 0);
			// The node is posted back as listed to delete the schedule, so it is not run again
			// later.
			ok(TestServer.post("/usageReportService/deleteReportEmailSchedule", "[" + report + "]", cookie));
		} finally {
			TestServer.bean(SMTPConfigService.class).saveSMTPConfig(disabled());
			mail.stop();
		}
	}

	/**
	 * Runs a deliverable report schedule and checks the MIME layout: multipart/mixed, with the
	 * multipart/alternative body first and the .xls attachment second.
	 */
	@Test
	public void usageReportMailKeepsItsBodyBesideTheAttachment() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		try {
			ok(TestServer.post("/smtpConfigService/saveSMTPConfigUI", "[{\"enabled\":true,\"emailHost\":\"127.0.0.1\",\"port\":"
					+ mail.getSmtp().getPort() + ",\"securityType\":\"NONE\",\"defaultFromAddress\":\"t6array@example.com\","
					+ "\"systemAdminAddress\":\"t6admin@example.com\"}]", cookie));
			ok(TestServer.post("/usageReportService/saveReportEmailSchedule", "[{\"reportType\":\"Pool\",\"poolName\":\"ZebiSystem\","
					+ "\"email\":\"t6report@example.com\",\"schedule\":{\"intervalType\":\"Day\",\"repeatInterval\":1,\"hh\":6,\"mm\":30}}]", cookie));
			JsonNode report = null;
			for (JsonNode r : new ObjectMapper().readTree(ok(TestServer.post("/usageReportService/fetchReportEmailSchedules", "[]", cookie)))) {
				report = "t6report@example.com".equals(r.get("email").asText()) ? r : report;
			}
			TestServer.bean(UsageReportMailerService.class).run(report.get("id").asText(), "ZebiSystem");
			MimeMessage sent = null;
			// Polls up to 100 times at 200 ms (about 20 s) for a message whose first recipient is
			// the report address; other mails that arrive are skipped.
			for (int i = 0; i < 100 && sent == null; i++) {
				for (MimeMessage m : mail.getReceivedMessages()) {
					sent = "t6report@example.com".equals(m.getAllRecipients()[0].toString()) ? m : sent;
				}
				Thread.sleep(200);
			}
			assertTrue(sent.getContentType(), sent.getContentType().startsWith("multipart/mixed"));
			MimeMultipart parts = (MimeMultipart) sent.getContent();
			assertTrue(parts.getBodyPart(0).getContentType(), parts.getBodyPart(0).getContentType().startsWith("multipart/alternative"));
			assertTrue(parts.getBodyPart(1).getFileName(), parts.getBodyPart(1).getFileName().endsWith(".xls"));
			ok(TestServer.post("/usageReportService/deleteReportEmailSchedule", "[" + report + "]", cookie));
		} finally {
			TestServer.bean(SMTPConfigService.class).saveSMTPConfig(disabled());
			mail.stop();
		}
	}

	/**
	 * Asserts status 200 (element 0), with the body as the failure message, and returns the body.
	 */
	private static String ok(String[] response) {
		assertEquals(response[1], "200", response[0]);
		return response[1];
	}

	/**
	 * Only enabled is set; every finally block saves this to switch SMTP off again.
	 */
	private static SMTPConfig disabled() {
		SMTPConfig config = new SMTPConfig();
		config.setEnabled(false);
		return config;
	}
}
