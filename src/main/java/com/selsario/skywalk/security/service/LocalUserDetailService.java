/*
 * Resolves a login name to a Spring Security principal. It reads the account by name and turns
 * each stored authority string into a granted authority. It then packs these, with the numeric
 * account id, into a User subclass.
 */
package com.selsario.skywalk.security.service;

import com.selsario.skywalk.security.dao.AuthorityDao;
import com.selsario.skywalk.security.dao.UserAccountDao;
import com.selsario.skywalk.security.dto.Authority;
import com.selsario.skywalk.security.dto.UserAccount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Loads the accounts of the useraccount table for the login: the stored password digest, the
 * enabled flag, and the authorities granted to the account and to its roles.
 */
@Service("localUserDetailService")
public class LocalUserDetailService implements UserDetailsService {

	@Autowired
	private UserAccountDao userAccountDao;

	@Autowired
	private AuthorityDao authorityDao;

	/**
	 * Lookup is by exact name through the account DAO. The authority query is keyed by the account
	 * id rather than the name, and the same id is carried into the principal.
	 */
	@Override
	public UserAccountDetail loadUserByUsername(String username) throws UsernameNotFoundException {
		UserAccount account = userAccountDao.findByName(username);
		if (account == null) {
			// An unknown name ends the load here, before any authority query runs.
			throw new UsernameNotFoundException("User '" + username + "' is not found.");
		}
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		for (Authority authority : authorityDao.findByUserAndRole(account.getId())) {
			authorities.add(new SimpleGrantedAuthority(authority.getAuthority()));
		}
		// Spring's User constructor rejects a null password, so an account without a stored digest
		// gets an empty string instead of failing the load.
		return new UserAccountDetail(account.getId(), account.getUsername(),
				account.getPassword() == null ? "" : account.getPassword(), account.isEnabled(), authorities);
	}

	/**
	 * The principal of a local login, which also knows the account id.
	 */
	public static class UserAccountDetail extends User {

		private static final long serialVersionUID = 1L;

		/**
		 * Account id of the row, kept beside the name so holders of the principal need no second
		 * lookup.
		 */
		private final long userId;

		public UserAccountDetail(long userId, String username, String password, boolean enabled,
				Collection<? extends GrantedAuthority> authorities) {
			// Only the enabled flag comes from the account. Account expiry, credential expiry and
			// lock are always passed as true, so none of them can block this principal.
			super(username, password, enabled, true, true, true, authorities);
			this.userId = userId;
		}

		public long getUserId() {
			return userId;
		}
	}
}
