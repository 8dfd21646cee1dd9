/*
 * Serves the association that links the primordial storage pool to concrete storage pools,
 * answering associators, references and instance enumeration for it. Each request method creates
 * an addable iterator, hands an AssociationCall to threadedExecTask and returns the iterator at
 * once, while the worker fills it and then finishes it or passes it to a provider's
 * getAssociationData. initialize must run first, because it fetches the pool and Zebi services
 * from the Spring context, and enumeration needs them to build the primordial pool. Each
 * association instance also gets a computed SpaceConsumed property, taken from its concrete pool.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.library.StoragePoolLibrary;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.selsario.smi.service.SMISZebiService;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.fql.FQLParser;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class AllocatedFromPrimordialPoolProvider extends BaseAssociationProvider
{
    /**
     * Null until initialize runs; enumeration passes it to StoragePoolLibrary.createPrimordialPool
     * together with smisZebiService.
     */
    private PoolService poolService;
    private SMISZebiService smisZebiService;

    /**
     * Pairs primordial pools in the Antecedent role with concrete pools in the Dependent role,
     * each side served by the given provider class.
     */
    public AllocatedFromPrimordialPoolProvider()
    {
        super("SELSARIO_PrimordialStoragePool", "SELSARIO_ConcreteStoragePool", "Antecedent", "Dependent",
            PrimordialStoragePoolProvider.class, ConcreteStoragePoolProvider.class);
    }

    @Override
    public void initialize(ProviderHandle handle) throws WBEMException
    {
        // The base class is initialized before the beans are looked up, so it is ready even if the
        // lookup fails.
        super.initialize(handle);
        try
        {
            this.poolService = (PoolService) SpringApplicationContext.getBean("poolService");
            this.smisZebiService = (SMISZebiService)SpringApplicationContext.getBean("smisZebiService");
        }
        catch (Throwable t)
        {
            this.log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation in " + getClassName() + " .", t);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), t, "EnumerateInstances", "initialize");
        }
    }
    
    /**
     * Holds one request's arguments for a worker thread; the constructor overload used fixes
     * callType, which run uses to choose the handler: the six-argument form gives Associators, the
     * five-argument form (no resultRole) gives References, and the four-argument form gives
     * EnumerateInstances.
     */
    private class AssociationCall implements Runnable
    {
        private final CloseableAddableIterator<CIMInstance> iter;
        private final CIMObjectPath target;
        private final String role;
        private final String resultRole;
        private final String[] propertyList;
        private final FQLParser fqlParser;
        private final String callType;

        /**
         * @param role Role of target object
         * @param resultRole Target Role that is asked for, if null any role will do.
         */
        public AssociationCall(CloseableAddableIterator<CIMInstance> iter,
                CIMObjectPath target, String role, String resultRole, String[] propertyList, FQLParser fqlParser)
        {
            this(iter, target, role, resultRole, propertyList, fqlParser, "Associators");
        }

        /**
         * @param role Role of target object
         * @param resultRole Target Role that is asked for, if null any role will do.
         */
        private AssociationCall(CloseableAddableIterator<CIMInstance> iter,
                CIMObjectPath target, String role, String resultRole, String[] propertyList, FQLParser fqlParser, String callType)
        {
            this.iter = iter;
            this.target = target;
            this.role = role;
            this.resultRole = resultRole;
            this.propertyList = propertyList;
            this.fqlParser = fqlParser;
            this.callType = callType;
        }

        /**
         * REFERENCES call.
         */
        public AssociationCall(CloseableAddableIterator<CIMInstance> iter,
                CIMObjectPath target, String role, String[] propertyList, FQLParser fqlParser)
        {
            this(iter, target, role, null, propertyList, fqlParser, "References");
        }

        public AssociationCall(CloseableAddableIterator<CIMInstance> iter,
                CIMObjectPath target, String[] propertyList, FQLParser fqlParser)
        {
            this(iter, target, null, null, propertyList, fqlParser, "EnumerateInstances");
        }

        /**
         * Accepts a target of either end class, provided role and resultRole are null or name that
         * end and the opposite end. If the target matches neither end or does not exist, the
         * iterator is finished empty.
         */
        private void doAssociators()
        {
            // Tracks who must finish iter: it stays true until getAssociationData takes over, so
            // that if that call throws, finally still finishes iter.
            boolean bNeedToCloseIter = true;
            try
            {
                if (target.getObjectName().equalsIgnoreCase(mClassNameAntecedent) &&
                    SMIConst.isNullOrEquals(role, mPropertyNameAntecedent) &&
                    SMIConst.isNullOrEquals(resultRole, mPropertyNameDependent))
                {
                    //ObjectPath Antecedent specified --> Find associated Dependent
                    if (getProviderAntecedent().instanceExists(target))
                    {
                        String instanceID = (String) target.getKeyValue("InstanceID");
                        //Get the PoolID property of the Antecedent
                        CIMInstance instance = getProviderAntecedent().getInstance(target, new String[]{"PoolID"});
                        String poolID = (String) instance.getProperty("PoolID").getValue();
                        Map<String, Object> searchKeys = new HashMap<String, Object>();
                        searchKeys.put("PoolID", poolID);
                        // Besides the pool ID, the search map carries the target path itself,
                        // keyed by the simple name of its runtime class.
                        searchKeys.put(target.getClass().getSimpleName(), target);
                        getProviderDependent().getAssociationData(iter, searchKeys, propertyList, fqlParser);
                        // iter is closed in getAssociationData
                        bNeedToCloseIter = false;
                    }
                }
                else if (target.getObjectName().equalsIgnoreCase(mClassNameDependent) &&
                         SMIConst.isNullOrEquals(role, mPropertyNameDependent) &&
                         SMIConst.isNullOrEquals(resultRole, mPropertyNameAntecedent))
                {
                    // ObjectPath Dependent specified --> Find associated Antecedent
                    if (getProviderDependent().instanceExists(target))
                    {
                        // A concrete pool is found by its DeviceID key, not by a pool ID.
                        String deviceID = (String) target.getKeyValue("DeviceID");
                        Map<String, Object> searchKeys = new HashMap<String, Object>();
                        searchKeys.put("DeviceID", deviceID);
                        searchKeys.put(target.getClass().getSimpleName(), target);
                        getProviderAntecedent().getAssociationData(iter, searchKeys, propertyList, fqlParser);
                        bNeedToCloseIter = false;
                    }
                }
            }
            catch (Throwable t)
            {
                log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Enumerate exception, class:%s", getClassName()), t);
                WBEMException we = (t instanceof WBEMException) ? (WBEMException) t : new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Exception while enumerating instances,", null, t);
                iter.setException(we);
            }
            finally
            {
                if (bNeedToCloseIter)
                {
                    iter.done();
                }
            }
        }

        /**
         * Builds the primordial pool instance from the services and pairs it with the concrete
         * pools through getDependents; iter is finished here whether that succeeds or fails.
         */
        private void doEnumerate()
        {
            try
            {
                //There is only one primordial pool
                CIMInstance instAntecedent = getProviderAntecedent().generateInstance(target, StoragePoolLibrary.createPrimordialPool(poolService, AllocatedFromPrimordialPoolProvider.this, smisZebiService));
                getDependents(instAntecedent);

            }
            catch (Throwable t)
            {
                log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Enumerate exception, class:%s", getClassName()), t);
                WBEMException we = (t instanceof WBEMException) ? (WBEMException) t : new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Exception while enumerating instances,", null, t);
                iter.setException(we);
            }
            finally
            {
                iter.done();
            }
        }

        /**
         * Returns association instances rather than the far-end instances. An antecedent target is
         * paired with the concrete pools through getDependents. A dependent target is first
         * checked to exist, and its antecedents are then collected into a private iterator before
         * being paired.
         */
        private void doReferences()
        {
            try
            {
                //if target is an Antecedent
                if (target.getObjectName().equalsIgnoreCase(mClassNameAntecedent) &&
                    (null == role || role.equalsIgnoreCase(mPropertyNameAntecedent)))
                {
                    CIMInstance instAntecedent = getProviderAntecedent().getInstance(target, null);
                    // A null result here leaves iter empty.
                    if (null != instAntecedent)
                    {
                        getDependents(instAntecedent);
                    }
                }
                //if target is a Dependent
                else if (target.getObjectName().equalsIgnoreCase(mClassNameDependent) &&
                          (null == role || role.equalsIgnoreCase(mPropertyNameDependent)))
                {
                    CIMInstance instDependent = getProviderDependent().getInstance(target, null);
                    if (null != instDependent)
                    {
                        CloseableAddableIterator<CIMInstance> iterAntecedent = new CloseableAddableIterator<CIMInstance>();
                        String deviceID = (String) target.getKeyValue("DeviceID");
                        Map<String, Object> searchKeys = new HashMap<String, Object>();
                        searchKeys.put("DeviceID", deviceID);
                        searchKeys.put(target.getClass().getSimpleName(), target);
                        // No filter is passed here, because the FQL filter applies to the built
                        // association instance, not to the antecedent.
                        getProviderAntecedent().getAssociationData(iterAntecedent, searchKeys, propertyList, null);
                        while (iterAntecedent.hasNext())
                        {
                            CIMInstance instAntecedent = iterAntecedent.next();
                            //Make sure Assoc is made correctly
                            CIMInstance instAssoc = generateInstance(target, instAntecedent.getObjectPath(), instDependent.getObjectPath());
                            // A null parser means no filter query was given, so every association
                            // passes.
                            if (null == fqlParser || fqlParser.evaluate(instAssoc))
                            {
                                // Only the requested properties are kept in each returned
                                // association.
                                iter.add(instAssoc.filterProperties(propertyList));
                            }
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Enumerate exception, class:%s", getClassName()), t);
                WBEMException we = (t instanceof WBEMException) ? (WBEMException) t : new WBEMException(WBEMException.CIM_ERR_FAILED,
                        "Exception while enumerating instances,", null, t);
                iter.setException(we);
            }
            finally
            {
                iter.done();
            }
        }

        /**
         * Pairs the given antecedent with each concrete pool returned by the dependent provider's
         * enumerateInstances, building one association per pair and filtering it with the FQL
         * parser.
         */
        private void getDependents(CIMInstance instAntecedent) throws WBEMException
        {
            String instanceID = (String) instAntecedent.getObjectPath().getKeyValue("InstanceID");
            //Get the PoolID property of the Antecedent
            String poolID = (String) instAntecedent.getProperty("PoolID").getValue();
            Map<String, Object> searchKeys = new HashMap<String, Object>();
            searchKeys.put("PoolID", poolID);
            searchKeys.put(target.getClass().getSimpleName(), target);
            CloseableIterator<CIMInstance> iterDependent = null;
            try
            {
                //Make sure Assoc is made correctly
                for (iterDependent = getProviderDependent().enumerateInstances(target, propertyList, null, null, false);
                     !iter.isDone() && iterDependent.hasNext();)
                {
                    CIMInstance instDependent = iterDependent.next();
                    CIMInstance instAssoc = generateInstance(target, instAntecedent.getObjectPath(), instDependent.getObjectPath());
                    if (null == fqlParser || fqlParser.evaluate(instAssoc))
                    {
                        iter.add(instAssoc.filterProperties(propertyList));
                    }
                }
            }
            finally
            {
                // The dependent iterator is closed even when pairing throws, and the exception
                // then reaches the caller's catch block.
                if (null != iterDependent)
                {
                    iterDependent.close();
                }
            }
        }

        @Override
        public void run()
        {
            if (callType.equalsIgnoreCase("Associators"))
            {
                doAssociators();
            }
            else if (callType.equalsIgnoreCase("References"))
            {
                doReferences();
            }
            else if (callType.equalsIgnoreCase("EnumerateInstances"))
            {
                doEnumerate();
            }
        }
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_AllocatedFromPrimordialPool";
    }

    @Override
    protected PrimordialStoragePoolProvider getProviderAntecedent()
    {
        return (PrimordialStoragePoolProvider) super.getProviderAntecedent();
    }

    /**
     * Finds the first Dependent property, loads that concrete pool and appends SpaceConsumed =
     * TotalManagedSpace − RemainingManagedSpace; for example, a total of 1000 and a remaining of
     * 250 give 750. Nothing is added if either property is missing.
     */
    @Override
    public void getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> properties) throws WBEMException
    {
        CIMProperty<?> property;
        for (int x = 0; x < properties.size(); x++)
        {
            property = properties.get(x);
            if (property.getName().equals("Dependent"))
            {
                CIMObjectPath concreteStoragePool = (CIMObjectPath) property.getValue();
                CIMInstance instance = getProviderDependent().getInstance(concreteStoragePool, null);
                CIMProperty<?> propertyTotalSpace = instance.getProperty("TotalManagedSpace");
                CIMProperty<?> propertyRemainingSpace = instance.getProperty("RemainingManagedSpace");

                if ((null != propertyTotalSpace) && (null != propertyRemainingSpace))
                {
                    UnsignedInteger64 totalSpace = (UnsignedInteger64) propertyTotalSpace.getValue();
                    UnsignedInteger64 remainingSpace = (UnsignedInteger64) propertyRemainingSpace.getValue();

                    // BigInteger is used so the subtraction cannot overflow a 64-bit signed long.
                    BigInteger consumedSpace = (totalSpace.bigIntegerValue().subtract(remainingSpace.bigIntegerValue()));
                    properties.add(new CIMProperty<UnsignedInteger64>("SpaceConsumed", CIMDataType.UINT64_T,
                            new UnsignedInteger64(consumedSpace)));
                }
                // Ends the scan after the first Dependent property, so the property just appended
                // to the list is never visited.
                break;
            }
        }
    }

    @Override
    public CloseableIterator<CIMInstance> associators(CIMObjectPath assocName, CIMObjectPath target,
            String resultClass, String role, String resultRole, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException
    {
        // Continue-on-error is refused before any work starts.
        if (continueOnError) { throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(
                target, "Associators", mClassName); }

        CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();

        // The iterator is filled only when assocName names this association class; a null or other
        // name gives an iterator that is already done and empty.
        if ((null != assocName) && mClassName.equalsIgnoreCase(assocName.getObjectName()))
        {
            // The parser is built on the calling thread and shared with the worker, which
            // evaluates each association against it.
            FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "Associators");
            Runnable r = new Thread(new AssociationCall(iter, target, role, resultRole, propertyList, fqlParser));
            threadedExecTask(r);
        }
        else
        {
            iter.done();
        }
        // Returned before the worker finishes; the caller reads results as they are added.
        return iter;
    }

    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath target, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException
    {
        // Continue-on-error is refused here as well.
        if (continueOnError) { throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(
                target, "EnumerateInstances", mClassName); }

        CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();

        // Unlike associators and references, enumeration has no association-name check.
        FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "EnumerateInstances");
        Runnable r = new Thread(new AssociationCall(iter, target, propertyList, fqlParser));
        threadedExecTask(r);
        return iter;
    }

    @Override
    public CloseableIterator<CIMInstance> references(CIMObjectPath assocName, CIMObjectPath target,
            String role, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError)
    throws WBEMException
    {
        if (continueOnError) { throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(
                target, "References", mClassName); }

        CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();

        if ((null != assocName) && mClassName.equalsIgnoreCase(assocName.getObjectName()))
        {
            FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "References");
            // Built through the References overload, which leaves resultRole null.
            Runnable r = new AssociationCall(iter, target, role, propertyList, fqlParser);

            threadedExecTask(r);
        }
        else
        {
            iter.done();
        }
        return iter;
    }
}

//EOF
