// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.wbem.client;

import java.security.Principal;

/**
 * The user name a client authenticates with, kept in a javax.security.auth.Subject.
 */
public class UserPrincipal implements Principal {

	private final String mName;

	public UserPrincipal(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public boolean equals(Object o) {
		return o instanceof UserPrincipal && (mName == null ? ((UserPrincipal) o).mName == null : mName.equals(((UserPrincipal) o).mName));
	}

	public int hashCode() {
		return mName == null ? 0 : mName.hashCode();
	}

	public String toString() {
		return "UserPrincipal[" + mName + "]";
	}
}
