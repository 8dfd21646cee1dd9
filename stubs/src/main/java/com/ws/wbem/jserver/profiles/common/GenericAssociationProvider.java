// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver.profiles.common;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.PullAssociatorProvider;

/**
 * An association that relates every instance of one class (under the first role) to every
 * instance of another (under the second role), as the registered-profile associations do. The
 * instances of both classes are read through the provider handle.
 */
public class GenericAssociationProvider extends ReadOnlyInstanceProvider implements PullAssociatorProvider {
    private final String mClass1;
    private final String mClass2;
    private final String mRole1;
    private final String mRole2;

    public GenericAssociationProvider(String assocClassName, String class1, String class2, String role1, String role2,
            String namespace, boolean manyToMany) {
        super(assocClassName);
        mClass1 = class1;
        mClass2 = class2;
        mRole1 = role1;
        mRole2 = role2;
    }

    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
        FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, op, "EnumerateInstances");
        List<CIMInstance> result = new ArrayList<CIMInstance>();
        for (CIMObjectPath p1 : paths(op, mClass1)) {
            for (CIMObjectPath p2 : paths(op, mClass2)) {
                add(result, association(op, p1, p2).filterProperties(propertyList), fqlParser);
            }
        }
        return new CloseableAddableIterator<CIMInstance>(result);
    }

    public CloseableIterator<CIMInstance> associators(CIMObjectPath assocName, CIMObjectPath target, String resultClass,
            String role, String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery,
            boolean continueOnError) throws WBEMException {
        FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "Associators");
        List<CIMInstance> result = new ArrayList<CIMInstance>();
        String other = otherClass(target, role, resultRole);
        if (null != other && (null == resultClass || FQLParser.isA(other, resultClass))) {
            CloseableIterator<CIMInstance> all = mHandle.enumerateInstances(path(target, other, null), propertyList);
            while (all.hasNext()) {
                add(result, all.next(), fqlParser);
            }
        }
        return new CloseableAddableIterator<CIMInstance>(result);
    }

    public CloseableIterator<CIMInstance> references(CIMObjectPath assocName, CIMObjectPath target, String role,
            String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError)
            throws WBEMException {
        FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "References");
        List<CIMInstance> result = new ArrayList<CIMInstance>();
        String other = otherClass(target, role, null);
        if (null != other) {
            boolean first = other.equals(mClass2);
            for (CIMObjectPath p : paths(target, other)) {
                add(result, (first ? association(target, target, p) : association(target, p, target)).filterProperties(propertyList), fqlParser);
            }
        }
        return new CloseableAddableIterator<CIMInstance>(result);
    }

    /**
     * The class at the far end from the target, or null when the target is at neither end.
     */
    private String otherClass(CIMObjectPath target, String role, String resultRole) {
        if (isEnd(target, mClass1, mRole1, role) && (null == resultRole || resultRole.equalsIgnoreCase(mRole2))) {
            return mClass2;
        }
        if (isEnd(target, mClass2, mRole2, role) && (null == resultRole || resultRole.equalsIgnoreCase(mRole1))) {
            return mClass1;
        }
        return null;
    }

    private static boolean isEnd(CIMObjectPath target, String className, String endRole, String role) {
        return FQLParser.isA(target.getObjectName(), className) && (null == role || role.equalsIgnoreCase(endRole));
    }

    private List<CIMObjectPath> paths(CIMObjectPath like, String className) throws WBEMException {
        List<CIMObjectPath> result = new ArrayList<CIMObjectPath>();
        CloseableIterator<CIMInstance> all = mHandle.enumerateInstances(path(like, className, null), null);
        while (all.hasNext()) {
            result.add(all.next().getObjectPath());
        }
        return result;
    }

    private CIMInstance association(CIMObjectPath like, CIMObjectPath p1, CIMObjectPath p2) {
        CIMProperty<?>[] keys = {
            new CIMProperty<CIMObjectPath>(mRole1, new CIMDataType(mClass1), p1, true),
            new CIMProperty<CIMObjectPath>(mRole2, new CIMDataType(mClass2), p2, true)};
        return new CIMInstance(path(like, mClassName, keys), keys);
    }

    private static void add(List<CIMInstance> result, CIMInstance ci, FQLParser fqlParser) {
        if (null == fqlParser || fqlParser.evaluate(ci)) {
            result.add(ci);
        }
    }
}
