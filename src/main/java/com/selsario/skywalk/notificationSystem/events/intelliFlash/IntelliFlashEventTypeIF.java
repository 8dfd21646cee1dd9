package com.selsario.skywalk.notificationSystem.events.intelliFlash;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/***
* <p> This enum defines all the event types specific to the IntelliFlash (OS) product. </p>
*@see IEventTypeIF
*/
public enum IntelliFlashEventTypeIF implements IEventTypeIF  {

	/** 34000	Test event	Category= Test Event. Result Type= Information. Priority= High. State= Completed	Ack Req= Y. LogDB= Y. */
	
	TEST_EMAIL_EVENT(34000,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.TEST_EVENT,EventResultTypeIF.INFORMATION,EventPriorityIF.HIGH,EventStateIF.COMPLETED,"This is a Test event. "),new EventListenerData(EventListenerData.ACK_REQUIRED | EventListenerData.LOG_IN_DB)),
	/** 34001	Maintenance mode enabled	Category= Maintenance Mode. Result Type= Success. Priority= Medium. State= Completed	Ack Req= Y. LogDB= Y. */
	MAINTENANCE_MODE_ENABLED(34001,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.MAINTENANCE_MODE,EventResultTypeIF.SUCCESS,EventPriorityIF.MEDIUM,EventStateIF.COMPLETED,"Maintenance mode is enabled on controller '<node_name>'."),new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED |EventListenerData.LOG_AUDIT)),
	/** 34002	Maintenance mode disabled	Category= Maintenance Mode. Result Type= Success. Priority= Low. State= Completed	Ack Req= Y. LogDB= Y. */
	MAINTENANCE_MODE_DISABLED(34002,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.MAINTENANCE_MODE,EventResultTypeIF.SUCCESS,EventPriorityIF.LOW,EventStateIF.COMPLETED,"Maintenance mode is disabled on controller '<node_name>'."),new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED  |EventListenerData.LOG_AUDIT)),
	/** 34003	Diagnostic data uploaded	Category= Auto Support. Result Type= Success. Priority= Low. State= Completed	Ack Req= N. LogDB= Y. */
	DIAGNOSTIC_DATA_UPLOADED(34003,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.AUTO_SUPPORT,EventResultTypeIF.SUCCESS,EventPriorityIF.LOW,EventStateIF.COMPLETED,"<array_os_name> diagnostic data is uploaded to the Selsario IntelliCare server successfully from controller '<node_name>'."),new EventListenerData(EventListenerData.LOG_IN_DB  | EventListenerData.LOG_AUDIT)),
	/** 34004	Uploading diagnostic data to the IntelliCare server failed	Category= Auto Support. Result Type= Error. Priority= Low. State= Failed	Ack Req= Y. LogDB= Y. */
	DIAGNOSTIC_DATA_UPLOADING_FAILED(34004,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.AUTO_SUPPORT,EventResultTypeIF.ERROR,EventPriorityIF.LOW,EventStateIF.FAILED,"Unable to upload <array_os_name> diagnostic information to the Selsario IntelliCare server from controller '<node_name>'."),new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED |EventListenerData.LOG_AUDIT)),
	/** 34005	All alerts cleared	Category= Auto Support. Result Type= Success. Priority= Low. State= Completed	Ack Req= N. LogDB= Y. */
	ALERTS_CLEANUP_COMPLETED(34005,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.AUTO_SUPPORT,EventResultTypeIF.SUCCESS,EventPriorityIF.LOW,EventStateIF.COMPLETED,"Alerts cleared from controller '<node_name>'."),new EventListenerData(EventListenerData.LOG_IN_DB  |EventListenerData.LOG_AUDIT)),
	/** 34006	Customer information not configured	Category= Customer. Result Type= Warning. Priority= Low. State= Completed	Ack Req= Y. LogDB= Y. */
	INSUFFICIENT_CUSTOMER_INFO(34006,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.CUSTOMER,EventResultTypeIF.WARNING,EventPriorityIF.LOW,EventStateIF.COMPLETED,"Customer name and email information are not configured."),new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED)),
	/** 34007  Failed to send the Email Category= Email. Result Type= Error. Priority= Critical. State= Failed	Ack Req= Y. LogDB= Y. */
	EMAIL_SEND_FAILED(34007,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.EMAIL,EventResultTypeIF.ERROR,EventPriorityIF.CRITICAL,EventStateIF.FAILED,"Failed to send email with Subject -- [ <subject> ]."),new EventListenerData( EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED  |EventListenerData.LOG_AUDIT)),
	/** 34008	User Account created	Category= User Account. Result Type= Success. Priority= Medium. State= Completed	Ack Req= N. LogDB= Y. */
	USER_ACCOUNT_CREATED(34008,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.USER_ACCOUNT,EventResultTypeIF.SUCCESS,EventPriorityIF.MEDIUM,EventStateIF.COMPLETED,"User account is created for the user '<user_name>'."),new EventListenerData( EventListenerData.LOG_IN_DB  |EventListenerData.LOG_AUDIT)),
	/**  34009	User Account Deleted	Category= User Account. Result Type= Success. Priority= Medium. State= Completed	Ack Req= N. LogDB= Y. */
	USER_ACCOUNT_DELETED(34009,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.USER_ACCOUNT,EventResultTypeIF.SUCCESS,EventPriorityIF.MEDIUM,EventStateIF.COMPLETED,"User account is deleted for user '<user_name>'."),new EventListenerData( EventListenerData.LOG_IN_DB  |EventListenerData.LOG_AUDIT)),

	
	/** 34010	NTP  Server Time  Drift	Category= NTP Server. Result Type= Warning. Priority= Critical. State= Completed	Ack Req= Y. LogDB= Y. */
	NTP_SERVER_TIME_DRIFT(34010,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.NTP_SERVER,EventResultTypeIF.WARNING,EventPriorityIF.CRITICAL,EventStateIF.COMPLETED,"A time difference of <time_difference> seconds is detected between NTP server and the <array_os_name> controller."),new EventListenerData( EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED )),
	/** 34011	AD  Server Time  Drift	Category= AD Server. Result Type= Warning. Priority= Critical. State= Completed	Ack Req= Y. LogDB= Y. */	
	AD_SERVER_TIME_DRIFT(34011,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.AD_SERVER,EventResultTypeIF.WARNING,EventPriorityIF.CRITICAL,EventStateIF.COMPLETED,"A time difference greater than <time_difference> seconds is detected between AD server(s) and the <array_os_name> controller."),new EventListenerData( EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED  )) ,
	/** 34012	User Account Password Changed	Category= User Account. Result Type= Success. Priority= High. State= Completed	Ack Req= Y. LogDB= Y. */
	USER_ACCOUNT_PASSWORD_CHANGED(34012,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.USER_ACCOUNT,EventResultTypeIF.SUCCESS,EventPriorityIF.HIGH,EventStateIF.COMPLETED,"The password is changed for the user account '<user_name>'."),new EventListenerData( EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED |EventListenerData.LOG_AUDIT)),
	/** 34013	DNS Server Unreachable	Category= DNS Server. Result Type= Error. Priority= High. State= Failed	Ack Req= Y. LogDB= Y. */ 
	DNS_SERVER_UNREACHABLE(34013,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.DNS,EventResultTypeIF.ERROR,EventPriorityIF.HIGH,EventStateIF.FAILED,"Some DNS servers are not reachable."),new EventListenerData( EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED |EventListenerData.LOG_AUDIT)),
	/** 34014  All configured DNS Servers are Unreachable	Category= DNS Server. Result Type= Error. Priority= Critical. State= Failed. Sent to all listeners. */
	ALL_DNS_SERVER_UNREACHABLE(34014,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.DNS,EventResultTypeIF.ERROR,EventPriorityIF.CRITICAL,EventStateIF.FAILED,"All configured DNS Servers are not reachable."),new EventListenerData( EventListenerData.ALL )),
	/** 34015 User Logged In	Category= User Account. Result Type= Success. Priority= Low. State= Completed	Ack Req= N. LogDB= Y. */
	USER_LOGGED_IN(34015,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.USER_ACCOUNT,EventResultTypeIF.SUCCESS,EventPriorityIF.LOW,EventStateIF.COMPLETED,"User '<user_name>' logged In."),new EventListenerData( EventListenerData.LOG_IN_DB  |EventListenerData.LOG_AUDIT)),
	/** 34016  User Logged Out  Category= User Account. Result Type= Success. Priority= Low. State= Completed	Ack Req= N. LogDB= Y. */
	USER_LOGGED_OUT(34016,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.USER_ACCOUNT,EventResultTypeIF.SUCCESS,EventPriorityIF.LOW,EventStateIF.COMPLETED,"User '<user_name>' logged Out."),new EventListenerData( EventListenerData.LOG_IN_DB  |EventListenerData.LOG_AUDIT)),
	/** 34017	Event Acknowledged	Category= User Account. Result Type= Success. Priority= Low. State= Completed	Ack Req= N. LogDB= N. */
	EVENT_ACKNOWLEDGED(34017,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.USER_ACCOUNT,EventResultTypeIF.SUCCESS,EventPriorityIF.LOW,EventStateIF.COMPLETED,"Event acknowledged by user '<user_name>'"),new EventListenerData( EventListenerData.LOG_AUDIT )),
		/** 34018  Failed to send email to some of the recipients Category= Email. Result Type= Error. Priority= Critical. State= Failed	Ack Req= Y. LogDB= Y. */
	EMAIL_SEND_FAILED_PARTIALLY(34018,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.EMAIL,EventResultTypeIF.ERROR,EventPriorityIF.CRITICAL,EventStateIF.FAILED,"Failed to send email to some of the email IDs with Subject -- [ <subject> ]."),new EventListenerData( EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED  |EventListenerData.LOG_AUDIT)),
	/**
	* This Event gets created when an email is sent successfully
	*/
	EMAIL_SEND_SUCCESSFUL(34019,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.EMAIL,EventResultTypeIF.INFORMATION,EventPriorityIF.LOW,EventStateIF.COMPLETED,"Email was sent successfully with Subject -- [ <subject> ]."),new EventListenerData( EventListenerData.LOG_IN_DB  |EventListenerData.LOG_AUDIT)),
	
	
	
	/** 34021  Failed to send usage report via email	Category= Email. Result Type= Error. Priority= Critical. State= Failed	Ack Req= Y. LogDB= Y. */
	SEND_USAGE_REPORT_FAILED(34021,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.EMAIL,EventResultTypeIF.ERROR,EventPriorityIF.CRITICAL,EventStateIF.FAILED,"Failed to send usage report email for <dataset_type> '<dataset_name>'."),new EventListenerData( EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED  |EventListenerData.LOG_AUDIT)),
	/**
	 * 34022 and 34023 have no doc line. Both are Array Management Info warnings with priority High
	 * and state Completed. They require an ack and log to the DB, but LOG_AUDIT is not set.
	 */
	ARRAY_MANAGEMENT_HOSTNAME_NOT_FOUND(34022,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.ARRAY_MANAGEMENT_INFO,EventResultTypeIF.WARNING,EventPriorityIF.HIGH,EventStateIF.COMPLETED,"Array management hostname is not configured."),new EventListenerData( EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED )),
	/**
	 * Listener flags are combined with bitwise OR, so operand order makes no difference. LOG_IN_DB
	 * | ACK_REQUIRED here equals ACK_REQUIRED | LOG_IN_DB elsewhere.
	 */
	ARRAY_MANAGEMENT_ADDRESS_NOT_FOUND(34023,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.ARRAY_MANAGEMENT_INFO,EventResultTypeIF.WARNING,EventPriorityIF.HIGH,EventStateIF.COMPLETED,"Array management IP address is not configured."),new EventListenerData( EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED )),
	/** 34024  Failed to save NTP settings.	Category= NTP Server. Result Type= Error. Priority= Medium. State= Completed. Ack Req= N. LogDB= Y. */
	NTP_SETTINGS_FAILED(34024,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.NTP_SERVER,EventResultTypeIF.ERROR,EventPriorityIF.MEDIUM,EventStateIF.COMPLETED,"Failed to save NTP settings."),new EventListenerData( EventListenerData.LOG_IN_DB )),
	/** 34025  User Login attempt failed	Category= User Account. Result Type= Warning. Priority= Low. State= Failed	Ack Req= N. LogDB= Y. */
	USER_LOGIN_FAILED(34025,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.USER_ACCOUNT,EventResultTypeIF.WARNING,EventPriorityIF.LOW,EventStateIF.FAILED,"Login attempt via <login_via> failed for user '<user_name>' on host: '<node_name>'. Reason : <reason>"),new EventListenerData( EventListenerData.LOG_IN_DB  |EventListenerData.LOG_AUDIT)),
	
	/** 34026 AD joined with a hostname longer than 15 characters.	Category= AD Server. Result Type= Warning. Priority= Low. State= Failed	Ack Req= N. LogDB= N. */
	ADJOIN_WITH_HOSTNAME_LENGTH_OUT_OF_LIMIT(34026,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.AD_SERVER,EventResultTypeIF.WARNING,EventPriorityIF.LOW,EventStateIF.FAILED,"User <user_name> has joined AD with hostname length exceeding limit of 15 characters."),new EventListenerData(EventListenerData.LOG_AUDIT )),
	/** 34027 Notifications Configuration changed by User <user_name>	Category= AD Server. Result Type= Information. Priority= Medium. State= Completed	Ack Req= N. LogDB= N. */
	NOTIFICATIONS_CONFIGURATION_CHANGED(34027,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.AD_SERVER,EventResultTypeIF.INFORMATION,EventPriorityIF.MEDIUM,EventStateIF.COMPLETED,"Notification configuration has changed by user '<user_name>'."),new EventListenerData(EventListenerData.LOG_AUDIT )),
	/**
	* This Event gets created when the IntelliShell session is started on one of the controllers
	*/
	INTELLISHELL_SESSION_STARTED(34110,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.INTELLISHELL_SESSION,EventResultTypeIF.SUCCESS,EventPriorityIF.CRITICAL,EventStateIF.COMPLETED,"IntelliShell session started on controller '<node_name>': <session_url>."),new EventListenerData( EventListenerData.LOG_IN_DB )),
	/**
	* This Event gets created when the IntelliShell session is ended on one of the controllers
	*/
	INTELLISHELL_SESSION_ENDED(34111,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.INTELLISHELL_SESSION,EventResultTypeIF.SUCCESS,EventPriorityIF.CRITICAL,EventStateIF.COMPLETED,"IntelliShell session ended on controller '<node_name>'"),new EventListenerData( EventListenerData.LOG_IN_DB )),
	/** 34028 All notifications have been acknowledged by <user_name>	Category= User Account. Result Type= Information. Priority= Low. State= Completed	Ack Req= N. LogDB= Y. */
	NOTIFICATIONS_ACK_ALL(34028,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.USER_ACCOUNT,EventResultTypeIF.INFORMATION,EventPriorityIF.LOW,EventStateIF.COMPLETED,"All notifications have been acknowledged by '<user_name>'."),new EventListenerData( EventListenerData.LOG_IN_DB | EventListenerData.LOG_AUDIT)),
	/**
	* This Event gets created when the User Agrees to Terms of Service  
	*/
	TOS_ACCEPTED(34029,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.TOS,EventResultTypeIF.INFORMATION,EventPriorityIF.MEDIUM,EventStateIF.COMPLETED,"Terms of Service has been accepted."),new EventListenerData( EventListenerData.LOG_IN_DB  |EventListenerData.LOG_AUDIT)),
	/**
	 * This is declared before 34030, so declaration order, which values() and ordinal() follow,
	 * does not match mnemonic order. Both controller operations set only LOG_AUDIT.
	 */
	CONTROLLER_REBOOT_INITIATED(34031,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.SYSTEM_OPERATION,EventResultTypeIF.INFORMATION,EventPriorityIF.MEDIUM,EventStateIF.COMPLETED,"Controller reboot is initiated on controller '<node_name>'"),new EventListenerData(EventListenerData.LOG_AUDIT)),
	/**
	 * The listener flags are audit-only, like the reboot entry above. The message keeps its
	 * '<node_name>' placeholder as text, since this enum does no substitution.
	 */
	CONTROLLER_POWEROFF_INITIATED(34030,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.SYSTEM_OPERATION,EventResultTypeIF.INFORMATION,EventPriorityIF.MEDIUM,EventStateIF.COMPLETED,"Controller poweroff is initiated on controller '<node_name>'"),new EventListenerData(EventListenerData.LOG_AUDIT)),
	/**
	 * This event gets created when the post login message is acknowledged
	 */
	
	POST_LOGIN_MESSAGE_ACKD(34032,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.POST_LOGIN_MESSAGE,EventResultTypeIF.INFORMATION,EventPriorityIF.MEDIUM,EventStateIF.COMPLETED,"User has acknowledged the message '<post_login_message>'."),new EventListenerData(EventListenerData.LOG_AUDIT)),
	/**
	* This Event gets created when the Smtp configuration is Disabled 
	*/
	SMTP_DISABLED(34033,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.SMTP_CONFIGURATION,EventResultTypeIF.INFORMATION,EventPriorityIF.HIGH,EventStateIF.COMPLETED,"SMTP configuration is disabled."),new EventListenerData( EventListenerData.ALL )),
	/**
	* This Event gets created when CallHome is Disabled 
	*/
	CALLHOME_DISABLED(34034,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.CALLHOME_CONFIGURATION,EventResultTypeIF.INFORMATION,EventPriorityIF.HIGH,EventStateIF.COMPLETED,"CallHome is disabled."),new EventListenerData( EventListenerData.ALL )),
	/**
	* This Event gets created when the NTP server is unreachable 
	*/
	NTP_SERVER_UNREACHABLE(34035,new EventTypeData(EventOriginatorIF.INTELLI_FLASH,IntelliFlashEventCategoryIF.NTP_SERVER,EventResultTypeIF.WARNING,EventPriorityIF.HIGH,EventStateIF.FAILED,"Unable to reach NTP time server(s)."),new EventListenerData(EventListenerData.LOG_IN_DB )),
	/**
	 * This ends the constant list, so new constants go above the semicolon. Mnemonics are neither
	 * contiguous nor sorted: 34020 is absent here, and 34110 and 34111 sit between
	 * 34027 and 34028. A lookup by number has to compare getEventTypeMnemonic values rather than
	 * rely on ordinal position.
	 */
	;
	
	

	/**
	 * This is the numeric event id. The three fields are assigned only in the constructor and no
	 * setter exists, so each constant keeps the objects it was declared with.
	 */
	private int eventMnemonic;
	private EventTypeData eventTypeData;
	private EventListenerData eventListenerData;

	/**
	 * Enum constructors are implicitly private, so only the constants above call this. Every
	 * constant passes all three values, and null is not checked here.
	 */
	IntelliFlashEventTypeIF(int eventMnemonic, EventTypeData eventTypeData,EventListenerData eventListenerData)
	{
		this.eventMnemonic = eventMnemonic;
		this.eventTypeData = eventTypeData;
		this.eventListenerData = eventListenerData;
	}


	/**
	 * Returns the number from the declaration, not the ordinal. For example, TEST_EMAIL_EVENT
	 * gives 34000.
	 */
	@Override
	public int getEventTypeMnemonic()
	{
		return eventMnemonic;
	}

	/**
	 * Returns the originator, category, result type, priority, state and message template. This is
	 * the instance created with the constant, not a copy.
	 */
	@Override
	public EventTypeData getEventTypeData()
	{
		return eventTypeData;
	}

	/**
	 * Returns the listener flags for this type, for example ALL for ALL_DNS_SERVER_UNREACHABLE,
	 * SMTP_DISABLED and CALLHOME_DISABLED. This is the instance created with the constant, not a
	 * copy.
	 */
	@Override
	public EventListenerData getEventTypeListenerData()
	{
		return eventListenerData;
	}
}
