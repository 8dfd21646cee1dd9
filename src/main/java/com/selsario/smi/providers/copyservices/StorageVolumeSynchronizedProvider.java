/*
 * Serves the SELSARIO_StorageVolumeSynchronized association, which links a plain storage volume
 * (SystemElement) to its snapshot or clone volumes (SyncedElement); both ends are
 * SELSARIO_StorageVolume instances served by StorageVolumeProvider. Each of associators,
 * references and enumerateInstances creates an empty CloseableAddableIterator, starts a daemon
 * thread running an AssociationCall, and returns the iterator at once. The worker thread then
 * fills that iterator, and it either marks it done or sets an exception on it. The caller's Spring
 * Security authentication is captured on the request thread and installed on the worker thread
 * while it runs. The services looked up in initialize are used to resolve clone parents and
 * snapshot records, so initialize must run before any call.
 */
package com.selsario.smi.providers.copyservices;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.service.SnapshotService;
import com.selsario.smi.library.StorageVolumeLibrary;
import com.selsario.smi.providers.blockservices.StorageVolumeData;
import com.selsario.smi.providers.blockservices.StorageVolumeProvider;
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
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class StorageVolumeSynchronizedProvider extends BaseAssociationProvider {

	/**
	 * Both services are looked up in initialize and stay null until then; parent resolution for
	 * clones and getAdditionalAssociationProperties dereference them.
	 */
	SubProjectService subProjectService = null;
	SnapshotService snapshotService = null;

	/**
	 * Antecedent and dependent are the same CIM class and the same provider type, so only the role
	 * names SystemElement and SyncedElement and the instance kind can tell the two ends apart.
	 */
	public StorageVolumeSynchronizedProvider() {
		// antecedent:dependent
		super("SELSARIO_StorageVolume", "SELSARIO_StorageVolume", "SystemElement",
				"SyncedElement", StorageVolumeProvider.class,
				StorageVolumeProvider.class);
	}

	@Override
	public void initialize(ProviderHandle ph) throws WBEMException {

		// The base initialization runs before the bean lookups, so a lookup failure leaves the
		// base provider initialized but the services unset.
		super.initialize(ph);

		// Any Throwable here is caught, including a missing bean or a failed cast. It is logged
		// and rethrown as a WBEMException built against this association's class path.
		try {
			subProjectService = (SubProjectService) SpringApplicationContext
					.getBean("subProjectService");
			snapshotService = (SnapshotService) SpringApplicationContext
					.getBean("snapshotService");

		} catch (Throwable t) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error,
					String.format("Unable to initialize instrumentation, class:%s",
							getClassName()), t);
			throw GenericOperationErrors.getOtherFailureException(
					new CIMObjectPath(getClassName()), t, "EnumerateInstances",
					"initialize");
		}

	}

	@Override
	public String[] getSupportedIndicationQueries() {
		// Modification indications are only requested when SyncState changes, so other property
		// changes on a synchronization raise no event.
		return new String[] {
				"SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StorageSynchronized",
				"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StorageSynchronized",
				"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StorageSynchronized AND SourceInstance.SyncState <> PreviousInstance.SyncState", };
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_StorageVolumeSynchronized";
	}

	@Override
	protected StorageVolumeProvider getProviderAntecedent() {
		return (StorageVolumeProvider) super.getProviderAntecedent();
	}

	@Override
	protected StorageVolumeProvider getProviderDependent() {
		return (StorageVolumeProvider) super.getProviderDependent();
	}

	/**
	 * This returns the same provider as getProviderDependent. It is used to fetch the target
	 * instance before it is known which end the target is on.
	 */
	protected StorageVolumeProvider getVolumeProvider() {
		return (StorageVolumeProvider) super.getProviderDependent();
	}

	/**
	 * One instance serves one request: it holds the request arguments and the iterator to fill,
	 * and run dispatches on callType.
	 */
	private class AssociationCall implements Runnable {

		private final CloseableAddableIterator<CIMInstance> iter;
		private final CIMObjectPath target;
		private final String role;
		private final String resultRole;
		private final String[] propertyList;
		private final FQLParser fqlParser;
		private final String callType;
		/**
		 * This is captured in the constructor, which runs on the request thread, so the worker
		 * thread can act as the same principal.
		 */
		protected Authentication mAuthentication;

		/**
		 * The public overloads fix callType, and they pass null for the roles that their operation
		 * does not carry; null roles later match either end through SMIConst.isNullOrEquals.
		 */
		private AssociationCall(final CloseableAddableIterator<CIMInstance> iter,
				final CIMObjectPath target, final String role,
				final String resultRole, final String[] propertyList,
				final com.ws.wbem.query.fql.FQLParser fqlParser,
				final String callType) {
			this.iter = iter;
			this.target = target;
			this.role = role;
			this.resultRole = resultRole;
			this.propertyList = propertyList;
			this.fqlParser = fqlParser;
			this.callType = callType;
			mAuthentication = SecurityContextHolder.getContext()
					.getAuthentication();
		}

		public AssociationCall(CloseableAddableIterator<CIMInstance> iter,
				CIMObjectPath target, String role, String resultRole,
				String[] propertyList, FQLParser fqlParser) {
			this(iter, target, role, resultRole, propertyList, fqlParser,
					"Associators");
		}

		public AssociationCall(CloseableAddableIterator<CIMInstance> iter,
				CIMObjectPath target, String role, String[] propertyList,
				FQLParser fqlParser) {
			this(iter, target, role, null, propertyList, fqlParser,
					"References");
		}

		public AssociationCall(CloseableAddableIterator<CIMInstance> iter,
				CIMObjectPath target, String[] propertyList, FQLParser fqlParser) {
			this(iter, target, null, null, propertyList, fqlParser,
					"EnumerateInstances");
		}

		protected void grantAuthentication() {
			SecurityContextHolder.getContext().setAuthentication(mAuthentication);
		}

		/**
		 * The authentication is cleared in each finally block, so the worker thread does not keep
		 * the caller's credentials after its work ends.
		 */
		protected void removeAuthentication() {
			SecurityContextHolder.getContext().setAuthentication(null);
		}

		private void doAssociators() {
			// The flag is cleared only after a getAssociationData call, which per the notes below
			// takes over closing iter. If neither branch matches, finally calls done and the
			// client gets an empty result. Example: a plain volume asked for with role
			// SyncedElement matches neither branch.
			boolean needToCloseIter = true;
			try {
				grantAuthentication();
				// The instance kind (volume, snapshot or clone) decides which branch applies,
				// together with the class name and the requested roles.
				final CIMInstance instance = getVolumeProvider()
						.getInstanceSafe(target, null);
				// Both ends are SELSARIO_StorageVolume, so the class name alone cannot give the
				// direction. The instance kind and the requested role decide it: a plain volume is
				// the SystemElement side, and a snapshot or clone is the SyncedElement side.
				if (target.getObjectName()
						.equalsIgnoreCase(mClassNameAntecedent)
						&& StorageVolumeLibrary.isInstanceVolume(instance)
						&& SMIConst.isNullOrEquals(role, mPropertyNameAntecedent)
						&& SMIConst.isNullOrEquals(resultRole,
								mPropertyNameDependent)) {
					final String deviceID = (String) target
							.getKeyValue("DeviceID");
					// The path copies the target's scheme, host, port, namespace and keys, but it
					// uses this association's class name.
					CIMObjectPath objPathSnapshot = new CIMObjectPath(
							target.getScheme(), target.getHost(),
							target.getPort(), target.getNamespace(),
							getClassName(), target.getKeys());
					// This is the runtime Java class name of the path object, not a CIM class
					// name; it is used as a map key for the provider.
					String objPathClass = target.getClass().getSimpleName();
					Map<String, Object> searchKeys = new HashMap<String, Object>();
					searchKeys.put("DeviceID", deviceID);
					searchKeys.put(objPathClass, objPathSnapshot);
					searchKeys.put("SELSARIO_StorageVolume",
							instance);
					// The dependent provider receives the volume's DeviceID, the rebuilt path and
					// the volume instance. It writes the matching snapshot or clone volumes
					// straight into the client's iterator, filtered by fqlParser.
					getProviderDependent().getAssociationData(iter, searchKeys,
							propertyList, fqlParser);
					needToCloseIter = false; // If data returned, closing
												// iterator will be done at
												// higher level
				} else if ((target.getObjectName()
						.equalsIgnoreCase(mClassNameDependent))
						&& (StorageVolumeLibrary.isInstanceSnapshot(instance) || StorageVolumeLibrary
								.isInstanceClone(instance))
						&& SMIConst.isNullOrEquals(role, mPropertyNameDependent)
						&& SMIConst.isNullOrEquals(resultRole,
								mPropertyNameAntecedent)) {
					String targetObjPathClass = target.getClass()
							.getSimpleName();
					String deviceID = (String) target
							.getKeyValue("DeviceID");
					String parentPath = "";
					// A clone's parent depends on the library's mode. It is either the volume the
					// clone came from, or the snapshot it was cloned from, looked up through the
					// snapshot and subproject services.
					if (StorageVolumeLibrary.isInstanceClone(instance)) {
						if (StorageVolumeLibrary.isCloneChildOfVolumeMode()) {
							parentPath = StorageVolumeLibrary
									.findCloneParentVolume(deviceID,
											subProjectService, getLogger());
						} else {
							parentPath = StorageVolumeLibrary
									.findVolumeParentSnapshot(deviceID,
											snapshotService, subProjectService, getLogger());
						}
					} else {
						// instance is snapshot
						DatasetPath path = new DatasetPath(deviceID);
						// For a snapshot, the parent volume's DeviceID is the dataset part of the
						// snapshot's DeviceID, as parsed by DatasetPath.
						parentPath = path.getDatasetPath();
					}
					// The dependent's Name property is passed with the parent DeviceID so that the
					// antecedent provider can match the parent volume.
					String luNameID = (String) instance
							.getPropertyValue("Name");
					Map<String, Object> searchKeys = new HashMap<String, Object>();
					searchKeys.put("DeviceID", parentPath);
					searchKeys.put("Name", luNameID);
					searchKeys.put(targetObjPathClass, target);
					getProviderAntecedent().getAssociationData(iter, searchKeys,
							propertyList, fqlParser);
					needToCloseIter = false; // If data returned, closing
												// iterator will be done at
												// higher level
				}
			} catch (Throwable t) {
				// Any failure, including a runtime exception, is logged and passed to the client
				// through iter.setException. A non-WBEM failure is wrapped as CIM_ERR_FAILED with
				// the original as its cause.
				log(GenericBaseProvider.SMI_LOG_LEVEL.error,
						String.format("Enumerate exception, class:%s",
								getClassName()), t);
				WBEMException we;
				if (t instanceof WBEMException) {
					we = (WBEMException) t;
				} else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED,
							"Exception while enumerating instances,", null, t);
				}
				iter.setException(we);
			} finally {
				if (needToCloseIter) {
					iter.done();
				}
				removeAuthentication();
			}
		}

		/**
		 * This lists every volume through the antecedent provider into a local iterator. It turns
		 * each one into a CIM instance and appends that volume's associations to iter through
		 * getDependents.
		 */
		private void doEnumerate() {
			try {
				grantAuthentication();

				CloseableAddableIterator<StorageVolumeData> volumeIter = new CloseableAddableIterator<StorageVolumeData>();
				// Snapshot volumes are listed as antecedents as well, so getDependents also runs
				// for them.
				boolean includeSnapshots = true; // include snapshot volumes in the antecedent list
				getProviderAntecedent().getInstrumentationData(volumeIter, null, includeSnapshots);
				
				while (volumeIter.hasNext()) {
					StorageVolumeData volumeData = volumeIter.next();
					CIMInstance instAntecedent = getProviderAntecedent()
							.generateInstance(target, volumeData);
					getDependents(instAntecedent);
				}
			} catch (Throwable t) {
				log(GenericBaseProvider.SMI_LOG_LEVEL.error,
						String.format("Enumerate exception, class:%s",
								getClassName()), t);
				WBEMException we;
				if (t instanceof WBEMException) {
					we = (WBEMException) t;
				} else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED,
							"Exception while enumerating instances,", null, t);
				}
				iter.setException(we);
			} finally {
				// iter is always finished here, because in this path only this class adds to it.
				iter.done();
				removeAuthentication();
			}

		}

		/**
		 * The ends are chosen the same way as in doAssociators. Here, though, the results are
		 * association instances, built by this class, rather than the far-end volumes, so iter is
		 * always finished in finally.
		 */
		private void doReferences() {
			try {
				grantAuthentication();
				final CIMInstance instance = getVolumeProvider()
						.getInstanceSafe(target, null);
				if (target.getObjectName()
						.equalsIgnoreCase(mClassNameAntecedent)
						&& StorageVolumeLibrary.isInstanceVolume(instance)
						&& SMIConst.isNullOrEquals(role, mPropertyNameAntecedent)
						&& SMIConst.isNullOrEquals(resultRole,
								mPropertyNameDependent)) {
					getDependents(instance);
				} else if ((target.getObjectName()
						.equalsIgnoreCase(mClassNameDependent))
						&& (StorageVolumeLibrary.isInstanceSnapshot(instance) || StorageVolumeLibrary
								.isInstanceClone(instance))
						&& SMIConst.isNullOrEquals(role, mPropertyNameDependent)
						&& SMIConst.isNullOrEquals(resultRole,
								mPropertyNameAntecedent)) {
					String targetObjPathClass = target.getClass()
							.getSimpleName();
					String deviceID = (String) target
							.getKeyValue("DeviceID");
					String parentPath = "";
					if (StorageVolumeLibrary.isInstanceClone(instance)) {
						if (StorageVolumeLibrary.isCloneChildOfVolumeMode()) {
							parentPath = StorageVolumeLibrary
									.findCloneParentVolume(deviceID,
											subProjectService, getLogger());
						} else {
							parentPath = StorageVolumeLibrary
									.findVolumeParentSnapshot(deviceID,
											snapshotService, subProjectService, getLogger());
						}
					} else {
						// instance is snapshot
						DatasetPath path = new DatasetPath(deviceID);
						parentPath = path.getDatasetPath();
					}
					String luNameID = (String) instance
							.getPropertyValue("Name");

					Map<String, Object> searchKeys = new HashMap<String, Object>();
					searchKeys.put("DeviceID", parentPath);
					searchKeys.put("Name", luNameID);
					searchKeys.put(targetObjPathClass, target);

					CloseableAddableIterator<CIMInstance> iterAntecedent = new CloseableAddableIterator<CIMInstance>();
					// The filter is not passed down, because fqlParser is written for association
					// instances, not for the antecedent volumes. It is applied below to each built
					// association.
					getProviderAntecedent().getAssociationData(iterAntecedent,
							searchKeys, propertyList, null);

					while (iterAntecedent.hasNext()) {
						CIMInstance instAntecedent = iterAntecedent.next();
						// Each association instance pairs one found antecedent path with the
						// target's own path as the dependent.
						CIMInstance instAssoc = generateInstance(target,
								instAntecedent.getObjectPath(),
								instance.getObjectPath());
						if ((null == fqlParser || fqlParser.evaluate(instAssoc))) {
							// Each added instance is trimmed to propertyList after it passes the
							// filter.
							iter.add(instAssoc.filterProperties(propertyList));
						}
					}
				}
			} catch (Throwable t) {
				log(GenericBaseProvider.SMI_LOG_LEVEL.error,
						String.format("Enumerate exception, class:%s",
								getClassName()), t);
				WBEMException we;
				if (t instanceof WBEMException) {
					we = (WBEMException) t;
				} else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED,
							"Exception while enumerating instances,", null, t);
				}
				iter.setException(we);
			} finally {
				iter.done();
				removeAuthentication();
			}

		}

		/**
		 * This builds the association instances for one antecedent. The dependent volumes are
		 * collected into a local iterator with no filter, each pair is turned into an association
		 * instance, and only those that pass fqlParser are added to iter.
		 */
		private void getDependents(CIMInstance instAntecedent)
				throws WBEMException {
			CloseableAddableIterator<CIMInstance> iterDependent = new CloseableAddableIterator<CIMInstance>();
			String deviceID = (String) instAntecedent.getObjectPath()
					.getKeyValue("DeviceID");
			// debug trace for snapshot antecedents
			DatasetPath idPath = new DatasetPath(deviceID);
			// The debug trace is written only for antecedents whose DeviceID parses as a snapshot,
			// which happens when doEnumerate includes snapshot volumes.
			if (idPath.isSnapshot()) {
				log(GenericBaseProvider.SMI_LOG_LEVEL.debug,
						String.format("TDBG-SNAP getDep[%s] snapid:%s", role,
								deviceID), null);
			}

			CIMObjectPath objPathSnapshot = new CIMObjectPath(
					target.getScheme(), target.getHost(), target.getPort(),
					target.getNamespace(), getClassName(), target.getKeys());
			String objPathClass = target.getClass().getSimpleName();
			Map<String, Object> searchKeys = new HashMap<String, Object>();
			searchKeys.put("DeviceID", deviceID);
			searchKeys.put(objPathClass, objPathSnapshot);
			searchKeys.put("SELSARIO_StorageVolume",
					instAntecedent);

			getProviderDependent().getAssociationData(iterDependent,
					searchKeys, propertyList, null);
			// The loop stops adding as soon as iter reports that it is done, even if dependents
			// remain.
			while (!iter.isDone() && iterDependent.hasNext()) {
				CIMInstance instDependent = iterDependent.next();
				CIMInstance instAssoc = generateInstance(target,
						instAntecedent.getObjectPath(),
						instDependent.getObjectPath());
				if (null == fqlParser || fqlParser.evaluate(instAssoc)) {
					iter.add(instAssoc.filterProperties(propertyList));
				}

			}
		}

		@Override
		public void run() {

			// callType is set only by the three constructors, so only these three values reach
			// this point.
			if (callType.equalsIgnoreCase("Associators")) {
				doAssociators();
			} else if (callType.equalsIgnoreCase("References")) {
				doReferences();
			} else if (callType.equalsIgnoreCase("EnumerateInstances")) {
				doEnumerate();
			}
		}
	}

	/**
	 * This adds the sync properties that depend on the dependent end. The DeviceID comes from the
	 * first SyncedElement property. It is then resolved either as a snapshot, through its dataset
	 * path and snapshot name, or as a clone, through the subproject at its dataset path.
	 */
	@Override
	public void getAdditionalAssociationProperties(
			ArrayList<CIMProperty<?>> properties) throws WBEMException {
		String deviceID = null;
		// The loop stops at the first SyncedElement found. Its value is cast to CIMObjectPath, so
		// it must be a path reference.
		for (int propIdx = 0; propIdx < properties.size() && null==deviceID; propIdx++) {
    		CIMProperty<?> prop = properties.get(propIdx);
			if (prop.getName().equalsIgnoreCase("SyncedElement")) {
				CIMObjectPath opSnapshot = (CIMObjectPath) prop.getValue();
				deviceID = (String) opSnapshot
						.getKeyValue("DeviceID");
			}
        }
		
        if (null!=deviceID) {
        	DatasetPath datasetPath = new DatasetPath(deviceID);
        	if( datasetPath.isSnapshot()) {
            	List<Snapshot> snapshots = StorageVolumeLibrary.findSnapshotByPath(
        				datasetPath.getDatasetPath(), datasetPath.getSnapshotName(),
        				snapshotService,
        				getLogger());
    
        		// Exactly one match is required. Zero matches, several matches, or a null list all
        		// fall through to a debug log, and no properties are added.
        		if (null != snapshots && snapshots.size() == 1) {
        			setSnapshotCloneProperties(properties, snapshots.get(0), null);
        		} else {
        			log(GenericBaseProvider.SMI_LOG_LEVEL.debug,
        					"Unable to find StorageVolume and snapshot with deviceID "
        							+ deviceID, null);
        		}
        		
        	}
        	else {
        		// Any DeviceID that does not parse as a snapshot is treated as a clone, looked up
        		// as a subproject.
        		SubProject cloneSubProject = subProjectService.getSubProject(datasetPath.getDatasetPath());
        		if (null != cloneSubProject) {
        			setSnapshotCloneProperties(properties, null, cloneSubProject);
        		} else {
        			log(GenericBaseProvider.SMI_LOG_LEVEL.debug,
        					"Unable to find StorageVolume and clone with deviceID "
        							+ deviceID, null);
        		}
        		
        	}
        }
        else {
        	log(GenericBaseProvider.SMI_LOG_LEVEL.debug,
        			"Found no dependent for getAdditionalAssociationProperties", null);
        }
	}

	/**
	 * Exactly one of snapshot and cloneSubProject should be non-null. A snapshot gives CopyType
	 * UnSyncAssoc and SyncType Snapshot, and a clone gives UnSyncUnAssoc and Clone. Both give
	 * SyncState Synchronized and Mode Synchronous.
	 */
	private void setSnapshotCloneProperties(
			ArrayList<CIMProperty<?>> properties, Snapshot snapshot,
			SubProject cloneSubProject) {
		CIMDateTimeAbsolute time = new CIMDateTimeAbsolute();
		UnsignedInteger16 copyType = null;
		UnsignedInteger16 syncState = null;
		UnsignedInteger16 mode = null;
		UnsignedInteger16 syncResultType = null;

		if (null!=snapshot && null==cloneSubProject) {
			time = new CIMDateTimeAbsolute();
			copyType = new UnsignedInteger16(
					SMIConst.StorageConfigurationCopyType.UnSyncAssoc.getValue());
			syncState = new UnsignedInteger16(
					SMIConst.StorageReplicationHostAccessibleState.Synchronized
							.getValue());
			mode = new UnsignedInteger16(
					SMIConst.ReplicationMode.Synchronous.getValue());
			syncResultType = new UnsignedInteger16(
					SMIConst.ReplicationResultSyncType.Snapshot.getValue());
		}
		if (null==snapshot && null!=cloneSubProject) {
			time = new CIMDateTimeAbsolute();
			copyType = new UnsignedInteger16(
					SMIConst.StorageConfigurationCopyType.UnSyncUnAssoc
							.getValue());
			syncState = new UnsignedInteger16(
					SMIConst.StorageReplicationHostAccessibleState.Synchronized
							.getValue());
			mode = new UnsignedInteger16(
					SMIConst.ReplicationMode.Synchronous.getValue());
			syncResultType = new UnsignedInteger16(
					SMIConst.ReplicationResultSyncType.Clone.getValue());
		}

		// All six properties are added on every call. If both arguments were null or both
		// non-null, the four uint16 values would stay null, and WhenSynced would stay at the
		// initial value.
		properties.add(new CIMProperty<CIMDateTimeAbsolute>(
				"WhenSynced", CIMDataType.DATETIME_T,
				time));
		properties.add(new CIMProperty<Boolean>("SyncMaintained",
				CIMDataType.BOOLEAN_T, Boolean.valueOf(true)));
		properties.add(new CIMProperty<UnsignedInteger16>("CopyType",
				CIMDataType.UINT16_T, copyType));
		properties.add(new CIMProperty<UnsignedInteger16>("SyncState",
				CIMDataType.UINT16_T, syncState));
		properties.add(new CIMProperty<UnsignedInteger16>("SyncType",
				CIMDataType.UINT16_T, syncResultType));
		properties.add(new CIMProperty<UnsignedInteger16>("Mode",
				CIMDataType.UINT16_T, mode));
	}

	@Override
	public CloseableIterator<CIMInstance> associators(CIMObjectPath assocName,
			CIMObjectPath target, String resultClass, String role,
			String resultRole, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError) throws WBEMException {

		// Continue-on-error is rejected before any work starts, so the caller gets an exception
		// rather than an iterator.
		if (continueOnError) {
			throw GenericOperationErrors
					.getContinuationOnErrorNotSupportedException(target,
							"Associators", getClassName());
		}

		final CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
		// Only requests naming this association class start a worker. A null or different
		// assocName returns an already finished, empty iterator.
		if (null != assocName
				&& mClassName.equalsIgnoreCase(assocName.getObjectName())) {
			final FQLParser fqlParser = FQLParser.getFQLParser(
					filterQueryLanguage, filterQuery, target, "Associators");

			// The daemon thread does not keep the JVM alive. The iterator is returned before any
			// results exist, so the client reads while the thread adds.
			Thread t = new Thread(new AssociationCall(iter, target, role,
					resultRole, propertyList, fqlParser));
			t.setDaemon(true);
			t.setName("Associatiors call for SELSARIO_StorageVolumeSynchronized");
			t.start();
		} else {
			iter.done();
		}
		return iter;
	}

	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(
			CIMObjectPath target, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError) throws WBEMException {

		if (continueOnError) {
			throw GenericOperationErrors
					.getContinuationOnErrorNotSupportedException(target,
							"EnumerateInstances", mClassName);
		}
		final CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();

		// The filter is built on the request thread, so a bad query fails here rather than inside
		// the worker.
		final FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage,
				filterQuery, target, "EnumerateInstances");

		// Unlike associators and references, this does not check the association name, so every
		// call starts a worker that lists all volumes.
		Thread t = new Thread(new AssociationCall(iter, target, propertyList,
				fqlParser));
		t.setDaemon(true);
		t.setName("Enumerate call for SELSARIO_StorageVolumeSynchronized");
		t.start();
		return iter;
	}

	@Override
	public CloseableIterator<CIMInstance> references(CIMObjectPath assocName,
			CIMObjectPath target, String role, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError) throws WBEMException {

		if (continueOnError) {
			throw GenericOperationErrors
					.getContinuationOnErrorNotSupportedException(target,
							"References", mClassName);
		}
		final CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
		if (null != assocName
				&& mClassName.equalsIgnoreCase(assocName.getObjectName())) {
			final FQLParser fqlParser = FQLParser.getFQLParser(
					filterQueryLanguage, filterQuery, target, "References");

			// References carries no resultRole, so it is null in AssociationCall. For example, a
			// snapshot target with a null role passes both role checks of the SyncedElement
			// branch.
			Thread t = new Thread(new AssociationCall(iter, target, role,
					propertyList, fqlParser));
			t.setDaemon(true);
			t.setName("References call for SELSARIO_StorageVolumeSynchronized");
			t.start();
		} else {
			iter.done();
		}
		return iter;
	}

}
