package com.selsario.smi.providers.jobcontrol;

import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.PullAssociatorProvider;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Abstract class for easing the amount of code necessary to provide
 * a CIM Association provider.
 *
 */
public abstract class AbstractJobAssociationProvider extends GenericBaseProvider implements PullAssociatorProvider {

    /**
     * Runnable for handling associator of a request asynchronously.
     */
    public class AssociatorThread implements Runnable {
        CloseableAddableIterator<CIMInstance>       mIter;
        private final CIMObjectPath                 mOPAssocName;
        private final String                        mResultClass;
        private final String                        mRole;
        private final String                        mResultRole;
        private final CIMObjectPath                 mOPTarget;
        private final String[]                      mPropertyList;
        private final FQLParser                     mFQLParser;
        private final AbstractJobAssociationProvider      mProvider;
        protected Authentication mAuthentication;

        public AssociatorThread(CloseableAddableIterator<CIMInstance> pIter,
                CIMObjectPath assocName, CIMObjectPath pOPTarget,
                String resultClass, String role, String resultRole, String[] pPropertyList,
                FQLParser parser, AbstractJobAssociationProvider provider) {
            mIter = pIter;
            mOPAssocName = assocName;
            mResultClass = resultClass;
            mRole = role;
            mResultRole = resultRole;
            mOPTarget = pOPTarget;
            mPropertyList = pPropertyList;
            mFQLParser = parser;
            mProvider = provider;
            // Captured here on the request thread because SecurityContextHolder keeps the context
            // per thread by default, so the new worker thread would otherwise run with no
            // authentication.
            mAuthentication = SecurityContextHolder.getContext().getAuthentication();
        }
        protected void grantAuthentication() {
            SecurityContextHolder.getContext().setAuthentication(mAuthentication);
        }
        protected void removeAuthentication() {
            SecurityContextHolder.getContext().setAuthentication(null);
        }
        private void doEnumerateAssociators() {
            // The authentication is set before the subclass work and cleared after it, so the
            // identity is present only during that call. If the subclass throws, the clear is
            // skipped and run() logs the exception and hands it to the iterator before the thread
            // ends.
            grantAuthentication();
            getAllAssociationInstances(mIter, mOPAssocName, mResultClass,
                mRole, mResultRole, mOPTarget, mPropertyList, mFQLParser);
            removeAuthentication();
        }
        @Override
        public void run() {
            try {
                doEnumerateAssociators();
            } catch (Throwable t) {
                // Exceptions stop here: they are logged and set on the iterator, which is then
                // marked done, so the caller sees the failure instead of a complete result.
                mLogger.log(Level.SEVERE, "Processing thread caught an unexpected exception, exiting", t);
                mIter.setException(new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating associators,", null, t));
                mIter.done();
            }
        }
    }
    /**
     * Runnable for handling an enumeration of a request asynchronously.
     */
    public class EnumerateThread implements Runnable {
        CloseableAddableIterator<CIMInstance>       mIter;
        private final CIMObjectPath                 mOP;
        private final String[]                      mPropertyList;
        private final FQLParser                     mFQLParser;
        private final WBEMQuery                     mWbemQuery;
        private final boolean                       mEnumRequest;
        private final AbstractJobAssociationProvider      mProvider;
        protected Authentication mAuthentication;

        public EnumerateThread(CloseableAddableIterator<CIMInstance> pIter,
                CIMObjectPath pOP, String[] pPropertyList,
                FQLParser parser, AbstractJobAssociationProvider provider) {
            mIter = pIter;
            mOP = pOP;
            mPropertyList = pPropertyList;
            mFQLParser = parser;
            // true selects an enumeration that uses a property list and FQL filter. The query
            // constructor below sets false and supplies a WBEMQuery instead.
            mEnumRequest = true;
            mWbemQuery = null;
            mProvider = provider;
            mAuthentication = SecurityContextHolder.getContext().getAuthentication();
        }
        public EnumerateThread(CloseableAddableIterator<CIMInstance> pIter,
                CIMObjectPath pOP, WBEMQuery wq,
                AbstractJobAssociationProvider provider) {
            mIter = pIter;
            mOP = pOP;
            // Query requests carry no property list or FQL parser, so both reach the subclass as
            // null.
            mPropertyList = null;
            mFQLParser = null;
            mWbemQuery = wq;
            mEnumRequest = false;
            mProvider = provider;
            mAuthentication = SecurityContextHolder.getContext().getAuthentication();
        }
        protected void grantAuthentication() {
            SecurityContextHolder.getContext().setAuthentication(mAuthentication);
        }
        protected void removeAuthentication() {
            SecurityContextHolder.getContext().setAuthentication(null);
        }
        private void doEnumerateInstances() {
            // Same set-then-clear order around the subclass call as in the associator worker.
            grantAuthentication();
            getAllEnumerationInstances(mIter, mOP,
                mPropertyList, mFQLParser, mWbemQuery, mEnumRequest);
            removeAuthentication();
        }
        @Override
        public void run() {
            try {
                doEnumerateInstances();
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE, "Processing thread caught an unexpected exception, exiting", t);
                mIter.setException(new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null, t));
                mIter.done();
            }
        }
    }
    /**
     * Runnable for handling the references of a request asynchronously.
     */
    public class ReferenceThread implements Runnable {
        CloseableAddableIterator<CIMInstance> mIter;
        private final CIMObjectPath                 mOPAssocName;
        private final String                        mRole;
        private final CIMObjectPath                 mOPTarget;
        private final String[]                      mPropertyList;
        private final FQLParser                     mFQLParser;
        private final AbstractJobAssociationProvider      mProvider;
        protected Authentication mAuthentication;

        public ReferenceThread(CloseableAddableIterator<CIMInstance> pIter, CIMObjectPath assocName, CIMObjectPath pOPTarget,
                String role, String[] pPropertyList, FQLParser parser, AbstractJobAssociationProvider provider) {
            mIter = pIter;
            mOPAssocName = assocName;
            mRole = role;
            mOPTarget = pOPTarget;
            mPropertyList = pPropertyList;
            mFQLParser = parser;
            mProvider = provider;
            mAuthentication = SecurityContextHolder.getContext().getAuthentication();
        }
        protected void grantAuthentication() {
            SecurityContextHolder.getContext().setAuthentication(mAuthentication);
        }
        protected void removeAuthentication() {
            SecurityContextHolder.getContext().setAuthentication(null);
        }
        private void doEnumerateReferences() {
            // Same set-then-clear order around the subclass call as in the associator worker.
            grantAuthentication();
            getAllReferenceInstances(mIter, mOPAssocName, mRole, mOPTarget, mPropertyList, mFQLParser);
            removeAuthentication();
        }
        @Override
        public void run() {
            try {
                doEnumerateReferences();
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE, "Processing thread caught an unexpected exception, exiting", t);
                mIter.setException(new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating references,", null, t));
                mIter.done();
            }
        }
    }

    /**
     * Abstract method which must be implemented to support the associator calls.
     * @param Iter The Iterator to add the data into
     * @param assocName The Op name to enumerate the associator for
     * @param target The Op for the associator
     * @param resultClass The class name of the results to return
     * @param role The role assoc to perform the associator on
     * @param resultRole The Op name to return in the result
     * @param propertyList The properties to return in the result
     * @param parser The parser for any fql filter
     */
    protected abstract void getAllAssociationInstances(CloseableAddableIterator<CIMInstance> Iter,
            CIMObjectPath assocName, String resultClass, String role,
            String resultRole, CIMObjectPath target,
            String[] propertyList, FQLParser parser);

    /**
     * Abstract method which must be implemented to support the enumeration calls.
     * @param Iter The Iterator to add the data into
     * @param op The Op to enumerate
     * @param propertyList The properties to return in the result
     * @param parser The parser for any fql filter
     */
    protected abstract void getAllEnumerationInstances(CloseableAddableIterator<CIMInstance> Iter,
            CIMObjectPath op, String[] propertyList, FQLParser parser, WBEMQuery wbemQuery, boolean enumRequest);

    /**
     * Abstract method which must be implemented to support the reference calls.
     * @param Iter The Iterator to add the data into
     * @param assocName The Op name to enumerate the reference for
     * @param role The role assoc to perform the associator on
     * @param target The Op for the reference
     * @param propertyList The properties to return in the result
     * @param parser The parser for any fql filter
     */
    protected abstract void getAllReferenceInstances(CloseableAddableIterator<CIMInstance> Iter,
            CIMObjectPath assocName, String role,
            CIMObjectPath target, String[] propertyList, FQLParser parser);

    /**
     * These are the key names of the two reference properties: getInstance looks keys up by them
     * and generateInstance writes them.
     */
    protected final String mPropertyNameAntecedent;
    protected final String mPropertyNameDependent;

    protected final String mClassNameAntecedent;
    protected final String mClassNameDependent;


    /**
     * Constructor that sets up a configuration for build an Association.
     * @param classNameAntecedent The class name of the antecedent Op.
     * @param classNameDependent The class name of the dependent Op for the association.
     * @param propNameAntecedent The name of the property used to hold the antecedent Op.
     * @param propNameDependent The name of the property used to hold the dependent Op.
     */
    public AbstractJobAssociationProvider(String classNameAntecedent, String classNameDependent, String propNameAntecedent, String propNameDependent) {
        mClassNameAntecedent = classNameAntecedent;
        mClassNameDependent = classNameDependent;
        mPropertyNameAntecedent = propNameAntecedent;
        mPropertyNameDependent = propNameDependent;
    }

    @Override
    public CloseableIterator<CIMInstance> associators( CIMObjectPath assocName, CIMObjectPath target,
            String resultClass, String role, String resultRole, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError)throws WBEMException {
        // Continuing after per-instance errors is not supported, so such requests are refused
        // before any work starts.
        if(continueOnError){
            throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "Associators", mClassName);
        }

        // The iterator is returned at once and filled by a separate daemon thread, so the caller
        // may read results while the subclass is still adding them.
        CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<>();
        FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "Associators");
        threadedAssociators(iter, assocName, target, resultClass, role, resultRole, propertyList, fqlParser);
        return iter;
    }


    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath target, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
        if(continueOnError){
            throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "EnumerateInstances", mClassName);
        }

        CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<>();
        FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "EnumerateInstances");
        threadedEnumerate(iter, target, propertyList, fqlParser);
        return iter;
    }

    /**
     * Both references are keys, and the same two properties form both the key set of the returned
     * path and the instance's whole property list. Host, port and namespace come from objectPath,
     * while the class comes from mClassName.
     */
    public CIMInstance generateInstance(CIMObjectPath objectPath, CIMObjectPath opAntecedent, CIMObjectPath opDependent) throws WBEMException {
        ArrayList<CIMProperty<?>> properties = new ArrayList<>();
        // The properties are typed as references to the configured antecedent and dependent
        // classes.
        properties.add(new CIMProperty<>(mPropertyNameAntecedent, new CIMDataType(mClassNameAntecedent), opAntecedent,true));
        properties.add(new CIMProperty<>(mPropertyNameDependent, new CIMDataType(mClassNameDependent), opDependent,true));
        CIMObjectPath opRet = new CIMObjectPath(
                objectPath.getScheme(), objectPath.getHost(), objectPath.getPort(), objectPath.getNamespace(),
                mClassName, properties.toArray(new CIMProperty<?>[properties.size()]));
        return new CIMInstance(opRet, properties.toArray(new CIMProperty<?>[properties.size()]));
    }

    @Override
    public synchronized CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {
        // A null path, or one without exactly two keys, is reported as not found rather than as
        // invalid.
        if (op == null || op.getKeys() == null || op.getKeys().length != 2) {
            throw GenericOperationErrors.getInstanceNotFoundException(op, "GetInstance", null);
        }
        // Each key must hold a CIMObjectPath; any other value type fails this cast with
        // ClassCastException.
        CIMObjectPath opAntecedent = (CIMObjectPath)op.getKeyValue(mPropertyNameAntecedent);
        CIMObjectPath opDependent = (CIMObjectPath)op.getKeyValue(mPropertyNameDependent);
        CIMInstance ci = generateInstance(op, opAntecedent, opDependent);
        return ci.filterProperties(propertyList);
    }

    @Override
    public CloseableIterator<CIMInstance> references(CIMObjectPath assocName, CIMObjectPath target,
            String role, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError) throws WBEMException {
        if ( continueOnError ) {
            throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "References", mClassName);
        }
        CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<>();
        FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "References");
        threadedReferences(iter, assocName, target, role, propertyList, fqlParser);
        return iter;
    }

    protected void threadedAssociators(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath assocName,
            CIMObjectPath target, String resultClass, String role, String resultRole, String[] propertyList, FQLParser parser) throws WBEMException {
        try {
            AssociatorThread worker = new AssociatorThread(iter, assocName, target, resultClass, role, resultRole, propertyList, parser, this);
            Thread t = new Thread(worker);
            // A daemon thread does not stop the JVM from exiting. Each request gets a new thread,
            // with no pool or limit.
            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            throw GenericOperationErrors.getOtherFailureException(target, t, "Associators", target.getObjectName());
        }
    }

    @Override
    protected void threadedEnumerate(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath target,
            String[] pPropertyList, FQLParser parser) throws WBEMException {
        try {
            EnumerateThread worker = new EnumerateThread(iter, target, pPropertyList, parser, this);
            Thread t = new Thread(worker);
            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            throw GenericOperationErrors.getOtherFailureException(target, t, "EnumerateInstances", target.getObjectName());
        }
    }

    @Override
    protected void threadedExecQuery(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath op, WBEMQuery wq) throws WBEMException {
        try {
            // Same worker class as enumeration, built in query mode.
            EnumerateThread worker = new EnumerateThread(iter, op, wq, this);
            Thread t = new Thread(worker);
            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            throw GenericOperationErrors.getOtherFailureException(op, t, "ExecuteQuery", op.getObjectName());
        }
    }

    protected void threadedReferences(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath assocName,
            CIMObjectPath target, String role, String[] propertyList, FQLParser parser) throws WBEMException {
        try {
            ReferenceThread worker = new ReferenceThread(iter, assocName, target, role, propertyList, parser, this);
            Thread t = new Thread(worker);
            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            throw GenericOperationErrors.getOtherFailureException(target, t, "References", target.getObjectName());
        }
    }

    /**
     * Handles translation from CIMClasses used in the JobControl Support provider and
     * the JobControl Provider specific classes.
     *
     * @param cimClass
     * @param objectClassName
     *
     * @return true if there is a match
     */
    protected boolean translateCIMObjectName(String cimClass, String objectClassName) {
        // An exact name match wins first. Otherwise a CIM parent class matches only the SELSARIO
        // classes listed for it, compared case-sensitively. For example, ("CIM_StoragePool",
        // "SELSARIO_PrimordialStoragePool") gives true and ("CIM_StorageVolume",
        // "SELSARIO_ConcreteStoragePool") gives false. cimClass must not be null, because the first
        // call on it would throw; a null objectClassName simply gives false.
        if(cimClass.equals(objectClassName)) {
            return true;
        }
        switch (cimClass) {
            case "SELSARIO_StorageConfigurationService":
                return "SELSARIO_StorageConfigurationService".equals(objectClassName);
            case "CIM_StoragePool":
                return "SELSARIO_ConcreteStoragePool".equals(objectClassName) || "SELSARIO_PrimordialStoragePool".equals(objectClassName);
            case "CIM_StorageVolume":
                return "SELSARIO_StorageVolume".equals(objectClassName);
            case "CIM_SCSIProtocolController":
                return "SELSARIO_SCSIProtocolController".equals(objectClassName);
            case "CIM_ProtocolController":
                return "SELSARIO_SCSIProtocolController".equals(objectClassName);
            case "CIM_ManagedElement":
                // Covers all five SELSARIO classes named in the cases above.
                return "SELSARIO_StorageConfigurationService".equals(objectClassName) || "SELSARIO_ConcreteStoragePool".equals(objectClassName) ||
                    "SELSARIO_PrimordialStoragePool".equals(objectClassName) || "SELSARIO_StorageVolume".equals(objectClassName) ||
                    "SELSARIO_SCSIProtocolController".equals(objectClassName);
            // Unlisted classes match only through the exact comparison at the top.
            default:
                return false;
        }
    }
}
