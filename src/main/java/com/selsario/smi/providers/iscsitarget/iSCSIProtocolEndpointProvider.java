package com.selsario.smi.providers.iscsitarget;

import com.selsario.smi.providers.common.SMIConst;

import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;

/**
 * One iSCSI target endpoint for each iSCSI target, keyed like its node: SystemName is the
 * controller that holds the target and Name its IQN.
 */
public class iSCSIProtocolEndpointProvider extends iSCSINodeProvider {

    @Override
    protected List<CIMProperty<?>> getProperties(iSCSIElementData data) {
        List<CIMProperty<?>> props = super.getProperties(data);
        props.add(new CIMProperty<UnsignedInteger16>("Role", CIMDataType.UINT16_T,
                new UnsignedInteger16(SMIConst.ProtocolEndpointRole.Target.getValue())));
        props.add(new CIMProperty<UnsignedInteger16>("ProtocolIFType", CIMDataType.UINT16_T,
                new UnsignedInteger16(SMIConst.ProtocolIFType.Other.getValue())));
        props.add(new CIMProperty<String>("OtherTypeDescription", CIMDataType.STRING_T, "iSCSI"));
        return props;
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_iSCSIProtocolEndpoint";
    }
}
