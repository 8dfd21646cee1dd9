package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_DependencyConstants;

/**
 * An association between a quota setting (SettingData) and a file system tree/path.
 */
public class SNIA_FSQuotaAppliesToTreeConstants extends CIM_DependencyConstants {

  /**
   * Class name of the association linking a quota entry to a file system tree.
   */
  public static final String CCN_NAME = "SNIA_FSQuotaAppliesToTree";
  /**
   * Must stay equal to SNIA_FSQuotaConfigEntryConstants.CCN_NAME, like the Dependent ends of the
   * other quota associations.
   */
  public static final String CCN_DEPENDENT = "SNIA_FSQuotaConfigEntry";
  /**
   * This end is a CIM class, not an SNIA one, so no constants class in this package holds the same
   * literal.
   */
  public static final String CCN_ANTECEDENT = "CIM_LogicalFile";

  /**
   * The Antecedent represents the file system, directory or file that quota setting data applies to
   */
  public static final String CPN_ANTECEDENT = "Antecedent";

  /**
   * The Dependent represents the quota setting data in which the association is made from to the file system, directory or file
   */
  public static final String CPN_DEPENDENT = "Dependent";
}
