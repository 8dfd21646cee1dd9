/*
 * Narrows the generic notification event to NAS audit data and types. It also encodes a node, its
 * pools and a job ID into one pipe-separated target string, which parseTargetItems splits back
 * into a map keyed by HOST_NAME, POOLNAMES and JOBID.
 */
package com.selsario.skywalk.notificationSystem.events.nasaudit;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NasAuditEventIF extends NotificationEventIF {

    private static final Object SEPARATOR = "|";

    private static final String SEPARATOR_REGEX = "\\|";

    public static final String HOST_NAME = "HostName";

    public static final String POOLNAMES = "PoolNames";

    public static final String JOBID = "JobID";

    @Override
    public NasAuditEventData getEventSpecificDataIF() {
	// These casts throw ClassCastException if the event holds data or a type of another kind.
	return (NasAuditEventData) super.getEventSpecificDataIF();
    }

    @Override
    public NasAuditEventTypeIF getEventType() {
	return (NasAuditEventTypeIF) super.getEventType();
    }

    public static String createTarget(List<String> poolNames, String nodeName, String jobId) {

	StringBuilder sb = new StringBuilder();

	if( StringUtil.isWhite(nodeName) || StringUtil.isWhite(jobId) ) {
	    throw new ZebiException("Nas Audit event target is missing node or job identifier");
	}

	// For [p1, p2], node n1 and job j7 this builds n1|[p1, p2]|j7; poolNames must be non-null.
	sb.append(nodeName)
		.append(SEPARATOR)
		.append(poolNames.toString())
		.append(SEPARATOR)
		.append(jobId);

	return sb.toString();
    }

    public static Map<String, String> parseTargetItems(String targetEntity) {

	// The pipe is escaped because split takes a regex. A pipe inside any part shifts the fields,
	// and fewer than three parts throws ArrayIndexOutOfBoundsException.
	String[] split = targetEntity.split(SEPARATOR_REGEX);

	Map<String, String> targetItemMap = new HashMap<String, String>();
	targetItemMap.put(HOST_NAME, split[0]);
	targetItemMap.put(POOLNAMES, split[1]);
	targetItemMap.put(JOBID, split[2]);

	return targetItemMap;
    }
}
