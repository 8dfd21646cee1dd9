/*
 * Stores user accounts through the DAO-backed base service and then syncs roles and authorities,
 * acting on each part only when its dirty flag is set. save updates an existing row and create
 * inserts a new one, and both encrypt the password before the row is written. Only save may send a
 * password-changed event. Roles and authorities are synced independently, so a role-only change
 * writes no account row.
 */
package com.selsario.skywalk.security.service;

import com.selsario.skywalk.common.event.ServiceEvent;
import com.selsario.skywalk.common.service.BaseRepositoryService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.UserAccountEventData;
import com.selsario.skywalk.security.dao.UserAccountDao;
import com.selsario.skywalk.security.dto.UserAccount;
import com.selsario.skywalk.security.util.PasswordEncryptor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userAccountServiceHelper")
public class UserAccountServiceHelper extends BaseRepositoryService<UserAccount, ServiceEvent> {

	@Autowired
	@Qualifier("passwordEncryptor")
	public PasswordEncryptor passwordEncryptor;

	@Autowired
	public AuthorityService authorityService;

	@Autowired
	public RoleService roleService;

	@Autowired
	public EventCreatorIF eventCreatorIF;
	
    /**
     * The DAO and the ServiceEvent class are handed to the base service, which does the actual
     * insert and update.
     */
    @Autowired
    public UserAccountServiceHelper(UserAccountDao dao) {
        super( dao ,ServiceEvent.class ) ;
    }

    public UserAccountServiceHelper() {
        super();
    }

	@Override
	@Transactional
	public void save(UserAccount account) {
		// Encryption must happen before update so the row is written with the encrypted value, not
		// the plain one.
		if (account.isPropertyDirty()) {
			encryptPassword(account, true);
			super.update(account);
		}

		// This runs whether or not properties were dirty, so a role change alone still reaches the
		// role service.
		if (account.isRoleDirty()) {
			roleService.updateUserAccountRoles(account, account.getRoles());
		}

		if (account.isAuthorityDirty()) {
			authorityService.updateByUserAccount(account, account.getAuthorities());
		}
	}
	
	@Transactional
	public void create(UserAccount account) {
		// This mirrors save but inserts and passes false, so creating an account never sends a
		// password-changed event.
		if (account.isPropertyDirty()) {
			encryptPassword(account, false);
			super.insert(account);
		}

		if (account.isRoleDirty()) {
			roleService.updateUserAccountRoles(account, account.getRoles());
		}

		if (account.isAuthorityDirty()) {
			authorityService.updateByUserAccount(account, account.getAuthorities());
		}
	}
	
	/**
	 * Replaces the account's password in place; the notification flag decides whether a change is
	 * also announced.
	 */
	private void encryptPassword(UserAccount account, boolean sendNotification) {
		// encrypt password if not null, and not encrypted.
		String password = account.getPassword();
		// A null password, or one already starting with "PASSWORD:", is left untouched, so saving
		// the same account twice does not encrypt it again.
		if (password != null && !password.startsWith("PASSWORD:")) {
			account.setPassword(passwordEncryptor.encryptPassword(password));
			// MACHINE accounts never trigger the event; getType() must be non-null here or equals
			// throws.
			if (sendNotification && !account.getType().equals(UserAccount.Type.MACHINE)) {
				UserAccountEventData userAccountEventData = new UserAccountEventData(account.getType().name(), account.getUsername(), account.getDescription(),
						account.getRoles() );
				String username = account.getUsername();
				Map<String, String> eventDescriptionParameters = new HashMap<>();
				// The "<user_name>" key is a placeholder that the event description fills with the
				// username.
				eventDescriptionParameters.put("<user_name>", username);
				// Each event gets a fresh random UUID as its id, with the username and
				// "user-account-service" as its other general data.
				EventGeneralData eventGeneralData = new EventGeneralData(UUID.randomUUID().toString(), account.getUsername(),
						"user-account-service" ,eventDescriptionParameters) ;
				IEventTypeIF eventTypeIF = IntelliFlashEventTypeIF.USER_ACCOUNT_PASSWORD_CHANGED;
				eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class,
		                eventTypeIF,
		                eventGeneralData , new IntelliFlashEventDataIF(userAccountEventData) );
				// The log line is written only when an event was actually sent.
				logger.info("Password changed for User: " + account.getUsername() + ".");
			}
		}
	}
}
