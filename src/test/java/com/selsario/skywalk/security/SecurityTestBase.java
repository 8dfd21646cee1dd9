package com.selsario.skywalk.security;

import org.junit.After;
import org.junit.BeforeClass;
import org.springframework.security.core.context.SecurityContextHolder;

import com.selsario.skywalk.TestServer;

/** What the security tests share: the program started before a test logs in, no login left over after a test. */
public abstract class SecurityTestBase {

	@BeforeClass
	public static void start() throws Exception {
		// a login made while the context starts would be lost: start it first
		TestServer.context();
	}

	@After
	public void clearLogin() {
		SecurityContextHolder.clearContext();
	}
}
