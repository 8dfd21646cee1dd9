/*
 * Mutable holder for one SELSARIO_SharedSecret instance, written through its setters and read
 * through its getters by SharedSecretProvider. There, the first five string fields become key
 * properties and mSecret becomes the one non-key property.
 */
package com.selsario.smi.providers.replicationservices;

import com.selsario.smi.providers.common.BaseData;

/**
 * <p>
 * <b>Title:</b> SharedSecretData.java
 * </p>
 *
 * <p>
 * <b>Description:</b> Encapsulates the data necessary to fill out an instance
 * of a "SELSARIO_SharedSecret".
 * </p>
 *
 */
public class SharedSecretData extends BaseData
{
    /**
     * Being protected, these fields can also be written by subclasses and by other classes in this
     * package without the setters. No value is checked, and any field left unset stays null.
     */
    protected String mSystemCreationClassName;
    protected String mSystemName;
    protected String mServiceCreationClassName;
    protected String mServiceName;
    protected String mRemoteID;
    protected String mSecret;

    /**
     *
     * @param pPropertyList List of requested properties.
     */
    public SharedSecretData(final String[] pPropertyList)
    {
        // Only the requested property list is passed on, and no field is filled here, so every
        // value starts null until its setter runs.
        super(pPropertyList);
    }

    public String getSystemCreationClassName()
    {
        return mSystemCreationClassName;
    }

    public String getSystemName()
    {
        return mSystemName;
    }

    public String getServiceCreationClassName()
    {
        return mServiceCreationClassName;
    }

    public String getServiceName()
    {
        return mServiceName;
    }

    public String getRemoteID()
    {
        return mRemoteID;
    }

    public String getSecret()
    {
        return mSecret;
    }

    public void setSystemCreationClassName(final String systemCreationClassName)
    {
        mSystemCreationClassName = systemCreationClassName;
    }

    public void setSystemName(final String systemName)
    {
        mSystemName = systemName;
    }

    public void setServiceCreationClassName(final String serviceCreationClassName)
    {
        mServiceCreationClassName = serviceCreationClassName;
    }

    public void setServiceName(final String serviceName)
    {
        mServiceName = serviceName;
    }

    public void setRemoteID(final String remoteID)
    {
        mRemoteID = remoteID;
    }

    public void setSecret(final String secret)
    {
        mSecret = secret;
    }
}
