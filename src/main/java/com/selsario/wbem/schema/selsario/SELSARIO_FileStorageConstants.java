/*
 * Names for the SELSARIO_FileStorage association, which has a SELSARIO_LocalFS group and a
 * SELSARIO_LogicalFile part. All three class names are plain literals and are not tied to any
 * constants class.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_FileStorageConstants;

public class SELSARIO_FileStorageConstants extends CIM_FileStorageConstants
{
    public static final String CCN_NAME                   = "SELSARIO_FileStorage";
    public static final String CCN_PARTCOMPONENT          = "SELSARIO_LogicalFile";
    public static final String CCN_GROUPCOMPONENT         = "SELSARIO_LocalFS";
    
    public static final String CPN_GROUPCOMPONENT         = "GroupComponent";
    public static final String CPN_PARTCOMPONENT          = "PartComponent";
}
