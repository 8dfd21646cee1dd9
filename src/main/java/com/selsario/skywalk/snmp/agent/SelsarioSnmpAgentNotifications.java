/*
 * Sends SNMP notifications through an snmp4j-agent NotificationOriginator, with one public method
 * per event that pairs a fixed notification OID with bindings the caller builds. Each send method
 * first checks the array length and the OID prefix of each leading binding. A failed check throws
 * IllegalArgumentException before anything is sent; otherwise the same array goes to notify along
 * with the shared context. Three binding layouts are enforced: a six-binding general header, an
 * eleven-binding IPMI layout, and an eight-binding IPMI layout whose positions match the first
 * eight of the eleven-binding one. setNotificationOriginator must run before any send. The context
 * starts as an empty OctetString and setContext can replace it.
 */
package com.selsario.skywalk.snmp.agent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.agent.NotificationOriginator;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * Every send method reads the same two fields, the originator and the context. No other state
 * carries over between calls, so each send depends only on its own array and on whatever those two
 * fields hold at that moment.
 */
public class SelsarioSnmpAgentNotifications {
    
    /**
     * This is an instance field, not a static one, so each object fetches its own logger from
     * LoggerFactory. Only the constructor writes to it.
     */
    Logger logger = LoggerFactory.getLogger(SelsarioSnmpAgentNotifications.class);
    
    /**
     * Every send method calls notify on this field. It stays null until setNotificationOriginator
     * runs, so a send made earlier passes validation and then fails with NullPointerException at
     * the notify call.
     */
    private NotificationOriginator      notificationOriginator;
    /**
     * Passed as the first argument of every notify call. The constructor sets it, setContext may
     * replace it, and the value it holds at call time is passed on unchanged.
     */
    private OctetString                 context;
    
    /**
     * Binding OIDs sit under the private enterprises arc 1.3.6.1.4.1, in sub-tree 2.1.1, and their
     * last sub-identifier runs from 1 to 12. The validators use startsWith, so a binding at
     * ...2.1.1.1.0 matches this prefix. A binding at ...2.1.1.10 does not, because 10 differs from
     * 1 at that position.
     */
    public static final OID oidTrapVarNotificationDescription          = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 1 });
    /**
     * Expected at index 1 in all three layouts.
     */
    public static final OID oidTrapVarNotificationTime                 = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 2 });
    /**
     * Expected at index 2 in all three layouts.
     */
    public static final OID oidTrapVarNotificationSeverity             = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 3 });
    /**
     * Expected at index 3 in all three layouts; index 3 is the last position the three layouts
     * share.
     */
    public static final OID oidTrapVarNotificationComponentName        = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 4 });
    /**
     * Checked only at index 4 of the general six-binding layout. Both IPMI layouts put the event
     * code at index 4 and never look for this prefix.
     */
    public static final OID oidTrapVarNotificationTargetEntityName     = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 5 });
    /**
     * Expected at index 5 in the general layout but at index 4 in both IPMI layouts. A general
     * array padded to IPMI length therefore fails at index 4.
     */
    public static final OID oidTrapVarNotificationEventCode            = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 6 });
    /**
     * Expected at index 5 in both IPMI layouts; the general validator never checks it.
     */
    public static final OID oidTrapVarNotificationSensorAction         = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 7 });
    /**
     * Expected at index 6 in both IPMI layouts.
     */
    public static final OID oidTrapVarNotificationSensorNumber         = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 8 });
    /**
     * Expected at index 7, the last slot the eight-binding IPMI layout checks.
     */
    public static final OID oidTrapVarNotificationSensorSuspect        = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 9 });
    /**
     * Checked only by the eleven-binding validator, at index 8.
     */
    public static final OID oidTrapVarNotificationReadingTriggerValue  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 10 });
    /**
     * Checked only by the eleven-binding validator, at index 9.
     */
    public static final OID oidTrapVarNotificationThresholdTriggerValue= new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 11 });
    /**
     * Expected at index 10, the last required slot of the eleven-binding layout.
     */
    public static final OID oidTrapVarNotificationReadingUnit          = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 1, 12 });
   
    /**
     * Notification OIDs use the sibling sub-tree 2.1.2, so none of them starts with a 2.1.1
     * binding prefix. Their last sub-identifiers fall into runs grouped by hundreds, from 101 up
     * to 2404. This one, 10, stands alone below those runs, and only testNotification sends it.
     */
    public static final OID oidTestNotification                        = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 10 });
    /**
     * Run 101 to 106, each sent by a method that applies the six-binding general check.
     */
    public static final OID oidDiskIsOnline                            = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 101 });
    public static final OID oidDiskGoneOffline                         = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 102 });
    public static final OID oidDiskError                               = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 103 });
    public static final OID oidSpareDiskReplaced                       = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 104 });
    public static final OID oidDiskSlowIo                              = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 105 });
    public static final OID oidPoolDiskReplaced                        = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 106 });
    /**
     * Run 201 to 212, all sent after the general check. Each constant is referenced only by its
     * matching send method.
     */
    public static final OID oidPoolCreated                             = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 201 });
    public static final OID oidPoolDeleted                             = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 202 });
    public static final OID oidPoolDeletionFailed                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 203 });
    public static final OID oidPoolExpanded                            = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 204 });
    public static final OID oidPoolExported                            = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 205 });
    public static final OID oidPoolImported                            = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 206 });
    public static final OID oidPoolUpgraded                            = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 207 });
    public static final OID oidPoolQuotaExceedThresholdWarning         = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 208 });
    public static final OID oidPoolMetaDataQuotaExceedThresholdWarning = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 209 });
    public static final OID oidPoolAvailableMetaToDataRatioBelowThresholdWarning = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 210 });
    public static final OID oidPoolQuotaFinished                       = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 211 });
    public static final OID oidPoolDegraded                            = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 212 });
    /**
     * Run 301 to 307. Declaration order follows the numbers here, although the send methods below
     * put 307 second.
     */
    public static final OID oidProjectCreatedSuccessfully              = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 301 });
    public static final OID oidProjectDeletionFailed                   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 302 });
    public static final OID oidProjectDeleted                          = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 303 });
    public static final OID oidProjectModified                         = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 304 });
    public static final OID oidProjectThresholdExceedWarning           = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 305 });
    public static final OID oidProjectQuotaFinished                    = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 306 });
    public static final OID oidProjectCreatedWithNonOptimalBlockSize   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 307 });
    /**
     * Run 401 to 409. The send methods put 407 right after 401, so method order does not follow
     * these numbers.
     */
    public static final OID oidVolumeCreatedSuccessfully               = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 401 });
    public static final OID oidVolumeModifyCompleted                   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 402 });
    public static final OID oidVolumeDeleteCompleted                   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 403 });
    public static final OID oidVolumeDeleteFailed                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 404 });
    public static final OID oidVolumeExceedsThresholdWarning           = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 405 });
    public static final OID oidVolumeQuotaFinished                     = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 406 });
    public static final OID oidVolumeCreatedWithNonOptimalBlockSize    = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 407 });
    public static final OID oidVolumeOnline                            = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 408 });
    public static final OID oidVolumeOffline                           = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 409 });
    /**
     * Run 501 to 507. As with the 300 and 400 runs, the code ending in 6 is sent second among the
     * methods.
     */
    public static final OID oidShareCreatedSuccessfully                = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 501 });
    public static final OID oidShareDeletionFailed                     = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 502 });
    public static final OID oidShareDeleted                            = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 503 });
    public static final OID oidShareExceedThresholdWarning             = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 504 });
    public static final OID oidShareQuotaFinished                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 505 });
    public static final OID oidShareCreatedWithNonOptimalBlockSize     = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 506 });
    public static final OID oidShareModified                           = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 507 });
    /**
     * Run 601 to 602, sent with the general layout.
     */
    public static final OID oidAclMigrationStarted                     = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 601 });
    public static final OID oidAclMigrationCompleted                   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 602 });
    /**
     * Run 701 to 702, sent with the general layout.
     */
    public static final OID oidDeleteFolderCompleted                   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 701 });
    public static final OID oidDeleteFolderFailed                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 702 });
    /**
     * Run 801 to 808, sent by eight methods in the same numeric order.
     */
    public static final OID oidSnapshotCreatedSuccessfully             = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 801 });
    public static final OID oidSnapshotCreationFailed                  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 802 });
    public static final OID oidSnapshotDeletedSuccessfully             = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 803 });
    public static final OID oidSnapshotDeleteFailed                    = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 804 });
    public static final OID oidSnapshotCloningFailed                   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 805 });
    public static final OID oidSnapshotCloneCompleted                  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 806 });
    public static final OID oidSnapshotRollbackFailed                  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 807 });
    public static final OID oidSnapshotRollbackCompleted               = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 808 });
    /**
     * Run 901 to 902, sent with the general layout.
     */
    public static final OID oidHaResourceGroupTakeBackCompleted        = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 901 });
    public static final OID oidHaResourceGroupTakeOverCompleted        = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 902 });
    /**
     * Run 1001 to 1005, each sent by one method with the six-binding check.
     */
    public static final OID oidPeerNodeUp                              = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1001 });
    public static final OID oidPeerNodeDown                            = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1002 });
    public static final OID oidPeerNodeSoftwareUp                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1003 });
    public static final OID oidPeerNodeSoftwareDown                    = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1004 });
    public static final OID oidPeerNodeTimeDrift                       = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1005 });
    /**
     * Run 1101 to 1106, sent with the general layout.
     */
    public static final OID oidFcInitiatorCreateCompleted              = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1101 });
    public static final OID oidFcInitiatorCreateFailed                 = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1102 });
    public static final OID oidFcTargetResetHbaPortCompleted           = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1103 });
    public static final OID oidFcTargetResetHbaPortFailed              = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1104 });
    public static final OID oidFcPortOnline                            = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1105 });
    public static final OID oidFcPortOffline                           = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1106 });
    /**
     * Run 1201 to 1204, sent with the general layout.
     */
    public static final OID oidHostGroupCreateCompleted                = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1201 });
    public static final OID oidHostGroupMemberAdded                    = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1202 });
    public static final OID oidHostGroupMemberRemoved                  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1203 });
    public static final OID oidHostGroupDeleteCompleted                = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1204 });
    /**
     * Run 1301 to 1310, the longest single run before the 1500s, all using the general check.
     */
    public static final OID oidIscsiInitiatorCreateCompleted           = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1301 });
    public static final OID oidIscsiInitiatorCreateFailed              = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1302 });
    public static final OID oidIscsiInitiatorModifyCompleted           = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1303 });
    public static final OID oidIscsiInitiatorDeleteCompleted           = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1304 });
    public static final OID oidIscsiTargetCreateCompleted              = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1305 });
    public static final OID oidIscsiTargetModifyCompleted              = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1306 });
    public static final OID oidIscsiTargetDeleteCompleted              = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1307 });
    public static final OID oidIscsiTargetError                        = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1308 });
    public static final OID oidIscsiTargetGroupError                   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1309 });
    public static final OID oidIscsiImproperTargetGroup                = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1310 });
    /**
     * Run 1401 to 1404, sent with the general layout.
     */
    public static final OID oidTargetGroupCreateCompleted              = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1401 });
    public static final OID oidTargetGroupMemberAdded                  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1402 });
    public static final OID oidTargetGroupMemberRemoved                = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1403 });
    public static final OID oidTargetGroupDeleteCompleted              = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1404 });
    /**
     * Run 1501 to 1512. Codes 1502 and 1503 are sent by intelliFlashMaintenanceModeEnabled and
     * intelliFlashMaintenanceModeDisabled, and 1510 by ntpServerTimeDrift. The method names and
     * constant names differ here.
     */
    public static final OID oidAdServerTimeDrift                       = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1501 });
    public static final OID oidMaintenanceModeEnabled                  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1502 });
    public static final OID oidMaintenanceModeDisabled                 = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1503 });
    public static final OID oidDiagnosticDataUploaded                  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1504 });
    public static final OID oidDiagnosticDataUploadingFailed           = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1505 });
    public static final OID oidAlertsCleanupCompleted                  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1506 });
    public static final OID oidDnsServersUnreachable                   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1507 });
    public static final OID oidAllDnsServersUnreachable                = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1508 });
    public static final OID oidUserLoginFailed                         = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1509 });
    public static final OID oidNTPServerTimeDrift                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1510 });
    public static final OID oidIntellishellSessionStarted              = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1511 });
    public static final OID oidIntellishellSessionEnded                = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1512 });
    /**
     * Run 1601 to 1602, sent with the general layout.
     */
    public static final OID oidSmbSocketFailure                        = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1601 });
    public static final OID oidNetbiosSocketFailure                    = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1602 });
    /**
     * Run 1701 to 1719, split among three method families. Codes 1701 to 1708 go through the
     * intelliFlashUpgrade methods, 1709 to 1714 through the tdps methods and 1715 to 1719 through
     * the webdocs methods.
     */
    public static final OID oidUpgradeStarted                          = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1701 });
    public static final OID oidUpgradeCompleted                        = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1702 });
    public static final OID oidUpgradeFailed                           = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1703 });
    public static final OID oidUpgradeTimeout                          = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1704 });
    public static final OID oidUpgradeCantProcessFilesManually         = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1705 });
    public static final OID oidUpgradeDownloadStarted                  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1706 });
    public static final OID oidUpgradeDownloadCompleted                = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1707 });
    public static final OID oidUpgradeDownloadFailed                   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1708 });
    public static final OID oidTdpsUpgradeCompleted                    = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1709 });
    public static final OID oidTdpsUpgradeFailed                       = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1710 });
    public static final OID oidTdpsUpgradeTimeout                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1711 });
    public static final OID oidTdpsUpgradeDownloadStarted              = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1712 });
    public static final OID oidTdpsUpgradeDownloadCompleted            = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1713 });
    public static final OID oidTdpsUpgradeDownloadFailed               = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1714 });
    public static final OID oidWebdocsUpgradeDownloadStarted           = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1715 });
    public static final OID oidWebdocsUpgradeDownloadCompleted         = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1716 });
    public static final OID oidWebdocsUpgradeDownloadFailed            = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1717 });
    public static final OID oidWebdocsUpgradeCompleted                 = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1718 });
    public static final OID oidWebdocsUpgradeFailed                    = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1719 });
    /**
     * Run 1801 to 1809, sent with the general layout.
     */
    public static final OID oidReplicationTargetDeleted                = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1801 });
    public static final OID oidReplicationComplete                     = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1802 });
    public static final OID oidReplicationAborted                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1803 });
    public static final OID oidReplicationAbandoned                    = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1804 });
    public static final OID oidReplicationResumed                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1805 });
    public static final OID oidReplicationStarted                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1806 });
    public static final OID oidReplicationFailed                       = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1807 });
    public static final OID oidReplicationSourceRegistered             = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1808 });
    public static final OID oidReplicationPaused                       = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1809 });
    /**
     * Codes 1901 to 1904 belong to one service's start and stop methods; the next four codes
     * repeat the same pattern.
     */
    public static final OID oidSnmpServiceStarted                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1901 });
    public static final OID oidSnmpServiceStartFailed                  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1902 });
    public static final OID oidSnmpServiceStopped                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1903 });
    public static final OID oidSnmpServiceStopFailed                   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1904 });
    /**
     * Codes 1905 to 1908 mirror 1901 to 1904 for the smis methods.
     */
    public static final OID oidSmisServiceStarted                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1905 });
    public static final OID oidSmisServiceStartFailed                  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1906 });
    public static final OID oidSmisServiceStopped                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1907 });
    public static final OID oidSmisServiceStopFailed                   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 1908 });
    /**
     * Run 2001 to 2009, the only notifications checked with an IPMI layout. Codes 2001 to 2004 and
     * 2008 use the eleven-binding check; 2005 to 2007 and 2009 use the eight-binding one.
     */
    public static final OID oidIpmiTemperature                         = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2001 });
    public static final OID oidIpmiVoltage                             = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2002 });
    public static final OID oidIpmiCurrent                             = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2003 });
    public static final OID oidIpmiFan                                 = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2004 });
    public static final OID oidIpmiPowerSupply                         = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2005 });
    public static final OID oidIpmiMemory                              = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2006 });
    public static final OID oidIpmiCriticalInterrupt                   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2007 });
    public static final OID oidIpmiThreshold                           = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2008 });
    public static final OID oidIpmiOther                               = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2009 });
    /**
     * Codes 2051 to 2053 follow the IPMI run but are sent with the six-binding general check, not
     * an IPMI layout.
     */
    public static final OID oidMemoryFailure                           = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2051 });
    public static final OID oidSensorFailureEvent                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2052 });
    public static final OID oidUnknownSensorEvent                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2053 });
    /**
     * Run 2201 to 2216, all sent with the general layout. The methods for 2214 to 2216 appear last
     * in the class body.
     */
    public static final OID oidNetworkIpmpGroupUp                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2201 });
    public static final OID oidNetworkIpmpGroupDown                    = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2202 });
    public static final OID oidNetworkIpmpMemberInterfaceAdded         = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2203 });
    public static final OID oidNetworkIpmpMemberInterfaceRemoved       = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2204 });
    public static final OID oidNetworkInterfaceUp                      = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2205 });
    public static final OID oidNetworkInterfaceDown                    = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2206 });
    public static final OID oidNetworkIpmpMemberLinkAggregateAdded     = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2207 });
    public static final OID oidNetworkIpmpMemberLinkAggregateRemoved   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2208 });
    public static final OID oidNetworkLinkAggregateCreated             = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2209 });
    public static final OID oidNetworkLinkAggregateDeleted             = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2210 });
    public static final OID oidClusterInterconnectUp                   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2211 });
    public static final OID oidClusterInterconnectDown                 = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2212 });
    public static final OID oidNetworkLinkAggregateModified            = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2213 });
    public static final OID oidNetworkIpmpGroupCreated                 = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2214 });
    public static final OID oidNetworkIpmpGroupDeleted                 = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2215 });
    public static final OID oidNetworkIpmpGroupModified                = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2216 });
    /**
     * Run 2301 to 2302, sent with the general layout.
     */
    public static final OID oidVmwareNFSDatastoreCreated               = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2301 });
    public static final OID oidVmwareNFSDatastoreDeleted               = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2302 });
    /**
     * Run 2401 to 2404. Each method that sends one of these writes out its six checks inline
     * instead of calling the general validator.
     */
    public static final OID oidNVDIMMFailDeviceError                   = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2401 });
    public static final OID oidNVDIMMFailSoftError                     = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2402 });
    public static final OID oidNVDIMMFailInitializationError           = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2403 });
    public static final OID oidNVDIMMFailUnknownError                  = new OID(new int[] { 1, 3, 6, 1, 4, 1, 43906, 2, 1, 2, 2404 });
   
    /**
     * The originator is left null, so a setter call is still needed before any send. If building
     * the empty context throws, the exception is logged, context stays null, and construction
     * still returns normally.
     */
    public SelsarioSnmpAgentNotifications() {
        try {
            context = new OctetString();
        } catch (Exception ex) {
            logger.error("SelsarioSnmpAgentNotifications ctor error : ", ex);
        }
    }
    
    /**
     * Must run before any send method. A later call swaps the originator for every following send.
     * The setter is protected, so only this package or a subclass can call it.
     */
    protected void setNotificationOriginator(NotificationOriginator mno) {
        this.notificationOriginator = mno;
    }
    
    /**
     * Returns whatever the setter last stored, or null if it has never run.
     */
    protected NotificationOriginator getNotificationOriginator() {
        return this.notificationOriginator;
    }
    
    /**
     * Replaces the context for every later notify call. The setter does no check, so the value is
     * passed on exactly as given.
     */
    protected void setContext(OctetString c) {
        this.context = c;
    }
    
    // common code to enforce the notification variable bindings
    public void validateNotificationVariableBinding(VariableBinding[] vbs) {
        
        // At least six bindings are required. With five, the message reads "Too few notification
        // objects: 5<6". A null array throws NullPointerException here instead, and bindings past
        // index 5 are accepted without any check.
        if (vbs.length < 6)
            throw new IllegalArgumentException("Too few notification objects: "+vbs.length+"<6");
        // The checks run in index order, so the message names only the first bad position.
        // startsWith accepts instance suffixes such as .0 after the prefix. A null element makes
        // getOid throw NullPointerException rather than IllegalArgumentException.
        if (!vbs[0].getOid().startsWith(oidTrapVarNotificationDescription))
            throw new IllegalArgumentException("Variable 0 has wrong OID: "+vbs[0].getOid()+" does not start with "+oidTrapVarNotificationDescription);   
        // The time prefix must be in the second slot. Two valid bindings in swapped order fail at
        // index 0 before this line runs.
        if (!vbs[1].getOid().startsWith(oidTrapVarNotificationTime))
            throw new IllegalArgumentException("Variable 1 has wrong OID: "+vbs[1].getOid()+" does not start with "+oidTrapVarNotificationTime);
        if (!vbs[2].getOid().startsWith(oidTrapVarNotificationSeverity))
            throw new IllegalArgumentException("Variable 2 has wrong OID: "+vbs[2].getOid()+" does not start with "+oidTrapVarNotificationSeverity);
        // Component name closes the part shared with both IPMI layouts; the layouts differ from
        // the next index on.
        if (!vbs[3].getOid().startsWith(oidTrapVarNotificationComponentName))
            throw new IllegalArgumentException("Variable 3 has wrong OID: "+vbs[3].getOid()+" does not start with "+oidTrapVarNotificationComponentName);
        // Index 4 holds the target entity name in this layout only. Both IPMI validators expect
        // the event code at this same index.
        if (!vbs[4].getOid().startsWith(oidTrapVarNotificationTargetEntityName))
            throw new IllegalArgumentException("Variable 4 has wrong OID: "+vbs[4].getOid()+" does not start with "+oidTrapVarNotificationTargetEntityName);
        // The event code comes last here, at index 5, the slot where the IPMI layouts expect the
        // sensor action.
        if (!vbs[5].getOid().startsWith(oidTrapVarNotificationEventCode))
            throw new IllegalArgumentException("Variable 5 has wrong OID: "+vbs[5].getOid()+" does not start with "+oidTrapVarNotificationEventCode); 
    }
    
    // common ipmi notification code to enforce the notification variable bindings
    public void validateIPMINotificationVariableBindingV1(VariableBinding[] vbs) {
        
        // Eleven bindings are required. An eight-binding array that satisfies the V2 layout is
        // rejected here with "8<11" before any prefix check runs.
        if (vbs.length < 11)
            throw new IllegalArgumentException("Too few notification objects: "+vbs.length+"<11");
        // Indexes 0 to 3 use the same checks as the general layout, so the first four bindings of
        // a general array also pass here.
        if (!vbs[0].getOid().startsWith(oidTrapVarNotificationDescription))
            throw new IllegalArgumentException("Variable 0 has wrong OID: "+vbs[0].getOid()+" does not start with "+oidTrapVarNotificationDescription);   
        if (!vbs[1].getOid().startsWith(oidTrapVarNotificationTime))
            throw new IllegalArgumentException("Variable 1 has wrong OID: "+vbs[1].getOid()+" does not start with "+oidTrapVarNotificationTime);
        if (!vbs[2].getOid().startsWith(oidTrapVarNotificationSeverity))
            throw new IllegalArgumentException("Variable 2 has wrong OID: "+vbs[2].getOid()+" does not start with "+oidTrapVarNotificationSeverity);
        if (!vbs[3].getOid().startsWith(oidTrapVarNotificationComponentName))
            throw new IllegalArgumentException("Variable 3 has wrong OID: "+vbs[3].getOid()+" does not start with "+oidTrapVarNotificationComponentName);
        // The event code moves up to index 4 and the target entity name is not part of this
        // layout. A general array padded to eleven would fail at this check.
        if (!vbs[4].getOid().startsWith(oidTrapVarNotificationEventCode))
            throw new IllegalArgumentException("Variable 4 has wrong OID: "+vbs[4].getOid()+" does not start with "+oidTrapVarNotificationEventCode); 
        // Sensor action takes index 5, the slot the general layout gives to the event code.
        if (!vbs[5].getOid().startsWith(oidTrapVarNotificationSensorAction))
            throw new IllegalArgumentException("Variable 5 has wrong OID: "+vbs[5].getOid()+" does not start with "+oidTrapVarNotificationSensorAction); 
        // Sensor number is expected at index 6.
        if (!vbs[6].getOid().startsWith(oidTrapVarNotificationSensorNumber))
            throw new IllegalArgumentException("Variable 6 has wrong OID: "+vbs[6].getOid()+" does not start with "+oidTrapVarNotificationSensorNumber); 
        // Sensor suspect at index 7 ends the part this layout shares with V2.
        if (!vbs[7].getOid().startsWith(oidTrapVarNotificationSensorSuspect))
            throw new IllegalArgumentException("Variable 7 has wrong OID: "+vbs[7].getOid()+" does not start with "+oidTrapVarNotificationSensorSuspect); 
        // Indexes 8 to 10 are what this layout adds over V2, starting with the reading trigger
        // value here.
        if (!vbs[8].getOid().startsWith(oidTrapVarNotificationReadingTriggerValue))
            throw new IllegalArgumentException("Variable 8 has wrong OID: "+vbs[8].getOid()+" does not start with "+oidTrapVarNotificationReadingTriggerValue); 
        // Threshold trigger value at index 9. Its last sub-identifier, 11, is not matched by a
        // binding at ...2.1.1.1 because the OIDs differ in length and value.
        if (!vbs[9].getOid().startsWith(oidTrapVarNotificationThresholdTriggerValue))
            throw new IllegalArgumentException("Variable 9 has wrong OID: "+vbs[9].getOid()+" does not start with "+oidTrapVarNotificationThresholdTriggerValue); 
        // Reading unit at index 10 is the last required binding, and anything after it goes out
        // unchecked.
        if (!vbs[10].getOid().startsWith(oidTrapVarNotificationReadingUnit))
            throw new IllegalArgumentException("Variable 10 has wrong OID: "+vbs[10].getOid()+" does not start with "+oidTrapVarNotificationReadingUnit); 
    }

    // common ipmi notification code to enforce the notification variable bindings
    public void validateIPMINotificationVariableBindingV2(VariableBinding[] vbs) {
        
        // Eight bindings are enough. An eleven-binding V1 array also passes, because only indexes
        // 0 to 7 are checked and those prefixes match V1 exactly.
        if (vbs.length < 8)
            throw new IllegalArgumentException("Too few notification objects: "+vbs.length+"<8");
        // The first four checks match both the general and V1 layouts.
        if (!vbs[0].getOid().startsWith(oidTrapVarNotificationDescription))
            throw new IllegalArgumentException("Variable 0 has wrong OID: "+vbs[0].getOid()+" does not start with "+oidTrapVarNotificationDescription);   
        if (!vbs[1].getOid().startsWith(oidTrapVarNotificationTime))
            throw new IllegalArgumentException("Variable 1 has wrong OID: "+vbs[1].getOid()+" does not start with "+oidTrapVarNotificationTime);
        if (!vbs[2].getOid().startsWith(oidTrapVarNotificationSeverity))
            throw new IllegalArgumentException("Variable 2 has wrong OID: "+vbs[2].getOid()+" does not start with "+oidTrapVarNotificationSeverity);
        if (!vbs[3].getOid().startsWith(oidTrapVarNotificationComponentName))
            throw new IllegalArgumentException("Variable 3 has wrong OID: "+vbs[3].getOid()+" does not start with "+oidTrapVarNotificationComponentName);
        // Event code at index 4, the same slot V1 uses for it.
        if (!vbs[4].getOid().startsWith(oidTrapVarNotificationEventCode))
            throw new IllegalArgumentException("Variable 4 has wrong OID: "+vbs[4].getOid()+" does not start with "+oidTrapVarNotificationEventCode); 
        if (!vbs[5].getOid().startsWith(oidTrapVarNotificationSensorAction))
            throw new IllegalArgumentException("Variable 5 has wrong OID: "+vbs[5].getOid()+" does not start with "+oidTrapVarNotificationSensorAction); 
        if (!vbs[6].getOid().startsWith(oidTrapVarNotificationSensorNumber))
            throw new IllegalArgumentException("Variable 6 has wrong OID: "+vbs[6].getOid()+" does not start with "+oidTrapVarNotificationSensorNumber); 
        // Sensor suspect at index 7 is the final check, so reading and threshold values are
        // optional in this layout.
        if (!vbs[7].getOid().startsWith(oidTrapVarNotificationSensorSuspect))
            throw new IllegalArgumentException("Variable 7 has wrong OID: "+vbs[7].getOid()+" does not start with "+oidTrapVarNotificationSensorSuspect); 
    }
    
    /**
     * Uses the general six-binding check and sends the only code outside the hundreds runs.
     */
    public void testNotification(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        // The result of notify is cast to ResponseEvent[] and kept in a local, and the method
        // still returns void. Every other send method ignores the result.
        ResponseEvent[] response = (ResponseEvent[]) notificationOriginator.notify(context, oidTestNotification, vbs);
    }
    /**
     * Applies the general six-binding check, then notifies with code 101, the first of the 101 to
     * 106 run.
     */
    public void diskIsOnline(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidDiskIsOnline, vbs);
    }
    
    /**
     * Code 102. The array reaches notify only after all six prefix checks have passed.
     */
    public void diskGoneOffline(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidDiskGoneOffline, vbs);
    }
    
    /**
     * Code 103. An IPMI-style array, with the event code at index 4, is rejected at the index 4
     * check.
     */
    public void diskError(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidDiskError, vbs);
    }
    
    /**
     * Code 104, sent with the general layout. Bindings past index 5 go out with it unchecked.
     */
    public void spareDiskReplaced(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSpareDiskReplaced, vbs);
    }
    
    /**
     * Code 105. Validation throws before notify, so the originator never sees a rejected array.
     */
    public void diskSlowIo(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidDiskSlowIo, vbs);
    }
    
    /**
     * Code 106, which closes the 101 run, checked with the general six-binding layout.
     */
    public void poolDiskReplaced(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPoolDiskReplaced, vbs);
    }
    
    /**
     * Code 201 opens the 200 run. Validation and sending use the same array object.
     */
    public void poolCreated(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPoolCreated, vbs);
    }
    
    /**
     * Code 202. A null array fails with NullPointerException at the length test in the validator.
     */
    public void poolDeleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPoolDeleted, vbs);
    }
    
    /**
     * Code 203. Validation always comes first, so a bad array never reaches an unset originator
     * either.
     */
    public void poolDeletionFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPoolDeletionFailed, vbs);
    }
    
    /**
     * Code 204. A binding at ...2.1.1.10 in index 0 is refused, since 10 does not match the final
     * 1 of the description prefix.
     */
    public void poolExpanded(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPoolExpanded, vbs);
    }
    
    /**
     * Code 205, sent with the six-binding general check.
     */
    public void poolExported(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPoolExported, vbs);
    }
    
    /**
     * Code 206, sent with the six-binding general check.
     */
    public void poolImported(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPoolImported, vbs);
    }
    
    /**
     * Code 207. The context sent is whatever setContext or the constructor last stored.
     */
    public void poolUpgraded(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPoolUpgraded, vbs);
    }
    
    /**
     * Code 208, sent after the general check.
     */
    public void poolQuotaExceedThresholdWarning(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPoolQuotaExceedThresholdWarning, vbs);
    }
    
    /**
     * Code 209, sent after the general check.
     */
    public void poolMetaDataQuotaExceedThresholdWarning(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPoolMetaDataQuotaExceedThresholdWarning, vbs);
    }
    
    /**
     * Code 210. The method name and the constant name match, so a search on either finds the
     * other.
     */
    public void poolAvailableMetaToDataRatioBelowThresholdWarning(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPoolAvailableMetaToDataRatioBelowThresholdWarning, vbs);
    }
    
    /**
     * Code 211, sent after the general check.
     */
    public void poolQuotaFinished(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPoolQuotaFinished, vbs);
    }
    
    /**
     * Code 212, the last of the 200 run.
     */
    public void poolDegraded(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPoolDegraded, vbs);
    }
    
    /**
     * Code 301 opens the 300 run, with the general layout.
     */
    public void projectCreatedSuccessfully(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidProjectCreatedSuccessfully, vbs);
    }
    
    /**
     * Code 307 is sent from the second method of the run, out of numeric order with its
     * neighbours.
     */
    public void projectCreatedWithNonOptimalBlockSize(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidProjectCreatedWithNonOptimalBlockSize, vbs);
    }
    
    /**
     * Code 302, with the six-binding general check.
     */
    public void projectDeletionFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidProjectDeletionFailed, vbs);
    }
    
    /**
     * Code 303, with the six-binding general check.
     */
    public void projectDeleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidProjectDeleted, vbs);
    }
    
    /**
     * Code 304, with the six-binding general check.
     */
    public void projectModified(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidProjectModified, vbs);
    }
    
    /**
     * Code 305, with the six-binding general check.
     */
    public void projectThresholdExceedWarning(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidProjectThresholdExceedWarning, vbs);
    }
    
    /**
     * Code 306 closes this group of methods, although 307 is the highest code in the run.
     */
    public void projectQuotaFinished(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidProjectQuotaFinished, vbs);
    }
    
    /**
     * Code 401 opens the 400 run, with the general layout.
     */
    public void volumeCreatedSuccessfully(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidVolumeCreatedSuccessfully, vbs);
    }
    
    /**
     * Code 407, placed second among the 400 methods, as in the 300 run.
     */
    public void volumeCreatedWithNonOptimalBlockSize(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidVolumeCreatedWithNonOptimalBlockSize, vbs);
    }
    
    /**
     * Code 402, sent after the general check.
     */
    public void volumeModifyCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidVolumeModifyCompleted, vbs);
    }
    
    /**
     * Code 403, sent after the general check.
     */
    public void volumeDeleteCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidVolumeDeleteCompleted, vbs);
    }
    
    /**
     * Code 404, sent after the general check.
     */
    public void volumeDeleteFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidVolumeDeleteFailed, vbs);
    }
    
    /**
     * Code 405, sent after the general check.
     */
    public void volumeExceedsThresholdWarning(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidVolumeExceedsThresholdWarning, vbs);
    }
    
    /**
     * Code 406, sent after the general check.
     */
    public void volumeQuotaFinished(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidVolumeQuotaFinished, vbs);
    }
    
    /**
     * Code 408, sent after the general check.
     */
    public void volumeOnline(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidVolumeOnline, vbs);
    }
    
    /**
     * Code 409, the highest in the 400 run.
     */
    public void volumeOffline(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidVolumeOffline, vbs);
    }
    
    /**
     * Code 501 opens the 500 run, with the general layout.
     */
    public void shareCreatedSuccessfully(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidShareCreatedSuccessfully, vbs);
    }
    
    /**
     * Code 506, placed second among the 500 methods, the same arrangement as the 300 and 400 runs.
     */
    public void shareCreatedWithNonOptimalBlockSize(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidShareCreatedWithNonOptimalBlockSize, vbs);
    }
    
    /**
     * Code 502, sent after the general check.
     */
    public void shareDeletionFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidShareDeletionFailed, vbs);
    }
    
    /**
     * Code 503, sent after the general check.
     */
    public void shareDeleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidShareDeleted, vbs);
    }
    
    /**
     * Code 504, sent after the general check.
     */
    public void shareExceedThresholdWarning(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidShareExceedThresholdWarning, vbs);
    }
    
    /**
     * Code 505, sent after the general check.
     */
    public void shareQuotaFinished(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidShareQuotaFinished, vbs);
    }
    
    /**
     * Code 507, the last of the 500 run.
     */
    public void shareModified(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidShareModified, vbs);
    }
    
    /**
     * Code 601, one of the two-code 600 run.
     */
    public void aclMigrationStarted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidAclMigrationStarted, vbs);
    }
    
    /**
     * Code 602, which completes the 600 run.
     */
    public void aclMigrationCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidAclMigrationCompleted, vbs);
    }
    
    /**
     * Code 701, sent after the six-binding check.
     */
    public void deleteFolderCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidDeleteFolderCompleted, vbs);
    }
    
    /**
     * Code 702, sent after the six-binding check.
     */
    public void deleteFolderFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidDeleteFolderFailed, vbs);
    }
    
    /**
     * Code 801 opens the eight-method 800 run.
     */
    public void snapshotCreatedSuccessfully(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSnapshotCreatedSuccessfully, vbs);
    }
    
    /**
     * Code 802, sent after the general check.
     */
    public void snapshotCreationFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSnapshotCreationFailed, vbs);
    }
    
    /**
     * Code 803, sent after the general check.
     */
    public void snapshotDeletedSuccessfully(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSnapshotDeletedSuccessfully, vbs);
    }
    
    /**
     * Code 804, sent after the general check.
     */
    public void snapshotDeleteFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSnapshotDeleteFailed, vbs);
    }
    
    /**
     * Code 805, sent after the general check.
     */
    public void snapshotCloningFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSnapshotCloningFailed, vbs);
    }
    
    /**
     * Code 806, sent after the general check.
     */
    public void snapshotCloneCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSnapshotCloneCompleted, vbs);
    }
    
    /**
     * Code 807, sent after the general check.
     */
    public void snapshotRollbackFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSnapshotRollbackFailed, vbs);
    }
    
    /**
     * Code 808 closes the 800 run.
     */
    public void snapshotRollbackCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSnapshotRollbackCompleted, vbs);
    }
    
    /**
     * Code 901, with the general layout.
     */
    public void haResourceGroupTakeBackCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidHaResourceGroupTakeBackCompleted, vbs);
    }
    
    /**
     * Code 902, with the general layout.
     */
    public void haResourceGroupTakeOverCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidHaResourceGroupTakeOverCompleted, vbs);
    }
    
    /**
     * Code 1001 opens the 1000 run.
     */
    public void peerNodeUp(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPeerNodeUp, vbs);
    }
    
    /**
     * Code 1002, sent after the general check.
     */
    public void peerNodeDown(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPeerNodeDown, vbs);
    }
    
    /**
     * Code 1003, sent after the general check.
     */
    public void peerNodeSoftwareUp(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPeerNodeSoftwareUp, vbs);
    }
    
    /**
     * Code 1004, sent after the general check.
     */
    public void peerNodeSoftwareDown(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPeerNodeSoftwareDown, vbs);
    }
    
    /**
     * Code 1005, the last of the 1000 run.
     */
    public void peerNodeTimeDrift(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidPeerNodeTimeDrift, vbs);
    }
    
    /**
     * Code 1101 opens the 1100 run.
     */
    public void fcInitiatorCreateCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidFcInitiatorCreateCompleted, vbs);
    }
    
    /**
     * Code 1102, sent after the general check.
     */
    public void fcInitiatorCreateFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidFcInitiatorCreateFailed, vbs);
    }
    
    /**
     * Code 1103, sent after the general check.
     */
    public void fcTargetResetHbaPortCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidFcTargetResetHbaPortCompleted, vbs);
    }
    
    /**
     * Code 1104, sent after the general check.
     */
    public void fcTargetResetHbaPortFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidFcTargetResetHbaPortFailed, vbs);
    }
    
    /**
     * Code 1105, sent after the general check.
     */
    public void fcPortOnline(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidFcPortOnline, vbs);
    }
    
    /**
     * Code 1106 closes the 1100 run.
     */
    public void fcPortOffline(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidFcPortOffline, vbs);
    }
    
    /**
     * Code 1201 opens the 1200 run.
     */
    public void hostGroupCreateCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidHostGroupCreateCompleted, vbs);
    }
    
    /**
     * Code 1202, sent after the general check.
     */
    public void hostGroupMemberAdded(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidHostGroupMemberAdded, vbs);
    }
    
    /**
     * Code 1203, sent after the general check.
     */
    public void hostGroupMemberRemoved(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidHostGroupMemberRemoved, vbs);
    }
    
    /**
     * Code 1204 closes the 1200 run.
     */
    public void hostGroupDeleteCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidHostGroupDeleteCompleted, vbs);
    }
    
    /**
     * Code 1301 opens the ten-code 1300 run.
     */
    public void iscsiInitiatorCreateCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidIscsiInitiatorCreateCompleted, vbs);
    }
    
    /**
     * Code 1302, sent after the general check.
     */
    public void iscsiInitiatorCreateFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidIscsiInitiatorCreateFailed, vbs);
    }
    
    /**
     * Code 1303, sent after the general check.
     */
    public void iscsiInitiatorModifyCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidIscsiInitiatorModifyCompleted, vbs);
    }
    
    /**
     * Code 1304, sent after the general check.
     */
    public void iscsiInitiatorDeleteCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidIscsiInitiatorDeleteCompleted, vbs);
    }
    
    /**
     * Code 1305, sent after the general check.
     */
    public void iscsiTargetCreateCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidIscsiTargetCreateCompleted, vbs);
    }
    
    /**
     * Code 1306, sent after the general check.
     */
    public void iscsiTargetModifyCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidIscsiTargetModifyCompleted, vbs);
    }
    
    /**
     * Code 1307, sent after the general check.
     */
    public void iscsiTargetDeleteCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidIscsiTargetDeleteCompleted, vbs);
    }
    
    /**
     * Code 1308, sent after the general check.
     */
    public void iscsiTargetError(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidIscsiTargetError, vbs);
    }
    
    /**
     * Code 1309, sent after the general check.
     */
    public void iscsiTargetGroupError(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidIscsiTargetGroupError, vbs);
    }
    
    /**
     * Code 1310 closes the 1300 run.
     */
    public void iscsiImproperTargetGroup(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidIscsiImproperTargetGroup, vbs);
    }
    
    /**
     * Code 1401 opens the 1400 run.
     */
    public void targetGroupCreateCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidTargetGroupCreateCompleted, vbs);
    }
    
    /**
     * Code 1402, sent after the general check.
     */
    public void targetGroupMemberAdded(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidTargetGroupMemberAdded, vbs);
    }
    
    /**
     * Code 1403, sent after the general check.
     */
    public void targetGroupMemberRemoved(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidTargetGroupMemberRemoved, vbs);
    }
    
    /**
     * Code 1404 closes the 1400 run.
     */
    public void targetGroupDeleteCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidTargetGroupDeleteCompleted, vbs);
    }
    
    /**
     * Code 1501 opens the 1500 run.
     */
    public void adServerTimeDrift(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidAdServerTimeDrift, vbs);
    }
    
    /**
     * Sends code 1502 through oidMaintenanceModeEnabled, whose name lacks the intelliFlash prefix
     * this method carries.
     */
    public void intelliFlashMaintenanceModeEnabled(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidMaintenanceModeEnabled, vbs);
    }
    
    /**
     * Sends code 1503 through oidMaintenanceModeDisabled, with the same naming difference as its
     * counterpart.
     */
    public void intelliFlashMaintenanceModeDisabled(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidMaintenanceModeDisabled, vbs);
    }
    
    /**
     * Code 1504, sent after the general check.
     */
    public void diagnosticDataUploaded(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidDiagnosticDataUploaded, vbs);
    }
    
    /**
     * Code 1505, sent after the general check.
     */
    public void diagnosticDataUploadingFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidDiagnosticDataUploadingFailed, vbs);
    }
    
    /**
     * Code 1506, sent after the general check.
     */
    public void alertsCleanupCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidAlertsCleanupCompleted, vbs);
    }
    
    /**
     * Code 1507, sent after the general check.
     */
    public void dnsServersUnreachable(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidDnsServersUnreachable, vbs);
    }
    
    /**
     * Code 1508, sent after the general check.
     */
    public void allDnsServersUnreachable(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidAllDnsServersUnreachable, vbs);
    }
    
    /**
     * Code 1509, sent after the general check.
     */
    public void userLoginFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidUserLoginFailed, vbs);
    }
    
    /**
     * Code 1510, sent through oidNTPServerTimeDrift; the method name uses a different
     * capitalisation.
     */
    public void ntpServerTimeDrift(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidNTPServerTimeDrift, vbs);
    }
    
    /**
     * Code 1511, sent after the general check.
     */
    public void intellishellSessionStarted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidIntellishellSessionStarted, vbs);
    }    
    
    /**
     * Code 1512 closes the 1500 run.
     */
    public void intellishellSessionEnded(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidIntellishellSessionEnded, vbs);
    }
    
    /**
     * Code 1601, with the general layout.
     */
    public void smbSocketFailure(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSmbSocketFailure, vbs);
    }
    
    /**
     * Code 1602, with the general layout.
     */
    public void netbiosSocketFailure(VariableBinding[] vbs) {
    	
        validateNotificationVariableBinding(vbs);    	
        
        notificationOriginator.notify(context, oidNetbiosSocketFailure, vbs);
    }
    /**
     * Code 1701, through oidUpgradeStarted, the first of the intelliFlashUpgrade sends.
     */
    public void intelliFlashUpgradeStarted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidUpgradeStarted, vbs);
    }
    
    /**
     * Code 1702, through oidUpgradeCompleted.
     */
    public void intelliFlashUpgradeCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidUpgradeCompleted, vbs);
    }
    
    /**
     * Code 1703, through oidUpgradeFailed.
     */
    public void intelliFlashUpgradeFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidUpgradeFailed, vbs);
    }
    
    /**
     * Code 1704, through oidUpgradeTimeout.
     */
    public void intelliFlashUpgradeTimeout(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidUpgradeTimeout, vbs);
    }
    
    /**
     * Code 1705, through oidUpgradeCantProcessFilesManually. The tdps methods that follow jump
     * ahead to 1709.
     */
    public void intelliFlashUpgradeCantProcessFilesManually(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidUpgradeCantProcessFilesManually, vbs);
    }
    /**
     * Code 1709 opens the tdps codes; these methods sit between the intelliFlash ones.
     */
    public void tdpsUpgradeCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidTdpsUpgradeCompleted, vbs);
    }
    
    /**
     * Code 1710, sent after the general check.
     */
    public void tdpsUpgradeFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidTdpsUpgradeFailed, vbs);
    }
    
    /**
     * Code 1711, sent after the general check.
     */
    public void tdpsUpgradeTimeout(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidTdpsUpgradeTimeout, vbs);
    }
    
    /**
     * Code 1706, returning to the intelliFlash sequence, through oidUpgradeDownloadStarted.
     */
    public void intelliFlashUpgradeDownloadStarted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidUpgradeDownloadStarted, vbs);
    }
    
    /**
     * Code 1707, through oidUpgradeDownloadCompleted.
     */
    public void intelliFlashUpgradeDownloadCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidUpgradeDownloadCompleted, vbs);
    }
    
    /**
     * Code 1708, the last intelliFlash upgrade code.
     */
    public void intelliFlashUpgradeDownloadFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidUpgradeDownloadFailed, vbs);
    }
    /**
     * Code 1712, which resumes the tdps codes after 1711.
     */
    public void tdpsUpgradeDownloadStarted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidTdpsUpgradeDownloadStarted, vbs);
    }
    
    /**
     * Code 1713, sent after the general check.
     */
    public void tdpsUpgradeDownloadCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidTdpsUpgradeDownloadCompleted, vbs);
    }
    
    /**
     * Code 1714, the last tdps code.
     */
    public void tdpsUpgradeDownloadFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidTdpsUpgradeDownloadFailed, vbs);
    }
    /**
     * Code 1715 opens the webdocs codes.
     */
    public void webdocsUpgradeDownloadStarted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidWebdocsUpgradeDownloadStarted, vbs);
    }
    
    /**
     * Code 1716, sent after the general check.
     */
    public void webdocsUpgradeDownloadCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidWebdocsUpgradeDownloadCompleted, vbs);
    }
    
    /**
     * Code 1717, sent after the general check.
     */
    public void webdocsUpgradeDownloadFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidWebdocsUpgradeDownloadFailed, vbs);
    }
    /**
     * Code 1718, sent after the general check.
     */
    public void webdocsUpgradeCompleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidWebdocsUpgradeCompleted, vbs);
    }
    
    /**
     * Code 1719 closes the 1700 run.
     */
    public void webdocsUpgradeFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidWebdocsUpgradeFailed, vbs);
    }
    
    /**
     * Code 1801 opens the 1800 run.
     */
    public void replicationTargetDeleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidReplicationTargetDeleted, vbs);
    }
    
    /**
     * Code 1802, sent after the general check.
     */
    public void replicationComplete(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidReplicationComplete, vbs);
    }
    
    /**
     * Code 1803, sent after the general check.
     */
    public void replicationAborted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidReplicationAborted, vbs);
    }
    
    /**
     * Code 1804, sent after the general check.
     */
    public void replicationAbandoned(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidReplicationAbandoned, vbs);
    }
    
    /**
     * Code 1805, sent after the general check.
     */
    public void replicationResumed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidReplicationResumed, vbs);
    }
    
    /**
     * Code 1806, sent after the general check.
     */
    public void replicationStarted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidReplicationStarted, vbs);
    }
    
    /**
     * Code 1807, sent after the general check.
     */
    public void replicationFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidReplicationFailed, vbs);
    }
    
    /**
     * Code 1808, sent after the general check.
     */
    public void replicationSourceRegistered(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidReplicationSourceRegistered, vbs);
    }
    
    /**
     * Code 1809 closes the 1800 run.
     */
    public void replicationPaused(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidReplicationPaused, vbs);
    }
    
    /**
     * Code 1901 opens the snmp service codes.
     */
    public void snmpServiceStarted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSnmpServiceStarted, vbs);
    }
    /**
     * Code 1902, sent after the general check.
     */
    public void snmpServiceStartFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSnmpServiceStartFailed, vbs);
    }
    /**
     * Code 1903, sent after the general check.
     */
    public void snmpServiceStopped(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSnmpServiceStopped, vbs);
    }
    /**
     * Code 1904, the last snmp service code.
     */
    public void snmpServiceStopFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSnmpServiceStopFailed, vbs);
    }
    /**
     * Code 1905 opens the smis service codes, which mirror 1901 to 1904.
     */
    public void smisServiceStarted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSmisServiceStarted, vbs);
    }
    /**
     * Code 1906, sent after the general check.
     */
    public void smisServiceStartFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSmisServiceStartFailed, vbs);
    }
    /**
     * Code 1907, sent after the general check.
     */
    public void smisServiceStopped(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSmisServiceStopped, vbs);
    }
    /**
     * Code 1908 closes the 1900 run.
     */
    public void smisServiceStopFailed(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSmisServiceStopFailed, vbs);
    }    
    /**
     * The first IPMI send: it requires the eleven-binding layout and sends code 2001.
     */
    public void ipmiTemperature(VariableBinding[] vbs) {
        
        validateIPMINotificationVariableBindingV1(vbs);
        
        notificationOriginator.notify(context, oidIpmiTemperature, vbs);
    }
    
    /**
     * Code 2002, under the eleven-binding layout, so fewer than eleven bindings are refused.
     */
    public void ipmiVoltage(VariableBinding[] vbs) {
        
        validateIPMINotificationVariableBindingV1(vbs);
        
        notificationOriginator.notify(context, oidIpmiVoltage, vbs);
    }
    
    /**
     * Code 2003, under the eleven-binding layout.
     */
    public void ipmiCurrent(VariableBinding[] vbs) {
        
        validateIPMINotificationVariableBindingV1(vbs);
        
        notificationOriginator.notify(context, oidIpmiCurrent, vbs);
    }
    
    /**
     * Code 2004, under the eleven-binding layout.
     */
    public void ipmiFan(VariableBinding[] vbs) {
        
        validateIPMINotificationVariableBindingV1(vbs);
        
        notificationOriginator.notify(context, oidIpmiFan, vbs);
    }
    
    /**
     * Code 2005, checked with the eight-binding layout, so indexes 8 to 10 are optional here.
     */
    public void ipmiPowerSupply(VariableBinding[] vbs) {
        
        validateIPMINotificationVariableBindingV2(vbs);
        
        notificationOriginator.notify(context, oidIpmiPowerSupply, vbs);
    }
    /**
     * Code 2006, checked with the eight-binding layout.
     */
    public void ipmiMemory(VariableBinding[] vbs) {
        
        validateIPMINotificationVariableBindingV2(vbs);
        
        notificationOriginator.notify(context, oidIpmiMemory, vbs);
    }
    /**
     * Code 2007, checked with the eight-binding layout.
     */
    public void ipmiCriticalInterrupt(VariableBinding[] vbs) {
        
        validateIPMINotificationVariableBindingV2(vbs);
        
        notificationOriginator.notify(context, oidIpmiCriticalInterrupt, vbs);
    }
    /**
     * Code 2008 returns to the eleven-binding layout, unlike 2005 to 2007 and 2009.
     */
    public void ipmiThreshold(VariableBinding[] vbs) {
    
        validateIPMINotificationVariableBindingV1(vbs);
        
        notificationOriginator.notify(context, oidIpmiThreshold, vbs);
    }
    /**
     * Code 2009, checked with the eight-binding layout.
     */
    public void ipmiOther(VariableBinding[] vbs) {
        
        validateIPMINotificationVariableBindingV2(vbs);
        
        notificationOriginator.notify(context, oidIpmiOther, vbs);
    }
    /**
     * Code 2051 uses the general six-binding check, not an IPMI layout, despite its place next to
     * the IPMI codes.
     */
    public void memoryFailure(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidMemoryFailure, vbs);
    }
    /**
     * Code 2052, also checked with the general six-binding layout.
     */
    public void sensorFailureEvent(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidSensorFailureEvent, vbs);
    }
    /**
     * Code 2053, also checked with the general six-binding layout.
     */
    public void unknownSensorEvent(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidUnknownSensorEvent, vbs);
    }    
    
    /**
     * Code 2201 opens the 2200 run.
     */
    public void networkIpmpGroupUp(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidNetworkIpmpGroupUp, vbs);
    }
    /**
     * Code 2202, sent after the general check.
     */
    public void networkIpmpGroupDown(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidNetworkIpmpGroupDown, vbs);
    }
    /**
     * Code 2203, sent after the general check.
     */
    public void networkIpmpMemberInterfaceAdded(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidNetworkIpmpMemberInterfaceAdded, vbs);
    }
    /**
     * Code 2204, sent after the general check.
     */
    public void networkIpmpMemberInterfaceRemoved(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidNetworkIpmpMemberInterfaceRemoved, vbs);
    }    
    
    /**
     * Code 2205, sent after the general check.
     */
    public void networkInterfaceUp(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidNetworkInterfaceUp, vbs);
    }    
    
    /**
     * Code 2206, sent after the general check.
     */
    public void networkInterfaceDown(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidNetworkInterfaceDown, vbs);
    }
    /**
     * Code 2207, sent after the general check.
     */
    public void networkIpmpMemberLinkAggregateAdded(VariableBinding[] vbs) {
    
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidNetworkIpmpMemberLinkAggregateAdded, vbs);
    }
    
    /**
     * Code 2208, sent after the general check.
     */
    public void networkIpmpMemberLinkAggregateRemoved(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidNetworkIpmpMemberLinkAggregateRemoved, vbs);
    }    
    
    /**
     * Code 2209, sent after the general check.
     */
    public void networkLinkAggregateCreated(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidNetworkLinkAggregateCreated, vbs);
    }
    
    /**
     * Code 2210, sent after the general check.
     */
    public void networkLinkAggregateDeleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidNetworkLinkAggregateDeleted, vbs);
    }
    
    /**
     * Code 2211, sent after the general check.
     */
    public void clusterInterconnectUp(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidClusterInterconnectUp, vbs);
    }
    
    /**
     * Code 2212, sent after the general check.
     */
    public void clusterInterconnectDown(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidClusterInterconnectDown, vbs);
    }
    
    /**
     * Code 2213, sent after the general check.
     */
    public void networkLinkAggregateModified(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidNetworkLinkAggregateModified, vbs);
    }

	/**
	 * Code 2214, sent after the general check.
	 */
	public void networkIpmpGroupCreated(VariableBinding[] vbs) {
		
		 validateNotificationVariableBinding(vbs);
		 
		 notificationOriginator.notify(context, oidNetworkIpmpGroupCreated, vbs);
	}
	
	/**
	 * Code 2215, sent after the general check.
	 */
	public void networkIpmpGroupDeleted(VariableBinding[] vbs) {
		
		 validateNotificationVariableBinding(vbs);
		 
		 notificationOriginator.notify(context, oidNetworkIpmpGroupDeleted, vbs);
	}
	/**
	 * Code 2216, the highest in the 2200 run.
	 */
	public void networkIpmpGroupModified(VariableBinding[] vbs) {
		
		 validateNotificationVariableBinding(vbs);
		 
		 notificationOriginator.notify(context, oidNetworkIpmpGroupModified, vbs);
	}

    /**
     * Code 2301, with the general layout.
     */
    public void vmwareNFSDatastoreCreated(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidVmwareNFSDatastoreCreated, vbs);
    }
    
    /**
     * Code 2302, with the general layout.
     */
    public void vmwareNFSDatastoreDeleted(VariableBinding[] vbs) {
        
        validateNotificationVariableBinding(vbs);
        
        notificationOriginator.notify(context, oidVmwareNFSDatastoreDeleted, vbs);
    }
    
    /**
     * Code 2401, the first of four methods that write out their checks instead of calling the
     * general validator.
     */
    public void nvdimmFailDeviceError(VariableBinding[] vbs) {
        
        // The same length test and six prefix checks as validateNotificationVariableBinding, but
        // copied here. A change to that validator does not reach the NVDIMM sends, so each copy
        // must be edited on its own.
        if (vbs.length < 6)
            throw new IllegalArgumentException("Too few notification objects: "+vbs.length+"<6");
        if (!vbs[0].getOid().startsWith(oidTrapVarNotificationDescription))
            throw new IllegalArgumentException("Variable 0 has wrong OID: "+vbs[0].getOid()+" does not start with "+oidTrapVarNotificationDescription);   
        if (!vbs[1].getOid().startsWith(oidTrapVarNotificationTime))
            throw new IllegalArgumentException("Variable 1 has wrong OID: "+vbs[1].getOid()+" does not start with "+oidTrapVarNotificationTime);
        if (!vbs[2].getOid().startsWith(oidTrapVarNotificationSeverity))
            throw new IllegalArgumentException("Variable 2 has wrong OID: "+vbs[2].getOid()+" does not start with "+oidTrapVarNotificationSeverity);
        if (!vbs[3].getOid().startsWith(oidTrapVarNotificationComponentName))
            throw new IllegalArgumentException("Variable 3 has wrong OID: "+vbs[3].getOid()+" does not start with "+oidTrapVarNotificationComponentName);
        if (!vbs[4].getOid().startsWith(oidTrapVarNotificationTargetEntityName))
            throw new IllegalArgumentException("Variable 4 has wrong OID: "+vbs[4].getOid()+" does not start with "+oidTrapVarNotificationTargetEntityName);
        if (!vbs[5].getOid().startsWith(oidTrapVarNotificationEventCode))
            throw new IllegalArgumentException("Variable 5 has wrong OID: "+vbs[5].getOid()+" does not start with "+oidTrapVarNotificationEventCode); 
        
        // Reached only when all six inline checks pass, so the originator receives the same array
        // the general path would accept.
        notificationOriginator.notify(context, oidNVDIMMFailDeviceError, vbs);
    }  
    
    /**
     * Code 2402, with the inline copy of the six general checks.
     */
    public void nvdimmFailSoftError(VariableBinding[] vbs) {
        
        // The length test gives the same message as the general validator, for example "Too few
        // notification objects: 4<6" for four bindings.
        if (vbs.length < 6)
            throw new IllegalArgumentException("Too few notification objects: "+vbs.length+"<6");
        if (!vbs[0].getOid().startsWith(oidTrapVarNotificationDescription))
            throw new IllegalArgumentException("Variable 0 has wrong OID: "+vbs[0].getOid()+" does not start with "+oidTrapVarNotificationDescription);   
        if (!vbs[1].getOid().startsWith(oidTrapVarNotificationTime))
            throw new IllegalArgumentException("Variable 1 has wrong OID: "+vbs[1].getOid()+" does not start with "+oidTrapVarNotificationTime);
        if (!vbs[2].getOid().startsWith(oidTrapVarNotificationSeverity))
            throw new IllegalArgumentException("Variable 2 has wrong OID: "+vbs[2].getOid()+" does not start with "+oidTrapVarNotificationSeverity);
        if (!vbs[3].getOid().startsWith(oidTrapVarNotificationComponentName))
            throw new IllegalArgumentException("Variable 3 has wrong OID: "+vbs[3].getOid()+" does not start with "+oidTrapVarNotificationComponentName);
        if (!vbs[4].getOid().startsWith(oidTrapVarNotificationTargetEntityName))
            throw new IllegalArgumentException("Variable 4 has wrong OID: "+vbs[4].getOid()+" does not start with "+oidTrapVarNotificationTargetEntityName);
        if (!vbs[5].getOid().startsWith(oidTrapVarNotificationEventCode))
            throw new IllegalArgumentException("Variable 5 has wrong OID: "+vbs[5].getOid()+" does not start with "+oidTrapVarNotificationEventCode); 
        
        // Sent only when every inline check has passed.
        notificationOriginator.notify(context, oidNVDIMMFailSoftError, vbs);
    }  
    
    /**
     * Code 2403, with the inline copy of the six general checks.
     */
    public void nvdimmFailInitializationError(VariableBinding[] vbs) {
        
        // A separate copy of the general length test and prefix checks, kept in step with the
        // other three NVDIMM methods only by hand.
        if (vbs.length < 6)
            throw new IllegalArgumentException("Too few notification objects: "+vbs.length+"<6");
        if (!vbs[0].getOid().startsWith(oidTrapVarNotificationDescription))
            throw new IllegalArgumentException("Variable 0 has wrong OID: "+vbs[0].getOid()+" does not start with "+oidTrapVarNotificationDescription);   
        if (!vbs[1].getOid().startsWith(oidTrapVarNotificationTime))
            throw new IllegalArgumentException("Variable 1 has wrong OID: "+vbs[1].getOid()+" does not start with "+oidTrapVarNotificationTime);
        if (!vbs[2].getOid().startsWith(oidTrapVarNotificationSeverity))
            throw new IllegalArgumentException("Variable 2 has wrong OID: "+vbs[2].getOid()+" does not start with "+oidTrapVarNotificationSeverity);
        if (!vbs[3].getOid().startsWith(oidTrapVarNotificationComponentName))
            throw new IllegalArgumentException("Variable 3 has wrong OID: "+vbs[3].getOid()+" does not start with "+oidTrapVarNotificationComponentName);
        if (!vbs[4].getOid().startsWith(oidTrapVarNotificationTargetEntityName))
            throw new IllegalArgumentException("Variable 4 has wrong OID: "+vbs[4].getOid()+" does not start with "+oidTrapVarNotificationTargetEntityName);
        if (!vbs[5].getOid().startsWith(oidTrapVarNotificationEventCode))
            throw new IllegalArgumentException("Variable 5 has wrong OID: "+vbs[5].getOid()+" does not start with "+oidTrapVarNotificationEventCode); 
        
        // Sent only when every inline check has passed.
        notificationOriginator.notify(context, oidNVDIMMFailInitializationError, vbs);
    }  
    
    /**
     * Code 2404, the last notification in the class, with the inline copy of the six general
     * checks.
     */
    public void nvdimmFailUnknownError(VariableBinding[] vbs) {
        
        // The same inline copy of the general checks; bindings past index 5 are accepted without
        // any check, as on the general path.
        if (vbs.length < 6)
            throw new IllegalArgumentException("Too few notification objects: "+vbs.length+"<6");
        if (!vbs[0].getOid().startsWith(oidTrapVarNotificationDescription))
            throw new IllegalArgumentException("Variable 0 has wrong OID: "+vbs[0].getOid()+" does not start with "+oidTrapVarNotificationDescription);   
        if (!vbs[1].getOid().startsWith(oidTrapVarNotificationTime))
            throw new IllegalArgumentException("Variable 1 has wrong OID: "+vbs[1].getOid()+" does not start with "+oidTrapVarNotificationTime);
        if (!vbs[2].getOid().startsWith(oidTrapVarNotificationSeverity))
            throw new IllegalArgumentException("Variable 2 has wrong OID: "+vbs[2].getOid()+" does not start with "+oidTrapVarNotificationSeverity);
        if (!vbs[3].getOid().startsWith(oidTrapVarNotificationComponentName))
            throw new IllegalArgumentException("Variable 3 has wrong OID: "+vbs[3].getOid()+" does not start with "+oidTrapVarNotificationComponentName);
        if (!vbs[4].getOid().startsWith(oidTrapVarNotificationTargetEntityName))
            throw new IllegalArgumentException("Variable 4 has wrong OID: "+vbs[4].getOid()+" does not start with "+oidTrapVarNotificationTargetEntityName);
        if (!vbs[5].getOid().startsWith(oidTrapVarNotificationEventCode))
            throw new IllegalArgumentException("Variable 5 has wrong OID: "+vbs[5].getOid()+" does not start with "+oidTrapVarNotificationEventCode); 
        
        // Reached only after the six inline checks pass.
        notificationOriginator.notify(context, oidNVDIMMFailUnknownError, vbs);
    }  
}
