package com.selsario.skywalk.security.util;

/**
 * String encryption from schema 2.0.0.0 on: the scheme of StringEncryptor_1_0_0_0 with one
 * built-in pass phrase instead of the per-database one, so that both controllers of a cluster,
 * which share the tables, can read each other's values.
 */
public class StringEncryptor_2_0_0_0 extends StringEncryptor_1_0_0_0 {

	private static final String PASS_PHRASE = "skywalk-string-2.0.0.0";

	public StringEncryptor_2_0_0_0() {
		super(PASS_PHRASE);
	}
}
