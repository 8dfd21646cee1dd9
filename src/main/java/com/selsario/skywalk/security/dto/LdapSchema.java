/*
 * Base LDAP schema holding default filters, search bases and group-membership settings that
 * subclass constructors overwrite. It fills {0} and {1} in a domain's filter templates with values
 * escaped for LDAP filters and builds search bases by appending the root DN. It re-escapes
 * distinguished names one RDN at a time through the overridable escapeRelativeDN, and a failed
 * bind always becomes BadCredentialsException.
 */
package com.selsario.skywalk.security.dto;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;

import javax.naming.NamingException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.springframework.security.authentication.BadCredentialsException;

public class LdapSchema {
    @Logging
    private Logger logger;

    public static final String SCHEMA_AD = "AD";
    public static final String SCHEMA_CUSTOM = "CUSTOM";

    public static final String SCHEMA_RFC2307 ="RFC2307";
    public static int GROUP_MEMBERSHIP_ATTRIBUTE = 0;
    public static int GROUP_MEMBERSHIP_FILTER = 1;

    /**
     * Null unless a subclass constructor or setName assigns it.
     */
    protected String name;

    protected String defaultUserSearchFilter = "(uid={0})";

    protected String defaultUserSearchBase = "ou=People";

    protected String defaultGroupSearchFilter = "(&(cn={0})(|(objectclass=groupOfNames)(objectclass=groupOfUniqueNames)(objectclass=posixGroup)))";

    protected String defaultGroupSearchBase = "ou=Groups";

    protected int defaultGroupMembershipType = GROUP_MEMBERSHIP_FILTER;

    protected String defaultGroupMembershipFilter = "(|(member={0})(uniqueMember={0})(memberUid={1}))";

    protected String defaultGroupMembershipAttribute = "memberOf";

    /**
     * The principal is the name as typed, or an empty string when it is blank.
     */
    public String formatBindPrincipal(String username, LdapDomain domain) {

        if (StringUtil.isWhite(username)) {
            return "";
        }

        return username;
    }

    /**
     * * in a user name is escaped and matches only a literal asterisk. quoteReplacement is needed
     * because escaped values contain backslashes; without it replaceAll would turn \28 into 28.
     */
    public String formatUserSearchFilter(String username, LdapDomain domain) {
        username = escape(username, false);
        return domain.getUserSearchFilter().replaceAll("\\{0\\}", Matcher.quoteReplacement(username));
    }

    public String formatGroupSearchFilter(String groupName, LdapDomain domain) {
        // The group name keeps its * so it can act as a wildcard; other special characters are
        // still escaped.
        groupName = escape(groupName, true);
        return domain.getGroupSearchFilter().replaceAll("\\{0\\}", Matcher.quoteReplacement(groupName));
    }

    /**
     * {0} receives the user's escaped DN and {1} the escaped short name, fitting templates such as
     * member={0} and memberUid={1}.
     */
    public String formatGroupMembershipFilter(LdapUserInfo userInfo, LdapDomain domain) {

        String dn = escape(userInfo.getDn(), false);
        String username = escape(userInfo.getName(), false);

        return domain.getGroupMembershipFilter().replaceAll("\\{0\\}", Matcher.quoteReplacement(dn))
                .replaceAll("\\{1\\}", Matcher.quoteReplacement(username));
    }

    /**
     * Returns the root DN alone when either part is blank; otherwise ou=People and dc=corp give
     * ou=People,dc=corp.
     */
    public String formatUserSearchBase(LdapDomain domain) {
        if (StringUtil.isWhite(domain.getUserSearchBase()) || StringUtil.isWhite(domain.getRootDn()))
            return domain.getRootDn();

        return domain.getUserSearchBase() + "," + domain.getRootDn();
    }

    public String formatGroupSearchBase(LdapDomain domain) {
        if (StringUtil.isWhite(domain.getGroupSearchBase()) || StringUtil.isWhite(domain.getRootDn()))
            return domain.getRootDn();

        return domain.getGroupSearchBase() + "," + domain.getRootDn();
    }

    /**
     * Ignores the error details and keeps the NamingException as cause.
     */
    public void handleBindException(NamingException cause) {
        throw new BadCredentialsException("Bad credentials", cause);
    }

    /**
     * Hex-escapes \, (, ), NUL and, unless allowAsterisk, *. Other ASCII passes through; remaining
     * characters become their UTF-8 bytes in lowercase hex, so é becomes \c3\a9. input must not be
     * null.
     */
    protected String escape(String input, boolean allowAsterisk) {
        // Escapes LDAP search filter special characters
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

          switch(c) {
          case '\\': result.append("\\5c"); break;
          case '*':  if (allowAsterisk) result.append("*"); else result.append("\\2a");  break;
          case '(':  result.append("\\28"); break;
          case ')':  result.append("\\29"); break;
          case '\0': result.append("\\00"); break;
          default:
            if (c <= 0x7f) result.append(c);
            else if (c >= 0x80) try { // escape UTF8 multi-byte characters to bytes specified in hex
                String chars = String.valueOf(c);
                // A high surrogate followed by its low surrogate is encoded as one code point, and
                // i++ skips the pair's second char; an unpaired surrogate is encoded on its own.
                if (Character.isHighSurrogate(c) && i + 1 < input.length() && Character.isLowSurrogate(input.charAt(i + 1))) {
                    chars = input.substring(i, i + 2);
                    i++;
                }
                byte[] utf8bytes = chars.getBytes("UTF8");
                // %02x prints a negative byte as its unsigned two-digit value, so 0xc3 gives c3.
                for(byte b : utf8bytes) result.append(String.format("\\%02x", b));
              } catch (UnsupportedEncodingException e) {
                // Ignore if UTF8 is unsupported
              }
          }
        }

        return result.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultUserSearchFilter() {
        return defaultUserSearchFilter;
    }

    public String getDefaultGroupSearchFilter() {
        return defaultGroupSearchFilter;
    }

    public String getDefaultGroupMembershipFilter() {
        return defaultGroupMembershipFilter;
    }

    public String getDefaultGroupMembershipAttribute() {
        return defaultGroupMembershipAttribute;
    }

    public int getDefaultGroupMembershipType() {
        return defaultGroupMembershipType;
    }

    public void setDefaultUserSearchFilter(String filter) {
        this.defaultUserSearchFilter=filter;
    }
    public void setDefaultGroupSearchFilter(String filter) {
        this.defaultGroupSearchFilter=filter;
    }

    public void setDefaultGroupMembershipFilter(String filter) {
        this.defaultGroupMembershipFilter=filter;
    }

    public void setDefaultGroupMembershipAttribute(String attribute) {
        this.defaultGroupMembershipAttribute=attribute;
    }

    public void setDefaultGroupMembershipType(int type) {
        this.defaultGroupMembershipType=type;
    }

    public String getDefaultUserSearchBase() {
        return defaultUserSearchBase;
    }

    public String getDefaultGroupSearchBase() {
        return defaultGroupSearchBase;
    }

    public void setDefaultUserSearchBase(String filter) {
        this.defaultUserSearchBase=filter;
    }
    public void setDefaultGroupSearchBase(String filter) {
        this.defaultGroupSearchBase=filter;
    }

    public String escapeRelativeDN(String val) {
        return(Rdn.escapeValue(val));
    }

    /**
     * LdapName numbers RDNs from the rightmost, so inserting each rebuilt RDN at the front keeps
     * the original order. getValue yields the unescaped value, which escapeRelativeDN escapes
     * afresh, and the final LdapName parse checks the result. On any exception the error is logged
     * and the input is returned unchanged.
     */
    public String escapeDistinguishedName(String distinguishedName) {
        try {
            LdapName ln = new LdapName(distinguishedName);

            StringBuilder dnBuilder = new StringBuilder();

            for(int rdnIdx = 0; rdnIdx < ln.size(); rdnIdx++) {
                Rdn rdn = ln.getRdn(rdnIdx);
                String valEsc = escapeRelativeDN(rdn.getValue().toString());

                if (dnBuilder.length() > 0) {
                    dnBuilder.insert(0, ",");
                }

                dnBuilder.insert(0, String.format("%s=%s", rdn.getType(), valEsc));
            }

            distinguishedName = new LdapName(dnBuilder.toString()).toString();
        } catch (Exception ex) {
            logger.error(String.format("Unexpected error escaping the distinguished name: %s", distinguishedName), ex);
        }

        return(distinguishedName);
    }
}
