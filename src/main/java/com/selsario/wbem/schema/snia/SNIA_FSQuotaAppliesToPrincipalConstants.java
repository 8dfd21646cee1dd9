package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_DependencyConstants;

/**
 * An association between a quota setting (SettingData) and a user or group (Identity).
 */
public class SNIA_FSQuotaAppliesToPrincipalConstants extends CIM_DependencyConstants {

  /**
   * Class name of the association linking a quota entry to a user or group.
   */
  public static final String CCN_NAME = "SNIA_FSQuotaAppliesToPrincipal";
  /**
   * Must stay equal to SNIA_FSQuotaConfigEntryConstants.CCN_NAME, which is the class on the
   * Dependent end.
   */
  public static final String CCN_DEPENDENT = "SNIA_FSQuotaConfigEntry";
  /**
   * Must stay equal to SNIA_FSDomainIdentityConstants.CCN_NAME, which is the class on the
   * Antecedent end.
   */
  public static final String CCN_ANTECEDENT = "SNIA_FSDomainIdentity";

  /**
   * The Antecedent represents the user or group(s) that quota setting data applies to
   */
  public static final String CPN_ANTECEDENT = "Antecedent";

  /**
   * The Dependent represents the quota setting data in which the association is made from to the user or group data
   */
  public static final String CPN_DEPENDENT = "Dependent";
}
