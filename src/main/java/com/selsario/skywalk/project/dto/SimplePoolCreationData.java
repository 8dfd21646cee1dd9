/*
 * Carries one pool-creation option: an int flags value, a generic all-SSD flag and the list of
 * simple pool types it supports, with no defaults beyond Java's 0, false and null.
 */
package com.selsario.skywalk.project.dto;

import java.util.List;

public class SimplePoolCreationData {

    private int flags;

    private boolean allssdGeneric;

    private List<Pool.SimplePoolType> supportedSimplePoolTypes;

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean isAllssdGeneric() {
        return allssdGeneric;
    }

    public void setAllssdGeneric(boolean allssdGeneric) {
        this.allssdGeneric = allssdGeneric;
    }

    public List<Pool.SimplePoolType> getSupportedSimplePoolTypes() {
        return supportedSimplePoolTypes;
    }

    public void setSupportedSimplePoolTypes(List<Pool.SimplePoolType> supportedSimplePoolTypes) {
        this.supportedSimplePoolTypes = supportedSimplePoolTypes;
    }
}
