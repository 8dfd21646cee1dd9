package com.selsario.skywalk.security.util;

/**
 * One-way digest of the account passwords. The versioned implementations tell which scheme wrote
 * a stored digest.
 */
public interface PasswordEncryptor {

	String encryptPassword(String password);

	boolean checkPassword(String plainPassword, String encryptedPassword);
}
