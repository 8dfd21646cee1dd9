/*
 * Supplies the SNIA_OperationalPowerManifestCollection class name with ElementName and IsDefault,
 * the same two property names as the file-system statistics manifest collection.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_SystemSpecificCollectionConstants;

public class SNIA_OperationalPowerManifestCollectionConstants extends CIM_SystemSpecificCollectionConstants {

    public final static String CCN_NAME = "SNIA_OperationalPowerManifestCollection";

    // property names
    public final static String CPN_ELEMENTNAME = "ElementName";
    public final static String CPN_ISDEFAULT = "IsDefault";

}
