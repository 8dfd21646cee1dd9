package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementCapabilitiesConstants;

public class SELSARIO_ExportedFileShareCapabilitiesOfFESConstants extends CIM_ElementCapabilitiesConstants {

    public static final String CCN_NAME = "SELSARIO_ExportedFileShareCapabilitiesOfFES";
    /**
     * Taken from the capabilities class. The managed element below is a literal that also appears
     * in SELSARIO_FESAffectsFileShareConstants.
     */
    public static final String CCN_CAPABILITIES = SELSARIO_ExportedFileShareCapabilitiesConstants.CCN_NAME;
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_FileExportService";

    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public static final String CPN_CAPABILITIES = "Capabilities";

}
