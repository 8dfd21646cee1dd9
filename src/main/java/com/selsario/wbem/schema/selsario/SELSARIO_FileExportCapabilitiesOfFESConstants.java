package com.selsario.wbem.schema.selsario;

/**
 * Links SELSARIO_FileExportService, the CCN_MANAGEDELEMENT end, to SELSARIO_FESConfigCapabilities. The
 * CPN_ fields name the two reference properties.
 */
public class SELSARIO_FileExportCapabilitiesOfFESConstants extends com.selsario.wbem.schema.cim.CIM_ElementCapabilitiesConstants
{
   public static final String CCN_NAME = "SELSARIO_FileExportCapabilitiesOfFES";

   
   public static final String CCN_CAPABILITIES = "SELSARIO_FESConfigCapabilities";
   public static final String CCN_MANAGEDELEMENT = "SELSARIO_FileExportService";
   
   
   public static final String CPN_MANAGEDELEMENT = "ManagedElement";
   public static final String CPN_CAPABILITIES = "Capabilities";
   
}
