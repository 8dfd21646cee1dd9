/*
 * Gathers wizard data for simple pool creation in one BaseDomain object: hardware type names, maps
 * of available HDD and SSD counts, and flags for active-passive and active-active support. It also
 * holds a separate list of SimplePoolCreationData options for each of those two modes. Each getter
 * returns the field's list or map reference itself, so changes a caller makes to a returned
 * collection show up in this object.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.List;
import java.util.Map;

public class SimplePoolCreationWizardData extends BaseDomain {

    private static final long serialVersionUID = 1L;

    /**
     * The fields have package access, so code in this package can read and write them without
     * going through the accessors.
     */
    List<String> hardwareTypes;

    Map<String, Integer> availableHDDs;

    Map<String, Integer> availableSSDs;

    /**
     * The two support flags and the two option lists are set separately; nothing here ties a false
     * flag to an empty or null list.
     */
    boolean activePassiveSupported;

    boolean activeActiveSupported;

    List<SimplePoolCreationData> SimplePoolCreationDataListForActivePassive;

    List<SimplePoolCreationData> SimplePoolCreationDataListForActiveActive;

    public List<String> getHardwareTypes() {
        return hardwareTypes;
    }

    public void setHardwareTypes(List<String> hardwareTypes) {
        this.hardwareTypes = hardwareTypes;
    }

    public Map<String, Integer> getAvailableHDDs() {
        return availableHDDs;
    }

    public void setAvailableHDDs(Map<String, Integer> availableHDDs) {
        this.availableHDDs = availableHDDs;
    }

    public Map<String, Integer> getAvailableSSDs() {
        return availableSSDs;
    }

    public void setAvailableSSDs(Map<String, Integer> availableSSDs) {
        this.availableSSDs = availableSSDs;
    }

    public boolean isActivePassiveSupported() {
        return activePassiveSupported;
    }

    public void setActivePassiveSupported(boolean activePassiveSupported) {
        this.activePassiveSupported = activePassiveSupported;
    }

    public boolean isActiveActiveSupported() {
        return activeActiveSupported;
    }

    public void setActiveActiveSupported(boolean activeActiveSupported) {
        this.activeActiveSupported = activeActiveSupported;
    }

    public List<SimplePoolCreationData> getSimplePoolCreationDataListForActivePassive() {
        return SimplePoolCreationDataListForActivePassive;
    }

    public void setSimplePoolCreationDataListForActivePassive(
            List<SimplePoolCreationData> simplePoolCreationDataListForActivePassive) {
        SimplePoolCreationDataListForActivePassive = simplePoolCreationDataListForActivePassive;
    }

    public List<SimplePoolCreationData> getSimplePoolCreationDataListForActiveActive() {
        return SimplePoolCreationDataListForActiveActive;
    }

    public void setSimplePoolCreationDataListForActiveActive(
            List<SimplePoolCreationData> simplePoolCreationDataListForActiveActive) {
        SimplePoolCreationDataListForActiveActive = simplePoolCreationDataListForActiveActive;
    }
}
