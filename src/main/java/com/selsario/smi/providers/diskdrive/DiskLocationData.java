/*
 * Holds one disk location's Name, PhysicalPosition and ElementName, filled during enumeration and
 * read back when DiskLocationProvider builds the instance. Name and PhysicalPosition together form
 * the instance key.
 */
package com.selsario.smi.providers.diskdrive;

import com.selsario.smi.providers.common.BaseData;

public class DiskLocationData extends BaseData
{
    public DiskLocationData ( final String[] pPropertyList )
    {
        super ( pPropertyList );
    }

    public String getName ()
    {
        return mName;
    }

    public String getPhysicalPosition ()
    {
        return mPhysicalPosition;
    }

    public String getElementName ()
    {
        return mElementName;
    }

    public void setName ( final String name )
    {
        mName = name;
    }

    public void setPhysicalPosition ( final String physicalPosition )
    {
        mPhysicalPosition = physicalPosition;
    }

    public void setElementName ( final String elementName )
    {
        mElementName = elementName;
    }

    /**
     * Unlike DiskFirmwareData, these fields are not public, so the provider reads them only
     * through the getters.
     */
    protected String mName;
    protected String mPhysicalPosition;
    protected String mElementName;
}
