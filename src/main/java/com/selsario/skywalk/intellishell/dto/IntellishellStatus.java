package com.selsario.skywalk.intellishell.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * IntelliShell status of one controller: whether a session is active, for how long (seconds) and
 * the users logged in. Users start as an empty array.
 */
public class IntellishellStatus extends BaseDomain {

    private static final long serialVersionUID = 1L;

    private boolean active;

    private String[] users = new String[0];

    private long duration;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String[] getUsers() {
        return users;
    }

    public void setUsers(String[] users) {
        this.users = users;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

}
