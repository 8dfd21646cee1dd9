package com.selsario.skywalk.security.vote;

import com.selsario.skywalk.security.service.IntelliPermission;
import com.selsario.skywalk.security.service.IntelliPermissionService;

import java.util.Collection;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Supports authorization which returns true if user has permission to
 * access the module Controller methods decorated with the
 * com.selsario.skywalk.security.aop.Permission annotation
 *
 */
public class MethodVoter extends BaseVoter implements AccessDecisionVoter<Object> {

    private static Logger logger = LoggerFactory.getLogger(MethodVoter.class);

    private String methodPrefix = "method#";
    /**
     * Holds the name of the last intercepted method and is used only in log messages.
     */
    private String methodName = "";

    public String getMethodPrefix() {
        return methodPrefix;
    }

    /**
     * Sets the methodPrefix. Note, attribute starting with this prefix are
     * considered "valid".
     *
     * @param methodPrefix
     *            the new method prefix
     */
    public void setMethodPrefix(String methodPrefix) {
        this.methodPrefix = methodPrefix;
    }

    /**
     * This implementation supports any ConfigAttribute which starts with the
     * configured method prefix.
     *
     * @param attribute
     *            the attribute
     *
     * @return true if config attribute start with configured method prefix,
     *         otherwise false
     */
    @Override
    public boolean supports(ConfigAttribute attribute) {
        if ((attribute.getAttribute() != null) && attribute.getAttribute().startsWith(getMethodPrefix())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This implementation supports every type of secure object.
     *
     * @param clazz
     *            the secure object
     *
     * @return always true
     */
    @Override
    public boolean supports(Class<?> clazz) {
        return true;
    }

    /**
     * This implementation cycles through the provided attributes, and for each
     * supported attribute checks the granted authorities of the user. Returns
     * ACCESS_GRANTED as soon as one authority permits access to the action.
     *
     * @param authentication
     *            the autehntication
     * @param object
     *            the secure object
     * @param attributes
     *            the configuration attributes for the secure object
     *
     * @return {@link #ACCESS_GRANTED} if a supported config attribute has a
     *         matching authority, {@link #ACCESS_ABSTAIN} if no attribute was
     *         checked, otherwise {@link #ACCESS_DENIED}.
     */
    @Override
    public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {

        // The level held by IntelliPermissionService is read once. ALL returns before any
        // attribute is examined.
        IntelliPermission intelliPermissionGranted = IntelliPermissionService.getIntelliPermissionGranted();
         if (intelliPermissionGranted == IntelliPermission.ALL) {
             logger.trace("full access granted to {} by intelliPermission", methodName);
             return ACCESS_GRANTED;
         }

        int result = ACCESS_ABSTAIN;
        // Starts at the default level and only rises as attributes ask for more. It is stored only
        // if access is granted.
        IntelliPermission maxIntelliPermissionToGrant = IntelliPermissionService.getDefaultIntelliPermission();

        // Labelled so the inner authority loop can end the whole vote on the first match.
        authorization_check1:
        for (ConfigAttribute attribute : attributes) {
            if (this.supports(attribute)) {
                // Attempt to find a matching granted authority

                //get method name for logging purpose
                if (object instanceof MethodInvocation) {
                    MethodInvocation invocation = (MethodInvocation) object;
                    methodName = invocation.getMethod().getName();
                }

                String annotationConfig = attribute.getAttribute();
                logger.debug("{}:annotation:{}",methodName, annotationConfig);

                // Required default config is "method#module#permission"
                // Optional config is "method#module#permission#intelliPermission"
                String[] tokens = annotationConfig.split("#");
                // Attributes with fewer than three fields are skipped and leave the result
                // unchanged. A vote made only of these abstains.
                if(tokens.length < 3) {
                    continue;
                }
                // A well-formed attribute turns the default into deny. A later match can still
                // grant.
                result = ACCESS_DENIED;
                Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();

                String module = tokens[1];
                String permission = tokens[2];

                // The optional fourth field is parsed and kept if it is higher by compareTo. Only
                // the attribute that grants contributes.
                IntelliPermission attributeIntelliPermission = maxIntelliPermissionToGrant;
                if(tokens.length > 3) {
                    IntelliPermission intelliPermissionToGrant = IntelliPermissionService.parseIntelliPermissionMode(tokens[3]);
                    if(intelliPermissionToGrant.compareTo(attributeIntelliPermission)>0) {
                        attributeIntelliPermission = intelliPermissionToGrant;
                    }
                }

                // ReadOnly EA allows full read access
                if(intelliPermissionGranted == IntelliPermission.READ && READ_PERMISSION.equals(permission))
                {
                    logger.trace("read access granted to {} by intelliPermission", methodName);
                    maxIntelliPermissionToGrant = attributeIntelliPermission;
                    result = ACCESS_GRANTED;
                    break;
                }

                if(mainReadEnabled && MAIN_MODULE_NAME.equals(module) && READ_PERMISSION.equals(permission))
                {
                    maxIntelliPermissionToGrant = attributeIntelliPermission;
                    result = ACCESS_GRANTED;
                    break authorization_check1;
                }

                boolean isDataModule = false;
                // Counts the slashes in the required module, e.g. "data/x" gives 1.
                int i = StringUtils.countMatches(module, "/");
                if(module.equals("data")){
                    isDataModule = true;
                }

                for (GrantedAuthority ga : authorities) {
                    String grantedAuthority = ga.getAuthority();
                    logger.debug("{}:granted authority:{}",methodName, grantedAuthority);
                    String newModule;

                    // For "data", the text before the first '/' and the text after the last '#'
                    // are each used as a regex. For example, "data/pool/#read" yields module
                    // "data" and permission "read". The authority must also have a non-empty
                    // permission part.
                    if(isDataModule){
                        int endModuleIndex = grantedAuthority.indexOf("/");
                        int startPermissionIndex = grantedAuthority.lastIndexOf("#");
                        if(endModuleIndex > 0 && startPermissionIndex > 0 && startPermissionIndex < (grantedAuthority.length() - 1)){
                            String grantedModule = grantedAuthority.substring(0, endModuleIndex);
                            String grantedPermission = grantedAuthority.substring(startPermissionIndex + 1);
                            if(module.matches(grantedModule) && permission.matches(grantedPermission)){
                                maxIntelliPermissionToGrant = attributeIntelliPermission;
                                result = ACCESS_GRANTED;
                                break authorization_check1;
                            }
                        }
                    }

                    // pad the module with slashes up to the depth of the granted authority
                    int j = StringUtils.countMatches(grantedAuthority,"/");
                    newModule = module;
                    int diff = j-i;
                    if(!newModule.endsWith("/")){
                        for(int k=0;k<diff;k++){
                            newModule+="/";
                        }

                    }
                    String moduleAndPermission = newModule + "#" + permission;
                    logger.debug("{}:new requirement={}",methodName, moduleAndPermission);
                    // The granted authority is the regex and must match the whole requirement.
                    if (moduleAndPermission.matches(grantedAuthority)) {
                        maxIntelliPermissionToGrant = attributeIntelliPermission;
                        result = ACCESS_GRANTED;
                        break authorization_check1;
                    }
                }
            }
        }

        if (result == ACCESS_DENIED) {
            logger.debug("{}:access denied", methodName);
        } else if (result == ACCESS_ABSTAIN) {
            logger.trace("access abstain");
        }
        else {
            logger.trace("{}:access granted", methodName);

            // Null is treated as NONE only for the comparison below.
            if(intelliPermissionGranted == null)
            {
                //normal state
                intelliPermissionGranted = IntelliPermission.NONE;
            }

            // The stored level is only ever raised here, never lowered.
            if(maxIntelliPermissionToGrant.compareTo(intelliPermissionGranted)>0)
            {
                IntelliPermissionService.setIntelliPermissionGranted(maxIntelliPermissionToGrant);
            }
        }

        return result;
    }


}
