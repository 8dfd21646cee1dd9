/*
 * Adapts the base LDAP schema to AD. The constructor installs defaults keyed on sAMAccountName and
 * memberOf. formatUserSearchFilter and formatBindPrincipal turn a typed login name into filter
 * values and a bind principal. handleBindException reads a hex sub-error code from a failed bind
 * message and always ends by throwing a Spring Security exception. escapeRelativeDN adds slash
 * escaping, which the parent's escapeDistinguishedName picks up.
 */
package com.selsario.skywalk.security.dto;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service("activeDirectoryLdapSchema")
public class ActiveDirectoryLdapSchema extends LdapSchema {
    @Logging
    private Logger logger;

    /**
     * matches() must match the whole message, capturing three or four lowercase hex digits after
     * "data ", so "...data 52e, v..." yields 52e; a message spanning several lines never matches
     * because . stops at line breaks.
     */
    private static final Pattern SUB_ERROR_CODE = Pattern.compile(".*data\\s([0-9a-f]{3,4}).*");

    private static final int ERROR_USERNAME_NOT_FOUND = 0x525;
    private static final int ERROR_INVALID_PASSWORD = 0x52e;
    private static final int ERROR_NOT_PERMITTED = 0x530;
    private static final int ERROR_PASSWORD_EXPIRED = 0x532;
    private static final int ERROR_ACCOUNT_DISABLED = 0x533;
    private static final int ERROR_ACCOUNT_EXPIRED = 0x701;
    private static final int ERROR_PASSWORD_NEEDS_RESET = 0x773;
    private static final int ERROR_ACCOUNT_LOCKED = 0x775;

    private static final String rdnEscapees = "/";

    public ActiveDirectoryLdapSchema() {
        super();
        this.name = SCHEMA_AD;
        this.defaultUserSearchFilter = "(&(sAMAccountName={0})(objectClass=user))";
        this.defaultUserSearchBase = "";
        this.defaultGroupSearchFilter = "(&(cn={0})(objectCategory=group))";
        this.defaultGroupSearchBase = "";
        this.defaultGroupMembershipType = GROUP_MEMBERSHIP_ATTRIBUTE;
        this.defaultGroupMembershipFilter = "(&(objectCategory=group)(member={0}))";
        this.defaultGroupMembershipAttribute = "memberOf";
    }

    /**
     * subErrorCode stays -1 when the pattern fails; that case is logged and falls through to the
     * generic bad-credentials exception. Example: "data 775" parses as 0x775,
     * ERROR_ACCOUNT_LOCKED, and raises LockedException.
     */
    @Override
    public void handleBindException(NamingException exception) {
        int subErrorCode = -1;
        String message = exception.getMessage();
        Matcher m = SUB_ERROR_CODE.matcher(exception.getMessage());

        if (m.matches()) {
            try {
                subErrorCode = Integer.parseInt(m.group(1), 16);
            } catch (NumberFormatException nfe) {
                // ignore
            }
        }

        if (subErrorCode < 0) {
            logger.debug("Unable to locate AD-specific sub-error code in message {}", message);
        }

        raiseExceptionForSubErrorCode(subErrorCode, exception);
    }

    /**
     * Never returns normally. NOT_PERMITTED and ACCOUNT_LOCKED both become LockedException, and
     * PASSWORD_EXPIRED and PASSWORD_NEEDS_RESET both become CredentialsExpiredException. Any
     * unlisted code, including -1, reaches the final BadCredentialsException, always with the
     * NamingException as cause.
     */
    private void raiseExceptionForSubErrorCode(int code, NamingException exception) {
        Throwable cause = exception;

        switch (code) {
        case ERROR_USERNAME_NOT_FOUND:
            throw new UsernameNotFoundException("User not found", cause);
        case ERROR_INVALID_PASSWORD:
            throw new BadCredentialsException("Bad credentials", cause);
        case ERROR_NOT_PERMITTED:
            throw new LockedException("User not permitted to logon at this time", cause);
        case ERROR_PASSWORD_EXPIRED:
            throw new CredentialsExpiredException("User credentials have expired", cause);
        case ERROR_ACCOUNT_DISABLED:
            throw new DisabledException("User is disabled", cause);
        case ERROR_ACCOUNT_EXPIRED:
            throw new AccountExpiredException("User account has expired", cause);
        case ERROR_PASSWORD_NEEDS_RESET:
            throw new CredentialsExpiredException("User must reset password", cause);
        case ERROR_ACCOUNT_LOCKED:
            throw new LockedException("User account is locked", cause);
        }

        throw new BadCredentialsException("Bad credentials", cause);
    }

    /**
     * {0} gets a sAMAccountName and {1} a UPN: "jdoe@dom" gives jdoe and jdoe@dom; "CORP\jdoe"
     * gives jdoe and CORP\jdoe; plain "jdoe" gives jdoe and jdoe@ plus the domain name. A
     * separator at index 0 counts as absent.
     */
    @Override
    public String formatUserSearchFilter(String username, LdapDomain domain) {
        String sAMAccountName = username;
        String upn = username;

        int atIndex = username.lastIndexOf("@");
        int bsIndex = username.indexOf("\\");

        if (atIndex > 0) {
            sAMAccountName = username.substring(0, atIndex);
            // Splitting at the last @ leaves earlier ones in the account part, and they become
            // underscores, so "a@b@dom" yields a_b.
            if (sAMAccountName.indexOf("@") > 0) {
                sAMAccountName = sAMAccountName.replaceAll("@", "_");
            }
        } else if (bsIndex > 0) {
            sAMAccountName = username.substring(bsIndex + 1);
        } else {
            upn = username + "@" + domain.getDomain();
        }

        // Both values are escaped without wildcards, so * becomes \2a and the backslash in
        // CORP\jdoe becomes \5c.
        sAMAccountName = escape(sAMAccountName, false);
        upn = escape(upn, false);

        return domain.getUserSearchFilter().replaceAll("\\{0\\}", Matcher.quoteReplacement(sAMAccountName))
                .replaceAll("\\{1\\}", Matcher.quoteReplacement(upn));
    }

    /**
     * True for a non-null name with no = that has @ or a backslash after its first character, so
     * jdoe@dom and CORP\jdoe qualify but a DN or bare jdoe does not.
     */
    public boolean isUPN(String username) {
        return (username != null && (username.indexOf("=") < 0)
                && (username.indexOf("@") > 0 || username.indexOf("\\") > 0));
    }

    /**
     * Blank names give an empty principal. A name with = after its first character passes through
     * as a DN. Names isUPN rejects get @ plus the domain name, so jdoe becomes jdoe@dom.
     */
    @Override
    public String formatBindPrincipal(String username, LdapDomain domain) {

        if (StringUtil.isWhite(username)) {
            return "";
        }

        // Already a distinguished name
        if (username.indexOf("=") > 0) {
            return username;
        }

        if (!isUPN(username)) {
            return username + "@" + domain.getDomain();
        }

        return username;
    }

    /**
     * Rdn.escapeValue runs first, so the backslashes added here are not escaped again; a/b comes
     * back as a\/b.
     */
    @Override
    public String escapeRelativeDN(String val) {
        // Standard RDN escaping, plus a backslash before each forward slash

        val = Rdn.escapeValue(val);

        StringBuilder builder = new StringBuilder(2 * val.length());
        char[] chars = val.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];

            if (rdnEscapees.indexOf(c) >= 0) {
                builder.append('\\');
            }

            builder.append(c);
        }

        return (builder.toString());
    }

}
