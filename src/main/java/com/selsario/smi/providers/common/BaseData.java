package com.selsario.smi.providers.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Base DAO for any SMI classes that are going to be returned from any provider.
 * The class just takes the reference to the properties requested and the subclass
 * can implement its thing. If the property is requested or not, is just a flag, which can be used
 * to get the property populated or not.
 */
public abstract class BaseData
{
    private final List<String> mPropertyList;

    /**
     * Simple default constructor.
     *
     * @param pPropertyList The list of property names to be considered, or null for all
     */
    protected BaseData(String[] pPropertyList)
    {
        if(null != pPropertyList)
        {
            mPropertyList = Arrays.asList(pPropertyList);
            // Sorted once here so isPropertyRequested can binary-search. Arrays.asList is backed
            // by the caller's array, so sorting also reorders that array.
            Collections.sort(mPropertyList);
        }
        else
        {
            mPropertyList = null;
        }
    }

    /**
     * Check if the given property has been requested to be populated.
     *
     * @param pPropertyName The name of the property requested
     *
     * @return true if requested or no property list was given, else false
     */
    protected boolean isPropertyRequested(String pPropertyName)
    {
        boolean ret;
        // A null list means every property is requested. An empty array means none is.
        if(null != mPropertyList)
        {
            // Exact, case-sensitive match. A non-negative index means the name is in the list.
            final int index = Collections.binarySearch(mPropertyList, pPropertyName);
            ret = index >= 0;
        }
        else
        {
            ret = true;
        }

        return ret;
    }
}
