/*
 * Votes on method calls whose config attributes begin with a settable prefix. It pulls the first
 * AuthorizationAware argument from the intercepted MethodInvocation or JoinPoint, takes its secure
 * id, and matches "secureId#permission" against each granted authority, used as a regular
 * expression. Subclasses override getDomainObjectInstance and getSecureId to change where the id
 * comes from, while vote keeps the matching rules. Before checking, it reads an IntelliPermission
 * level from IntelliPermissionService, and it may raise that level after a grant.
 */
package com.selsario.skywalk.security.vote;

import com.selsario.skywalk.common.dto.AuthorizationAware;
import com.selsario.skywalk.security.service.IntelliPermission;
import com.selsario.skywalk.security.service.IntelliPermissionService;

import java.util.Collection;

import org.aopalliance.intercept.MethodInvocation;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.CodeSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Supports authorization caused by accessing of the action defined in APIs
 *
 */
public class ObjectVoter extends BaseVoter implements AccessDecisionVoter<Object> {

    private static Logger logger = LoggerFactory.getLogger(ObjectVoter.class);

    /**
     * supports(ConfigAttribute) reads the prefix through getObjectPrefix, so a subclass that
     * overrides the getter changes which attributes this voter handles.
     */
    private String objectPrefix = "object#";
    /**
     * Set by getDomainObjectInstance only for MethodInvocation secure objects and used only in log
     * messages; JoinPoint calls leave whatever value an earlier call stored.
     */
    protected String methodName;

    protected Logger getLogger() {
        return logger;
    }

    /**
     * Gets the objectPrefix.
     *
     * @return the objectPrefix
     */
    public String getObjectPrefix() {
        return objectPrefix;
    }

    /**
     * Sets the objectPrefix. Note, attribute starting with this prefix are
     * considered "valid".
     *
     * @param objectPrefix
     *            the new object prefix
     */
    public void setObjectPrefix(String objectPrefix) {
        this.objectPrefix = objectPrefix;
    }

    /**
     * This implementation supports any ConfigAttribute which starts with the
     * configured object prefix.
     *
     * @param attribute
     *            the attribute
     *
     * @return true if config attribute start with configured object prefix,
     *         otherwise false
     */
    @Override
    public boolean supports(ConfigAttribute attribute) {
        if ((attribute.getAttribute() != null) && attribute.getAttribute().startsWith(getObjectPrefix())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This implementation supports only {@link MethodInvocation} and
     * {@link JoinPoint} types of secure objects.
     *
     * @param clazz
     *            the class to check
     *
     * @return true if the secure object is all type of
     *         {@link MethodInvocation} and {@link JoinPoint}, otherwise false
     */
    @Override
    public boolean supports(Class<?> clazz) {
        // Accepting only these two types is what lets getDomainObjectInstance cast any object that
        // is not a MethodInvocation to JoinPoint.
        if (MethodInvocation.class.isAssignableFrom(clazz)) {
            return true;
        }
        else if (JoinPoint.class.isAssignableFrom(clazz)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Both branches produce the declared parameter types alongside the actual arguments, so the
     * index of the first parameter declared AuthorizationAware selects its argument. A null result
     * means there is no such parameter, and vote then skips the attribute.
     */
    protected Object getDomainObjectInstance(Object secureObject) {
        Class<?>[] params;
        Object[] args;

        if (secureObject instanceof MethodInvocation) {
            MethodInvocation invocation = (MethodInvocation) secureObject;
            methodName = invocation.getMethod().getName();
            params = invocation.getMethod().getParameterTypes();
            args = invocation.getArguments();
        }
        else {
            JoinPoint jp = (JoinPoint) secureObject;
            params = ((CodeSignature) jp.getStaticPart().getSignature()).getParameterTypes();
            args = jp.getArgs();
        }

        for (int i = 0; i < params.length; i++) {
            // Supports AuthorizationAware type of parameter
            if (AuthorizationAware.class.isAssignableFrom(params[i])) {
                return args[i];
            }
        }
        return null;
    }

    protected String getSecureId(Object domainObject) {
        return ((AuthorizationAware) domainObject).getSecureId();
    }

    @Override
    public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
        // An ALL level returns ACCESS_GRANTED before any attribute is examined, even when none of
        // them carries this voter's prefix.
        IntelliPermission intelliPermissionGranted = IntelliPermissionService.getIntelliPermissionGranted();
        if (intelliPermissionGranted == IntelliPermission.ALL) {
            getLogger().trace("full access granted to {} by intelliPermission", methodName);
            return ACCESS_GRANTED;
        }

        // Becomes ACCESS_DENIED once a supported attribute with at least three tokens is reached,
        // or when an empty secure id is met, so foreign or short attributes alone leave the voter
        // abstaining.
        int result = ACCESS_ABSTAIN;
        IntelliPermission maxIntelliPermissionToGrant = IntelliPermissionService.getDefaultIntelliPermission();

        authorization_check:
        for (ConfigAttribute attribute : attributes) {
            if (this.supports(attribute) && this.supports(object.getClass())) {
                // Attempt to find a matching granted authority
                Object domainObject = getDomainObjectInstance(object);

                if (domainObject == null) {
                    getLogger().debug("unable to get domain object which implements AuthorizationAware in {}", methodName);
                    continue;
                }

                String secureId = getSecureId(domainObject);

                // without a secure id there is nothing to match an authority against
                if (secureId == null || secureId.length() == 0) {
                    getLogger().debug("access denied because there is no secure id");
                    result = ACCESS_DENIED;
                    // The break ends the whole loop, so one attribute with an empty secure id
                    // denies access even if a later attribute could have granted it.
                    break;
                }
                getLogger().debug("{}:secureId={}", methodName, secureId);

                String annotationConfig = attribute.getAttribute();
                getLogger().debug("{}:annotation={}", methodName, annotationConfig);

                // Required config is "prefix#...#permission"
                // Optional config is "prefix#...#permission#intelliPermission"
                String[] tokens = annotationConfig.split("#");
                // Example: "object#42" splits into two tokens and is skipped with the result
                // unchanged; "object#item#read" yields the permission "read" from tokens[2], and
                // tokens[1] is not used.
                if (tokens.length < 3) {
                    continue;
                }
                result = ACCESS_DENIED;
                Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();

                String annotationPermission = tokens[2];
                // Example: secure id "42" with permission "read" gives "42#read", which an
                // authority "42#read" or ".*#read" grants, since String.matches must match the
                // whole requirement.
                String requirement = secureId + "#" + annotationPermission;

                IntelliPermission attributeIntelliPermission = maxIntelliPermissionToGrant;
                // The parsed fourth token replaces the baseline level for this attribute only when
                // compareTo ranks it higher; a lower or equal level leaves the baseline in place.
                if(tokens.length > 3) {
                    IntelliPermission intelliPermissionToGrant = IntelliPermissionService.parseIntelliPermissionMode(tokens[3]);
                    if(intelliPermissionToGrant.compareTo(attributeIntelliPermission)>0) {
                        attributeIntelliPermission = intelliPermissionToGrant;
                    }
                }

                // ReadOnly EA allows full read access
                if(intelliPermissionGranted == IntelliPermission.READ && READ_PERMISSION.equals(annotationPermission))
                {
                    // Under a READ level, any attribute whose permission is exactly "read" is
                    // granted without consulting authorities, and the break stops the loop with
                    // that result.
                    getLogger().trace("read access granted to {} by intelliPermission", methodName);
                    maxIntelliPermissionToGrant = attributeIntelliPermission;
                    result = ACCESS_GRANTED;
                    break;
                }

                for (GrantedAuthority ga : authorities) {
                    // the granted authority is used as a pattern for the requirement
                    String grantedAuthority = ga.getAuthority();
                    getLogger().debug("{}:granted authority={}" , methodName, grantedAuthority);
                    // The authority is the pattern and the requirement is the input, so regex
                    // metacharacters such as "." or "*" in an authority let it match many secure
                    // ids.
                    if (requirement.matches(grantedAuthority)) {
                        getLogger().debug("{}:access granted", methodName);
                        maxIntelliPermissionToGrant = attributeIntelliPermission;
                        result = ACCESS_GRANTED;
                        // The labelled break leaves the outer attribute loop, so the first
                        // attribute that matches any authority decides both the grant and the
                        // level carried with it.
                        break authorization_check;
                    }
                }
            }
        }

        if (result == ACCESS_DENIED) {
            getLogger().debug("{}:access denied", methodName);
        } else if (result == ACCESS_ABSTAIN) {
            getLogger().trace("access abstain");
        } else {
            getLogger().trace("{}:access granted", methodName);

            if(intelliPermissionGranted == null)
            {
                //normal state
                intelliPermissionGranted = IntelliPermission.NONE;
            }

            // The level changes only after a grant, and only upward: a null stored level is
            // compared as NONE, and the service is called only when the carried level ranks above
            // it.
            if(maxIntelliPermissionToGrant.compareTo(intelliPermissionGranted)>0)
            {
                IntelliPermissionService.setIntelliPermissionGranted(maxIntelliPermissionToGrant);
            }
        }

        return result;
    }
}
