/*
 * Wraps source objects in IntellicareDataObject instances: cloneObject creates an instance of the
 * given class by reflection and fills it through copyContents, and cloneDataList applies this to
 * each element of a list.
 */
package com.selsario.skywalk.intellicare;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;

import java.util.ArrayList;
import java.util.List;

public class ConversionHelper<T> 
{
    public <S> IntellicareDataObject<S> cloneObject(S obj, Class type)
    {
        IntellicareDataObject<S> result;
        if(obj == null)
            return null;

        result = null;
        try 
        {
            result = (IntellicareDataObject<S>) type.newInstance();
        } catch (InstantiationException | IllegalAccessException ex) {
        }

        // If reflective instantiation threw, result is still null here, so the method returns null
        // instead of propagating the exception.
        if(result != null)
        {
            result.copyContents(obj);
            return result;
        }
        return null;
    }

    public <S> List<IntellicareDataObject<S>> cloneDataList(List<S> dataList, Class type)
    {
        List<IntellicareDataObject<S>> resultList;

        if(dataList == null)
            return null;

        resultList = new ArrayList<IntellicareDataObject<S>>();
        for(S obj : dataList)
        {
            IntellicareDataObject<S> resultObj = cloneObject(obj, type);
            // Elements that could not be wrapped, including null elements, are dropped, so the
            // returned list can be shorter than the input.
            if(resultObj != null)
            {
                resultList.add(resultObj);
            }
        }

        return resultList;
    }

}
