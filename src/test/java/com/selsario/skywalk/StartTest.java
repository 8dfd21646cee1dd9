/*
 * Tests one start-up path against the shared TestServer instance. It checks that the admin account
 * row exists in the database, then logs in over HTTP with the right and a wrong password, and
 * calls a pool service without a session cookie. Each post result holds the status at [0] and the
 * body at [1].
 */
package com.selsario.skywalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.selsario.skywalk.upgrade.DBUpgradeManager;

/** The start: the context comes up on a fresh database, creates the schema, and logs admin/admin in. */
public class StartTest {

	@Test
	public void startsCreatesTheSchemaAndLogsInOverHttp() throws Exception {
		JdbcTemplate db = TestServer.db();
		assertEquals(1, (int) db.queryForObject("select count(*) from useraccount where name = ?", Integer.class, "admin"));

		String[] login = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null);
		// The body is the assertion message, so a failed login shows the server's answer.
		assertEquals(login[1], "200", login[0]);
		assertTrue(login[1], login[1].contains("admin"));

		String[] wrong = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"nimda\"]", null);
		assertNotEquals("200", wrong[0]);

		// No cookie is sent, so the call has no session and must be refused.
		String[] noSession = TestServer.post("/poolService/getPoolList", "[]", null);
		assertNotEquals("200", noSession[0]);
	}
}
