package com.selsario.skywalk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;

import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.security.dto.Authority;
import com.selsario.skywalk.security.dto.Role;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.RoleService;
import com.selsario.skywalk.security.service.UserAccountService;

/** Job 2: management users and roles. */
public class UserRoleTest extends SecurityTestBase {

	@Test
	public void roleGrantsItsAuthoritiesToItsUsers() throws Exception {
		TestServer.login("admin", "admin");
		RoleService roles = TestServer.bean(RoleService.class);
		UserAccountService users = TestServer.bean(UserAccountService.class);
		Role role = new Role();
		role.setName("t1reader");
		role.setDescription("reads accounts");
		role.setAuthorities(Arrays.asList(new Authority(0, Authority.OWNER_TYPE_ROLE, "admin", "read", "t1")));
		role.setAuthorityDirty(true);
		roles.create(role);
		role = roles.findByName("t1reader");

		UserAccount user = new UserAccount("t1reader");
		user.setType(UserAccount.Type.USER_DB);
		user.setEnabled(true);
		user.setPassword("T1pass#word");
		user.setRoles(Arrays.asList(role));
		user.setPropertyDirty(true);
		user.setRoleDirty(true);
		users.create(user);
		assertTrue(TestServer.db().queryForObject("select password from useraccount where name = ?", String.class, "t1reader")
				.startsWith("PASSWORD:"));

		// the new user logs in and may read, but not change, accounts
		TestServer.login("t1reader", "T1pass#word");
		assertEquals("t1reader", users.findByName("t1reader").getUsername());
		try {
			users.enable2FA("admin");
			fail("a reader changed an account");
		} catch (AccessDeniedException expected) {
		}

		// a role in use cannot be deleted; once its user is gone it can
		TestServer.login("admin", "admin");
		try {
			roles.delete(role);
			fail("deleted a role in use");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("t1reader"));
		}
		users.delete(users.findByName("t1reader"));
		roles.delete(role);
		assertNull(users.findByName("t1reader"));
		assertNull(roles.findByName("t1reader"));
	}

	@Test
	public void accountRulesRefuseBadInput() throws Exception {
		TestServer.login("admin", "admin");
		UserAccountService users = TestServer.bean(UserAccountService.class);
		Role root = TestServer.bean(RoleService.class).findByName("root");
		for (String password : new String[] { "Sh0rt#", "nodigits#Upper", "N0symbolsHere" }) {
			try {
				users.create(account("t1weak", password, root));
				fail("password accepted: " + password);
			} catch (ZebiException expected) {
			}
		}
		try {
			users.create(account("t1norole", "T1pass#word", null));
			fail("account without a role accepted");
		} catch (ZebiException expected) {
		}
		users.create(account("t1dup", "T1pass#word", root));
		try {
			users.create(account("t1dup", "T1pass#word", root));
			fail("duplicate accepted");
		} catch (ZebiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
		}
		try {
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
		assertEquals("200", TestServer.post("/authenticationService/authenticatePrincipal", "[\"t1off\",\"T1pass#word\"]", null)[0]);

		UserAccount off = users.findByName("t1off");
		off.setEnabled(false);
		off.setPassword("T1pass#word");
		off.setPropertyDirty(true);
		users.save(off);
		assertNotEquals("200", TestServer.post("/authenticationService/authenticatePrincipal", "[\"t1off\",\"T1pass#word\"]", null)[0]);
	}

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
