/*
 * Maps firmware upgrade states to integer codes and names; both lookups scan the constants and
 * fall back to ERROR when nothing matches.
 */
package com.selsario.skywalk.zebiupgrade;

public enum UpgradeFwState {
	NOT_NEEDED(0, "NOT_NEEDED"),
	ERROR_1(1, "ERROR_1"),
	NOT_STARTED(2, "NOT_STARTED"),
	STARTED(3, "STARTED"),
	ERROR(1000, "ERROR");

	public final int code;
	public final String state;
	UpgradeFwState(int codeIn, String stateIn) {
		code = codeIn;
		state = stateIn;
	}

	/**
	 * For example, code 3 gives STARTED, and an unlisted code such as 5 gives ERROR.
	 */
	public static UpgradeFwState fromCode(int codeInput) {
		for (UpgradeFwState upfwState : UpgradeFwState.class.getEnumConstants()) {
			if (upfwState.code == codeInput) {
				return upfwState;
			}
		}
		return ERROR;
	}

	/**
	 * The match is case-sensitive, and null input returns ERROR instead of throwing.
	 */
	public static UpgradeFwState getState(String stateInput) {
		for (UpgradeFwState upfwState : UpgradeFwState.class.getEnumConstants()) {
			if (upfwState.state.equals(stateInput)) {
				return upfwState;
			}
		}
		return ERROR;
	}

	@Override
	public String toString() {
		return this.state;
	}
}
