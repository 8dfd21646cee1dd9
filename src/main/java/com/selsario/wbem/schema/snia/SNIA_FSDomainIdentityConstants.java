package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_IdentityConstants;

/**
 * Description: A user, a group or a system.
 */
public class SNIA_FSDomainIdentityConstants extends CIM_IdentityConstants {

  /**
   * Class name of the identity end of quota associations.
   * SNIA_FSQuotaAppliesToPrincipalConstants.CCN_ANTECEDENT repeats this literal, so the two values
   * must change together.
   */
  public static final String CCN_NAME = "SNIA_FSDomainIdentity";

  /**
   * this is the ID of the user, group, or system/host
   */
  public static final String CPN_PRINCIPALID = "PrincipalID";

  /**
   * Defines the domain type application field for the CIM_FSQuotaConfigEntry including UNIX, Windows domain, Windows local
   */
  public static final String CPN_DOMAINTYPE = "DomainType";

  /**
   * Defines if the principal is a user a group or a system/host/node
   */
  public static final String CPN_PRINCIPALTYPE = "PrincipalType";
}
