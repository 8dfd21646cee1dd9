/*
 * Serves CIM association requests for one association class that links an antecedent class to a
 * dependent class, by pairing instances taken from the two end providers. The associators,
 * references and enumerateInstances operations, and threadedExecQuery, each hand a
 * CloseableAddableIterator to a new daemon worker thread. The requests that create the iterator
 * return it at once while the worker fills it. Each worker copies the caller's Spring Security
 * authentication into its own thread and runs one getAll...Instances method, which records any
 * failure on the iterator and marks it done in a finally block. Pairs are accepted by
 * isInstanceAssociated, and association instances come from generateInstance plus
 * getAdditionalAssociationProperties, which subclasses can override. initialize must run before
 * any request, because it resolves both end providers; when no antecedent provider class is given,
 * a name string picks one of two registered-profile providers instead.
 */
package com.selsario.smi.providers.common;

import com.selsario.smi.providers.prp.Array16RegisteredProfileProvider;
import com.selsario.smi.providers.prp.SelfNAS16RegisteredProfileProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.jserver.JServerSettings;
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
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullAssociatorProvider;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Base Association provider class
 * <p>
 * This class must be extended by all Association providers. To add
 * auto-generated associations only add the class names and property names
 * to the instance.
 * </p>
 * 
 * To add your own associations that do not use the BaseProvider model.
 * 
 * Overwrite getAdditionalAssociationProperties(properties).
 * Overwrite isInstanceAssociated(mOPTarget,instAntecedent,instDependent)
 * Overwrite generateInstance()
 */
public abstract class BaseAssociationProvider extends GenericBaseProvider implements
    PullAssociatorProvider {

    /**
     * Property Names and Class names used by the MOF.
     */
    final protected String mPropertyNameAntecedent;
    final protected String mPropertyNameDependent;
    /**
     * Both class names pass through JServerSettings.replaceSchemaClassName in the constructors, so
     * they can differ from the constructor arguments. They are matched against request targets and
     * used as the reference types in generateInstance.
     */
    final protected String mClassNameAntecedent;
    final protected String mClassNameDependent;
    /**
     * Set in initialize from mProviderAntecedentClass, and null when that class is null. In that
     * case every antecedent lookup falls back to routing by mPRPAntecedentString.
     */
    private BaseProvider<?> mProviderAntecedent;
    /**
     * Consulted only when mProviderAntecedent is null, and compared case-insensitively with two
     * fixed association names. A value that matches neither leaves antecedent lookups returning
     * null or false, or enumerating nothing.
     */
    private final String mPRPAntecedentString;
    /**
     * Every operation reaches the dependent side through this field, so a non-null dependent
     * provider class is needed for requests to produce results.
     */
    private BaseProvider<?> mProviderDependent;
    private Class<?> mProviderAntecedentClass;
    private Class<?> mProviderDependentClass;

    /**
     * Carries one associators request to a worker thread. The constructor still runs on the
     * requesting thread, which is why it captures the authentication there.
     */
    public class AssociatorThread implements Runnable {
        /**
         * Shared with the caller, who reads results while this worker adds them.
         */
        CloseableAddableIterator<CIMInstance> mIter;

        private final CIMObjectPath mOPAssocName;
        private final String mResultClass;
        private final String mRole;
        private final String mResultRole;
        private final CIMObjectPath mOPTarget;
        /**
         * Applied to each result; the end providers are asked for full instances.
         */
        private final String[] mPropertyList;

        /**
         * Applied only to the result candidates; the end enumerations themselves run unfiltered.
         */
        private final FQLParser mFQLParser;
        private final BaseAssociationProvider mProvider;
        /**
         * Read from SecurityContextHolder during construction, on the calling thread. The holder's
         * default storage is thread-local, so the worker thread would otherwise see no
         * authentication.
         */
        protected Authentication mAuthentication;

        public AssociatorThread(CloseableAddableIterator<CIMInstance> iter,
            CIMObjectPath assocName, CIMObjectPath target, String resultClass,
            String role, String resultRole, String[] pPropertyList, FQLParser fqlParser,
            BaseAssociationProvider provider) {
            mIter = iter;
            mOPAssocName = assocName;
            mResultClass = resultClass;
            mRole = role;
            mResultRole = resultRole;
            mOPTarget = target;
            mPropertyList = pPropertyList;
            mFQLParser = fqlParser;
            mProvider = provider;

            // get authentication
            mAuthentication =
                SecurityContextHolder.getContext().getAuthentication();
        }

        /**
         * Installs the captured authentication on the worker thread, so the end providers called
         * during the lookup run with the requester's identity.
         */
        protected void grantAuthentication() {
            SecurityContextHolder.getContext().setAuthentication(mAuthentication);
        }

        /**
         * Clears the worker thread's authentication once the lookup ends, so the thread does not
         * keep the requester's identity.
         */
        protected void removeAuthentication() {
            SecurityContextHolder.getContext().setAuthentication(null);
        }

        // Note: This need to build the instance and then filter the Property List
        private void doEnumerateAssociators() {
            grantAuthentication();

            // getAllAssociationInstances catches any Throwable from its body and finishes the
            // iterator itself, so removeAuthentication is reached even when the lookup fails.
            getAllAssociationInstances(mIter, mOPAssocName, mResultClass, mRole,
                mResultRole, mOPTarget, mPropertyList, mFQLParser, mProvider);

            removeAuthentication();
        }

        @Override
        public void run() {
            // A Throwable that escapes here is only logged and never reaches the client. Failures
            // meant for the client must go through the iterator.
            try {
                doEnumerateAssociators();
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                    "Processing thread caught an unexpected exception, exiting", t);
            }
        }
    }

    /**
     * Fills iter with the instances at the other end of the association from opTarget: dependents
     * when the target is of the antecedent class, antecedents when it is of the dependent class.
     * Each candidate is kept only if provider.isInstanceAssociated accepts the pair and
     * fqlParserMatch accepts the candidate; it is then trimmed to propertyList. If the association
     * name does not match mClassName, or the target fits neither end, the result is an empty,
     * finished iterator.
     */
    protected void getAllAssociationInstances(
        CloseableAddableIterator<CIMInstance> iter, CIMObjectPath opAssocName,
        String resultClass, String role, String resultRole, CIMObjectPath opTarget,
        String[] propertyList, FQLParser fqlParser, BaseAssociationProvider provider) {
        try {
            CIMInstance instAntecedent;
            CIMInstance instDependent;
            // The end providers fill these local iterators through threadedEnumerate. The loops
            // below read them until the iterator is closed or reports no next element.
            CloseableAddableIterator<CIMInstance> iterAntecedent =
                new CloseableAddableIterator<CIMInstance>();
            CloseableAddableIterator<CIMInstance> iterDependent =
                new CloseableAddableIterator<CIMInstance>();

            // Check included correct association name
            if (SMIConst.isEqualiObject(opAssocName, mClassName)) {
                // if target is an antecedent, enumerate dependents
                if (SMIConst.isEqualiObject(opTarget, mClassNameAntecedent)
                    && SMIConst.isNullOrEquals(role, mPropertyNameAntecedent)
                    && SMIConst.isNullOrEquals(resultRole, mPropertyNameDependent)) {
                    // A target antecedent that cannot be fetched yields no results rather than an
                    // error.
                    instAntecedent = getAntecedentInstanceSafe(opTarget);
                    if (null != instAntecedent) {
                        // Null property list and parser fetch full, unfiltered dependents.
                        // Filtering is applied below to each candidate after the association
                        // check, and an overriding isInstanceAssociated may need properties the
                        // client did not ask for.
                        getProviderDependent().threadedEnumerate(iterDependent,
                            opTarget, null, null/* fqlParser */);
                        // Results are added to iter one by one, so the client can read them before
                        // this loop ends.
                        while (!iterDependent.isClosed() && iterDependent.hasNext()) {
                            instDependent = iterDependent.next();

                            // With the default isInstanceAssociated every enumerated dependent
                            // qualifies; an antecedent target with three dependents yields all
                            // three, before FQL filtering.
                            if (provider.isInstanceAssociated(opTarget,
                                instAntecedent, instDependent)) {
                                // Filter out only the appropriate classes
                                if (fqlParserMatch(fqlParser, instDependent)) {
                                    // call the property list
                                    iter.add(instDependent
                                        .filterProperties(propertyList));
                                }
                            }
                        }
                    }
                } else if (SMIConst.isEqualiObject(opTarget, mClassNameDependent)
                    && SMIConst.isNullOrEquals(role, mPropertyNameDependent)
                    && SMIConst.isNullOrEquals(resultRole, mPropertyNameAntecedent)) {
                    // if target is a dependent, enumerate antecedents
                    instDependent =
                        getProviderDependent().getInstanceSafe(opTarget, null);
                    if (null != instDependent) {
                        // Mirrors the antecedent branch with the roles swapped: every antecedent
                        // is tested against the one dependent named by the target.
                        antecedentThreadedEnumerate(iterAntecedent, opTarget, null,
                            null/* fqlParser */);

                        while (!iterAntecedent.isClosed()
                            && iterAntecedent.hasNext()) {
                            instAntecedent = iterAntecedent.next();
                            if (provider.isInstanceAssociated(opTarget,
                                instAntecedent, instDependent)) {
                                // Filter out only the appropriate classes
                                if (fqlParserMatch(fqlParser, instAntecedent)) {
                                    // call the property list
                                    iter.add(instAntecedent
                                        .filterProperties(propertyList));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // Every failure is logged and handed to the reader through the iterator. A
            // WBEMException keeps its own status; anything else becomes CIM_ERR_FAILED wrapping
            // the cause.
            log(SMI_LOG_LEVEL.error, String.format("Enumerate exception, class:%s",
                getClassName()), th);
            WBEMException we;
            if (th instanceof WBEMException) {
                we = (WBEMException) th;
            } else {
                we =
                    new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Exception while enumerating instances,", null, th);
            }
            // Pass the exception to the iterator
            iter.setException(we);
        } finally {
            // Mark the iterator as done
            iter.done();
        }
    }

    /**
     * Runs either an EnumerateInstances or an ExecQuery request on a worker thread. Which one is
     * fixed by the constructor through mEnumRequest.
     */
    public class EnumerateThread implements Runnable {
        CloseableAddableIterator<CIMInstance> mIter;

        private final CIMObjectPath mOP;
        private final String[] mPropertyList;
        private final WBEMQuery mWbemQuery;
        /**
         * True for the enumerate constructor, which uses mPropertyList and mFQLParser; false for
         * the query constructor, which uses only mWbemQuery.
         */
        private final boolean mEnumRequest;

        private final FQLParser mFQLParser;
        private final BaseAssociationProvider mProvider;
        protected Authentication mAuthentication;

        public EnumerateThread(CloseableAddableIterator<CIMInstance> iter,
            CIMObjectPath pOP, String[] pPropertyList, FQLParser fqlParser,
            BaseAssociationProvider provider) {
            mIter = iter;
            mOP = pOP;
            mPropertyList = pPropertyList;
            mFQLParser = fqlParser;
            mEnumRequest = true;
            mWbemQuery = null;
            mProvider = provider;

            // get authentication
            mAuthentication =
                SecurityContextHolder.getContext().getAuthentication();
        }

        /**
         * Query variant: the property list and FQL parser stay null, because wbemQueryMatch and
         * applySelectList on the query take their place.
         */
        public EnumerateThread(CloseableAddableIterator<CIMInstance> iter,
            CIMObjectPath pOP, WBEMQuery wq, BaseAssociationProvider provider) {
            mIter = iter;
            mOP = pOP;
            mPropertyList = null;
            mFQLParser = null;
            mWbemQuery = wq;
            mEnumRequest = false;
            mProvider = provider;

            // get authentication
            mAuthentication =
                SecurityContextHolder.getContext().getAuthentication();
        }

        protected void grantAuthentication() {
            SecurityContextHolder.getContext().setAuthentication(mAuthentication);
        }

        protected void removeAuthentication() {
            SecurityContextHolder.getContext().setAuthentication(null);
        }

        private void doEnumerateInstances() {
            grantAuthentication();

            // Runs between grant and remove, so the end providers see the requester's
            // authentication, as in the other workers.
            getAllEnumerationInstances(mIter, mOP, mPropertyList, mFQLParser,
                mWbemQuery, mEnumRequest, mProvider);

            removeAuthentication();
        }

        @Override
        public void run() {
            try {
                doEnumerateInstances();
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                    "Processing thread caught an unexpected exception, exiting", t);
            }
        }
    }

    /**
     * Builds every association instance by testing each antecedent against each dependent.
     * isInstanceAssociated gets a null target, since no single object anchors an enumeration.
     * Matches are built by generateInstance and then filtered either by the FQL parser plus the
     * property list (enumRequest true) or by the WBEM query and its select list (enumRequest
     * false).
     */
    protected void getAllEnumerationInstances(
        CloseableAddableIterator<CIMInstance> iter, CIMObjectPath op,
        String[] propertyList, FQLParser fqlParser, WBEMQuery wbemQuery,
        boolean enumRequest, BaseAssociationProvider provider) {
        try {
            CIMInstance instAntecedent;
            CIMInstance instDependent;
            CIMInstance instAssoc;
            CloseableAddableIterator<CIMInstance> iterAntecedent =
                new CloseableAddableIterator<CIMInstance>();
            CloseableAddableIterator<CIMInstance> iterDependent =
                new CloseableAddableIterator<CIMInstance>();
            // Dependents read so far, replayed for the next antecedent
            CloseableAddableIterator<CIMInstance> iterDependentCopy =
                new CloseableAddableIterator<CIMInstance>();

            // Both end enumerations are requested before any reading. Antecedents are read in the
            // outer loop and dependents in the inner one.
            antecedentThreadedEnumerate(iterAntecedent, op, null, null/* fqlParser */);
            getProviderDependent().threadedEnumerate(iterDependent, op, null,
                null/* fqlParser */);

            while (!iterAntecedent.isClosed() && iterAntecedent.hasNext()) {
                instAntecedent = iterAntecedent.next();
                // The dependent iterator can be read through only once, so each dependent read is
                // also added to iterDependentCopy for replay to the next antecedent.
                while (!iterDependent.isClosed() && iterDependent.hasNext()) {
                    instDependent = iterDependent.next();
                    iterDependentCopy.add(instDependent);

                    if (provider.isInstanceAssociated(null, instAntecedent,
                        instDependent)) {
                        instAssoc =
                            generateInstance(op, instAntecedent.getObjectPath(),
                                instDependent.getObjectPath());
                        // generateInstance as written here never returns null, but an override
                        // may.
                        if (null != instAssoc) {
                            // enumRequest chooses between the two request types set up by the
                            // EnumerateThread constructors.
                            if (enumRequest) {
                                // Filter out only the appropriate classes
                                if (fqlParserMatch(fqlParser, instAssoc)) {
                                    // call the property list
                                    iter.add(instAssoc.filterProperties(propertyList));
                                }
                            } else if (wbemQueryMatch(wbemQuery, instAssoc)) {
                                // applySelectList projects the instance to the query's selected
                                // properties, in place of a property list.
                                iter.add(wbemQuery.applySelectList(instAssoc));
                            }
                        }
                    }
                }
                // Swaps in the copy for the next antecedent; done() marks it complete, so the
                // inner loop ends once the replayed entries run out. Trace with antecedents A1, A2
                // and dependents D1, D2: A1 reads D1 and D2 from the provider and copies both. A2
                // reads D1 and D2 from the copy and copies them again. So the pairs A1-D1, A1-D2,
                // A2-D1 and A2-D2 are all tested.
                iterDependent = iterDependentCopy;
                iterDependent.done();
                // A fresh copy receives the replay for the antecedent after that.
                iterDependentCopy = new CloseableAddableIterator<CIMInstance>();
            }
        } catch (Throwable th) {
            log(SMI_LOG_LEVEL.error, String.format("Enumerate exception, class:%s",
                getClassName()), th);
            WBEMException we;
            if (th instanceof WBEMException) {
                we = (WBEMException) th;
            } else {
                we =
                    new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Exception while enumerating instances,", null, th);
            }
            // Pass the exception to the iterator
            iter.setException(we);
        } finally {
            // Mark the iterator as done
            iter.done();
        }
    }

    /**
     * Carries one references request to a worker thread. It takes no result class or result role,
     * because references return the association instances themselves.
     */
    public class ReferenceThread implements Runnable {
        CloseableAddableIterator<CIMInstance> mIter;

        private final CIMObjectPath mOPAssocName;
        private final String mRole;
        private final CIMObjectPath mOPTarget;
        private final String[] mPropertyList;

        private final FQLParser mFQLParser;
        private final BaseAssociationProvider mProvider;
        protected Authentication mAuthentication;

        public ReferenceThread(CloseableAddableIterator<CIMInstance> iter,
            CIMObjectPath assocName, CIMObjectPath target, String role,
            String[] pPropertyList, FQLParser fqlParser, BaseAssociationProvider provider) {
            mIter = iter;
            mOPAssocName = assocName;
            mRole = role;
            mOPTarget = target;
            mPropertyList = pPropertyList;
            mFQLParser = fqlParser;
            mProvider = provider;

            // get authentication
            mAuthentication =
                SecurityContextHolder.getContext().getAuthentication();
        }

        protected void grantAuthentication() {
            SecurityContextHolder.getContext().setAuthentication(mAuthentication);
        }

        protected void removeAuthentication() {
            SecurityContextHolder.getContext().setAuthentication(null);
        }

        // Note: This need to build the instance and then filter the Property List
        private void doEnumerateReferences() {
            grantAuthentication();

            // Uses the same authentication hand-off as the other workers.
            getAllReferenceInstances(mIter, mOPAssocName, mRole, mOPTarget,
                mPropertyList, mFQLParser, mProvider);

            removeAuthentication();
        }

        @Override
        public void run() {
            try {
                doEnumerateReferences();
            } catch (Throwable t) {
                mLogger.log(Level.SEVERE,
                    "Processing thread caught an unexpected exception, exiting", t);
            }
        }
    }

    /**
     * Returns the association instances that name opTarget at one end, rather than the objects at
     * the other end. For each accepted pair an instance is generated, with opTarget supplying the
     * scheme, host, port and namespace of its path. The instance is then filtered by the FQL
     * parser and trimmed to propertyList.
     */
    protected void getAllReferenceInstances(
        CloseableAddableIterator<CIMInstance> iter, CIMObjectPath opAssocName,
        String role, CIMObjectPath opTarget, String[] propertyList,
        FQLParser fqlParser, BaseAssociationProvider provider) {
        try {
            CIMInstance instAntecedent;
            CIMInstance instAssoc;
            CIMInstance instDependent;
            // Created only inside the branch that uses them.
            CloseableAddableIterator<CIMInstance> iterAntecedent;
            CloseableAddableIterator<CIMInstance> iterDependent;

            // Check included correct association name
            if (SMIConst.isEqualiObject(opAssocName, mClassName)) {
                // if target is an antecedent, enumerate dependents
                if (SMIConst.isEqualiObject(opTarget, mClassNameAntecedent)
                    && SMIConst.isNullOrEquals(role, mPropertyNameAntecedent)) {
                    // A target antecedent that cannot be fetched ends this branch with no results.
                    instAntecedent = getAntecedentInstanceSafe(opTarget);
                    if (null != instAntecedent) {
                        iterDependent =
                            new CloseableAddableIterator<CIMInstance>();
                        getProviderDependent().threadedEnumerate(iterDependent,
                            opTarget, null, null/* fqlParser */);
                        while (!iterDependent.isClosed() && iterDependent.hasNext()) {
                            instDependent = iterDependent.next();

                            if (provider.isInstanceAssociated(opTarget,
                                instAntecedent, instDependent)) {
                                instAssoc =
                                    generateInstance(opTarget,
                                        instAntecedent.getObjectPath(),
                                        instDependent.getObjectPath());

                                // Filter out only the appropriate classes
                                if (fqlParserMatch(fqlParser, instAssoc)) {
                                    // call the property list
                                    iter.add(instAssoc.filterProperties(propertyList));
                                }
                            }
                        }
                    }
                } else if (SMIConst.isEqualiObject(opTarget, mClassNameDependent)
                    && SMIConst.isNullOrEquals(role, mPropertyNameDependent)) {
                    // if target is a dependent, enumerate antecedents
                    if (getProviderDependent().instanceExists(opTarget)) {
                        // Existence is checked first, so a missing dependent gives an empty
                        // result. Exceptions from the later getInstance call reach the catch below
                        // and go to the iterator.
                        iterAntecedent =
                            new CloseableAddableIterator<CIMInstance>();
                        antecedentThreadedEnumerate(iterAntecedent, opTarget, null,
                            null/* fqlParser */);

                        // Fetched after the antecedent enumeration is requested and before it is
                        // read; the whole dependent instance is passed to isInstanceAssociated.
                        instDependent =
                            getProviderDependent().getInstance(opTarget, null);

                        while (iterAntecedent.hasNext()) {
                            instAntecedent = iterAntecedent.next();
                            if (provider.isInstanceAssociated(opTarget,
                                instAntecedent, instDependent)) {
                                instAssoc =
                                    generateInstance(opTarget,
                                        instAntecedent.getObjectPath(),
                                        instDependent.getObjectPath());

                                // Filter out only the appropriate classes
                                if (fqlParserMatch(fqlParser, instAssoc)) {
                                    // call the property list
                                    iter.add(instAssoc.filterProperties(propertyList));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            log(SMI_LOG_LEVEL.error, String.format("Enumerate exception, class:%s",
                getClassName()), th);
            WBEMException we;
            if (th instanceof WBEMException) {
                we = (WBEMException) th;
            } else {
                we =
                    new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Exception while enumerating instances,", null, th);
            }
            // Pass the exception to the iterator
            iter.setException(we);
        } finally {
            // Mark the iterator as done
            iter.done();
        }
    }

    /**
     * Constructs an instance of <code>BaseAssociationProvider</code> with
     * provider class types for both dependent and Antecedent classes.
     * 
     * @param classNameAntecedent Antecedent Class Name
     * @param classNameDependent Dependent Class Name
     * @param propNameAntecedent Antecedent property name
     * @param propNameDependent Dependent property name
     * @param classAntecedent Antecedent Provider class
     * @param classDependent Dependent Provider Class
     */
    public BaseAssociationProvider(String classNameAntecedent,
        String classNameDependent, String propNameAntecedent,
        String propNameDependent,
        Class<? extends BaseProvider<? extends BaseData>> classAntecedent,
        Class<? extends BaseProvider<? extends BaseData>> classDependent) {
        // Class names go through JServerSettings.replaceSchemaClassName, so matching and reference
        // types use the configured schema names; the property names are kept as given.
        mClassNameAntecedent =
            JServerSettings.replaceSchemaClassName(classNameAntecedent);
        mClassNameDependent =
            JServerSettings.replaceSchemaClassName(classNameDependent);
        mPropertyNameAntecedent = propNameAntecedent;
        mPropertyNameDependent = propNameDependent;
        mProviderAntecedentClass = classAntecedent;
        mProviderDependentClass = classDependent;
        mPRPAntecedentString = "";
    }

    /**
     * Constructs an instance of <code>BaseAssociationProvider</code>. This
     * variant allows for constructing an association to a class type that
     * has not been defined as a BaseProvider yet.
     * 
     * @param classNameAntecedent Antecedent Class Name
     * @param classNameDependent Dependent Class Name
     * @param propNameAntecedent Antecedent property name
     * @param propNameDependent Dependent property name
     * @param classAntecedent Antecedent Provider class
     * @param classDependent Dependent Provider Class
     * @param prpAntecedentString the Provider class string
     */
    public BaseAssociationProvider(String classNameAntecedent,
        String classNameDependent, String propNameAntecedent,
        String propNameDependent,
        Class<? extends BaseProvider<? extends BaseData>> classAntecedent,
        Class<? extends BaseProvider<? extends BaseData>> classDependent,
        String prpAntecedentString) {
        mClassNameAntecedent =
            JServerSettings.replaceSchemaClassName(classNameAntecedent);
        mClassNameDependent =
            JServerSettings.replaceSchemaClassName(classNameDependent);
        mPropertyNameAntecedent = propNameAntecedent;
        mPropertyNameDependent = propNameDependent;

        mProviderAntecedentClass = classAntecedent;
        mProviderDependentClass = classDependent;
        // Used only when classAntecedent is null. It must equal, ignoring case, one of the two
        // association names tested in the antecedent helpers.
        mPRPAntecedentString = prpAntecedentString;
    }

    /**
     * Provider instances are looked up only here, so the provider fields stay null until
     * initialize runs. A null provider class leaves its field null, which for the antecedent
     * switches to the name-based fallback.
     */
    @Override
    public void initialize(ProviderHandle handle) throws WBEMException {
        super.initialize(handle);
        mProviderAntecedent =
            mProviderAntecedentClass == null ? null : ProviderRegistry
                .getProvider(mProviderAntecedentClass);
        mProviderDependent =
            mProviderDependentClass == null ? null : ProviderRegistry
                .getProvider(mProviderDependentClass);
    }

    /**
     * Continue-on-error is rejected up front. Otherwise the FQL filter is parsed on the calling
     * thread before the worker starts, and the iterator is returned while the worker is still
     * filling it.
     */
    @Override
    public CloseableIterator<CIMInstance> associators(CIMObjectPath assocName,
        CIMObjectPath target, String resultClass, String role, String resultRole,
        String[] propertyList, String filterQueryLanguage, String filterQuery,
        boolean continueOnError) throws WBEMException {
        if (continueOnError) {
            throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(
                target, "Associators", mClassName);
        }

        CloseableAddableIterator<CIMInstance> iter =
            new CloseableAddableIterator<CIMInstance>();
        FQLParser fqlParser =
            FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target,
                "Associators");

        threadedAssociators(iter, assocName, target, resultClass, role, resultRole,
            propertyList, fqlParser);

        return iter;
    }

    /**
     * Has the same shape as associators. threadedEnumerate here is this class's override, so the
     * worker runs getAllEnumerationInstances.
     */
    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath target,
        String[] propertyList, String filterQueryLanguage, String filterQuery,
        boolean continueOnError) throws WBEMException {
        if (continueOnError) {
            throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(
                target, "EnumerateInstances", mClassName);
        }

        CloseableAddableIterator<CIMInstance> iter =
            new CloseableAddableIterator<CIMInstance>();
        FQLParser fqlParser =
            FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target,
                "EnumerateInstances");

        threadedEnumerate(iter, target, propertyList, fqlParser);
        return iter;
    }

    /**
     * Builds an association instance whose two reference properties hold the antecedent and
     * dependent paths, typed by the end class names. The path reuses the scheme, host, port and
     * namespace of objectPath, with mClassName as its class, and its keys are exactly these two
     * references.
     */
    public CIMInstance generateInstance(CIMObjectPath objectPath,
        CIMObjectPath opAntecedent, CIMObjectPath opDependent) throws WBEMException {

        CIMInstance ci;
        ArrayList<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>();
        properties.add(new CIMProperty(mPropertyNameAntecedent, new CIMDataType(
            mClassNameAntecedent), opAntecedent, true));
        properties.add(new CIMProperty(mPropertyNameDependent, new CIMDataType(
            mClassNameDependent), opDependent, true));
        CIMObjectPath opRet =
            new CIMObjectPath(objectPath.getScheme(), objectPath.getHost(),
                objectPath.getPort(), objectPath.getNamespace(), mClassName,
                properties.toArray(new CIMProperty[properties.size()]));

        // Additional properties may be added to the intance
        // this could be configured via the MOF if they are static
        getAdditionalAssociationProperties(properties);

        // Extra properties are added only after opRet is built, so they appear in the instance but
        // never in its keys. Example: one added property gives an instance of three properties
        // whose path still has the two keys getInstance requires.
        ci =
            new CIMInstance(opRet, properties.toArray(new CIMProperty[properties
                .size()]));
        return ci;
    }

    /**
     * This method allows for adding additional non-static properties
     * to an association instance that should be return with GetInstance(),
     * EnumerateInstances() and ExecQuery()
     * 
     * The Association MOF and BaseData implementation will need to
     * match the additional parameters. Otherwise, there may be
     * inconsistencies in the objects returned. 
     * 
     * @param properties
     * @throws WBEMException
     */
    public void getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> properties)
        throws WBEMException {
    }

    /**
     * Return a single CIM Object Managed instance by name.
     * <p>
     * This function builds the association instance from its antecedent
     * and dependent keys and filters it by the property list.
     * </p>
     * 
     * @param op
     *                The target of the getInstance call.
     * @param propertyList
     *                Names of properties in the instance. If property is one of the
     *                properties in the list, then it is included in the instance,
     *                else the property is not be included if possible or excluded if
     *                not possible.
     * 
     * @return the instance to be included in the response
     * @throws WBEMException
     */

    @Override
    public synchronized CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
        throws WBEMException {
        // Synchronized on this provider, so concurrent GetInstance calls run one at a time. A null
        // path, or one without exactly two keys, cannot name an instance of this association and
        // is reported as not found.
        if ((op == null) || (op.getKeys() == null) || (op.getKeys().length != 2)) {
            throw GenericOperationErrors.getInstanceNotFoundException(op, "GetInstance", null);
        } else {
            CIMInstance ci;
            // The key values are looked up by the two reference property names and cast to
            // CIMObjectPath, so a key of another type throws ClassCastException out of this
            // method.
            CIMObjectPath opAntecedent =
                (CIMObjectPath) op.getKeyValue(mPropertyNameAntecedent);
            CIMObjectPath opDependent =
                (CIMObjectPath) op.getKeyValue(mPropertyNameDependent);

            // Check the class name keys must match
            if (antecedentExists(opAntecedent)
                && getProviderDependent().instanceExists(opDependent)) {
                // Both ends must exist; the instance is then rebuilt from the keys rather than
                // fetched from a store.
                ci =
                    generateInstance(op, opAntecedent, opDependent);
            } else {
                throw GenericOperationErrors.getInstanceNotFoundException(op,
                    "GetInstance", null);
            }

            // Filter out the properties
            return (ci.filterProperties(propertyList));
        }
    }

    protected BaseProvider<?> getProviderAntecedent() {
        return mProviderAntecedent;
    }

    /**
     * Creates a new provider object on each call through its no-argument constructor, instead of
     * reusing a registry instance. Any failure is logged and rethrown as IllegalArgumentException.
     */
    protected Array16RegisteredProfileProvider getProviderAntecedentArray16RegisteredProfileProvider() {
        try {
            return Array16RegisteredProfileProvider.class.newInstance();
        } catch (Throwable th) {
            mLogger.log(Level.SEVERE,
                "Could not load provider: {0}",
                new Object[] { Array16RegisteredProfileProvider.class });
            throw new IllegalArgumentException(Array16RegisteredProfileProvider.class
                + " can not be loaded", th);
        }
    }
    
    /**
     * Same creation-per-call and failure handling as the Array16 variant, for the SelfNAS16
     * profile provider.
     */
    protected SelfNAS16RegisteredProfileProvider getProviderAntecedentSelfNAS16RegisteredProfileProvider() {
        try {
            return SelfNAS16RegisteredProfileProvider.class.newInstance();
        } catch (Throwable th) {
            mLogger.log(Level.SEVERE,
                "Could not load provider: {0}",
                new Object[] { SelfNAS16RegisteredProfileProvider.class });
            throw new IllegalArgumentException(SelfNAS16RegisteredProfileProvider.class
                + " can not be loaded", th);
        }
    }

    /**
     * Returns the antecedent instance from either a BaseProvider or from a
     * ProviderClass of a Non-Base type.
     * @param target
     * @return instance
     * @throws WBEMException
     */
    private CIMInstance getAntecedentInstanceSafe(CIMObjectPath target)
        throws WBEMException {

        // Stays null when the fallback name matches neither choice. On the fallback path any
        // Throwable from the chosen provider is swallowed and also gives null.
        CIMInstance instance = null;

        if (mProviderAntecedent == null) {
            try {
                if (mPRPAntecedentString
                    .equalsIgnoreCase("SELSARIO_SelfNASSystemConformsToSelfNAS16Profile")) {
                    instance =
                        getProviderAntecedentSelfNAS16RegisteredProfileProvider()
                            .getInstance(target, null);
                } else if (mPRPAntecedentString
                    .equalsIgnoreCase("SELSARIO_ArrayConformsToArray16Profile")) {
                    instance =
                        getProviderAntecedentArray16RegisteredProfileProvider()
                            .getInstance(target, null);
                }
            } catch (Throwable e) {
                // exception getting antecedent instance, it may not exist
                // return a null instance!
            }
        } else {
            instance = getProviderAntecedent().getInstanceSafe(target, null);
        }

        return instance;
    }

    /**
     * Checks whether the antecedent instance exists, using either a
     * BaseProvider or a ProviderClass of a Non-Base type.
     * @param target
     * @return boolean if exists
     * @throws WBEMException
     */
    private boolean antecedentExists(CIMObjectPath target)
        throws WBEMException {

        // Unlike getAntecedentInstanceSafe, exceptions from the fallback providers propagate here;
        // a fallback name matching neither choice gives false.
        boolean bAntecedentExists = false;

        if (mProviderAntecedent == null) {
            if (mPRPAntecedentString
                .equalsIgnoreCase("SELSARIO_SelfNASSystemConformsToSelfNAS16Profile")) {
                bAntecedentExists =
                    getProviderAntecedentSelfNAS16RegisteredProfileProvider()
                        .instanceExists(target);
            } else if (mPRPAntecedentString
                .equalsIgnoreCase("SELSARIO_ArrayConformsToArray16Profile")) {
                bAntecedentExists =
                    getProviderAntecedentArray16RegisteredProfileProvider()
                        .instanceExists(target);
            }

        } else {
            bAntecedentExists = getProviderAntecedent().instanceExists(target);
        }

        return bAntecedentExists;
    }

    /**
     * Enumerates the antecedent instances into the iterator, using either a
     * BaseProvider or a ProviderClass of a Non-Base type.
     * @param iter
     * @param target
     * @param pPropertyList
     * @param fqlParser
     * @throws WBEMException
     */
    private void antecedentThreadedEnumerate(
        CloseableAddableIterator<CIMInstance> iter, CIMObjectPath target,
        String[] pPropertyList, FQLParser fqlParser) throws WBEMException {
        // Callers read iter until it closes or runs out, so whichever provider is chosen here is
        // the one that fills it.
        if (mProviderAntecedent == null) {
            if (mPRPAntecedentString
                .equalsIgnoreCase("SELSARIO_SelfNASSystemConformsToSelfNAS16Profile")) {
                getProviderAntecedentSelfNAS16RegisteredProfileProvider()
                    .threadedEnumerate(iter, target, pPropertyList, fqlParser);
            } else if (mPRPAntecedentString
                .equalsIgnoreCase("SELSARIO_ArrayConformsToArray16Profile")) {
                getProviderAntecedentArray16RegisteredProfileProvider()
                    .threadedEnumerate(iter, target, pPropertyList, fqlParser);
            }
        } else {
            getProviderAntecedent().threadedEnumerate(iter, target, pPropertyList,
                fqlParser);
        }
    }

    /**
     * Returns the antecedent instance from either a BaseProvider or from a
     * ProviderClass of a Non-Base type.
     * @param target
     * @param propertyList
     * @return antecedent instance
     * @throws WBEMException
     */
    private CIMInstance getProviderAntecedentInstance(CIMObjectPath target,
        String[] propertyList) throws WBEMException {

        // Routes like getAntecedentInstanceSafe, but passes the property list through and lets
        // exceptions from either path propagate.
        CIMInstance instAntecedent = null;

        if (mProviderAntecedent == null) {
            if (mPRPAntecedentString
                .equalsIgnoreCase("SELSARIO_SelfNASSystemConformsToSelfNAS16Profile")) {
                instAntecedent =
                    getProviderAntecedentSelfNAS16RegisteredProfileProvider()
                        .getInstance(target, propertyList);
                        
            } else if (mPRPAntecedentString
                .equalsIgnoreCase("SELSARIO_ArrayConformsToArray16Profile")) {
                instAntecedent =
                    getProviderAntecedentArray16RegisteredProfileProvider()
                        .getInstance(target, propertyList);
            }
            
        } else {
            instAntecedent = getProviderAntecedent().getInstance(target, propertyList);
        }
        return instAntecedent;
    }

    protected BaseProvider<?> getProviderDependent() {
        return mProviderDependent;
    }

    /**
     * Has the same shape as associators, delegating to threadedReferences.
     */
    @Override
    public CloseableIterator<CIMInstance> references(CIMObjectPath assocName,
        CIMObjectPath target, String role, String[] propertyList,
        String filterQueryLanguage, String filterQuery, boolean continueOnError)
        throws WBEMException {
        if (continueOnError) {
            throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(
                target, "References", mClassName);
        }

        CloseableAddableIterator<CIMInstance> iter =
            new CloseableAddableIterator<CIMInstance>();
        FQLParser fqlParser =
            FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target,
                "References");

        threadedReferences(iter, assocName, target, role, propertyList, fqlParser);
        return iter;
    }

    /**
     * Starts a new daemon thread per request, so the JVM does not wait for unfinished enumerations
     * when it exits. Any failure creating or starting the thread is rethrown to the caller as a
     * WBEMException.
     */
    protected void threadedAssociators(CloseableAddableIterator<CIMInstance> iter,
        CIMObjectPath assocName, CIMObjectPath target, String resultClass,
        String role, String resultRole, String[] propertyList, FQLParser fqlParser)
        throws WBEMException {
        try {
            AssociatorThread worker =
                new AssociatorThread(iter, assocName, target, resultClass, role,
                    resultRole, propertyList, fqlParser, this);
            Thread t = new Thread(worker);

            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            throw GenericOperationErrors.getOtherFailureException(target, t,
                "Associators", target.getObjectName());
        }
    }

    /**
     * Overrides the base enumeration so that enumerating this association runs
     * getAllEnumerationInstances on a worker. That method still uses the end providers' own
     * threadedEnumerate for their instances.
     */
    @Override
    protected void threadedEnumerate(CloseableAddableIterator<CIMInstance> iter,
        CIMObjectPath target, String[] pPropertyList, FQLParser fqlParser)
        throws WBEMException {
        try {
            EnumerateThread worker =
                new EnumerateThread(iter, target, pPropertyList, fqlParser,
                    this);
            Thread t = new Thread(worker);

            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            throw GenericOperationErrors.getOtherFailureException(target, t,
                "EnumerateInstances", target.getObjectName());
        }
    }

    /**
     * Uses the query constructor of EnumerateThread, so results are matched and projected by the
     * WBEMQuery instead of by FQL and a property list.
     */
    @Override
    protected void threadedExecQuery(CloseableAddableIterator<CIMInstance> iter,
        CIMObjectPath op, WBEMQuery wq) throws WBEMException {
        try {
            EnumerateThread worker = new EnumerateThread(iter, op, wq, this);
            Thread t = new Thread(worker);

            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            throw GenericOperationErrors.getOtherFailureException(op, t, "ExecuteQuery",
                op.getObjectName());
        }
    }

    protected void threadedReferences(
        CloseableAddableIterator<CIMInstance> iter, CIMObjectPath assocName,
        CIMObjectPath target, String role, String[] propertyList,
        FQLParser fqlParser) throws WBEMException {
        try {
            ReferenceThread worker =
                new ReferenceThread(iter, assocName, target, role, propertyList,
                    fqlParser, this);
            Thread t = new Thread(worker);

            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            throw GenericOperationErrors.getOtherFailureException(target, t,
                "References", target.getObjectName());
        }
    }

    /**
     * This method allows developers to override setting up associations.
     * 
     * This method is used to make association provider checks consistent.
     * 
     * @param mOPTarget
     * @param instAntecedent
     * @param instDependent
     * @return true if association should be created, false otherwise
     */
    protected boolean isInstanceAssociated(CIMObjectPath mOPTarget,
        CIMInstance instAntecedent, CIMInstance instDependent) {
        // The default accepts every pair. Without an override, associators and references return
        // every instance at the other end, and enumeration builds the full cross product before
        // filtering; for example, 2 antecedents and 3 dependents give 6 instances.
        return true;
    }

}
