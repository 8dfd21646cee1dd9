/*
 * A serializable certificate-name holder built on BaseDomain. The six distinguished name
 * attributes and the alternative names are set one by one through plain setters. toString passes
 * each attribute to the shared append helper in the fixed order CN, OU, O, L, ST, C, so the helper
 * alone decides skipping, separators and escaping.
 */
package com.selsario.skywalk.ssl.dto;

import java.util.List;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * Subject of a certificate: its distinguished name attributes and the subject alternative names.
 * toString gives the distinguished name ("CN=..., OU=..., O=..., L=..., ST=..., C=..."), leaving out
 * unset attributes.
 */
public class CertPrincipal extends BaseDomain {

    private static final long serialVersionUID = 1L;

    private String commonName;

    private String orgUnit;

    private String organisation;

    private String location;

    private String state;

    private String country;

    /**
     * The alternative names are stored as the given list and do not appear in toString output.
     */
    private List<String> sanList;

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getOrgUnit() {
        return orgUnit;
    }

    public void setOrgUnit(String orgUnit) {
        this.orgUnit = orgUnit;
    }

    public String getOrganisation() {
        return organisation;
    }

    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public List<String> getSanList() {
        return sanList;
    }

    public void setSanList(List<String> sanList) {
        this.sanList = sanList;
    }

    @Override
    public String toString() {
        // The builder starts empty, and append uses its length to tell whether a separator is
        // needed.
        StringBuilder sb = new StringBuilder();
        append(sb, "CN", commonName);
        append(sb, "OU", orgUnit);
        append(sb, "O", organisation);
        append(sb, "L", location);
        append(sb, "ST", state);
        append(sb, "C", country);
        return sb.toString();
    }

    private static void append(StringBuilder sb, String key, String value) {
        // Null, empty and whitespace-only values add nothing, so a value of "  " leaves no "KEY="
        // behind.
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        // A separator goes in only when a pair already exists, so the result never starts with ",
        // ".
        if (sb.length() > 0) {
            sb.append(", ");
        }
        // The value is trimmed and each of , + " \ < > ; = gets a leading backslash, so "Acme,
        // Inc" becomes O=Acme\, Inc.
        sb.append(key).append('=').append(value.trim().replaceAll("([,+\"\\\\<>;=])", "\\\\$1"));
    }
}
