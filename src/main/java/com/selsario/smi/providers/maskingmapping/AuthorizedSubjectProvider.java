/*
 * Decides which host-group privileges are linked to which initiator hardware IDs by asking
 * baseSTMFService for the group's members and looking for the initiator among them. initialize
 * must run first, because it fetches the service beans from the Spring context. For host group
 * events it also builds the association instance sent with a creation or deletion indication. It
 * does this by taking one instance from each end's provider and wrapping their object paths as the
 * two reference properties.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.fc.service.FcService;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.notificationSystem.events.san.host_group.HostGroupEventData;
import com.selsario.smi.library.ViewLibrary;
import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.GenericOperationErrors;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Associates a SELSARIO_AuthorizedPrivilege (the Privilege side, a host group) with a
 * SELSARIO_StorageHardwareID (the PrivilegedElement side, an initiator). A pair is associated only
 * when that initiator is a member of the host group.
 */
public class AuthorizedSubjectProvider extends BaseAssociationProvider {
    private IscsiService iscsiService;
    private FcService fcService;
    /**
     * Assigned only in initialize. If a pair is checked before that, the NullPointerException is
     * raised inside the try in isInstanceAssociated, so it is caught there and the pair counts as
     * unassociated.
     */
    private BaseStmfService baseSTMFService;
    @Override
    public void initialize(ProviderHandle handle)
            throws WBEMException {
        super.initialize(handle);
        try {
            iscsiService = (IscsiService) SpringApplicationContext.getBean("iscsiService");
            fcService = (FcService) SpringApplicationContext.getBean("fcService");
            baseSTMFService = (BaseStmfService) SpringApplicationContext.getBean("baseSTMFService");
        } catch (Throwable th) {
            // Any failed lookup or bad cast is logged and then rethrown as a CIM other-failure
            // exception, so the caller sees initialization fail. Fields assigned before the
            // failing lookup keep their values.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to initialize instrumentation, class:%s", getClassName()), th);
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th, "EnumerateInstances", "initialize");
        }

    }
    public AuthorizedSubjectProvider() {
        // Hands the base class the two end classes, the reference property name for each end, and
        // the provider class that supplies each end's instances.
        super("SELSARIO_AuthorizedPrivilege", "SELSARIO_StorageHardwareID", "Privilege", "PrivilegedElement",
                AuthorizedPrivilegeProvider.class, StorageHardwareIDProvider.class);
    }

    /*
     * Returns the class name for this provider.
     */
    @Override
    protected String getClassName() {
        return "SELSARIO_AuthorizedSubject";
    }

    /*
     * This method determines if the data for the target instances are related.
     */
    @Override
    protected boolean isInstanceAssociated(CIMObjectPath mOPTarget, CIMInstance instAntecedent, CIMInstance instDependent) {
        // The privilege's ElementName is used as the host group name, and the hardware ID's
        // StorageID as the initiator ID that is looked up in it.
        String initiatorGroupName = (String) instAntecedent.getPropertyValue("ElementName");
        String initiatorID = (String) instDependent.getPropertyValue("StorageID");
        Boolean initiatorIsIscsi = ViewLibrary.isIscsiNode(initiatorID);
        // A null result means the ID could not be classified as iSCSI or not, so the pair is
        // logged and rejected before any service call.
        if( initiatorIsIscsi == null) {
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Passed in invalid initiatorPortID : %s", initiatorID), null);
            return false;
        }
        try
        {
            List<String> initiators = baseSTMFService.listHostGroupMember(initiatorGroupName);
            // Non-iSCSI IDs get a wwn. prefix so they compare in the member list's form. For
            // example, 2100001b32a1b2c3 becomes wwn.2100001b32a1b2c3.
            if( !initiatorIsIscsi ) {
                initiatorID = String.format("wwn.%s", initiatorID) ;
            }

            for( String initiator : initiators) {
                // The match ignores case, and the first hit returns true. An empty member list
                // falls through to false.
                if( initiator.equalsIgnoreCase(initiatorID)) {
                    return true;
                }
            }
        } catch (Throwable th) {
            // Any service failure, such as an unknown group, is logged and treated as not
            // associated, so one bad pair does not abort the caller.
            log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Error in association, class:%s", getClassName()), th);
            return false;
        }
        return false;
    }
    @Override
    public String[] getSupportedIndicationQueries () {

        // Only creation and deletion of this association are advertised as indications.
        return new String[] {
                "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_AuthorizedSubject",
                "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_AuthorizedSubject"
        };
    }

    @Override
    public CIMInstance[] constructIndicationInstances(CIMObjectPath objectPath, Object eventData) {
        // Only host group events are built here; any other event data goes to the base class.
        if( eventData instanceof HostGroupEventData ) {
            final ArrayList<CIMInstance> indicationInstances = new ArrayList<>();
            // These paths carry only a namespace and a class name, and are passed to each end's
            // provider together with the event data.
            final CIMObjectPath dependentObjectPath = new CIMObjectPath("", "", "", "Selsario", "SELSARIO_StorageHardwareID", null);
            final CIMObjectPath antecedentObjectPath = new CIMObjectPath("", "", "", "Selsario", "SELSARIO_AuthorizedPrivilege", null);
            // Only the first instance returned by each end's provider is used, so each host group
            // event yields one association instance.
            final CIMInstance instAntecedent = getProviderAntecedent().constructIndicationInstances(antecedentObjectPath, eventData)[0];
            final CIMInstance instDependent = getProviderDependent().constructIndicationInstances(dependentObjectPath, eventData)[0];
            ArrayList<CIMProperty<?>> properties = new ArrayList<>();
            // CIMDataType built from a class name is a reference type to that class, so each
            // property holds the object path of one end.
            properties.add(new CIMProperty<CIMObjectPath>(this.mPropertyNameAntecedent, new CIMDataType(mClassNameAntecedent), instAntecedent.getObjectPath(), true));
            properties.add(new CIMProperty<CIMObjectPath>(this.mPropertyNameDependent, new CIMDataType(mClassNameDependent), instDependent.getObjectPath(), true));
            // The new path keeps the scheme, host, port and namespace of the requested path but
            // names this association's class. The same reference properties serve as its keys and
            // as the instance's properties.
            CIMObjectPath opRet = new CIMObjectPath(objectPath.getScheme(), objectPath.getHost(), objectPath.getPort(), objectPath.getNamespace(), mClassName, properties.toArray(new CIMProperty<?>[properties.size()]));
            CIMInstance cimInstance = new CIMInstance(opRet, properties.toArray(new CIMProperty<?>[properties.size()]));
            indicationInstances.add(cimInstance);
            return indicationInstances.toArray(new CIMInstance[indicationInstances.size()]);
        } else {
            return super.constructIndicationInstances(objectPath, eventData);
        }
    }
}
