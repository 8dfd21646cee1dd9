/*
 * Serves the CIM association between storage capabilities (Antecedent) and generated storage
 * settings (Dependent) for Associators, References and EnumerateInstances requests. Each public
 * entry point rejects continueOnError, creates an addable iterator, and queues an AssociationCall
 * on threadedExecTask, returning the iterator before it is filled. The runnable branches on
 * callType, parses a redundancy type from an InstanceID, and asks the opposite side's provider for
 * matching instances through getAssociationData with a searchKeys map. Each branch either passes
 * the shared iterator to that provider and leaves closing it to that call, or fills it itself and
 * calls done in a finally block. Errors are wrapped as WBEMException and set on the iterator
 * rather than thrown.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.library.DefaultStorageCapabilities;
import com.selsario.smi.library.DefaultStorageSetting;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Association between SELSARIO_StorageCapabilities (Antecedent) and SELSARIO_GeneratedStorageSetting
 * (Dependent). Each request runs on a worker thread through threadedExecTask. The caller gets the
 * iterator back at once, and it is filled later.
 */
public class GeneratedStorageSettingsFromCapabilitiesProvider extends BaseAssociationProvider
{
	//* members
	PoolService  poolService = null;
	
	// CTORs // 
	public GeneratedStorageSettingsFromCapabilitiesProvider()
	{
		// Argument order is Antecedent class, Dependent class, their role names, then their
		// provider classes; getProviderAntecedent and getProviderDependent below cast to these two
		// provider types, so the classes here must stay in step with those casts.
		super("SELSARIO_StorageCapabilities", "SELSARIO_GeneratedStorageSetting", "Antecedent", "Dependent", 
				StorageCapabilitiesProvider.class, GeneratedStorageSettingProvider.class);
	}
	
	// Overriden methods //
	/**
	 * Description: Initializes the provider.
	 */
	public void initialize(ProviderHandle handle) throws WBEMException
	{
		super.initialize(handle);
		
		try
		{
			// A missing bean or a bean of another type, which gives a ClassCastException, lands in
			// the catch below.
			poolService = (PoolService) SpringApplicationContext.getBean("poolService");
	    }
		catch(Throwable th)
		{
			log(SMI_LOG_LEVEL.error, String.format("Unable to initialize instrumentation, class:%s", getClassName()), th);
			
			// Any failure is rethrown as a CIM failure for this class's path, so initialization
			// does not finish with a null poolService.
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
		}		
	}

	/**
	 * Carries one request's parameters to a worker thread; callType, fixed by which public
	 * constructor is used, decides which handler run executes.
	 */
	private class AssociationCall implements Runnable
	{
		/**
		 * Shared with the caller, whose only view of the results it is, so each handler path ends
		 * in done, setException, or a hand-off to another provider's getAssociationData.
		 */
		private final CloseableAddableIterator<CIMInstance> iter;
		private final CIMObjectPath   		target;
		private final String    			role ;
		private final String 				resultRole;
		private final String[] 				propertyList;
		private final FQLParser             fqlParser;
		/**
		 * One of "Associators", "References" or "EnumerateInstances", compared ignoring case in
		 * run.
		 */
		private final String                callType;
		
		private AssociationCall(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath target, String role, String resultRole, String[] propertyList, FQLParser fqlParser, String callType)
		{
			this.iter         = iter;
			this.target       = target;
			this.role         = role;
			this.resultRole    = resultRole;
			this.propertyList = propertyList;
			this.fqlParser    = fqlParser;
			this.callType     = callType;
		}
		
		public AssociationCall(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath target, String role, String resultRole, String[] propertyList, FQLParser fqlParser)
		{
			this(iter, target, role, resultRole, propertyList, fqlParser, "Associators");
		}

		/**
		 * References have no result role, so resultRole is null.
		 */
		public AssociationCall(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath target, String role, String[] propertyList, FQLParser fqlParser)
		{
			this(iter, target, role, null, propertyList, fqlParser, "References");
		}

		/**
		 * Enumeration has no role filters, so both are null.
		 */
		public AssociationCall(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath target, String[] propertyList, FQLParser fqlParser)
		{
			this(iter, target, null, null, propertyList, fqlParser, "EnumerateInstances");
		}

		// In associators, the reference may be either the :
		// 1) Capabilities instance (selsario idea of primordial pool). The returned settings are the default settings for the given
		//    pool type.
		// 2) The Setting itself. The returned value are all the capabilities that the given setting fits.
		private void doAssociators()
		{
			// Starts true so that any path that does not hand iter to a provider, such as a target
			// of the wrong class or a missing instance, still ends the iteration with done in
			// finally.
			boolean needToCloseIter = true;
			
			try
			{
				// Capabilities-to-settings direction: the target must be of the Antecedent class,
				// and role and resultRole must pass SMIConst.isNullOrEquals against the Antecedent
				// and Dependent role names.
				if (target.getObjectName().equalsIgnoreCase(mClassNameAntecedent) &&
					SMIConst.isNullOrEquals(role,mPropertyNameAntecedent) &&
					SMIConst.isNullOrEquals(resultRole,mPropertyNameDependent)     )
				{

					// If the capabilities instance does not exist, needToCloseIter stays true and
					// the caller gets an empty, finished iterator.
					if ( getProviderAntecedent().instanceExists(target) )
					{
						String capInstanceID            = (String) target.getKeyValue("InstanceID");
						// The redundancy type parsed from the capabilities InstanceID is the key
						// the settings provider receives in searchKeys.
						String redundancyType 			= DefaultStorageCapabilities.parseRedundancyFromCapabilitesID(capInstanceID);

						Map<String, Object>  searchKeys       = new HashMap<String, Object> ();
						searchKeys.put("redundancyType", redundancyType);
						// The request path is also put in the map under the simple name of its
						// runtime class, for the receiving provider's use.
						searchKeys.put(target.getClass().getSimpleName(), target);	
						getProviderDependent().getAssociationData(iter, searchKeys, propertyList, fqlParser);

						// iter now belongs to getAssociationData, so the finally block must not
						// call done on it.
						needToCloseIter = false;
					}
				}
				else if ( target.getObjectName().equalsIgnoreCase(mClassNameDependent) && 
						  SMIConst.isNullOrEquals(role,mPropertyNameDependent) &&
						  SMIConst.isNullOrEquals(resultRole,mPropertyNameAntecedent) &&
						  getProviderDependent().instanceExists(target)                   )
				{
					// Settings-to-capabilities direction: the existence check is part of the
					// condition here, and the redundancy type is parsed from the setting's
					// InstanceID instead.
					Map<String, Object>  searchKeys       = new HashMap<String, Object> ();
					String               setnInstanceID   = (String) target.getKeyValue("InstanceID");
					String               redundancyType   = DefaultStorageSetting.parseRedundancyFromSettingID(setnInstanceID);

					searchKeys.put(target.getClass().getSimpleName(), target);	
					searchKeys.put("redundancyType", redundancyType);
					getProviderAntecedent().getAssociationData(iter, searchKeys, propertyList, fqlParser);
					
					needToCloseIter = false;
				}
			}
			catch(Throwable th)
			{
				log(SMI_LOG_LEVEL.error, String.format("Enumerate exception, class:%s", getClassName()), th);
				
				// Any Throwable, including runtime errors from key parsing or casts, becomes a
				// CIM_ERR_FAILED WBEMException unless it already is one, and is set on iter so the
				// client sees the failure rather than it ending on the worker thread.
				WBEMException we = null;
				if ( th instanceof WBEMException )
					we = (WBEMException) th;
				else
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null, th);
				
				iter.setException(we);
			}
			finally
			{
				if ( needToCloseIter )
					iter.done();
			}
		}
		
		/**
		 * Builds association instances by walking the default capabilities data, turning each
		 * entry into a capabilities instance, and pairing it with the settings of its redundancy
		 * type through getDependents.
		 */
		private void doEnumerate()
		{
	    	CloseableAddableIterator<StorageCapabilitiesData> capsIter = null;

			try
			{
				capsIter = new CloseableAddableIterator<StorageCapabilitiesData>();
	    		// Capabilities come from DefaultStorageCapabilities; target is only passed on to
	    		// generateInstance and getDependents, not used to select capabilities.
	    		DefaultStorageCapabilities.getDefaultStorageCapabilities(getProviderAntecedent(), capsIter, null);
				CIMInstance    					instAntecedent   = null;

				while ( capsIter.hasNext() )
				{
					instAntecedent = getProviderAntecedent().generateInstance(target, capsIter.next());
					getDependents(instAntecedent);
				}
			}
			catch(Throwable th)
			{			
				// Unlike the other two handlers, the failure is not logged here before it is set
				// on iter.
				WBEMException we = null;
				if ( th instanceof WBEMException )
					we = (WBEMException) th;
				else
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null, th);
				
				iter.setException(we);
			}
			finally
			{
				// iter is always finished, even after an error; capsIter is finished only if it is
				// still open, as when an exception stopped the loop early.
				iter.done();
				
				if ( null != capsIter && !capsIter.isDone() )
					capsIter.done();
			}
		}
		
		/**
		 * Returns association instances themselves rather than the far-side objects: a
		 * capabilities target reuses getDependents, while a setting target collects its matching
		 * capabilities and pairs each with the setting.
		 */
		private void doReferences()
		{
			try
			{
				if ( target.getObjectName().equalsIgnoreCase(mClassNameAntecedent) &&
					 SMIConst.isNullOrEquals(role,mPropertyNameAntecedent)             )
				{
					// A null instance leaves the result empty rather than raising an error.
					CIMInstance instAntecedent = getProviderAntecedent().getInstance(target, null);
					
					if ( null != instAntecedent )
						getDependents(instAntecedent);
				}
				else if ( target.getObjectName().equalsIgnoreCase(mClassNameDependent) && 
						  SMIConst.isNullOrEquals(role,mPropertyNameDependent)            )
				{
					CIMInstance instDependent = getProviderDependent().getInstance(target, null);
					
					if ( null != instDependent )
					{
						// A local iterator collects the capabilities and is read in the loop
						// below; unlike the associators path, the setting's InstanceID is also put
						// in searchKeys.
						CloseableAddableIterator<CIMInstance>    iterAntecedent = new CloseableAddableIterator<CIMInstance>();
						String                 setnInstanceID   = (String) target.getKeyValue("InstanceID");
						String                 redundancyType   = DefaultStorageSetting.parseRedundancyFromSettingID(setnInstanceID);
						Map<String, Object>    searchKeys       = new HashMap<String, Object> ();
						searchKeys.put("InstanceID", setnInstanceID);
						searchKeys.put(target.getClass().getSimpleName(), target);	
						searchKeys.put("redundancyType", redundancyType);
						// No filter is passed down because the query applies to association
						// instances, which are evaluated after being built below.
						getProviderAntecedent().getAssociationData(iterAntecedent, searchKeys, propertyList, null);
						
						while ( iterAntecedent.hasNext() )
						{
							CIMInstance instAntecedent = iterAntecedent.next();
							CIMInstance instAssoc      = generateInstance(target, instAntecedent.getObjectPath(), instDependent.getObjectPath());
						
							// A null parser accepts every instance; accepted instances are trimmed
							// to propertyList before being added.
							if ( null == fqlParser || fqlParser.evaluate(instAssoc) )
								iter.add(instAssoc.filterProperties(propertyList));
						}
					}
				}
			}
			catch(Throwable th)
			{
				log(SMI_LOG_LEVEL.error, String.format("Enumerate exception, class:%s", getClassName()), th);
				
				WBEMException we = null;
				if ( th instanceof WBEMException )
					we = (WBEMException) th;
				else
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null, th);
				
				iter.setException(we);
			}
			finally
			{			
				// iter is never handed on in this method, so done is called on every path.
				iter.done();
			}
		}

		/**
		 * Adds one association for each setting the settings provider returns for this
		 * capabilities instance's redundancy type, pairing the capabilities path with each setting
		 * path. It adds to iter but never finishes it, leaving done to doEnumerate or
		 * doReferences, and lets WBEMException reach their catch blocks.
		 */
		private void getDependents(CIMInstance instAntecedent) throws WBEMException
		{
			CloseableAddableIterator<CIMInstance> iterDependent = new CloseableAddableIterator<CIMInstance>();
			
			String capsInstanceID      = (String) instAntecedent.getObjectPath().getKeyValue("InstanceID");
			String redundancyType 	= DefaultStorageCapabilities.parseRedundancyFromCapabilitesID(capsInstanceID);

			Map<String, Object>  searchKeys       = new HashMap<String, Object> ();
			searchKeys.put("redundancyType", redundancyType);
			searchKeys.put(target.getClass().getSimpleName(), target);	
			// The filter is applied after each association is built, so none is passed to the
			// settings provider.
			getProviderDependent().getAssociationData(iterDependent, searchKeys, propertyList, null);

			// Checking iter.isDone() stops the walk as soon as the shared iterator is finished, so
			// no further settings are turned into associations.
			while ( !iter.isDone() && iterDependent.hasNext() )
			{
				CIMInstance instDependent = iterDependent.next();
				CIMInstance instAssoc     = generateInstance(target, instAntecedent.getObjectPath(), instDependent.getObjectPath());
				
				if ( null == fqlParser || fqlParser.evaluate(instAssoc) )
				{
					iter.add(instAssoc.filterProperties(propertyList));
				}
			}
		}
		
		/**
		 * Runs on the worker thread; comparisons ignore case, and the constructors only ever set
		 * the three values tested here.
		 */
		public void run()
		{
			if ( callType.equalsIgnoreCase("Associators") )
				doAssociators();
			else if ( callType.equalsIgnoreCase("References") )
				doReferences();
			else if ( callType.equalsIgnoreCase("EnumerateInstances") )
				doEnumerate();
		}
	}
	
	/**
	 * Used in log messages and in the error raised when initialization or continueOnError fails.
	 */
	public String getClassName()
	{
		return "SELSARIO_GeneratedStorageSettingsFromCapabilities";
	}

	/**
	 * Narrows the base provider to the type given in the constructor, so capabilities-specific
	 * calls such as generateInstance(target, data) compile; the cast fails at run time if the base
	 * holds another provider type.
	 */
	@Override
	protected StorageCapabilitiesProvider getProviderAntecedent()
	{
		return (StorageCapabilitiesProvider)super.getProviderAntecedent(); 
	}

	/**
	 * Same narrowing for the settings side, which getAssociationData and instanceExists are called
	 * on.
	 */
	@Override
	protected GeneratedStorageSettingProvider getProviderDependent()
	{
		return (GeneratedStorageSettingProvider)super.getProviderDependent(); 
	}
	
	/**
	 * Adds the DefaultSetting property, derived from the InstanceID of the Dependent setting.
	 * 
	 * @param properties
	 * @throws WBEMException if no Dependent property is present
	 */
	public void getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> properties) throws WBEMException
	{
		// Scans for the first property named Dependent in any case, and the loop stops once an
		// InstanceID is read; for properties [Antecedent, Dependent] it reads the setting path at
		// index 1 and then appends DefaultSetting as a third entry. A Dependent whose InstanceID
		// is null keeps the scan going, and a value that is not a CIMObjectPath throws
		// ClassCastException.
		String								  		setnInstanceID = null;
		
		for(int propIdx=0; propIdx < properties.size() && null == setnInstanceID; propIdx++)
		{
			CIMProperty<?> prop = properties.get(propIdx);
			
			if ( prop.getName().equalsIgnoreCase("Dependent") )
			{
				CIMObjectPath               volOP   = (CIMObjectPath) prop.getValue();
				setnInstanceID          			= (String) volOP.getKeyValue("InstanceID");
			}
		}	
		
		if ( null != setnInstanceID )
		{
			boolean               defaultSetting 	= DefaultStorageSetting.isDefaultSetting(setnInstanceID);
			
			// The flag is DefaultStorageSetting.isDefaultSetting applied to the setting's
			// InstanceID; the passed list is changed in place.
			properties.add(new CIMProperty<Boolean>("DefaultSetting",CIMDataType.BOOLEAN_T,new Boolean(defaultSetting)));
		}
		else
		{
			throw new WBEMException("Unable find Dependent in the passed in properties");
		}
	}
	
	/**
	 * Returns the instances that are associated with target
	 */
	public CloseableIterator<CIMInstance> associators(CIMObjectPath   assocName,
                                                      CIMObjectPath   target,
                                                      String          resultClass,
                                                      String          role,
                                                      String          resultRole,
                                                      String[]        propertyList,
                                                      String          filterQueryLanguage,
                                                      String          filterQuery,
                                                      boolean         continueOnError) throws WBEMException
	{
	    // Continue-on-error is refused with an exception before any iterator is created or task
	    // queued.
	    if ( continueOnError ) throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "Associators",getClassName());

		CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();

		// A null or different association class gives an empty, already finished iterator rather
		// than an error.
		if ( null != assocName && mClassName.equalsIgnoreCase(assocName.getObjectName()) )
		{
			// Parsed on the calling thread outside any try, so an exception from building the
			// filter reaches the caller directly rather than through the iterator.
			FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "Associators");
			
			Runnable r = new AssociationCall(iter, target, role, resultRole, propertyList, fqlParser);
			
			threadedExecTask(r);
		}
		else
		{
			iter.done();
		}
		
		return iter;
	}

	@Override
    public  CloseableIterator<CIMInstance> enumerateInstances(final CIMObjectPath  target, 
    		                                                  final String[]       propertyList,
                                                             String          filterQueryLanguage,
                                                             String          filterQuery,
                                                             boolean         continueOnError) throws WBEMException 	
	{
        // Unlike associators and references, no association class check is made, so every accepted
        // call queues a worker task.
        if ( continueOnError ) throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "EnumerateInstances",mClassName);

		final CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
		FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "EnumerateInstances");
		Runnable   r = new AssociationCall(iter, target, propertyList, fqlParser);
		
		threadedExecTask(r);
		
		return iter;
	}

	/**
	 * Returns the associations that are associated with target
	 */
    public CloseableIterator<CIMInstance> references(CIMObjectPath   assocName,
                                                     CIMObjectPath   target,
                                                     String          role,
                                                     String[]        propertyList,
                                                     String          filterQueryLanguage,
                                                     String          filterQuery,
                                                     boolean         continueOnError) throws WBEMException
    {
        if ( continueOnError ) throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "References",mClassName);
        
	    CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
	    
		// As in associators, a null or different association class yields an empty, finished
		// iterator.
		if ( null != assocName && mClassName.equalsIgnoreCase(assocName.getObjectName()) )
		{
			FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "References");
			Runnable   r = new AssociationCall(iter, target, role,propertyList, fqlParser);
			
			threadedExecTask(r);
		}
		else
		{
			iter.done();
		}
		
		return iter;
    }
	/////////////////////////////////////////////////////////////
}
