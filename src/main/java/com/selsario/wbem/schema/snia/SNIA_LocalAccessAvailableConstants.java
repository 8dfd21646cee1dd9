/*
 * Holds the class name SNIA_LocalAccessAvailable, three property names and two CIM class names.
 * Unlike its neighbours it extends no constants class, so only these six fields are reachable
 * through it.
 */
package com.selsario.wbem.schema.snia;

public class SNIA_LocalAccessAvailableConstants {

    public final static String CCN_NAME = "SNIA_LocalAccessAvailable";
    
    /**
     * These two class-name constants pair by name with CPN_FILESYSTEM and CPN_FILESERVER below.
     */
    public final static String CCN_FILESYSTEM = "CIM_LocalFileSystem";
    
    public final static String CCN_FILESERVER = "CIM_ComputerSystem";
    
    // property names
    public final static String CPN_FILESERVER = "FileServer";
    public final static String CPN_FILESYSTEM = "FileSystem";
    public final static String CPN_LOCALACCESSPOINT = "LocalAccessPoint";

}
