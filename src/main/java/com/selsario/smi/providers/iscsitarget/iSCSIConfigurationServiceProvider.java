/*
 * Publishes one iSCSI configuration service per enumeration, keyed by the four system keys: the
 * entire-array scoping system and, as Name, the array management address.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;

/**
 * The iSCSI configuration service of the array, hosted by the array system.
 */
public class iSCSIConfigurationServiceProvider extends iSCSIBaseProvider {

    @Override
    protected void fillData(CloseableAddableIterator<iSCSIElementData> pIter, String[] pPropertyList) {
        // No InstanceID is set, so generateInstance keys this element by the four system fields;
        // with no ElementName or Description either, the instance carries only its keys.
        iSCSIElementData data = new iSCSIElementData(pPropertyList);
        data.setSystemCreationClassName(StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.EntireArray));
        data.setSystemName(StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray));
        data.setCreationClassName(getClassName());
        data.setName(clusterService.getArrayManagementAddress());
        pIter.add(data);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_iSCSIConfigurationService";
    }
}
