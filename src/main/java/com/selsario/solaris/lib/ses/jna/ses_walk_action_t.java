/*
 * Maps walk actions to native int codes 0, 1 and 2. fromCode scans the constants linearly and
 * returns null for any other code.
 */
package com.selsario.solaris.lib.ses.jna;

public enum ses_walk_action_t {

	SES_WALK_ACTION_CONTINUE(0),
	SES_WALK_ACTION_PRUNE(1),
	SES_WALK_ACTION_TERMINATE(2);

	public int	code;

	private ses_walk_action_t(int code) {
		this.code = code;
	}

	public static ses_walk_action_t fromCode(int code) {
		for (ses_walk_action_t type : ses_walk_action_t.class.getEnumConstants()) {
			if (code == type.code) {
				return type;
			}
		}

		return null;
	}
}
