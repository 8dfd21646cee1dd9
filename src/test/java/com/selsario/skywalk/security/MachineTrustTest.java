/*
 * Tests machine pairing: one array asks another for trust and gets a shared key, or it grants
 * trust and stores the peer's key. The request and grant calls go straight to the jmxTrustService
 * bean. Logins with the issued keys then show which key is current. Separate tests check that bad
 * credentials and input create no account and that errors name the unreachable address. The last
 * test starts TestPeer, lets each instance request trust of the other over JMX, and checks that
 * each lists the other as a replication target. It then stops the peer and removes the
 * customer-info file it wrote.
 */
package com.selsario.skywalk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.context.SecurityContextHolder;

import com.selsario.skywalk.TestPeer;
import com.selsario.skywalk.TestServer;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.ha.service.JmxHelper;
import com.selsario.skywalk.jmx.service.IJmxTrustService;
import com.selsario.skywalk.replication.service.ReplicationConfigService;
import com.selsario.skywalk.security.dao.MachineAccountDao;
import com.selsario.skywalk.security.dto.MachineAccount;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.service.RoleService;
import com.selsario.skywalk.security.service.UserAccountService;
import com.selsario.skywalk.zebiInfo.service.CustomerInfoService;

/**
 * Machine pairing. The side that is asked for trust (IJmxTrustService, which the remote array
 * calls over JMX) runs here in-process; both sides together, over JMX with TLS, run against the peer
 * (TestPeer), a second instance on 127.0.0.2.
 */
public class MachineTrustTest extends SecurityTestBase {

	@Test
	public void trustRequestCreatesAMachineAccountWithANewKey() throws Exception {
		// Fetched by bean name, the entry point the remote array reaches over JMX.
		IJmxTrustService trust = TestServer.context().getBean("jmxTrustService", IJmxTrustService.class);
		// Arguments are the admin name and password, the machine account name and the peer's
		// address. The result map holds the new shared key and the target's id.
		Map<String, String> first = trust.requestMachineTruest("admin", "admin", "t1machine", "10.1.1.1");
		String key = first.get(IJmxTrustService.KEY_SHARED_KEY);
		// Each request issues a 32-character shared key.
		assertEquals(32, key.length());
		assertNotNull(first.get(IJmxTrustService.KEY_TARGET_ID));

		TestServer.login("admin", "admin");
		UserAccount account = TestServer.bean(UserAccountService.class).findByName("t1machine");
		assertEquals(UserAccount.Type.MACHINE, account.getType());
		// The machine account created for the request is given the replication role and no other
		// role first.
		assertEquals("replication", TestServer.bean(RoleService.class)
				.findByUserAccount(account).get(0).getName());
		// the remote array logs in with the key; asking again replaces it
		TestServer.login("t1machine", key);
		// A second request for the same machine id replaces the key, so only the newest one logs
		// in.
		String newKey = trust.requestMachineTruest("admin", "admin", "t1machine", "10.1.1.1").get(IJmxTrustService.KEY_SHARED_KEY);
		assertNotEquals(key, newKey);
		TestServer.login("t1machine", newKey);
		try {
			TestServer.login("t1machine", key);
			fail("the old key still logs in");
		} catch (BadCredentialsException expected) {
		}
	}

	@Test
	public void grantStoresThePeerWithItsKey() throws Exception {
		IJmxTrustService trust = TestServer.context().getBean("jmxTrustService", IJmxTrustService.class);
		// Arguments are the admin credentials, the account name, the peer's key, the peer's
		// address and its host id. The account is looked up by address afterwards.
		trust.grantMachineTrust("admin", "admin", "t1me-10_1_1_2", "T1KEY@0a", "10.1.1.2", "t1-guid-2");
		MachineAccount account = TestServer.bean(MachineAccountDao.class).findByPeer("10.1.1.2");
		assertEquals("t1-guid-2", account.getPeerHostId());
		// The DAO returns the key as given, while the column holds a different value, so it is
		// stored in another form and read back through the DAO.
		assertEquals("T1KEY@0a", account.getSharedKey());
		assertNotEquals("T1KEY@0a", TestServer.db().queryForObject(
				"select shared_key from machine_account where peer_host_name = ?", String.class, "10.1.1.2"));
	}

	@Test
	public void trustRequestsAreRefused() throws Exception {
		IJmxTrustService trust = TestServer.context().getBean("jmxTrustService", IJmxTrustService.class);
		try {
			trust.requestMachineTruest("admin", "wrong", "t1refused", "10.1.1.3");
			fail("trusted with a wrong password");
		} catch (ZebiException e) {
			// A wrong admin password is reported as permission denied, not as a login failure.
			assertEquals(ZebiErrorCode.EZEBI_PERMISSION_DENIED, e.getZebiErrorCode());
		}
		try {
			// The credentials are valid here; only the empty machine id is refused.
			trust.requestMachineTruest("admin", "admin", "", "10.1.1.3");
			fail("trusted an empty machine id");
		} catch (IllegalArgumentException expected) {
		}
		// Drops any login left on the thread, so the grant below is judged on its arguments alone.
		SecurityContextHolder.clearContext();
		try {
			trust.grantMachineTrust("admin", "wrong", "t1refused", "K", "10.1.1.3", "g");
			fail("granted with a wrong password");
		} catch (ZebiException e) {
			assertEquals(ZebiErrorCode.EZEBI_PERMISSION_DENIED, e.getZebiErrorCode());
		}
		// No refused call created the account.
		assertEquals(0, (int) TestServer.db().queryForObject(
				"select count(*) from useraccount where name = ?", Integer.class, "t1refused"));
	}

	@Test
	public void askingARemoteArrayReportsWhatFailed() throws Exception {
		TestServer.login("admin", "admin");
		// Read first because the expected error depends on it: without customer information the
		// request stops before it tries the address.
		boolean customerInfo = TestServer.bean(CustomerInfoService.class).custInfoPopulated();
		try {
			TestServer.bean(ReplicationConfigService.class).requestReplicationTrust("admin", "admin", "127.0.0.99");
			fail("trusted with no remote array");
		} catch (ZebiException e) {
			// the customer information must be given first
			assertTrue(e.getMessage(), e.getMessage().contains(customerInfo ? "127.0.0.99" : "Customer Information"));
		}
		// the open JMX service of the remote side: no array answers at this address (the peer's address, 127.0.0.2, may
		// still have a kept connection from the test below, which the JMX client drops only at its next check)
		try {
			TestServer.bean(JmxHelper.class).getTargetSystemInfo("admin", "admin", "127.0.0.99");
			fail("reached a remote array");
		} catch (ZebiException e) {
			// The message names the host at its start and says it is not reachable.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Host '127.0.0.99' ") && e.getMessage().contains(" is not reachable"));
		}
	}

	@Test
	public void twoArraysTrustEachOtherOverJmx() throws Exception {
		// Starts the second instance on TestPeer.ADDRESS; stopped in finally even when a step
		// fails.
		TestPeer.start();
		// The file written by saveCustomerInfo below; deleted at the end so other tests start
		// without customer information.
		File customerInfo = new File("/etc/zebi/cu.info");
		try {
			// Separate sessions, one per instance, since each call must be authorised on the
			// instance it reaches.
			String a = TestServer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
			String b = TestPeer.post("/authenticationService/authenticatePrincipal", "[\"admin\",\"admin\"]", null)[2];
			// both instances read the customer details from the host's /etc/zebi
			String[] r = TestServer.post("/customerInfoService/saveCustomerInfo",
					"[{\"customerName\":\"t5\",\"contactEmail\":\"t5@example.com\"}]", a);
			assertEquals(r[1], "200", r[0]);
			// Trust is requested in both directions; each side then holds a machine account for
			// the other.
			r = TestServer.post("/replicationConfigService/requestReplicationTrust", "[\"admin\",\"admin\",\"" + TestPeer.ADDRESS + "\"]", a);
			assertEquals(r[1], "200", r[0]);
			r = TestPeer.post("/replicationConfigService/requestReplicationTrust", "[\"admin\",\"admin\",\"127.0.0.1\"]", b);
			assertEquals(r[1], "200", r[0]);

			// The stored peer id is the peer's own id, not this instance's management GUID copied
			// over.
			String peerGuid = TestServer.db().queryForObject(
					"select peer_host_id from machine_account where peer_host_name = ?", String.class, TestPeer.ADDRESS);
			assertNotEquals(TestServer.bean(com.selsario.skywalk.ha.service.ClusterService.class).getManagementGuid(), peerGuid);
			r = TestPeer.post("/replicationConfigService/getTargetHostList", "[]", b);
			assertTrue(r[1], r[1].contains("127.0.0.1"));
			r = TestServer.post("/replicationConfigService/getTargetHostList", "[]", a);
			assertTrue(r[1], r[1].contains(TestPeer.ADDRESS));
			// asked again, the peer is already a target
			r = TestServer.post("/replicationConfigService/requestReplicationTrust", "[\"admin\",\"admin\",\"" + TestPeer.ADDRESS + "\"]", a);
			// A repeated request is answered with a message instead of a second pairing.
			assertTrue(r[1], r[1].contains("already configured"));
		} finally {
			// The peer is stopped before the file is deleted.
			TestPeer.stop();
			customerInfo.delete();
		}
	}
}
