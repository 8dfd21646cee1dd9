/*
 * Authenticates a JMX connection from a credentials array and returns a read-only Subject that
 * wraps the resulting Spring Security Authentication. The first two elements are the username and
 * password. One reserved account whose password starts with "PASSWORD:" is checked against its
 * locally stored password. Every other login goes through AuthenticationService. The
 * Authentication is then read back from the thread's SecurityContextHolder, and optional later
 * elements (origin node id, remote address, ticket, HA token and permission level) are copied into
 * its AuthenticationDetails.
 */
package com.selsario.skywalk.jmx.service;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.security.dto.AuthenticationDetails;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.dto.VcenterAccount;
import com.selsario.skywalk.security.service.AuthenticationService;
import com.selsario.skywalk.security.service.IntelliPermission;
import com.selsario.skywalk.security.service.LocalUserDetailService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

public class UserJmxAuthenticator implements JMXAuthenticator
{
	@Logging
	private Logger logger;

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private LocalUserDetailService localUserDetailService;

	/* (non-Javadoc)
	 * @see javax.management.remote.JMXAuthenticator#authenticate(java.lang.Object)
	 */
	@Override
	public Subject authenticate( Object credentials )
	{
		// Null and non-array input get different messages, and both reject the connection with a
		// SecurityException before any lookup is made.
		if( !(credentials instanceof String[]) )
		{
			if( credentials == null )
			{
				throw new SecurityException( "Credentials required" );
			}
			throw new SecurityException( "Credentials should be String[]" );
		}
		final String[] aCredentials = (String[])credentials;
		// A one-element array holding only a username is rejected here. Element 0 is the username
		// and element 1 is the password.
		if( aCredentials.length < 2 )
		{
			throw new SecurityException( "Credentials should have at least 2 elements" );
		}
		String username = aCredentials[0];
		String password = aCredentials[1];
		logger.debug( "Jmx authenticating principle '{}'.", username );
		try
		{
			// special vcenter account: the peer sends the stored password prefixed with "PASSWORD:"
			if( username.equals("vcenter_user") && password != null && password.startsWith("PASSWORD:")) {
				authenticateVcenterOnPeer(username, password);
			} else {
				authenticationService.authenticatePrincipal( username, password, false );
			}
		}
		catch( final BadCredentialsException be )
		{
			// A BadCredentialsException has its extra information cleared and is rethrown as is.
			// Any other failure is wrapped, so callers only ever see BadCredentialsException.
			be.clearExtraInformation();
			throw be;
		}
		catch( final Exception e )
		{
			throw new BadCredentialsException( "User JMX Authentication failed. ", e );
		}
		final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// Arrays of four or more elements read the realm from element 2 and the origin node id
		// from element 3. Shorter arrays go straight to building the Subject.
		if( aCredentials.length >= 4 )
		{
			// aCredentials[3] has the origin node id (sender UUID) of the client.
			final String realm = aCredentials[2];
			final String originNodeId = aCredentials[3];
			String remoteUserAddress = "";
			String caseTicket = "";
			// The remote address and ticket stay as empty strings unless at least six elements are
			// sent, so a four-element array sets both fields to "".
			if( aCredentials.length >= 6 )
			{
				// aCredentials[4] has the address of the original user
				// invoking the gui.
				remoteUserAddress = aCredentials[4];
				// aCredentials[5] has the case ticket from the original
				// user invoking the gui.
				caseTicket = aCredentials[5];
			}
			// The permission is reset to NONE before the token check, so it can only be raised
			// when the HA token below validates.
			final Object details = auth.getDetails();
			if( details == null || !(details instanceof AuthenticationDetails) )
			{
				// When the details are not AuthenticationDetails, none of the extra fields can be
				// recorded, and the Subject is returned without them.
				return new Subject( true, Collections.singleton( auth ), Collections.EMPTY_SET, Collections.EMPTY_SET );
			}
			((AuthenticationDetails)details).setRemoteAddress( remoteUserAddress );
			((AuthenticationDetails)details).setTicket( caseTicket );
			((AuthenticationDetails)details).setIntelliPermissionGranted( IntelliPermission.NONE );
			((AuthenticationDetails)details).setOriginNodeId( originNodeId );
			// aCredentials[6] has the intelli permission token of the original user
			// invoking the gui.
			// aCredentials[7] has the intelli permission level of the original user
			// invoking the gui.
			if( aCredentials.length >= 8 )
			{
				// The token and level are read only when eight or more elements are present. The
				// level is raised only if the token is not blank, the parsed level is not NONE,
				// and the token authenticates against the reserved HA account in the database.
				final String haToken = aCredentials[6];
				final IntelliPermission intelliPermissionGranted = IntelliPermission
						.fromName( aCredentials[7] );
				if( !StringUtil.isWhite( haToken ) )
				{
					if( intelliPermissionGranted != IntelliPermission.NONE )
					{
						try
						{
							// the HA token is checked against the account reserved for HA
							authenticationService.authenticatePrincipalToDBOnly(
									"account_reserved_for_zebi_ha", haToken, false );
							((AuthenticationDetails)details)
									.setIntelliPermissionGranted( intelliPermissionGranted );
						}
						catch( final Exception e )
						{
							// A rejected token leaves the permission at NONE but does not fail the
							// login.
							logger.debug( "Invalid HA token from {}", originNodeId );
						}
					}
				}
			}
		}
		// The first argument makes the Subject read-only. The Authentication is its single
		// principal, and there are no credentials.
		return new Subject( true, Collections.singleton( auth ), Collections.EMPTY_SET,
				Collections.EMPTY_SET );
	}

	/**
	 * Loads the fixed account from the local user service and, on a match, stores an authenticated
	 * VcenterAccount in the security context for authenticate to read back.
	 */
	private void authenticateVcenterOnPeer(String username, String encryptedPassword)
	{
		UserDetails user = null;
		user = localUserDetailService.loadUserByUsername("vcenter_user");
			// A missing or disabled account fails with a BadCredentialsException that has an empty
			// message.
			if( user != null && user.isEnabled())
			{
				final String password_from_db = user.getPassword();
				// The whole supplied string, prefix included, must equal the stored password byte
				// for byte in UTF-8. Different lengths also give false.
				if( password_from_db != null
						&& MessageDigest.isEqual( encryptedPassword.getBytes( StandardCharsets.UTF_8 ),
								password_from_db.getBytes( StandardCharsets.UTF_8 ) ) )
				{
					VcenterAccount vcenterAuth = new VcenterAccount( user, null );
					AuthenticationDetails details = new AuthenticationDetails();
					// The details mark the account type as USER_DB, and this is the only detail
					// set on this path.
					details.setUserAccountType(UserAccount.Type.USER_DB);
					vcenterAuth.setDetails(details);
					vcenterAuth.setAuthenticated( true );

					SecurityContextHolder.getContext().setAuthentication(vcenterAuth);
				} else {
					throw new BadCredentialsException("");
				}

			} else {
				throw new BadCredentialsException("");
			}
	}
}
