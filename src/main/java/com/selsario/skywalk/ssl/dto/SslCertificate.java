/*
 * A serializable record of one trust store certificate, built on BaseDomain, with one getter and
 * setter per field. Subject and issuer are each a CertPrincipal. Dates, key, signature and
 * fingerprints are held as ready-made text, so nothing here parses or checks them. The validity
 * flag is kept apart from the date strings and changes only through its setter.
 */
package com.selsario.skywalk.ssl.dto;

import java.math.BigInteger;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * A certificate of the trust store as the UI lists it: alias, subject and issuer, key, signature,
 * fingerprints, validity (dates as text; valid until found outside them) and its text form.
 */
public class SslCertificate extends BaseDomain {

    private static final long serialVersionUID = 1L;

    private String alias;
    private CertPrincipal subjectPrincipal;
    private CertPrincipal issuerPrincipal;
    /**
     * It stays 0 until set, since the class does no parsing of its own.
     */
    private int version;
    /**
     * BigInteger is used because X.509 serial numbers may be up to 20 octets long, too long for a
     * long.
     */
    private BigInteger serialNumber;
    private String publicKeyAlgorithm;
    /**
     * This size is counted in bytes, not bits, and stays 0 until set.
     */
    private int publicKeySizeInBytes;
    private String publicKey;
    private String signatureAlgorithm;
    /**
     * This size is also in bytes and defaults to 0.
     */
    private int signatureSizeInBytes;
    private String signature;
    private String sha1Fingerprint;
    private String md5Fingerprint;
    /**
     * Both validity dates are plain strings, and no code here compares them with the current time.
     */
    private String notBefore;
    private String notAfter;
    /**
     * The flag starts true, so a certificate reads as valid until some code calls setValid(false).
     * It is not worked out from notBefore or notAfter.
     */
    private boolean valid = true;
    private String rawText;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public CertPrincipal getSubjectPrincipal() {
        return subjectPrincipal;
    }

    public void setSubjectPrincipal(CertPrincipal subjectPrincipal) {
        this.subjectPrincipal = subjectPrincipal;
    }

    public CertPrincipal getIssuerPrincipal() {
        return issuerPrincipal;
    }

    public void setIssuerPrincipal(CertPrincipal issuerPrincipal) {
        this.issuerPrincipal = issuerPrincipal;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getPublicKeyAlgorithm() {
        return publicKeyAlgorithm;
    }

    public void setPublicKeyAlgorithm(String publicKeyAlgorithm) {
        this.publicKeyAlgorithm = publicKeyAlgorithm;
    }

    public int getPublicKeySizeInBytes() {
        return publicKeySizeInBytes;
    }

    public void setPublicKeySizeInBytes(int publicKeySizeInBytes) {
        this.publicKeySizeInBytes = publicKeySizeInBytes;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public int getSignatureSizeInBytes() {
        return signatureSizeInBytes;
    }

    public void setSignatureSizeInBytes(int signatureSizeInBytes) {
        this.signatureSizeInBytes = signatureSizeInBytes;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSha1Fingerprint() {
        return sha1Fingerprint;
    }

    public void setSha1Fingerprint(String sha1Fingerprint) {
        this.sha1Fingerprint = sha1Fingerprint;
    }

    public String getMd5Fingerprint() {
        return md5Fingerprint;
    }

    public void setMd5Fingerprint(String md5Fingerprint) {
        this.md5Fingerprint = md5Fingerprint;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(String notBefore) {
        this.notBefore = notBefore;
    }

    public String getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(String notAfter) {
        this.notAfter = notAfter;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getRawText() {
        return rawText;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }
}
