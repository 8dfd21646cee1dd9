package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RoleLimitedToTargetConstants;

/**
 * SELSARIO_RoleLimitedToTarget
 * Description: An instance of this class specifies that the objects referenced via the TargetElement reference are to
 * be treated as targets (operands) of any Privilege in the Role referenced using the DefiningRole reference. This
 * means that any SubjectOfActivity referenced in a Privilege of the Role defined in DefiningReference shall only be
 * executed on the TargetElement referenced. Otherwise, the ActivityExecuted should not be allowed. For composite
 * Roles, the TargetElement is limited for all Privilege instances in the Composite Role and each of the Role
 * instances that can be traversed from the Composite Role using the ComponentRole association. Note that the
 * activities affected may be limited but not the target. The target will always be a WBEMServer or subclass.
 */
public class SELSARIO_RoleLimitedToTargetConstants extends CIM_RoleLimitedToTargetConstants {

    public final static String CCN_NAME = "SELSARIO_RoleLimitedToTarget";

    /**
     * Per the class description, the target is always a WBEMServer or a subclass of it. This
     * string differs from SELSARIO_WBEMServerSystem, which is used by the ForSystem and
     * RolesForSystem associations.
     */
    public static final String CCN_TARGETELEMENT = "SELSARIO_WBEMServer";

    /**
     * This is the same literal as CCN_NAME in SELSARIO_RoleConstants.
     */
    public final static String CCN_DEFININGROLE = "SELSARIO_Role";

    public static final String CPN_DEFININGROLE = "DefiningRole";

    public static final String CPN_TARGETELEMENT = "TargetElement";


}
