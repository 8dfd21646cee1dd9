package com.selsario.wbem.schema.selsario;

/**
 * Has no parent class; its single property name is lowercase url.
 */
public class SELSARIO_JSR48ProviderAdapterClassPathConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_JSR48ProviderAdapterClassPath";
    
    // Constants for the property name url
    public static final String CPN_URL = "url";
}
