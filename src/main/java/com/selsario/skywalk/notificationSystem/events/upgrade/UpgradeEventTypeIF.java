/*
 * Catalogues the event types raised around software upgrades, package downloads, manual upload
 * processing and array health checks as the constants of one enum implementing IEventTypeIF. Each
 * constant ties a numeric mnemonic to an EventTypeData and an EventListenerData. The EventTypeData
 * holds originator, category, result type, priority, state and a message template with
 * angle-bracket placeholders such as <node_name> and <from_version>. The EventListenerData is
 * built from flags joined with bitwise OR. All constants are created once, when the enum class
 * initializes, through the private constructor, and the three getters hand the stored values back
 * unchanged. fromCode reverses the mapping: it scans the constants for a matching mnemonic and
 * yields null when none matches.
 */
package com.selsario.skywalk.notificationSystem.events.upgrade;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.zebiupgrade.UpgradeFileProcessingErrorCode;

/**
 * 
 * Defines all the upgrade related event types.
 * 
 *
 */
public enum UpgradeEventTypeIF implements IEventTypeIF {

    /**
     * Software upgrade started.
     */
    INTELLI_FLASH_UPGRADE_STARTED(52000,
                                              new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                           UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE,
                                                                           EventResultTypeIF.INFORMATION,
                                                                           EventPriorityIF.CRITICAL,
                                                                           EventStateIF.STARTED,
                                                                           "The <array_os_name> software upgrade from version <from_version> to version <to_version> has started on controller '<node_name>'."),
                                               new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * In progress : SW Upgrade
     */
    INTELLI_FLASH_UPGRADE_IN_PROGRESS(52001,
                                                   new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE,
                                                                                EventResultTypeIF.INFORMATION,
                                                                                EventPriorityIF.LOW,
                                                                                EventStateIF.IN_PROGRESS,
                                                                                "The <array_os_name> software upgrade from version <from_version> to version <to_version> is in progress on controller '<node_name>'."),
                                                    new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Completed : SW Upgrade
     */
    INTELLI_FLASH_UPGRADE_COMPLETED(52002,
                                                  new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                               UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE,
                                                                               EventResultTypeIF.SUCCESS,
                                                                               EventPriorityIF.CRITICAL,
                                                                               EventStateIF.COMPLETED,
                                                                               "The <array_os_name> software upgrade from version <from_version> to version <to_version> has completed on controller '<node_name>'."),
                                                    new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Failed : SW Upgrade
     */
    INTELLI_FLASH_UPGRADE_FAILED(52003,
                                               new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                            UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE,
                                                                            EventResultTypeIF.ERROR,
                                                                            EventPriorityIF.CRITICAL,
                                                                            EventStateIF.FAILED,
                                                                            "Failed to upgrade <array_os_name> software from version <from_version> to version <to_version> on controller '<node_name>'."),
                                                 new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Upgrade timed out : SW Upgrade
     */
    INTELLI_FLASH_UPGRADE_TIMEOUT(52004,
                                                new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                             UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE,
                                                                             EventResultTypeIF.ERROR,
                                                                             EventPriorityIF.CRITICAL,
                                                                             EventStateIF.FAILED,
                                                                             "The <array_os_name> software upgrade process has timed out on controller <node_name>."),
                                                  new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Check started: TDPS plug-in upgrade
     */
    TDPS_UPGRADE_DOWNLOAD_STARTED(52005,
                                                    new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                 UpgradeEventCategoryIF.TDPS_UPGRADE_DOWNLOAD,
                                                                                 EventResultTypeIF.INFORMATION,
                                                                                 EventPriorityIF.LOW,
                                                                                 EventStateIF.STARTED,
                                                                                 "Attempting to check for newer upgrades to TDPS on controller '<node_name>'."),
                                                      new EventListenerData(0)),

    /**
     * In progress : TDPS plug-in upgrade
     */
    TDPS_UPGRADE_DOWNLOAD_IN_PROGRESS(52006,
                                                        new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                     UpgradeEventCategoryIF.TDPS_UPGRADE_DOWNLOAD,
                                                                                     EventResultTypeIF.INFORMATION,
                                                                                     EventPriorityIF.LOW,
                                                                                     EventStateIF.IN_PROGRESS,
                                                                                     "TDPS upgrade download is in progress on controller '<node_name>'."),
                                                           new EventListenerData(0)),

    /**
     * Completed : TDPS plug-in upgrade
     */
    TDPS_UPGRADE_DOWNLOAD_COMPLETED(52007,
                                                      new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                   UpgradeEventCategoryIF.TDPS_UPGRADE_DOWNLOAD,
                                                                                   EventResultTypeIF.SUCCESS,
                                                                                   EventPriorityIF.LOW,
                                                                                   EventStateIF.COMPLETED,
                                                                                   "Downloaded new available TDPS plugin versions on controller '<node_name>'."),
                                                        new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Failed : TDPS plug-in upgrade
     */
    TDPS_UPGRADE_DOWNLOAD_FAILED(52008,
                                               new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                            UpgradeEventCategoryIF.TDPS_UPGRADE_DOWNLOAD,
                                                                            EventResultTypeIF.ERROR,
                                                                            EventPriorityIF.MEDIUM,
                                                                            EventStateIF.FAILED,
                                                                            "TDPS upgrade download has failed on controller '<node_name>'."),
                                                 new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Not available : TDPS plug-in upgrade
     */
    TDPS_UPGRADE_DOWNLOAD_NOT_AVAILABLE(52009,
                                                          new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                       UpgradeEventCategoryIF.TDPS_UPGRADE_DOWNLOAD,
                                                                                       EventResultTypeIF.INFORMATION,
                                                                                       EventPriorityIF.LOW,
                                                                                       EventStateIF.COMPLETED,
                                                                                       "Acme <array_os_name> array has the latest TDPS plugin on controller '<node_name>'."),
                                                            new EventListenerData(EventListenerData.LOG_IN_DB)),
    /**
     * completed: TDPS plugin upgrade
     */
    TDPS_UPGRADE_COMPLETED(52010,
                           new EventTypeData(EventOriginatorIF.UPGRADE,
                                       UpgradeEventCategoryIF.TDPS_UPGRADE,
                                       EventResultTypeIF.SUCCESS,
                                       EventPriorityIF.LOW,
                                       EventStateIF.COMPLETED,
                                       "TDPS plugin is upgraded from version <?> to <?>."),
                        new EventListenerData(EventListenerData.LOG_IN_DB)),
    /**
     * failed: TDPS plugin upgrade
     */
    TDPS_UPGRADE_FAILED(52011,
                        new EventTypeData(EventOriginatorIF.UPGRADE,
                                    UpgradeEventCategoryIF.TDPS_UPGRADE,
                                    EventResultTypeIF.ERROR,
                                    EventPriorityIF.HIGH,
                                    EventStateIF.FAILED,
                                    "Failed to upgrade the TDPS plugin from version <?> to <?>."),
                         new EventListenerData(EventListenerData.LOG_IN_DB)),
    /**
     * timed out: TDPS plugin upgrade
     */
    TDPS_UPGRADE_TIMEOUT(52012,
                         new EventTypeData(EventOriginatorIF.UPGRADE,
                                     UpgradeEventCategoryIF.TDPS_UPGRADE,
                                     EventResultTypeIF.ERROR,
                                     EventPriorityIF.HIGH,
                                     EventStateIF.FAILED,
                                     "The TDPS plugin upgrade process is timed out."),
                          new EventListenerData(EventListenerData.LOG_IN_DB)),
    
    /**
     * Check started: Array OS Upgrade
     */
    INTELLI_FLASH_UPGRADE_DOWNLOAD_STARTED(52013,
                                                        new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                     UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE_DOWNLOAD,
                                                                                     EventResultTypeIF.INFORMATION,
                                                                                     EventPriorityIF.LOW,
                                                                                     EventStateIF.STARTED,
                                                                                     "<array_os_name> upgrade(s) download has started on controller '<node_name>'."),
                                                         new EventListenerData(0)),

    /**
     * In progress : Array OS Upgrade
     */
    INTELLI_FLASH_UPGRADE_DOWNLOAD_IN_PROGRESS(52014,
                                                             new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                          UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE_DOWNLOAD,
                                                                                          EventResultTypeIF.INFORMATION,
                                                                                          EventPriorityIF.LOW,
                                                                                          EventStateIF.IN_PROGRESS,
                                                                                          "<array_os_name> upgrade(s) download is in progress on controller '<node_name>'."),
                                                              new EventListenerData(0)),
    /**
     * Completed : Array OS Upgrade
     */
    INTELLI_FLASH_UPGRADE_DOWNLOAD_COMPLETED(52015,
                                                           new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                        UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE_DOWNLOAD,
                                                                                        EventResultTypeIF.SUCCESS,
                                                                                        EventPriorityIF.LOW,
                                                                                        EventStateIF.COMPLETED,
                                                                                        "Downloaded new available <array_os_name> software version on controller '<node_name>'."),
                                                             new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Failed : Array OS Upgrade
     */
    INTELLI_FLASH_UPGRADE_DOWNLOAD_FAILED(52016,
                                                        new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                     UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE_DOWNLOAD,
                                                                                     EventResultTypeIF.ERROR,
                                                                                     EventPriorityIF.MEDIUM,
                                                                                     EventStateIF.FAILED,
                                                                                     "Failed to download the <array_os_name> software update on controller '<node_name>'."),
                                                          new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Not Required : Array OS Upgrade
     */
    INTELLI_FLASH_UPGRADE_DOWNLOAD_NOT_AVAILABLE(52017,
                                                               new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                            UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE_DOWNLOAD,
                                                                                            EventResultTypeIF.INFORMATION,
                                                                                            EventPriorityIF.LOW,
                                                                                            EventStateIF.COMPLETED,
                                                                                            "The <array_os_name> array is already running latest software on controller '<node_name>'."),
                                                                 new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * manually uploaded Upgrade files processing failed
     */
    MANUALLY_UPLOADED_UPGRADE_FILES_PROCESSING_FAILED(52018,
                                                      new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                   UpgradeEventCategoryIF.UPGRADE_FILES_MANUAL_PROCESSING,
                                                                                   EventResultTypeIF.ERROR,
                                                                                   EventPriorityIF.HIGH,
                                                                                   EventStateIF.FAILED,
                                                                                   "Failed to process the manually uploaded software update for the <array_os_name> software on controller '<node_name>'.",
                                                                                   UpgradeFileProcessingErrorCode.class),
                                                        new EventListenerData(EventListenerData.LOG_IN_DB |
                                                                                     EventListenerData.ACK_REQUIRED)),
    
    /**
     * Check started: WebDoc Upgrade
     */
    WEBDOCS_UPGRADE_DOWNLOAD_STARTED(52019,
                                                    new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                 UpgradeEventCategoryIF.WEBDOCS_UPGRADE_DOWNLOAD,
                                                                                 EventResultTypeIF.INFORMATION,
                                                                                 EventPriorityIF.LOW,
                                                                                 EventStateIF.STARTED,
                                                                                 "Attempting to check for newer upgrades to webdocs on controller '<node_name>'."),
                                                      new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * In progress : WebDoc Upgrade
     */
    WEBDOCS_UPGRADE_DOWNLOAD_IN_PROGRESS(52020,
                                                       new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                    UpgradeEventCategoryIF.WEBDOCS_UPGRADE_DOWNLOAD,
                                                                                    EventResultTypeIF.INFORMATION,
                                                                                    EventPriorityIF.LOW,
                                                                                    EventStateIF.IN_PROGRESS,
                                                                                    "Webdocs upgrade download is in progress on controller '<node_name>'."),
                                                         new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Completed : WebDoc Upgrade Download
     */
    WEBDOCS_UPGRADE_DOWNLOAD_COMPLETED(52021,
                                                     new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                  UpgradeEventCategoryIF.WEBDOCS_UPGRADE_DOWNLOAD,
                                                                                  EventResultTypeIF.SUCCESS,
                                                                                  EventPriorityIF.LOW,
                                                                                  EventStateIF.COMPLETED,
                                                                                  "The <array_os_name> documentation package update is downloaded on controller '<node_name>'."),
                                                       new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Failed : WebDoc Upgrade
     */
    WEBDOCS_UPGRADE_DOWNLOAD_FAILED(52022,
                                                  new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                               UpgradeEventCategoryIF.WEBDOCS_UPGRADE_DOWNLOAD,
                                                                               EventResultTypeIF.ERROR,
                                                                               EventPriorityIF.MEDIUM,
                                                                               EventStateIF.FAILED,
                                                                               "Failed to download the <array_os_name> documentation package update on controller '<node_name>'."),
                                                    new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Not Required : WebDoc Upgrade
     */
    WEBDOCS_UPGRADE_DOWNLOAD_NOT_AVAILABLE(52023,
                                                         new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                      UpgradeEventCategoryIF.WEBDOCS_UPGRADE_DOWNLOAD,
                                                                                      EventResultTypeIF.INFORMATION,
                                                                                      EventPriorityIF.LOW,
                                                                                      EventStateIF.COMPLETED,
                                                                                      "The current <array_os_name> documentation package is already up to date on controller '<node_name>'."),
                                                           new EventListenerData(EventListenerData.LOG_IN_DB)),
    /**
     * WebDoc upgrade completed
     */
    WEBDOCS_UPGRADE_COMPLETED(52024,
                                     new EventTypeData(EventOriginatorIF.UPGRADE,
                                                               UpgradeEventCategoryIF.WEBDOCS_UPGRADE,
                                                               EventResultTypeIF.SUCCESS,
                                                               EventPriorityIF.LOW,
                                                               EventStateIF.COMPLETED,
                                                               "The <array_os_name> documentation package is updated on controller '<node_name>'."),
                                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    /**
     * WebDoc upgrade failed
     */
    WEBDOCS_UPGRADE_FAILED(52025,
                                     new EventTypeData(EventOriginatorIF.UPGRADE,
                                                               UpgradeEventCategoryIF.WEBDOCS_UPGRADE,
                                                               EventResultTypeIF.ERROR,
                                                               EventPriorityIF.HIGH,
                                                               EventStateIF.FAILED,
                                                               "Failed to update the <array_os_name> documentation package on controller '<node_name>'."),
                                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    /**
     * <array_os_name> Upgrade server could not be reached
     */
    INTELLI_FLASH_UPGRADE_SERVER_DOWN(52026,
                                                 new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                      UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE_DOWNLOAD,
                                                                                      EventResultTypeIF.INFORMATION,
                                                                                      EventPriorityIF.LOW,
                                                                                      EventStateIF.COMPLETED,
                                                                                      "<array_os_name> Upgrade server is down or could not be reached."),
                                                            new EventListenerData(EventListenerData.LOG_IN_DB)),



    /**
     * <array_os_name> upgrade pre check started
     */
    INTELLI_FLASH_UPGRADE_PRE_CHECK_STARTED(52027,
                                                 new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                          UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE,
                                                                          EventResultTypeIF.INFORMATION,
                                                                          EventPriorityIF.LOW,
                                                                          EventStateIF.STARTED,
                                                                          "<array_os_name> upgrade pre-check for upgrade from version <from_version> to version <to_version> has started on controller '<node_name>'."),
                                                            new EventListenerData(EventListenerData.LOG_IN_DB)),

    /** 
      * Pre check  completed : SW Upgrade
      */
    INTELLI_FLASH_UPGRADE_PRE_CHECK_COMPLETED(52029,
                                          new EventTypeData(EventOriginatorIF.UPGRADE,
                                                       UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE,
                                                       EventResultTypeIF.SUCCESS,
                                                       EventPriorityIF.LOW,
                                                       EventStateIF.COMPLETED,
                                                       "The <array_os_name> software upgrade pre-checks are completed for upgrade from version <from_version> to version <to_version> on controller '<node_name>'."),
                                       new EventListenerData(EventListenerData.LOG_IN_DB)),

    /*
     * Pre check Failed : SW Upgrade 
     */
    INTELLI_FLASH_UPGRADE_PRE_CHECK_FAILED(52030,
                                                   new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                                UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE,
                                                                                EventResultTypeIF.ERROR,
                                                                                EventPriorityIF.CRITICAL,
                                                                                EventStateIF.FAILED,
                                                                                "The <array_os_name> software upgrade pre-checks have failed while upgrading controller '<node_name>' from version <from_version> to version <to_version>."),
                                                     new EventListenerData(EventListenerData.LOG_IN_DB)),

    /*
     * Upgrade Pre check timed out : SW Upgrade
     */
    INTELLI_UPGRADE_PRE_CHECK_TIMEOUT(52031,
                                                new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                             UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE,
                                                                             EventResultTypeIF.ERROR,
                                                                             EventPriorityIF.CRITICAL,
                                                                             EventStateIF.FAILED,
                                                                             "The <array_os_name> software upgrade pre-check for upgrade from version <from_version> to version <to_version> has timed out on controller '<node_name>'."),
                                                  new EventListenerData(EventListenerData.LOG_IN_DB)),
    /**
     * Pre check  completed with warnings : SW Upgrade
     */
    INTELLI_FLASH_UPGRADE_PRE_CHECK_COMPLETED_WITH_WARNINGS(52032,
                                          new EventTypeData(EventOriginatorIF.UPGRADE,
                                                       UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE,
                                                       EventResultTypeIF.SUCCESS,
                                                       EventPriorityIF.MEDIUM,
                                                       EventStateIF.COMPLETED,
                                                       "The <array_os_name> software upgrade pre-checks are completed with warnings for upgrade from version <from_version> to version <to_version> on controller '<node_name>'."),
                                       new EventListenerData(EventListenerData.LOG_IN_DB | 
                                                      EventListenerData.LOG_AUDIT)),
    /**
     * failed: VCP package download
     */
    VCP_PKG_DOWNLOAD_FAILED(52033,
                                 new EventTypeData(EventOriginatorIF.UPGRADE,
                                                          UpgradeEventCategoryIF.VCP_PKG_DOWNLOAD,
                                                          EventResultTypeIF.ERROR,
                                                          EventPriorityIF.MEDIUM,
                                                          EventStateIF.FAILED,
                                                          "vCenter Plugin, upgrade download has failed on controller '<node_name>'."),
                                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    /**
     * Not available: VCP package download
     */
    VCP_PKG_NOT_AVAILABLE(52034,
                                 new EventTypeData(EventOriginatorIF.UPGRADE,
                                                          UpgradeEventCategoryIF.VCP_PKG_DOWNLOAD,
                                                          EventResultTypeIF.INFORMATION,
                                                          EventPriorityIF.LOW,
                                                          EventStateIF.COMPLETED,
                                                          " <company_name>  <array_os_name> array has the latest vCenter Plugin on controller '<node_name>'."),
                                    new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Check started: VCP package download
     */
    VCP_PKG_DOWNLOAD_STARTED(52035,
                                 new EventTypeData(EventOriginatorIF.UPGRADE,
                                                          UpgradeEventCategoryIF.VCP_PKG_DOWNLOAD,
                                                          EventResultTypeIF.INFORMATION,
                                                          EventPriorityIF.LOW,
                                                          EventStateIF.STARTED,
                                                          "Attempting to check for newer upgrades to vCenter Plugin on controller '<node_name>'."),
                                   new EventListenerData(0)),

    /**
     * In progress : VCP package download
     */
    VCP_PKG_DOWNLOAD_IN_PROGRESS(52036,
                                    new EventTypeData(EventOriginatorIF.UPGRADE,
                                            UpgradeEventCategoryIF.VCP_PKG_DOWNLOAD,
                                            EventResultTypeIF.INFORMATION,
                                            EventPriorityIF.LOW,
                                            EventStateIF.IN_PROGRESS,
                                            "vCenter Plugin upgrade download is in progress on controller '<node_name>'."),
                                  new EventListenerData(0)),

    /**
     * completed : VCP package download
     */
    VCP_PKG_DOWNLOAD_COMPLETED(52037,
                                new EventTypeData(EventOriginatorIF.UPGRADE,
                                         UpgradeEventCategoryIF.VCP_PKG_DOWNLOAD,
                                         EventResultTypeIF.SUCCESS,
                                         EventPriorityIF.LOW,
                                         EventStateIF.COMPLETED,
                                         "Downloaded new available vCenter Plugin versions on controller '<node_name>'."),
                             new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * completed : VCP package unpack
     */
    VCP_PKG_UNPACK_COMPLETED(52038,
                          new EventTypeData(EventOriginatorIF.UPGRADE,
                                   UpgradeEventCategoryIF.VCP_PKG_UNPACK,
                                   EventResultTypeIF.SUCCESS,
                                   EventPriorityIF.LOW,
                                   EventStateIF.COMPLETED,
                                   "vCenter Plugin is upgraded from version <?> to <?>."),
                       new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * failed : VCP package unpack
     */
    VCP_PKG_UNPACK_FAILED(52039,
                        new EventTypeData(EventOriginatorIF.UPGRADE,
                                 UpgradeEventCategoryIF.VCP_PKG_UNPACK,
                                 EventResultTypeIF.ERROR,
                                 EventPriorityIF.HIGH,
                                 EventStateIF.FAILED,
                                 "Failed to upgrade the vCenter Plugin from version <?> to <?>."),
                     new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * failed: PowerShellPlugin package download
     */
    POWER_SHELL_PKG_DOWNLOAD_FAILED(52040,
                                 new EventTypeData(EventOriginatorIF.UPGRADE,
                                                          UpgradeEventCategoryIF.POWER_SHELL_PKG_DOWNLOAD,
                                                          EventResultTypeIF.ERROR,
                                                          EventPriorityIF.MEDIUM,
                                                          EventStateIF.FAILED,
                                                          "PowerShell package download has failed on controller '<node_name>'."),
                                    new EventListenerData(EventListenerData.LOG_IN_DB)),
    /**
     * Not available: PowerShellPlugin package download
     */
    POWER_SHELL_PKG_NOT_AVAILABLE(52041,
                                 new EventTypeData(EventOriginatorIF.UPGRADE,
                                                          UpgradeEventCategoryIF.POWER_SHELL_PKG_DOWNLOAD,
                                                          EventResultTypeIF.INFORMATION,
                                                          EventPriorityIF.LOW,
                                                          EventStateIF.COMPLETED,
                                                          "<array_os_name> array has the latest PowerShell package on controller '<node_name>'."),
                                    new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Check started: PowerShellPlugin package download
     */
    POWER_SHELL_PKG_DOWNLOAD_STARTED(52042,
                                 new EventTypeData(EventOriginatorIF.UPGRADE,
                                                          UpgradeEventCategoryIF.POWER_SHELL_PKG_DOWNLOAD,
                                                          EventResultTypeIF.INFORMATION,
                                                          EventPriorityIF.LOW,
                                                          EventStateIF.STARTED,
                                                          "Attempting to check for newer upgrades to PowerShell package on controller '<node_name>'."),
                                   new EventListenerData(0)),

    /**
     * In progress : PowerShellPlugin package download
     */
    POWER_SHELL_PKG_DOWNLOAD_IN_PROGRESS(52043,
                                    new EventTypeData(EventOriginatorIF.UPGRADE,
                                            UpgradeEventCategoryIF.POWER_SHELL_PKG_DOWNLOAD,
                                            EventResultTypeIF.INFORMATION,
                                            EventPriorityIF.LOW,
                                            EventStateIF.IN_PROGRESS,
                                            "PowerShell package upgrade download is in progress on controller '<node_name>'."),
                                  new EventListenerData(0)),

    /**
     * completed : PowerShellPlugin package download
     */
    POWER_SHELL_PKG_DOWNLOAD_COMPLETED(52044,
                                new EventTypeData(EventOriginatorIF.UPGRADE,
                                         UpgradeEventCategoryIF.POWER_SHELL_PKG_DOWNLOAD,
                                         EventResultTypeIF.SUCCESS,
                                         EventPriorityIF.LOW,
                                         EventStateIF.COMPLETED,
                                         "Downloaded new available PowerShell package versions on controller '<node_name>'."),
                             new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * completed : PowerShellPlugin package unpack
     */
    POWER_SHELL_PKG_UNPACK_COMPLETED(52045,
                          new EventTypeData(EventOriginatorIF.UPGRADE,
                                   UpgradeEventCategoryIF.POWER_SHELL_PKG_UNPACK,
                                   EventResultTypeIF.SUCCESS,
                                   EventPriorityIF.LOW,
                                   EventStateIF.COMPLETED,
                                   "PowerShell package is upgraded from version <?> to <?>."),
                       new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * failed : PowerShellPlugin package unpack
     */
    POWER_SHELL_PKG_UNPACK_FAILED(52046,
                        new EventTypeData(EventOriginatorIF.UPGRADE,
                                 UpgradeEventCategoryIF.POWER_SHELL_PKG_UNPACK,
                                 EventResultTypeIF.ERROR,
                                 EventPriorityIF.HIGH,
                                 EventStateIF.FAILED,
                                 "Failed to upgrade the PowerShell package from version <?> to <?>."),
                     new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * timed out: PowerShellPlugin package unpack
     */
    POWER_SHELL_PKG_UNPACK_TIMEOUT(52047, new EventTypeData(EventOriginatorIF.UPGRADE,
                                                                   UpgradeEventCategoryIF.POWER_SHELL_PKG_UNPACK,
                                                                   EventResultTypeIF.ERROR,
                                                                   EventPriorityIF.HIGH,
                                                                   EventStateIF.FAILED,
                                                                   "The PowerShell package upgrade process is timed out."),
                                           new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Array OS HA health check success
     */
    HEALTH_CHECK_ON_HA_STATUS_SUCCESS(52048,
                                 new EventTypeData(EventOriginatorIF.PRECHECK,
                                                          UpgradeEventCategoryIF.INTELLI_FLASH_HEALTH_CHECK,
                                                          EventResultTypeIF.INFORMATION,
                                                          EventPriorityIF.LOW,
                                                          EventStateIF.COMPLETED,
                                                          "HA health check completed successfully on the array."),
                                   new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Array OS periodic health check success
     * 
     */
    HEALTH_CHECK_ON_PERIODIC_STATUS_SUCCESS(52049,
                             new EventTypeData(EventOriginatorIF.PRECHECK,
                                                      UpgradeEventCategoryIF.INTELLI_FLASH_HEALTH_CHECK,
                                                      EventResultTypeIF.INFORMATION,
                                                      EventPriorityIF.LOW,
                                                      EventStateIF.COMPLETED,
                                                      "Periodic health check on the array completed successfully."),
                               new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Array OS pre-upgrade health check success
     * 
     */
    HEALTH_CHECK_STATUS_SUCCESS(52050,
                                 new EventTypeData(EventOriginatorIF.PRECHECK,
                                                          UpgradeEventCategoryIF.INTELLI_FLASH_HEALTH_CHECK,
                                                          EventResultTypeIF.INFORMATION,
                                                          EventPriorityIF.LOW,
                                                          EventStateIF.COMPLETED,
                                                          "Pre-upgrade health check on the array completed successfully."),
                                   new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Array OS HA health check success with warnings. However; the switched over is successfull
     * 
     *  
     */
    HEALTH_CHECK_ON_HA_STATUS_WARN(52051,
                                new EventTypeData(EventOriginatorIF.PRECHECK,
                                                         UpgradeEventCategoryIF.INTELLI_FLASH_HEALTH_CHECK,
                                                         EventResultTypeIF.INFORMATION,
                                                         EventPriorityIF.MEDIUM,
                                                         EventStateIF.COMPLETED,
                                                         "HA health check completed on the array with warnings. However,"
                                                         + "the resource group is switched over successfully."),
                                  new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Array OS periodic health check warning
     */
    HEALTH_CHECK_ON_PERIODIC_STATUS_WARN(52052,
                               new EventTypeData(EventOriginatorIF.PRECHECK,
                                                        UpgradeEventCategoryIF.INTELLI_FLASH_HEALTH_CHECK,
                                                        EventResultTypeIF.INFORMATION,
                                                        EventPriorityIF.MEDIUM,
                                                        EventStateIF.COMPLETED,
                                                        "Periodic health check on the array completed with warnings."),
                                 new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Array OS pre-Upgrade health check warning
     */
    HEALTH_CHECK_STATUS_WARN(52053,
                                  new EventTypeData(EventOriginatorIF.PRECHECK,
                                                           UpgradeEventCategoryIF.INTELLI_FLASH_HEALTH_CHECK,
                                                           EventResultTypeIF.INFORMATION,
                                                           EventPriorityIF.MEDIUM,
                                                           EventStateIF.COMPLETED,
                                                           "Pre-upgrade health check on the array completed with warnings."
                                                           + " However, the software upgrade process has started."),
                                   new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Array OS HA health check error
     *  
     */
    HEALTH_CHECK_ON_HA_STATUS_ERROR(52054,
                                 new EventTypeData(EventOriginatorIF.PRECHECK,
                                                          UpgradeEventCategoryIF.INTELLI_FLASH_HEALTH_CHECK,
                                                          EventResultTypeIF.INFORMATION,
                                                          EventPriorityIF.CRITICAL,
                                                          EventStateIF.FAILED,
                                                          "HA health check detected a few errors on the array. Failed to switch over"
                                                          + " the resource group."),
                                    new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Array OS periodic health check error
     */
    HEALTH_CHECK_ON_PERIODIC_STATUS_ERROR(52055,
                              new EventTypeData(EventOriginatorIF.PRECHECK,
                                                       UpgradeEventCategoryIF.INTELLI_FLASH_HEALTH_CHECK,
                                                       EventResultTypeIF.INFORMATION,
                                                       EventPriorityIF.CRITICAL,
                                                       EventStateIF.FAILED,
                                                       "Periodic health check on the array completed with errors."),
                                new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Array OS pre-upgrade health check error
     */
    HEALTH_CHECK_STATUS_ERROR(52056,
                                 new EventTypeData(EventOriginatorIF.PRECHECK,
                                                          UpgradeEventCategoryIF.INTELLI_FLASH_HEALTH_CHECK,
                                                          EventResultTypeIF.INFORMATION,
                                                          EventPriorityIF.CRITICAL,
                                                          EventStateIF.FAILED,
                                                          "Pre-upgrade health check on the array completed with errors."
                                                          + " The software upgrade process failed."),
                                   new EventListenerData(EventListenerData.LOG_IN_DB)),

    /**
     * Failed : Array OS health check
     */
    HEALTH_CHECK_FAILD(52057,
                             new EventTypeData(EventOriginatorIF.PRECHECK,
                                                      UpgradeEventCategoryIF.INTELLI_FLASH_HEALTH_CHECK,
                                                      EventResultTypeIF.ERROR,
                                                      EventPriorityIF.HIGH,
                                                      EventStateIF.FAILED,
                                                      "Failed to start the health check process on the array."),
                               new EventListenerData(EventListenerData.LOG_IN_DB)),


    /**
     * Ends the constant list; Java requires this semicolon before the fields, constructor and
     * methods below, and it accepts the comma left after the last constant. New event types belong
     * above it, each with a mnemonic not yet used. fromCode returns the first constant in
     * declaration order whose mnemonic matches, so a repeated code would make the later constant
     * unreachable by code lookup. Declaration order also fixes the order of values() and each
     * constant's ordinal, so moving constants changes both even when their mnemonics stay the
     * same.
     */
    ;

    /**
     * Mnemonic code for this event type.
     */
    private int eventMnemonic;

    /**
     * Event definition object.
     */
    private EventTypeData eventTypeData;

    /**
     * Event listener definition object.
     */
    private EventListenerData eventListenerData;

    /**
     * Constructor
     * 
     * @param eventMnemonic
     * @param eventTypeData
     * @param eventListenerData
     */
    private UpgradeEventTypeIF(Integer eventMnemonic,
            EventTypeData eventTypeData,
            EventListenerData eventListenerData) {

        // The parameter is a boxed Integer and the field is a primitive int, so this assignment
        // unboxes it. Every constant above passes an int literal, which is boxed on the way in and
        // unboxed here, so 52003 stays 52003. A null argument would throw NullPointerException at
        // this line while the enum initializes, and the enum class would then fail to initialize
        // with ExceptionInInitializerError.
        this.eventMnemonic = eventMnemonic;
        // Stores the description object by reference, so getEventTypeData later returns this same
        // instance. Each object is created with new inside its own constant's declaration, so no
        // two constants share one. Most constants use the six-argument EventTypeData form.
        // MANUALLY_UPLOADED_UPGRADE_FILES_PROCESSING_FAILED passes a seventh argument,
        // UpgradeFileProcessingErrorCode.class, which this enum passes on without reading.
        this.eventTypeData = eventTypeData;
        // Keeps the listener flags object for this constant. The flags are joined with bitwise OR
        // before construction, so LOG_IN_DB | ACK_REQUIRED for the manual-upload failure arrives
        // as one value inside a single EventListenerData. The value 0 carries none of those bits,
        // and it appears only on started and in-progress download checks. The WEBDOCS started and
        // in-progress constants pass LOG_IN_DB instead. Every remaining constant passes LOG_IN_DB,
        // alone or together with ACK_REQUIRED or LOG_AUDIT.
        this.eventListenerData = eventListenerData;
    }

    @Override
    public int getEventTypeMnemonic() {

        // Returns the stored primitive directly. No method of this enum reassigns the field after
        // construction, so repeated calls on one constant always yield the same code.
        return this.eventMnemonic;
    }

    /**
     * Satisfies IEventTypeIF by exposing the descriptive half of the constant through one object;
     * the enum declares no separate getters for originator, category, result type, priority, state
     * or message. For HEALTH_CHECK_STATUS_ERROR, for example, that object was built with
     * EventOriginatorIF.PRECHECK, EventPriorityIF.CRITICAL and EventStateIF.FAILED, and callers
     * read those from what is returned here.
     */
    @Override
    public EventTypeData getEventTypeData() {

        // Returns the field reference itself, so every call on the same constant yields the
        // identical EventTypeData instance created in that constant's declaration.
        return eventTypeData;
    }

    /**
     * Returns the event listener data.
     * 
     * @return EventListenerData - the data.
     */
    @Override
    public EventListenerData getEventTypeListenerData() {
        // Hands back the listener flags object built for this constant. Like the other getters it
        // returns the field reference, so two calls on INTELLI_FLASH_UPGRADE_STARTED give the
        // identical EventListenerData carrying LOG_IN_DB. This is the third accessor that
        // IEventTypeIF requires, alongside the mnemonic and the event type data.
        return eventListenerData;
    }

    /**
     * Finds {@link UpgradeEventTypeIF} based on the mnemonic code.
     * 
     * @param code
     *            - input code.
     * 
     * @return UpgradeEventTypeIF
     */
    public static UpgradeEventTypeIF fromCode(int code) {

        // In Java, values() returns a new array on each call, ordered as the constants are
        // declared. Each lookup therefore allocates an array of all 57 constants before scanning
        // it, and holding it in a local keeps that to one allocation per call. No map from code to
        // constant is kept, so every call repeats this linear scan.
        UpgradeEventTypeIF[] values = values();
        // Walks the constants from first declared to last. The mnemonics are declared in ascending
        // order, so 52000 is found on the first step, while 52057 is found only on the last, after
        // 57 comparisons.
        for (UpgradeEventTypeIF value : values) {
            // Compares through the getter, which returns the same field value. Each mnemonic
            // declared above appears exactly once, so at most one constant can satisfy this test
            // for a given code.
            if (value.getEventTypeMnemonic() == code) {
                // Stops at the first match. For fromCode(52003) this returns
                // INTELLI_FLASH_UPGRADE_FAILED after four comparisons, once 52000 through 52002
                // have been rejected.
                return value;
            }
        }

        // Reached only when no constant carries the code, for example zero, a negative number or
        // 99999. Callers get null rather than an exception, so they must check the result before
        // calling any getter on it, or a NullPointerException follows at that call site.
        return null;
    }
}
