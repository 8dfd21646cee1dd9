package com.selsario.skywalk.tool;

import com.selsario.skywalk.common.command.Executable;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.ssl.SslConstant;
import com.selsario.skywalk.ssl.SslFunction;
import com.selsario.skywalk.ssl.dto.CertPrincipal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tool helps creating selsario trust and key stores.
 *
 */
public class CertTool implements Executable {

    /** The internal system logger. */
    @Logging
    private Logger logger;

    /** The ssl function. */
    private final SslFunction sslFunc = new SslFunction();

    /** Bouncy castle provider for security. */
    static {
        // Runs once when the class loads, before any instance uses sslFunc. Adding a provider that
        // is already installed leaves the provider list unchanged.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * A simple print wrapper instead of println().
     *
     * @param obj
     *            the obj
     */
    public void print(Object obj) {
        System.out.print(obj);
    }

    /**
     * Show usage.
     */
    public void showUsage() {
        print("\nUsage: java " + CertTool.class.getName() + " <operation>");
        print("\nFollowing operations are supported");

        print("\n");
        print("\n\t");
        print("-KS <SubjectDN>");
        print("\n\t");
        print("Generates a temporary keystore with a self signed certificate using the SubjectDN");
        print("\n");

        print("\n\t");
        print("-TS");
        print("\n\t");
        print("Generates a truststore from cacerts file");
        print("\n");
    }

    /**
     * Creates the selsario key store with self signed cert.
     *
     * @param subjectDN
     *            the subject dn
     */
    public void createSelsarioKeyStoreWithSelfSignedCert(String subjectDN) {
        // Errors are logged and printed but not rethrown, so launch still returns true for -KS.
        try {
            // A null SAN list is passed, so the self-signed certificate has only the given
            // subject.
            KeyStore ks = sslFunc.createTempSelsarioKeyStore(subjectDN, null);
            sslFunc.writeSelsarioKeyStore(ks);
            print("\nCreated Keystore with key cert subject: " + subjectDN + "\n");
        } catch (Exception e) {
            logger.error("Unable to create selsario keystore with self signed certifcate.", e);
            print("\n" + e.getMessage() + "\n");
        }
    }

    /**
     * Builds the selsario trust store from ca certs.
     */
    public void buildSelsarioTrustStoreFromCaCerts() {
        try {
            KeyStore ks = sslFunc.buildSelsarioTrustStore();
            sslFunc.writeSelsarioTrustStore(ks);
            print("\nCreated trust store from cacerts with trusted certs: " + ks.size() + "\n");
        } catch (Exception e) {
            logger.error("Unable to build selsario trust store from ca certifcates.", e);
            print("\n" + e.getMessage() + "\n");
        }
    }

    /**
     * Gets the certificate principal from current selsario ssl certificate.
     *
     * @return the certificate principal
     */
    private CertPrincipal getCertPrincipal() {
        // If the principal cannot be loaded, this empty CertPrincipal is returned with every field
        // unset.
        CertPrincipal cp = new CertPrincipal();
        Map<String, String> map = null;
        try {
            map = sslFunc.loadSelsarioPrincipal();
        } catch (IOException e) {
            logger.error("Cannot read selsario principal from certificate.", e);
            return cp;
        }
        // Keys are the short RDN names. An attribute missing from the certificate leaves its field
        // null.
        cp.setCommonName(map.get("CN"));
        cp.setOrgUnit(map.get("OU"));
        cp.setOrganisation(map.get("O"));
        cp.setLocation(map.get("L"));
        cp.setState(map.get("ST"));
        cp.setCountry(map.get("C"));
        try {
            // If the SANs cannot be read, the SAN list stays unset but the subject fields are
            // kept.
            List<String> sanList = sslFunc.loadSubjectAlternativeNames();
            cp.setSanList(sanList);
        } catch (CertificateParsingException | IOException e) {
            logger.error("Cannot read subject alternative names from certificate.", e);
        }
        return cp;
    }

    /**
     * Creates the selsario key store by loading the current ssl certificate principal.
     *
     */
    private void reBuildSelsarioKeyStoreUsingExistingCertificatePrincipal() {
        // Rebuilds from the current subject and SANs so the new certificate keeps the same
        // identity. IOException is logged here and rethrown unchecked; all exceptions go to the caller's catch.
        CertPrincipal cp = getCertPrincipal();
        String subject = cp.toString();
        try {
            KeyStore ks = sslFunc.createTempSelsarioKeyStore(subject, cp.getSanList());
            sslFunc.writeSelsarioKeyStore(ks);
        } catch (IOException e) {
            logger.error("Unable to create selsario keystore with self signed certifcate.", e);
            print("\n" + e.getMessage() + "\n");
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Checks whether both SelsarioCA and SelsarioIntermediateCA are present in the trustore.
     *
     * @return true, if selsario trust store has both CA
     */
    private boolean hasBothSelsarioCAInTrustStore() {
        // Any failure to read the trust store counts as "not both present", and the caller then
        // rebuilds it.
        boolean bothCAPresent = false;
        try {
            // check for the selsario CA root certificates and then proceed.
            KeyStore store = null;
            store = sslFunc.readSelsarioTrustStore();
            // Both the "_0" and "_1" aliases must exist. Either one alone is not enough.
            if (store.containsAlias(SslConstant.SSL_CA_ALIAS.value + "_0") && store.containsAlias(SslConstant.SSL_CA_ALIAS.value + "_1")) {
                bothCAPresent = true;
            }
        } catch (Exception e) {
            logger.error("Unable to read selsario trust store. Cannot list trusted ca certificates. ", e);
        }
        return bothCAPresent;
    }

    /**
     * Add SelsarioIntermediateCA to trust store.
     * Regenerate keystore if existing certificate is not SHA256 signed.
     */
    public boolean addIntermediateCAToTrustStoreAndRecreateKeyStore() {
        // Becomes true if either the trust store or the key store step acts.
        boolean regenerated = false;

        // Adding Selsario Intermediate Certificate Authority to trustStore.
        try {
            // The trust store step runs first. A failure here is logged and does not stop the key
            // store check below.
            if (!hasBothSelsarioCAInTrustStore()) {
                logger.info("Adding Intermediate CA to trust store.");
                // Errors from building or writing go to the catch below, so regenerated stays
                // false when they fail.
                KeyStore ks = sslFunc.buildSelsarioTrustStore();
                sslFunc.writeSelsarioTrustStore(ks);
                regenerated = true;
                logger.info("Adding Intermediate CA to trust store is successful.");
            }
        } catch (Exception e) {
            logger.error("Failed to add Intermediate CA to trust store. " + e.getMessage());
        }

        try {
            Certificate[] chain = sslFunc.readSelsarioCertificates();
            if (chain == null || chain.length == 0) {
                logger.error("Unable to regenerate keystore. Invalid certificate chain, no CertInfo.");
                // Caught by the catch below. The result then depends only on the trust store step.
                throw new ZebiException("Invalid certificate chain, no CertInfo.");
            }

            // Only the first certificate in the chain is checked.
            X509Certificate cert = (X509Certificate) chain[0];
            String warning = sslFunc.getSha256WarningMessage(cert);
            // Only the Selsario-signed warning leads to a rebuild. A third-party signed certificate
            // is left unchanged and its warning is only logged.
            if (warning != null && warning.equals(SslConstant.WARNING_SELSARIO_SIGNED_CRT_WITHOUT_SHA256.value)) {
                logger.info("Regenerating Key store as the certificate is not SHA256 signed.");
                reBuildSelsarioKeyStoreUsingExistingCertificatePrincipal();
                regenerated = true;
                logger.info("Regenerating Key store is successful.");
            } else if (warning != null && warning.equals(SslConstant.WARNING_THRIDPARTY_SIGNED_CRT_WITHOUT_SHA256.value)) {
                logger.info(SslConstant.WARNING_THRIDPARTY_SIGNED_CRT_WITHOUT_SHA256.value);
            }
        } catch (Exception e) {
            logger.error("Failed to regenerate keystore." + e.getMessage());
        }

        if (!regenerated) {
            logger.info("Trust store or Key store is not re-generated.");
        }

        return regenerated;
    }

    /**
     * Launch.
     *
     * @param args
     *            the args
     */
    @Transactional
    public boolean launch(String[] args) {
        // Only -SHA256 can change this. -KS, -TS and the usage path always return true.
        boolean status = true;
        try {
            if ("-KS".equals(args[0])) {
                String subjectDN = args[1];
                createSelsarioKeyStoreWithSelfSignedCert(subjectDN);
            } else if ("-TS".equals(args[0])) {
                buildSelsarioTrustStoreFromCaCerts();
            } else if ("-SHA256".equals(args[0])) {
                status = addIntermediateCAToTrustStoreAndRecreateKeyStore();
            } else {
                showUsage();
            }
        } catch (IndexOutOfBoundsException ioobe) {
            showUsage();
        }
        return status;
    }

    /**
     * Execute CertTool as a command line utility.
     *
     * @param args
     *            the args
     * @return status of the execute
     */
    @Override
    public int execute(String[] args, BeanFactory factory) {
        try {
            // Exit code 0 when launch returns true. For -SHA256, 1 means nothing was regenerated;
            // 1 is also returned for any uncaught exception.
            return (launch(args)) ? 0 : 1;
        } catch (Exception e) {
            logger.error("Fail to run CertTool: " + e.getMessage());
            return 1;
        }
    }
}
