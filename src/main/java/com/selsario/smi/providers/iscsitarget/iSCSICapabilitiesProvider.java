/*
 * Publishes one capabilities instance per array, keyed by the InstanceID from newArrayData. To the
 * base ElementName it adds the minimum and maximum supported iSCSI specification versions and the
 * authentication methods None and CHAP.
 */
package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;

import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger8;

/**
 * The iSCSI capabilities of the array: the iSCSI versions it speaks and the authentication
 * methods its targets offer (none or CHAP).
 */
public class iSCSICapabilitiesProvider extends iSCSIBaseProvider {

    @Override
    protected void fillData(CloseableAddableIterator<iSCSIElementData> pIter, String[] pPropertyList) {
        // A single element is added, so each enumeration yields one instance.
        pIter.add(newArrayData(pPropertyList));
    }

    @Override
    protected List<CIMProperty<?>> getProperties(iSCSIElementData data) {
        // The base ElementName and Description come first, and generateInstance later puts the key
        // in front of them; the fixed SMIConst values are appended after.
        List<CIMProperty<?>> props = super.getProperties(data);
        props.add(new CIMProperty<UnsignedInteger8>("MinimumSpecificationVersionSupported", CIMDataType.UINT8_T,
                SMIConst.iSCSIMinimumSpecificationVersionSupported));
        props.add(new CIMProperty<UnsignedInteger8>("MaximumSpecificationVersionSupported", CIMDataType.UINT8_T,
                SMIConst.iSCSIMaximumSpecificationVersionSupported));
        // Both methods are always listed, in the order None then CHAP, each converted from its
        // enum value to a UINT16.
        props.add(new CIMProperty<UnsignedInteger16[]>("AuthenticationMethodsSupported", CIMDataType.UINT16_ARRAY_T,
                new UnsignedInteger16[] {new UnsignedInteger16(SMIConst.AuthenticationMethodsSupported.None.getValue()),
                        new UnsignedInteger16(SMIConst.AuthenticationMethodsSupported.CHAP.getValue()) }));
        return props;
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_iSCSICapabilities";
    }
}
