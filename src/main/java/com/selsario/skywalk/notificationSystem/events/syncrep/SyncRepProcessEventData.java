package com.selsario.skywalk.notificationSystem.events.syncrep;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a class which just holds sync rep Process event data which can be used while sending external notifications
 * (like in case of email and syslog). It is a POJO which holds all the data like Source Pool, Project, its
 * Partner and Process.
 */
public class SyncRepProcessEventData implements IEventSpecificDataIF {

    private String poolName;                    // Source pool Name
    private String projectName;                 // Source project Name
    private String partnerHostName;             // Partner Host Name
    private String partnerPoolName;             // Partner Pool Name
    private String partnerProjectName;          // Partner Project Name
    private List<String> stateMessageList;  // States of the replication process

    /**
     * Default Constructor
     */
    public SyncRepProcessEventData() {
	this.poolName = null;
	this.projectName = null;
	this.partnerHostName = null;
	this.partnerPoolName = null;
	this.partnerProjectName = null;
	this.stateMessageList = null;
    }

    /**
     * Parameterized Constructor
     * @param poolName
     * @param projectName
     * @param partnerHostName
     * @param partnerPoolName
     * @param partnerProjectName
     * @param stateMessageList
     */
    public SyncRepProcessEventData(String poolName, String projectName, String partnerHostName, String partnerPoolName, String partnerProjectName, List<String> stateMessageList) {
	this.poolName = poolName;
	this.projectName = projectName;
	this.partnerHostName = partnerHostName;
	this.partnerPoolName = partnerPoolName;
	this.partnerProjectName = partnerProjectName;
	// Stores the list reference without copying it, so later changes to the caller's list appear
	// in the joined process message.
	this.stateMessageList = stateMessageList;
    }

    /**
     * @return the list of the sync rep event class properties, which typically includes a mix of system
     * defaults (e.g., when the event occurred), and specific information (e.g., which alert was deleted.)
     * This will be added to an alert to capture anything to be displayed in the body of an email/
     */
    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
	// Row order is fixed: Pool, Project, the optional Remote Host, Partner Pool, Partner Project,
	// then the joined state messages. Null names other than the host are still added as rows
	// carrying a null value.
	ArrayList<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<Triplet<String, String, Boolean>>();

	eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool", poolName, true));
	eventIdentificationData.add(new Triplet<String, String, Boolean>("Project", projectName, true));
	// The remote host row is the only one that is dropped, and only when StringUtil.isEmpty
	// reports the name as empty.
	if(!StringUtil.isEmpty(partnerHostName)) {
	    eventIdentificationData.add(new Triplet<String, String, Boolean>("Remote Host", partnerHostName, true));
	}
	eventIdentificationData.add(new Triplet<String, String, Boolean>("Partner Pool", partnerPoolName, true));
	eventIdentificationData.add(new Triplet<String, String, Boolean>("Partner Project", partnerProjectName, true));
	// The state list is flattened into one value, so the whole process history fits in a single
	// row.
	eventIdentificationData.add(new Triplet<String, String, Boolean>("Sync Replication Process", convertStateMessageListToString(), true));

	return eventIdentificationData;
    }

    /**
     * Creates a string by joining all the strings in 'stateMessageList' with newlines.
     * @return Concatenated string
     */
    private String convertStateMessageListToString()
    {
	// Puts a newline between entries and none at either end. For example, ["a", "b", "c"] gives
	// "a\nb\nc", a single entry comes back unchanged, and an empty list gives "".
	String finalMessage = "";
	boolean first = true;

	if(this.stateMessageList == null) {
	    return finalMessage;
	}

	for(String message : this.stateMessageList) {
	    if(first) {
		finalMessage = finalMessage.concat(message);
		first = false;
	    } else {
		finalMessage = finalMessage.concat("\n").concat(message);
	    }
	}

	return finalMessage;
    }
}
