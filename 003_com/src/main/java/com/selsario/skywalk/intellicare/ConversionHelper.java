package com.selsario.skywalk.intellicare;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;

import java.util.ArrayList;
import java.util.List;

public class ConversionHelper<T> 
{
    /**
     * type needs an accessible no-arg constructor. Instantiation failures are swallowed and return
     * null, and a type that is not an IntellicareDataObject throws ClassCastException.
     */
    public IntellicareDataObject<T> cloneObject(T obj, Class type)
    {
        IntellicareDataObject<T> result;
        if(obj == null)
            return null;

        result = null;
        try 
        {
            result = (IntellicareDataObject<T>) type.newInstance();
        } catch (InstantiationException | IllegalAccessException ex) {
        }

        if(result != null)
        {
            result.copyContents(obj);
            return result;
        }
        return null;
    }

    /**
     * A null list returns null. Null elements and failed clones are skipped, so the result can be
     * shorter than the input.
     */
    public List<IntellicareDataObject<T>> cloneDataList(List<T> dataList, Class type)
    {
        List<IntellicareDataObject<T>> resultList;

        if(dataList == null)
            return null;

        resultList = new ArrayList<IntellicareDataObject<T>>();
        for(T obj : dataList)
        {
            IntellicareDataObject<T> resultObj = cloneObject(obj, type);
            if(resultObj != null)
            {
                resultList.add(resultObj);
            }
        }

        return resultList;
    }

}
