/*
 * Names an ownership association with no superclass; CCN_OWNINGELEMENT equals
 * CIM_ManagedElementConstants.CCN_NAME, while CCN_OWNEDELEMENT names a collection class.
 */
package com.selsario.wbem.schema.cim;

public class CIM_OwningCollectionElementConstants
{

  public static final String CCN_NAME = "CIM_OwningCollectionElement";
  public static final String CCN_OWNEDELEMENT = "CIM_Collection";
  public static final String CCN_OWNINGELEMENT = "CIM_ManagedElement";
  public static final String CPN_OWNINGELEMENT = "OwningElement";
  public static final String CPN_OWNEDELEMENT = "OwnedElement";

}
