/*
 * Answers CIM Associators, References and EnumerateInstances requests for the association between
 * concrete storage pools and storage capabilities. Each public request method rejects
 * continueOnError and creates an addable iterator. If it accepts the request, it hands that
 * iterator to an AssociationCall and schedules the call with threadedExecTask, then returns the
 * iterator at once. The worker pairs the two sides by redundancy type: a pool's type comes from
 * its pool data, and a capabilities' type is parsed from its InstanceID. It then asks the other
 * side's provider for matching data. Failures are logged and set on the iterator rather than
 * thrown, because the caller already holds it.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.library.DefaultStorageCapabilities;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.fql.FQLParser;

import java.util.HashMap;
import java.util.Map;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.apache.commons.lang.StringUtils;

/**
 * Association provider linking SELSARIO_ConcreteStoragePool (antecedent, role ManagedElement) to
 * SELSARIO_StorageCapabilities (dependent, role Capabilities); the two are matched by pool
 * redundancy type.
 */
public class ConcretePoolCapabilitiesProvider extends BaseAssociationProvider
{
	/**
	 * Looked up from the Spring context in initialize, so it stays null until initialize succeeds.
	 */
	PoolService poolService = null;
	
	public ConcretePoolCapabilitiesProvider()
	{
		// Argument order fixes the sides: pools are the antecedent and capabilities the dependent,
		// and the two provider classes line up with the casts in getProviderAntecedent and
		// getProviderDependent.
		super( "SELSARIO_ConcreteStoragePool", "SELSARIO_StorageCapabilities",
				"ManagedElement", "Capabilities",
				ConcreteStoragePoolProvider.class, StorageCapabilitiesProvider.class);
	}
	
	@Override
	public void initialize( ProviderHandle ph ) throws WBEMException
	{
		// Base setup runs before the bean lookup; a lookup failure is logged and rethrown as a CIM
		// failure, so initialization does not finish without the service.
		super.initialize( ph );	
		try
		{
			poolService = (PoolService)SpringApplicationContext.getBean( "poolService" );
		} 
		catch (Throwable th) 
		{
			log( GenericBaseProvider.SMI_LOG_LEVEL.error, String.format( "Unable to initialize instrumentation, class:%s", getClassName() ), th );
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
		}
	}

	@Override
	public String getClassName() 
	{
		return "SELSARIO_ConcretePoolCapabilities";
	}

	/**
	 * Carries one request's parameters into a worker task. The constructor used fixes callType,
	 * and run dispatches on it, so the fields are only read on the worker.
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
		 * The public overloads pick callType by argument count: six arguments give Associators,
		 * five give References with no resultRole, and four give EnumerateInstances with neither
		 * role.
		 */
		private AssociationCall( CloseableAddableIterator<CIMInstance> iter,
								 CIMObjectPath target,
								 String role,
								 String resultRole,
								 String[] propertyList,
								 FQLParser fqlParser,
								 String callType )
		{
			this.iter = iter;
			this.target = target;
			this.role = role;
			this.resultRole = resultRole;
			this.propertyList = propertyList;
			this.fqlParser = fqlParser;
			this.callType = callType;
		}

		public AssociationCall( CloseableAddableIterator<CIMInstance> iter,
				                CIMObjectPath target,
				                String role,
				                String resultRole,
				                String[] propertyList,
				                FQLParser fqlParser )
		{
			this( iter, target, role, resultRole, propertyList, fqlParser, "Associators");
		}
		
		public AssociationCall( CloseableAddableIterator<CIMInstance> iter,
				                CIMObjectPath target,
				                String role,
				                String[] propertyList,
				                FQLParser fqlParser)
		{
			this( iter, target, role, null, propertyList, fqlParser, "References");
		}
		
		public AssociationCall( CloseableAddableIterator<CIMInstance> iter,
				                CIMObjectPath target,
				                String[] propertyList,
				                FQLParser fqlParser )
		{
			this( iter, target, null, null, propertyList, fqlParser, "EnumerateInstances" );
		}
		
		/**
		 * Loads every pool's data through the antecedent provider using the request's property
		 * list, then scans for the first InstanceID that matches ignoring case. Returns null when
		 * none matches; a null or empty ID throws ZebiException before any loading.
		 */
		private ConcreteStoragePoolData findConcretePoolData( final String poolInstanceID )
		{
			ConcreteStoragePoolData poolDataOut = null;
			
			if ( StringUtils.isEmpty( poolInstanceID ) )
			{
				throw new ZebiException("Invalid parameter poolNameId passed to get pool redundancy");
			}
			
			CloseableAddableIterator<ConcreteStoragePoolData> poolIter = new CloseableAddableIterator<ConcreteStoragePoolData>();
			getProviderAntecedent().getInstrumentationData( poolIter, propertyList );
	
			while ( poolIter.hasNext() )
			{
				ConcreteStoragePoolData poolData = poolIter.next();
				if ( poolInstanceID.equalsIgnoreCase( poolData.getInstanceID() ) )
				{
					poolDataOut = poolData;
					break;
				}
			}
			
			return poolDataOut;
		}
		
		/**
		 * Returns an empty string, not null, when no pool matches, so the caller still searches
		 * with an empty redundancy type instead of failing.
		 */
		private String getPoolRedundancyType( final String poolInstanceID )
		{
			// So grab all pool data and find the one with the passed in pool id/name
			ConcreteStoragePoolData poolData = findConcretePoolData( poolInstanceID );	
			String redundancyType = "";
			
			if ( null != poolData)
			{
				redundancyType = poolData.getRedundancyType();
			}
			
			return redundancyType;
		}

		/**
		 * Serves Associators in either direction. needToCloseIter becomes false only after the
		 * iterator has been handed to the other provider's getAssociationData and that call
		 * returned. In every other case (wrong class or role, nonexistent instance, or an
		 * exception) the finally block marks it done here, so the caller gets an empty or failed
		 * result instead of waiting.
		 */
		private void doAssociators()
		{
			boolean needToCloseIter = true;
			try 
			{
				// Pool-to-capabilities direction: the target must name the antecedent class, and
				// role and resultRole are checked against the antecedent and dependent property
				// names.
				if ( target.getObjectName().equalsIgnoreCase( mClassNameAntecedent ) && 
						SMIConst.isNullOrEquals( role, mPropertyNameAntecedent ) && 
						SMIConst.isNullOrEquals( resultRole, mPropertyNameDependent ) )
				{
					if ( getProviderAntecedent().instanceExists( target ) )
					{
						String poolInstanceID = (String)target.getKeyValue( "InstanceID" );
						String redundancyType = getPoolRedundancyType( poolInstanceID );
	
						Map<String, Object> searchKeys = new HashMap<String, Object>();
						// The capabilities provider is searched by redundancy type, with the
						// target itself stored under its runtime class's simple name.
						searchKeys.put( "redundancyType", redundancyType );
						searchKeys.put( target.getClass().getSimpleName(), target );
						getProviderDependent().getAssociationData( iter, searchKeys, propertyList,fqlParser );
						needToCloseIter = false;
					}
				}
				else if ( target.getObjectName().equalsIgnoreCase( mClassNameDependent ) && 
						SMIConst.isNullOrEquals( role, mPropertyNameDependent ) &&
						SMIConst.isNullOrEquals( resultRole, mPropertyNameAntecedent ) )
				{
					// Capabilities-to-pool direction, the mirror of the branch above with the
					// roles swapped.
					if ( getProviderDependent().instanceExists( target ) )
					{
						Map<String, Object> searchKeys = new HashMap<String, Object>();
						
						String setnInstanceID = (String)target.getKeyValue( "InstanceID" );
						
						// Redundancy type is deduced by the storage capabilities InstanceID.
						String redundancyType = DefaultStorageCapabilities.parseRedundancyFromCapabilitesID( setnInstanceID );
						// Unlike the pool direction, this search also carries the capabilities'
						// InstanceID.
						searchKeys.put( "InstanceID", setnInstanceID );
						searchKeys.put(target.getClass().getSimpleName(), target);
						searchKeys.put( "redundancyType", redundancyType );
						getProviderAntecedent().getAssociationData( iter, searchKeys, propertyList,fqlParser );
						needToCloseIter = false;
					}			
				}
				
			}
			catch( Throwable th )
			{
				// A WBEMException is passed on as is; anything else is wrapped as CIM_ERR_FAILED
				// before being set on the iterator for the reader.
				log( GenericBaseProvider.SMI_LOG_LEVEL.error, String.format( "Enumerate exception, class:%s", getClassName() ), th );
				WBEMException we = null;
				if ( th instanceof WBEMException )
					we = (WBEMException)th;
				else
					we = new WBEMException( WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null, th );
				iter.setException( we );
			}
			finally
			{
				if ( needToCloseIter && !iter.isDone()  )
				{
					iter.done();
				}
			}
		}
		
		/**
		 * Pairs every pool with each capabilities entry of its redundancy type. The pool instance
		 * is built from the target path and the pool data, and getDependents adds the pairs. The
		 * finally block always marks the iterator done, including after an error.
		 */
		private void doEnumerate()
		{
			try 
			{
				CloseableAddableIterator<ConcreteStoragePoolData> poolIter = new CloseableAddableIterator<ConcreteStoragePoolData>();
				getProviderAntecedent().getInstrumentationData( poolIter, propertyList  );
				while( poolIter.hasNext() )
				{
					ConcreteStoragePoolData poolData = poolIter.next();
					CIMInstance instAntecedent = getProviderAntecedent().generateInstance( target, poolData );

					getDependents( instAntecedent, poolData );
				}		
			}
			catch( Throwable th )
			{
				log( GenericBaseProvider.SMI_LOG_LEVEL.error, String.format( "Enumerate exception, class:%s", getClassName() ), th );
				WBEMException we = null;
				if ( th instanceof WBEMException )
					we = (WBEMException)th;
				else
					we = new WBEMException( WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null, th );
				iter.setException(we);
			}
			finally
			{
				if ( !iter.isDone() )
				{
					iter.done();
				}
			}
		}
		
		/**
		 * Serves References. From a pool, it re-reads the pool's data by InstanceID and adds every
		 * matching capabilities pair. A missing instance or missing data throws, and the error is
		 * set on the iterator. From a capabilities instance that is not found, the result is
		 * simply empty. The finally block always marks the iterator done.
		 */
		private void doReferences()
		{
			try
			{
				if ( target.getObjectName().equalsIgnoreCase( mClassNameAntecedent ) && 
						SMIConst.isNullOrEquals( role, mPropertyNameAntecedent ) )
				{
					// Stays false unless both the pool instance and its data are found.
					boolean statusOk = false;
					CIMInstance instAntecedent = getProviderAntecedent().getInstance( target, null );
					if ( null != instAntecedent )
					{
						String  poolInstanceID = (String)instAntecedent.getPropertyValue( "InstanceID" );
						ConcreteStoragePoolData poolData = findConcretePoolData( poolInstanceID );
						
						if ( null != poolData )
						{					
							getDependents( instAntecedent, poolData );
							statusOk = true;
						}
					}
					
					if ( !statusOk )
					{
						throw new ZebiException("Failed to find pool or antecedent, unexpected values, doReferences");
					}
				}
				else if ( target.getObjectName().equalsIgnoreCase( mClassNameDependent ) && 
								SMIConst.isNullOrEquals( role, mPropertyNameDependent ) )
				{
					CIMInstance instDependent = getProviderDependent().getInstance( target, null );
					if ( null != instDependent )
					{
						// Pools are gathered into a private iterator so that each one can be
						// wrapped in an association instance before anything reaches the caller's
						// iterator.
						CloseableAddableIterator<CIMInstance> iterAntecedent = 
								new CloseableAddableIterator<CIMInstance>();
						
						String capsInstanceID  = (String)instDependent.getPropertyValue( "InstanceID" );
						String redundancyType  = DefaultStorageCapabilities.parseRedundancyFromCapabilitesID( capsInstanceID );

						Map<String, Object> searchKeys = new HashMap<String, Object>();
						searchKeys.put( target.getClass().getSimpleName(), target );
						searchKeys.put( "redundancyType", redundancyType );
						// A null parser is passed here because the filter query applies to the
						// association instances built below, not to the pools.
						getProviderAntecedent().getAssociationData( iterAntecedent, searchKeys, propertyList, null );
						
						while ( iterAntecedent.hasNext() )
						{
							CIMInstance instAntecedent = iterAntecedent.next();
							CIMInstance instAssoc = generateInstance( target, instAntecedent.getObjectPath(), 
									instDependent.getObjectPath() );
							
							// Pairs rejected by the filter are skipped before the properties are
							// trimmed and the pair is added.
							if ( null != fqlParser && !fqlParser.evaluate( instAssoc ) )
								continue;
							iter.add( instAssoc.filterProperties( propertyList ) );						
						}
					}
				}
			}
			catch (Throwable th) 
			{
				log( GenericBaseProvider.SMI_LOG_LEVEL.error, String.format( "Enumerate exception, class:%s", getClassName() ), th );
				WBEMException we = null;
				if ( th instanceof WBEMException )
					we = (WBEMException)th;
				else
					we = new WBEMException( WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null, th );
				iter.setException( we );
			}
			finally
			{
				iter.done();
			}
		}
		
		/**
		 * Adds one association instance for each capabilities entry whose search matches the
		 * pool's redundancy type and name. Null arguments throw ZebiException. The loop stops as
		 * soon as the caller's iterator is done, and any remaining dependents are left unread.
		 */
		private void getDependents( final CIMInstance instAntecedent,
									final ConcreteStoragePoolData poolData ) 
			throws WBEMException
		{
			if ( null == instAntecedent || null == poolData )
			{
				throw new ZebiException( 
							String.format( "Unexpected null passed to %s.getDependents", getClassName() ) );			
			}
			CloseableAddableIterator<CIMInstance> iterDependent = 
					new CloseableAddableIterator<CIMInstance>();
			String poolName = poolData.getName();
			String redundancyType = poolData.getRedundancyType();
			Map<String, Object> searchKeys = new HashMap<String, Object>();
			searchKeys.put( "redundancyType", redundancyType );
			searchKeys.put(target.getClass().getSimpleName(), target);
			searchKeys.put( "Name", poolName );
			getProviderDependent().getAssociationData( iterDependent, searchKeys, propertyList, null);	
			// Checking isDone first stops the work once the iterator is already finished.
			while( !iter.isDone() && iterDependent.hasNext() )
			{
				CIMInstance instDependent = iterDependent.next();
				CIMInstance instAssoc = generateInstance( target, instAntecedent.getObjectPath(), 
						instDependent.getObjectPath() );
				if ( null != fqlParser && !fqlParser.evaluate( instAssoc ) )
					continue;
				iter.add( instAssoc.filterProperties( propertyList ) );			
			}
		}
		
		/**
		 * callType is always one of the three values the constructors set, so exactly one handler
		 * runs.
		 */
		@Override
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
	 * The cast holds because the constructor registered ConcreteStoragePoolProvider as the
	 * antecedent provider.
	 */
	@Override
	protected ConcreteStoragePoolProvider getProviderAntecedent()
	{
		return (ConcreteStoragePoolProvider)super.getProviderAntecedent();
	}
	
	@Override
	protected StorageCapabilitiesProvider getProviderDependent()
	{
		return (StorageCapabilitiesProvider)super.getProviderDependent();
	}

	/**
	 * An assocName that is null or names another class gets an iterator that is already done, so
	 * the result is empty and no worker is started.
	 */
	@Override
	public CloseableIterator<CIMInstance> associators(CIMObjectPath assocName, CIMObjectPath target, String resultClass,
			String role, String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError) throws WBEMException 
	{
		if ( continueOnError )
		{
			throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "Associators", getClassName() );
		}
		CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
		
		if ( null != assocName && mClassName.equalsIgnoreCase( assocName.getObjectName() ) )
		{
			final FQLParser fqlParser = FQLParser.getFQLParser( filterQueryLanguage, filterQuery, target, 
					"Associators" );
			final Runnable r = new AssociationCall( iter, target, role, resultRole, propertyList,fqlParser);
			// The iterator is filled by a worker task.
			threadedExecTask( r );
		}
		else
		{
			iter.done();
		}

		return iter;
	}
	
	/**
	 * Unlike associators and references, this does not check an association name, so every call
	 * starts a worker.
	 */
	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath target, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException 
	{		
		if ( continueOnError )
		{
			throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "EnumerateInstances", mClassName );
		}
		CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
		final FQLParser fqlParser = FQLParser.getFQLParser( filterQueryLanguage, filterQuery, target, "EnumerateInstances" );
		// The Thread is never started; it is passed as a plain Runnable, and its run delegates to
		// the AssociationCall.
		final Runnable r = new Thread( new AssociationCall( iter, target, propertyList, fqlParser ) );
		threadedExecTask( r );
		return iter;
	}

	/**
	 * As in associators, a mismatched or null assocName returns an empty, finished iterator.
	 */
	@Override
	public CloseableIterator<CIMInstance> references(CIMObjectPath assocName, CIMObjectPath target, String role,
			String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError)
			throws WBEMException 
	{		
		if ( continueOnError )
		{
			throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "References", mClassName );
		}			
		CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
		
		if ( null != assocName && mClassName.equalsIgnoreCase( assocName.getObjectName() ) )
		{
			final FQLParser fqlParser = FQLParser.getFQLParser( filterQueryLanguage, filterQuery, target, "References" );
			// The iterator is filled by a worker task.
			final Runnable r = new Thread( new AssociationCall( iter, target, role, propertyList, fqlParser) );
			threadedExecTask( r );
		}
		else
		{
			iter.done();
		}
		return iter;
	}
}
