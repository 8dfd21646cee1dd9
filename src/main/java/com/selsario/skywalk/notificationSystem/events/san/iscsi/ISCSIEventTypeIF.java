/*
 * Enumerates the ten iSCSI event types, with mnemonics 32000 to 32009, each bound to fixed
 * EventTypeData and EventListenerData that the three getters return unchanged. EventTypeData pairs
 * an ISCSIEventCategoryIF category with a result, a priority, a state and a message template.
 * Initiator and target lifecycle events only log to the database. The three monitor-category
 * entries also require acknowledgement.
 */
package com.selsario.skywalk.notificationSystem.events.san.iscsi;

import com.selsario.skywalk.iscsi.service.ISCSIErrorCode;
import com.selsario.skywalk.iscsi.service.ISCSIGroupErrorCode;
import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum ISCSIEventTypeIF implements IEventTypeIF {

	/**
	 * Initiator
	 */
	ISCSI_INITIATOR_CREATE_COMPLETED(32000, new EventTypeData(EventOriginatorIF.ISCSI,
			ISCSIEventCategoryIF.ISCSI_INITIATOR_CREATE, EventResultTypeIF.SUCCESS, EventPriorityIF.LOW,
			EventStateIF.COMPLETED, "iSCSI initiator '<initiator_name>' created successfully."),
			new EventListenerData(EventListenerData.LOG_IN_DB)),

	/**
	 * The only ERROR result in this enum; it still uses state COMPLETED, and its message has no
	 * placeholder.
	 */
	ISCSI_INITIATOR_CREATE_FAILED(32001, new EventTypeData(EventOriginatorIF.ISCSI,
			ISCSIEventCategoryIF.ISCSI_INITIATOR_CREATE, EventResultTypeIF.ERROR, EventPriorityIF.HIGH,
			EventStateIF.COMPLETED, "Failed to create iSCSI initiator."),
			new EventListenerData(EventListenerData.LOG_IN_DB)),

	/**
	 * Modify entries use MEDIUM priority, while create and delete completions use LOW.
	 */
	ISCSI_INITIATOR_MODIFIED(32002, new EventTypeData(EventOriginatorIF.ISCSI,
			ISCSIEventCategoryIF.ISCSI_INITIATOR_MODIFY, EventResultTypeIF.SUCCESS, EventPriorityIF.MEDIUM,
			EventStateIF.COMPLETED, "iSCSI initiator '<initiator_name>' modified successfully."),
			new EventListenerData(EventListenerData.LOG_IN_DB)),

	ISCSI_INITIATOR_DELETE_COMPLETED(32003, new EventTypeData(EventOriginatorIF.ISCSI,
			ISCSIEventCategoryIF.ISCSI_INITIATOR_DELETE, EventResultTypeIF.SUCCESS, EventPriorityIF.LOW,
			EventStateIF.COMPLETED, "iSCSI initiator '<initiator_name>' deleted successfully."),
			new EventListenerData(EventListenerData.LOG_IN_DB)),

	/**
	 * Target
	 */

	ISCSI_TARGET_CREATE_COMPLETED(32004, new EventTypeData(EventOriginatorIF.ISCSI,
			ISCSIEventCategoryIF.ISCSI_TARGET_CREATE, EventResultTypeIF.SUCCESS, EventPriorityIF.LOW,
			EventStateIF.COMPLETED, "iSCSI target '<target_name>' created successfully."),
			new EventListenerData(EventListenerData.LOG_IN_DB)),

	ISCSI_TARGET_MODIFY_COMPLETED(32005, new EventTypeData(EventOriginatorIF.ISCSI,
			ISCSIEventCategoryIF.ISCSI_TARGET_MODIFY, EventResultTypeIF.SUCCESS, EventPriorityIF.MEDIUM,
			EventStateIF.COMPLETED, "iSCSI target '<target_name>' modified successfully."),
			new EventListenerData(EventListenerData.LOG_IN_DB)),

	/**
	 * Target messages name <target_name> in angle brackets, and the target-group error names
	 * <target_group_name>.
	 */
	ISCSI_TARGET_DELETE_COMPLETED(32006, new EventTypeData(EventOriginatorIF.ISCSI,
			ISCSIEventCategoryIF.ISCSI_TARGET_DELETE, EventResultTypeIF.SUCCESS, EventPriorityIF.LOW,
			EventStateIF.COMPLETED, "iSCSI target '<target_name>' deleted successfully."),
			new EventListenerData(EventListenerData.LOG_IN_DB)),

	/**
	 * This entry and ISCSI_TARGET_GROUP_ERROR are the only ones in state FAILED. They are also the
	 * only ones that pass an error-code class, ISCSIErrorCode or ISCSIGroupErrorCode, as an extra
	 * EventTypeData argument.
	 */
	ISCSI_TARGET_ERROR(32007, new EventTypeData(EventOriginatorIF.ISCSI,
			ISCSIEventCategoryIF.ISCSI_TARGET_MONITOR, EventResultTypeIF.WARNING, EventPriorityIF.HIGH,
			EventStateIF.FAILED, "Error in iSCSI target '<target_name>'.", ISCSIErrorCode.class),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED)),

	/**
	 * Shares the ISCSI_TARGET_MONITOR category with ISCSI_TARGET_ERROR and
	 * IMPROPER_ISCSI_TARGET_GROUP, and all three OR ACK_REQUIRED into the mask with LOG_IN_DB.
	 * Unlike these two, IMPROPER_ISCSI_TARGET_GROUP stays in the COMPLETED state, and its message
	 * has no placeholder.
	 */
	ISCSI_TARGET_GROUP_ERROR(32008, new EventTypeData(EventOriginatorIF.ISCSI,
			ISCSIEventCategoryIF.ISCSI_TARGET_MONITOR, EventResultTypeIF.WARNING, EventPriorityIF.HIGH,
			EventStateIF.FAILED, "Error in iSCSI target group '<target_group_name>'.", ISCSIGroupErrorCode.class),
			new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED)),

	/**
	 * Target group
	 */
	IMPROPER_ISCSI_TARGET_GROUP(32009,
			new EventTypeData(EventOriginatorIF.ISCSI,
					ISCSIEventCategoryIF.ISCSI_TARGET_MONITOR, EventResultTypeIF.WARNING,
					EventPriorityIF.HIGH, EventStateIF.COMPLETED, "Improper iSCSI target group."),
					new EventListenerData(EventListenerData.LOG_IN_DB | EventListenerData.ACK_REQUIRED)),;

	/**
	 * Set once by the constructor; the enum has no setters, so each constant's values stay fixed.
	 */
	private int eventMnemonic;
	private EventTypeData eventTypeData;
	private EventListenerData eventListenerData;

	private ISCSIEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData,
			EventListenerData eventListenerData) {
		this.eventMnemonic = eventMnemonic;
		this.eventTypeData = eventTypeData;
		this.eventListenerData = eventListenerData;
	}

	/**
	 * Returns the type mnemonic, e.g. 32007 for ISCSI_TARGET_ERROR, whose category code is 3206.
	 */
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
