/*
 * Serves the CIM association between storage capabilities (Antecedent) and fixed storage settings
 * (Dependent) for Associators, References and EnumerateInstances requests. Each public request
 * method rejects continueOnError and builds an FQL filter. It then wraps the request in an
 * AssociationCall, hands it to threadedExecTask and returns the result iterator straight away. The
 * task fills that iterator, and it either marks the iterator done or sets an exception on it. Each
 * side is matched to the other by a redundancy type parsed from an InstanceID. That type goes in a
 * search-key map, together with the target, to the other side's provider through
 * getAssociationData.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.library.DefaultStorageCapabilities;
import com.selsario.smi.library.DefaultStorageSetting;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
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
 * Association between SELSARIO_StorageCapabilities (Antecedent) and SELSARIO_FixedStorageSetting
 * (Dependent). Each pair is matched by the redundancy type parsed out of the two InstanceIDs.
 */
public class FixedStorageSettingsAssociatedToCapabilitiesProvider extends BaseAssociationProvider
{
	/**
	 * Set by initialize from the Spring bean "poolService" and null until then.
	 */
	PoolService poolService = null;

	public FixedStorageSettingsAssociatedToCapabilitiesProvider() {

		// Registers the Antecedent and Dependent class names, their role property names and the
		// provider classes that serve each end.
		super(
			"SELSARIO_StorageCapabilities",
			"SELSARIO_FixedStorageSetting",
			"Antecedent",
			"Dependent",
			StorageCapabilitiesProvider.class,
			FixedStorageSettingProvider.class
			);
	}

	@Override
	public void initialize(ProviderHandle handle) throws WBEMException {
		super.initialize(handle);
		// Any Throwable from the bean lookup, including a failed cast, is logged and rethrown as a
		// CIM other-failure exception, so initialization does not complete without poolService.
		try {
			poolService = (PoolService) SpringApplicationContext.getBean("poolService");
		} catch (Throwable th) {
			log(
					GenericBaseProvider.SMI_LOG_LEVEL.error,
					String.format("Unable to initialize instrumentation, class:%s", getClassName()),
					th);

			throw GenericOperationErrors.getOtherFailureException(
					new CIMObjectPath(getClassName()),
					th,
					"EnumerateInstances",
					"initialize");
		}
	}

	/**
	 * One request, run apart from the caller: it holds the output iterator and the request
	 * arguments, and run dispatches on callType. The public constructors pick the call type by
	 * their argument list: with resultRole gives Associators, with only role gives References, and
	 * with neither gives EnumerateInstances.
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
				CloseableAddableIterator<CIMInstance> iter,
				CIMObjectPath target, String role, String resultRole, String[] propertyList, FQLParser fqlParser, String callType) {

			this.iter = iter;
			this.target = target;
			this.role = role;
			this.resultRole = resultRole;
			this.propertyList = propertyList;
			this.fqlParser = fqlParser;
			this.callType = callType;
		}

		public AssociationCall(
				CloseableAddableIterator<CIMInstance> iter,
				CIMObjectPath target, String role, String resultRole, String[] propertyList, FQLParser fqlParser) {

			this(iter, target, role, resultRole, propertyList, fqlParser, "Associators");
		}

		public AssociationCall(
				CloseableAddableIterator<CIMInstance> iter,
				CIMObjectPath target, String role, String[] propertyList, FQLParser fqlParser) {

			this(iter, target, role, null, propertyList, fqlParser, "References");
		}

		public AssociationCall(
				CloseableAddableIterator<CIMInstance> iter,
				CIMObjectPath target, String[] propertyList, FQLParser fqlParser) {

			this(iter, target, null, null, propertyList, fqlParser, "EnumerateInstances");
		}

		/**
		 * Targets of either class are accepted when role and resultRole are null or match that
		 * side. Otherwise, or when the target instance does not exist, nothing is added and iter
		 * is closed empty. On a match, iter and the FQL filter are passed to the other provider's
		 * getAssociationData, and needToCloseIter is cleared so this method does not call done on
		 * it.
		 */
		private void doAssociators() {

			boolean needToCloseIter = true;

			try {

				if (target.getObjectName().equalsIgnoreCase(mClassNameAntecedent)
						&& SMIConst.isNullOrEquals(role, mPropertyNameAntecedent)
						&& SMIConst.isNullOrEquals(resultRole, mPropertyNameDependent)) {

					if (getProviderAntecedent().instanceExists(target)) {


						// The InstanceID key is cast to String, so a non-String key ends in the
						// catch below.
						String capInstanceID = (String) target.getKeyValue("InstanceID");

						String redundancyType = DefaultStorageCapabilities.parseRedundancyFromCapabilitesID(capInstanceID);

						Map<String, Object> searchKeys = new HashMap<String, Object>();;
						searchKeys.put("redundancyType", redundancyType);
						// Keyed by the simple name of the target's runtime class.
						searchKeys.put(target.getClass().getSimpleName(), target);

						getProviderDependent().getAssociationData(
								iter, searchKeys, propertyList, fqlParser);

						needToCloseIter = false;
					}
				}
				else if (target.getObjectName().equalsIgnoreCase(mClassNameDependent)
						&& SMIConst.isNullOrEquals(role, mPropertyNameDependent)
						&& SMIConst.isNullOrEquals(resultRole, mPropertyNameAntecedent)) {

					// For a Dependent target, the setting's own InstanceID is sent along with its
					// redundancy type.
					if (getProviderDependent().instanceExists(target)) {

						Map<String, Object> searchKeys = new HashMap<String, Object>();
						String setnInstanceID = (String) target.getKeyValue("InstanceID");
						String redundancyType = DefaultStorageSetting.parseRedundancyFromSettingID(setnInstanceID);

						searchKeys.put("InstanceID",setnInstanceID);
						searchKeys.put(target.getClass().getSimpleName(), target);
						searchKeys.put("redundancyType", redundancyType);

						getProviderAntecedent().getAssociationData(
								iter, searchKeys, propertyList, fqlParser);

						needToCloseIter = false;
					}
				}

			} catch (Throwable th) {
				log(
						GenericBaseProvider.SMI_LOG_LEVEL.error,
						String.format("Enumerate exception, class:%s", getClassName()),
						th);

				// Non-WBEM failures are wrapped as CIM_ERR_FAILED with the cause kept, so the
				// client iterator reports a WBEMException either way.
				WBEMException we;
				if (th instanceof WBEMException) {
					we = (WBEMException) th;
				} else {
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null, th);
				}

				iter.setException(we);
			} finally {
				// Only closes iter when it was not handed on to another provider.
				if (needToCloseIter) {
					iter.done();
				}
			}
		}

		/**
		 * Fetches the default capabilities into a local iterator and turns each one into an
		 * Antecedent instance for target. getDependents then emits its matching associations. iter
		 * is marked done in finally, whether the enumeration succeeds or fails.
		 */
		private void doEnumerate() {

			try {

				CloseableAddableIterator<StorageCapabilitiesData> capsIter = new CloseableAddableIterator<>();

				DefaultStorageCapabilities.getDefaultStorageCapabilities(
						getProviderAntecedent(), capsIter, null);

				while (capsIter.hasNext()) {

					CIMInstance instAntecedent =
							getProviderAntecedent().generateInstance(target, capsIter.next());

					getDependents(instAntecedent);
				}

			} catch (Throwable th) {
				log(
						GenericBaseProvider.SMI_LOG_LEVEL.error,
						String.format("Enumerate exception, class:%s", getClassName()),
						th);

				WBEMException we;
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

		/**
		 * Returns association instances rather than the far ends. For an Antecedent target,
		 * getDependents builds them. For a Dependent target, the matching Antecedents are gathered
		 * into a local iterator, and each one is paired with the target. A target whose
		 * getInstance returns null gives an empty result.
		 */
		private void doReferences() {

			try {

				if (target.getObjectName().equalsIgnoreCase(mClassNameAntecedent)
						&& SMIConst.isNullOrEquals(role,mPropertyNameAntecedent)) {
					CIMInstance instAntecedent = getProviderAntecedent().getInstance(target, null);

					if (null != instAntecedent) {
						getDependents(instAntecedent);
					}
				}
				else if (target.getObjectName().equalsIgnoreCase(mClassNameDependent)
						&& SMIConst.isNullOrEquals(role,mPropertyNameDependent)) {
					CIMInstance instDependent = getProviderDependent().getInstance(target, null);

					if (null != instDependent) {

						CloseableAddableIterator<CIMInstance> iterAntecedent = new CloseableAddableIterator<>();

						Map<String, Object> searchKeys = new HashMap<String, Object>();
						String setnInstanceID = (String) target.getKeyValue("InstanceID");
						String redundancyType = DefaultStorageSetting.parseRedundancyFromSettingID(setnInstanceID);

						searchKeys.put("InstanceID",setnInstanceID);
						searchKeys.put(target.getClass().getSimpleName(), target);
						searchKeys.put("redundancyType", redundancyType);

						// The filter is passed as null here and applied below to each built
						// association instead.
						getProviderAntecedent().getAssociationData(
								iterAntecedent, searchKeys, propertyList, null);

						while (iterAntecedent.hasNext()) {
							CIMInstance instAntecedent = iterAntecedent.next();

							CIMInstance instAssoc = generateInstance(target, instAntecedent.getObjectPath(), instDependent.getObjectPath());

							// A null parser means no filter. Properties are trimmed to
							// propertyList only after evaluation, so the filter sees the whole
							// association instance.
							if (null == fqlParser
									|| fqlParser.evaluate(instAssoc)) {

								iter.add(instAssoc.filterProperties(propertyList));
							}
						}
					}
				}

			} catch (Throwable th) {
				log(
						GenericBaseProvider.SMI_LOG_LEVEL.error,
						String.format("Enumerate exception, class:%s", getClassName()),
						th);

				WBEMException we;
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

		/**
		 * Parses the redundancy type from the Antecedent's InstanceID and asks the Dependent
		 * provider for settings of that type. Each setting is paired with the Antecedent, and each
		 * pair that passes the filter is added to iter. Errors propagate to the caller's catch
		 * block.
		 */
		private void getDependents(CIMInstance instAntecedent)
				throws WBEMException
		{
			CloseableAddableIterator<CIMInstance> iterDependent = new CloseableAddableIterator<>();

			String capsInstanceID = (String) instAntecedent.getObjectPath().getKeyValue("InstanceID");
			String redundancyType = DefaultStorageCapabilities.parseRedundancyFromCapabilitesID(capsInstanceID);
			Map<String, Object> searchKeys = new HashMap<String, Object>();
			searchKeys.put("redundancyType", redundancyType);
			searchKeys.put(target.getClass().getSimpleName(), target);

			getProviderDependent().getAssociationData(
					iterDependent, searchKeys, propertyList, null);

			// Stops reading further Dependents once iter reports done.
			while (!iter.isDone() && iterDependent.hasNext()) {
				CIMInstance instDependent = iterDependent.next();

				CIMInstance instAssoc = generateInstance(target, instAntecedent.getObjectPath(), instDependent.getObjectPath());

				if (null == fqlParser || fqlParser.evaluate(instAssoc)) {
					iter.add(instAssoc.filterProperties(propertyList));
				}
			}
		}

		/**
		 * Any other callType does nothing.
		 */
		public void run() {
			if (callType.equalsIgnoreCase("Associators")) {
				doAssociators();
			}
			else if (callType.equalsIgnoreCase("References")) {
				doReferences();
			}
			else if (callType.equalsIgnoreCase("EnumerateInstances")) {
				doEnumerate();
			}
		}
	}

	@Override
	public String getClassName() {
		// CIM class name of the association, used in log messages and error paths.
		return "SELSARIO_FixedStorageSettingsAssociatedToCapabilities";
	}

	/**
	 * Narrows the type so calls such as getAssociationData resolve on the concrete provider.
	 */
	@Override
	protected StorageCapabilitiesProvider getProviderAntecedent() {
		return (StorageCapabilitiesProvider) super.getProviderAntecedent();
	}

	@Override
	protected FixedStorageSettingProvider getProviderDependent() {
		return (FixedStorageSettingProvider) super.getProviderDependent();
	}

	/**
	 * Adds the DefaultSetting property, derived from the InstanceID of the
	 * Dependent setting, to the passed in properties.
	 */
	@Override
	public void getAdditionalAssociationProperties(ArrayList<CIMProperty<?>> properties)
			throws WBEMException
	{
		String setnInstanceID = null;

		// The loop ends at the first property named Dependent.
		for (int propIdx = 0; propIdx < properties.size() && null == setnInstanceID; propIdx++) {
			CIMProperty<?> prop = properties.get(propIdx);
			if (prop.getName().equalsIgnoreCase("Dependent")) {
				// The Dependent value is taken to be an object path carrying an InstanceID key.
				CIMObjectPath volOP = (CIMObjectPath) prop.getValue();
				setnInstanceID = (String) volOP.getKeyValue("InstanceID");

			}
		}

		// DefaultSetting is true when isDefaultSetting accepts the InstanceID and false otherwise.
		// Without a Dependent property the call fails instead of appending anything.
		if (null != setnInstanceID) {
			boolean defaultSetting = DefaultStorageSetting.isDefaultSetting(setnInstanceID);

			properties.add(new CIMProperty<Boolean>("DefaultSetting", CIMDataType.BOOLEAN_T,
					new Boolean(defaultSetting)));
		}
		else {
			throw new WBEMException("Unable find Dependent in the passed in properties");
		}
	}

	/**
	 * assocName must name this association class, ignoring case. Otherwise an empty iterator that
	 * is already done is returned. When it matches, the returned iterator is filled by the task
	 * given to threadedExecTask.
	 */
	public CloseableIterator<CIMInstance> associators(
			CIMObjectPath assocName,
			CIMObjectPath target, String resultClass, String role,
			String resultRole, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError) throws WBEMException {

		if (continueOnError) {
			throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "Associators", getClassName());
		}

		CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<>();

		if (null != assocName && mClassName.equalsIgnoreCase(assocName.getObjectName())) {

			// The task treats a null parser as no filter.
			FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "Associators");

			Runnable r = new AssociationCall(iter, target, role, resultRole, propertyList, fqlParser);

			threadedExecTask(r);
		} else {
			iter.done();
		}

		return iter;
	}

	/**
	 * Enumerate associations.
	 */
	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(
			CIMObjectPath target,
			String[] propertyList,
			String filterQueryLanguage,
			String filterQuery,
			boolean continueOnError
			) throws WBEMException {
		if (continueOnError) {
			throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "EnumerateInstances", mClassName);
		}

		CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();

		FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "EnumerateInstances");

		// The four-argument constructor selects EnumerateInstances.
		Runnable r = new AssociationCall(iter, target, propertyList, fqlParser);

		threadedExecTask(r);

		return iter;
	}

	@Override
	public CloseableIterator<CIMInstance> references(CIMObjectPath assocName,
			CIMObjectPath target, String role, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError) throws WBEMException {

		if (continueOnError) {
			throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "References", mClassName);
		}

		CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<>();

		// As in associators, a null or non-matching assocName gives an empty iterator that is
		// already done.
		if ( null != assocName && mClassName.equalsIgnoreCase(assocName.getObjectName()) ) {

			FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "References");

			// The constructor without resultRole selects References.
			Runnable r = new AssociationCall(iter, target, role, propertyList, fqlParser);

			threadedExecTask(r);
		} else {
			iter.done();
		}

		return iter;
	}
}
