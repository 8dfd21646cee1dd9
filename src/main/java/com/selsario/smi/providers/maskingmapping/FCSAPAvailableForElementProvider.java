/*
 * Links Fibre Channel protocol endpoints to SCSI protocol controllers, where each controller's
 * DeviceID is used as a host group name. A pair matches when the group's intent protocol is not
 * iSCSI and at least one remote initiator seen on that FC target port belongs to the group. Target
 * ports come from haService, from the first list and, where HA is supported, from a second list
 * whose failure is reported against the peer host. initialize must run before any check, since it
 * fetches all three services.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.ha.service.HAService;
import com.selsario.smi.library.ViewLibrary;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.fctarget.FCProtocolEndpointProvider;
import com.ws.wbem.GenericOperationErrors;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class FCSAPAvailableForElementProvider extends BaseAssociationProvider {
    private HAService haService;
    private BaseStmfService baseSTMFService;
    private ClusterService clusterService;
    @Override
    public void initialize(ProviderHandle handle)
            throws WBEMException {
        super.initialize(handle);
        try {
            haService = (HAService) SpringApplicationContext.getBean("haService");
            baseSTMFService = (BaseStmfService) SpringApplicationContext.getBean("baseSTMFService");
            // clusterService is used only to name the peer host in the warning logged when the
            // second port list cannot be fetched.
            clusterService = (ClusterService)SpringApplicationContext.getBean("clusterService");
        } catch (Throwable th) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to initialize instrumentation, class:%s", getClassName()), th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
        }

    }
	public FCSAPAvailableForElementProvider() {
		super("SELSARIO_FCProtocolEndpoint", "SELSARIO_SCSIProtocolController", "AvailableSAP", "ManagedElement",
				FCProtocolEndpointProvider.class, SCSIProtocolControllerProvider.class);
	}
	/*
	 * Returns the class name for this provider.
	 */
	@Override
	protected String getClassName() {
		return "SELSARIO_FCSAPAvailableForElement";
	}
	
	/*
	 * This method determines if the data for the target instances are related.
	 */
	@Override
	protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent) {
		String hostGroup = (String) instDependent.getPropertyValue("DeviceID");
		// This is an exact, case-sensitive string comparison, so any intent other than exactly
		// iSCSI goes on to the FC checks.
		if (this.baseSTMFService.getHostGroupIntentProtocol(hostGroup).equals("iSCSI")) {
			return false;
		}
		String targetName = (String) instAntecedent.getPropertyValue("Name");
		// The returned list is extended in place below, so local and peer ports end up searched
		// together.
		List<FcHbaPort> hbaPortList = this.haService.getFcHbaPortList(true, true);
		if(true == this.haService.haSupported()) {
			try {
				hbaPortList.addAll(this.haService.getFcHbaPortList(false, true));
			} catch (ZebiException ex) {
				log(GenericBaseProvider.SMI_LOG_LEVEL.warn, "Could not reach host '" + this.clusterService.getPeerHostName() + "' in enumerating FC targets", null);
			}
			
		}
		// Finds the target port by the endpoint's Name property. If no port has that name, the
		// pair is not associated.
		FcHbaPort target = ViewLibrary.getFcTarget(targetName, hbaPortList);
		if (target == null) {
			return false;
		}
		// Membership is loaded into a set so each remote initiator costs one lookup, and duplicate
		// member names collapse.
		Set<String> initiatorsInHostGroup = new HashSet<String>();
		for (String initiator : this.baseSTMFService.listHostGroupMember(hostGroup)) {
			initiatorsInHostGroup.add(initiator);
		}
		List<FcRemoteHbaPort> fcInitiators = target.getRemotePorts();
		if (fcInitiators != null) {
			for (FcRemoteHbaPort fcInitiator : fcInitiators) {
				// Each logged-in initiator name must match a member exactly, case included. The
				// first hit returns true, and a null remote list or no hit gives false.
				if (initiatorsInHostGroup.contains(fcInitiator.getInitiatorName())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
    public String[] getSupportedIndicationQueries () {

        return new String[] {
                "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_SAPAvailableForElement",
                "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_SAPAvailableForElement"
        };
    }
}
