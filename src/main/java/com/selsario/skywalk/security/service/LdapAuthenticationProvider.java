/*
 * Authenticates username/password tokens against the directory domains that a domain service
 * reports as active for the user, then maps the user's directory groups onto local group accounts,
 * their first role and that role's authorities. authenticate tries the domains in order and
 * delegates to doAuthentication, which calls bindAndSearchForUser to find the user's entry and
 * possibly its groups, then binds again as the user's DN when the password is not yet proven.
 * bindAsUser is the one place that builds the JNDI environment and walks a domain's URL list.
 * Other helpers search groups by pattern, find a domain's Netbios name and turn DNS SRV records
 * into LDAP URLs. The injected referral, scope, timeout and mechanism settings are shared by every
 * bind and search.
 */
package com.selsario.skywalk.security.service;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.security.dao.JdbcAuthorityDao;
import com.selsario.skywalk.security.dao.JdbcRoleDao;
import com.selsario.skywalk.security.dao.JdbcUserAccountDao;
import com.selsario.skywalk.security.dto.ActiveDirectoryLdapSchema;
import com.selsario.skywalk.security.dto.AuthenticationDetails;
import com.selsario.skywalk.security.dto.Authority;
import com.selsario.skywalk.security.dto.AuthorizationData;
import com.selsario.skywalk.security.dto.CustomLdapSchema;
import com.selsario.skywalk.security.dto.LdapDomain;
import com.selsario.skywalk.security.dto.LdapSchema;
import com.selsario.skywalk.security.dto.LdapUserInfo;
import com.selsario.skywalk.security.dto.Role;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.util.StringEncryptor;
import com.selsario.skywalk.system.service.SystemInfoService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Spring Security calls supports first and passes only accepted token types to authenticate; the
 * remoting annotation also exposes the bean's public methods to Flex remoting clients.
 */
@Service("ldapAuthenticationProvider")
@RemotingDestination
public class LdapAuthenticationProvider implements AuthenticationProvider
{
    @Autowired
    @Qualifier("stringEncryptor")
    private StringEncryptor            encryptor;

    /**
     * Supplies the ordered list of active domains for a username; the list must not be null,
     * because authenticate calls size() on it directly.
     */
    @Autowired
    private LdapDomainService          ldapDomainService;

    /**
     * The three DAOs are read only by getLdapUserRoles: a group account by its "group@domain"
     * name, then that account's roles, then the authorities of one role.
     */
    @Autowired
    private JdbcAuthorityDao           jdbcAuthorityDao;

    @Autowired
    private JdbcUserAccountDao         jdbcUserAccountDao;

    @Autowired
    private JdbcRoleDao                jdbcRoleDao;

    @Logging
    private Logger                     logger;

    /**
     * The JDK's built-in LDAP provider; the read and connect timeout keys set in bindAsUser are
     * properties of this provider.
     */
    private static final String        CONTEXT_FACTORY_CLASS   =
            "com.sun.jndi.ldap.LdapCtxFactory";

    /*
     * Values injected from configuration properties
     */
    @Value("${admin.ldap.default.port}")
    private int                        ldapDefaultPort         = 389;

    @Value("${admin.ldaps.default.port}")
    private int                        ldapsDefaultPort        = 636;

    /**
     * Passed as Context.REFERRAL on every bind, so "follow" makes JNDI chase referrals itself. The
     * initializers here hold only until Spring injects the configured property values.
     */
    @Value("${admin.ldap.referral}")
    private String                     ldapReferral            = "follow";

    /**
     * Applied to every SearchControls built in this class; the property must hold one of the
     * SearchControls scope constants 0, 1 or 2, and SUBTREE_SCOPE (2) searches the base entry and
     * all its descendants.
     */
    @Value("${admin.ldap.search.scope}")
    private int                        ldapSearchScope         =
            javax.naming.directory.SearchControls.SUBTREE_SCOPE;

    /*
     * Read timeout for LDAP operation in ms
     */
    @Value("${admin.ldap.read.timeout}")
    private int                        ldapReadTimeout         = 60000;

    /*
     * Connect timeout for LDAP socket connection in ms
     */
    @Value("${admin.ldap.connect.timeout}")
    private int                        ldapConnectTimeout      = 5000;

    /*
     * Optimization: Allow skipping LDAP lookup if binding to a Active Directory
     * domain with UPN successfully
     */
    @Value("${admin.ldap.optimize.ad.upn.bind}")
    private boolean                    allowUpnBindForAd       = true;

    /**
     * Sent as Context.SECURITY_AUTHENTICATION; with "simple" the principal and password go to the
     * server in the bind request itself.
     */
    @Value("${admin.ldap.authentication.protocol}")
    private String                     ldapAuth                = "simple";

    /**
     * Known LDAP server schemas
     */
    @Autowired
    private ActiveDirectoryLdapSchema  adLdapSchema;

    /**
     * Chosen by getLdapSchema for every schema string other than "AD".
     */
    @Autowired
    private CustomLdapSchema           customLdapSchema;

    /**
     * Used only to put the system's OS name into the access-denied messages.
     */
    @Autowired
    private SystemInfoService		   systemInfoService;

    /*
     * DNS SRV record type
     */
    private static final String        DNS_SRV                 = "SRV";

    /* (non-Javadoc)
     * @see org.springframework.security.authentication.AuthenticationProvider#supports(java.lang.Class)
     */
    @Override
    public boolean supports(Class<?> authentication)
    {
        // Also accepts subclasses of the username/password token; authenticate casts without
        // checking and relies on this filter.
        if (UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication)) {
            return true;
        }

        return false;

    }

    /* (non-Javadoc)
     * @see org.springframework.security.authentication.AuthenticationProvider#authenticate(org.springframework.security.core.Authentication)
     */
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException
    {
        // The cast holds because the provider manager only passes tokens for which supports
        // returned true.
        UsernamePasswordAuthenticationToken authToken =
                (UsernamePasswordAuthenticationToken) authentication;
        String username = authToken.getName();
        // Credentials must be a String here; any other type fails the cast before the directory is
        // reached.
        String password = (String) authToken.getCredentials();
        // Blank input is rejected before any directory call, because an LDAP simple bind with a
        // name and an empty password is treated by many servers as an unauthenticated bind that
        // succeeds.
        if (StringUtil.isWhite(username) || StringUtil.isWhite(password)) {
            throw new BadCredentialsException("Username or password is empty");
        }

        // The details object must already be an AuthenticationDetails; it is filled with account
        // type, roles and domain below and moved onto the new token.
        AuthenticationDetails details = (AuthenticationDetails) authToken.getDetails();

        /*
         * Load every LDAP domain that has configured with the array
         */
        Authentication newAuthentication = null;
        List<LdapDomain> domains = ldapDomainService.getActiveLdapDomainList(username);
        if (domains.size() == 0) {
            /*
             * If no LDAP domain is found, pass the authentication to the next
             * provider
             */
            logger.debug("{} is not authenticated by LDAP provider.", username);
            // Returning null follows the AuthenticationProvider contract: the provider manager
            // moves on to the next provider instead of failing the login.
            return null;
        }

        /*
         * Iterate through the domain list and try to authenticate with an
         * active domain, then stop
         */
        LdapDomain authenticatedDomain = null;
        List<String> groups = null;
        AuthenticationException lastException = null;
        // The first domain whose doAuthentication returns normally wins and later domains are
        // never tried. Every failure type thrown by the helpers extends AuthenticationException,
        // so an unreachable domain A followed by a working domain B still authenticates the user
        // against B.
        for (LdapDomain ld : domains) {
            try {
                groups = doAuthentication(username, password, ld);
                authenticatedDomain = ld;
            } catch (AuthenticationException ae) {
                logger.debug("Authenticating {} with {} failed. Trying the next available domain.",
                        username, ld.getDomain());
                lastException = ae;
                continue;
            }
            // Reached only after a success, since the catch block always continues.
            break;
        }

        if (authenticatedDomain == null) {
            // lastException is set here, because the list is non-empty and each pass that did not
            // break stored its exception; only the last domain's failure is rethrown, earlier ones
            // are just logged at debug.
            throw lastException;
        }

        /*
         * For every group user belongs to, check whether the group is one of
         * local accounts. If it is a match, include the group role to the user.
         */
        if (groups != null && groups.size() > 0) {
            // Group names are qualified with the domain the user actually bound to, so the same
            // group name on two domains maps to two different local accounts.
            LdapRoles ldapRoles =
                    getLdapUserRoles(authenticatedDomain.getDomain(), username, groups);
            AuthorizationData authorities = ldapRoles.getAuthData();
            List<String> auths = authorities.getAuthorities();
            Collection<? extends GrantedAuthority> grantedAuthorities =
                    AuthorityUtils.createAuthorityList(auths.toArray(new String[auths.size()]));
            // The three-argument constructor marks the token as authenticated.
            newAuthentication =
                    new UsernamePasswordAuthenticationToken(username, password, grantedAuthorities);
            details.setUserAccountType(UserAccount.Type.EXTERNAL_GROUP);
            details.setRoleString(ldapRoles.getRoles());
            details.setLdapDomain(authenticatedDomain.getDomain());
            // A bind can succeed and the login still be denied: when none of the user's groups
            // matches a local group account, the role list is empty and access is refused.
            if(details.getRoleString().size() ==0)
            	throw new InsufficientAuthenticationException("User "+username+" is not authorized to access "+systemInfoService.getArrayOSName() +" array.");
            ((UsernamePasswordAuthenticationToken) newAuthentication).setDetails(details);
        } else {
        	// Only group-based access exists for directory users, so a user with no group list is
        	// refused even after a good bind.
        	throw new InsufficientAuthenticationException("User "+username+" is not authorized to access "+systemInfoService.getArrayOSName() +" array.");
        }

        return newAuthentication;
    }

    /**
     * Authorization data and role names granted to an LDAP user through the
     * groups of its domain.
     */
    protected static class LdapRoles
    {
        /**
         * authData holds the username and the flat authority strings; roles holds distinct role
         * names.
         */
        private AuthorizationData     authData;
        private List<String>       roles;

        public LdapRoles(AuthorizationData authData, List<String> roles)
        {
            this.authData = authData;
            this.roles = roles;
        }

        public AuthorizationData getAuthData()
        {
            return authData;
        }

        public void setAuthData(AuthorizationData authData)
        {
            this.authData = authData;
        }

        public List<String> getRoles()
        {
            return roles;
        }

        public void setRoles(List<String> roles)
        {
            this.roles = roles;
        }
    }

    /**
     * Maps the user's LDAP groups to the local group accounts and their roles.
     */
    protected LdapRoles getLdapUserRoles(String domainName, String username, List<String> groups)
    {
        String grpName;
        UserAccount currentGroup;
        List<String> grantedAuthorities = new ArrayList<String>();
        Set<String> grantedRoles = new HashSet<String>();
        List<Authority> authorities = new ArrayList<Authority>();
        for (String grp : groups) {
            // Local group accounts are stored as "group@domain", so group "g1" on domain "d1" is
            // looked up as "g1@d1"; groups with no such account are skipped.
            grpName = grp + "@" + domainName;
            currentGroup = jdbcUserAccountDao.findByName(grpName);
            if (currentGroup != null) {
                List<Role> roles = jdbcRoleDao.findByUserAccountId(currentGroup.getId());

                // Only retrieves the first matching role
                Role role = roles.get(0);
                // Authorities come only from the first role of the group account.
                List<Authority> grpAuth = jdbcAuthorityDao.findByRoleId(role.getId());
                authorities.addAll(grpAuth);
                // Role names go into a set, so a role reached through two groups is listed once,
                // while the authority list keeps repeats.
                grantedRoles.add(role.getName());
            }
        }
        for (Authority authority : authorities)
            grantedAuthorities.add(authority.getAuthority());

        AuthorizationData authData = new AuthorizationData(username, grantedAuthorities);

        // Turning the set into a list drops any ordering of the roles.
        return new LdapRoles(authData, new ArrayList<String>(grantedRoles));
    }

    /**
     * @param username
     * @param password
     * @param domain
     * @return the names of the groups the user belongs to
     */
    protected List<String> doAuthentication(String username, String password, LdapDomain domain)
    {
        // Now bind and check group membership
        LdapUserInfo userInfo = bindAndSearchForUser(username, password, domain, true);

        // A successful UPN bind already proved the password and gathered groups in the same
        // session, so no second bind is needed.
        if (userInfo.isAuthenticated() && userInfo.getGroups() != null)
            return userInfo.getGroups();

        DirContext ctx = null;
        try {
            // Check whether password is matched
            ctx = bindAsUser(userInfo.getDn(), password, domain);

            // Groups read from the membership attribute during an admin-bound search are returned
            // only after the user's own bind has succeeded; bindAsUser throws when the password is
            // wrong.
            if (userInfo.getGroups() != null)
            	return userInfo.getGroups();

            // Group search runs after the user's own bind
            return searchForGroupMembership(ctx, userInfo, domain);
        } finally {
            // The user's context is closed on every path, including the early return above and a
            // failed group search.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (Exception e) {
                    logger.debug(e.getMessage());
                }
            }
        }
    }

    private LdapSchema getLdapSchema(LdapDomain domain)
    {
        return getLdapSchema(domain.getSchema());
    }

    private LdapSchema getLdapSchema(String schema)
    {
        // Matching is exact and case-sensitive, so "ad" gets the custom schema; a null schema
        // string throws from the switch.
        switch (schema) {
            case "AD":
                return adLdapSchema;
            default:
                return customLdapSchema;
        }
    }

    /*
     * Bind (or search) the directory with the specified username and password
     */
    protected LdapUserInfo bindAndSearchForUser(
            String username,
            String password,
            LdapDomain domain,
            boolean delayGroupSearchByAdmin)
    {
        LdapUserInfo userInfo = new LdapUserInfo();
        userInfo.setName(username);

        DirContext ctx = null;

        /*
         * Optimization: try to bind with the specified username and password
         * when it is in UPN format
         */
        if (allowUpnBindForAd && "AD".equals(domain.getSchema()) &&
            adLdapSchema.isUPN(username) && password != null) {
            // A failed UPN bind throws from bindAsUser, so there is no fallback to the admin bind
            // for this domain; authenticated is set only after the bind returned.
            ctx = bindAsUser(username, password, domain);
            userInfo.setAuthenticated(true);
        }

        /*
         * Not bound with a username in UPN format; fall back to LDAP schema
         * search
         */
        if (ctx == null)
            ctx = bindAsAdmin(domain);

        // When the UPN bind worked, the user search below runs on the user's own context and sees
        // only what the user may read.
        LdapSchema ldapSchema = getLdapSchema(domain);
        String userSearchFilter = ldapSchema.formatUserSearchFilter(username, domain);
        String userSearchBase = ldapSchema.formatUserSearchBase(domain);

        SearchControls controls = new SearchControls();
        controls.setSearchScope(ldapSearchScope);

        NamingEnumeration<SearchResult> renum = null;
        try {
            // The early return still runs the finally block, which closes the context.
            if (StringUtil.isWhite(username))
                return userInfo;

            renum = ctx.search(userSearchBase, userSearchFilter, controls);
            // UsernameNotFoundException is not a NamingException, so it passes the catch blocks
            // below unchanged; authenticate treats it as a failure of this domain only.
            if (!renum.hasMore()) {
                throw new UsernameNotFoundException("Unable to find user information for " +
                                                    username + " on domain " + domain.getDomain());
            }

            // Only the first match is used; further entries matched by the filter are ignored.
            SearchResult result = renum.next();
            String dn = result.getNameInNamespace();
            userInfo.setDn(dn);
            List<String> groups = null;
            try {
                // In attribute mode the group DNs come from the user entry itself; otherwise a
                // separate group search is needed.
                if (domain.getGroupMembershipType() == LdapSchema.GROUP_MEMBERSHIP_ATTRIBUTE) {
                    Attribute memberOf = result.getAttributes().get(domain.getGroupMembershipAttribute());
                    if (memberOf != null && memberOf.size() > 0) {
                        groups = new ArrayList<String>();
                        for (int i = 0; i < memberOf.size(); i++) {
                            String memberOfDN = memberOf.get(i).toString();
                            // Each group DN is escaped and then read once for its CN, so a user in
                            // N groups costs N extra round trips.
                            memberOfDN = ldapSchema.escapeDistinguishedName(memberOfDN);
                            Attributes atts = ctx.getAttributes(memberOfDN, new String[] { "CN" });
                            Attribute att = atts.get("CN");
                            groups.add(att.get().toString());
                        }
                    }
                } else {
                    // doAuthentication passes true, so the search-based lookup runs here only on a
                    // user-bound context; otherwise groups stays null and doAuthentication
                    // searches after the user's own bind.
                    if (!delayGroupSearchByAdmin || userInfo.isAuthenticated()) {
                        groups = searchForGroupMembership(ctx, userInfo, domain);
                    }
                }
                userInfo.setGroups(groups);
            } catch (NamingException ne1) {
                traceNamingException(ne1, "bindAndSearchForUser-locateGroup");
                throw new InternalAuthenticationServiceException("Cannot find group information for " +
                                                                 username + " on domain " +
                                                                 domain.getDomain(), ne1);
            }
        } catch (NamingException ne) {
            traceNamingException(ne, "bindAndSearchForUser-locateUser");
            throw new InternalAuthenticationServiceException("Cannot locate user information for " +
                                                             username + " on domain " +
                                                             domain.getDomain(), ne);
        } finally {
            // ctx is never null at this point in practice, since bindAsUser either returns a
            // context or throws.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (Exception e) {
                    logger.debug(e.getMessage());
                }
            }
        }

        return userInfo;
    }

    /**
     * Bind with the specified LDAP domain's admin credential
     * @param domain
     * @return DirContext of bound
     */
    protected DirContext bindAsAdmin(LdapDomain domain)
    {
        String username = domain.getAdminUsername();

        String password = domain.getAdminPassword();

        LdapSchema schema = getLdapSchema(domain);
        String bindPrincipal = schema.formatBindPrincipal(username, domain);

        // Blank values are turned into "" because a Hashtable rejects null values; an empty
        // principal with an empty password makes an anonymous bind.
        if (StringUtil.isWhite(bindPrincipal))
            bindPrincipal = "";

        if (StringUtil.isWhite(password))
            password = "";

        // For non-AD domains a non-empty principal must contain "=" after its first character:
        // "cn=admin,dc=x" passes, while "admin" (-1) or "=x" (0) fails.
        if (!"AD".equals(domain.getSchema()) && bindPrincipal.length() > 0 &&
            bindPrincipal.indexOf("=") <= 0) {
            /*
             * For non-AD domains, must check and fail upfront if a username is
             * specified with no LDAP attribute
             */
            throw new UsernameNotFoundException("Username of the directory server must be a full DN");
        }

        // Bind with the directory provider using the LDAP admin or AD service
        // account
        return bindAsUser(bindPrincipal, password, domain);
    }

    /**
     * Binds to the first reachable LDAP server of the domain.
     */
    protected DirContext bindAsUser(String bindPrincipal, String password, LdapDomain domain)
    {
        // Each URL is tried in order with a fresh environment, so settings from a failed attempt
        // never carry over.
        String[] urls = domain.getUrls();
        String domainName = domain.getDomain();

        LdapSchema ldapSchema = getLdapSchema(domain);
        for (int i = 0; i < urls.length; i++) {

            String url = urls[i].trim();

            try {
                Hashtable<String, String> env = new Hashtable<String, String>();
                env.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY_CLASS);
                env.put(Context.PROVIDER_URL, url);
                env.put(Context.SECURITY_PRINCIPAL, bindPrincipal);
                env.put(Context.SECURITY_CREDENTIALS, password);
                env.put(Context.SECURITY_AUTHENTICATION, ldapAuth);

                // Using connect and read timeout extension to JDK
                env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(ldapReadTimeout));
                // Both timeouts are given to the provider as millisecond strings.
                env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(ldapConnectTimeout));

                // Setting LDAPS protocol
                if ((url.toLowerCase().startsWith("ldaps://")) || domain.isTlsRequired()) {
                    env.put(Context.SECURITY_PROTOCOL, "ssl");
                }

                // Referral handling
                env.put(Context.REFERRAL, ldapReferral);

                // Creating the context performs the bind, so wrong credentials surface as an
                // exception here.
                return new InitialDirContext(env);
            } catch (NamingException e) {
                // An unreachable server moves on to the next URL; failing on the last one throws.
                // With three URLs, a failure at i = 2 ends the loop with this exception.
                if (e instanceof CommunicationException) {
                    if (i >= urls.length - 1)
                        throw new AuthenticationServiceException("All LDAP servers were not reachable.",
                                                                 e);

                    logger.warn("The LDAP server {} is not reachable. Retry with the next available LDAP server.",
                                url, e);
                    continue;
                } else if (e instanceof OperationNotSupportedException ||
                           e instanceof javax.naming.AuthenticationException) {
                    // The schema decides how a refused or unsupported bind is reported; if it
                    // returns without throwing, the next URL is tried with the same credentials.
                    ldapSchema.handleBindException(e);
                    continue;
                }

                // Any other naming error stops at once without trying the remaining URLs.
                throw new InternalAuthenticationServiceException("Failed to bind " + bindPrincipal +
                                                                 " to " + url, e);
            }
        }

        // Reached when the URL array is empty or every bind error was handled by the schema
        // without throwing.
        throw new InternalAuthenticationServiceException("Failed to bind " + bindPrincipal + " to " +
                                                         domainName);
    }

    /**
     * Searches the names of the groups the user is a member of.
     * @param context
     * @param userInfo
     * @param domain
     * @return the group names
     */
    protected List<String> searchForGroupMembership(DirContext context,
                                                    LdapUserInfo userInfo,
                                                    LdapDomain domain)
    {
        // A set removes repeated group names.
        HashSet<String> groups = new HashSet<String>();

        SearchControls controls = new SearchControls();
        controls.setSearchScope(ldapSearchScope);

        LdapSchema ldapSchema = getLdapSchema(domain);
        // The schema builds the filter from the located user entry, so this must run after
        // bindAndSearchForUser has set the DN.
        String groupMembershipFilter =
                ldapSchema.formatGroupMembershipFilter(userInfo, domain);
        String groupSearchBase = ldapSchema.formatGroupSearchBase(domain);

        try {
            NamingEnumeration<SearchResult> renum =
                    context.search(groupSearchBase, groupMembershipFilter, controls);
            // A user in no groups fails this domain here, and authenticate then tries the next
            // domain.
            if (!renum.hasMore()) {
                throw new InsufficientAuthenticationException("Cannot find group information for " +
                                                              userInfo.getName() + " on domain " +
                                                              domain.getDomain());
            }

            while (renum.hasMore()) {
                SearchResult result = renum.next();
                // Entries without a cn attribute are skipped, not reported.
                Attribute att = result.getAttributes().get("cn");
                if (att != null)
                    groups.add(att.get().toString());
            }
        } catch (NamingException ne) {
            throw new InternalAuthenticationServiceException("Cannot find group information for " +
                                                             userInfo.getName() + " on domain " +
                                                             domain.getDomain(), ne);
        }

        return new ArrayList<String>(groups);
    }

    /**
     * Searches the names of the groups on the domain matching the pattern.
     */
    protected List<String> searchForGroupsOnDomain(LdapDomain ldapDomain, String groupPattern)
    {
        // Runs under the admin bind, independent of any user login.
        HashSet<String> groups = new HashSet<String>();

        String domainName = ldapDomain.getDomain();
        SearchControls controls = new SearchControls();
        controls.setSearchScope(ldapSearchScope);

        LdapSchema schema = getLdapSchema(ldapDomain);
        String groupSearchFilter =
                schema.formatGroupSearchFilter(groupPattern, ldapDomain);
        String groupSearchBase = schema.formatGroupSearchBase(ldapDomain);

        DirContext context = null;
        try {
            // Bind as admin
            context = bindAsAdmin(ldapDomain);

            try {
                NamingEnumeration<SearchResult> renum =
                        context.search(groupSearchBase, groupSearchFilter, controls);
                // Thrown inside the inner try, but it is not a NamingException, so it reaches the
                // caller unwrapped.
                if (!renum.hasMore()) {
                    throw new InternalAuthenticationServiceException("Unable to find group '" +
                                                                     groupPattern + "' on domain " +
                                                                     domainName);
                }

                while (renum.hasMore()) {
                    SearchResult result = renum.next();
                    Attribute att = result.getAttributes().get("cn");
                    if (att != null) {
                        groups.add(att.get().toString());
                    }
                }
            } catch (NamingException ne) {
                throw new InternalAuthenticationServiceException("Failed to retrieve group " +
                                                                 groupPattern + " from domain " +
                                                                 domainName, ne);
            }
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (Exception e) {
                    logger.debug(e.getMessage());
                }
            }
        }

        return new ArrayList<String>(groups);
    }

    /**
     * Looks up the Netbios name of the domain.
     */
    protected String queryNetbiosName(LdapDomain domain)
    {
        String domainName = domain.getDomain(), netbiosName = null;

        DirContext context = null;
        try {
            context = bindAsAdmin(domain);

            SearchControls controls = new SearchControls();
            controls.setSearchScope(ldapSearchScope);

            // The search runs in the configuration partition under the domain's root DN, where
            // partition entries carry the netbiosname attribute.
            String searchBase = "CN=Partitions,CN=Configuration," + domain.getRootDn();
            String searchFilter = "netbiosname=*";

            try {
                NamingEnumeration<SearchResult> renum =
                        context.search(searchBase, searchFilter, controls);
                // No match only logs; the name-prefix fallback below then applies.
                if (!renum.hasMore()) {
                    logger.warn("Unable to find Netbios name on domain {}.", domainName);
                }

                // When several partition entries match, the cn of the last one read wins.
                while (renum.hasMore()) {
                    SearchResult result = renum.next();
                    Attribute att = result.getAttributes().get("cn");
                    if (att != null) {
                        netbiosName = att.get().toString();
                    }
                }
            } catch (NamingException ne) {
                // Search errors are logged and never thrown, but a failed admin bind above still
                // propagates to the caller.
                logger.warn("Unable to query Netbios name on domain {}.", domainName);
            }
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (Exception e) {
                    logger.debug(e.getMessage());
                }
            }
        }

        // The fallback uses the first DNS label in upper case: "dom1.local" gives "DOM1"; a name
        // with no dot, or one starting with a dot, leaves null.
        if (netbiosName == null) {
            // Falls back to prefix of FQDN as Netbios.
            int i = domainName.indexOf(".");
            if(i > 0)
            	netbiosName = domainName.substring(0, i).toUpperCase();
        }

        return netbiosName;
    }

    private String[] constructLDAPUrls(Attributes ldapSRV, boolean tlsRequired)
            throws NamingException
    {
        List<String> domainServers = new ArrayList<String>();

        Attribute srvAttribute = ldapSRV.get(DNS_SRV);

        if (srvAttribute != null) {
            NamingEnumeration<?> enumeration = srvAttribute.getAll();
            while (enumeration.hasMoreElements()) {
                // An SRV value reads "priority weight port target", e.g. "0 100 389
                // dc1.dom1.local."; dropping the trailing dot and splitting gives port values[2] =
                // "389" and host values[3].
                String srvAttr = enumeration.next().toString().trim();
                /*
                 * Excluding trailing period in the list
                 */
                if (srvAttr.endsWith(".")) {
                    srvAttr = srvAttr.substring(0, srvAttr.length() - 1);
                }
                // Splitting on a single space assumes exactly one space between fields.
                String[] values = srvAttr.split(" ");
                if (!tlsRequired) {
                    // Exclude priority and weight fields (values[0] and
                    // values[1])
                    domainServers.add(String.format("ldap://%s:%s", values[3], values[2]));
                } else {
                    // The ldaps URL carries no port, so the provider's default ldaps port applies
                    // instead of the SRV port.
                    domainServers.add(String.format("ldaps://%s", values[3]));
                }
            }
        }

        // A missing SRV attribute yields an empty array.
        return domainServers.toArray(new String[0]);
    }

    /**
     * Try retrieving the SRV record of an AD server, by system DNS, then
     * directly by domain.
     * @param argDomain
     *            AD domain
     * @param tlsRequired
     *            indicate whether tls is required
     * @return array of LDAP urls
     * @throws NamingException
     */
    protected String[] nsLookupLdapService(String argDomain, boolean tlsRequired)
            throws NamingException
    {
        DirContext ctx = null;
        // The standard SRV name under which a domain advertises its LDAP servers over TCP.
        String ldapSRVName = String.format("_ldap._tcp.%s", argDomain);
        String svrIds[] = { DNS_SRV };
        Hashtable<Object, Object> env = new Hashtable<Object, Object>();

        Attributes attributes = null;
        boolean direct = false;

        try {
            // Without a provider URL the DNS provider uses the system's configured name servers.
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");

            // The loop runs at most twice: system DNS first, then the domain itself as name
            // server. If system DNS fails, direct becomes true and the loop continues; if the
            // second try also fails, it breaks and the exception below is thrown.
            while (true) {
                /*
                 * Use default DNS name server first, then the domain itself
                 */
                try {
                    ctx = new InitialDirContext(env);

                    attributes = ctx.getAttributes(ldapSRVName, svrIds);

                    logger.debug("Found LDAP SRV record of {} from {}.", argDomain, direct ? argDomain : "system DNS");

                } catch (NamingException ne) {
                    /*
                     * Failed to use system DNS, falling back to the domain name
                     */
                    if (direct)
                        logger.warn("Failed to lookup LDAP SRV record of {} directly from {}.", argDomain, argDomain);
                    else
                        logger.warn("Failed to lookup LDAP SRV record of {} from system DNS.", argDomain);

                    logger.debug("Reason:", ne);

                    if (ctx != null) {
                        try {
                            ctx.close();
                        } catch (Exception e) {
                        }
                    }

                    // Cleared so the finally block does not close the same context again.
                    ctx = null;
                }
                if (!direct) {
                    direct = true;
                    env.put(Context.PROVIDER_URL, "dns://" + argDomain);

                    // When the first pass already found the record, this skips the retry and
                    // returns straight away.
                    if (null == attributes)
                        continue;
                }
                if (null != attributes)
                    return constructLDAPUrls(attributes, tlsRequired);
                break;
            }
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (Exception e) {
                }
            }
        }

        throw new NamingException("Failed to lookup LDAP SRV record of " + argDomain + ".");
    }

    /**
     * Logs the parts of a naming exception at info and its causes at error with stack traces; the
     * whole body is guarded so that a logging failure never replaces the exception the caller is
     * about to throw.
     */
    private void traceNamingException(NamingException ex, String caller)
    {
        try {
            logger.info("Naming exception detected on {}", caller);
            logger.info("   message:       {}", ex.getMessage());
            logger.info("   explanation:   {}", ex.getExplanation());
            logger.info("   class:         {}", ex.getClass().toString());
            Object obj = ex.getResolvedObj();
            if (null != obj) {
                logger.info("  resolved:      {}", obj.toString());
            }
            Name remaining = ex.getRemainingName();
            if (null != remaining)
                logger.info("   remaining:     {}", remaining.toString());
            Name resolvedName = ex.getResolvedName();
            if (null != resolvedName)
                logger.info("   resolvedName:  {}", resolvedName.toString());
            Throwable exCause = ex.getCause();
            if (null != exCause) {
                logger.info("    cause:       {} - {}", exCause.toString(), exCause.getMessage());
                logger.error("    cause:        ", exCause);
            }
            exCause = ex.getRootCause();
            if (null != exCause) {
                logger.info("    rootCause:   {} - {}", exCause.toString(), exCause.getMessage());
                logger.error("    rootCause:   ", exCause);
            }
        } catch (Throwable th) {
            logger.debug("Failed to trace addtional information about naming exception", th);
        }
    }
}
// vi: sw=4 et sta sts=4
