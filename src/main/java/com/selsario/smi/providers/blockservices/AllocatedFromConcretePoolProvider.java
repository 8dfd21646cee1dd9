/*
 * Exposes the association between concrete storage pools and storage volumes to a WBEM server,
 * answering Associators, References and EnumerateInstances requests. Each request method checks
 * its arguments, creates an empty addable iterator and hands it to an AssociationCall run through
 * threadedExecTask. It then returns the iterator before any result exists; the task fills it and
 * either marks it done or sets an exception on it. Endpoint instances come from the pool and
 * volume providers resolved by the base class. The Spring services fetched in initialize feed the
 * pool enumeration and getAdditionalAssociationProperties, which adds a SpaceConsumed value for
 * the volume end.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.smi.library.StoragePoolLibrary;
import com.selsario.smi.library.StorageVolumeLibrary;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.selsario.smi.service.SMISZebiService;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger64;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Association between SELSARIO_ConcreteStoragePool (Antecedent) and SELSARIO_StorageVolume
 * (Dependent). Each query returns its iterator at once and fills it from a background task.
 */
public class AllocatedFromConcretePoolProvider extends BaseAssociationProvider {
    /**
     * These services are looked up from the Spring context in initialize, stay null until then,
     * and are read by every background AssociationCall as well as by
     * getAdditionalAssociationProperties.
     */
    private PoolService poolService;
    private SubProjectService subProjectService;
    private SnapshotService snapshotService;
    private SMISZebiService smisZebiService;
    
    public AllocatedFromConcretePoolProvider() {
    	// Passes the two endpoint class names, their role property names, and the provider classes
    	// whose instances getProviderAntecedent and getProviderDependent later cast back to.
    	super("SELSARIO_ConcreteStoragePool", "SELSARIO_StorageVolume", "Antecedent", "Dependent", ConcreteStoragePoolProvider.class, StorageVolumeProvider.class);
    }

	/* (non-Javadoc)
	 * @see com.selsario.smi.providers.common.BaseAssociationProvider#initialize(javax.wbem.provider.ProviderHandle)
	 */
	@Override
	public void initialize(ProviderHandle ph) throws WBEMException {
		super.initialize(ph);
        // Get the instrumentation
		try {
			// Beans are fetched by name and cast, so a missing bean or one of the wrong type lands
			// in the catch below.
			this.snapshotService = (SnapshotService) SpringApplicationContext.getBean("snapshotService");
			this.poolService = (PoolService) SpringApplicationContext.getBean("poolService");
			this.subProjectService = (SubProjectService) SpringApplicationContext.getBean("subProjectService");
			this.smisZebiService = (SMISZebiService) SpringApplicationContext.getBean("smisZebiService");
		} catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to initialize instrumentation in " + getClassName() + " .", th);
            // Any lookup failure is logged and rethrown as a WBEM failure instead of letting the
            // provider start with unset services.
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
		}
	}

    /**
     * Background task for one request. It keeps the caller's iterator, the target path, optional
     * role filters, the property list and the parsed filter, and run picks the work by callType.
     * Each do method either closes the iterator itself or hands it on to an endpoint provider, and
     * failures are reported through setException on that iterator.
     */
    private class AssociationCall implements Runnable {
    	private final CloseableAddableIterator<CIMInstance> iter;
    	private final CIMObjectPath target; 
    	private final String role;
    	private final String resultRole;
    	private final String[] propertyList;
    	private final FQLParser fqlParser;
    	/**
    	 * Holds one of "Associators", "References" or "EnumerateInstances", fixed by whichever
    	 * public constructor built the task.
    	 */
    	private final String callType;
    	
    	public AssociationCall(CloseableAddableIterator<CIMInstance> iter, 
    			CIMObjectPath target,
    			String role,
    			String resultRole,
    			String[] propertyList,
    			FQLParser fqlParser) {
    		
    		// In the Associators form, role and resultRole may each be null, meaning that side is
    		// not restricted.
    		this(iter, target, role, resultRole, propertyList, fqlParser, "Associators");
    	}

    	private AssociationCall(CloseableAddableIterator<CIMInstance> iter, 
    			CIMObjectPath target,
    			String role,
    			String resultRole,
    			String[] propertyList,
    			FQLParser fqlParser,
    			String callType) {
    		
    		this.iter = iter;
    		this.target = target;
    		this.role = role;
    		this.resultRole = resultRole;
    		this.propertyList = propertyList;
    		this.fqlParser = fqlParser;
    		this.callType = callType;
    	}
    	
    	public AssociationCall(CloseableAddableIterator<CIMInstance> iter, 
    			CIMObjectPath target,
    			String role,
    			String[] propertyList,
    			FQLParser fqlParser) {
    		
    		// The References form has no result role, so resultRole is null.
    		this(iter, target, role, null, propertyList, fqlParser, "References");
    	}
    	
    	public AssociationCall(CloseableAddableIterator<CIMInstance> iter, 
    			CIMObjectPath target,
    			String[] propertyList,
    			FQLParser fqlParser) {
    		
    		// In the EnumerateInstances form, both role filters are null and target is only passed
    		// on to the instance generators.
    		this(iter, target, null, null, propertyList, fqlParser, "EnumerateInstances");
    	}
    	
		private void doAssociators() {
	        boolean needToCloseIter = true;
			try {
	            // A pool target matches when role is null or equals the antecedent property name,
	            // and resultRole is null or equals the dependent one. For example, a pool target
	            // whose role equals the dependent property name fails this test and the next, so
	            // the iterator is simply closed empty.
	            if(target.getObjectName().equalsIgnoreCase(mClassNameAntecedent) && ((null == role) || role.equalsIgnoreCase(mPropertyNameAntecedent)) && ((null == resultRole) || resultRole.equalsIgnoreCase(mPropertyNameDependent))) {
	            	// If the target pool does not exist, needToCloseIter stays true and finally
	            	// closes the iterator with no results.
	            	if(getProviderAntecedent().instanceExists(target)) {
	                    String instanceID = (String) target.getKeyValue("InstanceID");
	                    // The pool name parsed from the InstanceID becomes the PoolID search key
	                    // for the volume provider.
	                    String poolID = StoragePoolLibrary.getPoolNameFromInstanceID("SELSARIO_ConcreteStoragePool", instanceID);
	                    Map<String, Object> searchKeys = new HashMap<String, Object>();
	                    searchKeys.put("PoolID", poolID);
	                    searchKeys.put(target.getClass().getSimpleName(), target);
	                    // The volume provider is given the caller's iterator, property list and
	                    // filter. Once this call returns normally, this method no longer closes
	                    // the iterator.
	                    getProviderDependent().getAssociationData(iter, searchKeys, propertyList, fqlParser);	                    
	                    needToCloseIter = false;
	            	}
	            } else if(target.getObjectName().equalsIgnoreCase(mClassNameDependent) && ((null == role) || role.equalsIgnoreCase(mPropertyNameDependent)) && ((null == resultRole) || resultRole.equalsIgnoreCase(mPropertyNameAntecedent))) {
	            	if(getProviderDependent().instanceExists(target)) {
	                    // In the reverse direction, the volume's DeviceID is the search key handed
	                    // to the pool provider.
	                    String deviceID = (String) target.getKeyValue("DeviceID");
	                    Map<String, Object> searchKeys = new HashMap<String, Object>();
	                    searchKeys.put("DeviceID", deviceID);
	                    searchKeys.put(target.getClass().getSimpleName(), target);
	                    getProviderAntecedent().getAssociationData(iter, searchKeys, propertyList, fqlParser);	                    
	                    needToCloseIter = false;
	            	}
	            }
			} catch (Throwable th) {
	            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Enumerate exception, class:%s", getClassName()), th);
	            // Non-WBEM throwables are wrapped as CIM_ERR_FAILED so that whoever reads the
	            // iterator always receives a WBEMException.
	            WBEMException we = th instanceof WBEMException ? (WBEMException) th : new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null, th);
	            iter.setException(we);
	            // The return still runs finally. Since needToCloseIter is only cleared after
	            // getAssociationData succeeds, a failure here also marks the iterator done after
	            // the exception is set.
	            return;
			} finally {
	        	if(needToCloseIter) {
	        		iter.done();
	        	}
			}
		}
		
		private void doEnumerate() {
			try {
                // Pool data arrives through a separate iterator that the library fills, and the
                // loop consumes it until hasNext reports no more.
                CloseableAddableIterator<ConcreteStoragePoolData> poolIter = new CloseableAddableIterator<ConcreteStoragePoolData>();
            	StoragePoolLibrary.getAllNonPrimordialPoolsThreaded(poolIter, poolService, AllocatedFromConcretePoolProvider.this, smisZebiService);
                while(poolIter.hasNext()) {
                	// Each pool becomes an antecedent instance, which getDependents then pairs
                	// with its volumes.
                	CIMInstance instAntecedent = getProviderAntecedent().generateInstance(target, poolIter.next());
                	getDependents(instAntecedent);
                }
			} catch (Throwable th) {
	            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Enumerate exception, class:%s", getClassName()), th);
	            WBEMException we = th instanceof WBEMException ? (WBEMException) th : new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null, th);
	            iter.setException(we);
	            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Enumerate exception, class:%s", getClassName()), th);
			} finally {
                // The caller's iterator is closed whether the enumeration finished or failed.
                iter.done();
			}
		}
		
		private void doReferences() {
			try {
	            // For a pool target, the pool instance is fetched and a null result means nothing
	            // is added. getDependents only returns volumes whose usage is LocalReplicaTarget.
	            if(target.getObjectName().equalsIgnoreCase(mClassNameAntecedent) && ((null == role) || role.equalsIgnoreCase(mPropertyNameAntecedent))) {
	                CIMInstance instAntecedent = getProviderAntecedent().getInstance(target, null);
	                if(null != instAntecedent) {
	                	getDependents(instAntecedent);
	                }
	            } else if(target.getObjectName().equalsIgnoreCase(mClassNameDependent) && ((null == role) || role.equalsIgnoreCase(mPropertyNameDependent))) {
	                // For a volume target, the volume instance must exist before the pool side is
	                // searched by DeviceID.
	                CIMInstance instDependent = getProviderDependent().getInstance(target, null);
	                if(null != instDependent) {
	                	CloseableAddableIterator<CIMInstance> iterAntecedent = new CloseableAddableIterator<CIMInstance>();
	                    String deviceID = (String) target.getKeyValue("DeviceID");
	                    Map<String, Object> searchKeys = new HashMap<String, Object>();
	                    searchKeys.put("DeviceID", deviceID);
	                    searchKeys.put(target.getClass().getSimpleName(), target);
	                    // The filter is passed as null here because it has to be tested against
	                    // the association instance, not against the pool.
	                    getProviderAntecedent().getAssociationData(iterAntecedent, searchKeys, propertyList, null);
	                    while(iterAntecedent.hasNext()) {
	                    	CIMInstance instAntecedent = iterAntecedent.next();
	                    	// Links the found pool path as antecedent and the target volume path
	                    	// as dependent. The filter and the property list are applied to this
	                    	// instance before it is added.
	                    	CIMInstance instAssoc = generateInstance(target, instAntecedent.getObjectPath(), instDependent.getObjectPath());
	                    	if((null == fqlParser) || fqlParser.evaluate(instAssoc)) {
	                    		iter.add(instAssoc.filterProperties(propertyList));
	                    	}
	                    }
	                }
	            }
			} catch (Throwable th) {
	            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Enumerate exception, class:%s", getClassName()), th);
	            WBEMException we = th instanceof WBEMException ? (WBEMException) th : new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null, th);
	            iter.setException(we);
			} finally {
	        	// Closes the iterator in every case, including a target of neither endpoint class,
	        	// which gives an empty result.
	        	iter.done();
			}
		}
		
		/**
		 * Pairs one pool instance with its volumes. The pool name from its InstanceID and the
		 * LocalReplicaTarget usage form the search, and the volume provider fills a private
		 * iterator. Each volume yields an association instance that is added when the filter
		 * accepts it. Errors propagate to the calling do method, which sets them on the caller's
		 * iterator.
		 */
		private void getDependents(CIMInstance instAntecedent) throws WBEMException {
        	CloseableAddableIterator<CIMInstance> iterDependent = new CloseableAddableIterator<CIMInstance>();
        	String instanceID = (String) instAntecedent.getObjectPath().getKeyValue("InstanceID");
            String poolID = StoragePoolLibrary.getPoolNameFromInstanceID("SELSARIO_ConcreteStoragePool", instanceID);
            Map<String, Object> searchKeys = new HashMap<String, Object>();
            searchKeys.put("PoolID", poolID);
            searchKeys.put(target.getClass().getSimpleName(), target);
            searchKeys.put("Usage", SMIConst.StorageUsage.LocalReplicaTarget);
            getProviderDependent().getAssociationData(iterDependent, searchKeys, propertyList, null);
            // isDone is checked before each volume, so the loop stops adding once the caller's
            // iterator reports done.
            while(!iter.isDone() && iterDependent.hasNext()) {
            	CIMInstance instDependent = iterDependent.next();
            	CIMInstance instAssoc = generateInstance(target, instAntecedent.getObjectPath(), instDependent.getObjectPath());
            	if((null == fqlParser) || fqlParser.evaluate(instAssoc)) {
            		iter.add(instAssoc.filterProperties(propertyList));
            	}
            }
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
        public void run() {
			// In this class callType is set only by the constructors to one of these three
			// literals, so exactly one branch runs.
			if(callType.equalsIgnoreCase("Associators")) {
				doAssociators();				
			} else if(callType.equalsIgnoreCase("References")) {
				doReferences();
			} else if(callType.equalsIgnoreCase("EnumerateInstances")) {
				doEnumerate();
			}
		}
    }
    
    @Override
    public CloseableIterator<CIMInstance> associators(CIMObjectPath assocName, CIMObjectPath target, String resultClass, String role, String resultRole, String[] propertyList,
    		String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
    	// Continue-on-error mode is rejected before an iterator or task is created.
    	if(continueOnError) throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "Associators", mClassName);
    	final CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
        // Make sure it is an instance of this provider
        if((null != assocName) && mClassName.equalsIgnoreCase(assocName.getObjectName())) {
            FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "Associators");
            // The work runs through threadedExecTask, so this method returns before any results
            // are produced.
            Runnable r = new Thread(new AssociationCall(iter, target, role, resultRole, propertyList, fqlParser));
            threadedExecTask(r);
        } else {
            // Close the iterator, we are done
            iter.done();
        }
        return iter;
    }

	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath target, String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
    	if(continueOnError) throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "EnumerateInstances", mClassName);
    	final CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
        // Unlike associators and references, there is no assocName check here; every call starts a
        // background pass over all non-primordial pools.
        FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "EnumerateInstances");
        Runnable r = new AssociationCall(iter, target, propertyList, fqlParser);
        threadedExecTask(r);
        return iter;
	}
    
    /**
     * Adds SpaceConsumed for the volume named by the Dependent property. A snapshot DeviceID is
     * resolved through the snapshot service and its used-space text is converted to bytes. Any
     * other DeviceID is resolved as a volume whose used space comes from the sub-project service.
     * A missing Dependent or an unresolved volume ends in a WBEMException.
     */
    @Override
    public void getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> additionalProperties) throws WBEMException {
        // Find the StorageVolume
        String deviceID = null;
        for(int x = 0; x < additionalProperties.size() && (null == deviceID); x++) {
            // This cast is unchecked; the Dependent property is expected to hold an object path.
            @SuppressWarnings("unchecked")
            CIMProperty<CIMObjectPath> prop = (CIMProperty<CIMObjectPath>) additionalProperties.get(x);
            if(prop.getName().equalsIgnoreCase("Dependent")) {
            	CIMObjectPath volOP = prop.getValue();
                deviceID = (String) volOP.getKeyValue("DeviceID");
                break;
            }
        }
        
        if(null != deviceID) {
        	// DatasetPath parses the DeviceID to tell a snapshot from a plain volume.
        	DatasetPath datasetPath = new DatasetPath(deviceID);
        	if(datasetPath.isSnapshot()) {
            		List<Snapshot> snapshotsFound = StorageVolumeLibrary.findSnapshotByPath(datasetPath.getDatasetPath(), datasetPath.getSnapshotName(), snapshotService, getLogger());
            	    // Zero matches and several matches are both treated as not found.
            	    if((null == snapshotsFound) || (1 != snapshotsFound.size())) {
                	throw new WBEMException("Unable to find StorageVolume with deviceID " + deviceID);
            	    }
            	    long totalSnapshotUsedSize = 0;
            	    // The text is split on a single space. For example, "2.5 G" gives used 2.5 and
            	    // unit "G", which go to getBytesFromVariousScales, while any other shape
            	    // leaves SpaceConsumed at 0.
            	    String[] usedSize = snapshotsFound.get(0).getUsedSpace().split(" ");
            	    if(null != usedSize && 2 == usedSize.length) {
            		double used = Double.parseDouble(usedSize[0]);
            		totalSnapshotUsedSize = ProjectServiceHelper.getBytesFromVariousScales(used, usedSize[1]);
            		
            	    }
            	    additionalProperties.add(new CIMProperty<UnsignedInteger64>("SpaceConsumed", CIMDataType.UINT64_T, new UnsignedInteger64(String.valueOf(totalSnapshotUsedSize))));
        	} else {
            		 // A non-snapshot DeviceID is looked up as a volume, and the result is cast to
            		 // Volume for the space query.
            		 SubProject data = StorageVolumeLibrary.findStorageVolume(poolService, subProjectService, deviceID);
            	        if(null == data) {
            	            throw new WBEMException("Unable to find StorageVolume with deviceID " + deviceID);
            	        }
            	        ZfsObjectSpaceInfo  spaceInfo = subProjectService.getLunSpaceInfo((Volume)data);
            	        double totalVolumeSize = spaceInfo.getUsedSpace();
            	        // The used space is a double, truncated to whole bytes by the long cast;
            	        // for example, 1024.9 becomes 1024.
            	        additionalProperties.add(new CIMProperty<UnsignedInteger64>("SpaceConsumed", CIMDataType.UINT64_T, new UnsignedInteger64(String.valueOf((long)totalVolumeSize))));
        	}
        } else {
            // Without a Dependent reference no volume can be located, so the call fails.
            throw new WBEMException("Unable find Dependent in the passed in properties");
        }
    }

    @Override
    public String getClassName() {
        return "SELSARIO_AllocatedFromConcretePool";
    }

    @Override
    protected ConcreteStoragePoolProvider getProviderAntecedent() {
        // Narrows the base provider to the pool provider type given in the constructor.
        return (ConcreteStoragePoolProvider) super.getProviderAntecedent();
    }   
    
    @Override
    protected StorageVolumeProvider getProviderDependent() {
        // Narrows the base provider to the volume provider type given in the constructor.
        return (StorageVolumeProvider) super.getProviderDependent();
    }
    
    @Override
    public CloseableIterator<CIMInstance> references(CIMObjectPath assocName, CIMObjectPath target, String role, String[] propertyList,
    		String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {
    	if(continueOnError) throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "References", mClassName);
    	final CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
        // As in associators, only requests naming this association class start a task; any other
        // request gets a closed empty iterator.
        if((null != assocName) && mClassName.equalsIgnoreCase(assocName.getObjectName())) {
	        FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "References");
            // This four-argument constructor builds the References form, which carries no result
            // role.
            Runnable r = new AssociationCall(iter, target, role, propertyList, fqlParser);
            threadedExecTask(r);
        } else {
            iter.done();
        }
        return iter;
    }
    
}
