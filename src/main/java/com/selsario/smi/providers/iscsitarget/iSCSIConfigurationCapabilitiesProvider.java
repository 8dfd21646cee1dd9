package com.selsario.smi.providers.iscsitarget;

import com.ws.wbem.CloseableAddableIterator;

/**
 * The capabilities of the array's iSCSI configuration service: one instance for the array.
 */
public class iSCSIConfigurationCapabilitiesProvider extends iSCSIBaseProvider {

    @Override
    protected void fillData(CloseableAddableIterator<iSCSIElementData> pIter, String[] pPropertyList) {
        pIter.add(newArrayData(pPropertyList));
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_iSCSIConfigurationCapabilities";
    }
}
