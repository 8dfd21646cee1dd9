/*
 * Exposes authority lookups and updates, keyed by a role or a user account, as a Spring service
 * and Flex remoting destination. Each method takes the id from its argument and delegates to the
 * inherited DAO, cast to AuthorityDao. Access is checked per method through its @Secured
 * attribute.
 */
package com.selsario.skywalk.security.service;

import com.selsario.skywalk.common.event.ServiceEvent;
import com.selsario.skywalk.common.service.BaseRepositoryService;
import com.selsario.skywalk.security.dao.AuthorityDao;
import com.selsario.skywalk.security.dto.Authority;
import com.selsario.skywalk.security.dto.Role;
import com.selsario.skywalk.security.dto.UserAccount;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("authorityService")
@RemotingDestination
public class AuthorityService extends BaseRepositoryService<Authority, ServiceEvent> {

	@Autowired
	public AuthorityService(AuthorityDao dao) {
		// The base class keeps this DAO as baseDao, and the methods below cast it back, so it must
		// be an AuthorityDao.
		super(dao, ServiceEvent.class); 
	}
	
	public AuthorityService() {
	}
	
	@Secured("object#role#read")
	public List<Authority> findByRole(Role role) {
		return ((AuthorityDao)baseDao).findByRoleId(role.getId());
	}
	
	@Secured("object#admin#read")
	public List<Authority> findByUserAccount(UserAccount account) {
		return ((AuthorityDao)baseDao).findByUserAccountId(account.getId());
	}	
	
	@Secured("object#role#update_authority")
	public int[] updateByRole(Role role, List<Authority> list) {
		return ((AuthorityDao)baseDao).updateByRoleId(role.getId(), list);
	}
		
	@Secured("object#admin#update_authority")
	public int[] updateByUserAccount(UserAccount account, List<Authority> list) {
		return ((AuthorityDao)baseDao).updateByUserAccountId(account.getId(), list);
	}
 
}
