/*
 * Carries the raw bytes of a certificate, a private key and a signing request as three independent
 * arrays, any of which may be null. Setters store the array reference they are given, and getters
 * return that same reference.
 */
package com.selsario.skywalk.ssl.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class SslDownloadableFileData extends BaseDomain {
    
    private static final long serialVersionUID = 1L;
    
    private byte[] crtFileData;
    
    private byte[] keyFileData;
    
    private byte[] csrFileData;

    public void setCrtFileData(byte[] crtFileData) {
        this.crtFileData = crtFileData;
    }

    public byte[] getCrtFileData() {
        return crtFileData;
    }

    public void setKeyFileData(byte[] keyFileData) {
        this.keyFileData = keyFileData;
    }

    public byte[] getKeyFileData() {
        return keyFileData;
    }

    public void setCsrFileData(byte[] csrFileData) {
        this.csrFileData = csrFileData;
    }

    public byte[] getCsrFileData() {
        return csrFileData;
    }
}
