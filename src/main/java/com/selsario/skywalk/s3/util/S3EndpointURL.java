package com.selsario.skywalk.s3.util;

import java.net.URI;

/**
 * An S3 endpoint as configured ("https://host:port", or just "host[:port]"). Without a scheme
 * the client uses https.
 */
public class S3EndpointURL {

    private final String protocol;

    public S3EndpointURL(String endPoint) {
        String trimmed = endPoint.trim();
        String scheme = trimmed.contains("://") ? URI.create(trimmed).getScheme() : null;
        this.protocol = scheme == null ? "https" : scheme.toLowerCase();
    }

    public String getProtocol() {
        return protocol;
    }
}
