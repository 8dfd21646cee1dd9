package com.selsario.skywalk.security.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Password digest of schema 1.0.0.0 (the admin account is seeded with it): a random 16-byte salt
 * and SHA-256 applied 1000 times to salt + password, stored as Base64 of salt followed by the
 * digest, after the prefix "PASSWORD:" by which the account services and the peer tell a stored
 * digest from a plain password. It is also the PasswordEncoder the login compares stored digests
 * with.
 */
public class PasswordEncryptor_1_0_0_0 implements PasswordEncryptor, PasswordEncoder {

	private static final String PREFIX = "PASSWORD:";
	private static final int SALT_SIZE = 16;
	private static final int ITERATIONS = 1000;

	private final SecureRandom random = new SecureRandom();

	@Override
	public String encryptPassword(String password) {
		byte[] salt = new byte[SALT_SIZE];
		random.nextBytes(salt);
		byte[] digest = digest(salt, password);
		byte[] result = Arrays.copyOf(salt, SALT_SIZE + digest.length);
		System.arraycopy(digest, 0, result, SALT_SIZE, digest.length);
		return PREFIX + Base64.getEncoder().encodeToString(result);
	}

	@Override
	public boolean checkPassword(String plainPassword, String encryptedPassword) {
		if (plainPassword == null || encryptedPassword == null || !encryptedPassword.startsWith(PREFIX)) {
			return false;
		}
		byte[] stored;
		try {
			stored = Base64.getDecoder().decode(encryptedPassword.substring(PREFIX.length()));
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (stored.length <= SALT_SIZE) {
			return false;
		}
		byte[] digest = digest(Arrays.copyOf(stored, SALT_SIZE), plainPassword);
		return MessageDigest.isEqual(digest, Arrays.copyOfRange(stored, SALT_SIZE, stored.length));
	}

	@Override
	public String encode(CharSequence rawPassword) {
		return encryptPassword(rawPassword.toString());
	}

	@Override
	public boolean matches(CharSequence rawPassword, String encodedPassword) {
		return rawPassword != null && checkPassword(rawPassword.toString(), encodedPassword);
	}

	private static byte[] digest(byte[] salt, String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(salt);
			byte[] digest = md.digest(password.getBytes(StandardCharsets.UTF_8));
			for (int i = 1; i < ITERATIONS; i++) {
				digest = md.digest(digest);
			}
			return digest;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
