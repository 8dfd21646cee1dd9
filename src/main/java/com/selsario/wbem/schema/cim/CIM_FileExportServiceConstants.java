package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_FileExportService
 */
public class CIM_FileExportServiceConstants extends CIM_ServiceConstants {
   /** Class CIM_FileExportService class name */
   public static final String CCN_NAME = "CIM_FileExportService";

}
