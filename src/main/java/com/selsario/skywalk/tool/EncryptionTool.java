package com.selsario.skywalk.tool;

import com.selsario.skywalk.common.command.Executable;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.security.util.PasswordEncryptor;
import com.selsario.skywalk.security.util.StringEncryptor;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Basic tool to encrypt, decrypt and hash values from the command line.
 *
 */
public class EncryptionTool implements Executable {

    /** The internal system logger. */
    @Logging
    private Logger logger;

    /**
     * Three distinct beans are chosen by qualifier. -ep and -dp both use propertyEncryptor, while
     * -es uses the separate stringEncryptor.
     */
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
     * A simple print wrapper instead of println().
     */
    public void print(Object obj) {
        System.out.print(obj);
    }

    /**
     * Show usage.
     */
    public void showUsage() {
        print("\nUsage: java " + EncryptionTool.class.getName() + " <operation>");
        print("\nFollowing operations are supported");

        print("\n");
        print("\n\t");
        print("-ep <Property to encrypt>");
        print("\n\t");
        print("-es <String to encrypt>");
        print("\n\t");
        print("-hash <String to hash>");
        print("\n");

    }

    /**
     * Encrypt property.
     *
     * @param value the value
     */
    protected void encryptProperty(final String value) {
        // The result is printed without a trailing newline.
        String encryptedString = propertyEncryptor.encrypt(value);
        print("Result:" + encryptedString);
    }

    /**
     * Decrypt property.
     *
     * @param value the value
     */
    protected void decryptProperty(final String value) {
        String decryptedString = propertyEncryptor.decrypt(value);
        print("Result:" + decryptedString);
    }

    /**
     * Encrypt string.
     *
     * @param value the value
     */
    protected void encryptString(final String value) {
        String encryptedString = stringEncryptor.encrypt(value);
        print("Result:" + encryptedString);
    }

    /**
     * Hash string.
     *
     * @param value the value
     */
    protected void hashString(final String value) {
        // The hash comes from the password encryptor, and no operation here reverses it.
        String hashedPassword = passwordEncryptor.encryptPassword(value);
        print("Result:" + hashedPassword);
    }

    /**
     * Launch.
     *
     * @param args the args
     */
    public void launch(String[] args) {
        try {
            // Every operation reads its value from args[1]. An unknown operation prints usage and
            // leads to exit code 0.
            if ("-ep".equals(args[0])) {
                encryptProperty(args[1]);
            } else if ("-dp".equals(args[0])) {
                decryptProperty(args[1]);
            } else if ("-es".equals(args[0])) {
                encryptString(args[1]);
            } else if ("-hash".equals(args[0])) {
                hashString(args[1]);
            } else {
                showUsage();
            }
        } catch (IndexOutOfBoundsException ioobe) {
            showUsage();
            // Rethrown after showing usage so that execute returns 1 instead of 0 when an argument
            // is missing.
            throw ioobe;
        }
    }

    /**
     * Execute EncryptionTool as a command line utility.
     *
     * @param args the args
     * @return status of the execute
     */
    @Override
    public int execute(String[] args, BeanFactory factory) {
        // Any exception from launch, including a missing argument or an encryptor failure, is
        // logged and gives exit code 1.
        try {
            launch(args);
        } catch (Exception e) {
            logger.error("Fail to run EncryptionTool: " + e.getMessage());
            return 1;
        }
        return 0;
    }
}
