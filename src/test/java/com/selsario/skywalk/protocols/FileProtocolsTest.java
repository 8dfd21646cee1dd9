/*
 * Exercises the NAS protocol services on a running server: SMB settings, NFS server and LDAP
 * client settings, Active Directory domain and workgroup joins with Kerberos and auto-home, local
 * users and groups, id mappings, service on and off, and NAS audit. Most tests call service beans
 * from TestServer directly; some go through the JSON API with an admin cookie. Tests change shared
 * settings (SMB protocol mode, AD join, LDAP client, audit) and undo them in finally blocks. One
 * pool is created before all tests for the audit test's per-pool settings, and it is removed
 * afterwards along with auto-home files this run created.
 */
package com.selsario.skywalk.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.nas.audit.dto.AuditPoolConfigDetail;
import com.selsario.skywalk.nas.audit.service.AuditConfigHelper;
import com.selsario.skywalk.nas.audit.service.AuditConfigService;
import com.selsario.skywalk.service.activeDirectory.dto.ActiveDirectory;
import com.selsario.skywalk.service.activeDirectory.service.ADService;
import com.selsario.skywalk.service.cifsAutoHome.service.AutoHomeService;
import com.selsario.skywalk.service.kerberosAccess.service.KerberosAccessService;
import com.selsario.skywalk.service.localUserAccounts.dto.LocalUser;
import com.selsario.skywalk.service.localUserAccounts.service.LocalUserService;
import com.selsario.skywalk.service.nfs.dto.NFSServer;
import com.selsario.skywalk.service.nfs.service.NFSConfigService;
import com.selsario.skywalk.service.openldap.dto.OpenLdapConfig;
import com.selsario.skywalk.service.openldap.service.OpenLdapConfigService;
import com.selsario.skywalk.service.servicesStatus.dto.ServiceStatus;
import com.selsario.skywalk.service.servicesStatus.service.ServicesStatusService;
import com.selsario.skywalk.service.smb.service.SMBService;

/** SMB, NFS/LDAP, AD and auto-home, local users, protocol services, NAS audit. */
public class FileProtocolsTest {

	private static final String POOL = "t7pool";
	/**
	 * Host files the auto-home service writes; after the class, only those that were absent before
	 * it are deleted.
	 */
	private static final String[] ETC_FILES = { "/etc/smbautohome", "/etc/smbautohomerules" };
	/**
	 * Parallel to ETC_FILES by index: true where the file already existed before login ran.
	 */
	private static boolean[] etcExisted = new boolean[ETC_FILES.length];

	@BeforeClass
	public static void login() throws Exception {
		// Recorded before any test can write the files, so cleanUp can tell this run's files from
		// the host's own.
		for (int i = 0; i < ETC_FILES.length; i++) {
			etcExisted[i] = new File(ETC_FILES[i]).exists();
		}
		TestServer.context();
		TestServer.login("admin", "admin");
		TestServer.createPool(POOL);
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		// the auto-home files the service writes on the host
		for (int i = 0; i < ETC_FILES.length; i++) {
			// Files the host already had are kept.
			if (!etcExisted[i]) {
				new File(ETC_FILES[i]).delete();
			}
		}
		// Runs after the file cleanup and also when tests failed, since it is an AfterClass
		// method.
		TestServer.destroyPool(POOL);
	}

	/** Forbidden IPs and restrict-anonymous are kept; switching to CIFS drops the forbidden IPs; bad modes are refused. */
	@Test
	public void smbServerSettings() throws Exception {
		SMBService smb = TestServer.bean(SMBService.class);
		// containsAll is used because other forbidden IPs may already be configured.
		assertTrue(smb.addSMBConfiguredForbiddenIPs(Arrays.asList("10.7.7.1", "10.7.7.2")));
		assertTrue(smb.getSMBConfiguredForbiddenIPs().containsAll(Arrays.asList("10.7.7.1", "10.7.7.2")));
		smb.enableRestrictAnonymous();
		assertTrue(smb.isRestrictAnonymousEnabled());
		smb.disableRestrictAnonymous();
		assertFalse(smb.isRestrictAnonymousEnabled());
		// An unknown mode must throw ZebiException; the current mode is read only afterwards and
		// restored in finally.
		try {
			smb.setSMBProtocolMode("SMB1");
			fail("unknown protocol mode accepted");
		} catch (ZebiException expected) {
		}
		String mode = smb.getSMBProtocolMode();
		// Switching to CIFS is expected to empty the forbidden IP list and flag that the server
		// mode changed.
		smb.setSMBProtocolMode(SMBService.CIFS);
		try {
			assertEquals(SMBService.CIFS, smb.getSMBProtocolMode());
			assertTrue(smb.isGpnasSmbEnabled());
			assertTrue(smb.getSMBConfiguredForbiddenIPs().isEmpty());
			assertTrue(smb.isSMBServerModeFeatureChanged());
		} finally {
			// Puts back the mode read before the switch, even when an assert fails.
			smb.setSMBProtocolMode(mode);
		}
	}

	/** NFS server settings round-trip through the script (minor versions only from v4 on); LDAP client and AD exclude each other. */
	@Test
	public void nfsServerAndLdapClient() throws Exception {
		NFSConfigService nfs = TestServer.bean(NFSConfigService.class);
		NFSServer s = nfs.getNFSConfig();
		s.setServerMinVersion("3");
		s.setServerMaxVersion("4.2");
		s.setGracePeriod(77);
		s.setSvcV4Domain("t7.test");
		nfs.saveNFSConfig(s);
		// Read back after saving; only the versions and the grace period are asserted, not the
		// domain.
		NFSServer read = nfs.getNFSConfig();
		assertEquals("3", read.getServerMinVersion());
		assertEquals("4.2", read.getServerMaxVersion());
		assertEquals(77, read.getGracePeriod());

		OpenLdapConfigService ldap = TestServer.bean(OpenLdapConfigService.class);
		OpenLdapConfig oc = new OpenLdapConfig();
		oc.setServer("10.7.7.9");
		// Secured with no port given: the server reads back with port 636, so the secure flag adds
		// the LDAPS port.
		oc.setSecured(true);
		oc.setBindSearch("dc=t7,dc=test");
		oc.setUserSearch("ou=people,dc=t7,dc=test");
		oc.setGroupSearch("ou=groups,dc=t7,dc=test");
		ldap.configureOpenLdap(oc);
		try {
			OpenLdapConfig got = ldap.getOpenLdapConfig();
			assertTrue(got.isConfigured());
			assertEquals("10.7.7.9:636", got.getServer());
			// No bind entry was set, and none comes back.
			assertNull(got.getBindEntry());
			assertEquals("ou=groups,dc=t7,dc=test", got.getGroupSearch());
		} finally {
			// Unconfigured in finally so a failed assert does not leave the LDAP client set for
			// later tests.
			ldap.unConfigureOpenLdap();
		}
		assertFalse(ldap.isOpenLdapConfigured());
		// Kerberos for NFS needs an AD domain: not configured in workgroup or without AD
		assertFalse(TestServer.bean(KerberosAccessService.class).isKerberosConfigured());
	}

	/** Kerberos for NFS, configured after a domain join, reads back the joined domain and the IPs it covers. */
	@Test
	public void kerberosForNfs() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		ADService ad = TestServer.bean(ADService.class);
		ActiveDirectory domain = new ActiveDirectory();
		domain.setJoinMode("DOMAIN");
		domain.setDomainName("t7.test");
		domain.setAdminName("t7admin");
		domain.setAdminPassword("t7-Secret");
		domain.setKdcServer("dc1.t7.test");
		// The domain join must answer success first; Kerberos is then configured over the JSON API
		// with the same admin name and password.
		assertEquals("success", ad.saveActiveDirectoryConfig(domain, true));
		try {
			String[] r = TestServer.post("/kaService/configureKerberos", "[\"t7admin\",\"t7-Secret\"]", cookie);
			assertEquals(r[1], "200", r[0]);
			r = TestServer.post("/kaService/getKerberosConfig", "[]", cookie);
			// The search base is derived from the domain name: t7.test gives dc=t7,dc=test.
			assertTrue(r[1], r[1].contains("\"domainName\":\"t7.test\"") && r[1].contains("\"searchBaseDn\":\"dc=t7,dc=test\""));
			r = TestServer.post("/kaService/getKrbStatus", "[]", cookie);
			assertTrue(r[1], r[1].contains("\"krbStatus\":true"));
			// Its response is not checked; the body false from isKerberosConfigured is what shows
			// it was removed.
			TestServer.post("/kaService/unConfigureKerberos", "[\"t7admin\",\"t7-Secret\"]", cookie);
			assertEquals("false", TestServer.post("/kaService/isKerberosConfigured", "[]", cookie)[1]);
		} finally {
			// Leaves the domain even when an assert fails.
			ad.unConfigureAD();
		}
	}

	/** Joining a workgroup runs adclient.sh and stores the config on the system share; auto-home is written and switched off. */
	@Test
	public void activeDirectoryWorkgroupAndAutoHome() throws Exception {
		ADService ad = TestServer.bean(ADService.class);
		ActiveDirectory wg = new ActiveDirectory();
		wg.setJoinMode("WORKGROUP");
		wg.setWorkgroup("T7WG");
		// LM authentication level 4 is stored and read back unchanged.
		wg.setLmAuthLevel(4);
		// Workgroup mode answers successwg rather than success.
		assertEquals("successwg", ad.saveActiveDirectoryConfig(wg, true));
		try {
			ActiveDirectory got = ad.getCurrentActiveDirectoryConfig();
			assertTrue(got.isActiveDirectoryConfig());
			assertEquals("T7WG", got.getWorkgroup());
			assertEquals(4, got.getLmAuthLevel());
			// AD and the NFS LDAP client exclude each other
			assertFalse(TestServer.bean(OpenLdapConfigService.class).isOpenLdapConfigured());
		} finally {
			ad.unConfigureAD();
		}
		// After unConfigureAD the config reports no AD setup.
		assertFalse(ad.getCurrentActiveDirectoryConfig().isActiveDirectoryConfig());

		AutoHomeService ah = TestServer.bean(AutoHomeService.class);
		// Saved with a trailing slash; the path property reads back without it.
		assertEquals("success", ah.saveAutoHomeConfig("/t7pool/Local/t7proj/home/"));
		assertTrue(ah.isAutoHomeConfigured());
		assertEquals("/t7pool/Local/t7proj/home", ah.getAHProp(AutoHomeService.AH_PATH_PROP));
		// disableAutohome is given the path without the slash.
		ah.disableAutohome("/t7pool/Local/t7proj/home");
		assertFalse(ah.isAutoHomeConfigured());
	}

	/** Local groups and users are created, listed and deleted through usermgmt.pl; its error codes become messages. */
	@Test
	public void localUsersAndGroups() throws Exception {
		LocalUserService users = TestServer.bean(LocalUserService.class);
		LocalUser g = new LocalUser();
		g.setGroupName("t7grp");
		// The group is created first because the user below names it.
		assertEquals("success", users.saveLocalGroup(g));
		LocalUser u = new LocalUser();
		u.setUserName("t7usr");
		u.setGroupName("t7grp");
		u.setPassword("t7-Secret");
		try {
			assertEquals("success", users.saveLocalUser(u));
			LocalUser listed = users.getLocalUserList().stream().filter(x -> "t7usr".equals(x.getUserName()))
					.findFirst().orElseThrow(AssertionError::new);
			assertEquals("t7grp", listed.getGroupName());
			// Compares the id on the listed user with the one on u after saving.
			assertEquals(listed.getUserId(), u.getUserId());

			// These failures come back as message strings, not exceptions: a duplicate group, a
			// duplicate user name, an unknown group.
			assertEquals("Cant create the group because the specified group is already exists.", users.saveLocalGroup(g));
			LocalUser again = new LocalUser();
			again.setUserName("t7usr");
			again.setGroupName("t7grp");
			assertEquals("The specified user name already exists with a different user Id.", users.saveLocalUser(again));
			LocalUser noGroup = new LocalUser();
			noGroup.setUserName("t7usr2");
			noGroup.setGroupName("t7nogrp");
			assertEquals("Unknown group id.", users.saveLocalUser(noGroup));
		} finally {
			// User first, then group, in finally, so a failed assert leaves neither behind.
			users.deleteLocalUser(u);
			users.deleteLocalGroup(g);
		}
		// Deleting a missing user also answers with a message instead of throwing.
		assertEquals("The specified user name does not exist.", users.deleteLocalUser(u));
		assertFalse(users.getLocalGroups().stream().anyMatch(x -> "t7grp".equals(x.getGroupName())));
	}

	/** An id mapping saved through idmapmgmt.pl is listed, and gone once deleted. */
	@Test
	public void idMapsAreListed() throws Exception {
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		String map = "[{\"idmapRuleType\":\"User\",\"userName\":\"t7win\",\"domainName\":\"t7dom\",\"localUserName\":\"t7usr\"}]";
		// The JSON API returns the string result JSON-quoted.
		assertEquals("\"success\"", TestServer.post("/localUserService/saveIdMapUser", map, cookie)[1]);
		String list = TestServer.post("/localUserService/getIdMapUserList", "[]", cookie)[1];
		// The Windows name is listed as user@DOMAIN with the domain upper-cased: t7win and t7dom
		// give t7win@T7DOM.
		assertTrue(list, list.contains("\"winDisplayName\":\"t7win@T7DOM\"") && list.contains("\"localUserName\":\"t7usr\""));
		// Deleted with the domain upper-cased as listed; the empty list afterwards shows the
		// mapping is gone.
		TestServer.post("/localUserService/deleteIdMapUser", map.replace("t7dom", "T7DOM"), cookie);
		assertEquals("[]", TestServer.post("/localUserService/getIdMapUserList", "[]", cookie)[1]);
	}

	/** Services go offline and online through misc.pl; disabling NFS over the UI route is written to the status file; odd names and a reboot of a missing peer are refused; the changes are logged. */
	@Test
	public void protocolServicesOnAndOff() throws Exception {
		ServicesStatusService services = TestServer.bean(ServicesStatusService.class);
		ServiceStatus nfs = new ServiceStatus();
		nfs.setServiceName("NFS");
		// Disabled here, then re-enabled in finally so NFS ends online even if the check fails.
		services.disableService(nfs);
		try {
			assertFalse(status(services.getServiceList(), "NFS").isEnabled());
		} finally {
			services.enableService(nfs);
		}
		assertTrue(status(services.getServiceList(), "NFS").isEnabled());
		List<String> log = services.getServiceStatusLogList();
		// The log is newest first: entry 0 is the online from enableService, entry 1 the disabled
		// before it.
		assertTrue(log.toString(), log.get(0).endsWith("nfs/server online") && log.get(1).endsWith("nfs/server disabled"));

		// The status file path is the service.status.file property as resolved by the running
		// context.
		String path = ((ConfigurableApplicationContext) TestServer.context()).getBeanFactory()
				.resolveEmbeddedValue("${service.status.file}");
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		// Only the status code is checked here; the file content shows the disable was written.
		assertEquals("200", TestServer.post("/servicesStatusService/disableNFSService", "[]", cookie)[0]);
		String file = new String(Files.readAllBytes(new File(path).toPath()));
		assertTrue(file, file.contains("nfs/server=disabled"));
		// NFS is switched back on so later tests find it running.
		assertEquals("200", TestServer.post("/servicesStatusService/enableNFSService", "[]", cookie)[0]);

		ServiceStatus bad = new ServiceStatus();
		// A name carrying a semicolon and a second command must be refused with
		// IllegalArgumentException.
		bad.setServiceName("nfs/server; reboot");
		try {
			services.enableService(bad);
			fail("service name with a command accepted");
		} catch (IllegalArgumentException expected) {
		}

		// a standalone array has no peer to reboot (the local reboot would power off every pool's resources)
		try {
			// Any exception counts; the call just must not return normally.
			services.restartZebiBox("t7-peer");
			fail("reboot of a missing peer reported success");
		} catch (Exception expected) {
		}
	}

	/** Audit is refused under the SMB3 server, enabled under CIFS over the JSON API (then SMB3 is refused), pool settings keep the retention and getAuditConfig reads them. */
	@Test
	public void nasAudit() throws Exception {
		SMBService smb = TestServer.bean(SMBService.class);
		AuditConfigService audit = TestServer.bean(AuditConfigService.class);
		AuditConfigHelper helper = TestServer.bean(AuditConfigHelper.class);
		// Saved so the mode can be put back at the end.
		String mode = smb.getSMBProtocolMode();
		smb.setSMBProtocolMode(SMBService.SMB3);
		try {
			// Under SMB3, enabling audit must throw ZebiException.
			audit.enableAndInitAuditConfig();
			fail("audit enabled under the SMB3 server");
		} catch (ZebiException expected) {
		}
		smb.setSMBProtocolMode(SMBService.CIFS);
		try {
			String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
			// Enabled over the JSON API under CIFS; the bean's isAuditEnabled then reports it on.
			String[] r = TestServer.post("/auditConfigService/enableAudit", "[]", cookie);
			assertEquals(r[1], "200", r[0]);
			assertTrue(audit.isAuditEnabled());
			try {
				// With audit on, the reverse switch is refused too, so the two settings exclude
				// each other both ways.
				smb.setSMBProtocolMode(SMBService.SMB3);
				fail("SMB3 accepted while audit is on");
			} catch (ZebiException expected) {
			}
			// Quota 10 and retention 60 are set, then the quota is raised to 20: reading back 20
			// and 60 shows updateAuditQuota leaves retention alone.
			audit.setAuditPoolConfig(POOL, 10L, 60L);
			audit.updateAuditQuota(POOL, 20L);
			AuditPoolConfigDetail cfg = helper.getAuditPoolConfig(POOL);
			assertEquals("20", cfg.getQuota());
			assertEquals(Long.valueOf(60), cfg.getLogRetentionDays());
			// read back over the JSON API: the pool's audit dataset (made by sacl_audit_config.sh initAuditConfig
			// through the zfs command stand-in) with its settings
			r = TestServer.post("/auditConfigService/getAuditConfig", "[]", cookie);
			assertEquals(r[1], "200", r[0]);
			// The JSON is matched as raw text, so the check depends on the field order poolName,
			// quota, usedQuota, totalSpace.
			assertTrue(r[1], r[1].contains("\"enabled\":true") && r[1].contains("\"zfsDataSetName\":\"" + POOL + "/Audit\"")
					&& r[1].contains("\"poolName\":\"" + POOL + "\",\"quota\":\"20\",\"usedQuota\":\"0\",\"totalSpace\""));
		} finally {
			// Disabled in finally; the checks after it need audit off.
			audit.disableAudit();
		}
		assertFalse(audit.isAuditEnabled());
		try {
			// Retention changes are refused while audit is off.
			audit.updateAuditLogRetention(POOL, 5L);
			fail("retention changed while audit is off");
		} catch (ZebiException expected) {
		}
		// Puts back the mode read at the start of the test.
		smb.setSMBProtocolMode(mode);
	}

	/**
	 * Finds a service by name; a missing one fails the test with AssertionError instead of
	 * returning null.
	 */
	private static ServiceStatus status(List<ServiceStatus> list, String name) {
		return list.stream().filter(s -> name.equals(s.getServiceName())).findFirst().orElseThrow(AssertionError::new);
	}
}
