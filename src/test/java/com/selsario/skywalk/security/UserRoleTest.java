/*
 * Tests user account and role management, partly over the JSON endpoints through TestServer.post
 * and partly through service beans after TestServer.login. Each post returns an array whose
 * element 0 is compared with HTTP status codes and whose element 1 is the reply body. Element 2 of
 * an authenticatePrincipal reply is passed as the last argument of later posts to act as that
 * user, and null there means no session. Names start with "t1". Only the first and fourth tests
 * remove what they create. ok and account are shared helpers used by several tests.
 */
package com.selsario.skywalk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.security.dto.Role;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.RoleService;
import com.selsario.skywalk.security.service.UserAccountService;

/** Management users and roles. */
public class UserRoleTest extends SecurityTestBase {

	@Test
	public void roleGrantsItsAuthoritiesToItsUsers() throws Exception {
		// Logs in as the pre-defined admin; this session drives every setup and cleanup call of
		// the test.
		String admin = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		// The role's only authority is read on the admin feature, which is why the later
		// roleService/create by its user gets 403.
		ok(TestServer.post("/roleService/create", "[{\"name\":\"t1reader\",\"description\":\"reads accounts\","
				+ "\"authorities\":[{\"ownerType\":1,\"feature\":\"admin\",\"permission\":\"read\"}],\"authorityDirty\":true}]", admin));
		// The reply body is the role's JSON, spliced unchanged into later request arrays as the
		// role argument.
		String role = ok(TestServer.post("/roleService/findByName", "[\"t1reader\"]", admin));
		String root = ok(TestServer.post("/roleService/findByName", "[\"root\"]", admin));
		// The account starts with the root role; it is switched to the reader role further on.
		ok(TestServer.post("/userAccountService/create", "[{\"username\":\"t1reader\",\"password\":\"T1pass#word\",\"enabled\":true,"
				+ "\"type\":\"USER_DB\",\"roles\":[" + root + "],\"propertyDirty\":true,\"roleDirty\":true}]", admin));
		// The stored column holds a value with a "PASSWORD:" prefix, so the password text as sent
		// is not stored as is.
		assertTrue(TestServer.db().queryForObject("select password from useraccount where name = ?", String.class, "t1reader")
				.startsWith("PASSWORD:"));

		// the user as read is sent back unchanged, then given the reader role instead of root
		String user = ok(TestServer.post("/userAccountService/findByName", "[\"t1reader\"]", admin));
		ok(TestServer.post("/userAccountService/save", "[" + user + "]", admin));
		// The arguments are the account and a one-element role array, replacing root as the next
		// assertion shows.
		ok(TestServer.post("/roleService/updateUserAccountRoles", "[" + user + ",[" + role + "]]", admin));
		assertTrue(ok(TestServer.post("/roleService/findByUserAccount", "[" + user + "]", admin)).contains("\"name\":\"t1reader\""));

		// the user logs in and may read, but not change, accounts
		String reader = TestServer.post("/authenticationService/authenticatePrincipal", "[\"t1reader\",\"T1pass#word\"]", null)[2];
		assertTrue(ok(TestServer.post("/userAccountService/findByName", "[\"t1reader\"]", reader)).contains("\"username\":\"t1reader\""));
		// The reader role grants read only, so creating a role is refused with 403 rather than
		// some other error.
		assertEquals("403", TestServer.post("/roleService/create", "[{\"name\":\"t1other\"}]", reader)[0]);

		// a role in use cannot be deleted; once its user is gone it can
		String[] inUse = TestServer.post("/roleService/delete", "[" + role + "]", admin);
		// Deleting the role while an account holds it must fail, and the reply body names that
		// account.
		assertNotEquals("200", inUse[0]);
		assertTrue(inUse[1], inUse[1].contains("t1reader"));
		ok(TestServer.post("/userAccountService/delete", "[" + user + "]", admin));
		ok(TestServer.post("/roleService/delete", "[" + role + "]", admin));
		// Once the role is gone, findByName answers 200 with an empty body instead of an error.
		assertEquals("", ok(TestServer.post("/roleService/findByName", "[\"t1reader\"]", admin)));
	}

	/**
	 * Passes the reply body as the assertion message, so a failing call shows the server's error
	 * text; returns the body for chaining.
	 */
	private static String ok(String[] response) {
		assertEquals(response[1], "200", response[0]);
		return response[1];
	}

	@Test
	public void accountRulesRefuseBadInput() throws Exception {
		// Direct bean calls below run as this logged-in admin.
		TestServer.login("admin", "admin");
		UserAccountService users = TestServer.bean(UserAccountService.class);
		Role root = TestServer.bean(RoleService.class).findByName("root");
		// The three passwords each break one rule: too short, no digit, no symbol. Each must raise
		// ZebiException.
		for (String password : new String[] { "Sh0rt#", "nodigits#Upper", "N0symbolsHere" }) {
			try {
				users.create(account("t1weak", password, root));
				fail("password accepted: " + password);
			} catch (ZebiException expected) {
			}
		}
		try {
			// A null role list, which account yields for a null role, must be refused.
			users.create(account("t1norole", "T1pass#word", null));
			fail("account without a role accepted");
		} catch (ZebiException expected) {
		}
		users.create(account("t1dup", "T1pass#word", root));
		try {
			// The second create with the same name must fail with a message containing "already
			// exists".
			users.create(account("t1dup", "T1pass#word", root));
			fail("duplicate accepted");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
		}
		try {
			// The pre-defined admin account may not be deleted.
			users.delete(users.findByName("admin"));
			fail("deleted the pre-defined admin");
		} catch (ZebiException expected) {
		}
	}

	@Test
	public void disabledUserCannotLogIn() throws Exception {
		TestServer.login("admin", "admin");
		UserAccountService users = TestServer.bean(UserAccountService.class);
		users.create(account("t1off", "T1pass#word", TestServer.bean(RoleService.class).findByName("root")));
		// The new enabled account can log in before it is disabled.
		assertEquals("200", TestServer.post("/authenticationService/authenticatePrincipal", "[\"t1off\",\"T1pass#word\"]", null)[0]);

		UserAccount off = users.findByName("t1off");
		off.setEnabled(false);
		// Save gets the password and propertyDirty along with the cleared enabled flag.
		off.setPassword("T1pass#word");
		off.setPropertyDirty(true);
		users.save(off);
		// After save the same credentials no longer log in.
		assertNotEquals("200", TestServer.post("/authenticationService/authenticatePrincipal", "[\"t1off\",\"T1pass#word\"]", null)[0]);
	}

	@Test
	public void onlyRootAdminEnables2FAForLdapRootUser() throws Exception {
		String admin = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
		ok(TestServer.post("/roleService/create", "[{\"name\":\"t1ldapreader\",\"description\":\"reads accounts\","
				+ "\"authorities\":[{\"ownerType\":1,\"feature\":\"admin\",\"permission\":\"read\"}],\"authorityDirty\":true}]", admin));
		String role = ok(TestServer.post("/roleService/findByName", "[\"t1ldapreader\"]", admin));
		ok(TestServer.post("/userAccountService/create", "[{\"username\":\"t1ldapreader\",\"password\":\"T1pass#word\",\"enabled\":true,"
				+ "\"type\":\"USER_DB\",\"roles\":[" + role + "],\"propertyDirty\":true,\"roleDirty\":true}]", admin));
		// The LDAP root user exists only as this table row, so the finally block deletes it
		// directly.
		TestServer.db().update("insert into ldap_root_users (username) values (?)", "t1ldaproot");
		try {
			// a user without the root role may not turn on 2FA for (and get the secret of) an LDAP root user
			String reader = TestServer.post("/authenticationService/authenticatePrincipal", "[\"t1ldapreader\",\"T1pass#word\"]", null)[2];
			// A user with only read on admin must not enable 2FA for the LDAP root user.
			assertNotEquals("200", TestServer.post("/ldapRootUserService/enable2FA", "[\"t1ldaproot\"]", reader)[0]);
			// The refused call leaves the isusing2fa column false.
			assertEquals(Boolean.FALSE, TestServer.db().queryForObject("select isusing2fa from ldap_root_users where username = ?",
					Boolean.class, "t1ldaproot"));
			// the root admin may
			assertTrue(ok(TestServer.post("/ldapRootUserService/enable2FA", "[\"t1ldaproot\"]", admin)).contains("secret"));
			assertEquals(Boolean.TRUE, TestServer.db().queryForObject("select isusing2fa from ldap_root_users where username = ?",
					Boolean.class, "t1ldaproot"));
		} finally {
			// Cleanup runs even when an assertion fails, so a rerun can create the same names
			// again.
			TestServer.db().update("delete from ldap_root_users where username = ?", "t1ldaproot");
			String user = ok(TestServer.post("/userAccountService/findByName", "[\"t1ldapreader\"]", admin));
			ok(TestServer.post("/userAccountService/delete", "[" + user + "]", admin));
			ok(TestServer.post("/roleService/delete", "[" + role + "]", admin));
		}
	}

	/**
	 * Builds an enabled USER_DB account holding at most one role. A null role gives a null role
	 * list, not an empty one. Both dirty flags are set, as the JSON creates above do.
	 */
	private static UserAccount account(String name, String password, Role role) {
		UserAccount user = new UserAccount(name);
		user.setType(UserAccount.Type.USER_DB);
		user.setEnabled(true);
		user.setPassword(password);
		user.setRoles(role == null ? null : Arrays.asList(role));
		user.setPropertyDirty(true);
		user.setRoleDirty(true);
		return user;
	}
}
