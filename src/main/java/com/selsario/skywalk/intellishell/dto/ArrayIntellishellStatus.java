package com.selsario.skywalk.intellishell.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class ArrayIntellishellStatus extends BaseDomain {

    private static final long serialVersionUID = 1L;

    private boolean active;

    private Integer users;

    private long duration;

    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param active
     *            the active to set
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * @return the users
     */
    public Integer getUsers() {
        return users;
    }

    /**
     * @param users
     *            the users to set
     */
    public void setUsers(Integer users) {
        this.users = users;
    }

    /**
     * @return the duration
     */
    public long getDuration() {
        return duration;
    }

    /**
     * @param duration
     *            the duration to set
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

}
