package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_FileExportServiceConstants;

/**
 * This service allows you to assign services to a resource or resources with access to an ExportedFileShare or Features to a ExportedFileShare, 
 * etc.The service is also used to create and delete the file shares, an instance of CIM_ExportedFileShare that represents 
 * directories with defined Features that are exported by a specific protocol (NFS, CIFS, HTTP, etc.).
 */
public class SNIA_FileExportServiceConstants extends CIM_FileExportServiceConstants {

  /**
   * Class name. Being static, this value is picked by the type in the reference, not by any
   * same-named superclass field.
   */
  public static final String CCN_NAME = "SNIA_FileExportService";

  /**
   * "SNIA_" is part of the method name, so this is a separate method from CreateExportedShare and
   * has its own parameter constants. Only this variant takes ElementName and Comment. When
   * TheShare is given, the ignored fields are Goal, Root and SharePath. For plain
   * CreateExportedShare they are Goal and SharedElementPath.
   */
  public static final String CMN_SNIA_CREATEEXPORTEDSHARE = "SNIA_CreateExportedShare";

  /**
   * SNIA_CreateExportedShare input parameter ( in , string )
   * 
   * Create a ExportedFileShare with this alias.
   */
  public static final String CAN_SNIA_CREATEEXPORTEDSHARE_ELEMENTNAME = "ElementName";

  /**
   * SNIA_CreateExportedShare input parameter ( in , string )
   * 
   * Comment associated with the new file share
   */
  public static final String CAN_SNIA_CREATEEXPORTEDSHARE_COMMENT = "Comment";

  /**
   * SNIA_CreateExportedShare output parameter ( property(ref) )
   */
  public static final String CAN_SNIA_CREATEEXPORTEDSHARE_JOB = "Job";

  /**
   * SNIA_CreateExportedShare input parameter ( in , property(ref) )
   * 
   * Creates a new ExportedFileShare for this directory.
   */
  public static final String CAN_SNIA_CREATEEXPORTEDSHARE_ROOT = "Root";

  /**
   * SNIA_CreateExportedShare input parameter ( property(ref) )
   * 
   * The createExportedFileShare method requires that only an LocalFileSystem reference be in this array.   If the defined (via the Directory parameter) 
   * reference is null then this value is used to represent the root of a ExportedFileShare. If this is null then a directory relative to the root implicitly is defined (via the Directory parameter).
   */
  public static final String CAN_SNIA_CREATEEXPORTEDSHARE_SHAREDELEMENTPATH = "SharedElementPath";

  /**
   * SNIA_CreateExportedShare input parameter ( property(ref) )
   * 
   * Services used (effectively represents QOS and security, etc.) for the new file share (exported by a specific protocol).
   */
  public static final String CAN_SNIA_CREATEEXPORTEDSHARE_GOAL = "Goal";

  /**
   * SNIA_CreateExportedShare input parameter ( property(ref) )
   * 
   * Represents an incomplete ExportedFileShare created, this parameter is optional. If set, then the instance is only partially defined and still needs modification calls.
   * A read back operation will always return a complete definition   of the instance. If this parameter is specified the following fields 
   * (if defined) will be ignored (or error returned): Goal, Root, or SharePath. The partial instance must have a state 
   * in the non-configured state and a PropertiesState property which equals "incomplete". The Directory association must still be defined.
   */
  public static final String CAN_SNIA_CREATEEXPORTEDSHARE_THESHARE = "TheShare";

  /**
   * SNIA_CreateExportedShare input parameter ( property )
   * 
   * May not be supported on some systems. If set this value is used 
   * as the default UID to map non-root user UIDs to root. If not 
   * set then the storage solution's default value is used.
   */
  public static final String CAN_SNIA_CREATEEXPORTEDSHARE_DEFAULTUSERID = "DefaultUserId";

  /**
   * SNIA_CreateExportedShare input parameter ( property(array) )
   * 
   * Permitted Remote users that have root access to this ExportedFileShare.
   */
  public static final String CAN_SNIA_CREATEEXPORTEDSHARE_ROOTACCESSHOSTS = "RootAccessHosts";

  /**
   * SNIA_CreateExportedShare input parameter ( property(array) )
   * 
   * The ports used by this ExportedFileShare.
   */
  public static final String CAN_SNIA_CREATEEXPORTEDSHARE_ACCESSPOINTPORTS = "AccessPointPorts";

  /**
   * Takes the same inputs as SNIA_CreateExportedShare plus InUseOptions and WaitTime. A partial
   * TheShare must be in the Modifying state here, not the non-configured state required on create.
   */
  public static final String CMN_SNIA_MODIFYEXPORTEDSHARE = "SNIA_ModifyExportedShare";

  /**
   * SNIA_ModifyExportedShare input parameter ( in , string )
   * 
   * Modify the ElementName of the ExportedFileShare to have this name
   */
  public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_ELEMENTNAME = "ElementName";

  /**
   * SNIA_ModifyExportedShare input parameter ( in , string )
   * 
   * Comment associated with the file share
   */
  public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_COMMENT = "Comment";

  /**
   * SNIA_ModifyExportedShare output parameter ( property(ref) )
   */
  public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_JOB = "Job";

  /**
   * SNIA_ModifyExportedShare input parameter ( in , property(ref) )
   * 
   * Modifies the ExportedFileShare for this directory.
   */
  public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_ROOT = "Root";

  /**
   * SNIA_ModifyExportedShare input parameter ( property(ref) )
   * 
   * Modifies ExportedFileShare for this directory.
   * If the defined (via the Directory parameter) reference is null then this value is used to represent the root of a ExportedFileShare. If this is null then a directory relative to the root implicitly is defined (via the Directory parameter).
   */
  public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_SHAREDELEMENTPATH = "SharedElementPath";

  /**
   * SNIA_ModifyExportedShare input parameter ( property(ref) )
   * 
   * Services used (effectively represents QOS and security, etc.) for the file share (exported by a specific protocol).
   */
  public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_GOAL = "Goal";

  /**
   * SNIA_ModifyExportedShare input parameter ( property(ref) )
   * 
   * Represents incomplete ExportedFileShare modified, this parameter is optional. If set, then the instance is only partially defined and still needs modification calls.
   * A read back operation will always return a complete definition of the instance. If this parameter is specified the following fields (if defined) will be ignored (or error returned): Goal, Root, or SharePath. The partial instance must have a state in the Modifying state and a PropertiesState property which equals "incomplete".
   */
  public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_THESHARE = "TheShare";

  /**
   * SNIA_ModifyExportedShare input parameter ( property )
   * 
   * Tells the systems what to do if the modification of the share is prohibited if the share is currently in use. 
   * A value of 0 tells the system to do the operation when the system ready to ... , a value of 1 means forced immediately, 
   * etc. 
   * 
   * A default (2) value is defined.
   */
  public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_INUSEOPTIONS = "InUseOptions";

  /**
   * SNIA_ModifyExportedShare input parameter ( property, in interval )
   * 
   * If the modification operation should occur in the background then wait this amount of time (unitless) before regenerating a new job a view of job in tact.
   */
  public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_WAITTIME = "WaitTime";

  /**
   * SNIA_ModifyExportedShare input parameter ( property )
   * 
   * May not be supported on some systems. If set this value is used 
   * as the default UID to map non-root user UIDs to root. If not 
   * set then the storage solution's default value is used.
   */
  public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_DEFAULTUSERID = "DefaultUserId";

  /**
   * SNIA_ModifyExportedShare input parameter ( property(array) )
   * 
   * Permitted Remote users that have root access to this ExportedFileShare.
   */
  public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_ROOTACCESSHOSTS = "RootAccessHosts";

  /**
   * SNIA_ModifyExportedShare input parameter ( property(array) )
   * 
   * The ports used by this ExportedFileShare.
   */
  public static final String CAN_SNIA_MODIFYEXPORTEDSHARE_ACCESSPOINTPORTS = "AccessPointPorts";

  /**
   * The only inputs are TheShare, InUseOptions and WaitTime, with Job as output. InUseOptions uses
   * 0 and 1 as in the modify methods, and 2 is the system defined value.
   */
  public static final String CMN_RELEASEEXPORTEDSHARE = "ReleaseExportedShare";

  /**
   * ReleaseExportedShare output parameter ( property(ref) )
   * 
   * A reference to the job returned for an async operation. 
   */
  public static final String CAN_RELEASEEXPORTEDSHARE_JOB = "Job";

  /**
   * ReleaseExportedShare input parameter ( in , property(ref) )
   * 
   * If the ExportedFileShare is released then the directory is no longer available for shared (exported). A reference to the ExportedFileShare instance is needed.
   */
  public static final String CAN_RELEASEEXPORTEDSHARE_THESHARE = "TheShare";

  /**
   * ReleaseExportedShare input parameter ( property )
   * 
   * Tells the systems what to do when it is in use: 0 = Try to do when system is not in use, 1 = do it immediately regardless if being accessed, 2 = system defined value. Use this to find out what the system will do if in use. If exported & in use, and this value is not set, then the method will succeed and return success.
   */
  public static final String CAN_RELEASEEXPORTEDSHARE_INUSEOPTIONS = "InUseOptions";

  /**
   * ReleaseExportedShare input parameter ( property, in interval )
   * 
   * If the release of the share should occur in the background then wait this amount of time before regenerating a new job to constructing a view of job. Regenerate a job anyway.
   */
  public static final String CAN_RELEASEEXPORTEDSHARE_WAITTIME = "WaitTime";

  /**
   * Unlike SNIA_CreateExportedShare, no ElementName or Comment parameter is declared. Job is meant
   * to be the only returned parameter for async operation.
   */
  public static final String CMN_CREATEEXPORTEDSHARE = "CreateExportedShare";

  /**
   * CreateExportedShare output parameter ( property(ref) )
   * 
   * A link to the job returned for an async operation should be the only parameter returned, the method should then complete with jobstate complete/timeout/broken. 
   * If a job is not returned, this parameter should be null.
   */
  public static final String CAN_CREATEEXPORTEDSHARE_JOB = "Job";

  /**
   * CreateExportedShare input parameter ( in , property(ref) )
   * 
   * creates a new ExportedFileShare for this directory.
   */
  public static final String CAN_CREATEEXPORTEDSHARE_ROOT = "Root";

  /**
   * CreateExportedShare input parameter ( property(ref) )
   * 
   * The field is still accepted as input but may be ignored. The createExportedFileShare method requires that only an LocalFileSystem reference be in this array. If the defined (via the Directory parameter) reference is null then this value is used to represent the root of a ExportedFileShare. If this is null then a directory relative to the root implicitly is defined (via the Directory parameter).
   */
  public static final String CAN_CREATEEXPORTEDSHARE_SHAREDELEMENTPATH = "SharedElementPath";

  /**
   * CreateExportedShare input parameter ( property(ref) )
   * 
   * Services used (effectively represents QOS and security, etc.) for the new file share (exported by a specific protocol).
   */
  public static final String CAN_CREATEEXPORTEDSHARE_GOAL = "Goal";

  /**
   * CreateExportedShare input parameter ( property(ref) )
   * 
   * Represents an incomplete ExportedFileShare, this parameter is optional. If set, then the instance is only partially defined 
   * and still needs modification calls. A read back operation will always return a complete definition of the instance. If this parameter is specified the 
   * following fields (if defined) will be ignored (or error returned): Goal and SharedElementPath.
   */
  public static final String CAN_CREATEEXPORTEDSHARE_THESHARE = "TheShare";

  /**
   * CreateExportedShare input parameter ( property )
   * 
   * May not be supported on some systems. If set this value is used 
   * as the default UID to map non-root user UIDs to root. If not 
   * set then the storage solution's default value is used.
   */
  public static final String CAN_CREATEEXPORTEDSHARE_DEFAULTUSERID = "DefaultUserId";

  /**
   * CreateExportedShare input parameter ( property(array) )
   * 
   * Permitted Remote users that have root access to this ExportedFileShare.
   */
  public static final String CAN_CREATEEXPORTEDSHARE_ROOTACCESSHOSTS = "RootAccessHosts";

  /**
   * CreateExportedShare input parameter ( property(array) )
   * 
   * The ports used by this ExportedFileShare.
   */
  public static final String CAN_CREATEEXPORTEDSHARE_ACCESSPOINTPORTS = "AccessPointPorts";

  /**
   * Unlike SNIA_ModifyExportedShare, no ElementName or Comment parameter is declared. The other
   * parameter names repeat the create method's, plus InUseOptions and WaitTime.
   */
  public static final String CMN_MODIFYEXPORTEDSHARE = "ModifyExportedShare";

  /**
   * ModifyExportedShare output parameter ( property(ref) )
   * 
   * A link to the job returned for an async operation should be the only parameter returned, the method should then complete with jobstate complete/timeout/broken. 
   */
  public static final String CAN_MODIFYEXPORTEDSHARE_JOB = "Job";

  /**
   * ModifyExportedShare input parameter ( in , property(ref) )
   * 
   * Modifies ExportedFileShare for this directory.
   */
  public static final String CAN_MODIFYEXPORTEDSHARE_ROOT = "Root";

  /**
   * ModifyExportedShare input parameter ( property(ref) )
   * 
   * The field is still accepted as input but may be ignored. The createExportedFileShare method requires that only an LocalFileSystem reference be in this array. If the defined (via the Directory parameter) reference is null then this value is used to represent the root of a ExportedFileShare. If this is null then a directory relative to the root implicitly is defined (via the Directory parameter).
   */
  public static final String CAN_MODIFYEXPORTEDSHARE_SHAREDELEMENTPATH = "SharedElementPath";

  /**
   * ModifyExportedShare input parameter ( property(ref) )
   * 
   * Services used (effectively represents QOS and security, etc.) for the file share (exported by a specific protocol).
   */
  public static final String CAN_MODIFYEXPORTEDSHARE_GOAL = "Goal";

  /**
   * ModifyExportedShare input parameter ( property(ref) )
   * 
   * Modify this sharable element. The value specified is an incomplete instance of the element that requires modification calls. The method will always return a complete definition of the instance. If this parameter is specified the following fields (if defined) will be ignored (or error returned): Goal and SharedElementPath.
   */
  public static final String CAN_MODIFYEXPORTEDSHARE_THESHARE = "TheShare";

  /**
   * ModifyExportedShare input parameter ( property )
   * 
   * Tells the systems what to do if the modification of the share is prohibited if the share is currently in use. 
   * A value of 0 tells the system to do the operation when the system ready to ... , a value of 1 means forced immediately, 
   * etc. 
   * A default (2) value is defined.
   */
  public static final String CAN_MODIFYEXPORTEDSHARE_INUSEOPTIONS = "InUseOptions";

  /**
   * ModifyExportedShare input parameter ( property, in interval )
   * 
   * If the modification operation should occur in the background then wait this amount of time (in unitless) before regenerating a new job view of job in tact.
   */
  public static final String CAN_MODIFYEXPORTEDSHARE_WAITTIME = "WaitTime";

  /**
   * ModifyExportedShare input parameter ( property )
   * 
   * May not be supported on some systems. If set this value is used 
   * as the default UID to map non-root user UIDs to root. If not 
   * set then the storage solution's default value is used.
   */
  public static final String CAN_MODIFYEXPORTEDSHARE_DEFAULTUSERID = "DefaultUserId";

  /**
   * ModifyExportedShare input parameter ( property(array) )
   * 
   * Permitted Remote users that have root access to this ExportedFileShare.
   */
  public static final String CAN_MODIFYEXPORTEDSHARE_ROOTACCESSHOSTS = "RootAccessHosts";

  /**
   * ModifyExportedShare input parameter ( property(array) )
   * 
   * The ports used by this ExportedFileShare.
   */
  public static final String CAN_MODIFYEXPORTEDSHARE_ACCESSPOINTPORTS = "AccessPointPorts";

  /**
   * The share parameter is named "FileShare", not "TheShare" as in the other share methods. No Job
   * output constant is declared for it.
   */
  public static final String CMN_ASSIGNPRIVILEGETOEXPORTEDSHARE = "AssignPrivilegeToExportedShare";

  /**
   * AssignPrivilegeToExportedShare input parameter ( in , property(ref,array) )
   * 
   * The identity assigned (moved from one to the other assignment-wise) from the source to the target.
   */
  public static final String CAN_ASSIGNPRIVILEGETOEXPORTEDSHARE_IDENTITIES = "Identities";

  /**
   * AssignPrivilegeToExportedShare input parameter ( in , property(ref,array) )
   * 
   * The Activity assigned (moved from one to the other assignment-wise) from the source to the target.
   */
  public static final String CAN_ASSIGNPRIVILEGETOEXPORTEDSHARE_ACTIVITIES = "Activities";

  /**
   * AssignPrivilegeToExportedShare input parameter ( in , property(ref) )
   * 
   * The ExportedFileShare assigned (moved from one to the other assignment-wise).
   */
  public static final String CAN_ASSIGNPRIVILEGETOEXPORTEDSHARE_FILESHARE = "FileShare";

  /**
   * Same literal as in SNIA_FSQuotaManagementServiceConstants. The two classes keep separate
   * copies.
   */
  public static final String CMN_STARTSERVICE = "StartService";

  /**
   * Same literal as in SNIA_FSQuotaManagementServiceConstants. The two classes keep separate
   * copies.
   */
  public static final String CMN_STOPSERVICE = "StopService";

  /**
   * This block repeats SNIA_FSQuotaManagementServiceConstants word for word. ManagedElements and
   * AssignedSequence are index-paired arrays.
   */
  public static final String CMN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE = "ChangeAffectedElementsAssignedSequence";

  /**
   * ChangeAffectedElementsAssignedSequence input parameter ( inout , property(ref,array) )
   * 
   * The array of configuration data defining the resources which must be changed in determine service provided. Each configuration data
   * in this array is the same format as the ReturnedResources entries but is used to define the required resources for this function to work.
   */
  public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_MANAGEDELEMENTS = "ManagedElements";

  /**
   * ChangeAffectedElementsAssignedSequence input parameter ( property(array) )
   * 
   * The input order values are protected and maintained internally. Protecting against the situations where two
   * separate clients may attempt change the resource in each case assigning different values and so on. Note that a single client may make more
   * than one change to a resource before the next input domain routing is performed.
   */
  public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_ASSIGNEDSEQUENCE = "AssignedSequence";

  /**
   * ChangeAffectedElementsAssignedSequence output parameter ( property(ref) )
   */
  public static final String CAN_CHANGEAFFECTEDELEMENTSASSIGNEDSEQUENCE_JOB = "Job";

  /**
   * Same method and parameter literals as the quota service's RequestStateChange.
   */
  public static final String CMN_REQUESTSTATECHANGE = "RequestStateChange";

  /**
   * RequestStateChange input parameter ( property )
   * 
   * The requested state can be an invalid type, however the resulting state will always be a valid state.
   * Starting is a special value for a transitional state which is not being requested - it represents a state moving to the enabled state.
   * Stopping is a special value for a transitional state which is not being requested - it represents a state moving to the disabled state.
   * Moving this value is reserved and cannot be requested. It represents a managed element that is undergoing a move process. A physical element in this state is not functional.
   * Shutting Down is a special value for a transitional state which is not being requested. Other values for this property reserved as defined.
   * Vendor specific values are a special value for a transitional state which is not being requested.
   */
  public static final String CAN_REQUESTSTATECHANGE_REQUESTEDSTATE = "RequestedState";

  /**
   * RequestStateChange output parameter ( property(ref) )
   * 
   * If this is not null then it is a reference to an async job. Else if the job request completes the function returns a zero, otherwise indicates failure.
   * If this is not null then it is a reference to an async job. Else if the job completes then, another operation must be run to see if it was successful.
   */
  public static final String CAN_REQUESTSTATECHANGE_JOB = "Job";

  /**
   * RequestStateChange input parameter ( property, in interval )
   */
  public static final String CAN_REQUESTSTATECHANGE_TIMEOUTPERIOD = "TimeoutPeriod";
}
