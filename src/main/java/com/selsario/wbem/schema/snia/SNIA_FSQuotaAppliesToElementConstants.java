package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_DependencyConstants;

/**
 * An association between a FSQuotaSettingData instance and the services namespace that supports it.
 */
public class SNIA_FSQuotaAppliesToElementConstants extends CIM_DependencyConstants {

  /**
   * Class name of the association. Being static, this field is picked by the type named in the
   * reference, so a superclass field with the same name does not replace it.
   */
  public static final String CCN_NAME = "SNIA_FSQuotaAppliesToElement";
  /**
   * Same literal as SNIA_FSQuotaConfigEntryConstants.CCN_NAME, written out again rather than
   * referenced, so a rename there must be repeated here.
   */
  public static final String CCN_DEPENDENT = "SNIA_FSQuotaConfigEntry";

  /**
   * The Dependent represents quota setting data in which the association is made from to the services namespace that supports it
   */
  public static final String CPN_DEPENDENT = "Dependent";
}
