package com.selsario.smi.providers.iscsitarget;

import com.selsario.skywalk.iscsi.dto.IscsiTpg;
import com.ws.wbem.CloseableAddableIterator;

/**
 * One portal group for each iSCSI target portal group of this controller. The Description is the
 * controller name, which HostediSCSIPortalGroupProvider matches against the controller's
 * ElementName.
 */
public class iSCSIPortalGroupProvider extends iSCSIBaseProvider {

    @Override
    protected void fillData(CloseableAddableIterator<iSCSIElementData> pIter, String[] pPropertyList) {
        for (IscsiTpg tpg : iscsiService.getTargetPortalGroupList()) {
            iSCSIElementData data = new iSCSIElementData(pPropertyList);
            data.setInstanceID(String.format("%s:%s_%s", getClassSchema(), getClassName(), tpg.getName()));
            data.setElementName(tpg.getName());
            data.setDescription(clusterService.getLocalControllerName());
            pIter.add(data);
        }
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_iSCSIPortalGroup";
    }
}
