package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_SystemSpecificCollectionConstants;

/**
 * This aggregates StorageExtents, spread over a domain, to provide the required redundancy and recovery capabilities for the StorageExtents.
 */
public class SNIA_FailoverStorageExtentsCollectionConstants extends CIM_SystemSpecificCollectionConstants {

  /**
   * Only the class name is declared here. All other names come from the superclass.
   */
  public static final String CCN_NAME = "SNIA_FailoverStorageExtentsCollection";
}
