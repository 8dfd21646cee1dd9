/*
 * Wraps a helper authenticator so that a cached authentication result comes back as a new token
 * carrying the caller's own details object. The helper produces the result. This class then
 * lowercases the principal for external-group accounts. It also copies the account type, role
 * string and LDAP domain from the cached result's details into the caller's details before
 * attaching them.
 */
package com.selsario.skywalk.security.service;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.security.dto.AuthenticationDetails;
import com.selsario.skywalk.security.dto.UserAccount;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Service;

@Service("cachedAuthenticationManager")
public class CachedAuthenticationManager implements AuthenticationManager {
    @Autowired
    @Qualifier("cachedAuthenticationManagerHelper")
    private CachedAuthenticationManagerHelper helper;
    @Logging
    private Logger                             logger;

    @Override
    public Authentication authenticate(Authentication token) throws AuthenticationException {
        // The cast requires the incoming token to be a UsernamePasswordAuthenticationToken; any
        // other type fails with a ClassCastException.
        Authentication cachedResult = helper.authenticate((UsernamePasswordAuthenticationToken) token);

        AuthenticationDetails details = (AuthenticationDetails) token.getDetails();
        String principal = cachedResult.getName();
        // The account type is read from the caller's details before it is overwritten below, so an
        // external-group name such as "Ops" becomes "ops".
        if (UserAccount.Type.EXTERNAL_GROUP.equals(details.getUserAccountType())) {
            principal = principal.toLowerCase();
        }
        // A new token is built instead of returning the cached one, so attaching the caller's
        // details never touches the cached object.
        UsernamePasswordAuthenticationToken authClone =
                new UsernamePasswordAuthenticationToken(
                        principal, cachedResult.getCredentials(), cachedResult.getAuthorities());
        // copy account type, role and LDAP domain from the cached result into the caller's details
        AuthenticationDetails cachedDetails = (AuthenticationDetails) cachedResult.getDetails();
        details.setUserAccountType(cachedDetails.getUserAccountType());
        details.setRoleString(cachedDetails.getRoleString());
        details.setLdapDomain(cachedDetails.getLdapDomain());
        authClone.setDetails(details);
        return authClone;
    }
}
