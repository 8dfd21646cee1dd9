package com.selsario.skywalk.security.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String encryption of schema 1.0.0.0: AES in counter mode with a key derived (PBKDF2, SHA-256)
 * from the pass phrase and a random 8-byte salt per value, stored as Base64 of the salt followed
 * by the cipher text (as long as the text, so the values fit the columns sized for them).
 * Without a pass phrase it uses the built-in one that protects the database's own pass phrase;
 * with one (the decrypted sys_encdec_pass_phrase) it reads the values written in that schema.
 */
public class StringEncryptor_1_0_0_0 implements StringEncryptor {

	private static final String DEFAULT_PASS_PHRASE = "skywalk-property-1.0.0.0";
	private static final int SALT_SIZE = 8;
	private static final int ITERATIONS = 1000;

	private final char[] passPhrase;
	private final SecureRandom random = new SecureRandom();

	public StringEncryptor_1_0_0_0() {
		this(DEFAULT_PASS_PHRASE);
	}

	public StringEncryptor_1_0_0_0(String passPhrase) {
		this.passPhrase = passPhrase.toCharArray();
	}

	/**
	 * A null value stays null.
	 */
	@Override
	public String encrypt(String message) {
		if (message == null) {
			return null;
		}
		byte[] salt = new byte[SALT_SIZE];
		random.nextBytes(salt);
		byte[] text = cipher(salt, message.getBytes(StandardCharsets.UTF_8));
		byte[] result = Arrays.copyOf(salt, SALT_SIZE + text.length);
		System.arraycopy(text, 0, result, SALT_SIZE, text.length);
		return Base64.getEncoder().encodeToString(result);
	}

	/**
	 * A null value stays null; a value that is not of this scheme throws IllegalArgumentException.
	 */
	@Override
	public String decrypt(String encryptedMessage) {
		if (encryptedMessage == null) {
			return null;
		}
		byte[] stored = Base64.getDecoder().decode(encryptedMessage);
		if (stored.length < SALT_SIZE) {
			throw new IllegalArgumentException("Not an encrypted value.");
		}
		byte[] text = cipher(Arrays.copyOf(stored, SALT_SIZE), Arrays.copyOfRange(stored, SALT_SIZE, stored.length));
		return new String(text, StandardCharsets.UTF_8);
	}

	/**
	 * Counter mode is its own inverse. The key is new for every salt, so the counter starts at 0.
	 */
	private byte[] cipher(byte[] salt, byte[] input) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			byte[] key = factory.generateSecret(new PBEKeySpec(passPhrase, salt, ITERATIONS, 128)).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
