/*
 * Serves the CIM association between storage configuration services and storage replication
 * capabilities for Associators, References and EnumerateInstances requests. Each public request
 * method rejects continueOnError, builds an FQL filter and hands an AssociationCall to
 * threadedExecTask, then returns the CloseableAddableIterator right away so results can be read as
 * the task adds them. The task chooses its work from a call type fixed by the constructor used. It
 * asks the antecedent and dependent providers for matching instances and builds each association
 * instance from the paths of both ends. Every branch of the task leaves the shared iterator marked
 * done, with or without an exception set on it.
 */
package com.selsario.smi.providers.copyservices;

import com.selsario.smi.providers.blockservices.StorageConfigurationServiceData;
import com.selsario.smi.providers.blockservices.StorageConfigurationServiceProvider;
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

public class SCSReplicationCapabilitiesProvider extends BaseAssociationProvider {
	/**
	 * Hands the base class the two endpoint class names, their two role names and the provider
	 * classes for each end, in that order.
	 */
	public SCSReplicationCapabilitiesProvider() {
		super(
				"SELSARIO_StorageConfigurationService",
				"SELSARIO_StorageReplicationCapabilities",
				"ManagedElement",
				"Capabilities",
				StorageConfigurationServiceProvider.class,
				StorageReplicationCapabilitiesProvider.class
		);
	}
	@Override
	protected String getClassName() {
		return "SELSARIO_SCSReplicationCapabilities";
	}
	/**
	 * Carries one request's parameters into the task; callType, set only through the chosen
	 * constructor, selects the branch taken in run.
	 */
	private class AssociationCall implements Runnable {
		private final CloseableAddableIterator<CIMInstance> iter;
		private final CIMObjectPath target;
		private final String	role;
		private final String	resultRole;
		private final String[]	propertyList;
		private final FQLParser fqlParser;
		private final String callType;
		private AssociationCall(
			CloseableAddableIterator<CIMInstance> iter,
			CIMObjectPath target,
			String	role,
			String	resultRole,
			String[]	propertyList,
			FQLParser fqlParser,
			String callType
		) {
			this.iter = iter;
			this.target = target;
			this.role = role;
			this.resultRole = resultRole;
			this.propertyList = propertyList;
			this.fqlParser = fqlParser;
			this.callType = callType;
		}
		/**
		 * The public overloads differ only in the arguments they take: this one, with role and
		 * resultRole, serves Associators; the role-only one serves References; the one without
		 * roles serves EnumerateInstances. Roles that are not passed become null, and the role
		 * checks treat null as matching any role.
		 */
		public AssociationCall(
			CloseableAddableIterator<CIMInstance> iter,
			CIMObjectPath target,
			String	role,
			String	resultRole,
			String[]	propertyList,
			FQLParser fqlParser
		) {
			this(
				iter,
				target,
				role,
				resultRole,
				propertyList,
				fqlParser,
				"Associators"
			);
		}
		public AssociationCall(
				CloseableAddableIterator<CIMInstance> iter,
				CIMObjectPath target,
				String	role,
				String[]	propertyList,
				FQLParser fqlParser
		) {
			this(
					iter,
					target,
					role,
					null,
					propertyList,
					fqlParser,
					"References"
			);
		}
		public AssociationCall(
				CloseableAddableIterator<CIMInstance> iter,
				CIMObjectPath target,
				String[]	propertyList,
				FQLParser fqlParser
		) {
			this(
					iter,
					target,
					null,
					null,
					propertyList,
					fqlParser,
					"EnumerateInstances"
			);
		}
		/**
		 * Finds which end the target path names and whether the requested roles fit, then lets the
		 * opposite end's provider fill iter directly through getAssociationData. Example: an
		 * antecedent-class target with null role and resultRole takes the first branch, while a
		 * target of any third class matches neither branch and the finally block closes iter
		 * empty.
		 */
		private void doAssociators() {
			// Stays true on every path where no provider call has taken over closing iter,
			// including when the target instance does not exist.
			boolean needToCloseIter = true;
			try {
				if(
					target.getObjectName().equalsIgnoreCase(mClassNameAntecedent)
					&&
					SMIConst.isNullOrEquals(role,mPropertyNameAntecedent)
					&&
					SMIConst.isNullOrEquals(resultRole,mPropertyNameDependent)
				) {
					// If the antecedent instance is absent, the dependent branch is not tried and
					// iter is closed empty.
					if(
							getProviderAntecedent().instanceExists(target)
					) {
						Map<String, Object> searchKeys =
								new HashMap<String, Object>();
						// The key is the simple Java class name of the target path object, mapped
						// to the path itself.
						searchKeys.put(
								target.getClass().getSimpleName(),
								target
						);
						// We never have to close the iterator when we specify the target
						getProviderDependent().getAssociationData(
								iter, 
								searchKeys,
								propertyList,
								fqlParser
						);
						// The above call closed the iterator
						needToCloseIter = false;
					}
				}
				else if(
						target.getObjectName().equalsIgnoreCase(mClassNameDependent)
						&&
						SMIConst.isNullOrEquals(role,mPropertyNameDependent)
						&&
						SMIConst.isNullOrEquals(resultRole,mPropertyNameAntecedent)
						&&
						getProviderDependent().instanceExists(target)
				) {
					Map<String, Object> searchKeys =
							new HashMap<String, Object>();
					searchKeys.put(
							target.getClass().getSimpleName(),
							target
					);
					// We never have to close the iterator when we specify the target
					getProviderAntecedent().getAssociationData(
							iter, 
							searchKeys,
							propertyList,
							fqlParser
					);
					// The above call closed the iterator
					needToCloseIter = false;
				}
			} catch (Throwable th) {
				log(
					GenericBaseProvider.SMI_LOG_LEVEL.error,
					String.format("Enumerate exception, class:%s", getClassName()),
					th
				);
				// Any failure, checked or not, reaches the client as a WBEMException set on iter;
				// other throwables are wrapped as CIM_ERR_FAILED, keeping the cause.
				WBEMException we = null;
				if(th instanceof WBEMException)
					we = (WBEMException)th;
				else
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null,th);
				iter.setException(we);
				return;
			} finally {
				// Runs after the catch as well, so iter is also marked done after setException;
				// the isDone check keeps it from being closed twice.
				if(needToCloseIter && !iter.isDone()) {
					iter.done();
				}
			}
		}
		/**
		 * Walks every storage configuration service the antecedent provider reports, turns each
		 * one into an instance against target, and emits one association instance for each
		 * dependent found.
		 */
		private void doEnumerate() {
			try {
				CloseableAddableIterator<StorageConfigurationServiceData> serviceIter =
					new CloseableAddableIterator<StorageConfigurationServiceData>();
				getProviderAntecedent().getInstrumentationData(serviceIter,null);
				while(serviceIter.hasNext()) {
					CIMInstance instAntecedent = getProviderAntecedent().generateInstance(target, serviceIter.next());
					getDependents(instAntecedent);
				}
			} catch (Throwable th) {
				log(
					GenericBaseProvider.SMI_LOG_LEVEL.error,
					String.format("Enumerate exception, class:%s", getClassName()),
					th
				);
				WBEMException we = null;
				if(th instanceof WBEMException)
					we = (WBEMException)th;
				else
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null,th);
				iter.setException(we);
				return;
			} finally {
				if(!iter.isDone()) {
					iter.done();
				}
			}
		}
		/**
		 * For an antecedent target, the service instance is loaded and its dependents are
		 * streamed. For a dependent target, the antecedent instances are fetched and each is
		 * paired with the target's instance. Unlike doAssociators, iter is marked done in finally
		 * on every path.
		 */
		private void doReferences() {
			try {
				if(
					target.getObjectName().equalsIgnoreCase(mClassNameAntecedent)
					&&
					(
						null == role || role.equalsIgnoreCase(mPropertyNameAntecedent)
					)
				) {
					// A null result means no such service, so no references are emitted.
					CIMInstance instAntecedent = getProviderAntecedent().getInstance(target, null);
					if(null != instAntecedent) {
						getDependents(instAntecedent);
					}
				} else if(target.getObjectName().equalsIgnoreCase(mClassNameDependent) &&
						SMIConst.isNullOrEquals(role,mPropertyNameDependent)) {
					CIMInstance instDependent = getProviderDependent().getInstanceSafe(target, null);
					if(null != instDependent) {
						CloseableAddableIterator<CIMInstance> iterAntecedent =
								new CloseableAddableIterator<CIMInstance>();
						Map<String, Object> searchKeys =
								new HashMap<String, Object>();
						searchKeys.put(
								target.getClass().getSimpleName(),
								target
						);
						// No filter goes to the provider; the FQL filter is tested below against
						// each built association instance instead.
						getProviderAntecedent().getAssociationData(iterAntecedent, 
								searchKeys,
								propertyList,
								null
						);
						while(iterAntecedent.hasNext()) {
							CIMInstance instAntecedent = iterAntecedent.next();
							// Each association instance is built from the target path and the
							// paths of the two ends; it is filtered and then trimmed to
							// propertyList before being added.
							CIMInstance instAssoc =
									generateInstance(target,instAntecedent.getObjectPath(),instDependent.getObjectPath());
							if(null != fqlParser && !fqlParser.evaluate(instAssoc)) {
								continue;
							}
							iter.add(instAssoc.filterProperties(propertyList));
						}
					}
				}
			} catch (Throwable th) {
				log(
					GenericBaseProvider.SMI_LOG_LEVEL.error,
					String.format("Enumerate exception, class:%s", getClassName()),
					th
				);
				WBEMException we = null;
				if(th instanceof WBEMException)
					we = (WBEMException)th;
				else
					we = new WBEMException(WBEMException.CIM_ERR_FAILED, "Exception while enumerating instances,", null,th);
				iter.setException(we);
				return;
			} finally {
				iter.done();
			}
		}
		/**
		 * Looks up dependents through the dependent provider, keyed by target, and adds one
		 * filtered association instance per dependent, pairing each with instAntecedent's path.
		 */
		private void getDependents(CIMInstance instAntecedent ) throws WBEMException
		{
			CloseableAddableIterator<CIMInstance> iterDependent =
				new CloseableAddableIterator<CIMInstance>();
			Map<String, Object> searchKeys =
					new HashMap<String, Object>();
			searchKeys.put(
					target.getClass().getSimpleName(),
					target
			);
			getProviderDependent().getAssociationData(iterDependent, 
					searchKeys,
					propertyList,
					null
			);
			// Stops early once iter is done, so a closed or failed result iterator ends the loop
			// without reading the remaining dependents.
			while(! iter.isDone() && iterDependent.hasNext()) {
				CIMInstance instDependent = iterDependent.next();
				CIMInstance instAssoc =
						generateInstance(target,instAntecedent.getObjectPath(),instDependent.getObjectPath());
				if(null != fqlParser && !fqlParser.evaluate(instAssoc)) {
					continue;
				}
				iter.add(instAssoc.filterProperties(propertyList));
			}
		}
		@Override
		public void run() {
			// Matches callType case-insensitively; a value other than the three handled does
			// nothing.
			if(callType.equalsIgnoreCase("Associators")) {
				doAssociators();
			} else if(callType.equalsIgnoreCase("References")) {
				doReferences();
			} else if(callType.equalsIgnoreCase("EnumerateInstances")) {
				doEnumerate();
			}
		}
	}
	/**
	 * Narrows the inherited antecedent provider by cast; a provider of another type fails here
	 * with ClassCastException.
	 */
	@Override
	protected StorageConfigurationServiceProvider getProviderAntecedent() {
		return (StorageConfigurationServiceProvider)super.getProviderAntecedent();
	}
	@Override
	protected StorageReplicationCapabilitiesProvider getProviderDependent() {
		return (StorageReplicationCapabilitiesProvider) super.getProviderDependent();
	}
	@Override
	public CloseableIterator<CIMInstance> associators(
			CIMObjectPath assocName, CIMObjectPath target, String resultClass,
			String role, String resultRole, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError) throws WBEMException {
		// Continuing after errors is not supported, so such requests fail before any task is
		// started.
		if(continueOnError) {
			throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "Associators",mClassName);
		}
		CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
		// A request for another association class, or with no association name, gets an empty
		// iterator that is already done.
		if( null != assocName &&
			mClassName.equalsIgnoreCase(assocName.getObjectName())
		) {
			FQLParser fqlParser =
				FQLParser.getFQLParser(
					filterQueryLanguage,filterQuery, target,"Associators"
				);
			Runnable r =
					new AssociationCall(
						iter,target,
						role,resultRole,  
						propertyList,
						fqlParser
					);
			// iter is returned right after the task is handed over; the task adds results to it
			// and marks it done.
			threadedExecTask(r);
		} else {
			iter.done();
		}
		return iter;
	}
	/**
	 * There is no association-name check here, unlike associators and references, so every call
	 * starts an enumeration task.
	 */
	@Override
	public CloseableIterator<CIMInstance> enumerateInstances(
			CIMObjectPath target, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError) throws WBEMException {
		if(continueOnError) {
			throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "EnumerateInstances",mClassName);
		}
		CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
		FQLParser fqlParser =
				FQLParser.getFQLParser(
					filterQueryLanguage,filterQuery,
					target,"EnumerateInstances"
				);
		Runnable r =
				new AssociationCall(
					iter,target,
					propertyList,
					fqlParser
				);
		threadedExecTask(r);
		return iter;
	}
	@Override
	public CloseableIterator<CIMInstance> references(CIMObjectPath assocName,
			CIMObjectPath target, String role, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError) throws WBEMException {
		if(continueOnError) {
			throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "References",mClassName);
		}
		CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
		if( null != assocName && 
			mClassName.equalsIgnoreCase(assocName.getObjectName())
		) {
			FQLParser fqlParser =
				FQLParser.getFQLParser(
					filterQueryLanguage,filterQuery,
					target,"References"
				);
			Runnable r =
					new AssociationCall(
						iter,target,
						role,
						propertyList,
						fqlParser
					);
			threadedExecTask(r);
		} else {
			iter.done();
		}
		return iter;
	}
}
