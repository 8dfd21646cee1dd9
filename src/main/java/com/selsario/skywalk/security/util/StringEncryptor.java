package com.selsario.skywalk.security.util;

/**
 * Two-way encryption of the secrets kept in the database and settings (shared keys, server
 * passwords, pass phrases). The versioned implementations tell which scheme wrote a value.
 */
public interface StringEncryptor {

	String encrypt(String message);

	String decrypt(String encryptedMessage);
}
