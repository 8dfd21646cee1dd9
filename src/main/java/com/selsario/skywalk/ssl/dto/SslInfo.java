/*
 * Holds a summary of one certificate chain for display. It has distinguished and common names for
 * the subject, issuer and root, the validity period as text plus a separate validity flag, a
 * status string and a count of trusted certificates. It is a plain bean whose values are set and
 * read one at a time, with no checks that tie one field to another.
 */
package com.selsario.skywalk.ssl.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class SslInfo extends BaseDomain {
    
    private static final long serialVersionUID = 1L;
    
    private String subjectDN;
    
    private String issuerDN;
    
    private String rootDN;
    
    private String subjectCN;
    
    private String issuerCN;
    
    private String rootCN;
    
    private String validTimeStr;
    
    private boolean validTime;
    
    private String sslStatus;

    private int nTrustCerts;

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    public String getSubjectDN() {
        return subjectDN;
    }

    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    public String getIssuerDN() {
        return issuerDN;
    }

    public void setRootDN(String rootDN) {
        this.rootDN = rootDN;
    }

    public String getRootDN() {
        return rootDN;
    }

    public void setSubjectCN(String subjectCN) {
        this.subjectCN = subjectCN;
    }

    public String getSubjectCN() {
        return subjectCN;
    }

    public void setIssuerCN(String issuerCN) {
        this.issuerCN = issuerCN;
    }

    public String getIssuerCN() {
        return issuerCN;
    }

    public void setRootCN(String rootCN) {
        this.rootCN = rootCN;
    }

    public String getRootCN() {
        return rootCN;
    }

    /**
     * Fills the text field validTimeStr, not the boolean validTime, despite the parameter name;
     * the two are set independently and nothing here keeps them in agreement.
     */
    public void setValidTimeStr(String validTime) {
        this.validTimeStr = validTime;
    }

    public String getValidTimeStr() {
        return validTimeStr;
    }

    public void setValidTime(boolean validTime) {
        this.validTime = validTime;
    }

    public boolean isValidTime() {
        return validTime;
    }

    public void setSslStatus(String sslStatus) {
        this.sslStatus = sslStatus;
    }

    public String getSslStatus() {
        return sslStatus;
    }

    /**
     * The accessors keep the lowercase n after get and set, so bean tools see the property as
     * nTrustCerts.
     */
    public void setnTrustCerts(int nTrustCerts) {
        this.nTrustCerts = nTrustCerts;
    }

    public int getnTrustCerts() {
        return nTrustCerts;
    }
}
