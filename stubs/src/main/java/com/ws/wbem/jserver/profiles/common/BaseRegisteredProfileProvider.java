// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * Provider of one CIM_RegisteredProfile instance, built from the values given to the constructor.
 * An enumeration goes through threadedEnumerate, which a subclass may override to decide whether
 * the instance is shown; when that override asks enumerateInstances for the instance itself, it
 * gets it directly.
 */
public class BaseRegisteredProfileProvider extends ReadOnlyInstanceProvider {
    private final ThreadLocal<Boolean> mInEnumerate = new ThreadLocal<Boolean>();
    private final String mInstanceID;
    private final String mRegisteredName;
    private final UnsignedInteger16 mRegisteredOrganization;
    private final String mRegisteredVersion;
    private final UnsignedInteger16[] mAdvertiseTypes;
    private final String mCaption;
    private final String mDescription;
    private final String mElementName;
    private final String mOtherRegisteredOrganization;

    public BaseRegisteredProfileProvider(String className, String instanceID, String registeredName,
            UnsignedInteger16 registeredOrganization, String registeredVersion, UnsignedInteger16[] advertiseTypes,
            String caption, String description, String elementName, String otherRegisteredOrganization,
            boolean advertised) {
        super(className);
        mInstanceID = instanceID;
        mRegisteredName = registeredName;
        mRegisteredOrganization = registeredOrganization;
        mRegisteredVersion = registeredVersion;
        mAdvertiseTypes = advertiseTypes;
        mCaption = caption;
        mDescription = description;
        mElementName = elementName;
        mOtherRegisteredOrganization = otherRegisteredOrganization;
    }

    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
        if (Boolean.TRUE.equals(mInEnumerate.get())) {
            return new CloseableAddableIterator<CIMInstance>(Collections.singletonList(getProfileInstance(op)));
        }
        FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, op, "EnumerateInstances");
        CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
        mInEnumerate.set(Boolean.TRUE);
        try {
            threadedEnumerate(iter, op, propertyList, fqlParser);
        } finally {
            mInEnumerate.remove();
        }
        return iter;
    }

    /**
     * Adds the instance when it meets the filter, then marks the iterator done.
     */
    public void threadedEnumerate(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath op, String[] propertyList,
            FQLParser fqlParser) throws WBEMException {
        try {
            CIMInstance ci = getProfileInstance(op);
            if (null == fqlParser || fqlParser.evaluate(ci)) {
                iter.add(ci.filterProperties(propertyList));
            }
        } finally {
            iter.done();
        }
    }

    private CIMInstance getProfileInstance(CIMObjectPath op) {
        CIMProperty<?>[] keys = {new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, mInstanceID, true)};
        List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        props.add(keys[0]);
        props.add(new CIMProperty<String>("RegisteredName", CIMDataType.STRING_T, mRegisteredName));
        props.add(new CIMProperty<UnsignedInteger16>("RegisteredOrganization", CIMDataType.UINT16_T, mRegisteredOrganization));
        props.add(new CIMProperty<String>("RegisteredVersion", CIMDataType.STRING_T, mRegisteredVersion));
        props.add(new CIMProperty<UnsignedInteger16[]>("AdvertiseTypes", CIMDataType.UINT16_ARRAY_T, mAdvertiseTypes));
        props.add(new CIMProperty<String>("Caption", CIMDataType.STRING_T, mCaption));
        props.add(new CIMProperty<String>("Description", CIMDataType.STRING_T, mDescription));
        props.add(new CIMProperty<String>("ElementName", CIMDataType.STRING_T, mElementName));
        if (null != mOtherRegisteredOrganization) {
            props.add(new CIMProperty<String>("OtherRegisteredOrganization", CIMDataType.STRING_T, mOtherRegisteredOrganization));
        }
        return new CIMInstance(path(op, mClassName, keys), props.toArray(new CIMProperty<?>[props.size()]));
    }
}
