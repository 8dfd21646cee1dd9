/*
 * Builds CIM instances of SELSARIO_UserContact, either from UserContactData values or from an
 * incoming CIMInstance, inside the BaseProvider framework. generateInstance is the shared path.
 * getKeys builds the CreationClassName and Name keys, which form the object path together with the
 * scheme, host, port and namespace copied from the caller's path. getProperties then puts those
 * same keys ahead of the nine contact properties. getInstance and createInstanceFromUserID fill a
 * minimal UserContactData and pass it to generateInstance, while createInstance copies keys and
 * properties straight from the given instance. Enumeration adds nothing to the iterator.
 */
package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseProvider;
import com.ws.wbem.CloseableAddableIterator;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * User Contact provider
 */
public class UserContactProvider extends BaseProvider<UserContactData> {

    /**
     * Any failure while building the path or the properties, whatever its Throwable type, is
     * rethrown as CIM_ERR_FAILED carrying only the original message, so callers see no other error
     * code from this method.
     */
    @Override
    protected CIMInstance generateInstance(CIMObjectPath pOP, UserContactData userContactData)
            throws WBEMException {
        try {
            CIMProperty<?>[] keys = getKeys(userContactData);
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(),
                    pOP.getPort(), pOP.getNamespace(), mClassName, keys);

            CIMProperty<?>[] props = getProperties(userContactData, keys);
            return new CIMInstance(op, props);
        } catch(Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(
            CloseableAddableIterator<UserContactData> pIter,
            String[] pPropertyList) throws WBEMException {

        // No instrumentation data is enumerated; just close the iterator.
        pIter.done();

    }

    /**
     * Order matters: getProperties reads keys[0] and keys[1] and expects CreationClassName first,
     * then Name.
     */
    private CIMProperty<?>[] getKeys(UserContactData userContactData) {
        CIMProperty<?>[] keys = {
                new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, userContactData.getCreationClassName(), true),
                new CIMProperty<String>("Name", CIMDataType.STRING_T, userContactData.getName(), true)
        };
        return keys;
    }

    /**
     * Reuses the key property objects as the first two entries, so the instance's key values match
     * its object path exactly. The remaining values come straight from the getters: PostalAddress
     * as a string array and the rest as strings.
     */
    private CIMProperty<?>[] getProperties(UserContactData userContactData, CIMProperty<?>[] keys) {

        CIMProperty<?>[] props = {
                keys[0],
                keys[1],
                new CIMProperty<String>("GivenName", CIMDataType.STRING_T, userContactData.getGivenName()),
                new CIMProperty<String>("Surname", CIMDataType.STRING_T, userContactData.getSurname()),
                new CIMProperty<String>("Mail", CIMDataType.STRING_T, userContactData.getMail()),
                new CIMProperty<String>("UserID", CIMDataType.STRING_T, userContactData.getUserID()),
                new CIMProperty<String>("LocalityName", CIMDataType.STRING_T, userContactData.getLocalityName()),
                new CIMProperty<String[]>("PostalAddress", CIMDataType.STRING_ARRAY_T, userContactData.getPostalAddress()),
                new CIMProperty<String>("StateOrProvince", CIMDataType.STRING_T, userContactData.getStateOrProvince()),
                new CIMProperty<String>("PostalCode", CIMDataType.STRING_T, userContactData.getPostalCode()),
                new CIMProperty<String>("TelephoneNumber", CIMDataType.STRING_T, userContactData.getTelephoneNumber())

        };

        return props;
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_UserContact";
    }

    /**
     * Unlike generateInstance, takes the key values from userContact itself rather than from
     * UserContactData. Only the scheme, host, port and namespace come from pOP, and the class name
     * is set to mClassName. Failures are wrapped as CIM_ERR_FAILED in the same way.
     */
    public CIMInstance createInstance(CIMObjectPath pOP, CIMInstance userContact) throws WBEMException {
        try {
            CIMProperty<?>[] keys = userContact.getKeys();
            CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(),
                    pOP.getPort(), pOP.getNamespace(), mClassName, keys);

            CIMProperty<?>[] props = userContact.getProperties();
            return new CIMInstance(op, props);
        } catch(Throwable th) {
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    /**
     * Only CreationClassName, UserID and Name are filled in, and every other property of the
     * returned instance takes whatever UserContactData holds when unset. A null UserID reaches
     * generateInstance unchecked.
     */
    public CIMInstance createInstanceFromUserID(CIMObjectPath pOP, String UserID) throws WBEMException {
        UserContactData userContactData = new UserContactData(null);
        userContactData.setCreationClassName(getClassName());
        userContactData.setUserID(UserID);
        userContactData.setName(UserID); // the name of a user contact is the same as its user id
        return generateInstance(pOP, userContactData);
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath target, String[] propertyList) throws WBEMException {
        // CreationClassName comes from getClassName rather than from the key in target, so only
        // the Name key is read from the request.
        UserContactData userContactData = new UserContactData(null);
        userContactData.setCreationClassName(getClassName());
        // This runs outside generateInstance's try, so a path without a Name key value is
        // reported here as CIM_ERR_INVALID_PARAMETER.
        CIMProperty<?> nameKey = target.getKey("Name");
        if (nameKey == null || nameKey.getValue() == null) {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Name key is missing");
        }
        // toString lets a non-string key value still be accepted as the name.
        userContactData.setName(nameKey.getValue().toString());
        return generateInstance(target, userContactData);
    }
}
