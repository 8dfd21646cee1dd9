/*
 * Checks directory-domain setup and login through an in-process UnboundID LDAP server started once
 * for the class and shut down after it. The end-to-end test goes over HTTP with TestServer.post.
 * Its responses are read as status, body and session cookie at indexes 0, 1 and 2. It adds a role,
 * adds a domain, maps the directory group to that role, logs in as the directory user and checks
 * which calls his session may make. The second test calls LdapDomainService in-process and checks
 * the exception type for each rejected input. Both tests delete what they add, so each one starts
 * with no t1b.example domain.
 */
package com.selsario.skywalk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.security.dto.CustomLdapSchema;
import com.selsario.skywalk.security.dto.LdapDomain;
import com.selsario.skywalk.security.service.LdapDomainService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Directory domains for admin login and their group-to-role mappings, against an in-process LDAP
 * server holding an admin, the user t1buser and the group t1bops that holds him.
 */
public class LdapDomainTest extends SecurityTestBase {

	/**
	 * Base DN of the in-memory directory; the admin bind DN, the entry DNs and the domain's root
	 * DN all end with it.
	 */
	private static final String ROOT = "dc=t1b,dc=example";
	private static InMemoryDirectoryServer ldap;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		// Starts the program context before the LDAP server, so later logins do not race its
		// startup.
		TestServer.context();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ROOT);
		// Registers the admin bind DN and password that domain() sends. Tests that change either
		// value are refused at bind.
		config.addAdditionalBindCredentials("cn=admin," + ROOT, "s3cret");
		// Port 0 lets the operating system pick a free port. The real port is read back only after
		// startListening.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("t1b", 0));
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: " + ROOT, "objectClass: domain", "dc: t1b");
		ldap.add("dn: ou=People," + ROOT, "objectClass: organizationalUnit", "ou: People");
		// The user's password is stored in the entry, so a bind as this DN with Us3r#pass succeeds
		// and any other password fails.
		ldap.add("dn: uid=t1buser,ou=People," + ROOT, "objectClass: inetOrgPerson", "uid: t1buser", "cn: T1b User",
				"sn: User", "userPassword: Us3r#pass");
		// groupOfNames lists members by full DN. The schema's default membership settings must
		// find t1bops from the user's DN.
		ldap.add("dn: cn=t1bops," + ROOT, "objectClass: groupOfNames", "cn: t1bops",
				"member: uid=t1buser,ou=People," + ROOT);
		ldap.startListening();
		// Built after startListening because getListenPort has no port before the listener is
		// bound.
		url = "ldap://127.0.0.1:" + ldap.getListenPort();
	}

	@AfterClass
	public static void stop() {
		// true also closes open client connections, so the server stops even while the program
		// still holds one.
		ldap.shutDown(true);
	}

	@Test
	public void directoryUserLogsInWithTheRoleOfHisGroup() throws Exception {
		// Index 2 is the admin's session cookie; later calls pass it to act as admin.
		String admin = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		ok(TestServer.post("/roleService/create", "[{\"name\":\"t1breader\",\"description\":\"reads the admin settings only\","
				+ "\"authorities\":[{\"ownerType\":1,\"feature\":\"admin\",\"permission\":\"read\"}],\"authorityDirty\":true}]", admin));
		// The true flag makes the service bind to the directory before it stores the domain.
		ok(TestServer.post("/ldapDomainService/addLdapDomain", "[" + new ObjectMapper().writeValueAsString(domain(url)) + ",true]", admin));
		try {
			// The admin password is not kept in the table as the plain text that was sent.
			assertNotEquals("s3cret", TestServer.db().queryForObject(
					"select admin_password from ldap_domain where domain = ?", String.class, "t1b.example"));
			// The listing sent to the UI does not carry the admin password either.
			assertFalse(ok(TestServer.post("/ldapDomainService/getLdapDomainList", "[]", admin)).contains("s3cret"));

			// the group is looked up on the server, then its role changed to a read-only one
			ok(TestServer.post("/ldapDomainService/addGroupRole", "[\"t1b.example\",\"t1bops\",\"root\"]", admin));
			// The mapping is addressed as group@domain. It is switched from root to the read-only
			// role before the user logs in, so his rights come from t1breader.
			ok(TestServer.post("/ldapDomainService/saveGroupRole", "[\"t1bops@t1b.example\",\"t1breader\"]", admin));
			String groups = ok(TestServer.post("/ldapDomainService/loadAllExternalGroupsByDomain", "[\"t1b.example\"]", admin));
			assertTrue(groups, groups.contains("\"type\":\"EXTERNAL_GROUP\"") && groups.contains("\"name\":\"t1breader\""));

			String[] login = TestServer.post("/authenticationService/authenticatePrincipal", "[\"t1buser\",\"Us3r#pass\"]", null);
			assertEquals(login[1], "200", login[0]);
			List<String> granted = new ArrayList<>();
			// findValue returns the first field named authorities anywhere in the login body. Each
			// array element is one granted authority string.
			for (JsonNode a : new ObjectMapper().readTree(login[1]).findValue("authorities")) {
				granted.add(a.asText());
			}
			// Exactly one authority: the single admin/read entry of t1breader, with nothing
			// carried over from root.
			assertEquals(Arrays.asList("\\Qadmin\\E#((read))"), granted);
			// the session may read the admin settings but not change them
			assertEquals("200", TestServer.post("/ldapDomainService/getLdapDomainNameList", "[]", login[2])[0]);
			assertEquals("403", TestServer.post("/ldapDomainService/deleteLdapDomain", "[\"t1b.example\"]", login[2])[0]);

			String[] wrong = TestServer.post("/authenticationService/authenticatePrincipal", "[\"t1buser\",\"wrong\"]", null);
			assertNotEquals("200", wrong[0]);
			// Index 2 of the failed login gives no session; a secured call made with it does not
			// succeed.
			assertNotEquals("200", TestServer.post("/ldapDomainService/getLdapDomainNameList", "[]", wrong[2])[0]);
		} finally {
			// Runs even when an assertion above fails, so the next test does not find the domain
			// or role already present.
			ok(TestServer.post("/ldapDomainService/deleteLdapDomain", "[\"t1b.example\"]", admin));
			// The body of findByName is passed back as the argument of delete.
			ok(TestServer.post("/roleService/delete", "[" + ok(TestServer.post("/roleService/findByName", "[\"t1breader\"]", admin)) + "]", admin));
		}
		assertEquals("[]", ok(TestServer.post("/ldapDomainService/getLdapDomainNameList", "[]", admin)));
		// Deleting the domain also removed its group mapping.
		assertEquals("[]", ok(TestServer.post("/ldapDomainService/loadAllExternalGroupsByDomain", "[\"t1b.example\"]", admin)));
	}

	/**
	 * Fails with the response body as message when the status is not 200; otherwise returns the
	 * body for parsing or further posts.
	 */
	private static String ok(String[] response) {
		assertEquals(response[1], "200", response[0]);
		return response[1];
	}

	@Test
	public void domainRulesAndServerErrors() throws Exception {
		// Logs in on the calling thread so the service calls below pass the security checks.
		TestServer.login("admin", "admin");
		LdapDomainService domains = TestServer.bean(LdapDomainService.class);
		try {
			domains.addLdapDomain(domain("http://127.0.0.1:1"), false);
			fail("accepted a URL that is not ldap:// or ldaps://");
		} catch (ZebiException expected) {
		}
		LdapDomain notDn = domain(url);
		// A bare name instead of a bind DN is refused when testing; for this schema it is reported
		// as UsernameNotFoundException.
		notDn.setAdminUsername("admin");
		try {
			domains.testLdapDomain(notDn);
			fail("a non-AD admin without a DN was bound");
		} catch (UsernameNotFoundException expected) {
		}
		LdapDomain badPassword = domain(url);
		badPassword.setAdminPassword("wrong");
		try {
			domains.testLdapDomain(badPassword);
			fail("bound with a wrong admin password");
		} catch (BadCredentialsException expected) {
		}
		try {
			// Port 1 has no server. With testing on, the failed connection ends the add with
			// AuthenticationServiceException.
			domains.addLdapDomain(domain("ldap://127.0.0.1:1"), true);
			fail("the test before the add passed with no server");
		} catch (AuthenticationServiceException expected) {
		}
		// None of the rejected adds left a stored domain.
		assertNull(domains.findByDomainName("t1b.example"));

		domains.addLdapDomain(domain(url), false);
		try {
			try {
				// The name padded with spaces is treated as the same domain, so it is trimmed
				// before the duplicate check.
				domains.addLdapDomain(domain(" t1b.example "), false);
				fail("added the domain twice");
			} catch (ZebiException expected) {
			}
			try {
				// addGroupRole looks the group up on the directory; a name the server lacks fails
				// there.
				domains.addGroupRole("t1b.example", "t1bnosuch", "root");
				fail("mapped a group the server does not have");
			} catch (InternalAuthenticationServiceException expected) {
			}
			try {
				// The group here exists, so the failure comes only from the missing role.
				TestServer.bean(UserAccountService.class).addGroupRole("t1bops@t1b.example", "nosuchrole");
				fail("mapped a group to a missing role");
			} catch (ZebiException expected) {
			}
			// No mapping from the failed calls was stored.
			assertTrue(domains.loadAllExternalGroupsByDomain("t1b.example").isEmpty());
		} finally {
			domains.deleteLdapDomain("t1b.example");
		}
	}

	/** The domain as the UI sends it: the search settings filled in from the schema's defaults. */
	private static LdapDomain domain(String serverUrl) throws Exception {
		// The schema bean supplies every default search setting, so the domain uses whatever that
		// schema prescribes.
		CustomLdapSchema schema = TestServer.bean(CustomLdapSchema.class);
		LdapDomain d = new LdapDomain();
		d.setDomain("t1b.example");
		d.setSchema(schema.getName());
		// Full DN matching the bind credentials registered in start(); tests replace it or the
		// password to force bind failures.
		d.setAdminUsername("cn=admin," + ROOT);
		d.setAdminPassword("s3cret");
		d.setLdapServerUrl(serverUrl);
		d.setRootDn(ROOT);
		d.setUserSearchFilter(schema.getDefaultUserSearchFilter());
		d.setUserSearchBase(schema.getDefaultUserSearchBase());
		d.setGroupSearchFilter(schema.getDefaultGroupSearchFilter());
		d.setGroupSearchBase(schema.getDefaultGroupSearchBase());
		d.setGroupMembershipType(schema.getDefaultGroupMembershipType());
		d.setGroupMembershipFilter(schema.getDefaultGroupMembershipFilter());
		d.setGroupMembershipAttribute(schema.getDefaultGroupMembershipAttribute());
		d.setEnabled(true);
		return d;
	}
}
