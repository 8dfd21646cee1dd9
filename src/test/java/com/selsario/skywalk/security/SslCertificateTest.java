package com.selsario.skywalk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.ssl.CertificateUtil;
import com.selsario.skywalk.ssl.SslConstant;
import com.selsario.skywalk.ssl.dto.CertPrincipal;
import com.selsario.skywalk.ssl.dto.SslCertificate;
import com.selsario.skywalk.ssl.dto.SslInfo;
import com.selsario.skywalk.ssl.service.SslService;

/**
 * Job 4: TLS certificates. The program keeps them in /etc/zebi/ssl: the test runs only where that folder
 * holds no CA of the array yet (never over certificates already there) and removes its test CA afterwards.
 */
public class SslCertificateTest extends SecurityTestBase {

	private static final File ZEBI = new File("/etc/zebi");
	private static final File SSL = new File(ZEBI, "ssl");
	private static boolean createdZebi;
	private static boolean createdSsl;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.context();
		createdZebi = !ZEBI.exists();
		SSL.mkdirs();
		createdSsl = !new File(SSL + SslConstant.ZEBI_CACRT_FILE.value).exists();
		Assume.assumeTrue("needs an " + SSL + " without the array's CA", createdSsl);
		// the array's own CA, which an installed array has in this folder: a test CA here
		KeyPair rootKey = CertificateUtil.generateKeyPair(2048);
		X509Certificate root = CertificateUtil.generateSelfSignedCertificate(rootKey, new X500Principal("CN=T1 Test CA"));
		KeyPair interKey = CertificateUtil.generateKeyPair(2048);
		X509Certificate inter = CertificateUtil.generateCASignedCertificate(interKey, new X500Principal("CN=T1 Test Intermediate CA"),
				new ArrayList<ASN1Encodable>(), root.getSubjectX500Principal(), rootKey.getPrivate());
		CertificateUtil.writeCertificates(Arrays.asList(root), SSL + SslConstant.ZEBI_CACRT_FILE.value);
		CertificateUtil.writeCertificates(Arrays.asList(inter), SSL + SslConstant.ZEBI_INTER_CACRT_FILE.value);
		CertificateUtil.writePrivateKey(interKey.getPrivate(), SSL + SslConstant.ZEBI_INTER_CAKEY_FILE.value,
				SslConstant.SSL_STORE_PASS.value);
	}

	@AfterClass
	public static void removeFolder() throws Exception {
		if (createdSsl) {
			for (SslConstant file : Arrays.asList(SslConstant.ZEBI_CACRT_FILE, SslConstant.ZEBI_INTER_CACRT_FILE,
					SslConstant.ZEBI_INTER_CAKEY_FILE)) {
				new File(SSL + file.value).delete();
			}
		}
		String[] left = ZEBI.list();
		if (createdZebi && left != null && left.length == 0) {
			ZEBI.delete();
		}
	}

	@Test
	public void keystoreAndCertificateRequestCarryTheSubject() throws Exception {
		TestServer.login("admin", "admin");
		SslService ssl = TestServer.bean(SslService.class);
		ssl.generateTempKeystore(principal("t1.example"));
		SslInfo info = ssl.getSslInfo();
		assertEquals("t1.example", info.getSubjectCN());
		assertTrue(info.getValidTimeStr(), info.isValidTime());
		assertTrue(ssl.hasValidKeyPair());
		assertTrue(ssl.getCertPrincipal().getSanList().containsAll(Arrays.asList("10.9.9.9", "t1.example")));

		ssl.generateCertificateRequest(principal("t1csr.example"));
		try (PEMParser pem = new PEMParser(new InputStreamReader(new ByteArrayInputStream(ssl.loadCertificateRequest())))) {
			PKCS10CertificationRequest csr = (PKCS10CertificationRequest) pem.readObject();
			assertTrue(csr.getSubject().toString(), csr.getSubject().toString().contains("CN=t1csr.example"));
		}
		assertEquals("OK.", ssl.getSslInfo().getSslStatus());
	}

	@Test
	public void certificatesAreCheckedAndTrusted() throws Exception {
		TestServer.login("admin", "admin");
		SslService ssl = TestServer.bean(SslService.class);
		ssl.generateTempKeystore(principal("t1old.example"));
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

		List<String> before = aliases(ssl.getTrustedCACertificates());
		ssl.trustCaCertificate(oldChain);
		List<SslCertificate> after = ssl.getTrustedCACertificates();
		List<String> added = aliases(after);
		added.removeAll(before);
		boolean found = false;
		for (SslCertificate c : after) {
			found |= added.contains(c.getAlias()) && "t1old.example".equals(c.getSubjectPrincipal().getCommonName());
		}
		assertTrue(added.toString(), found);
		ssl.deleteCaCertificates(added);
		assertEquals(before, aliases(ssl.getTrustedCACertificates()));
	}

	private static List<String> aliases(List<SslCertificate> certs) {
		List<String> aliases = new ArrayList<>();
		for (SslCertificate c : certs) {
			aliases.add(c.getAlias());
		}
		return aliases;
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
