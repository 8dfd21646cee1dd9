// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.wbem.client;

/**
 * The password a client authenticates with, kept as a private credential of a Subject.
 */
public class PasswordCredential {

	private final char[] mPassword;

	public PasswordCredential(String password) {
		mPassword = password.toCharArray();
	}

	public char[] getUserPassword() {
		return mPassword.clone();
	}
}
