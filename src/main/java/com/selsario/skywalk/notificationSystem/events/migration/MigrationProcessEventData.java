/*
 * Holds the source and destination of one migration, optionally down to a dataset on each side,
 * plus a list of state messages, and renders them as label/value rows. The rows come in a fixed
 * order: source pool, source project, source LUN, remote host, destination pool, destination
 * project, destination LUN, and last the joined state messages. The LUN and remote host rows are
 * skipped when StringUtil.isEmpty reports their value empty. The six-argument constructor leaves
 * both dataset names unset.
 */
package com.selsario.skywalk.notificationSystem.events.migration;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class MigrationProcessEventData implements IEventSpecificDataIF {
	private String dstHostName;
	private String dstProjectName;
	private String dstPoolName;
	private String srcPoolName;
	private String srcProjectName;
	private String srcDatasetName;
	private String dstDatasetName;
	private List<String> stateMessageList;

	public MigrationProcessEventData() {
	}

	public MigrationProcessEventData(String srcPoolName, String srcProjectName,
									 String dstHostName, String dstPoolName, String dstProjectName, List<String> stateMessageList) {
		this.srcPoolName = srcPoolName;
		this.srcProjectName = srcProjectName;
		this.dstHostName = dstHostName;
		this.dstPoolName = dstPoolName;
		this.dstProjectName = dstProjectName;
		this.stateMessageList = stateMessageList;
	}

	public MigrationProcessEventData(String srcPoolName, String srcProjectName,
                                     String srcDatasetName,
                                     String dstHostName, String dstPoolName, String dstProjectName,
                                     String dstDatasetName, List<String> stateMessageList) {
        this.srcPoolName = srcPoolName;
        this.srcProjectName = srcProjectName;
        this.srcDatasetName = srcDatasetName;
        this.dstHostName = dstHostName;
        this.dstPoolName = dstPoolName;
        this.dstProjectName = dstProjectName;
        this.dstDatasetName = dstDatasetName;
        this.stateMessageList = stateMessageList;
    }

	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
		List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<Triplet<String, String, Boolean>>();

		// Pool and project rows are added without a check, so a null name still gives a row, with
		// a null value.
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Source Pool", srcPoolName, true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Source Project", srcProjectName, true));
        if (!StringUtil.isEmpty(srcDatasetName)) {
            eventIdentificationData.add(new Triplet<String, String, Boolean>("Source LUN", srcDatasetName, true));
        }
		if (!StringUtil.isEmpty(dstHostName)) {
			eventIdentificationData.add(new Triplet<String, String, Boolean>("Remote Host", dstHostName, true));
		}
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Destination Pool", dstPoolName, true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Destination Project", dstProjectName, true));
        if (!StringUtil.isEmpty(dstDatasetName)) {
            eventIdentificationData.add(new Triplet<String, String, Boolean>("Destination LUN", dstDatasetName, true));
        }
		// The joined state messages always form the last row, whichever optional rows were
		// skipped.
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Migration Process", convertStateMessageListToString(), true));

		return eventIdentificationData;
	}

	/**
	 * Joins the messages with newlines and no trailing separator: the list [Setup done, Copy
	 * started] gives "Setup done", a line break, then "Copy started", and an empty list gives an
	 * empty string. stateMessageList must be set before this runs, because the loop reads it
	 * without a null check.
	 */
	private String convertStateMessageListToString() {
		String finalMessage = "";
		boolean first = true;
		for (String message : stateMessageList) {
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
