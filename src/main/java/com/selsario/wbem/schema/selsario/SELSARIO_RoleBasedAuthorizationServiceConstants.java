/*
 * Holds the CIM class name of the role based authorization service with the property, method and
 * argument names that callers pass as strings when reading the service or invoking its methods.
 * Each value is a plain string, so a misspelled name is not caught at compile time and only shows
 * up when the call reaches the server.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RoleBasedAuthorizationServiceConstants;

/**
 * SELSARIO_RoleBasedAuthorizationService
 * <p>
 * Role Based Authorization Service
 * <p>
 * Provides the methods to assign roles to identities, modify and show roles, and assign, remove and show access
 * privileges.
 */

public class SELSARIO_RoleBasedAuthorizationServiceConstants extends CIM_RoleBasedAuthorizationServiceConstants {

    /**
     * Five association classes repeat this literal instead of referencing it: the capabilities,
     * conforms-to-profile, depends-on, for-system and roles associations. A rename must update all
     * of them.
     */
    public final static String CCN_NAME = "SELSARIO_RoleBasedAuthorizationService";

    /**
     * The for-system association requires the hosted service and its system to share the system's
     * name and keys, so the values under these two property names must agree with the system
     * instance.
     */
    public final static String CPN_SYSTEMCREATIONCLASSNAME = "SystemCreationClassName";

    public final static String CPN_SYSTEMNAME = "SystemName";

    public final static String CPN_CREATIONCLASSNAME = "CreationClassName";

    public final static String CPN_NAME = "Name";

    public final static String CPN_ELEMENTNAME = "ElementName";

    /**
     * <p>
     * Assign Roles to an Identity
     * </p>
     */
    public final static String CMN_ASSIGNROLES = "AssignRoles";

    /**
     * Argument names are scoped by their method prefix even where the string repeats, as Roles
     * does here and under ShowRoles, so use the constant that matches the method being invoked.
     */
    public final static String CAN_ASSIGNROLES_IDENTITY = "Identity";

    public final static String CAN_ASSIGNROLES_ROLES = "Roles";

    /**
     * <p>
     * Modify Role
     * </p>
     */
    public final static String CMN_MODIFYROLE = "ModifyRole";

    public final static String CAN_MODIFYROLE_PRIVILEGES = "Privileges";

    /**
     * This argument string is not the association class name SELSARIO_RoleLimitedToTarget; the two
     * differ by the trailing s and must not be swapped.
     */
    public final static String CAN_MODIFYROLE_ROLELIMITEDTOTARGETS = "RoleLimitedToTargets";

    public final static String CAN_MODIFYROLE_ROLE = "Role";

    /**
     * <p>
     * Show Roles
     * </p>
     */
    public final static String CMN_SHOWROLES = "ShowRoles";

    public final static String CAN_SHOWROLES_SUBJECT = "Subject";

    public final static String CAN_SHOWROLES_TARGET = "Target";

    public final static String CAN_SHOWROLES_ROLES = "Roles";

    public final static String CAN_SHOWROLES_PRIVILEGES = "Privileges";

    /**
     * <p>
     * Assign Access
     * </p>
     */
    public final static String CMN_ASSIGNACCESS = "AssignAccess";

    /**
     * Subject and Target carry the same strings under ShowRoles, AssignAccess, RemoveAccess and
     * ShowAccess.
     */
    public final static String CAN_ASSIGNACCESS_SUBJECT = "Subject";

    public final static String CAN_ASSIGNACCESS_PRIVILEGEGRANTED = "PrivilegeGranted";

    public final static String CAN_ASSIGNACCESS_ACTIVITIES = "Activities";

    public final static String CAN_ASSIGNACCESS_ACTIVITYQUALIFIERS = "ActivityQualifiers";

    public final static String CAN_ASSIGNACCESS_QUALIFIERFORMATS = "QualifierFormats";

    public final static String CAN_ASSIGNACCESS_TARGET = "Target";

    public final static String CAN_ASSIGNACCESS_PRIVILEGE = "Privilege";

    /**
     * <p>
     * Remove Access
     * </p>
     */
    public final static String CMN_REMOVEACCESS = "RemoveAccess";

    public final static String CAN_REMOVEACCESS_SUBJECT = "Subject";

    public final static String CAN_REMOVEACCESS_PRIVILEGE = "Privilege";

    public final static String CAN_REMOVEACCESS_TARGET = "Target";


    /**
     * <p>
     * Show Access
     * </p>
     */
    public final static String CMN_SHOWACCESS = "ShowAccess";

    public final static String CAN_SHOWACCESS_SUBJECT = "Subject";

    public final static String CAN_SHOWACCESS_TARGET = "Target";

    public final static String CAN_SHOWACCESS_OUTSUBJECTS = "OutSubjects";

    public final static String CAN_SHOWACCESS_OUTTARGETS = "OutTargets";

    public final static String CAN_SHOWACCESS_PRIVILEGES = "Privileges";


    /**
     * <p>
     * StartService
     * </p>
     */
    public final static String CMN_STARTSERVICE = "StartService";

    /**
     * <p>
     * StopService
     * </p>
     */
    public final static String CMN_STOPSERVICE = "StopService";

    /**
     * <p>
     * ChangeAffectedElementsAssignedSequence
     * </p>
     */
    public final static String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";

    /**
     * StartService and StopService, above, have no argument constants, so this class offers no
     * argument names for them.
     */
    public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";

    public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";

    public final static String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";

    /**
     * <p>
     * RequestStateChange
     * </p>
     */
    public final static String CMN_REQUESTSTATECHANGE = "RequestStateChange";

    public final static String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";

    public final static String CAN_REQUESTSTATECHANGE_JOB = "Job";

    public final static String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";

}
