/*
 * Exposes the container-authenticated user's name to the embedded WBEM server, using "guest" when
 * the request has no user principal; realm and username are always null.
 */
package com.selsario.smi.servlet;

import com.ws.wbem.jserver.embed.HttpPrincipal;

import java.security.Principal;

public class ServletPrincipal	implements HttpPrincipal
{
	String principle;
	
	public ServletPrincipal(Principal userPrincipal)
	{
		if (null != userPrincipal) {
			this.principle = userPrincipal.getName();
		} else {
			// Even an unauthenticated request gets a name.
			this.principle = "guest";
		}
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpPrincipal#getName()
	 */
	@Override
	public String getName() {
		return this.principle;
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpPrincipal#getRealm()
	 */
	@Override
	public String getRealm() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.HttpPrincipal#getUsername()
	 */
	@Override
	public String getUsername() {
		return null;
	}

}
