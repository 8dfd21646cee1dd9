package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ServiceAffectsElementConstants;

/**
 * Association between the file export service and the file shares it affects.
 */
public class SELSARIO_FESAffectsFileShareConstants extends CIM_ServiceAffectsElementConstants  {

    public static final String CCN_NAME = "SELSARIO_FESAffectsFileShare";
    /**
     * Both ends are literals shared with SELSARIO_ExportedSettingForFileShareConstants and
     * SELSARIO_ExportedFileShareCapabilitiesOfFESConstants; rename all of them together.
     */
    public static final String CCN_AFFECTEDELEMENT = "SELSARIO_FileShare";
    public static final String CCN_AFFECTINGELEMENT = "SELSARIO_FileExportService";

    public static final String CPN_AFFECTINGELEMENT = "AffectingElement";
    public static final String CPN_AFFECTEDELEMENT = "AffectedElement";

}
