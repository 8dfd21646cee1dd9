package com.selsario.smi.jserver.soma;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.security.dto.Authority;
import com.selsario.skywalk.security.dto.AuthorizationData;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.smi.jserver.soma.SelsarioRoleSupport.JSERVER_ROLE;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.jserver.AuthService;
import com.ws.wbem.jserver.AuthServiceType;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.security.auth.Subject;
import javax.wbem.WBEMException;
import javax.wbem.client.PasswordCredential;
import javax.wbem.client.UserPrincipal;
import javax.wbem.provider.ProviderHandle;

import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * SelsarioAuthService is a implementation of AuthService, which integrates Zebi Spring Security 
 * with JServer authentication.
 *
 */
public final class SelsarioAuthService implements AuthService
{
    private ProviderHandle mProviderHandle;
    /**
     * Every failure is logged twice, once to the JServer java.util.logging logger and once through
     * slf4j.
     */
    private static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver"); 
    private AuthenticationService authService;
    private final org.slf4j.Logger logger = LoggerFactory.getLogger(SelsarioAuthService.class);
    
    //---------------------------------------------------------------------------------------------
/**
     * authenticate authenticates a user. For basic authentication,
     * the Subject contains a UserPrincipal and PasswordCredential. If this is a
     * certificate-based authentication, the Subject might be empty.
     * <p>
     * If authentication fails, we throw an exception, and JServer will
     * return CIM error "Access Denied"
     * to the client. Otherwise, if authentication succeeds, we return
     * an authentication token.
     *
     * @param subject the subject of authentication
     * @param clientHost the hostname of the client machine
     *
     * @return the authentication token
     * @exception WBEMException An exception of reasons for failure
     */
    public String authenticate( Subject subject, String clientHost )
        throws WBEMException 
    {
    // Only the first principal and first credential are used, and set iteration order decides
    // which one that is when there are several. Either value stays null when the subject carries
    // none, and it is passed on as null.
    String user = null;
        String password = null;
        
        // We only support user name & password based authentication
            
        Set<UserPrincipal> upSet = subject.getPrincipals(UserPrincipal.class);
            if( !upSet.isEmpty() ) 
            {
            UserPrincipal up = upSet.iterator().next();
            user = up.getName();
            }
        
        Set<PasswordCredential> pcSet = subject.getPrivateCredentials(PasswordCredential.class);
        if (!pcSet.isEmpty()) 
        {
        	PasswordCredential pc = pcSet.iterator().next();
           	// The credential's char array is copied into a String here.
           	password = new String(pc.getUserPassword());
        }
        
        //Authenticate against Zebi
        if (authService != null) {
	    	// The Authentication is stored in SecurityContextHolder for the calling thread, and
	    	// sessionCompleted clears it again.
	    	try {
	    		/* get authentication from Zebi
	    		 * if login fail, Spring bean will throw exception, so there is no need to
	    		 * check authentication and null value beyond the Spring bean
				 */
				Authentication authentication = authService.authenticatePrincipalToDBOnly(user, password, true);	
				//set authentication in SecurityContext
				SecurityContextHolder.getContext().setAuthentication(authentication);
			} catch (Exception e) {
				// Any exception, including a rejected login, becomes the same generic
				// access-denied error, so the client is never told the cause.
				mLogger.log(Level.SEVERE, "Failed to get authorization data from Zebi. Access denied. ", e);
				logger.error("Failed to get AuthorizationData from Spring bean. Zebi Access Denied. ", e);
				throw GenericOperationErrors.getAccessDeniedException();	
			}
        }
        
        // The token is a fresh random UUID string with no link to the user, and nothing here
        // records it.
        UUID uuid = UUID.randomUUID();
        String guid = uuid.toString();

        return( guid );
    }

    //---------------------------------------------------------------------------------------------
/**
     * authorizeRequest is called for every request received from
     * a client before the request is actually processed. This is for
     * providers who want to authorize actions based on user roles.
     *
     * @param subject the subject of authentication
     * @param operation the type of CIM operation
     * @param sessionToken the session token associated with this request
     * @param ns the namespace of the request
     */
    public void authorizeRequest( Subject subject, 
                                  String operation, 
                                  String sessionToken, 
                                  CIMObjectPath ns )
        throws WBEMException 
    {
        String user = null;

        Set<UserPrincipal> upSet = subject.getPrincipals(UserPrincipal.class);
        if( !upSet.isEmpty() ) 
        {
            UserPrincipal up = upSet.iterator().next();
            user = up.getName();
        }

        // Examine the CIM request against the user's roles
        JSERVER_ROLE[] roleNames = mapZebiAuthoritiesToCIMRoles();
        
        // for roles, we map all Zebi Authorities to CIM roles and grant highest level of 
        // authority among all the roles.
        JSERVER_ROLE highestRole = JSERVER_ROLE.ROLE_READONLY;
        
        // JSERVER_ROLE is declared as ADMINISTRATOR, OPERATOR, READONLY, so a lower ordinal means
        // more rights and compareTo < 0 keeps the more privileged role. For example, [READONLY,
        // OPERATOR] gives OPERATOR. Starting from READONLY means the result is never weaker than
        // read-only.
        for (JSERVER_ROLE role: roleNames) {
        	if (role.compareTo(highestRole) < 0) 
        		highestRole = role;
        }
        
        // authorizeRole returns normally only when the operation is allowed. Otherwise it throws
        // access-denied.
        SelsarioRoleSupport rs = new SelsarioRoleSupport();
        rs.authorizeRole( highestRole, operation );
        mProviderHandle.getProperty("javax.wbem.provider.ClientHost");
    }

/**
     * mapZebiAuthoritiesToCIMRole maps the Zebi authorities to CIM roles, based on authority rules 
     * defined in Zebi.
     * If to get authority data from Zebi, get empty authority data of empty authority, then
     * throw exception.
     * @return the CIM role for each Zebi authority
     * @throws WBEMException 
     */
    private JSERVER_ROLE[] mapZebiAuthoritiesToCIMRoles() throws WBEMException 
    {
		// A null result and an empty authority list both end in access-denied, so a user with no
		// authorities cannot run even read-only operations.
		AuthorizationData authorityData = authService.obtainAuthorizationData();
		if (authorityData == null ) {
			mLogger.log(Level.SEVERE, "Failed to get authorization data from Zebi. Access denied. ");
			logger.error("Failed to get AuthorizationData from Spring bean. Zebi Access Denied. ");
			throw GenericOperationErrors.getAccessDeniedException();
		}
		
		List<String> authorities = authorityData.getAuthorities();
		if (authorities.size() <= 0) {
			mLogger.log(Level.SEVERE, "Failed to get authorities from Zebi authority data. Access denied. ");
			logger.error("Failed to get AuthorizationData from Spring bean. Zebi Access Denied. ");
			throw GenericOperationErrors.getAccessDeniedException();
		}
		
		//now map authorities to CIM roles
		JSERVER_ROLE[] roleNames = new JSERVER_ROLE[authorities.size()];
		// Only an exact match with the authority string built from this Authority maps to
		// administrator.
		String systemAuthority = new Authority(0L, 0, "*", "*", "root").getAuthority();
		for (int i = 0; i < authorities.size(); i++) {
			String authority = authorities.get(i);
			// The checks run in this order: exact match first, then a plain substring search for
			// "(operate)" or "(.*)". Both are literal text, not regexes. For example, "x(operate)"
			// maps to operator, and anything else maps to read-only.
			if (authority.equals(systemAuthority) ) {
				roleNames[i] =  JSERVER_ROLE.ROLE_ADMINISTRATOR;
			} else if (authority.contains("(operate)") || authority.contains("(.*)")) {
				// assume authority for operator is of the following pattern *(operate), and full control authority, *(.*)
				roleNames[i] =  JSERVER_ROLE.ROLE_OPERATOR;
			} else {
				//default to ROLE_READONLY
				roleNames[i] = JSERVER_ROLE.ROLE_READONLY;
			}
		}
		
		return roleNames;
    }
    //---------------------------------------------------------------------------------------------
    /**
     * close is called by JServer to indicate that the service is being
     * destroyed and is no longer in use.
     */
    public void close()
    {
        // Nothing to do
    }

    //---------------------------------------------------------------------------------------------
    /**
     * initialize is called by JServer when the authentication service instance
     * is created at startup.
     *
     * @param providerClient a provider client
     */
    public void initialize( ProviderHandle providerClient )
        throws WBEMException 
    {
        mProviderHandle = providerClient;
        //Initialize Zebi authentication service
        try {
			// A failed bean lookup is reported with the same access-denied error used for a failed
			// login.
			authService = (AuthenticationService)SpringApplicationContext.getBean("authenticationService");
		} catch (Exception e) {
			mLogger.log(Level.SEVERE, "Failed to get authentication service Spring bean from Zebi. Access denied. ");
			logger.error("Failed to get authentication service Spring bean. Zebi access denied. ");
			throw GenericOperationErrors.getAccessDeniedException();
		}
    }

    //---------------------------------------------------------------------------------------------
    /**
     * sessionCompleted is called by JServer to indicate that the particular
     * session referenced by the sessionToken has been completed and any
     * session specific data associated with the sessionToken can safely
     * be cleared.
     *
     * @param sessionToken the id of the session being completed
     */
    public void sessionCompleted( String sessionToken )
    {
    	// This clears only the authentication held for the calling thread's security context.
    	SecurityContextHolder.getContext().setAuthentication(null);   
    }

    public AuthServiceType getType()
    {
        return( AuthServiceType.THIRDPARTY );
    }

    /**
     * Looks up the CIM_Identity keyed by "<schema>:<userName>" in the interop namespace. For
     * example, user "admin" gives InstanceID schema name + ":admin". Any lookup failure returns
     * null, so callers must check for it.
     */
    private CIMInstance getIdentityInstance( String userName )
    {
        CIMProperty kp = new CIMProperty<String>( "InstanceID",
                                         CIMDataType.STRING_T,
                                         JServerProperties.getSchemaName() + 
                                         ":" + userName,
                                         true );

        CIMObjectPath opIdentity =
            new CIMObjectPath(
                 null,null,null,
                 JServerProperties.getInteropNamespace(),
                 JServerSettings.replaceSchemaClassName("CIM_Identity"),
                 new CIMProperty[] { kp } );

        try 
        {
            return( mProviderHandle.getInstance( opIdentity, null ) );
        } 
        catch( Exception e ) 
        {
            mLogger.log(Level.INFO, "Could not find CIM_Identity instance for " +
                                    "user - rejecting.", e);
            logger.info("Could not find CIM_Identity instance for user - rejecting.", e);
            return( null );
        }
    }

}
