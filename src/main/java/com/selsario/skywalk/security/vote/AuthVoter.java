/*
 * Votes on Spring Security config attributes that begin with "auth#". It grants access to any
 * authentication that reports itself authenticated and whose name is not "anonymousUser", and
 * denies all others. When no attribute carries the prefix the vote stays ACCESS_ABSTAIN. Every
 * matching attribute gives the same outcome for a given authentication, so their order does not
 * change the result.
 */
package com.selsario.skywalk.security.vote;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;

/**
 * User are authorized to access if the user is not anonymous
 */
public class AuthVoter implements AccessDecisionVoter<Object> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final String methodPrefix = "auth#";
    private final String anonymousUserName = "anonymousUser";

    @Override
    public boolean supports(ConfigAttribute attribute) {
        return ((attribute.getAttribute() != null) && attribute.getAttribute().startsWith(methodPrefix));
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return true;
    }

    @Override
    public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
        int result = ACCESS_ABSTAIN;

        for (ConfigAttribute attribute : attributes) {
            if (this.supports(attribute)) {
                // A token can report isAuthenticated() as true yet carry the anonymous name, so
                // the name check is what turns it into a denial; failing either test gives
                // ACCESS_DENIED.
                if (!(authentication.isAuthenticated() && !anonymousUserName.equals(authentication.getName()))) {
                    result = ACCESS_DENIED;
                } else {
                    result = ACCESS_GRANTED;
                }
            }
        }

        if (result == ACCESS_DENIED) {
            logger.debug("{}:access denied", authentication.getName());
        } else if (result == ACCESS_ABSTAIN) {
            logger.trace("access abstain");
        }

        return result;
    }
}
