package com.selsario.skywalk.security;

import static org.junit.Assert.assertEquals;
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
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.security.dto.Authority;
import com.selsario.skywalk.security.dto.CustomLdapSchema;
import com.selsario.skywalk.security.dto.LdapDomain;
import com.selsario.skywalk.security.dto.Role;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.LdapDomainService;
import com.selsario.skywalk.security.service.RoleService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Job 3: directory domains for admin login and their group-to-role mappings, against an in-process LDAP
 * server holding an admin, the user t1buser and the group t1bops that holds him.
 */
public class LdapDomainTest extends SecurityTestBase {

	private static final String ROOT = "dc=t1b,dc=example";
	private static InMemoryDirectoryServer ldap;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.context();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(ROOT);
		config.addAdditionalBindCredentials("cn=admin," + ROOT, "s3cret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("t1b", 0));
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: " + ROOT, "objectClass: domain", "dc: t1b");
		ldap.add("dn: ou=People," + ROOT, "objectClass: organizationalUnit", "ou: People");
		ldap.add("dn: uid=t1buser,ou=People," + ROOT, "objectClass: inetOrgPerson", "uid: t1buser", "cn: T1b User",
				"sn: User", "userPassword: Us3r#pass");
		ldap.add("dn: cn=t1bops," + ROOT, "objectClass: groupOfNames", "cn: t1bops",
				"member: uid=t1buser,ou=People," + ROOT);
		ldap.startListening();
		url = "ldap://127.0.0.1:" + ldap.getListenPort();
	}

	@AfterClass
	public static void stop() {
		ldap.shutDown(true);
	}

	@Test
	public void directoryUserLogsInWithTheRoleOfHisGroup() throws Exception {
		TestServer.login("admin", "admin");
		LdapDomainService domains = TestServer.bean(LdapDomainService.class);
		RoleService roles = TestServer.bean(RoleService.class);
		Role role = new Role();
		role.setName("t1badmin");
		role.setDescription("runs the admin settings only");
		role.setAuthorities(Arrays.asList(new Authority(0, Authority.OWNER_TYPE_ROLE, "admin", "*", "t1b")));
		role.setAuthorityDirty(true);
		roles.create(role);
		domains.addLdapDomain(domain(url), true);
		try {
			assertNotEquals("s3cret", TestServer.db().queryForObject(
					"select admin_password from ldap_domain where domain = ?", String.class, "t1b.example"));
			assertEquals("s3cret", domains.findByDomainName("t1b.example").getAdminPassword());
			for (LdapDomain d : domains.getLdapDomainList()) {
				assertNull(d.getAdminPassword());
			}

			// the group is looked up on the server, then its role changed
			domains.addGroupRole("t1b.example", "t1bops", "root");
			domains.saveGroupRole("t1bops@t1b.example", "t1badmin");
			List<UserAccount> groups = domains.loadAllExternalGroupsByDomain("t1b.example");
			assertEquals(1, groups.size());
			assertEquals(UserAccount.Type.EXTERNAL_GROUP, groups.get(0).getType());
			assertEquals("t1badmin", groups.get(0).getRoles().get(0).getName());
			SecurityContextHolder.clearContext();

			String[] login = TestServer.post("/authenticationService/authenticatePrincipal", "[\"t1buser\",\"Us3r#pass\"]", null);
			assertEquals(login[1], "200", login[0]);
			List<String> granted = new ArrayList<>();
			for (JsonNode a : new ObjectMapper().readTree(login[1]).findValue("authorities")) {
				granted.add(a.asText());
			}
			assertEquals(Arrays.asList(role.getAuthorities().get(0).getAuthority()), granted);
			// the session may use the admin settings but not the data
			assertEquals("200", TestServer.post("/ldapDomainService/getLdapDomainNameList", "[]", login[2])[0]);
			assertEquals("403", TestServer.post("/snapshotService/getAllSnapshotProfiles", "[]", login[2])[0]);

			String[] wrong = TestServer.post("/authenticationService/authenticatePrincipal", "[\"t1buser\",\"wrong\"]", null);
			assertNotEquals("200", wrong[0]);
			assertNotEquals("200", TestServer.post("/ldapDomainService/getLdapDomainNameList", "[]", wrong[2])[0]);
		} finally {
			TestServer.login("admin", "admin");
			domains.deleteLdapDomain("t1b.example");
			roles.delete(roles.findByName("t1badmin"));
		}
		assertNull(domains.findByDomainName("t1b.example"));
		assertTrue(domains.loadAllExternalGroupsByDomain("t1b.example").isEmpty());
	}

	@Test
	public void domainRulesAndServerErrors() throws Exception {
		TestServer.login("admin", "admin");
		LdapDomainService domains = TestServer.bean(LdapDomainService.class);
		try {
			domains.addLdapDomain(domain("http://127.0.0.1:1"), false);
			fail("accepted a URL that is not ldap:// or ldaps://");
		} catch (ZebiException expected) {
		}
		LdapDomain notDn = domain(url);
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
			domains.addLdapDomain(domain("ldap://127.0.0.1:1"), true);
			fail("the test before the add passed with no server");
		} catch (AuthenticationServiceException expected) {
		}
		assertNull(domains.findByDomainName("t1b.example"));

		domains.addLdapDomain(domain(url), false);
		try {
			try {
				domains.addLdapDomain(domain(" t1b.example "), false);
				fail("added the domain twice");
			} catch (ZebiException expected) {
			}
			try {
				domains.addGroupRole("t1b.example", "t1bnosuch", "root");
				fail("mapped a group the server does not have");
			} catch (InternalAuthenticationServiceException expected) {
			}
			try {
				TestServer.bean(UserAccountService.class).addGroupRole("t1bops@t1b.example", "nosuchrole");
				fail("mapped a group to a missing role");
			} catch (ZebiException expected) {
			}
			assertTrue(domains.loadAllExternalGroupsByDomain("t1b.example").isEmpty());
		} finally {
			domains.deleteLdapDomain("t1b.example");
		}
	}

	/** The domain as the UI sends it: the search settings filled in from the schema's defaults. */
	private static LdapDomain domain(String serverUrl) throws Exception {
		CustomLdapSchema schema = TestServer.bean(CustomLdapSchema.class);
		LdapDomain d = new LdapDomain();
		d.setDomain("t1b.example");
		d.setSchema(schema.getName());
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
