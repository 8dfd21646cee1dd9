/*
 * Serves the CIM association between SCSI protocol controllers and the storage volumes that views
 * map to them; the code treats each controller's DeviceID as a host group name. Enumeration,
 * association and reference requests get host groups or views from the injected services. The
 * controller and volume providers build the two end instances, and this class pairs them.
 * getDependents holds the shared rule: a volume belongs to a controller when one of its views has
 * the same intended protocol and names that host group or "All". initialize must run first,
 * because the query paths use the services it looks up.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventData;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.smi.library.ViewLibrary;
import com.selsario.smi.providers.blockservices.StorageVolumeData;
import com.selsario.smi.providers.blockservices.StorageVolumeProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.fql.FQLParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.springframework.util.StringUtils;

public class SCSIPCForUnitProvider extends BaseAssociationProvider
{
	/**
	 * Spring beans looked up in initialize; they stay null until it has run.
	 */
	private SubProjectService subProjectService;
	private PoolService poolService;
	private BaseStmfService baseSTMFService;

	@Override
	public void initialize(final ProviderHandle handle) throws WBEMException {
		super.initialize(handle);
		// A failure in any of the three lookups is logged and rethrown as a WBEM other-failure
		// error that names this association class.
		try {
			subProjectService = (SubProjectService) SpringApplicationContext.getBean("subProjectService");
			poolService = (PoolService) SpringApplicationContext.getBean("poolService");
			baseSTMFService = (BaseStmfService) SpringApplicationContext.getBean("baseSTMFService");
		} catch (final Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to initialize instrumentation, class:%s", getClassName()), th);
			throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_SCSIPCForUnit"), th, "EnumerateInstances", "initialize");
		}
	}

	/**
	 * Passes the two end classes, their role names and the provider classes for each end to the
	 * base association provider.
	 */
	public SCSIPCForUnitProvider() {
		super("SELSARIO_SCSIProtocolController", "SELSARIO_StorageVolume", "Antecedent", "Dependent", SCSIProtocolControllerProvider.class,
				StorageVolumeProvider.class);
	}

	@Override
	protected String getClassName() {
		return "SELSARIO_SCSIPCForUnit";
	}

	@Override
	public void getAdditionalAssociationProperties(final ArrayList<CIMProperty<?>> properties) throws WBEMException {
		// The controller's DeviceID is used as a host group name, and the volume's DeviceID as its
		// dataset path.
		String hostGroupName = null;
		String volDeviceID = null;

		// The loop stops as soon as both references have been found.
		for (int x = 0; x < properties.size() && (null == hostGroupName || null == volDeviceID); x++) {
			final CIMProperty<?> prop = properties.get(x);

			if (prop.getName().equalsIgnoreCase("Antecedent")) {
				final CIMObjectPath spcOP = (CIMObjectPath) prop.getValue();
				hostGroupName = (String) spcOP.getKeyValue("DeviceID");
			}

			if (prop.getName().equalsIgnoreCase("Dependent")) {
				final CIMObjectPath volOP = (CIMObjectPath) prop.getValue();
				volDeviceID = (String) volOP.getKeyValue("DeviceID");
			}
		}

		if (null != hostGroupName && null != volDeviceID) {
			try {
				Volume vol;
				// A DeviceID that matches no subproject returns with the property list unchanged.
				SubProject subProject = subProjectService.getSubProject(volDeviceID);
				if (subProject == null) {
					return;
				}
				vol = (Volume) subProject;

				final List<ITView> views = vol.getViewList();

				// only the first view of the matching host group contributes the LUN properties, else the first view of the "All" group
				ITView lunView = null;
				// An exact host group match wins at once. Otherwise the first "All" view is kept.
				// For example, with views [All (LUN 3), hgA (LUN 5)], hgA gives DeviceNumber "5"
				// and hgB falls back to "3".
				for (final ITView view : views) {
					if (null != view.getHostGroup() && null != view.getHostGroup().getHostGroupName()) {
						if (hostGroupName.equals(view.getHostGroup().getHostGroupName())) {
							lunView = view;
							break;
						}
						if (null == lunView && "All".equals(view.getHostGroup().getHostGroupName())) {
							lunView = view;
						}
					}
				}
				if (null != lunView) {
					// DeviceNumber is the LUN number as a string, and DeviceAccess is always
					// ReadWrite.
					properties.add(new CIMProperty<String>("DeviceNumber", CIMDataType.STRING_T, Short.toString(lunView.getLunNbr())));
					properties.add(new CIMProperty<UnsignedInteger16>("DeviceAccess", CIMDataType.UINT16_T, new UnsignedInteger16(SMIConst.DiskAccess.ReadWrite.getValue())));
				}
			} catch (final Throwable th) {
				// Errors are logged and not rethrown, so the association is still returned,
				// without the LUN properties.
				log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Error in association, class:%s", getClassName()), th);
			}
		}
	}

	@Override
	public String[] getSupportedIndicationQueries() {
		// One query each for creation, deletion and modification of protocol-controller-for-unit
		// instances.
		return new String[] { "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_ProtocolControllerForUnit",
				"SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_ProtocolControllerForUnit",
				"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_ProtocolControllerForUnit" };
	}

	@Override
	public CIMInstance[] constructIndicationInstances(final CIMObjectPath objectPath, final Object eventData) {
		// create a notification with only the dependent and antecedent properties filled in
		if (eventData instanceof VolumeEventData) {
			final ArrayList<CIMInstance> indicationInstances = new ArrayList<CIMInstance>();
			// These paths carry only the namespace "Selsario" and the class name, with no keys. The
			// side providers build their instances from eventData.
			final CIMObjectPath dependentObjectPath = new CIMObjectPath("", "", "", "Selsario", "SELSARIO_StorageVolume", null);
			final CIMObjectPath antecedentObjectPath = new CIMObjectPath("", "", "", "Selsario", "SELSARIO_SCSIProtocolController", null);

			// if we didn't have a view string then we aren't a new view event
			final String viewString = ((VolumeEventData) eventData).getViewString();
			// An empty view string, or event data that is not volume data, falls through to the
			// base implementation.
			if (!StringUtils.isEmpty(viewString)) {
				// Only the first instance each side provider builds from the event is used.
				final CIMInstance instAntecedent = getProviderAntecedent().constructIndicationInstances(antecedentObjectPath, eventData)[0];
				final CIMInstance instDependent = getProviderDependent().constructIndicationInstances(dependentObjectPath, eventData)[0];

				final ArrayList<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>();
				// Both references are flagged as keys, so they also form the object path below.
				properties.add(new CIMProperty<CIMObjectPath>(mPropertyNameAntecedent, new CIMDataType(mClassNameAntecedent), instAntecedent.getObjectPath(), true));
				properties.add(new CIMProperty<CIMObjectPath>(mPropertyNameDependent, new CIMDataType(mClassNameDependent), instDependent.getObjectPath(), true));

				// The path takes scheme, host, port and namespace from the request and is keyed by
				// the two references; the instance carries the same two properties.
				final CIMObjectPath opRet = new CIMObjectPath(objectPath.getScheme(), objectPath.getHost(), objectPath.getPort(), objectPath.getNamespace(), mClassName,
						properties.toArray(new CIMProperty[properties.size()]));
				final CIMInstance cimInstance = new CIMInstance(opRet, properties.toArray(new CIMProperty[properties.size()]));

				indicationInstances.add(cimInstance);
				return indicationInstances.toArray(new CIMInstance[indicationInstances.size()]);
			}
		}

		return super.constructIndicationInstances(objectPath, eventData);
	}

	@Override
	protected void getAllEnumerationInstances(final CloseableAddableIterator<CIMInstance> iter, final CIMObjectPath op, final String[] propertyList, final FQLParser fqlParser,
			final WBEMQuery wbemQuery, final boolean enumRequest, final BaseAssociationProvider provider) {
		try {
			// The view map and host group list are loaded once and reused for every controller in
			// the loop.
			final Map<ITView, Map<Volume, Short>> viewMap = ViewLibrary.getVolumesInViews(poolService, subProjectService);
			final List<HostGroup> hostGroups = baseSTMFService.listHostGroup();

			List<ITView> views = new ArrayList<ITView>();
			views.addAll(viewMap.keySet());

			final CloseableAddableIterator<SCSIProtocolControllerData> spcs = new CloseableAddableIterator<SCSIProtocolControllerData>();
			// Controller data is populated for every listed host group.
			getProviderAntecedent().populateSPCData(spcs, null, hostGroups);

			// Checking isClosed stops the work once the result iterator has been closed.
			while (!spcs.isClosed() && spcs.hasNext()) {
				final CIMInstance instAntecedent = getProviderAntecedent().generateInstance(op, spcs.next());
				List<CIMInstance> dependents = getDependents(instAntecedent, viewMap, op);

				for (final CIMInstance dependent : dependents) {
					final CIMInstance instAssoc = generateInstance(op, instAntecedent.getObjectPath(), dependent.getObjectPath());

					if (null != instAssoc) {
						// Enumeration requests filter with the FQL parser and trim to the property
						// list; query requests match the WBEM query and apply its select list.
						if (enumRequest) {
							if (fqlParserMatch(fqlParser, instAssoc)) {
								iter.add(instAssoc.filterProperties(propertyList));
							}
						} else {
							if (wbemQueryMatch(wbemQuery, instAssoc)) {
								iter.add(wbemQuery.applySelectList(instAssoc));
							}
						}
					}
				}
			}
		} catch (final WBEMException e) {
			// A WBEMException is logged and set on the iterator, so the caller sees the failure.
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Enumerate exception, method: getAllEnumerationInstances", e);
			iter.setException(e);
		} finally {
			// Marks the iterator finished whether the loop completed or failed.
			iter.done();
		}
	}

	@Override
	protected void getAllAssociationInstances(final CloseableAddableIterator<CIMInstance> iter, final CIMObjectPath opAssocName, final String resultClass, final String role,
			final String resultRole, final CIMObjectPath opTarget, final String[] propertyList, final FQLParser fqlParser, final BaseAssociationProvider provider) {
		try {
			// A request for any other association class yields an empty result.
			if (!SMIConst.isEqualiObject(opAssocName, mClassName)) {
				return;
			}

			// A null role or result role matches any role. A controller target returns its
			// volumes, not association instances.
			if (SMIConst.isEqualiObject(opTarget, mClassNameAntecedent) && SMIConst.isNullOrEquals(role, mPropertyNameAntecedent)
					&& SMIConst.isNullOrEquals(resultRole, mPropertyNameDependent)) {
				final Map<ITView, Map<Volume, Short>> viewMap = ViewLibrary.getVolumesInViews(poolService, subProjectService);
				// target is an SELSARIO_SCSIProtocolController
				final CIMInstance instAntecedent = getProviderAntecedent().getInstanceSafe(opTarget, propertyList);// cannot have * properties

				if (null != instAntecedent) {
					final List<CIMInstance> dependents = getDependents(instAntecedent, viewMap, opTarget);
					for (final CIMInstance dependent : dependents) {
						if (fqlParserMatch(fqlParser, dependent)) {
							iter.add(dependent.filterProperties(propertyList));
						}
					}
				}
			}

			// A controller target never passes this check, so after the branch above it returns
			// here.
			if (!(SMIConst.isEqualiObject(opTarget, mClassNameDependent) && SMIConst.isNullOrEquals(role, mPropertyNameDependent) && SMIConst.isNullOrEquals(resultRole,
					mPropertyNameAntecedent))) {
				return;
			}

			// target is an SELSARIO_StorageVolume
			final CIMInstance instDependent = getProviderDependent().getInstanceSafe(opTarget, propertyList);// cannot have * properties

			if (null == instDependent) {
				return;
			}

			// The volume's DeviceID is its dataset path; a blank one yields no result.
			final String datasetPath = (String) instDependent.getPropertyValue("DeviceID");

			if (StringUtil.isWhite(datasetPath)) {
				return;
			}

			final DatasetPath path = new DatasetPath(datasetPath);

			// Snapshot paths yield no controllers.
			if (!path.isSnapshot()) {

				final Volume vol = (Volume) subProjectService.getSubProject(datasetPath);
				final List<ITView> views = vol.getViewList();

				boolean all = false;

				// One view on the "All" host group is enough: every host group is then listed, not
				// just those of the volume's views.
				for (final ITView view : views) {
					if (view.getHostGroup() != null) {
						if (view.getHostGroup().getHostGroupName().equals("All")) {
							all = true;
							break;
						}
					}
				}

				final CloseableAddableIterator<SCSIProtocolControllerData> spcs = new CloseableAddableIterator<SCSIProtocolControllerData>();
				List<HostGroup> hostGroups = new ArrayList<HostGroup>();

				if (all) {
					hostGroups = baseSTMFService.listHostGroup();
				} else {
					for (final ITView view : views) {
						if (view.getHostGroup() != null) {
							hostGroups.add(view.getHostGroup());
						}
					}
				}

				getProviderAntecedent().populateSPCData(spcs, null, hostGroups);

				// Each controller built from the chosen host groups is added if it passes the FQL
				// filter.
				while (spcs.hasNext()) {
					final CIMInstance instAntecedent = getProviderAntecedent().generateInstance(opTarget, spcs.next());

					if (fqlParserMatch(fqlParser, instAntecedent)) {
						iter.add(instAntecedent.filterProperties(propertyList));
					}
				}
			}
		} catch (final Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Association exception, method: getAllAssociationInstances()", th);
			// Any failure is set on the iterator as a WBEMException; other throwables are wrapped
			// as CIM_ERR_FAILED.
			WBEMException we;

			if (th instanceof WBEMException) {
				we = (WBEMException) th;
			} else {
				we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while doing associations,", null, th);
			}

			iter.setException(we);
		} finally {
			// The iterator is marked done on every path, including the early returns.
			iter.done();
		}
	}

	@Override
	protected void getAllReferenceInstances(final CloseableAddableIterator<CIMInstance> iter, final CIMObjectPath opAssocName, final String role, final CIMObjectPath opTarget,
			final String[] propertyList, final FQLParser fqlParser, final BaseAssociationProvider provider) {
		try {
			// Returns nothing for any other association class; for references only the role is
			// checked, and null matches either end.
			if (!SMIConst.isEqualiObject(opAssocName, mClassName)) {
				return;
			}

			// A controller target yields one association per dependent volume, and the method then
			// returns.
			if (SMIConst.isEqualiObject(opTarget, mClassNameAntecedent) && SMIConst.isNullOrEquals(role, mPropertyNameAntecedent)) {
				// target is an SELSARIO_SCSIProtocolController
				final CIMInstance instAntecedent = getProviderAntecedent().getInstanceSafe(opTarget, propertyList);// cannot have * properties

				if (null != instAntecedent) {
					final Map<ITView, Map<Volume, Short>> viewMap = ViewLibrary.getVolumesInViews(poolService, subProjectService);
					final List<CIMInstance> dependents = getDependents(instAntecedent, viewMap, opTarget);
					for (final CIMInstance dependent : dependents) {
						final CIMInstance instAssoc = generateInstance(opTarget, instAntecedent.getObjectPath(), dependent.getObjectPath());

						if (fqlParserMatch(fqlParser, instAssoc)) {
							iter.add(instAssoc.filterProperties(propertyList));
						}
					}
				}

				return;
			}

			// Only a volume target in the Dependent role, or with no role given, goes on.
			if (!SMIConst.isEqualiObject(opTarget, mClassNameDependent) || !SMIConst.isNullOrEquals(role, mPropertyNameDependent)) {
				return;
			}

			// target is an SELSARIO_StorageVolume
			final CIMInstance instDependent = getProviderDependent().getInstanceSafe(opTarget, propertyList);// cannot have * properties

			if (null == instDependent) {
				return;
			}

			final String datasetPath = (String) instDependent.getPropertyValue("DeviceID");

			if (StringUtil.isWhite(datasetPath)) {
				return;
			}

			final DatasetPath path = new DatasetPath(datasetPath);

			// Host groups are chosen as in getAllAssociationInstances: all of them if a view uses
			// "All", otherwise only those of the volume's views.
			if (!path.isSnapshot()) {

				final Volume vol = (Volume) subProjectService.getSubProject(datasetPath);
				final List<ITView> views = vol.getViewList();
				boolean all = false;

				for (final ITView view : views) {
					if (view.getHostGroup() != null) {
						if (view.getHostGroup().getHostGroupName().equals("All")) {
							all = true;
							break;
						}
					}
				}

				final CloseableAddableIterator<SCSIProtocolControllerData> spcs = new CloseableAddableIterator<SCSIProtocolControllerData>();
				List<HostGroup> hostGroups = new ArrayList<HostGroup>();

				if (all) {
					hostGroups = baseSTMFService.listHostGroup();
				} else {
					for (final ITView view : views) {
						if (view.getHostGroup() != null) {
							hostGroups.add(view.getHostGroup());
						}
					}
				}

				getProviderAntecedent().populateSPCData(spcs, null, hostGroups);

				while (spcs.hasNext()) {
					final CIMInstance instAntecedent = getProviderAntecedent().generateInstance(opTarget, spcs.next());
					// Each controller is paired with the single target volume.
					final CIMInstance instAssoc = generateInstance(opTarget, instAntecedent.getObjectPath(), instDependent.getObjectPath());

					if (fqlParserMatch(fqlParser, instAssoc)) {
						iter.add(instAssoc.filterProperties(propertyList));
					}
				}
			}
		} catch (final Throwable th) {
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Enumerate exception, method: getAllReferenceInstances", th);
			WBEMException we;

			// Non-WBEM failures are wrapped as CIM_ERR_FAILED before being set on the iterator.
			if (th instanceof WBEMException) {
				we = (WBEMException) th;
			} else {
				we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null, th);
			}

			iter.setException(we);
		} finally {
			iter.done();
		}
	}

	@Override
	protected SCSIProtocolControllerProvider getProviderAntecedent() {
		// Narrows the base provider to the controller type so populateSPCData and generateInstance
		// can be called.
		return (SCSIProtocolControllerProvider) super.getProviderAntecedent();
	}

	@Override
	protected StorageVolumeProvider getProviderDependent() {
		// Narrows the base provider to the volume type for processVolumeData and instance
		// building.
		return (StorageVolumeProvider) super.getProviderDependent();
	}

	/**
	 * Builds the volume instances for one controller from the view map, in the map's key order.
	 */
	private List<CIMInstance> getDependents(final CIMInstance instAntecedent, final Map<ITView, Map<Volume, Short>> viewMap, final CIMObjectPath mOP) throws WBEMException {
		final List<CIMInstance> dependents = new ArrayList<CIMInstance>();
		final Set<String> volumes = new HashSet<String>();
		final String hostGroup = (String) instAntecedent.getPropertyValue("DeviceID");
		// The controller's host group name is used to look up its intended protocol.
		final String hostGroupIntentProtocol = baseSTMFService.getHostGroupIntentProtocol(hostGroup);

		for (final ITView view : viewMap.keySet()) {
			final String viewIntentProtocol = view.getTargetGroup().getIntendedProtocol();

			// Views whose target group protocol differs from the host group's are skipped.
			if (viewIntentProtocol.equals(hostGroupIntentProtocol)) {
				// A view counts if its host group is "All" or has the controller's name.
				if (view.getHostGroup() != null
						&& (view.getHostGroup().getHostGroupName().equals("All") || view.getHostGroup().getHostGroupName().equals(hostGroup))) {
					final Map<Volume, Short> vols = viewMap.get(view);

					for (final Volume vol : vols.keySet()) {
						// Deduplicates by ZFS dataset name. A volume in both an "All" view and an
						// hgA view is listed once for hgA.
						if (!volumes.contains(vol.getZfsDataSetName())) {
							final StorageVolumeData volumeData = new StorageVolumeData(null);
							getProviderDependent().processVolumeData(volumeData, vol, null);
							final CIMInstance instDependent = getProviderDependent().generateInstance(mOP, volumeData);
							dependents.add(instDependent);
							volumes.add(vol.getZfsDataSetName());
						}
					}
				}
			}
		}

		return dependents;
	}
}
