/*
 * Plain holder for the four key values of a file-system statistics service instance. It is created
 * with the requested property list, which it passes to BaseData. A provider fills it through the
 * setters and later reads the values back through the getters.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.common.BaseData;

public class FSStatisticsServiceData extends BaseData {

    /**
     * All four fields stay null until their setters run, and the provider turns each one into a
     * key property.
     */
    protected String mSystemCreationClassName;
    protected String mSystemName;
    protected String mCreationClassName;
    protected String mName;

    public FSStatisticsServiceData(String[] pPropertyList) {
        super(pPropertyList);
    }

    public String getSystemCreationClassName() {
        return mSystemCreationClassName;
    }

    public String getSystemName() {
        return mSystemName;
    }

    public String getCreationClassName() {
        return mCreationClassName;
    }

    public String getName() {
        return mName;
    }

    public void setSystemCreationClassName(String systemCreationClassName) {
        this.mSystemCreationClassName = systemCreationClassName;
    }

    public void setSystemName(String systemName) {
        this.mSystemName = systemName;
    }

    public void setCreationClassName(String creationClassName) {
        this.mCreationClassName = creationClassName;
    }

    public void setName(String name) {
        this.mName = name;
    }
}
