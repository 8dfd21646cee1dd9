/*
 * Exposes three injected encryptors through one command entry point: executeCommand maps a flag to
 * encrypting or decrypting a property, encrypting a string or hashing a password. Each helper
 * prefixes the encryptor's output with "Result:". An unknown flag yields the bare string "1",
 * which carries no prefix and so can be told apart from a handled command.
 */
package com.selsario.skywalk.security.service;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.security.util.PasswordEncryptor;
import com.selsario.skywalk.security.util.StringEncryptor;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("encryptionService")
public class EncryptionService {

    @Logging
    private Logger logger;

    @Autowired
    @Qualifier("propertyEncryptor")
    private StringEncryptor propertyEncryptor;

    @Autowired
    @Qualifier("stringEncryptor")
    private StringEncryptor stringEncryptor;

    @Autowired
    @Qualifier("passwordEncryptor")
    private PasswordEncryptor passwordEncryptor;

    /**
     * encryptProperty and decryptProperty both go through the same propertyEncryptor bean, while
     * encryptString uses the separate stringEncryptor.
     */
    public String encryptProperty(String value) {
        String encryptedString = propertyEncryptor.encrypt(value);
        return "Result:" + encryptedString;
    }

    public String decryptProperty(String value) {
        String decryptedString = propertyEncryptor.decrypt(value);
        return "Result:" + decryptedString;
    }

    public String encryptString(String value) {
        String encryptedString = stringEncryptor.encrypt(value);
        return "Result:" + encryptedString;
    }

    public String hashString(String value) {
        String hashedPassword = passwordEncryptor.encryptPassword(value);
        return "Result:" + hashedPassword;
    }

    /**
     * Command matching is exact and case-sensitive: executeCommand("-ep", v) gives "Result:"
     * followed by the encrypted v, while "-EP" or a null command falls through every branch and
     * returns "1".
     */
    public String executeCommand(String command, String value) {

        // "1" is returned for an unknown command
        String result = "1";

        // -ep Encrypt a property value
        if ("-ep".equals(command)) {
            result = encryptProperty(value);
        }

        // -dp Decrypt a property value
        else if ("-dp".equals(command)) {
            result = decryptProperty(value);
        }

        // -es Encrypt a string
        else if ("-es".equals(command) ) {
            result = encryptString(value);
        }

        // -hash Hash a password
        else if ("-hash".equals(command)) {
            result = hashString(value);
        }

        return result;
    }
}
