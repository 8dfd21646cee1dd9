package com.selsario.skywalk.notificationSystem.events.datasets.project;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

/**
 * Enum of Project Related Events.
 *
 */
public enum ProjectEventTypeIF implements IEventTypeIF {


	/**
	 * Mnemonics run 40000 to 40018 in declaration order, one per constant. A new constant takes
	 * the next unused number so that no two event types share one.
	 */
	PROJECT_CREATED_SUCCESSFULLY(
			40000, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_CREATE, // Event Type Category
					EventResultTypeIF.SUCCESS, // Event Type Result
					EventPriorityIF.LOW, // Event Priority
					EventStateIF.COMPLETED, // Event Level
					"Project '<project_name>' is created successfully." // Event Message
					),
			new EventListenerData( // Event Listener Data
					EventListenerData.LOG_IN_DB.intValue() | EventListenerData.LOG_AUDIT.intValue() //  Event Listener 
					)
			),

	
	/**
	 * Started and in-progress events pass 0, which sets no listener flag.
	 */
	PROJECT_DELETION_STARTED(
			40001, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_DELETE, // Event Type Category
					EventResultTypeIF.INFORMATION, // Event Type Result
					EventPriorityIF.LOW, // Event Priority
					EventStateIF.STARTED, // Event Level
					"Deletion of project '<project_name>' started." // Event Message
					),
			new EventListenerData( // Event Listener Data
					0 //  Event Listener 
					)
			),
	
	
	PROJECT_DELETION_IN_PROGRESS(
			40002, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_DELETE, // Event Type Category
					EventResultTypeIF.INFORMATION, // Event Type Result
					EventPriorityIF.LOW, // Event Priority
					EventStateIF.IN_PROGRESS, // Event Level
					"Project '<project_name>' deletion is in progress. <progress_message>."// Event Message
					),
			new EventListenerData( // Event Listener Data
					0 //  Event Listener 
					)
			),
	

	
	/**
	 * A single EventListenerData constant is passed here instead of an OR-ed int, so only
	 * LOG_IN_DB applies.
	 */
	PROJECT_DELETION_FAILED(
			40003, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_DELETE, // Event Type Category
					EventResultTypeIF.ERROR, // Event Type Result
					EventPriorityIF.HIGH, // Event Priority
					EventStateIF.FAILED, // Event Level
					"Failed to delete the project '<project_name>'." // Event Message
					),
			new EventListenerData( // Event Listener Data
					EventListenerData.LOG_IN_DB //  Event Listener 
					)
			),
	
	
	
	PROJECT_DELETED(
			40004, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_DELETE, // Event Type Category
					EventResultTypeIF.SUCCESS, // Event Type Result
					EventPriorityIF.LOW, // Event Priority
					EventStateIF.COMPLETED, // Event Level
					"Project '<project_name>' deleted successfully." // Event Message
					),
			new EventListenerData( // Event Listener Data
					EventListenerData.LOG_IN_DB.intValue() | EventListenerData.LOG_AUDIT.intValue() //  Event Listener 
					)
			),

	
	
	PROJECT_MODIFIED(
			40005, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_MODIFY, // Event Type Category
					EventResultTypeIF.SUCCESS, // Event Type Result
					EventPriorityIF.MEDIUM, // Event Priority
					EventStateIF.COMPLETED, // Event Level
					"Properties of the project '<project_name>' are modified successfully." // Event Message
					),
			new EventListenerData( // Event Listener Data
					EventListenerData.LOG_IN_DB.intValue() |  EventListenerData.LOG_AUDIT.intValue() //  Event Listener 
					)
			),
	
	
	
	/**
	 * Marking for deletion sets only LOG_AUDIT.
	 */
	PROJECT_MARKED_FOR_DELETION(
			40006, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_DELETE, // Event Type Category
					EventResultTypeIF.INFORMATION, // Event Type Result
					EventPriorityIF.LOW, // Event Priority
					EventStateIF.COMPLETED, // Event Level
					"Project '<project_name>' is marked for deletion." // Event Message
					),
			new EventListenerData( // Event Listener Data
					EventListenerData.LOG_AUDIT //  Event Listener 
					)
			),
	
	
	
	
	/**
	 * Threshold and quota events pass ALL, unlike the create, modify and delete events.
	 */
	PROJECT_THRESHOLD_EXCEED_WARNING(
			40007, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_USAGE_EXCEED_THRESHOLD, // Event Type Category
					EventResultTypeIF.WARNING, // Event Type Result
					EventPriorityIF.HIGH, // Event Priority
					EventStateIF.COMPLETED, // Event Level
					"Space usage for the project '<project_name>' exceeded warning threshold of <threshold>%." // Event Message
					),
			new EventListenerData( // Event Listener Data
					EventListenerData.ALL // control generation of an alert on the Appliance
					)
			),
	
	
	
	/**
	 * Reaching the quota uses CRITICAL priority with ERROR and FAILED. The threshold events keep
	 * WARNING with COMPLETED even at CRITICAL priority.
	 */
	PROJECT_QUOTA_FINISHED(
			40008, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_USAGE_EXCEED_THRESHOLD, // Event Type Category
					EventResultTypeIF.ERROR, // Event Type Result
					EventPriorityIF.CRITICAL, // Event Priority
					EventStateIF.FAILED, // Event Level
					"The project '<project_name>' reached its quota limit." // Event Message
					),
			new EventListenerData( // Event Listener Data
					EventListenerData.ALL // control generation of an alert on the Appliance
					)
			),
	
	
	
	/**
	 * The "<16KB" in this message is literal text meaning below 16KB. It is not a token like
	 * <project_name>.
	 */
	PROJECT_CREATED_WITH_NON_OPTIMAL_BLOCK_SIZE(
			40009, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_CREATE, // Event Type Category
					EventResultTypeIF.SUCCESS, // Event Type Result
					EventPriorityIF.MEDIUM, // Event Priority
					EventStateIF.COMPLETED, // Event Level
					"The project '<project_name>' is created with a non-optimal block size (<16KB)." // Event Message
					),
			new EventListenerData( // Event Listener Data
					EventListenerData.LOG_IN_DB.intValue() | EventListenerData.LOG_AUDIT.intValue() //  Event Listener 
					)
			),
	
	
	
	PROJECT_THRESHOLD_EXCEED_CRITICAL_WARNING(
			40010, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_USAGE_EXCEED_THRESHOLD, // Event Type Category
					EventResultTypeIF.WARNING, // Event Type Result
					EventPriorityIF.CRITICAL, // Event Priority
					EventStateIF.COMPLETED, // Event Level
					"Space usage for the project '<project_name>' exceeded critical threshold of <threshold>%." // Event Message
					),
			new EventListenerData( // Event Listener Data
					EventListenerData.ALL // control generation of an alert on the Appliance
					)
			),
	
	
	/**
	 * Template creation uses 40011 to 40014 for started, in progress, failed and succeeded, the
	 * same shape as the deletion events.
	 */
	PROJECT_CREATION_VIA_TEMPLATE_STARTED(
			40011, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_CREATE, // Event Type Category
					EventResultTypeIF.INFORMATION, // Event Type Result
					EventPriorityIF.LOW, // Event Priority
					EventStateIF.STARTED, // Event Level
					"Creation of Project : '<project_name>' using template started." // Event Message
					),
			new EventListenerData( // Event Listener Data
					0 // control generation of an alert on the Appliance
					)
			),
	
	
	
	PROJECT_CREATION_VIA_TEMPLATE_IN_PROGRESS(
			40012, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_CREATE, // Event Type Category
					EventResultTypeIF.INFORMATION, // Event Type Result
					EventPriorityIF.LOW, // Event Priority
					EventStateIF.IN_PROGRESS, // Event Level
					"Project: '<project_name>' creation using template is in progress. <progress_message>."// Event Message
					),
			new EventListenerData( // Event Listener Data
					0 // control generation of an alert on the Appliance
					)
			),
	
	
	
	PROJECT_CREATION_VIA_TEMPLATE_FAILED(
			40013, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_CREATE, // Event Type Category
					EventResultTypeIF.ERROR, // Event Type Result
					EventPriorityIF.HIGH, // Event Priority
					EventStateIF.FAILED, // Event Level
					"Unable to create Project : '<project_name>' using template. <failure-message>" // Event Message
					),
			new EventListenerData( // Event Listener Data
					EventListenerData.LOG_IN_DB // control generation of an alert on the Appliance
					)
			),
	
	
	
	PROJECT_VIA_TEMPLATE_CREATED_SUCCESSFULLY(
			40014, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_CREATE, // Event Type Category
					EventResultTypeIF.SUCCESS, // Event Type Result
					EventPriorityIF.LOW, // Event Priority
					EventStateIF.COMPLETED, // Event Level
					"Project: '<project_name>' has been created successfully using template." // Event Message
					),
			new EventListenerData( // Event Listener Data
					EventListenerData.LOG_IN_DB.intValue() | EventListenerData.LOG_AUDIT.intValue() // control generation of an alert on the Appliance
					)
			),
	
	
	
	/**
	 * NPIV migration success is HIGH priority, the same as its failure, and both log to the
	 * database and the audit log.
	 */
	PROJECT_NPIV_MIGRATION_FINISHED(
			40015, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_NPIV_MIGRATION, // Event Type Category
					EventResultTypeIF.SUCCESS, // Event Type Result
					EventPriorityIF.HIGH, // Event Priority
					EventStateIF.COMPLETED, // Event Level
					"Project: '<project_name>' has been successfully migrated to NPIV." // Event Message
					),
			new EventListenerData( // Event Listener Data
					EventListenerData.LOG_IN_DB.intValue() | EventListenerData.LOG_AUDIT.intValue() // control generation of an alert on the Appliance listener data. 
					)
			),
	

	
	PROJECT_NPIV_MIGRATION_FAILED(
			40016, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_NPIV_MIGRATION, // Event Type Category
					EventResultTypeIF.ERROR, // Event Type Result
					EventPriorityIF.HIGH, // Event Priority
					EventStateIF.FAILED, // Event Level
					"Failed to migrate project: '<project_name>' to NPIV." // Event Message
					),
			new EventListenerData( // Event Listener Data
					EventListenerData.LOG_IN_DB.intValue() | EventListenerData.LOG_AUDIT.intValue() // control generation of an alert on the Appliance listener data
					)
			),


	
	PROJECT_NFS_NETWORK_ACL_MODIFIED(
			40017, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_MODIFY, // Event Type Category
					EventResultTypeIF.SUCCESS, // Event Type Result
					EventPriorityIF.MEDIUM, // Event Priority
					EventStateIF.COMPLETED, // Event Level
					"NFS Network ACL settings for the project '<project_name>' were modified successfully." // Event Message
					),
			new EventListenerData( // Event Listener Data
					EventListenerData.LOG_IN_DB.intValue() | EventListenerData.LOG_AUDIT.intValue() // control generation of an alert on the Appliance listener data. 
					)
			),
	

	/**
	 * The last constant ends with a semicolon, so new constants must go before it, each followed
	 * by a comma.
	 */
	PROJECT_SMB_NETWORK_ACL_MODIFIED(
			40018, // Event Mnemonic
			new EventTypeData( // Event Type Data
					EventOriginatorIF.PROJECT, // Event Originator
					ProjectEventCategoryIF.PROJECT_MODIFY, // Event Type Category
					EventResultTypeIF.SUCCESS, // Event Type Result
					EventPriorityIF.MEDIUM, // Event Priority
					EventStateIF.COMPLETED, // Event Level
					"SMB Network ACL settings for the project '<project_name>' were modified successfully." // Event Message
					),
			new EventListenerData( // Event Listener Data
					EventListenerData.LOG_IN_DB.intValue() | EventListenerData.LOG_AUDIT.intValue() // control generation of an alert on the Appliance listener data. 
					)
			);	
	
	

	// Enum data members. //
	
	private int eventMnemonic;
	private EventTypeData eventTypeData;
	private EventListenerData eventListenerData;

	// Enum constructor
	ProjectEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData, EventListenerData eventListenerData) {
		// The Integer argument is unboxed into an int. A null mnemonic would throw
		// NullPointerException when the enum loads, and every constant here passes a literal.
		this.eventMnemonic = eventMnemonic;
		this.eventTypeData = eventTypeData;
		this.eventListenerData = eventListenerData;		
	}

	// Interface Implementation //
	
	@Override
	public int getEventTypeMnemonic() {
		return this.eventMnemonic;
	}

	@Override
	public EventTypeData getEventTypeData() {
		return this.eventTypeData;
	}

	@Override
	public EventListenerData getEventTypeListenerData() {
		return this.eventListenerData;
	}
}
