/*
 * Spreads S3 calls over a pool of SDK clients built from one target: a single regional AWS client,
 * or one path-style client for each configured primary and secondary endpoint. Each request takes
 * the next working client in round-robin order, preferring primaries. A network-level SDK error
 * moves that client to a sideline list, and the request is retried on the next client. While
 * sidelined clients exist, a background task, started at most once per retry interval, writes a
 * test object through each of them and restores those that succeed. When no working client
 * remains, all clients are rebuilt, up to four times in a row, before requests fail as
 * host-unreachable; the four client lists are guarded by the object's monitor.
 */
package com.selsario.skywalk.s3.util;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.fasterxml.jackson.databind.util.ByteBufferBackedInputStream;
import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.network.proxyconfig.dto.ProxyConfig;
import com.selsario.skywalk.s3.dto.S3Target;

import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3MultiClient {
    /**
     * Working primary clients in rotation order; getNextClient takes the head and re-appends it,
     * and a client moves between this list and primarySideline as its requests and tests fail or
     * succeed.
     */
    private List<S3Endpoint> primaryClients = new ArrayList<>();
    /**
     * Primary clients that hit a network error; they are skipped for requests until a background
     * write test restores them or createClients rebuilds everything.
     */
    private List<S3Endpoint> primarySideline = new ArrayList<>();
    private List<S3Endpoint> secondaryClients = new ArrayList<>();
    private List<S3Endpoint> secondarySideline = new ArrayList<>();
    private S3Target target;
    private Logger logger = LoggerFactory.getLogger(S3MultiClient.class);
    /**
     * Checked before a tested client is restored; while it is true, successful tests leave clients
     * sidelined.
     */
    private boolean shuttingDown = false;
    /**
     * Single thread, so together with the retrying flag at most one sideline test runs at a time.
     */
    private ExecutorService retryExecutor = Executors.newSingleThreadExecutor(new SelsarioThreadFactory("S3-Client"));
    /**
     * Records the last non-network error from a test read or write; volatile because tester
     * threads write it and the calling thread reads it.
     */
    private volatile Throwable testException;
    /**
     * Number of consecutive full rebuilds getNextClient allows before it throws.
     */
    private static final int maxRetries = 4;
    /**
     * Start time in epoch milliseconds of the last sideline test; starting at 0 lets the first
     * check pass at once.
     */
    private long lastTestedEndpoints = 0;
    private boolean retrying = false;
    /**
     * Full rebuilds since the last successful request; executeClientRequest resets it to 0 on
     * success.
     */
    private int retryAlls = 0;
    private int connectionTimeoutMs;
    /**
     * 0 means no client execution timeout is set on the built clients.
     */
    private int clientTimeoutMs = 0;
    private int retryIntervalMs;
    /**
     * Stays null until getNextClient finds every endpoint unreachable.
     */
    private String errorString = null;
    private boolean ignoreCertErrors;
    private ProxyConfig proxyConfig;

    public S3MultiClient(S3Target target, int connectionTimeoutMs, int retryIntervalMs, boolean ignoreCertErrors,
    		ProxyConfig proxyConfig) throws Exception {
        // Delegates with a client timeout of 0, so only the connection timeout applies.
        this(target, connectionTimeoutMs, 0, retryIntervalMs, ignoreCertErrors, proxyConfig);
    }

    public S3MultiClient(S3Target target, int connectionTimeoutMs, int clientTimeoutMs, int retryIntervalMs,
    		boolean ignoreCertErrors, ProxyConfig proxyConfig) throws Exception {

        this.target = target;
        this.connectionTimeoutMs = connectionTimeoutMs;
        this.clientTimeoutMs = clientTimeoutMs;
        this.retryIntervalMs = retryIntervalMs;
        this.ignoreCertErrors = ignoreCertErrors;
        this.proxyConfig = proxyConfig;
        // Any error building a client, such as SSL context setup failing, escapes the constructor.
        createClients(target);
    }

    /**
     * Shuts down every client in all four lists before replacing the lists, so a rebuild puts all
     * endpoints back into working lists with empty sidelines.
     */
    private synchronized void createClients(S3Target target) throws Exception {
        List<S3Endpoint> oldClients = new ArrayList<>(primaryClients);
        oldClients.addAll(primarySideline);
        oldClients.addAll(secondaryClients);
        oldClients.addAll(secondarySideline);
        for (S3Endpoint oldClient : oldClients) {
            oldClient.getClient().shutdown();
        }
        primaryClients = new ArrayList<>();
        primarySideline = new ArrayList<>();
        secondaryClients = new ArrayList<>();
        secondarySideline = new ArrayList<>();
        if (!target.isAws()) {
            // For ACTIVESCALE targets the literal string "ignored" is passed as the region instead
            // of the target's region.
            String region = target.getTargetType() == S3Target.TargetType.ACTIVESCALE ?
                "ignored" : target.getRegion();
            try {
                for (String endPoint : target.getPrimaryEndpoints()) {
                    addClient(endPoint, region, true, target);
                }
                // Secondary endpoints are optional; null means primaries only.
                if (target.getSecondaryEndpoints() != null) {
                    for (String endPoint : target.getSecondaryEndpoints()) {
                        addClient(endPoint, region, false, target);
                    }
                }
            } catch (Exception e) {
                // Clients added before the failure stay in the lists; the error is logged and
                // rethrown.
                logger.error("Error setting up S3 client: ", e);
                throw e;
            }
        } else {
            BasicAWSCredentials creds = new BasicAWSCredentials(this.target.getAccessKey(), this.target.getSecretKey());
            ClientConfiguration cc = new ClientConfiguration().withConnectionTimeout(connectionTimeoutMs);
            if (clientTimeoutMs > 0) {
                cc.setClientExecutionTimeout(clientTimeoutMs);
            }
            // On the AWS path the proxy protocol is always HTTPS; the port is parsed with
            // Integer.parseInt, so a non-numeric port throws NumberFormatException.
            if (proxyConfig != null && proxyConfig.isProxyEnabled()) {
                logger.debug("Enabling proxy for S3 target {}", target.getName());
                cc.setProtocol(Protocol.HTTPS);
                cc.setProxyHost(proxyConfig.getProxyHost());
                cc.setProxyPort(Integer.parseInt(proxyConfig.getProxyPort()));
            }
            // Chunked encoding and payload signing are both turned off for the AWS client as well.
            AmazonS3 s3Client = AmazonS3ClientBuilder.standard()
                    .withCredentials(new AWSStaticCredentialsProvider(creds))
                    .withRegion(target.getRegion())
                    .withClientConfiguration(cc)
                    .withChunkedEncodingDisabled(true)
                    .withPayloadSigningEnabled(false)
                    .build();
            // The name "AWS:" plus the region is what logs and getNonworkingEndpoints report for
            // this client.
            primaryClients.add(new S3Endpoint("AWS:" + target.getRegion(), s3Client));

        }
    }

    private synchronized void addClient(String endPoint, String region, boolean primary, S3Target target) throws
            KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Takes the unsigned flag from the target and the certificate flag from the field.
        addClient(endPoint, region, primary, target.isForceUnsigned(), ignoreCertErrors);
    }


    /**
     * Builds one client for a single endpoint URL and appends it to the primary or secondary
     * working list.
     */
    private synchronized void addClient(String endPoint, String region, boolean primary, boolean unsigned,
                                        boolean ignoreCertErrors) throws
            KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        BasicAWSCredentials creds = new BasicAWSCredentials(target.getAccessKey(), target.getSecretKey());
        ClientConfiguration cc = new ClientConfiguration().withConnectionTimeout(connectionTimeoutMs);
        // When set, the Apache HTTP client gets a socket factory whose trust strategy returns true
        // for any certificate chain and whose host name verifier allows all host names.
        if (ignoreCertErrors) {
            logger.info("Ignoring certificate errors for target {}", target.getName());
            class TrustAllStrategy implements TrustStrategy {
                @Override
                public boolean isTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                    return true;
                }
            }
            SSLContextBuilder builder = new SSLContextBuilder()
                    .loadTrustMaterial(new TrustAllStrategy());
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(),
                    SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            cc.getApacheHttpClientConfig().setSslSocketFactory(sslsf);
        }
        if (unsigned) {
            // Selects the signer registered under this name instead of the default one.
            cc.setSignerOverride("forceUnsignedPayloadSigner");
        }
        if (clientTimeoutMs > 0) {
            cc.setClientExecutionTimeout(clientTimeoutMs);
        }
        // The proxy protocol follows the endpoint URL's scheme: exactly "https" gives HTTPS, and
        // any other scheme gives HTTP.
        if (proxyConfig != null && proxyConfig.isProxyEnabled()) {
            S3EndpointURL url = new S3EndpointURL(endPoint);
            logger.debug("Enabling proxy for S3 target {} protocol {}", target.getName(),
                    url.getProtocol());
            cc.setProtocol(url.getProtocol().equals("https") ? Protocol.HTTPS : Protocol.HTTP);
            cc.setProxyHost(proxyConfig.getProxyHost());
            cc.setProxyPort(Integer.parseInt(proxyConfig.getProxyPort()));
        }
        // Path-style access puts the bucket name in the URL path rather than in the host name.
        AmazonS3 s3Client = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(creds))
                .withEndpointConfiguration(
                        new AwsClientBuilder.EndpointConfiguration(endPoint, region))
                .withPathStyleAccessEnabled(true)
                .withClientConfiguration(cc)
                .withChunkedEncodingDisabled(true)
                .withPayloadSigningEnabled(false)
                .build();
        // Order of addition is the initial rotation order.
        if (primary) {
            primaryClients.add(new S3Endpoint(endPoint, s3Client));
        } else {
            secondaryClients.add(new S3Endpoint(endPoint, s3Client));
        }
    }

    /**
     * Pairs a display name with its SDK client. It has no equals override, so list contains and
     * remove match only the same instance.
     */
    private class S3Endpoint {
        private String name;
        private AmazonS3 client;

        public S3Endpoint(String name, AmazonS3 client) {
            this.name = name;
            this.client = client;
        }

        public AmazonS3 getClient() {
            return client;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Writes a random token through the clients in order until one write succeeds; each client
     * whose write failed before that is reported. Every remaining client, including those never
     * written through, then reads the object in parallel, and each that cannot read back the token
     * is reported. Example: with A, B and C, if A's write fails and B's succeeds, B and C read; if
     * C's read fails, the result is A and C. If every write fails, all clients are reported and no
     * reads run. A recorded non-network error makes the method throw instead of returning the
     * list.
     */
    public List<String> getNonworkingEndpoints() {
        String token;
        String testKey;
        ExecutorService executor = Executors.newCachedThreadPool(new SelsarioThreadFactory("S3ClientTester"));
        token = UUID.randomUUID().toString();
        // The key is a fixed prefix plus the first 18 characters of the UUID; the full UUID is the
        // object content compared on read.
        testKey = "__selsario_test_object-" + token.substring(0, 18);
        List<S3Endpoint> allClients = new ArrayList<>();
        List<S3Endpoint> nonWorkingClients = new ArrayList<>();
        synchronized (this) {
            allClients.addAll(primaryClients);
            allClients.addAll(primarySideline);
            allClients.addAll(secondaryClients);
            allClients.addAll(secondarySideline);
        }
        // Cleared so only errors from this run decide whether the method throws.
        testException = null;
        for (S3Endpoint client : allClients) {
            if (writeTestObject(client, testKey, token)) {
                break;
            }
            nonWorkingClients.add(client);
        }
        allClients.removeAll(nonWorkingClients);
        for (S3Endpoint client : allClients) {
            executor.submit(() -> {
                try {
                    if (!isEndpointReadable(client, testKey, token)) {
                        // Reader tasks add concurrently, so every access to this list is
                        // synchronized on it.
                        synchronized (nonWorkingClients) {
                            nonWorkingClients.add(client);
                        }
                    }
                } catch (Exception e1) {
                    synchronized (nonWorkingClients) {
                        nonWorkingClients.add(client);
                    }
                }
            });
        }
        boolean terminated = false;
        executor.shutdown();
        try {
            // Waits three times the client timeout, or the connection timeout if none is set: with
            // 0 and 10000 ms the wait is 30000 ms.
            terminated =
                executor.awaitTermination(3 * (clientTimeoutMs > 0 ? clientTimeoutMs : connectionTimeoutMs),
                        TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!terminated) {
            // Reader tasks still running after the wait are interrupted.
            executor.shutdownNow();
        }
        synchronized (nonWorkingClients) {
            allClients.removeAll(nonWorkingClients);
        }
        // The test object is deleted through the first client whose delete succeeds; delete errors
        // are ignored.
        if (!allClients.isEmpty()) {
            for (S3Endpoint endpoint : allClients) {
                try {
                    endpoint.getClient().deleteObject(target.getBucketName(), testKey);
                    break;
                } catch (Exception e) {

                }
            }
        }
        // A non-network error from any test write or read takes precedence over returning the
        // list.
        if (testException != null) {
            throw new ZebiException("Error encountered testing S3 connection: " + testException.getMessage(),
                    ZebiErrorCode.EZEBI_GENERAL, testException);
        }
        synchronized (nonWorkingClients) {
            return nonWorkingClients.stream().map(S3Endpoint::getName).collect(Collectors.toList());
        }
    }

    private boolean isNetworkException(Exception e) {
        // AmazonServiceException extends SdkClientException, so only client-side failures such as
        // connection errors count as network errors, not error responses from the service.
        if (e instanceof SdkClientException && !(e instanceof AmazonServiceException)) {
            return true;
        }
        return false;
    }

    /**
     * Moves a client from a working list to the sideline of the same tier; does nothing if it is
     * in neither working list, for example when another request already sidelined it.
     */
    private synchronized void sidelineClient(S3Endpoint client) {
        if (primaryClients.contains(client)) {
            primaryClients.remove(client);
            primarySideline.add(client);
        } else if (secondaryClients.contains(client)) {
            secondaryClients.remove(client);
            secondarySideline.add(client);
        }
    }

    /**
     * The primary flag picks which sideline to search; a client found there goes to the end of
     * that tier's working list.
     */
    private synchronized void unSidelineClient(S3Endpoint client, boolean primary) {
        if (primary) {
            if (primarySideline.remove(client)) {
                primaryClients.add(client);
            }
        } else if (secondarySideline.contains(client)) {
            secondarySideline.remove(client);
            secondaryClients.add(client);
        }
    }

    /**
     * Runs on retryExecutor. Tasks are submitted while the monitor is held, and because
     * unSidelineClient is synchronized a successful task waits until the submitting loop releases
     * the monitor. After at most three connection timeouts the test object is deleted.
     */
    private void testSidelinedClients() {
        String token;
        String testKey;
        ExecutorService executor = Executors.newCachedThreadPool();
        token = UUID.randomUUID().toString();
        testKey = "__selsario_test_object-" + token.substring(0, 18);
        synchronized (this) {
            for (S3Endpoint client : primarySideline) {
                executor.submit(() -> {
                    if (writeTestObject(client, testKey, token) && !shuttingDown) {
                        unSidelineClient(client, true);
                    }
                });
            }
        }
        synchronized (this) {
            for (S3Endpoint client : secondarySideline) {
                executor.submit(() -> {
                    if (writeTestObject(client, testKey, token) && !shuttingDown) {
                        unSidelineClient(client, false);
                    }
                });
            }
        }
        boolean terminated = false;
        executor.shutdown();
        try {
            // An interrupt ends the wait early, and the unfinished tasks are then stopped by
            // shutdownNow.
            terminated = executor.awaitTermination(3 * connectionTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
        if (!terminated) {
            executor.shutdownNow();
        }
        // Goes through executeClientRequest, so it uses working clients and may sideline one;
        // retrying is still true here, so this does not queue another test.
        deleteObject(target.getBucketName(), testKey);
    }

    /**
     * True only when the object's content equals the token; a non-network error is also stored in
     * testException.
     */
    private boolean isEndpointReadable(S3Endpoint client, String testKey, String token) {
        try {
            String res = client.getClient().getObjectAsString(target.getBucketName(), testKey);
            if (res.equals(token)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            if (!isNetworkException(e)) {
                testException = e;
                logger.info("Exception reading test object from {}: ", client, e);
            } else {
                logger.trace("Network exception reading test object from {}", client, e);
            }
            return false;
        }
    }

    /**
     * True when the put succeeds; a non-network error is stored in testException, while a network
     * error is only traced.
     */
    private boolean writeTestObject(S3Endpoint client, String testKey, String token) {
        try {
            client.getClient().putObject(target.getBucketName(), testKey, token);
            return true;
        } catch (Exception e) {
            if (!isNetworkException(e)) {
                testException = e;
                logger.info("Exception writing test object to {}: ", client, e);
            } else {
                logger.trace("Network exception writing test object to {}", client, e);
            }
            return false;
        }
    }

    /**
     * Reads the lists without taking the monitor; its caller getNextClient holds it.
     */
    private boolean anySidelinedClients() {
        return !primarySideline.isEmpty() || !secondarySideline.isEmpty();
    }

    public boolean anyWorkingClients() {
        return !primaryClients.isEmpty() || !secondaryClients.isEmpty();
    }

    /**
     * Rotates within a tier: with primaries A and B it returns A and leaves B then A. Secondaries
     * are used only when every primary is sidelined.
     */
    private synchronized S3Endpoint getNextClient()  {
        if (!anyWorkingClients()) {
            // Values 0 to 3 allow a rebuild; once four rebuilds have happened without a successful
            // request in between, the next exhaustion throws.
            if (retryAlls >= maxRetries) {
                errorString = "All configured endpoints are unreachable.";
                throw new ZebiException("Unable to reach S3 endpoint(s)", ZebiErrorCode.EZEBI_HOST_UNREACHABLE);
            }
            retryAlls++;
            logger.warn("All S3 endpoints had recent errors.  Adding all endpoints back to retry.");
            try {
                createClients(target);
            } catch (Exception e) {
                errorString = "All configured endpoints are unreachable.";
                throw new ZebiException("Unable to re-establish S3 endpoint(s)", ZebiErrorCode.EZEBI_HOST_UNREACHABLE);

            }
        }
        S3Endpoint selectedClient = null;
        if (!primaryClients.isEmpty()) {
            selectedClient = primaryClients.remove(0);
            primaryClients.add(selectedClient);
        } else {
            selectedClient = secondaryClients.remove(0);
            secondaryClients.add(selectedClient);
        }
        // Schedules a background test only when something is sidelined, no test is running and the
        // interval has passed: with a 60000 ms interval, a call 30000 ms after the last test
        // schedules nothing.
        if (anySidelinedClients() && !retrying &&
                (System.currentTimeMillis() - lastTestedEndpoints >= retryIntervalMs)) {
            retrying = true;
            lastTestedEndpoints = System.currentTimeMillis();
            retryExecutor.submit(() -> {
                try {
                    testSidelinedClients();
                } finally {
                    // Cleared in finally so a failing test still allows later ones.
                    retrying = false;
                }
            });
        }
        return selectedClient;
    }

    private Object executeClientRequest(Function<AmazonS3, Object> func) {
        // Without a reset action, a retried request reuses the same request objects as they are.
        return executeClientRequest(func, null);
    }

    /**
     * Loops until the call returns, a non-network SdkClientException is rethrown, or getNextClient
     * throws after the rebuild limit. Each network failure sidelines the endpoint and runs the
     * reset action before the next attempt. Exceptions other than SdkClientException propagate at
     * once without sidelining.
     */
    private Object executeClientRequest(Function<AmazonS3, Object> func, Runnable reset) {
        logger.debug("Executing request: primary: {}/{} secondary: {}/{}", primaryClients.size(), primarySideline
                .size(), secondaryClients.size(), secondarySideline.size());
        while(true) {
            S3Endpoint endpoint = getNextClient();
            try {
                logger.debug("Attempting request with endpoint {}", endpoint.getName());
                Object res = func.apply(endpoint.getClient());
                // Any success ends the streak of full rebuilds.
                retryAlls = 0;
                return res;
            } catch (SdkClientException sce) {
                if (isNetworkException(sce)) {
                    logger.warn("Could not reach S3 endpoint: {}. Will retry after {} seconds.", endpoint.getName(),
                            retryIntervalMs / 1000);
                    logger.debug("Endpoint exception: ", sce);
                    sidelineClient(endpoint);
                    if (reset != null) {
                        reset.run();
                    }
                } else {
                    throw sce;
                }
            }
        }
    }

    public ObjectMetadata getObjectMetadata(String bucketName, String key) {
        return (ObjectMetadata) executeClientRequest((client) -> client.getObjectMetadata(bucketName, key));
    }

    public S3Object getObject(GetObjectRequest request) {
        return (S3Object) executeClientRequest((client) -> client.getObject(request));
    }

    public ObjectMetadata getObjectMetadata(GetObjectMetadataRequest getObjectMetadataRequest) {
        return (ObjectMetadata) executeClientRequest((client) -> client.getObjectMetadata(getObjectMetadataRequest));
    }

    public S3Object getObject(String bucketName, String key) {
        return (S3Object) executeClientRequest((client) -> client.getObject(bucketName, key));
    }

    public ObjectListing listObjects(String bucketName, String prefix) {
        return (ObjectListing) executeClientRequest((client) -> {
            ListObjectsRequest req = new ListObjectsRequest().withBucketName(bucketName).withPrefix(prefix);
            return client.listObjects(req);
        });
    }

    public ObjectListing listNextBatchOfObjects(ObjectListing listing) {
        return (ObjectListing) executeClientRequest((client) -> client.listNextBatchOfObjects(listing));
    }

    public void deleteObject(String bucketName, String key) {
        executeClientRequest((client) -> {
            client.deleteObject(bucketName, key);
            return null;
        });
    }

    /**
     * Each attempt wraps the buffer from its current position. After a network failure the reset
     * rewinds the buffer to position 0, because the failed attempt consumed it; the first attempt
     * therefore starts at the caller's position and each retry starts at 0.
     */
    public UploadPartResult uploadPart(UploadPartRequest uploadRequest, ByteBuffer byteBuffer) {
        return (UploadPartResult) executeClientRequest((client) -> {
            uploadRequest.setInputStream(new ByteBufferBackedInputStream(byteBuffer));
            return client.uploadPart(uploadRequest);
        }, () -> {
            byteBuffer.position(0);
            uploadRequest.setInputStream(new ByteBufferBackedInputStream(byteBuffer));
        });
    }

    public CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest compRequest) {
        return (CompleteMultipartUploadResult) executeClientRequest((client) ->
                client.completeMultipartUpload(compRequest));
    }

    public PartListing listParts(ListPartsRequest request) {
        return (PartListing) executeClientRequest((client) -> client.listParts(request));
    }

    public InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest initReq) {
        return (InitiateMultipartUploadResult) executeClientRequest((client) -> client.initiateMultipartUpload(initReq));
    }

    public void putObject(String bucketName, String key, String content) {
        executeClientRequest((client) -> {
            client.putObject(bucketName, key, content);
            return null;
        });
    }

    public void createBucket(String bucketName) {
        // Uses one client directly, so there is no retry or sidelining here and any SDK error
        // propagates to the caller.
        S3Endpoint endpoint = getNextClient();
        endpoint.getClient().createBucket(bucketName);
    }

    public void deleteBucket(String bucketName) {
        executeClientRequest((client) -> {
            client.deleteBucket(bucketName);
            return null;
        });
    }

    public String getErrorString() {
        // Null unless getNextClient found every endpoint unreachable.
        return this.errorString;
    }




}
