package com.selsario.skywalk.security.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.common.dao.DataRetrievalFailureException;
import com.selsario.skywalk.security.dto.UserAccount;

import java.util.List;

public interface UserAccountDao extends BaseDao<UserAccount> {
	/* In case the object is not found, it will throw an exception */
	// TODO: shouldn't this be UserAccount.Type also?
	public UserAccount loadByName(String name) throws DataRetrievalFailureException;

	/* Simply returns the object, will not throw exception if it cannot be found */
	public UserAccount findByName(String userName);
	
	public List<UserAccount> findByRoleId(Long id);

	/**
	 * In JdbcUserAccountDao, the type is compared by its enum ordinal.
	 */
	public List<UserAccount> loadAllByType(UserAccount.Type type);

	/* Simply returns the object, will not throw exception if it cannot be found */
	public UserAccount findByNameType(String name, UserAccount.Type type);

	/* Simply returns the object, will not throw exception if it cannot be found */
	public UserAccount findByMatchingNameType(String userNameRegex, UserAccount.Type type);

	public void disable2FA(String username);

	public void enable2FA(String username, boolean isUsing2FA, String secret);
}
