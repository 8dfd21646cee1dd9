/*
 * Answers CIM Associators, References and EnumerateInstances requests for the link between a
 * storage volume and its setting. Each of the three request methods rejects continueOnError,
 * creates an empty CloseableAddableIterator and returns it at once, after handing it with the
 * request arguments to an AssociationCall run through threadedExecTask. That task adds association
 * or endpoint instances and then marks the iterator done or sets an exception on it. Volume-side
 * targets resolve the volume's pool and pass volume data to the setting provider. Setting-side
 * targets parse the volume DeviceID out of the setting InstanceID and query the volume provider.
 * The poolService that initialize fetches is used by the pool lookups, so initialize must run
 * before any request.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.library.DefaultStorageSetting;
import com.selsario.smi.library.RedundantPool;
import com.selsario.smi.library.StoragePoolLibrary;
import com.selsario.smi.library.StorageVolumeLibrary;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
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
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Association between SELSARIO_StorageVolume in the ManagedElement role and
 * SELSARIO_StorageVolumeSetting in the SettingData role. Each request returns its iterator at once,
 * and a background task started by threadedExecTask fills it.
 */
public class StorageVolumeToSettingProvider extends
		BaseAssociationProvider {

	/**
	 * Stays null until initialize fetches the Spring bean; the volume-side paths pass it to
	 * StoragePoolLibrary and RedundantPool.
	 */
	PoolService poolService = null;
	public StorageVolumeToSettingProvider( ) {
		// Arguments pair up in order: the volume class, the ManagedElement role and
		// StorageVolumeProvider form the antecedent side; the setting class, the SettingData role
		// and StorageVolumeSettingProvider form the dependent side.
		super("SELSARIO_StorageVolume", "SELSARIO_StorageVolumeSetting", "ManagedElement", "SettingData",
			  StorageVolumeProvider.class, StorageVolumeSettingProvider.class);
	}

	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {
		super.initialize(handle);
		try {
			// Any Throwable, including a missing bean or a failed cast, is logged and rethrown as
			// an other-failure WBEMException, so the provider does not start without a pool
			// service.
			poolService = (PoolService) SpringApplicationContext.getBean("poolService");
		} catch (Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format( "Unable to initialize instrumentation, class:%s", getClassName()), th);
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
		}
	}
	/**
	 * Holds the arguments of one request for the background task. The public constructors fix
	 * callType, and null stands in for any role the request lacks; a null role or resultRole
	 * matches any role through isNullOrEquals.
	 */
	private class AssociationCall implements Runnable {

		private final CloseableAddableIterator<CIMInstance> iter;
		private final CIMObjectPath target;
		private final String role;
		private final String resultRole;
		private final String[] propertyList;
		private final FQLParser fqlParser;
		private final String callType;

		private AssociationCall(
			CloseableAddableIterator<CIMInstance> iter, CIMObjectPath target,
			String role, String resultRole, String[] propertyList, FQLParser fqlParser,
			String callType) {

			this.iter = iter;
			this.target = target;
			this.role = role;
			this.resultRole = resultRole;
			this.propertyList = propertyList;
			this.fqlParser = fqlParser;
			this.callType = callType;
		}

		public AssociationCall(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath target,
							   String role, String resultRole, String[] propertyList, FQLParser fqlParser) {
			this(iter, target, role, resultRole, propertyList, fqlParser, "Associators");
		}

		public AssociationCall(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath target,
							   String role, String[] propertyList, FQLParser fqlParser) {
			this(iter, target, role, null, propertyList, fqlParser, "References");
		}

		public AssociationCall(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath target,
							   String[] propertyList, FQLParser fqlParser) {
			this(iter, target, null, null, propertyList, fqlParser, "EnumerateInstances");
		}

		/**
		 * Throws ZebiException on null, which the caller's Throwable handler turns into a
		 * CIM_ERR_FAILED on the iterator.
		 */
		private String getVolumeRedundancyType(CIMInstance instance) {

			if (null == instance)
				throw new ZebiException("Unexpected null instance from existing instance, getting reundancy");


			return StorageVolumeLibrary.getVolumeRedundancyType(
				(String[]) instance.getPropertyValue("IdentifyingDescriptions"), (String[]) instance.getPropertyValue("OtherIdentifyingInfo"));
		}

		/**
		 * Returns no association objects, only endpoints. A found volume yields its settings, and
		 * a found setting yields its volume, both written into iter by the other provider.
		 */
		private void doAssociators( ) {
			// Stays true when the target matches neither side or its instance is not found, so the
			// caller gets an empty, finished iterator.
			boolean needToCloseIter = true;
			try {
				// Holds only one pool here, since a single volume is resolved; it is passed
				// because getCachedRedundantPool takes a cache.
				HashMap<String, RedundantPool> redundantPoolCache = new HashMap<>();

				// Volume side: the target class must be the antecedent class, and role and
				// resultRole must each be null or the expected name, compared without case.
				if (target.getObjectName().
					equalsIgnoreCase(mClassNameAntecedent) &&
					SMIConst.isNullOrEquals(role, mPropertyNameAntecedent) &&
					SMIConst.isNullOrEquals(resultRole, mPropertyNameDependent)) {

					// A null result means the volume does not exist and leads to an empty result
					// rather than an error.
					CIMInstance instance = getProviderAntecedent().getInstanceSafe(target, null);

					if (null != instance) {

						StorageVolumeData volumeData = StorageVolumeLibrary.getVolumeDataFromInstance(instance, null);

						// The pool is found by the volume's pool ID and turned into a
						// RedundantPool through the per-call cache.
						RedundantPool redundantPool = RedundantPool.getCachedRedundantPool(
							StoragePoolLibrary.findPool(poolService, volumeData.getPoolID()), poolService, redundantPoolCache);
						String redundancyType = getVolumeRedundancyType(instance);

						Map<String, Object> searchKeys = new HashMap<>();
						searchKeys.put("volumeData", volumeData);
						searchKeys.put("redundantPool", redundantPool);
						// Keyed by the runtime simple class name of target, so the dependent
						// provider can read the request path from the map.
						searchKeys.put(target.getClass( ).getSimpleName(), target);
						searchKeys.put("redundancyType", redundancyType);

						getProviderDependent().getAssociationData(iter, searchKeys, propertyList, fqlParser);

						needToCloseIter = false;
					}
				} else if (target.getObjectName().
					equalsIgnoreCase(mClassNameDependent) &&
					SMIConst.isNullOrEquals(role, mPropertyNameDependent) &&
					SMIConst.isNullOrEquals(resultRole, mPropertyNameAntecedent)) {

					// Setting side: existence is checked first, so a stale setting path gives an
					// empty result.
					if (getProviderDependent().instanceExists(target)) {

						Map<String, Object> searchKeys = new HashMap<>();

						String setnInstanceID = (String) target.getKeyValue("InstanceID");
						// The volume name is recovered from the setting InstanceID and used as the
						// DeviceID key for the volume provider.
						String volumeNameId = DefaultStorageSetting.parseObjectNameFromSettingID(setnInstanceID);

						searchKeys.put(target.getClass( ).getSimpleName(), target);
						searchKeys.put("DeviceID", volumeNameId);

						getProviderAntecedent().getAssociationData(iter, searchKeys, propertyList, fqlParser);

						needToCloseIter = false;
					}
				}

			} catch (Throwable th) {
				// Errors reach the client through the iterator, not as a thrown exception. A
				// non-WBEM Throwable is wrapped in CIM_ERR_FAILED.
				log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format( "Enumerate exception, class:%s", getClassName()), th);
				WBEMException we;
				if (th instanceof WBEMException)
					we = (WBEMException) th;
				else
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null, th);
				iter.setException(we);
			} finally {
				if (needToCloseIter && !iter.isDone( )) {
					//don't close if we are passing the iterator to another thread and we are done here
					iter.done( );
				}
			}
		}

		/**
		 * Walks every volume, snapshots included, and emits volume-to-setting associations for
		 * each. The finally block always marks iter done, because no other provider receives it on
		 * this path.
		 */
		private void doEnumerate( ) {
			try {
				HashMap<String, RedundantPool> redundantPoolCache = new HashMap<>();

				RedundantPool redundantPool = null;

				CloseableAddableIterator<StorageVolumeData> iterVolume = new CloseableAddableIterator<>();
				boolean includeSnapshots = true;
				getProviderAntecedent().getInstrumentationData(iterVolume, null, includeSnapshots);

				// The pool list is read once, so each volume's pool is found in memory, and the
				// cache lets volumes in the same pool share one RedundantPool.
				List<Pool> pools = StoragePoolLibrary.getSmiPoolList(poolService);

				while (iterVolume.hasNext()) {

					StorageVolumeData volumeData = iterVolume.next();


					// Builds the volume instance whose object path becomes the antecedent
					// reference of each association.
					CIMInstance instAntecedent = getProviderAntecedent().generateInstance(target, volumeData);

					Pool pool  = StoragePoolLibrary.findPool(pools, volumeData.getPoolID());
					redundantPool = RedundantPool.getCachedRedundantPool(pool, poolService, redundantPoolCache);
					getDependents(instAntecedent, volumeData, redundantPool);
				}
			} catch (Throwable th) {
				log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format( "Enumerate exception, class:%s", getClassName()), th);
				WBEMException we;
				if (th instanceof WBEMException)
					we = (WBEMException) th;
				else
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null, th);
				iter.setException(we);
			} finally {
				iter.done( );
			}
		}

		/**
		 * Unlike doAssociators, this builds the association instances itself, so it owns iter and
		 * always marks it done.
		 */
		private void doReferences( ) {
			try {
				HashMap<String, RedundantPool> redundantPoolCache = new HashMap<>();

				if (target.getObjectName().equalsIgnoreCase(mClassNameAntecedent) &&
					SMIConst.isNullOrEquals(role, mPropertyNameAntecedent)) {

					// A null instance leaves the result empty.
					CIMInstance instAntecedent = getProviderAntecedent().getInstance(target, null);

					if (null != instAntecedent) {

						RedundantPool redundantPool = null;

						StorageVolumeData volumeData = StorageVolumeLibrary.getVolumeDataFromInstance(instAntecedent, null);

						redundantPool = RedundantPool.getCachedRedundantPool(
							StoragePoolLibrary.findPool(poolService, volumeData.getPoolID()),
							poolService, redundantPoolCache);
						getDependents(instAntecedent, volumeData, redundantPool);
					}
				} else if (target.getObjectName().equalsIgnoreCase(mClassNameDependent) &&
					SMIConst.isNullOrEquals(role, mPropertyNameDependent)) {

					// A missing setting leaves the result empty.
					CIMInstance instDependent = getProviderDependent().getInstance(target, null);
					if (null != instDependent) {

						CloseableAddableIterator<CIMInstance> iterAntecedent = new CloseableAddableIterator<>();

						String setnInstanceID = (String) target.getKeyValue("InstanceID");
						String volumeNameId = DefaultStorageSetting.parseObjectNameFromSettingID(setnInstanceID);

						Map<String, Object> searchKeys = new HashMap<>();
						searchKeys.put(target.getClass( ).getSimpleName(), target);
						searchKeys.put("DeviceID", volumeNameId);

						// Filled into a local iterator with no filter, because the query applies
						// to the association instance built below, not to the volume.
						getProviderAntecedent().getAssociationData(iterAntecedent, searchKeys, propertyList, null);

						while (iterAntecedent.hasNext( )) {
							CIMInstance instAntecedent = iterAntecedent.next( );

							CIMInstance instAssoc = generateInstance(target, instAntecedent.getObjectPath( ),
																	 instDependent.getObjectPath( ));

							// A null parser means no filter query was given, so every association
							// is kept.
							if (null == fqlParser || fqlParser.evaluate(instAssoc)) {
								iter.add(instAssoc.filterProperties(propertyList));
							}
						}
					}
				}
			} catch (Throwable th) {
				log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format( "Enumerate exception, class:%s", getClassName()), th);
				WBEMException we;
				if (th instanceof WBEMException)
					we = (WBEMException) th;
				else
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null, th);
				iter.setException(we);
			} finally {
				iter.done( );
			}
		}

		/**
		 * Shared by doEnumerate and volume-side doReferences. It asks the setting provider for the
		 * volume's settings with no filter, then wraps each as an association from the volume path
		 * to the setting path. Each association is kept if fqlParser accepts it, cut to
		 * propertyList and added.
		 */
		private void getDependents(CIMInstance instAntecedent, StorageVolumeData volumeData,
								   RedundantPool redundantPool) throws WBEMException {


			CloseableAddableIterator<CIMInstance> iterDependent = new CloseableAddableIterator<>();

			Map<String, Object> searchKeys = new HashMap<>();
			searchKeys.put("volumeData", volumeData);
			searchKeys.put("redundantPool", redundantPool);
			searchKeys.put(target.getClass( ).getSimpleName(), target);

			getProviderDependent().getAssociationData(iterDependent, searchKeys, propertyList, null);

			// Stops early once iter reports done, and leaves iter open so the caller decides when
			// to finish it.
			while (!iter.isDone( ) && iterDependent.hasNext( )) {
				CIMInstance instDependent = iterDependent.next( );

				CIMInstance instAssoc = generateInstance(target, instAntecedent.getObjectPath( ),
														 instDependent.getObjectPath( ));

				if (null == fqlParser || fqlParser.evaluate(instAssoc)) {
					iter.add(instAssoc.filterProperties(propertyList));
				}
			}
		}

		/**
		 * callType is always one of the three values set by the constructors, so exactly one
		 * branch runs.
		 */
		@Override
		public void run( ) {

			if (callType.equalsIgnoreCase("Associators"))
				doAssociators( );
			else if (callType.equalsIgnoreCase("References"))
				doReferences( );
			else if (callType.equalsIgnoreCase("EnumerateInstances"))
				doEnumerate( );
		}
	}

	/**
	 * The cast holds because the super constructor registered StorageVolumeProvider as the
	 * antecedent provider.
	 */
	@Override
	protected StorageVolumeProvider getProviderAntecedent() {
		return (StorageVolumeProvider) super.getProviderAntecedent( );
	}

	/**
	 * The cast holds because StorageVolumeSettingProvider was registered as the dependent
	 * provider.
	 */
	@Override
	protected StorageVolumeSettingProvider getProviderDependent() {
		return (StorageVolumeSettingProvider) super.getProviderDependent( );
	}

	/**
	 * Finds the first SettingData reference and reads its InstanceID key. From it, the method adds
	 * IsDefault and IsCurrent as UINT16 enum ordinals. IsDefault is the IsDefault ordinal only for
	 * a default setting and the Unknown ordinal otherwise, while IsCurrent is always the IsCurrent
	 * ordinal. Without a SettingData property it throws WBEMException.
	 */
	@Override
	public void getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> properties) throws WBEMException {

		String setnInstanceID = null;

		// The null check ends the scan at the first SettingData property found.
		for (int propIdx = 0; (propIdx < properties.size( )) && (null == setnInstanceID); ++propIdx) {
			CIMProperty<?> prop = properties.get(propIdx);
			if (prop.getName( ).equalsIgnoreCase("SettingData")) {
				CIMObjectPath op = (CIMObjectPath) prop.getValue( );
				setnInstanceID = (String) op.getKeyValue("InstanceID");
			}
		}
		if (null != setnInstanceID) {

			SMIConst.DefaultSetting defaultSetting = SMIConst.DefaultSetting.Unknown;
			if (DefaultStorageSetting.isDefaultSetting(setnInstanceID))
				defaultSetting = SMIConst.DefaultSetting.IsDefault;
			SMIConst.CurrentSetting currentSetting = SMIConst.CurrentSetting.IsCurrent;

			properties.add(
				new CIMProperty<UnsignedInteger16>("IsDefault", CIMDataType.UINT16_T,
												   new UnsignedInteger16(defaultSetting.ordinal( ))));
			properties.add(
				new CIMProperty<UnsignedInteger16>("IsCurrent", CIMDataType.UINT16_T,
												   new UnsignedInteger16(currentSetting.ordinal( ))));
		} else {
			throw new WBEMException("Unable find SettingData in the passed in properties");
		}
	}

	/**
	 * Only requests naming this association class start a task; a null or other assocName gets an
	 * already finished, empty iterator.
	 */
	@Override
	public CloseableIterator<CIMInstance> associators(CIMObjectPath assocName, CIMObjectPath target,
													  String resultClass, String role, String resultRole, String[] propertyList,
													  String filterQueryLanguage, String filterQuery, boolean continueOnError)
		throws WBEMException {

		if (continueOnError)
			throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "Associators",
																					 getClassName( ));

		CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<>();

		if ((null != assocName) && (mClassName.equalsIgnoreCase(assocName.getObjectName( )))) {
			// The parser is built on the calling thread and shared with the task, which applies it
			// through evaluate.
			FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "Associators");

			Runnable r = new AssociationCall(iter, target, role, resultRole, propertyList, fqlParser);
			threadedExecTask(r);
		} else {
			// nothing more doing
			iter.done( );
		}

		return iter;
	}

	/**
	 * Has no association-name check, so it always queues a full enumeration task.
	 */
	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath target, String[] propertyList,
															 String filterQueryLanguage, String filterQuery, boolean continueOnError)
		throws WBEMException {
		if (continueOnError)
			throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "EnumerateInstances",
																					 mClassName);

		CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<>();

		FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "EnumerateInstances");
		Runnable r = new AssociationCall(iter, target, propertyList, fqlParser);
		threadedExecTask(r);

		return iter;
	}

	/**
	 * Checks assocName the same way as associators; a non-matching request returns an empty,
	 * finished iterator.
	 */
	@Override
	public CloseableIterator<CIMInstance> references(CIMObjectPath assocName, CIMObjectPath target, String role,
													 String[] propertyList, String filterQueryLanguage, String filterQuery,
													 boolean continueOnError) throws WBEMException {
		if (continueOnError)
			throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "References",
																					 mClassName);

		CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<>();

		if ((null != assocName) && (mClassName.equalsIgnoreCase(assocName.getObjectName( )))) {
			FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "References");

			Runnable r = new AssociationCall(iter, target, role, propertyList, fqlParser);
			threadedExecTask(r);
		} else {
			// nothing more doing
			iter.done( );
		}

		return iter;
	}

	@Override
	protected String getClassName( ) {
		// The association class name, used in log messages and in the exceptions built in
		// initialize.
		return "SELSARIO_StorageVolumeToSetting";
	}
}
