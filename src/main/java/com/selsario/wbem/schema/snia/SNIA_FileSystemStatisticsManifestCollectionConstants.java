/*
 * Supplies the class name and two property names, ElementName and IsDefault, for
 * SNIA_FileSystemStatisticsManifestCollection, adding them to the inherited collection constants.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_SystemSpecificCollectionConstants;

public class SNIA_FileSystemStatisticsManifestCollectionConstants extends CIM_SystemSpecificCollectionConstants {

    public final static String CCN_NAME = "SNIA_FileSystemStatisticsManifestCollection";

    // property names
    public final static String CPN_ELEMENTNAME = "ElementName";
    public final static String CPN_ISDEFAULT = "IsDefault";

}
