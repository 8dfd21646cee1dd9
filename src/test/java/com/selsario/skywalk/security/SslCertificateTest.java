/*
 * Exercises certificate handling: key stores and certificate requests made from a subject, uploads
 * checked against the current key, CA certificates added and removed, and the TLS 1.0 switch that
 * edits the web server's server.xml. Key-store and switch calls go over HTTP with an admin cookie.
 * The results are read either in-process through SslService or straight from the files. The test
 * that rewrites server.xml saves its bytes first and puts them back in finally.
 */
package com.selsario.skywalk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;

import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.ssl.dto.CertPrincipal;
import com.selsario.skywalk.ssl.dto.SslCertificate;
import com.selsario.skywalk.ssl.dto.SslInfo;
import com.selsario.skywalk.ssl.service.SslService;

/**
 * TLS certificates, kept in /etc/zebi/ssl under the array's CA (laid by stubs/host-setup.sh at the start).
 */
public class SslCertificateTest extends SecurityTestBase {

	@Test
	public void keystoreAndCertificateRequestCarryTheSubject() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		// The subject, sent as JSON, becomes both the certificate's CN and its SAN list.
		String[] r = TestServer.post("/sslService/generateTempKeystore", "[" + principalJson("t1.example") + "]", cookie);
		assertEquals(r[1], "200", r[0]);
		assertEquals("\"success\"", r[1]);
		// Logs in on this thread so SslService can be called in-process to read the result.
		TestServer.login("admin", "admin");
		SslService ssl = TestServer.bean(SslService.class);
		SslInfo info = ssl.getSslInfo();
		assertEquals("t1.example", info.getSubjectCN());
		assertTrue(info.getValidTimeStr(), info.isValidTime());
		assertTrue(ssl.hasValidKeyPair());
		assertTrue(ssl.getCertPrincipal().getSanList().containsAll(Arrays.asList("10.9.9.9", "t1.example")));

		// A different CN from the key store, so the request must carry the subject it was asked
		// for.
		r = TestServer.post("/sslService/generateCertificateRequest", "[" + principalJson("t1csr.example") + "]", cookie);
		assertEquals(r[1], "200", r[0]);
		// The first PEM object in the loaded request bytes is a PKCS#10 request.
		try (PEMParser pem = new PEMParser(new InputStreamReader(new ByteArrayInputStream(ssl.loadCertificateRequest())))) {
			PKCS10CertificationRequest csr = (PKCS10CertificationRequest) pem.readObject();
			assertTrue(csr.getSubject().toString(), csr.getSubject().toString().contains("CN=t1csr.example"));
		}
		// Making a request leaves the key store in the OK state.
		assertEquals("OK.", ssl.getSslInfo().getSslStatus());
	}

	/** The TLS 1.0 switch adds TLSv1 to the array web server's HTTPS connector (its server.xml) and takes it out again. */
	@Test
	public void tls1SwitchEditsTheWebServerConfiguration() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		java.nio.file.Path xml = java.nio.file.Paths.get("/zebi/opt/tomcat/conf/server.xml");
		// true adds TLSv1 ahead of TLSv1.2; false takes it out, leaving only TLSv1.2.
		String[] r = TestServer.post("/sslService/setTls1VersionState", "[true]", cookie);
		assertEquals(r[1], "200", r[0]);
		String read = new String(java.nio.file.Files.readAllBytes(xml));
		assertTrue(read, read.contains("sslEnabledProtocols=\"TLSv1,TLSv1.2\""));
		r = TestServer.post("/sslService/setTls1VersionState", "[false]", cookie);
		assertEquals(r[1], "200", r[0]);
		read = new String(java.nio.file.Files.readAllBytes(xml));
		assertTrue(read, read.contains("sslEnabledProtocols=\"TLSv1.2\""));
	}

	/** Enabling TLS 1.0 adds it to the SMI-S connector (5989) too when the HTTPS connector (443) already has it. */
	@Test
	public void tls1SwitchEditsEachConnector() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		java.nio.file.Path xml = java.nio.file.Paths.get("/zebi/opt/tomcat/conf/server.xml");
		// Saved before the file is replaced, restored in finally.
		byte[] original = java.nio.file.Files.readAllBytes(xml);
		try {
			// Minimal file where 443 already allows TLSv1 and 5989 does not.
			java.nio.file.Files.write(xml, ("<Server><Service name=\"Catalina\">"
					+ "<Connector port=\"443\" sslEnabledProtocols=\"TLSv1,TLSv1.2\"/>"
					+ "<Connector port=\"5989\" sslEnabledProtocols=\"TLSv1.2\"/></Service></Server>").getBytes());
			String[] r = TestServer.post("/sslService/setTls1VersionState", "[true]", cookie);
			assertEquals(r[1], "200", r[0]);
			String read = new String(java.nio.file.Files.readAllBytes(xml));
			// (?s) lets .* cross line breaks, and [^>]* keeps the protocols match inside the 5989
			// connector's own tag.
			assertTrue(read, read.matches("(?s).*port=\"5989\"[^>]*sslEnabledProtocols=\"TLSv1,TLSv1.2\".*"));
		} finally {
			java.nio.file.Files.write(xml, original);
		}
	}

	@Test
	public void certificatesAreCheckedAndTrusted() throws Exception {
		TestServer.login("admin", "admin");
		SslService ssl = TestServer.bean(SslService.class);
		ssl.generateTempKeystore(principal("t1old.example"));
		// The chain of the first key, uploaded below over a newer key.
		byte[] oldChain = ssl.loadCertificateChain();
		try {
			ssl.uploadCertificate("not a certificate".getBytes());
			fail("uploaded garbage as a certificate");
		} catch (ZebiException expected) {
		}
		// a certificate of another key does not build the key store
		ssl.generateTempKeystore(principal("t1new.example"));
		ssl.uploadCertificate(oldChain);
		try {
			ssl.buildKeystoreFromFiles();
			fail("built a key store from a certificate and a key that do not match");
		} catch (ZebiException expected) {
		}

		// The alias list before, so the entries added by trusting can be found by difference.
		List<String> before = aliases(ssl.getTrustedCACertificates());
		ssl.trustCaCertificate(oldChain);
		List<SslCertificate> after = ssl.getTrustedCACertificates();
		List<String> added = aliases(after);
		// Leaves only the aliases that trusting the chain created.
		added.removeAll(before);
		boolean found = false;
		for (SslCertificate c : after) {
			// Passes when a new alias holds the t1old.example certificate.
			found |= added.contains(c.getAlias()) && "t1old.example".equals(c.getSubjectPrincipal().getCommonName());
		}
		assertTrue(added.toString(), found);
		ssl.deleteCaCertificates(added);
		// After deletion the list equals the first one, order included.
		assertEquals(before, aliases(ssl.getTrustedCACertificates()));
	}

	private static List<String> aliases(List<SslCertificate> certs) {
		List<String> aliases = new ArrayList<>();
		for (SslCertificate c : certs) {
			aliases.add(c.getAlias());
		}
		return aliases;
	}

	private static String principalJson(String cn) {
		// Field names match CertPrincipal's properties; the CN is placed unescaped, so it must
		// contain no quote.
		return "{\"commonName\":\"" + cn + "\",\"organisation\":\"T1\",\"country\":\"US\",\"sanList\":[\"10.9.9.9\",\"t1.example\"]}";
	}

	private static CertPrincipal principal(String cn) {
		CertPrincipal cp = new CertPrincipal();
		cp.setCommonName(cn);
		cp.setOrganisation("T1");
		cp.setCountry("US");
		cp.setSanList(Arrays.asList("10.9.9.9", "t1.example"));
		return cp;
	}
}
