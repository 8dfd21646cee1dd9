// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

/**
 * What a pull operation returns: instances, or instances with their paths.
 */
enum OperationIteratorType {
    INSTANCE,
    INSTANCEWITHPATH
}
