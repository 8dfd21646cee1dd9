package com.selsario.skywalk.s3.util;

import com.amazonaws.SignableRequest;
import com.amazonaws.auth.AWS4UnsignedPayloadSigner;

/**
 * Keeps the parent's Signature Version 4 signing and replaces only the content hash step.
 */
public class ForceUnsignedPayloadSigner extends AWS4UnsignedPayloadSigner {

    /**
     * Always reports UNSIGNED-PAYLOAD as the content hash, so the payload
     * itself is never hashed into the signature.
     */
    @Override
    protected String calculateContentHash(SignableRequest<?> request) {
        return "UNSIGNED-PAYLOAD";
    }
}
