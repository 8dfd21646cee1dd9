/*
 * Drives login, logout, kick-out, two-factor login and session timeouts mostly over HTTP, reading
 * each reply as status, body and cookie. SECURED is any call that needs a session: a 200 from it
 * means the cookie is live, anything else means it is not. Tests that change timeouts restore
 * 10080 minutes afterwards. createUser is shared with other tests in the package and leaves no
 * login on the thread.
 */
package com.selsario.skywalk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.jboss.aerogear.security.otp.Totp;
import org.junit.Test;
import org.springframework.security.core.context.SecurityContextHolder;

import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.spring.SkywalkReplicableSessionRepository;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.RoleService;
import com.selsario.skywalk.security.service.UserAccountService;

/** Log in / log out / 2FA / session, over HTTP as the web UI does it. */
public class SessionTest extends SecurityTestBase {

	/**
	 * Secured call whose status shows whether a cookie still opens a session.
	 */
	private static final String SECURED = "/authenticationService/getSessionTimeoutSettings";

	@Test
	public void sessionLastsUntilLogout() throws Exception {
		String[] login = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null);
		assertEquals(login[1], "200", login[0]);
		String cookie = login[2];
		assertNotNull(cookie);
		String[] call = TestServer.post(SECURED, "[]", cookie);
		assertEquals(call[1], "200", call[0]);

		assertEquals("200", TestServer.post("/authenticationService/logoutPrincipal", "[]", cookie)[0]);
		// After logout the same cookie no longer opens the secured call.
		assertNotEquals("200", TestServer.post(SECURED, "[]", cookie)[0]);
	}

	@Test
	public void callWithoutSessionIsForbidden() throws Exception {
		// Without a cookie the call is refused with 403, not redirected.
		assertEquals("403", TestServer.post(SECURED, "[]", null)[0]);
	}

	@Test
	public void kickoutEndsTheSessionsOfTheUser() throws Exception {
		UserAccount user = createUser("t1kick");
		String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"t1kick\",\"T1pass#word\"]", null)[2];
		assertEquals("200", TestServer.post(SECURED, "[]", cookie)[0]);

		TestServer.login("admin", "admin");
		// Called in-process by the admin; the user's HTTP session ends though no request went
		// through it.
		TestServer.bean(AuthenticationService.class).kickoutUser(user);
		assertNotEquals("200", TestServer.post(SECURED, "[]", cookie)[0]);
	}

	@Test
	public void twoFactorLoginNeedsTheCode() throws Exception {
		createUser("t1otp");
		TestServer.login("admin", "admin");
		Map<String, String> secret = TestServer.bean(UserAccountService.class).enable2FA("t1otp");
		// The secret returned to the caller is the one stored for the user.
		assertEquals(secret.get("secret"), TestServer.db().queryForObject("select secret from useraccount where name = ?", String.class, "t1otp"));

		String[] login = TestServer.post("/authenticationService/authenticatePrincipal", "[\"t1otp\",\"T1pass#word\"]", null);
		assertEquals(login[1], "200", login[0]);
		// The password step succeeds but marks the session as still needing the second factor.
		assertTrue(login[1], login[1].contains("\"isUsing2FA\":true"));
		// password alone does not open a session
		String cookie = login[2];
		// Until the code is checked the cookie does not open secured calls.
		assertNotEquals("200", TestServer.post(SECURED, "[]", cookie)[0]);
		String[] wrong = TestServer.post("/authenticationService/validate2FAVerificationCode", "[\"t1otp\",\"abc\"]", cookie);
		assertNotEquals("200", wrong[0]);

		// Totp derives the code from the secret and the current time, so it matches what the
		// server computes for the same moment.
		String code = new Totp(secret.get("secret")).now();
		String[] ok = TestServer.post("/authenticationService/validate2FAVerificationCode", "[\"t1otp\",\"" + code + "\"]", cookie);
		assertEquals(ok[1], "200", ok[0]);
		// Keeps the old cookie unless the verification reply set a new one.
		cookie = ok[2] != null ? ok[2] : cookie;
		String[] call = TestServer.post(SECURED, "[]", cookie);
		assertEquals(call[1], "200", call[0]);
	}

	@Test
	public void sessionTimeoutsAreStored() throws Exception {
		TestServer.login("admin", "admin");
		AuthenticationService auth = TestServer.bean(AuthenticationService.class);
		// Arguments are idle then absolute minutes; both are read back from the database and the
		// service.
		auth.setSessionTimeoutSettings(31, 601);
		assertEquals("601", TestServer.db().queryForObject(
				"select value from skywalk_common_info where name = ?", String.class, "session_absolute_timeout_minutes"));
		assertEquals(31, auth.getSessionTimeoutSettings().getIdleTimeoutMinutes());
		assertEquals(601, auth.getSessionTimeoutSettings().getAbsoluteTimeoutMinutes());
		// Back to 10080 minutes (seven days) so other tests keep long sessions.
		auth.setSessionTimeoutSettings(10080, 10080);
	}

	@Test
	public void sessionOutlivesTheExpiryPassWithTimeoutsOverTwentyFiveDays() throws Exception {
		TestServer.login("admin", "admin");
		AuthenticationService auth = TestServer.bean(AuthenticationService.class);
		// 40000 minutes is 2,400,000,000 ms, more than Integer.MAX_VALUE (2,147,483,647), which is
		// passed after about 24.8 days.
		auth.setSessionTimeoutSettings(40000, 40000);
		try {
			String cookie = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
			SkywalkReplicableSessionRepository sessions = TestServer.bean(SkywalkReplicableSessionRepository.class);
			// Runs the repository's pass before and after replication; the session made under the
			// long timeout still works afterwards.
			sessions.preReplicate();
			sessions.postReplicate();
			assertEquals("200", TestServer.post(SECURED, "[]", cookie)[0]);
		} finally {
			auth.setSessionTimeoutSettings(10080, 10080);
		}
	}

	@Test
	public void basicAuthenticationOpensNoSession() throws Exception {
		HttpURLConnection ok = basic("admin:admin");
		assertEquals(200, ok.getResponseCode());
		// Basic authentication gives a 200 without a Set-Cookie header, so no session is created.
		assertNull(ok.getHeaderField("Set-Cookie"));
		assertEquals(401, basic("admin:nimda").getResponseCode());
	}

	/** POSTs to the secured call with HTTP Basic credentials, as the REST and SMI-S clients do. */
	private static HttpURLConnection basic(String credentials) throws Exception {
		TestServer.context();
		// The port is a private static field of TestServer, so it is read by reflection after
		// context() has started the server.
		Field port = TestServer.class.getDeclaredField("port");
		port.setAccessible(true);
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port.get(null) + "/zebi" + SECURED).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.setRequestProperty("Selsario-UI", "true");
		c.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		// Writing the body sends the request; getResponseCode then reads the reply.
		try (OutputStream out = c.getOutputStream()) {
			out.write("[]".getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	static UserAccount createUser(String name) throws Exception {
		// Creating an account needs an admin login on this thread.
		TestServer.login("admin", "admin");
		UserAccountService users = TestServer.bean(UserAccountService.class);
		UserAccount user = new UserAccount(name);
		user.setPassword("T1pass#word");
		user.setType(UserAccount.Type.USER_DB);
		user.setEnabled(true);
		// Gives the new user the root role so the secured call succeeds for him.
		user.setRoles(Arrays.asList(TestServer.bean(RoleService.class).findByName("root")));
		user.setPropertyDirty(true);
		user.setRoleDirty(true);
		users.create(user);
		// Leaves the thread logged out, so the caller's next steps start without the admin login.
		SecurityContextHolder.clearContext();
		return user;
	}
}
