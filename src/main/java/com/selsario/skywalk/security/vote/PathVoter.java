/*
 * Reuses ObjectVoter's vote for attributes beginning with "path#", taking the first method
 * argument as a String path instead of an AuthorizationAware object. getSecureId normalises that
 * path: it drops the snapshot part and any Local, Replica or System container segment, and pads
 * the path to at least two slashes. It then prefixes the result with Module.DATA and
 * Module.DIVIDER, and the result is matched against authorities as in ObjectVoter.
 */
package com.selsario.skywalk.security.vote;

import com.selsario.skywalk.common.dto.Module;

import java.util.Collection;
import java.util.regex.Pattern;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.CodeSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;

/**
 * Supports authorization caused by accessing of the data defined in APIs:
 * "data/{fsname}@{snapshot}/{path}", supports wild cards
 * Extend ObjectVoter and overrides some functions
 *
 */
public class PathVoter extends ObjectVoter implements AccessDecisionVoter<Object>{

    private static Logger logger = LoggerFactory.getLogger(PathVoter.class);

    private String pathPrefix = "path#";
    private static Pattern containerPattern = Pattern.compile("/(Local|Replica|System)/");

    /**
     * Overriding both accessors points ObjectVoter.supports at pathPrefix, so the inherited
     * objectPrefix field is no longer consulted.
     */
    @Override
    public String getObjectPrefix() {
        return pathPrefix;
    }

    @Override
    public void setObjectPrefix(String objectPrefix) {
        this.pathPrefix = objectPrefix;
    }

    @Override
    protected Logger getLogger(){
        return logger;
    }

    @Override
    protected Object getDomainObjectInstance(Object secureObject){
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

        // Only the first parameter is inspected; when it is not a String the result is null, and
        // vote skips the attribute.
        if (String.class.isAssignableFrom(params[0])) {
            return (String) args[0];
        }

        return null;
    }

    @Override
    protected String getSecureId(Object domainObject){
        // "data/{fsName}@{snapshot}/{path}"
        String zfsPath = (String) domainObject;

        // strip off the snapshot name
        int i = zfsPath.indexOf("@");
        // The test i > 0 keeps a path that starts with "@" whole.
        if (i > 0 ){
            zfsPath = zfsPath.substring(0, i);
        }

        // Example: "tank/Replica/home@daily" became "tank/Replica/home" above and becomes
        // "tank/home" here; one slash is then added, giving "tank/home/".
        zfsPath = containerPattern.matcher(zfsPath).replaceAll("/");

        // make sure the path has at least two slashes
        int occurance = StringUtils.countMatches(zfsPath, "/");
        int numSlashToAdd = 2 - occurance;
        // With two or more slashes numSlashToAdd is zero or negative and nothing is appended;
        // "tank" becomes "tank//".
        for(int j=0; j<numSlashToAdd; j++){
            zfsPath += "/";
        }

        return Module.DATA + Module.DIVIDER + zfsPath;
    }

    @Override
    public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
        return super.vote(authentication, object, attributes);
    }
}
