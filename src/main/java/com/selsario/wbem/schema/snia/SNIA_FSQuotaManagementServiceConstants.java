package com.selsario.wbem.schema.snia;

import com.selsario.wbem.schema.cim.CIM_ServiceConstants;

/**
 * Description: This class allows for system wide quota management. Quotas can be set for the whole system or specified file systems.
 */
public class SNIA_FSQuotaManagementServiceConstants extends CIM_ServiceConstants {

  /**
   * Class name of the quota service. Each CMN_ method name below is followed by its own
   * CAN_-prefixed parameter names.
   */
  public static final String CCN_NAME = "SNIA_FSQuotaManagementService";

  /**
   * Method name. Parameter names belong to a single method, so "QuotaType" here is separate from
   * the property of the same spelling in the entry and report record classes.
   */
  public static final String CMN_FINDQUOTAENTRIES = "FindQuotaEntries";

  /**
   * FindQuotaEntries input parameter ( property(ref) )
   * 
   * The user (uid, name, etc.) or group (gid, name, etc.) name. If the value is "all" or "" (null) then this is used as a wildcard.
   */
  public static final String CAN_FINDQUOTAENTRIES_IDENTITYID = "IdentityId";

  /**
   * FindQuotaEntries input parameter ( property(ref) )
   * 
   * The element (File system, directory or file) to find a quota for this element.
   */
  public static final String CAN_FINDQUOTAENTRIES_ELEMENTID = "ElementId";

  /**
   * FindQuotaEntries input parameter ( property(ref) )
   * 
   * Type of entries to find. If value none specified then all entries will be returned
   */
  public static final String CAN_FINDQUOTAENTRIES_TREE = "Tree";

  /**
   * FindQuotaEntries input parameter ( property(ref) )
   * 
   * If null then all types are assumed.
   */
  public static final String CAN_FINDQUOTAENTRIES_QUOTATYPE = "QuotaType";

  /**
   * FindQuotaEntries output parameter ( property(ref) )
   * 
   * Resulting quota entries
   */
  public static final String CAN_FINDQUOTAENTRIES_QUOTAENTRIES = "QuotaEntries";

  /**
   * Takes only the entry id. Unlike Add and Modify, no Job output parameter is declared for it.
   */
  public static final String CMN_DELETEQUOTAENTRY = "DeleteQuotaEntry";

  /**
   * DeleteQuotaEntry input parameter ( property(ref) )
   * 
   * Setting data this uniquely defines a quota configuration setting data instance.
   */
  public static final String CAN_DELETEQUOTAENTRY_ENTRYID = "EntryID";

  /**
   * Inputs are the entry id and the new entry contents. The Job output gives a reference to a job
   * when the call does not finish synchronously.
   */
  public static final String CMN_MODIFYQUOTAENTRY = "ModifyQuotaEntry";

  /**
   * ModifyQuotaEntry input parameter ( property(ref) )
   * 
   * Setting data this uniquely defines a quota configuration setting data instance.
   */
  public static final String CAN_MODIFYQUOTAENTRY_ENTRYID = "EntryId";

  /**
   * ModifyQuotaEntry input parameter ( property(ref) )
   * 
   * This is an entry quota type. In this case the'IdentityID' must be a valid identity.
   */
  public static final String CAN_MODIFYQUOTAENTRY_QUOTAENTRY = "QuotaEntry";

  /**
   * ModifyQuotaEntry output parameter ( property(ref) )
   */
  public static final String CAN_MODIFYQUOTAENTRY_JOB = "Job";

  /**
   * No entry id is passed in. The config entry's InstanceID is set when a new entry is created.
   */
  public static final String CMN_ADDQUOTAENTRY = "AddQuotaEntry";

  /**
   * AddQuotaEntry input parameter ( property(ref) )
   * 
   * This is an entry quota type. In this case the'IdentityID' must be a valid identity.
   */
  public static final String CAN_ADDQUOTAENTRY_QUOTAENTRY = "QuotaEntry";

  /**
   * AddQuotaEntry output parameter ( property(ref) )
   */
  public static final String CAN_ADDQUOTAENTRY_JOB = "Job";

  /**
   * Eight parameter names follow. Cursor and NRecords page the output. Records come back either
   * directly in ReportRecs or, through Job, in that job's ReportRecs field, as
   * SNIA_FSQuotaReportRecord instances.
   */
  public static final String CMN_GETQUOTAREPORT = "GetQuotaReport";

  /**
   * GetQuotaReport input parameter ( property(ref) )
   * 
   * The element (file system, directory) for which a quota is to be reported on.
   */
  public static final String CAN_GETQUOTAREPORT_ELEMENT = "Element";

  /**
   * GetQuotaReport input parameter ( property(ref) )
   * 
   * Quotas for a specific tree (qtree), i.e. a directory. If the tree is null or "all" then all trees will be accounted for.
   */
  public static final String CAN_GETQUOTAREPORT_TREE = "Tree";

  /**
   * GetQuotaReport input parameter ( property(ref) )
   * 
   * Quotas for a specific user, i.e. a registered uid string (cannot be a number in that case). Note that these registered strings
   * or mapped to the internal uids. This parameter is NULL, this is not a specific user and willl not include a reference to a specific user.If
   * the value is "all" or "" (null) then this is used as a wild card.
   */
  public static final String CAN_GETQUOTAREPORT_USER = "User";

  /**
   * GetQuotaReport input parameter ( property(ref) )
   * 
   * Quotas for a specific group, i.e. a registered gid. Note that these are registered strings or mapped to the internal gids.
   * This parameter is NULL, this is not a specific group and willl not include a reference to a specific group.
   */
  public static final String CAN_GETQUOTAREPORT_GROUP = "Group";

  /**
   * GetQuotaReport input parameter ( property(ref) )
   * 
   * If this is not null then it is for use with another synchronous or asynchronous call of this method in order to get the next nRecords worth of data.
   */
  public static final String CAN_GETQUOTAREPORT_CURSOR = "Cursor";

  /**
   * GetQuotaReport input parameter ( property(ref) )
   * 
   * This is the number of records to get data for, if zero then all records should be returned.
   */
  public static final String CAN_GETQUOTAREPORT_NRECORDS = "NRecords";

  /**
   * GetQuotaReport job; if not null, points to the job for the get quota report what is returned. In this case the ReportRecs field of the job contains the refs.
   */
  public static final String CAN_GETQUOTAREPORT_JOB = "Job";

  /**
   * GetQuotaReport output parameter ( property(ref) )
   * 
   * The report records returned, if not null.
   */
  public static final String CAN_GETQUOTAREPORT_REPORTRECS = "ReportRecs";

  /**
   * Parameters are OnOff, Element and Job. Element's comment describes the enable/disable target
   * as one element or the entire system.
   */
  public static final String CMN_ENABLEQUOTAS = "EnableQuotas";

  /**
   * Carries the on/off choice. It applies to whatever the Element parameter names.
   */
  public static final String CAN_ENABLEQUOTAS_ONOFF = "OnOff";

  /**
   * EnableQuotas input parameter ( property(ref) )
   * 
   * Enable or disable quotas for a specific element or the entire system.
   */
  public static final String CAN_ENABLEQUOTAS_ELEMENT = "Element";

  /**
   * EnableQuotas input parameter ( property(ref) )
   * 
   * If this is not null then it is a reference to an async job. Else if the job request completes the function returns a zero, otherwise indicates failure.
   * If this is not null then it is a reference to an async job. Else if the job completes then, another operation must be run to see if it was successful.
   * The job object must be created prior to calling this function. The job object referenced may be an old object from a previous run but can be reused. Note this instance also might be used here in order to keep memory consumption low. The type of job should be set to a value of EnableQuota. When this method is invoked the job state should be running until job completes then its state can move to J_DMTF_STATE_COMPLETED. For other types of jobs the appropriate type should be added to the job enumeration. If additional job types need to be defined then there should be a range of values assigned for end users, this range will be mutual exclusive of the DMTF. This range might be from 0x8000 to 0xFFFF, though the values do no need to be defined apriori.
   */
  public static final String CAN_ENABLEQUOTAS_JOB = "Job";

  /**
   * Job is the only parameter name declared for this method.
   */
  public static final String CMN_INITIALIZEQUOTAS = "InitializeQuotas";

  /**
   * InitializeQuotas input parameter ( property(ref) )
   * 
   * If this is not null then it is the quota for the initialization job.
   * If this is not null then it is a reference to an async job. Else if the job request completes the function returns a zero, otherwise indicates failure.
   * If this is not null then it is a reference to an async job. Else if the job completes then, another operation must be run to see if it was successful.
   * The job object must be created prior to calling this function. The job object referenced may be an old object from a previous run but can be reused. Note this instance also might be used here in order to keep memory consumption low. The type of job should be set to a value of InitializeQuota. When this method is invoked the job state should be running until job completes then its state can move to J_DMTF_STATE_COMPLETED. For other types of jobs the appropriate type should be added to the job enumeration. If additional job types need to be defined then there should be a range of values assigned for end users, this range will be mutual exclusive of the DMTF. This range might be from 0x8000 to 0xFFFF, though the values do no need to be defined apriori.
   */
  public static final String CAN_INITIALIZEQUOTAS_JOB = "Job";

  /**
   * No parameter names are declared. The same literal is declared again in
   * SNIA_FileExportServiceConstants.
   */
  public static final String CMN_STARTSERVICE = "StartService";

  /**
   * No parameter names are declared. The same literal is declared again in
   * SNIA_FileExportServiceConstants.
   */
  public static final String CMN_STOPSERVICE = "StopService";

  /**
   * Under the CIM standard, each AssignedSequence entry applies to the ManagedElements entry at
   * the same index. Both arrays must keep the same order and length. The whole block is repeated
   * in SNIA_FileExportServiceConstants.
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
   * RequestedState is an input, Job is a possible output reference, and TimeoutPeriod is a
   * datetime interval.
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
