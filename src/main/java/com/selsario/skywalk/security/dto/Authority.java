/*
 * A GrantedAuthority whose authority string is a regular expression built from a slash-separated
 * feature path and a |-separated permission list. Its owner is a role or a user account, per
 * ownerType. setFeature and setPermission regenerate the matching regex each time, so getAuthority
 * reflects the current values. The no-arg constructor leaves both regexes null until those setters
 * run.
 */
package com.selsario.skywalk.security.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.regex.Pattern;

import org.springframework.security.core.GrantedAuthority;

public class Authority extends BaseDomain implements GrantedAuthority {
    private static final long serialVersionUID = 1245170543124460792L;

    public static final String PERMISSION_DIVIDER = "#";
    public static final String FEATURE_DIVIDER = "/";

    /**
     * Values for ownerType, telling what kind of record ownerId identifies.
     */
    public static final int OWNER_TYPE_ROLE = 1;
    public static final int OWNER_TYPE_USERACCOUNT = 2;

    private long ownerId;

    private int ownerType;

    private String feature;
    private String featureRegex;
    private String permission;
    private String permissionRegex;
    private String description;

    public Authority() {
        setId(0L);
    }

    public Authority(long ownerId, int ownerType, String feature,
            String permission, String description) {
        this.ownerId = ownerId;
        this.ownerType = ownerType;
        setFeature(feature);
        setPermission(permission);
        this.description = description;
        setId(0L);
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long value) {
        ownerId = value;
    }

    public int getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(int value) {
        ownerType = value;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String value) {
        feature = value;
        featureRegex = genFeatureRegex(feature);
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String value) {
        permission = value;
        permissionRegex = genPermissionRegex(permission);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        description = value;
    }

    @Override
    public String getAuthority() {
        return new StringBuilder().append(featureRegex).append(PERMISSION_DIVIDER).append("(").append(permissionRegex).append(")").toString();
    }

    /**
     * Splits on /, turning each * segment into .* and quoting every other segment literally; value
     * must be non-null. split drops trailing empty segments, so a/ yields the same regex as a.
     */
    protected String genFeatureRegex(String value) {
        String[] tokens = value.split(FEATURE_DIVIDER);
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];

            if (token.equals("*")) {
                sb.append(".*");
            }
            else {
                sb.append(Pattern.quote(token));
            }

            if (i < tokens.length - 1) {
                sb.append(FEATURE_DIVIDER);
            }
        }

        return sb.toString();
    }

    /**
     * A * anywhere returns [_a-z]+ at once, discarding other tokens. write maps to update and exec
     * to operate, update also matches names such as update_x, and other tokens are wrapped as-is,
     * unquoted. Example: read|update gives (read)|(update[_a-z]*).
     */
    protected String genPermissionRegex(String value) {
        String[] tokens = value.split("\\|");
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];

            if (token.equals("*")) {
                return "[_a-z]+";
            }
            else if (token.equals("write")) {
                sb.append("(").append("update").append(")");
            }
            else if (token.equals("exec")) {
                sb.append("(").append("operate").append(")");
            }
            else if (token.equals("update")) {
                sb.append("(").append("update").append("[_a-z]*").append(")");
            }
            else {
                sb.append("(").append(token).append(")");
            }

            if (i < tokens.length - 1) {
                sb.append("|");
            }
        }

        return sb.toString();
    }
}
