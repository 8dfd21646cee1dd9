package com.selsario.smi.providers.iscsitarget;

import com.selsario.skywalk.iscsi.dto.IscsiTarget;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;

/**
 * One iSCSI node for each iSCSI target, named by its IQN. SystemName is the controller that holds
 * the target, which ControlleriSCSINodeProvider matches against the controller's ElementName.
 * The iSCSI protocol endpoints are the same targets under their own class.
 */
public class iSCSINodeProvider extends iSCSIBaseProvider {

    @Override
    protected void fillData(CloseableAddableIterator<iSCSIElementData> pIter, String[] pPropertyList) {
        for (IscsiTarget target : iscsiService.getIscsiTargetList()) {
            pIter.add(targetData(pPropertyList, target));
        }
    }

    private iSCSIElementData targetData(String[] pPropertyList, IscsiTarget target) {
        iSCSIElementData data = new iSCSIElementData(pPropertyList);
        data.setSystemCreationClassName(StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.LocalController));
        data.setSystemName(null != target.getNodeName() ? target.getNodeName() : clusterService.getLocalControllerName());
        data.setCreationClassName(getClassName());
        data.setName(target.getTargetName());
        data.setElementName(null != target.getTargetAlias() ? target.getTargetAlias() : target.getTargetName());
        return data;
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_iSCSINode";
    }
}
