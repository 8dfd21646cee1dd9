/*
 * Lets an administrator manage the server's TLS material over Flex remoting: the certificate
 * chain, the private key, the certificate request and the CA trust stores. File and keystore work
 * is delegated to SslFunction. After most successful writes, the changed resource is passed to
 * ccrService.syncSystemResource so the cluster peer receives it. Download methods write data into
 * the temp upload directory and register a token in DownloadInfoDao, returning a URL that names
 * that token. TLSv1 support lives in the sslEnabledProtocols attribute of server.xml. A static
 * flag caches that setting; it is read once after start-up, shapes the protocols offered by
 * getHttpClientInstance, and is compared with the peer's flag to keep both nodes in line.
 */
package com.selsario.skywalk.ssl.service;

import com.selsario.skywalk.common.commandExecutor.CommandExecutor;
import com.selsario.skywalk.common.dao.DownloadInfoDao;
import com.selsario.skywalk.common.dto.DownloadInfo;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.service.ServiceManager;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.common.util.FileUtil;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.ha.service.CCRService.SYSTEM_RESOURCE;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.network.proxyconfig.dto.ProxyConfig;
import com.selsario.skywalk.network.proxyconfig.service.ProxyConfigService;
import com.selsario.skywalk.service.openldap.service.OpenLdapConfigService;
import com.selsario.skywalk.ssl.CertificateUtil;
import com.selsario.skywalk.ssl.KeyStoreUtil;
import com.selsario.skywalk.ssl.SslConstant;
import com.selsario.skywalk.ssl.SslFunction;
import com.selsario.skywalk.ssl.dto.CertPrincipal;
import com.selsario.skywalk.ssl.dto.SslCertificate;
import com.selsario.skywalk.ssl.dto.SslDownloadableFileData;
import com.selsario.skywalk.ssl.dto.SslInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 *Service class that that provides functionality to generate SSL related files, retrieve certificate
 *details and relative trust store configuration
 */

@Service(value = "sslService")
@RemotingDestination
public class SslService extends BaseService implements ISslService {

    @Logging
    private Logger logger;

    /**
     * Optional bean that runs the "misc.pl" commands: replicating the keystore and restarting the
     * web server.
     */
    @Autowired(required = false)
    private CommandExecutor commandExecutor;
    /**
     * Optional bean that hands back a peer node's ISslService through getPeerService. The TLS and
     * restart methods use it to repeat an operation on the other node.
     */
    @Autowired(required = false)
    private ServiceManager serviceManager;
    
    /**
     * Replicates a named system resource to the peer. It is called only after the local write
     * succeeded, because every failing path throws before reaching the sync calls.
     */
    @Autowired(required=false)
    public CCRService ccrService;

    @Autowired(required=false)
    public ClusterService clusterService;

    /**
     * Stores the mapping from download token to file path that the returned filedownload URLs
     * depend on.
     */
    @Autowired
    private DownloadInfoDao downloadInfoDao;

    /**
     * Optional bean holding the LDAP copy of trusted CA certificates. Trusting a CA from a file
     * adds it there, and deleting CAs removes it there.
     */
    @Autowired(required=false)
    private OpenLdapConfigService openldapservice;
    
    /**
     * Optional bean, dereferenced only when getHttpClientInstance is called with useProxy set to
     * true.
     */
    @Autowired(required=false)
    private ProxyConfigService proxyConfigService;

    /**
     * Built in the constructor rather than injected, so each service instance owns its own helper
     * for key, certificate and trust store files.
     */
    private final SslFunction sslFunc;
    /**
     * Static, so it is shared by every instance in the JVM. Only readTls1StateFromServerXml
     * assigns it, and only ever to true; updateTls1StateInServerXml leaves it unchanged.
     */
    private static boolean tls1State = false; 
    /**
     * server.xml path, parsed at start-up and rewritten when the TLSv1 setting changes. The
     * fileName parameters of the upload methods shadow this field.
     */
    private final String fileName = "/zebi/opt/tomcat/conf/server.xml";

    /**
     * The default applies only if the property is not injected. Uploaded files are read from this
     * directory and download files are written to it.
     */
    @Value("${webapi.file.upload.temp.location}")
    private String fileUploadTempLocation = "/tmp/file-uploads-temp";

    /**
     * Fixed file names inside the temp directory. The chain, CSR and public-key downloads also use
     * the name itself as the download token, so repeated calls overwrite one file and reuse one
     * token.
     */
    private static final String CERTIFICATE_CHAIN_FILE = "CERTIFICATE_CHAIN_FILE.crt";
    private static final String PRIVATE_KEY_FILE = "PRIVATE_KEY_FILE.key";
    private static final String CERTIFICATE_REQUEST_FILE = "CERTIFICATE_REQUEST_FILE.csr";
    private static final String PUBLIC_KEY_FILE = "PUBLIC_KEY_FILE.key";
    
    /**
     * SslFunction is created before any injection happens, so it cannot depend on the injected
     * fields.
     */
    public SslService() {
        sslFunc = new SslFunction();
    }  
    
    
    /**
     * Builds an HTTP client for outbound calls. Timeouts are given in seconds and multiplied to
     * milliseconds, so 30 becomes 30000. A proxy is applied only when the caller asks for it and
     * the proxy configuration says it is enabled. The offered TLS versions follow the cached TLSv1
     * flag.
     */
    public CloseableHttpClient getHttpClientInstance(int soTimeoutSeconds, int connectTimeoutSeconds, boolean verifyHostName, boolean useProxy){
        RequestConfig.Builder rcBuilder = null;
        rcBuilder= RequestConfig.custom()
                .setSocketTimeout(soTimeoutSeconds*1000)
                .setConnectTimeout(connectTimeoutSeconds*1000);


        if(useProxy){
            if(proxyConfigService.isProxyEnabled()){
                ProxyConfig proConf = proxyConfigService.getProxyConfig();
                // new Integer parses the stored port string; a non-numeric port raises
                // NumberFormatException out of this method.
                rcBuilder.setProxy(new HttpHost(proConf.getProxyHost(), new Integer(proConf.getProxyPort())));
            }
        } 

        String[] enabledProtocols = null;
        if(getTls1State()){
            enabledProtocols = new String[] {"TLSv1", "TLSv1.2"};
        }else{
            enabledProtocols = new String[] { "TLSv1.2" };
        }    

        // Uses the JVM's default key and trust material, not this service's trust store.
        SSLContext sslContext = SSLContexts.createDefault();
        HostnameVerifier hostVerify = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
        // When hostname checking is off, any certificate that passes chain validation is accepted
        // for any host name.
        if(!verifyHostName){
            hostVerify = new NoopHostnameVerifier(); //dont verify the hostname of the certificate with the ip address or dns
        }

        // A null cipher-suite array leaves the JVM's default suites in force; only the protocol
        // list is restricted.
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                sslContext,
                enabledProtocols,
                null,
                hostVerify);

        return HttpClients.custom().setSSLSocketFactory(sslsf).setDefaultRequestConfig(rcBuilder.build()).build();
    }
    /**
     * Reads the entire stream into memory using the platform default charset. The stream is not
     * closed here, so the caller must close it.
     */
    public static String getResponseFromStream(InputStream is) throws Exception {
        return IOUtils.toString(is, Charset.defaultCharset());
    }


    /**
     * Summarises the installed chain. chain[0] is taken as the server's own certificate and the
     * last entry as the root. With an empty or null chain, it returns a blank SslInfo with no
     * status and no trust-store count.
     */
    @RemotingInclude
    @Secured("method#network/ssl#read")
    public SslInfo getSslInfo() {

        SslInfo si = new SslInfo();

        X509Certificate endCert = null;
        try {
            Certificate[] chain = sslFunc.readSelsarioCertificates();
            if (chain == null || chain.length == 0) {
                logger.error("Invalid certificate chain, no CertInfo.");
                return si;
            }

            endCert = (X509Certificate) chain[0];
            X509Certificate rootCert = (X509Certificate) chain[chain.length - 1];

            // RFC1779 gives comma-separated attributes such as "CN=host, O=Org", from which
            // parseCN pulls out the CN value.
            si.setSubjectDN(endCert.getSubjectX500Principal().getName("RFC1779"));
            si.setIssuerDN(endCert.getIssuerX500Principal().getName("RFC1779"));
            si.setRootDN(rootCert.getSubjectX500Principal().getName("RFC1779"));

            si.setSubjectCN(CertificateUtil.parseCN(si.getSubjectDN()));
            si.setIssuerCN(CertificateUtil.parseCN(si.getIssuerDN()));
            si.setRootCN(CertificateUtil.parseCN(si.getRootDN()));

            Date start = endCert.getNotBefore();
            Date end = endCert.getNotAfter();
            StringBuilder sb = new StringBuilder();
            // checkDateValid writes the human-readable text into sb and returns only the boolean
            // result.
            boolean valid = checkDateValid(start, end, sb);
            si.setValidTimeStr(sb.toString());
            si.setValidTime(valid);
        } catch (Exception e) {
            logger.error("Cannot read CertInfo.", e);
        }

        // Status and trust count are still filled in when reading the chain threw; endCert may
        // then be null when passed to checkSslStatus.
        si.setSslStatus(checkSslStatus(endCert));
        si.setnTrustCerts(getTrustedCertsNumber());

        return si;
    }

    /**
     * Returns true only when now lies inside [start, end], and appends a matching message to
     * result. The number of days is truncated, so 36 hours left gives "1 day(s) remaining" and
     * under 24 hours gives 0.
     */
    private boolean checkDateValid(Date start, Date end, StringBuilder result) {
        boolean ret = false;
        Date now = new Date();
        if (now.before(start)) {
            result.append("Valid from ").append(start.toString());
        } else if (now.after(end)) {
            result.append("Expired on ").append(end.toString());
        } else {
            long days = TimeUnit.DAYS.convert(end.getTime() - now.getTime(), TimeUnit.MILLISECONDS);
            result.append(days).append(" day(s) remaining");
            ret = true;
        }
        return ret;
    }

    /**
     * Concatenates one message per problem found, in this order: signature-algorithm warning,
     * chain, key pair, CSR. STATUS_OK is used only when nothing was appended. For example, a bad
     * chain plus a bad CSR yields both error texts joined together.
     */
    private String checkSslStatus(X509Certificate cert) {
        StringBuilder sb = new StringBuilder();


        try {
            String sha256Warning = null;
            if ((sha256Warning = sslFunc.getSha256WarningMessage(cert)) != null) {
                sb.append(sha256Warning).append(" ");
            }
        } catch (Exception e) {
            // A failure to read the signing algorithm is logged at debug level and does not count
            // as a problem in the status.
            logger.debug("Unable to read the certificate signing algorithm." + e); 
        }


        try {
            boolean isValidChain = sslFunc.isCertificateChainValidFromFiles();
            if (!isValidChain) {
                sb.append(SslConstant.ERR_INVALID_CERT_CHAIN_FILE.value);
            }
        } catch (IOException e) {
            logger.warn("Validating cert chain: ", e);
            sb.append(SslConstant.ERR_INVALID_CERT_CHAIN_FILE.value);
        }

        try {
            boolean isValidKeypair = sslFunc.isKeyPairValidFromFiles();
            if (!isValidKeypair) {
                sb.append(SslConstant.ERR_INVALID_KEY_PAIR_FILE.value);
            }
        } catch (IOException e) {
            logger.warn("Validating key pair: ", e);
            sb.append(SslConstant.ERR_INVALID_KEY_PAIR_FILE.value);
        }

        try {
            boolean isValidCsr = sslFunc.isCsrFileValid();
            if (!isValidCsr) {
                sb.append(SslConstant.ERR_INVALID_CSR_FILE.value);
            }
        } catch (IOException e) {
            logger.warn("Validating csr file: " + "CSR file is not generated with the current cert chain in " + "the key store");
            sb.append(SslConstant.ERR_INVALID_CSR_FILE.value);
        }

        if (sb.length() == 0) {
            sb.append(SslConstant.STATUS_OK.value);
        }
        return sb.toString();
    }

    /**
     * Returns 0 both for an empty trust store and when the store cannot be read; the log is the
     * only way to tell the two apart.
     */
    private int getTrustedCertsNumber() {
        int n = 0;
        try {
            n = sslFunc.readSelsarioTrustStore().size();
            logger.info("Trusted certs#: {}", n);
        } catch (Exception e) {
            logger.error("Unable to read selsario trust store.", e);
        }
        return n;
    }

    /**
     * Creates a keystore holding a new key for the subject text from cp.toString() and the SAN
     * list, then writes it. On HA it replicates the keystore with a script instead of through
     * ccrService. Only IOException is wrapped here; the replication exception passes through
     * unchanged.
     */
    @RemotingInclude
    @Secured("method#network/ssl#update")
    public String generateTempKeystore(CertPrincipal cp) {

        String message = SslConstant.SUCCESS.value;
        String subject = cp.toString();
        try {
            KeyStore ks = sslFunc.createTempSelsarioKeyStore(subject, cp.getSanList());
            sslFunc.writeSelsarioKeyStore(ks);
            if(haSupported()){
                //Replicates keystore to peer
                commandExecutor.executeCBCommandString("replicateSslKeystore", "misc.pl");
                // Reads the status of the most recent command, so it must come directly after
                // executeCBCommandString.
                int exitStatus = commandExecutor.getExitStatus();
                if(exitStatus != 0){
                    throw new ZebiException("Unable to replicate ssl keystore to the host '"+clusterService.getPeerHostName() + "'.");
                }      
            }
            logger.trace("Created temporary keystore with certificate subject: {}", subject);
        } catch (IOException e) {
            String msg = SslConstant.ERR_CREATE_KEYSTORE.value + " Error creating a temp keystore from subject " + subject + ": " + e.getMessage();
            throw new ZebiException(msg);
        }
        return message;
    }

    /**
     * Generates a PKCS#10 request from the principal and SAN list and writes it out. The CSR is
     * synced only after both steps succeed.
     */
    @RemotingInclude
    @Secured("method#network/ssl#update")
    public String generateCertificateRequest(CertPrincipal cp) {

        String message = SslConstant.SUCCESS.value;
        String subject = cp.toString();
        try {
            PKCS10CertificationRequest csr;
            csr = sslFunc.generateSelsarioCertificationRequest(subject, cp.getSanList());
            sslFunc.writeSelsarioCertificationRequest(csr);
            logger.trace("Created CSR with certificate subject: {}", subject);
        } catch (IOException e) {
            String msg = SslConstant.ERR_CREATE_CSR.value + " Error creating a csr from subject " + subject + ": " + e.getMessage();
            throw new ZebiException(msg);
        }
        ccrService.syncSystemResource(SYSTEM_RESOURCE.SSL_CSR);
        
        return message;
    }

    /**
     * Rebuilds the principal from the current certificate's subject. Attributes missing from the
     * parsed map come back as null. A read failure returns an empty principal, and a SAN failure
     * leaves the SAN list unset while keeping the other fields.
     */
    @RemotingInclude
    @Secured("method#network/ssl#read")
    public CertPrincipal getCertPrincipal() {

        CertPrincipal cp = new CertPrincipal();
        Map<String, String> map = null;
        try {
            map = sslFunc.loadSelsarioPrincipal();
        } catch (IOException e) {
            logger.error("Cannot read selsario principal from certificate.", e);
            return cp;
        }
        cp.setCommonName(map.get("CN"));
        cp.setOrgUnit(map.get("OU"));
        cp.setOrganisation(map.get("O"));
        cp.setLocation(map.get("L"));
        cp.setState(map.get("ST"));
        cp.setCountry(map.get("C"));


        try {
            List<String> sanList = sslFunc.loadSubjectAlternativeNames();
            cp.setSanList(sanList);
        } catch (CertificateParsingException | IOException e) {
            logger.error("Cannot read subject alternative names from certificate.", e);
        }
        return cp;
    }

    /**
     * Combines the uploaded key file and certificate file into the keystore. The key, certificate
     * and keystore are then synced in that order, and only if the build and write succeeded.
     */
    @RemotingInclude
    @Secured("method#network/ssl#update")
    public String buildKeystoreFromFiles() {
        String message = SslConstant.SUCCESS.value;
        try {
            KeyStore store = sslFunc.createSelsarioKeyStoreFromFiles();
            sslFunc.writeSelsarioKeyStore(store);
        } catch (Exception e) {
            String msg = SslConstant.ERR_BUILD_KS_FILES.value + " Unable to build key store from files: " + e.getMessage();
            throw new ZebiException(msg);
        }
        ccrService.syncSystemResource(SYSTEM_RESOURCE.SSL_KEY);
        ccrService.syncSystemResource(SYSTEM_RESOURCE.SSL_CERT);
        ccrService.syncSystemResource(SYSTEM_RESOURCE.SSL_KEYSTORE);
        
        return message;
    }

    /**
     * Rebuilds the trust store from CA certificate sources chosen by SslFunction, writes it, and
     * syncs the trust store only.
     */
    @RemotingInclude
    @Secured("method#network/ssl#update")
    public String buildTruststoreFromCaCerts() {
        String message = SslConstant.SUCCESS.value;
        try {
            KeyStore store = sslFunc.buildSelsarioTrustStore();
            sslFunc.writeSelsarioTrustStore(store);
        } catch (Exception e) {
            String msg = SslConstant.ERR_BUILD_TS_CACERTS.value + " Failed building trust store from CA certs: " + e.getMessage();
            throw new ZebiException(msg);
        }
        ccrService.syncSystemResource(SYSTEM_RESOURCE.SSL_TRUSTSTORE);
        
        return message;
    }

    /**
     * Replaces the trust store with an empty one. It writes through the single-argument
     * writeSelsarioTrustStore only, whereas deleteCaCertificates also writes the store selected by
     * the true flag.
     */
    @RemotingInclude
    @Secured("method#network/ssl#update")
    public String clearTruststore() {
        String message = SslConstant.SUCCESS.value;
        try {
            KeyStore store = KeyStoreUtil.createEmptyKeyStore();
            sslFunc.writeSelsarioTrustStore(store);
            logger.info("Created an empty trust store.");
        } catch (Exception e) {
            String msg = SslConstant.ERR_CLEAR_TS.value + " Failed clearing trust store: " + e.getMessage();
            throw new ZebiException(msg);
        }
        ccrService.syncSystemResource(SYSTEM_RESOURCE.SSL_TRUSTSTORE);
        return message;
    }

    /**
     * Installs a certificate chain sent as raw bytes; any failure becomes an unchecked exception
     * that carries the cause's message.
     */
    @RemotingInclude
    @Secured("method#network/ssl#update")
    public String uploadCertificate(byte[] bytes) {
        String message = SslConstant.SUCCESS.value;
        try {
            sslFunc.uploadSelsarioCertificates(bytes);
            logger.trace("Uploaded certificate chain");
        } catch (Exception e) {
            String msg = "Failed upload certificate. " + e.getMessage();
            throw new ZebiException(msg);
        }
        ccrService.syncSystemResource(SYSTEM_RESOURCE.SSL_CERT);
        
        return message;
    }
    /**
     * Reads an uploaded file from the temp directory by name and installs it as the chain. The
     * name is validated before it is joined to the directory. The finally block deletes the temp
     * file whether the install succeeded or failed.
     */
    @RemotingInclude
    @Secured("method#network/ssl#update")
    public String uploadCertificateFromFile(String fileName) {
        String message = SslConstant.SUCCESS.value;
        File f = null;
        try {
            FileUtil.validateFileName(fileName);
            f = new File(fileUploadTempLocation+"/" + fileName);
            if(!f.exists()){
                // This exception is caught by the catch below and rewrapped, so the caller sees
                // "Failed upload certificate. File name is invalid.".
                throw new ZebiException("File name is invalid.");
            }
            // Loads the whole file into memory before parsing.
            byte[] bytes = FileUtil.getBytesFromSmallFile(f);
            sslFunc.uploadSelsarioCertificates(bytes);
            logger.trace("Uploaded certificate chain");
        } catch (Exception e) {
            logger.error("Upload certificate failed.", e);
            String msg = "Failed upload certificate. " + e.getMessage();
            throw new ZebiException(msg);
        } finally {
            if(f !=null){
                f.delete();
            }
        }
        ccrService.syncSystemResource(SYSTEM_RESOURCE.SSL_CERT);
        
        return message;
    }
    
    

    /**
     * Installs a private key from raw bytes, passing null as SslFunction's second argument, then
     * syncs the key.
     */
    @RemotingInclude
    @Secured("method#network/ssl#update")
    public String uploadPrivateKey(byte[] bytes) {
        String message = SslConstant.SUCCESS.value;
        try {
            sslFunc.uploadSelsarioPrivateKey(bytes, null);
            logger.trace("Uploaded private key");
        } catch (Exception e) {
            String msg = "Failed upload private key. " + e.getMessage();
            throw new ZebiException(msg);
        }
        ccrService.syncSystemResource(SYSTEM_RESOURCE.SSL_KEY);
        
        return message;
    }


    /**
     * Same flow as uploadCertificateFromFile, but for the private key. The uploaded key file is
     * removed in finally even on failure.
     */
    @RemotingInclude
    @Secured("method#network/ssl#update")
    public String uploadPrivateKeyFromFile(String fileName) {
        String message = SslConstant.SUCCESS.value;
        File f = null;
        try {
            FileUtil.validateFileName(fileName);
            f = new File(fileUploadTempLocation+"/" + fileName);
            if(!f.exists()){
                throw new ZebiException("File name is invalid.");
            }
            byte[] bytes = FileUtil.getBytesFromSmallFile(f);
            sslFunc.uploadSelsarioPrivateKey(bytes, null);
            logger.trace("Uploaded private key");
        } catch (Exception e) {
            logger.error("Upload private key failed.", e);
            String msg = "Failed upload private key. " + e.getMessage();
            throw new ZebiException(msg);
        } finally {
            if(f !=null){
                f.delete();
            }
        }
        ccrService.syncSystemResource(SYSTEM_RESOURCE.SSL_KEY);
        
        return message;
    }

    /**
     * Adds a CA certificate from bytes. Only the main trust store is synced here, whereas the
     * file-based variant also syncs the external store and the LDAP databases.
     */
    @RemotingInclude
    @Secured("method#network/ssl#update")
    public String trustCaCertificate(byte[] bytes) {
        String message = SslConstant.SUCCESS.value;
        try {
            sslFunc.trustCaCertificate(bytes);
            logger.trace("Uploaded a CA cert to trust store.");
        } catch (Exception e) {
            String msg = "Failed to upload ca certificate to trust store. " + e.getMessage();
            throw new ZebiException(msg);
        }
        ccrService.syncSystemResource(SYSTEM_RESOURCE.SSL_TRUSTSTORE);
        
        return message;
    }

    /**
     * Adds a CA certificate to the trust store and then registers the same file with the LDAP
     * service. Both steps use the temp file, so both must finish before finally deletes it. All
     * five resources are synced only after both steps succeed.
     */
    @RemotingInclude
    @Secured("method#network/ssl#update")
    public String trustCaCertificateFromFile(String fileName) {
        String message = SslConstant.SUCCESS.value;
        File f = null;
        try {
            FileUtil.validateFileName(fileName);
            f = new File(fileUploadTempLocation+"/" + fileName);
            String filePath = fileUploadTempLocation+"/" + fileName;
            if(!f.exists()){
                throw new ZebiException("File name is invalid.");
            }
            byte[] bytes = FileUtil.getBytesFromSmallFile(f);
            sslFunc.trustCaCertificate(bytes);
            // The bytes are parsed a second time to obtain an X509Certificate, because
            // KeyStoreUtil.generateAlias needs one to name the LDAP entry. generateCertificate
            // reads only the first certificate in the data.
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(bytes);
            X509Certificate cert = (X509Certificate)certFactory.generateCertificate(in);
            String alias = KeyStoreUtil.generateAlias(cert, null);
            openldapservice.addCertificate(alias, filePath);
            logger.trace("Uploaded a CA cert to trust store.");
        } catch (Exception e) {
            logger.error("Trust CA Certs failed.", e);
            String msg = "Failed to upload ca certificate to trust store. " + e.getMessage();
            throw new ZebiException(msg);
        }  finally {
            if(f !=null){
                f.delete();
            }
        }
        ccrService.syncSystemResource(SYSTEM_RESOURCE.SSL_TRUSTSTORE);
        ccrService.syncSystemResource(SYSTEM_RESOURCE.SSL_EXTTRUSTSTORE);
        ccrService.syncSystemResource(SYSTEM_RESOURCE.OPENLDAP_CERTDB);
        ccrService.syncSystemResource(SYSTEM_RESOURCE.OPENLDAP_KEYDB);
        ccrService.syncSystemResource(SYSTEM_RESOURCE.OPENLDAP_SECMODDB);
        
        
        return message;
    }

    /**
     * Collects the three download payloads. Each loader returns null on its own failure, so any
     * field may be null independently of the others.
     */
    @RemotingInclude
    @Secured("method#network/ssl#read")
    public SslDownloadableFileData getSslDownloadableFileData() {
        SslDownloadableFileData sslDFD = new SslDownloadableFileData();
        sslDFD.setCrtFileData(loadCertificateChain());
        sslDFD.setKeyFileData(loadPrivateKey());
        sslDFD.setCsrFileData(loadCertificateRequest());

        return sslDFD;
    }

    @RemotingInclude
    @Secured("method#network/ssl#read")
    public byte[] loadCertificateChain() {

        // Stays null when reading fails; the error is only logged.
        byte[] result = null;

        try {
            result = sslFunc.getCertificateFileData();
        } catch (Exception e) {
            logger.error("Failed to load cert file." , e);
        }

        return result;
    }

    /**
     * Writes the chain to a fixed temp file and returns a URL whose token is the file name. It
     * returns null on any failure. Because the token never changes, only the first call inserts a
     * row, and later calls just overwrite the file.
     */
    @RemotingInclude
    @Secured("method#network/ssl#read")
    public String processCertificateChainDownload() {
        try{
            byte[] result = sslFunc.getCertificateFileData();
            File f = new File(fileUploadTempLocation+"/"+CERTIFICATE_CHAIN_FILE);
            FileUtil.storeBytesIntoFile(result, f);
            createDownloadToken(CERTIFICATE_CHAIN_FILE, f.getAbsolutePath());
            return "/zebi/apps/filedownload?token="+CERTIFICATE_CHAIN_FILE;
        } catch (Exception e) {
            logger.error("Failed to load cert file." , e);
        }
        return null;
    }

    @RemotingInclude
    @Secured("method#network/ssl#read")
    public byte[] loadPrivateKey() {

        byte[] result = null;

        try {
            result = sslFunc.getPrivateKeyFileData();
        } catch (Exception e) {
            logger.error("Failed to load private key file." , e);
        }

        return result;
    }

    /**
     * Unlike the other downloads, the token carries a random UUID prefix, for example
     * "<uuid>-PRIVATE_KEY_FILE.key". Each call therefore adds a new token row, but every row
     * points at the same fixed file path.
     */
    @RemotingInclude
    @Secured("method#network/ssl#read")
    public String processPrivateKeyDownload() {
        try {
            byte[] result = sslFunc.getPrivateKeyFileData();
            File f = new File(fileUploadTempLocation+"/"+PRIVATE_KEY_FILE);
            FileUtil.storeBytesIntoFile(result, f);
            String token = UUID.randomUUID().toString() + "-" + PRIVATE_KEY_FILE;
            createDownloadToken(token, f.getAbsolutePath());
            return "/zebi/apps/filedownload?token="+token;
        } catch (Exception e) {
            logger.error("Failed to load cert file." , e);
        }
        return null;
    }

    /**
     * Returns null both when no request has been generated (empty data) and on error. A null
     * result from SslFunction also ends in the catch through result.length.
     */
    @RemotingInclude
    @Secured("method#network/ssl#read")
    public byte[] loadCertificateRequest() {

        byte[] result = null;
        try {
            result = sslFunc.getCertificateRequestFileData();

            result = (result.length == 0 ? null : result);

        } catch (Exception e) {
            logger.warn("Failed to load certificate request file: {}", e.getMessage());
        }
        return result;
    }

    /**
     * Returns "" when there is no request. Otherwise it returns the fixed-token URL; on an
     * exception the error is logged and the same URL is still returned.
     */
    @RemotingInclude
    @Secured("method#network/ssl#read")
    public String processCertificateRequestDownload(){
        try {
            byte[] result = sslFunc.getCertificateRequestFileData();

            if(result.length == 0){
                return "";
            }
            File f = new File(fileUploadTempLocation+"/"+CERTIFICATE_REQUEST_FILE);
            FileUtil.storeBytesIntoFile(result, f);
            createDownloadToken(CERTIFICATE_REQUEST_FILE, f.getAbsolutePath());



        } catch (Exception e) {
            logger.error("Failed to load cert file." , e);
        }

        return "/zebi/apps/filedownload?token="+CERTIFICATE_REQUEST_FILE;
    }

    /**
     * Runs once after initialisation to set the static flag. It looks at Connector elements with
     * port 443, splits sslEnabledProtocols on commas, trims each part and compares exactly.
     * "TLSv1, TLSv1.2" sets the flag, but "TLSv1.1,TLSv1.2" does not. A parse failure leaves the
     * flag as it was.
     */
    @PostInitialize
    public void readTls1StateFromServerXml() {
        File serverXmlFile = new File(fileName);
        DocumentBuilder dBuilder = null;
        Document doc = null;
        try {
            dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = dBuilder.parse(serverXmlFile);
        } catch (Exception e) {
            logger.error(" Unable to parse server.xml file ");    
        }
        if(doc != null) {
            NodeList nList = doc.getElementsByTagName("Connector");
            String[] protocols = null;
            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                if(nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    if (eElement.getAttribute("port").equals("443")) {
                        // A missing attribute reads as "", which splits into a single empty string
                        // and so never matches.
                        protocols = eElement.getAttribute("sslEnabledProtocols").split(",");
                        logger.debug(" SSL protocols enabled in server.xml file {}", eElement.getAttribute("sslEnabledProtocols"));
                        for (String protocol : protocols) {
                            if(protocol.trim().equals("TLSv1")) {
                                tls1State = true;
                                // Leaves only the protocol loop; any later port-443 connectors are
                                // still examined, though the flag can only stay true.
                                break;
                            }     
                        }
                    }
                }
            }   
        }
    }
    
    /**
     * Rewrites sslEnabledProtocols on the 443 and 5989 connectors, but only where TLSv1's presence
     * differs from the request. It sets exactly "TLSv1,TLSv1.2" or "TLSv1.2", so other listed
     * versions are dropped; "TLSv1,TLSv1.1,TLSv1.2" with false becomes "TLSv1.2". The static flag
     * is not updated.
     */
    @Override
    @Secured("method#network/ssl#update")
    public  void updateTls1StateInServerXml(boolean tlsV1State) throws Exception {
        File serverXmlFile = new File(fileName);
        DocumentBuilder dBuilder = null;
        Document doc = null;
        try {
            dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = dBuilder.parse(serverXmlFile);
        } catch (Exception e) {
            logger.error(" Unable to parse server.xml file ");
            throw e;
        }
        if(doc != null) {
            NodeList nList = doc.getElementsByTagName("Connector");
            String[] protocolsArray = null;
            String protocolsString = "";
            boolean v1Exists = false;
            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                if(nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    if ((eElement.getAttribute("port").equals("443"))|| (eElement.getAttribute("port").equals("5989"))) {
                        v1Exists = false;
                        protocolsString = eElement.getAttribute("sslEnabledProtocols");
                        logger.debug(" SSL protocols enabled in server.xml file {}", protocolsString);
                        protocolsArray = protocolsString.split(",");
                        for (String protocol : protocolsArray) {
                            if(protocol.trim().equals("TLSv1")) {
                                v1Exists = true;
                                break;
                            }     
                        }
                        //Update the server.xml when TLS1 version modified
                        if ((!v1Exists && tlsV1State)|| (v1Exists && !tlsV1State)) {
                            TransformerFactory transformerFactory = TransformerFactory.newInstance();
                            NamedNodeMap attr = nNode.getAttributes();
                            Node nodeAttr = attr.getNamedItem("sslEnabledProtocols");
                            if (!v1Exists && tlsV1State) {
                                nodeAttr.setTextContent("TLSv1,TLSv1.2");
                            } else {
                                nodeAttr.setTextContent("TLSv1.2");
                            }
                            try {
                                Transformer transformer = transformerFactory.newTransformer();
                                DOMSource source = new DOMSource(doc);
                                // Writes the whole document back over the same server.xml, once
                                // for each connector that changed.
                                StreamResult result = new StreamResult(new File(fileName).getPath());
                                transformer.transform(source, result);
                            } catch (TransformerException e) {
                                if (!v1Exists && tlsV1State) {
                                        logger.error(" Unable to add SSL protocol in server.xml file. {}", e.getMessage()); 
                                } else {
                                        logger.error(" Unable to remove SSL protocol in server.xml file. {}", e.getMessage()); 
                                }
                                    
                                throw e;
                            }
                            if (!v1Exists && tlsV1State)
                                logger.debug(" Added TLSv1 version in server.xml ");    
                            else
                                logger.debug(" Removed TLSv1 version in server.xml ");    
                        }
                         
                    }
                }
            }   
        }
    }

    /**
     * Applies the change on the peer first, then locally. If the peer call fails, the local file
     * is not touched and the error names the peer host. Only server.xml changes; the cached flag
     * is read again only by readTls1StateFromServerXml.
     */
    @RemotingInclude
    @Secured("method#network/ssl#update")
    public void setTls1VersionState(boolean tlsState) {
        if(haSupported() && serviceManager!= null) {
            try {
                serviceManager.getPeerService(ISslService.class).updateTls1StateInServerXml(tlsState);
            } catch (Exception e) {
                String msg = "Host '"+clusterService.getPeerHostName()+ "' must be down. Failed to update TLSv1.0 protocol in node";
                throw new ZebiException(msg);
            }
        }
        try {
            updateTls1StateInServerXml(tlsState);
        } catch (Exception e) {
            String msg = "Failed to update TLSv1.0 protocol in local node";
            throw new ZebiException(msg);
        }
        
    }


    /**
     * Returns the local flag. On HA, if the peer's flag differs, both nodes are forced to TLSv1
     * disabled. The result becomes false only if the local rewrite succeeded. The rewrite does not
     * change the local flag, so a mismatch is seen again on the next call.
     */
    @RemotingInclude
    @Secured("method#network/ssl#read")
    public boolean getTls1VersionState() {
        boolean state = isTls1State();
        boolean localNodeState = false;
        
        //When HA configured, fetch the node state from both local and peer node
        if(haSupported() && serviceManager!= null) {
            try {
                if (serviceManager.getPeerService(ISslService.class).getTls1State() != state) {
                    //Trigger if state is different in both controllers: TLSv1 is disabled in both
                    try {
                        updateTls1StateInServerXml(false);
                        localNodeState = true;
                    } catch (Exception e) {
                            logger.error("TLSv1.0 protocol state is different in both controllers. Failed to unify version in local node");
                    }
                    try {
                            serviceManager.getPeerService(ISslService.class).updateTls1StateInServerXml(false);
                    } catch (Exception e) {
                            logger.error("TLSv1.0 protocol state is different in both controllers. Failed to unify version in peer node");
                    }
                    if(localNodeState) {
                        state = false;
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to get TLSv1.0 protocol version from peer node");
            }
        }
        
        return state;
    }
    /**
     * Called on the peer by getTls1VersionState to read that node's cached flag.
     */
    @Override
    @Secured("method#network/ssl#read")
    public boolean getTls1State() {
        return tls1State;
    }
    
    /**
     * On HA, asks the peer to restart its server first; a failure there is logged and ignored, and
     * the local restart always follows.
     */
    @RemotingInclude
    @Secured("method#network/ssl#update")
    public void restartTomcat() {
        //When HA configured, restart the tomcat from both local and peer node
        if(haSupported()) {
            try {
                restartTomcat(false);
            } catch (Exception e) {
                logger.error("Failed to restart tomcat in the peer node.", e);
            }
        }
        restartTomcat(true);
    }


    /**
     * true runs the local restart script. false calls the peer's method with true, so the peer
     * restarts itself and the call does not bounce back.
     */
    @Override
    public void restartTomcat(boolean local) {
        if(local) {
            logger.info("Restarting tomcat..");
            commandExecutor.executeCBCommandString("restartTomcat", "misc.pl");
        } else {
            serviceManager.getPeerService(ISslService.class).restartTomcat(true);
        }   
    }

    /**
     * Static access to the same flag as getTls1State, for callers that hold no instance.
     */
    public static boolean isTls1State() {
        return tls1State;
    }
    
    /**
     * Returns the public key of the first certificate in the chain file as (algorithm, lowercase
     * hex of the encoded key, raw encoded bytes). For example, the bytes 0x30 0x82 give "3082". An
     * empty chain file is rejected.
     */
    @RemotingInclude
    @Secured("auth#")
    public Triplet<String, String, byte[]> getPublicKey() {
     
        String crtFile = sslFunc.getCertFileName(SslConstant.SSL_CRT_FILE);
        List<X509Certificate> certs;

        try {
            certs = CertificateUtil.readCertificates(crtFile);
        } catch (IOException e) {
            throw new ZebiException("Unable to find public key.", e);
        }

        if (certs.size() == 0)
            throw new  ZebiException("System has invalid certificate. Cannot find public key.");

        X509Certificate cert = certs.get(0);
        PublicKey pk = cert.getPublicKey();
        
        return new Triplet<String, String, byte[]>(
            pk.getAlgorithm(), Hex.encodeHexString(pk.getEncoded()),
            pk.getEncoded());
    }

    /**
     * Same lookup as getPublicKey, but writes the encoded key to a fixed temp file and returns a
     * download URL as the third element instead of the raw bytes.
     */
    @RemotingInclude
    @Secured("auth#")
    public Triplet<String, String, String> processPublicKeyDownload() {
     
        String crtFile = sslFunc.getCertFileName(SslConstant.SSL_CRT_FILE);
        List<X509Certificate> certs;

        try {
            certs = CertificateUtil.readCertificates(crtFile);
        } catch (IOException e) {
            throw new ZebiException("Unable to find public key.", e);
        }

        if (certs.size() == 0)
            throw new  ZebiException("System has invalid certificate. Cannot find public key.");

        X509Certificate cert = certs.get(0);
        PublicKey pk = cert.getPublicKey();
        byte[] certBytes = pk.getEncoded();
        File f = new File(fileUploadTempLocation+"/"+PUBLIC_KEY_FILE);
        FileUtil.storeBytesIntoFile(certBytes, f);
        createDownloadToken(PUBLIC_KEY_FILE, f.getAbsolutePath());
        String downloadURL = "/zebi/apps/filedownload?token="+PUBLIC_KEY_FILE;
        return new Triplet<String, String, String>(
            pk.getAlgorithm(), Hex.encodeHexString(pk.getEncoded()),
            downloadURL);
    }

    
    
    /**
     * Converts every trust store entry into an SslCertificate carrying its names, key, signature,
     * fingerprints, validity and raw text. It then sorts the list by expiry, earliest first.
     */
    @RemotingInclude
    @Secured("auth#")
    public List<SslCertificate> getTrustedCACertificates() {
        List<SslCertificate> certList = new ArrayList<SslCertificate>();
        // Pattern of weekday, day, month name, year, 12-hour time, AM/PM marker and time zone. The
        // comparator parses this same text back, so the sort has one-second resolution.
        final SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMM yyyy 'at' hh:mm:ss aaa z");

        KeyStore store = null;
        Enumeration<String> aliases = null;
        try {
            store = sslFunc.readSelsarioTrustStore();
            aliases = store.aliases();
        } catch (IOException | KeyStoreException e) {
            throw new ZebiException("Unable to read selsario trust store. Cannot list trusted ca certificates.", e);
        }

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            X509Certificate xc = null;
            try {
                xc = (X509Certificate) store.getCertificate(alias);
            } catch (KeyStoreException e) {
                logger.error("Unable to get certificate from selsario trust store: {}", alias, e);
                // An entry that cannot be fetched is skipped, and the rest of the list is still
                // returned.
                continue;
            }

            SslCertificate c = new SslCertificate();
            c.setAlias(alias);

            String spName = xc.getSubjectX500Principal().getName();
            Map<String, String> spMap = CertificateUtil.loadX500Principal(spName);
            CertPrincipal sp = new CertPrincipal();
            sp.setCommonName(spMap.get("CN"));
            sp.setOrganisation(spMap.get("O"));
            sp.setCountry(spMap.get("C"));
            c.setSubjectPrincipal(sp);

            String ipName = xc.getIssuerX500Principal().getName();
            Map<String, String> ipMap = CertificateUtil.loadX500Principal(ipName);
            CertPrincipal ip = new CertPrincipal();
            ip.setCommonName(ipMap.get("CN"));
            ip.setOrganisation(ipMap.get("O"));
            ip.setCountry(ipMap.get("C"));
            c.setIssuerPrincipal(ip);


            c.setVersion(xc.getVersion());
            c.setSerialNumber(xc.getSerialNumber());

            PublicKey pk = xc.getPublicKey();
            c.setPublicKeyAlgorithm(pk.getAlgorithm());
            // The size of the encoded key structure, not the key length in bits; a 2048-bit RSA
            // key typically encodes to 294 bytes.
            c.setPublicKeySizeInBytes(pk.getEncoded().length);
            c.setPublicKey(Hex.encodeHexString(pk.getEncoded()));

            c.setSignatureAlgorithm(xc.getSigAlgName());
            c.setSignatureSizeInBytes(xc.getSignature().length);
            c.setSignature(Hex.encodeHexString(xc.getSignature()));

            // fingerprints
            try {
                // Both fingerprints are lowercase hex digests of the DER encoding: SHA-1 gives 40
                // characters and MD5 gives 32.
                String sha1Fingerprint = DigestUtils.shaHex(xc.getEncoded());
                String md5Fingerprint = DigestUtils.md5Hex(xc.getEncoded());

                c.setSha1Fingerprint(sha1Fingerprint);
                c.setMd5Fingerprint(md5Fingerprint);
            } catch (CertificateEncodingException e) {
                logger.error(e.getMessage());
            }

            // validity
            c.setNotBefore(sdf.format(xc.getNotBefore()));
            c.setNotAfter(sdf.format(xc.getNotAfter()));
            Date now = new Date();
            // Only out-of-window certificates are marked here; for in-window ones the valid field
            // keeps whatever the SslCertificate default is.
            if (now.before(xc.getNotBefore()) || now.after(xc.getNotAfter())) {
                c.setValid(false);
            }

            // raw text
            c.setRawText(xc.toString());

            certList.add(c);
        }
        
        // Sorts ascending by parsed expiry. A parse failure is logged and treated as equal, so the
        // order of that pair is left to the sort.
        Collections.sort(certList, new Comparator<SslCertificate>() {
            @Override
            public int compare(SslCertificate cert1, SslCertificate cert2) {
                Date cert1ExpiryDate;
                try {
                    cert1ExpiryDate = sdf.parse(cert1.getNotAfter());
                    Date cert2ExpiryDate = sdf.parse(cert2.getNotAfter());
                    
                    return cert1ExpiryDate.compareTo(cert2ExpiryDate);
                } catch (ParseException e) {
                    logger.error(e.getMessage());
                }
                return 0;
            }
        });
        return certList;
    }

    
    /**
     * Synchronized so that two deletions on this instance cannot interleave their
     * read-modify-write of the stores. Each alias is removed from both the main and the external
     * trust store, and both stores are written back. The LDAP copies are then removed and
     * everything is synced.
     */
    @RemotingInclude
    @Secured("method#network/ssl#update")
    public synchronized void deleteCaCertificates(List<String> aliases) {
        KeyStore store;
        KeyStore extStore;

        try {
            store = sslFunc.readSelsarioTrustStore();
            extStore = sslFunc.readSelsarioTrustStore(true);
        } catch (IOException e) {
            throw new ZebiException("Unable to read selsario trust store.", e);
        }

        for (String alias : aliases) {
            try {
                store.deleteEntry(alias);
                extStore.deleteEntry(alias);
            } catch (KeyStoreException e) {
                logger.error("Unable to delete ca certificate entry from selsario trust store: {}", alias, e);
            }
        }

        try {
            sslFunc.writeSelsarioTrustStore(store);
            sslFunc.writeSelsarioTrustStore(extStore,true);
            logger.info("Deleted ca certificates: {}", aliases);
        } catch (IOException e) {
            throw new ZebiException("Failed to delete ca certificate(s) from selsario trust store.", e);
        }

        // Runs only after both stores were written, since a write failure throws first.
        openldapservice.deleteCertificate(aliases);
        ccrService.syncSystemResource(SYSTEM_RESOURCE.SSL_TRUSTSTORE);
        ccrService.syncSystemResource(SYSTEM_RESOURCE.SSL_EXTTRUSTSTORE);
        ccrService.syncSystemResource(SYSTEM_RESOURCE.OPENLDAP_CERTDB);
        ccrService.syncSystemResource(SYSTEM_RESOURCE.OPENLDAP_KEYDB);
        ccrService.syncSystemResource(SYSTEM_RESOURCE.OPENLDAP_SECMODDB);
    }

    /**
     * Asks SslFunction whether the key and certificate files form a matching pair; I/O failures
     * become an unchecked exception rather than a false result.
     */
    @RemotingInclude
    @Secured("method#network/ssl#read")
    public boolean hasValidKeyPair() {
        try {
            return sslFunc.isKeyPairValidFromFiles();
        } catch (IOException e) {
            throw new ZebiException("Unable to check if the uploaded certificate and private key matches.", e);
        }
    }
    
    /**
     * Inserts a token-to-path row only when the token has no path yet, so an existing token keeps
     * its original path. The lock is on this instance, so two calls here cannot both insert the
     * same token.
     */
    private synchronized void createDownloadToken(String token, String filePath) {
        String downloadPath = downloadInfoDao.getDownloadPathFromToken(token);
        if (StringUtil.isEmpty(downloadPath)) {
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.setDownloadToken(token);
            downloadInfo.setReportPath(filePath);
            downloadInfoDao.insert(downloadInfo);
        }
    }

    /**
     * SHA-1 of the DER-encoded server certificate (chain[0]), as uppercase hex with colons between
     * byte pairs. The result is 59 characters for the 20-byte digest.
     */
    public String getServerCertificateThumbPrint() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");

            Certificate[] chain = sslFunc.readSelsarioCertificates();
            if (chain == null || chain.length == 0) {
                logger.error("Invalid certificate chain, no CertInfo.");
                throw new ZebiException("Cannot find server certificate information");
            }

            X509Certificate endCert = (X509Certificate) chain[0];
            md.update(endCert.getEncoded());
            byte[] digest = md.digest();
            String digestHex = DatatypeConverter.printHexBinary(digest);

            // The lookbehind matches each pair that has at least two characters before it, so a
            // colon goes before every pair except the first: "AB12CD" becomes "AB:12:CD".
            return digestHex.replaceAll("(?<=..)(..)", ":$1");
        } catch (NoSuchAlgorithmException | IOException | CertificateEncodingException e){
            throw new ZebiException("Cannot find server certificate information");
        }
    }
    
    
}
