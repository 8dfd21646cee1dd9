/*
 * Manages the server's TLS material as files under one directory: a private key file, a
 * certificate chain file, a CSR file, a JKS keystore, and an internal and an external truststore.
 * New key material comes from createTempSelsarioKeyStore, which signs a fresh certificate with the
 * intermediate CA key when the CA files hold certificates, then writes the key and chain files.
 * createSelsarioKeyStoreFromFiles rebuilds a keystore from those files, and writeSelsarioKeyStore
 * persists it. Each writer backs up its target file first and reverts it when the write throws.
 * The only state shared between calls is these files and a system property that caches the
 * certificate's domain name.
 */
package com.selsario.skywalk.ssl;

import com.selsario.skywalk.common.exception.ZebiException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.IPAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslFunction
{
    private final Logger logger = LoggerFactory.getLogger(SslFunction.class);

    /**
     * Key size handed to CertificateUtil.generateKeyPair each time createTempSelsarioKeyStore
     * makes a new pair.
     */
    private static final int KEY_LENGTH = 2048;

    /**
     * Each file path in this class is this directory with a file-name constant appended by plain
     * string concatenation, so no separator is inserted between the two parts.
     */
    public String getCertDir() {
        return SslConstant.ZEBI_SSL_DIR.value;
    }
    
    public String getCertFileName(SslConstant name) {
        return getCertDir() + name.value;
    }
    
    /**
     * The private key and chain go under the key alias, and caRoot goes under a separate
     * certificate alias. readSelsarioCertificates and readSelsarioPrivateKey look up the same key
     * alias and password, so changing either value here breaks reading back stores written
     * earlier.
     */
    public KeyStore createSelsarioKeyStore(PrivateKey pKey, X509Certificate caRoot, 
            X509Certificate[] chain) throws IOException {
        String keyAlias = SslConstant.SSL_KEY_ALIAS.value;
        String certAlias = SslConstant.SSL_CERT_ALIAS.value; // Alias of ca root
        String password = SslConstant.SSL_STORE_PASS.value;

        KeyStore store = KeyStoreUtil.createKeyStore(
                pKey, caRoot, chain, keyAlias, certAlias, password);

        return store;
    }

    /**
     * Builds a fresh key pair and certificate for subjectDN, writes the key and certificate files,
     * and returns a keystore. The store is not written here; writeSelsarioKeyStore persists it.
     */
    public KeyStore createTempSelsarioKeyStore(String subjectDN, List<String> sanList) 
            throws IOException {        

        // A null subject is rejected before any key is generated or any file is written, since the
        // X500Principal below cannot be built from null.
        if (null == subjectDN) {
            logger.error("Keystore cannot be created, invalid(null) subject.");
            throw new IOException("Keystore cannot be created, invalid(null) subject");
        }

        try {
            // Load CA cert
            X509Certificate interCaCert = null;
            X500Principal issuer = null;
            PrivateKey selsarioInterCAKey = null;
            // A failure to read either CA file propagates as IOException out of this method, so
            // the self-signed branch is taken only when both files are read but yield no
            // certificates.
            List<X509Certificate> selsarioCAList = getSelsarioCACertificates();
            if (selsarioCAList.size() == 0) {
                logger.warn("Selsario CA Certificate is not available, proceeding with self signed certificate");
            } else {
                // Element 0 is the intermediate CA, because getSelsarioCACertificates lists the
                // intermediate file before the root file. The new certificate is issued under it
                // and signed with the intermediate key.
                interCaCert = selsarioCAList.get(0);
                issuer = interCaCert.getSubjectX500Principal();
                selsarioInterCAKey = getSelsarioIntermediateCAKey();
            }
            KeyPair kp = CertificateUtil.generateKeyPair(KEY_LENGTH);
            X500Principal principal = new X500Principal(subjectDN);
            ArrayList<ASN1Encodable> sanASNList = new ArrayList<>();
            if (sanList != null) {
                for (String san: sanList) {
                    if (IPAddress.isValid(san)) {
                        sanASNList.add(new GeneralName(GeneralName.iPAddress, san));
                    } else {
                        sanASNList.add(new GeneralName(GeneralName.dNSName, san));
                    }
                }
            }
            // In the no-CA case, issuer and selsarioInterCAKey are both still null and are passed
            // through as null, which the warning above reports as a self-signed certificate.
            X509Certificate cert = CertificateUtil.generateCASignedCertificate(kp, principal,
                    sanASNList, issuer, selsarioInterCAKey);

            // writer private key
            writeSelsarioPrivateKey(kp.getPrivate());

            // The chain file holds the new leaf first, then the intermediate, then the root.
            // isKeyPairValidFromFiles takes element 0 of this file as the certificate to match
            // against the key.
            List<X509Certificate> list = new ArrayList<>();
            list.add(cert); // add server certificate at first
            list.addAll(selsarioCAList); // add CA Certificate
            // write certificates to file
            writeSelsarioCertificates(list);

            // With no CA available, the new certificate itself is stored under the CA certificate
            // alias of the keystore.
            if (interCaCert == null) {
                interCaCert = cert;
            }
            X509Certificate[] chain = new X509Certificate[list.size()];
            list.toArray(chain);

            return createSelsarioKeyStore(kp.getPrivate(), interCaCert, chain);
        } catch (GeneralSecurityException gse) {
            logger.error("Keystore cannot be created.", gse);
            throw new IOException("Keystore cannot be created", gse);
        }
    }

    public KeyStore createSelsarioKeyStoreFromFiles() throws IOException {
        // Load private key
        String keyFileName = getCertFileName(SslConstant.SSL_KEY_FILE);
        PrivateKey pKey = null;
        // An existing key file takes precedence. Without one, the key is taken from the current
        // keystore and written out, so that later calls and isKeyPairValidFromFiles find the file.
        if (new File(keyFileName).exists()) {
            pKey = CertificateUtil.readPrivateKey(keyFileName, null);
        } else {
            logger.info("Selsario private key file does not exist, creating from keystore.");
            pKey = readSelsarioPrivateKey();
            writeSelsarioPrivateKey(pKey);
        }

        // Load certificate
        String certFileName = getCertFileName(SslConstant.SSL_CRT_FILE);
        List<X509Certificate> chain = null;
        if (new File(certFileName).exists()) {
            chain = CertificateUtil.readCertificates(certFileName);
            try {
                // The certificates are reordered into a path before use. An ordering failure
                // becomes an IOException that carries only the message and not the cause.
                chain = CertificateUtil.getCertificatePath(chain);
            } catch (GeneralSecurityException e) {
                logger.error("Certificate path ordering failed.", e);
                throw new IOException("Certificate path ordering failed: " + e.getMessage());
            }

            if (null == chain || chain.size() == 0) {
                logger.error("Invalid certificate chain (=0)");
                throw new IOException("Invalid certificate chain (=0)");
            }
            // check whether public key of the first certificate matches the input private key
            X509Certificate endCert = chain.get(0);
            // The leaf's public key must equal the one derived from the private key. For example,
            // uploading a new certificate without uploading its matching key makes this check fail
            // and stops the keystore from being built.
            if (!CertificateUtil.getPublicKeyFromPrivateKey(pKey).equals(endCert.getPublicKey())) {
                logger.error("Keystore creation failed, Invalid private-public key pair.");
                throw new IOException("Keystore creation failed, Invalid private-public key pair");
            }

            // pick ca certificate
            X509Certificate rootCa = chain.get(chain.size() -1);

            // Create keystore
            X509Certificate[] certArray = new X509Certificate[chain.size()];
            chain.toArray(certArray);

            // After ordering, the last element is stored as the CA entry. For a chain of one
            // certificate, that entry is the leaf itself.
            return createSelsarioKeyStore(pKey, rootCa, certArray);        
        } else {
            logger.error("Invalid certificate file {}", certFileName);
            throw new IOException("Invalid certificate file: " + certFileName);
        }
    }

    /**
     * The backup is taken before writing and restored only when the write threw and a backup was
     * actually made. The exception still propagates, because the finally block does not catch it.
     */
    public void writeSelsarioKeyStore(KeyStore store) throws IOException {
        String keyStoreFile = getCertFileName(SslConstant.SSL_KEY_STORE);
        String password = SslConstant.SSL_STORE_PASS.value;

        boolean backedUp = FileUtil.fileBackup(keyStoreFile);
        boolean success = false;
        try {
            KeyStoreUtil.writeKeyStore(store, keyStoreFile, password);
            logger.info("Keystore {} is created successfully", keyStoreFile);
            success = true;
        } finally {
            if (!success && backedUp) {
                FileUtil.fileRevert(keyStoreFile);
            }
        }
    }

    /**
     * The keystore is read as JKS with the same shared password used by writeSelsarioKeyStore.
     * Unlike the truststore reader, no existence check is made first.
     */
    public KeyStore readSelsarioKeyStore() throws IOException {
        String keyStoreFile = getCertFileName(SslConstant.SSL_KEY_STORE);
        String password = SslConstant.SSL_STORE_PASS.value;

        return KeyStoreUtil.readJKSKeyStore(keyStoreFile, password);
    }

    public KeyStore buildSelsarioTrustStore() throws IOException {
        // The source truststore path is the Java home constant plus the store path, and it has its
        // own password. The Selsario stores all use SSL_STORE_PASS.
        String srcTrustStoreFile = SslConstant.SYS_JAVA_HOME.value + SslConstant.SSL_JAVA_STORE.value;
        String password = SslConstant.SSL_JAVA_STORE_PASS.value;

        KeyStore tStore = KeyStoreUtil.buildTrustStore(srcTrustStoreFile, password);
        int index = 0;
        // The index is incremented before addTrustedCert runs, so a failed add still consumes its
        // number. For example, if the second of three CA certificates fails, the stored aliases
        // end in _0 and _2. Failures are only logged, and the store is still returned.
        for (X509Certificate cert: getSelsarioCACertificates()) {
            try {
                KeyStoreUtil.addTrustedCert(tStore, cert, SslConstant.SSL_CA_ALIAS.value + "_" + index++);
            } catch (IOException e) {
                logger.error("Failed to add cert to trusted store : {}", cert.toString());
            }
        }

        // Certificates from the external truststore are added after the CA certificates, using the
        // addTrustedCert overload that takes no alias.
        addExternalCACertsToTrustStore(tStore);

        return tStore;
    }

    public void writeSelsarioTrustStore(KeyStore store) throws IOException {
        writeSelsarioTrustStore(store, false);
    }

    /**
     * The flag selects between the internal and the external truststore file. Both use the shared
     * store password and the same backup-and-revert rule as the keystore writer.
     */
    public void writeSelsarioTrustStore(KeyStore store, boolean external) throws IOException {
        String trustStoreFile = external ? getCertFileName(SslConstant.SSL_EXT_TRUST_STORE) : getCertFileName(SslConstant.SSL_TRUST_STORE); 
        String password = SslConstant.SSL_STORE_PASS.value;

        boolean backedUp = FileUtil.fileBackup(trustStoreFile);
        boolean success = false;
        try {
            KeyStoreUtil.writeKeyStore(store, trustStoreFile, password);
            logger.info("Truststore {} is created successfully", trustStoreFile);
            success = true;
        } finally {
            if (!success && backedUp) {
                FileUtil.fileRevert(trustStoreFile);
            }
        }
    }

    public KeyStore readSelsarioTrustStore() throws IOException {
        return readSelsarioTrustStore(false);
    }

    public KeyStore readSelsarioTrustStore(boolean external) throws IOException {
        String trustStoreFile = external ? getCertFileName(SslConstant.SSL_EXT_TRUST_STORE) : getCertFileName(SslConstant.SSL_TRUST_STORE); 
        String password = SslConstant.SSL_STORE_PASS.value;

        // A missing or zero-length file yields an empty store instead of an error, so the first
        // certificate can be added before any truststore file exists.
        if (new File(trustStoreFile).exists() && new File(trustStoreFile).length() > 0) {
            return KeyStoreUtil.readJKSKeyStore(trustStoreFile, password);
        } else {
            return KeyStoreUtil.createEmptyKeyStore();
        }
    }

    /**
     * The byte array may hold several certificates, and each one parsed goes to both truststores
     * through addSelsarioTrustedCert.
     */
    public void trustCaCertificate(byte[] bytes) throws IOException {
        List<X509Certificate> link = CertificateUtil.readCertificates(bytes);
    
        addSelsarioTrustedCert(link);
    }
    
    /*
     * API to add certificate to trusted list 
     */
    public void addSelsarioTrustedCert(List<X509Certificate> certs) throws IOException {
        boolean errorOccurred = false;
        KeyStore store = readSelsarioTrustStore();
        KeyStore extStore = readSelsarioTrustStore(true);

        // Each certificate is added to the internal store first and then to the external one. If
        // the second add throws, that certificate stays only in the internal store.
        for (X509Certificate cert: certs) {
            try {
                KeyStoreUtil.addTrustedCert(store, cert);
                KeyStoreUtil.addTrustedCert(extStore, cert);
                logger.info("Added to trust store: {}", cert.toString());
            } catch (IOException e) {
                errorOccurred = true;
                logger.error("CA cert cannot be added to trust store: {}", cert.toString());
            }
        }

        // Both stores are written before any error is reported, so the certificates that were
        // added persist even when the method then throws.
        writeSelsarioTrustStore(store);
        writeSelsarioTrustStore(extStore, true);

        if (errorOccurred) {
            throw new IOException("Some of the CA certs cannot be added to the trust store.");
        }
    }
    
    public Certificate[] readSelsarioCertificates() throws IOException {
        String alias = SslConstant.SSL_KEY_ALIAS.value;

        KeyStore store = readSelsarioKeyStore();
        Certificate[] chain = KeyStoreUtil.readKeyChain(store, alias);
        // A null or empty chain means the key alias is missing from the keystore, and it is
        // reported as an IOException rather than returned.
        if (null == chain || chain.length == 0) {
            logger.error("Invalid alias, no certificate found with alias {}", alias);
            throw new IOException("Invalid alias, no certificate found with alias: " + alias);
        }
        return chain;
    }

    public PrivateKey readSelsarioPrivateKey() throws IOException {
        String alias = SslConstant.SSL_KEY_ALIAS.value;
        String password = SslConstant.SSL_STORE_PASS.value;

        KeyStore store = readSelsarioKeyStore();
        PrivateKey pKey = KeyStoreUtil.readPrivateKey(store, alias, password);
        // A null key is turned into an IOException, so callers of this method never receive null.
        if (pKey == null) {
            logger.error("Invalid alias/password, no private key found with alias {}", alias);
            throw new IOException("Invalid alias/password, no private key found with alias: " + alias);
        }

        return pKey;
    }

    /**
     * The CSR reuses the existing key pair. It is signed with the keystore's private key and
     * carries the public key of the stored leaf certificate, with subjectDN as the new subject.
     * Unlike in createTempSelsarioKeyStore, sanList must not be null here, because isEmpty is
     * called on it directly.
     */
    public PKCS10CertificationRequest generateSelsarioCertificationRequest(String subjectDN, List<String> sanList)
            throws IOException {
        // Load subject
        X500Principal principal = new X500Principal(subjectDN);

        // Load Keystore
        Certificate[] chain = readSelsarioCertificates();
        // readSelsarioCertificates already guarantees a non-empty chain.
        X509Certificate endCert = (X509Certificate) chain[0];
        PrivateKey pKey = readSelsarioPrivateKey();

        // Set Subject Alternative Name
        Extensions extensions = null;
        // An empty list leaves extensions null, so the request carries no SAN extension.
        if (!sanList.isEmpty()) {
            GeneralName[] genNames = new GeneralName[sanList.size()];
            for (int i = 0; i < sanList.size(); i++) {
                String san = sanList.get(i);
                if (IPAddress.isValid(san)) {
                    genNames[i] = new GeneralName(GeneralName.iPAddress, san); 
                } else {
                    genNames[i] = new GeneralName(GeneralName.dNSName, san);
                }
            }
            GeneralNames names = new GeneralNames(genNames);
            // The names are DER-encoded inside an octet string and added as a non-critical
            // subjectAlternativeName extension, classified IP versus DNS by the same rule used for
            // new certificates.
            extensions = new Extensions(new Extension(Extension.subjectAlternativeName,
                        false, new DEROctetString(names)));
        }

        try {
            PKCS10CertificationRequest csr = CertificateUtil.
                generateCertificationRequest(pKey, endCert.getPublicKey(), principal, extensions);
            return csr;
        } catch (OperatorCreationException oce) {
            logger.error("Certification request cannot be generated", oce);
            throw new IOException("Certification request cannot be generated", oce);
        }
    }

    /**
     * The CSR file follows the same backup-and-revert rule as the other writers.
     */
    public void writeSelsarioCertificationRequest(PKCS10CertificationRequest csr) throws IOException {
        String csrFile = getCertFileName(SslConstant.SSL_CSR_FILE);

        boolean backedUp = FileUtil.fileBackup(csrFile);
        boolean success = false;
        try {
            CertificateUtil.writeCertificationRequest(csr, csrFile);
            success = true;
        } finally {
            if (!success && backedUp) {
                FileUtil.fileRevert(csrFile);
            }
        }
    }
    
    /**
     * A parse failure is logged with its cause but rethrown with a fixed message. No check that
     * the certificates match the stored key happens here; isKeyPairValidFromFiles performs that
     * check.
     */
    public void uploadSelsarioCertificates(byte[] bytes) throws IOException {
        List<X509Certificate> chain = new ArrayList<>();
        try {
            List<X509Certificate> link = CertificateUtil.readCertificates(bytes);
            chain.addAll(link);
        } catch (IOException e) {
            logger.error("Read certificate chain failed.", e);
            throw new IOException("Invalid certificate format/chain.");
        }
        
        writeSelsarioCertificates(chain);
    }

    public void writeSelsarioCertificates(List<X509Certificate> chain) throws IOException {
        String crtFile = getCertFileName(SslConstant.SSL_CRT_FILE);

        boolean backedUp = FileUtil.fileBackup(crtFile);
        boolean success = false;
        try {
            // The chain is written in the order given, and createSelsarioKeyStoreFromFiles later
            // reorders it into a path when it reads the file back.
            CertificateUtil.writeCertificates(chain, crtFile);
            success = true;
        } finally {
            if (!success && backedUp) {
                FileUtil.fileRevert(crtFile);
            }
        }
    }

    public void uploadSelsarioPrivateKey(byte[] bytes, String passwdToRead) throws IOException {
        // passwdToRead only decrypts the uploaded key. writeSelsarioPrivateKey stores it with a null
        // password.
        PrivateKey pkey = CertificateUtil.readPrivateKey(bytes, passwdToRead);

        // write private key
        writeSelsarioPrivateKey(pkey);
    }

    public void writeSelsarioPrivateKey(PrivateKey pKey) throws IOException {
        String keyFile = getCertFileName(SslConstant.SSL_KEY_FILE);

        boolean backedUp = FileUtil.fileBackup(keyFile);
        boolean success = false;
        try {
            // The key file is written with a null password, the same value that
            // createSelsarioKeyStoreFromFiles and isKeyPairValidFromFiles pass when reading it.
            CertificateUtil.writePrivateKey(pKey, keyFile, null);
            success = true;
        } finally {
             if (!success && backedUp) {
                 FileUtil.fileRevert(keyFile);
             }
         }
    }

    /**
     * API to get the certificate warning. If user upload the certificate
     * which is not SHA-256 then it will return warning message. If user upload
     * the SHA-256 certificate then it will return null. Warning message depend
     * on the certificate's CA, message shall be changed (from 3rd party or from
     * selsario CA).
     */
    public String getSha256WarningMessage(X509Certificate cert) {
        // Null is returned for a SHA-256 certificate, for a null certificate, and when either
        // check throws. For example, a certificate whose signature algorithm is SHA1withRSA and
        // whose issuer CN is one of the two CA names gets the CA-specific warning.
        String warningMessage = null;
        if (cert != null) {
            try {
                if (!isSha256SignedCertificate(cert)) {
                    if (isSelsarioSignedCertificate(cert)) {
                        warningMessage = SslConstant.WARNING_SELSARIO_SIGNED_CRT_WITHOUT_SHA256.value;
                    } else {
                        warningMessage = SslConstant.WARNING_THRIDPARTY_SIGNED_CRT_WITHOUT_SHA256.value;
                    }
                }
            } catch (Exception e) {
                logger.error("Unable to find the certificate warning message." + e.getMessage());
            }
        } else {
            logger.error("Invalid certificate.") ;
        }
        return warningMessage;
    }

    /**
     * API to detect whether certificate signature algorithm is SHA-256 or not.
     */
    private boolean isSha256SignedCertificate(X509Certificate cert) {
        boolean isSha256 = false;
        if (cert == null) {
            logger.error("Invalid certificate.") ;
            throw new ZebiException("Invalid certificate.");
        }
        // The match is a case-insensitive substring test. For example, "SHA256withRSA" becomes
        // "sha256withrsa" and matches, while "SHA384withECDSA" does not and so draws a warning.
        if (cert.getSigAlgName().toLowerCase().indexOf("sha256") != -1) {
            isSha256 = true;
        }
        return isSha256;
    }

    /**
     * API to detect certificate signed by selsario CA
     * its work on best effort basis.
     */
    private boolean isSelsarioSignedCertificate(X509Certificate cert) {
        boolean selsarioSigned = false;
        if (cert == null) {
            logger.error("Invalid certificate.") ;
            throw new ZebiException("Invalid certificate.");
        }
        try {
            // The issuer CN is parsed from the RFC 1779 form of the name and compared with the two
            // Selsario CA names. Any parse failure yields false.
            String commonName = CertificateUtil.parseCN(cert.getIssuerX500Principal().getName(X500Principal.RFC1779));
            // Both the root and the intermediate CA names count as locally signed, since a leaf is
            // normally issued by the intermediate.
            if (commonName.equals(SslConstant.SELSARIO_CA.value) || commonName.equals(SslConstant.SELSARIO_INTERMEDIATE_CA.value)) {
                selsarioSigned = true;
            }
        } catch (Exception e) {
            logger.debug("Failed to read common name from the certificate. "+e.getMessage());
        }
        return selsarioSigned;
    }

    /**
     * API to Read CA certificates and Intermediate CA certificate from the Selsario CA files.
     * @throws IOException
     */
    public List<X509Certificate> getSelsarioCACertificates() throws IOException {
        String caCertFile = getCertFileName(SslConstant.ZEBI_CACRT_FILE);
        String interCaCertFile = getCertFileName(SslConstant.ZEBI_INTER_CACRT_FILE);

        List<X509Certificate> caList = new ArrayList<>();
        try {
            // The intermediate CA file is read first and the root CA file appended after it.
            // createTempSelsarioKeyStore relies on this order, because it takes element 0 as the
            // issuing intermediate.
            caList = CertificateUtil.readCertificates(interCaCertFile);
        } catch (IOException e) {
            logger.error("Loading Selsario Intermediate CA certificate failed", e);
            throw new IOException("Cannot read Selsario Intermediate CA certificate. " + e.getMessage());
        }

        try {
            // A failure on the root file discards the intermediate certificates already read, so
            // callers get either both lists or an exception.
            caList.addAll(CertificateUtil.readCertificates(caCertFile));
            return caList;
        } catch (IOException e) {
            logger.error("Loading Selsario CA certificate failed", e);
            throw new IOException("Cannot read Selsario CA certificate. " + e.getMessage());
        }
    }

    /**
     * API to get Selsario CA private key
     * @throws IOException
     */
    public PrivateKey getSelsarioCAKey() throws IOException {
        String caKeyFile = getCertFileName(SslConstant.ZEBI_CAKEY_FILE);
        String password = SslConstant.SSL_STORE_PASS.value;

        PrivateKey pk = null;
        try {
            // CA key files are decrypted with the shared store password, unlike the server key
            // file, which is read with a null password.
            pk = CertificateUtil.readPrivateKey(caKeyFile, password);
            return pk;
        } catch (IOException e) {
            logger.error("Loading Selsario CA key failed", e);
            throw new IOException("Cannot read Selsario CA key. " + e.getMessage());
        }
    }

    /**
     * API to get Selsario Intermediate CA private key.
     * @throws IOException
     */
    public PrivateKey getSelsarioIntermediateCAKey() throws IOException {
        String caKeyFile = getCertFileName(SslConstant.ZEBI_INTER_CAKEY_FILE);
        String password = SslConstant.SSL_STORE_PASS.value;

        PrivateKey pk = null;
        try {
            // createTempSelsarioKeyStore uses this key to sign new certificates. A read failure
            // here makes that method fail, even though the CA certificates were found.
            pk = CertificateUtil.readPrivateKey(caKeyFile, password);
            return pk;
        } catch (IOException e) {
            logger.error("Loading Selsario Intermediate CA key failed", e);
            throw new IOException("Cannot read Selsario Intermediate CA key. " + e.getMessage());
        }
    }

    public HashMap<String, String> loadSelsarioPrincipal() throws IOException {
        Certificate[] chain = readSelsarioCertificates();
        String principal
            = ((X509Certificate) chain[0]).getSubjectX500Principal().getName();

        return CertificateUtil.loadX500Principal(principal);
    }

    public List<String> loadSubjectAlternativeNames() throws IOException, CertificateParsingException {

        List<String> sanList = new ArrayList<>();
        Certificate[] chain = readSelsarioCertificates();
        Collection<List<?>> sanEntries
            = ((X509Certificate) chain[0]).getSubjectAlternativeNames();

        if (sanEntries != null) {
            for (List<?> san : sanEntries) {
                // Each entry returned by getSubjectAlternativeNames is a two-element list of a
                // type code and a value. Only the value is kept, so the caller can no longer tell
                // DNS names from IP addresses.
                sanList.add((String) san.get(1));
            }
        }

        return sanList;
    }

    public String readDomainNameFromCert() {
        // The system property acts as a cache. Once it is set, later calls return it without
        // reading the keystore, so a newly installed certificate's CN is not seen until the
        // property changes.
        String result = System.getProperty(SslConstant.SYS_ZEBI_CERT_DOMAIN.value);
        if (null != result) {
            logger.info("Read system properties for certificate domain name {}",
                    result);
            return result;
        }

        try {
            HashMap<String, String> map = loadSelsarioPrincipal();
            if (map != null) {
                result = map.get("CN");
                // The CN found in the certificate is stored in the property so that the next call
                // returns at once.
                System.setProperty(SslConstant.SYS_ZEBI_CERT_DOMAIN.value, result);
            }
        } catch (Exception e) {
            logger.error("Failed reading CN from certificate:", e);
        }

        return result;
    }
    /**
     * Checks if keypair from key file and certificate file is valid.
     */
    public boolean isKeyPairValidFromFiles() throws IOException {
        String keyFile = getCertFileName(SslConstant.SSL_KEY_FILE);
        String crtFile = getCertFileName(SslConstant.SSL_CRT_FILE);
        // The key file is read with a null password, matching how writeSelsarioPrivateKey stores it.
        PrivateKey pKey = CertificateUtil.readPrivateKey(keyFile, null);
        List<X509Certificate> certs = CertificateUtil.readCertificates(crtFile);
        if (certs.size() == 0) {
            logger.error("Invalid certificate file.");
            return false;
        }
        X509Certificate cert = certs.get(0);
        if (!cert.getPublicKey().equals(
                CertificateUtil.getPublicKeyFromPrivateKey(pKey))) {
            logger.error("Invalid private key for the certificate.");
            return false;
        }
        return true;
    }

    public boolean isCsrFileValid() throws IOException {
        boolean result = false;
        String csrFile = getCertFileName(SslConstant.SSL_CSR_FILE);
        try {
            PrivateKey pKey = readSelsarioPrivateKey();
            // The CSR counts as valid only if its public key matches the keystore's private key. A
            // null CSR leaves the result false.
            PKCS10CertificationRequest csr = CertificateUtil.readCertificationRequest(csrFile);
            if (csr != null) {
                SubjectPublicKeyInfo subjectPKInfo = csr.getSubjectPublicKeyInfo();
                try {
                    // The SubjectPublicKeyInfo is wrapped in a bit string whose bytes form its DER
                    // encoding. That encoding is fed as an X.509 key spec to a KeyFactory looked
                    // up by the algorithm's OID string.
                    X509EncodedKeySpec xspec = new X509EncodedKeySpec(new DERBitString(subjectPKInfo).getBytes());
                    PublicKey pk = KeyFactory.getInstance(subjectPKInfo.getAlgorithm().getAlgorithm().getId()).generatePublic(xspec);
                    result = pk.equals(CertificateUtil.getPublicKeyFromPrivateKey(pKey));
                } catch (InvalidKeySpecException e) {
                    throw new InvalidKeyException("Error encoding public key");
                }

            }
            return result;
        } catch (GeneralSecurityException | IOException e) {
            logger.error("CSR validation failed.", e);
            throw new IOException(e.getMessage());
        }
    }

    public List<X509Certificate> getValidCertificateChainFromFiles() throws IOException {
        String crtFile = getCertFileName(SslConstant.SSL_CRT_FILE);
            // The chain is checked in file order without the reordering that
            // createSelsarioKeyStoreFromFiles applies, and an invalid path yields null rather than
            // an exception.
            List<X509Certificate> chain = CertificateUtil.readCertificates(crtFile);
                if (CertificateUtil.isValidCertificatePath(chain)) {
                    return chain;
                }
            return null;
    }

    public boolean isCertificateChainValidFromFiles() throws IOException {
        return getValidCertificateChainFromFiles() != null;
    }

    public byte[] getCertificateFileData() throws IOException {
        return getSelsarioSSLFileData(SslConstant.SSL_CRT_FILE);
    }

    public byte[] getPrivateKeyFileData() throws IOException {
        return getSelsarioSSLFileData(SslConstant.SSL_KEY_FILE);
    }

    public byte[] getCertificateRequestFileData() throws IOException {
        return getSelsarioSSLFileData(SslConstant.SSL_CSR_FILE);
    }

    private byte[] getSelsarioSSLFileData(SslConstant fileName) throws IOException {
        byte[] result = null;
        FileInputStream fis = null;
        FileChannel fc = null;

        String tegFile = getCertFileName(fileName);
        try {
            fis = new FileInputStream(tegFile);
            fc = fis.getChannel();
            // The buffer is sized once from the channel's size cast to int before the read, and
            // both the channel and the stream are closed in finally.
            result = new byte[(int) fc.size()];
            ByteBuffer bb = ByteBuffer.wrap(result);
            fc.read(bb);
        } finally {
            if (fc != null) fc.close();
            if (fis != null) fis.close();
        }

        return result;
    }

    /**
     * Each failure is logged and skipped, so one bad certificate does not stop the others from
     * being added.
     */
    private void addExternalCACertsToTrustStore(KeyStore tStore) {
        for (X509Certificate cert : getExternalCACertificates()) {
            try {
                KeyStoreUtil.addTrustedCert(tStore, cert);
            } catch (IOException e) {
                logger.error("Failed to add external CA certificate to trusted store : {}", cert.toString());
            }
        }
    }

    public List<X509Certificate> getExternalCACertificates() {
        List<X509Certificate> caList = new ArrayList<>();

        /* Load the Selsario external trust store
         * Load all aliases
         * Read the certifcates
         * return as list
         */
        KeyStore store = null;
        Enumeration<String> aliases = null;

        // Any failure to open the external truststore or list its aliases yields an empty list, so
        // this method never throws. A missing file also gives an empty list, since
        // readSelsarioTrustStore returns an empty store for it.
        try {
            store = readSelsarioTrustStore(true);
            aliases = store.aliases();
        } catch (IOException|KeyStoreException e) {
            logger.error("Unable to read selsario external trust store.", e);
            return caList;
        }

        while(aliases.hasMoreElements()){
            String alias = aliases.nextElement();

            X509Certificate xc = null;
            try {
                xc = (X509Certificate) store.getCertificate(alias);
            } catch (KeyStoreException e) {
                logger.error("Unable to get certificate from selsario external trust store: {}", alias, e);
                continue;
            }
            caList.add(xc);
        }

        return caList;
    }

}
