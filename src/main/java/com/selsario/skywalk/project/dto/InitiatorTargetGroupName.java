/*
 * Holds an initiator group name and a target group name as a serializable domain value. Both start
 * null and are plain strings with no checks.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class InitiatorTargetGroupName extends BaseDomain {

    private static final long serialVersionUID = 1L;
    private String initiatorGroupName = null;
    private String targetGroupName = null;

    public String getInitiatorGroupName() {
        return initiatorGroupName;
    }

    public void setInitiatorGroupName(String initiatorGroupName) {
        this.initiatorGroupName = initiatorGroupName;
    }

    public String getTargetGroupName() {
        return targetGroupName;
    }

    public void setTargetGroupName(String targetGroupName) {
        this.targetGroupName = targetGroupName;
    }
}
