/*
 * Downloads a file from a peer node over HTTPS into a local path, but only after the path passes a
 * check against a configured list of approved prefixes. downloadFileFromPeer validates the
 * destination first, then builds the request URL from the peer name and download token and runs a
 * GET with a client from SslService. It then streams the response body into the file. Any failure
 * is logged and rethrown as a ZebiException, and the stream, response, connection and client are
 * closed in the finally block whatever the outcome.
 */
package com.selsario.skywalk.ha.service.internalFileTransfer;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.util.FileUtil;
import com.selsario.skywalk.ssl.service.SslService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Service to download files from the peer node into approved local destinations.
 */
@Service("internalFileTransferService")
public class InternalFileTransferService extends BaseService {

    @Autowired
    private SslService sslService;

    /**
     * Comma-separated list of path prefixes that validateDestinationFilePath splits and checks;
     * three prefixes are used when the property is not set.
     */
    @Value("${approved.destination.paths.for.file.transfer:/tmp,/ZebiVarPool/manual-upgrade,/ZebiVarPool/upgrade-files}")
    private String approvedPaths;

    public void downloadFileFromPeer(String peerNodeName, String downloadToken, String destinationFilePath) throws IOException {
        validateDestinationFilePath(destinationFilePath);
        StringBuilder url = new StringBuilder();
        url.append("https://").append(peerNodeName);
        url.append("/zebi/apps/filedownload?token=").append(downloadToken);

        HttpGet getMethod = new HttpGet(url.toString());

        CloseableHttpClient httpClient = sslService.getHttpClientInstance(60, 60, false, false);
        CloseableHttpResponse httpResponse = null;

        InputStream is = null;
        try {
            httpResponse = httpClient.execute(getMethod);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200 throws here, and the catch below wraps it again, so the
            // caller sees the token message plus a Reason suffix.
            if (statusCode != 200) {
                throw new ZebiException("Error downloading file with download token {} " + downloadToken);
            }
            logger.debug("About to download file with download token {} from peer ", downloadToken);
            is = httpResponse.getEntity().getContent();
            FileUtil.storeIntoFileFromStream(is, new File(destinationFilePath));
            logger.debug("Stored file from peer into {} ", destinationFilePath);
        } catch (Exception ioe) {
            String msg = "Error while downloading file with token " + downloadToken + " from peer! ";
            logger.error(msg, ioe);
            throw new ZebiException(msg + " Reason: " + ioe.toString());
        } finally {
            if (is != null) {
                is.close();
            }
            getMethod.releaseConnection();
            if (httpResponse != null) {
                httpResponse.close();
            }
            httpClient.close();
        }
    }

    /**
     * Rejects a null path or one containing "..", accepts a path starting with any approved
     * prefix, and otherwise accepts it only when its parent directory ends with
     * /analyticsTempStore. For example, /tmp/a.bin passes by prefix,
     * /data/x/analyticsTempStore/r.csv passes by parent, and /data/file throws.
     */
    private void validateDestinationFilePath(String destinationFilePath) {
        if (destinationFilePath == null || destinationFilePath.contains("..")) {
            throw new ZebiException("Invalid destination file path.");
        }
        String[] approvedPathArray = approvedPaths.split(",");
        for (String s : approvedPathArray) {
            if (destinationFilePath.startsWith(s)) {
                return;
            }
        }

        // getParent returns null for a bare name such as "file.txt", which then falls through to
        // the rejection.
        String parentPath = new File(destinationFilePath).getParent();
        if (parentPath != null && parentPath.endsWith("/analyticsTempStore")) {
            return;
        }

        throw new ZebiException("Destination path is not in the list of approved paths.");

    }
}
