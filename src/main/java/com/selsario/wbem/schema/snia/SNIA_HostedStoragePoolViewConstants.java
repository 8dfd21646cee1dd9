/*
 * Gives SNIA_HostedStoragePoolView its own class name and takes every other constant from
 * CIM_HostedStoragePoolViewConstants.
 */
package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_HostedStoragePoolViewConstants;

public class SNIA_HostedStoragePoolViewConstants extends CIM_HostedStoragePoolViewConstants {

    public final static String CCN_NAME = "SNIA_HostedStoragePoolView";

}
