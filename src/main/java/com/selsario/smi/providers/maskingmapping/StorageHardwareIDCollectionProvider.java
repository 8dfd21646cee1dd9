package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseStmfService;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.iscsi.service.IscsiService;
import com.selsario.skywalk.san.sanGroups.dto.HostGroup;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * Corresponding to CIM class SELSARIO_StorageHardwareIDCollection, one instance per host group.
 *
 */
public class StorageHardwareIDCollectionProvider extends BaseProvider<StorageHardwareIDCollectionData> {

  // Server side API related init.
  private IscsiService iSCSIService;
  private ClusterService clusterService;
  private BaseStmfService baseStmfService;

  @Override
  public void initialize(ProviderHandle handle) throws WBEMException {
    super.initialize(handle);

    // Initialize references to server-side APIs we will use.
    try {
      // Any failure looking up these beans, such as a missing bean or a wrong type, is logged and
      // rethrown as a CIM failure, so the provider never runs with unset services.
      iSCSIService = (IscsiService) SpringApplicationContext.getBean("iscsiService");
      clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
      baseStmfService = (BaseStmfService) SpringApplicationContext.getBean("baseSTMFService");

    } catch (Throwable th) {
      log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to initialize instrumentation, class:%s", getClassName()), th);
      throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_StorageHardwareIDCollection"), th, "EnumerateInstances", "initialize");
    }
  }

  /**
   * Generate a CIM instance.
   * @param pOP object path.
   * @param storage instance of the class data.
   * @return CIM representation of the Data.
   * @throws javax.wbem.WBEMException WBEM Exception
   */
  @Override
  protected CIMInstance generateInstance(CIMObjectPath pOP, StorageHardwareIDCollectionData storage) throws WBEMException {

    String classname = pOP.getObjectName();
    // Build key value pairs.
    try {
      CIMProperty<?>[] keys = getKeys(storage);

      // Build object path.
      CIMObjectPath op = new CIMObjectPath(pOP.getScheme(),
              pOP.getHost(),
              pOP.getPort(),
              pOP.getNamespace(),
              mClassName,
              keys);

      // Build properties.
      CIMProperty<?>[] props = getProperties(storage, classname, keys);

      // Build instance.
      return new CIMInstance(op, props);
    } catch (Throwable th) {
      // Any error while building the instance becomes CIM_ERR_FAILED carrying only the message
      // text; the original exception is not attached.
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
    }
  }

  @Override
  protected void getInstrumentationData(CloseableAddableIterator<StorageHardwareIDCollectionData> pIter,
                                        String[] pPropertyList) throws WBEMException {

    try {
      // Loop through all host groups.
      List<HostGroup> hostGroups = baseStmfService.listHostGroup();

      // One instance per host group, so an empty list gives an empty enumeration. A ZebiException
      // drops only the current group, while any other error aborts the whole enumeration.
      for (HostGroup hostGroup : hostGroups) {
        try {
          StorageHardwareIDCollectionData storage = new StorageHardwareIDCollectionData(pPropertyList);

          String elementName = encodeElementName(hostGroup.getIntendedProtocol(), hostGroup.getHostGroupName());
          String instanceID = encodeInstanceID(elementName);

          storage.setInstanceID(instanceID);
          storage.setElementName(elementName);
          pIter.add(storage);

        } catch (ZebiException ex) {
          String msg = String.format("Unexpected error enumerating %s instances. msg:%s", getClassName(), ex.getMessage());
          log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
        }
      }
    } catch (Throwable th) {
      log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unable to talk to instrumentation, %s:getInstrumentationData", getClassName()), th);
      throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_StorageHardwareIDCollection"), th, "EnumerateInstances", "GetInstrumentationData");
    } finally {
      // Runs on success and failure alike, so the iterator is always marked complete.
      pIter.done();
    }
  }

  /**
   * Get CIM keys.
   * @param storage storage hardware id collection data.
   * @return CIM properties.
   */
  private CIMProperty<?>[] getKeys(StorageHardwareIDCollectionData storage) {

    // Instruct OOTX to generate keys in right order.
    CIMProperty<?>[] keys = {
            new CIMProperty("InstanceID", CIMDataType.STRING_T, storage.getInstanceID(), true)};
    // getProperties copies keys[0] as InstanceID, so InstanceID must stay the first key.
    return keys;
  }

  /**
   * Get CIM properties.
   * @param storage storage hardware id collection data.
   * @param keys key values.
   * @return CIM properties.
   */
  private CIMProperty<?>[] getProperties(StorageHardwareIDCollectionData storage, String pClassname, CIMProperty<?>[] keys) {

    // Set properties.
    CIMProperty<?>[] props = {
            // copy key from above.
            keys[0],
            new CIMProperty("ElementName", CIMDataType.STRING_T, storage.getElementName())
    };
    return props;
  }

  @Override
  protected String getClassName() {
    // Must match the class name literal used in this provider's exception paths.
    return "SELSARIO_StorageHardwareIDCollection";
  }

  // Encodes the element name from the id type and id name
  private String encodeElementName(String protocol, String name) {
    // Any protocol other than "fc", compared without case, falls back to iSCSI; a null protocol
    // throws NullPointerException.
    SMIConst.StorageIDType idType = SMIConst.StorageIDType.iSCSIName;
    SMIConst.ConnectionType connectionType = SMIConst.ConnectionType.iSCSI;

    if (protocol.equalsIgnoreCase("iscsi")) {
      idType = SMIConst.StorageIDType.iSCSIName;
      connectionType = SMIConst.ConnectionType.iSCSI;
    }

    if (protocol.equalsIgnoreCase("fc")) {
      idType = SMIConst.StorageIDType.PortWWN;
      connectionType = SMIConst.ConnectionType.FibreChannel;
    }

    // Example: group "hg1" with protocol "FC" gives the suffix, the PortWWN text, the FibreChannel
    // text and "hg1" joined by "_". The parse methods below split on "_" into at most four
    // fields, so the group name may itself contain "_".
    return String.format("%s_%s_%s_%s", getClassSuffix(), idType.toString(), connectionType.toString(), name);
  }

  // Returns the instance id from the element name
  private String encodeInstanceID(String elementName) {
    return String.format("%s:%s", getClassSchema(), elementName);
  }

  // Parses the idType field from the instanceId
  public static UnsignedInteger16 parseInstanceIDType(String instanceId) {
    // Defaults to iSCSIName when the ID does not split into four fields or the second field is
    // neither known type.
    UnsignedInteger16 idType = new UnsignedInteger16(SMIConst.StorageIDType.iSCSIName.getValue());

    // The split is limited to four fields, so the group name keeps any "_" it contains; a null ID
    // throws NullPointerException.
    String[] components = instanceId.split("_", 4);

    if (null != components && 4 == components.length) {
      if (SMIConst.StorageIDType.iSCSIName.toString().equals(components[1])) {
        idType = new UnsignedInteger16(SMIConst.StorageIDType.iSCSIName.getValue());
      }
      if (SMIConst.StorageIDType.PortWWN.toString().equals(components[1])) {
        idType = new UnsignedInteger16(SMIConst.StorageIDType.PortWWN.getValue());
      }
    }

    return idType;
  }

  // Parses the group field from the instance id
  public static String parseIDGroup(String instanceId) {
    String groupName = "";

    String[] components = instanceId.split("_", 4);

    // The group is the fourth field; any other field count leaves the empty string.
    if (null != components && 4 == components.length) {
      groupName = components[3];
    }

    return groupName;
  }
}
