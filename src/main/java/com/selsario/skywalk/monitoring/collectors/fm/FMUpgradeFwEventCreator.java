/*
 * Builds notification events for firmware-upgrade fault records on disks, pools and the upgrade
 * process. The event type is worked out from the record class in the constructor and cached. The
 * properties, the description parameters and the target entity are each built from the same record
 * fields (scheme, device, pool name, message), keeping only non-blank values. Exceptions in these
 * builders are logged at debug level and the method falls back to a partial or default result, so
 * a malformed record does not stop the event from being created.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.network.service.NetworkService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeFwEventIF;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeFwEventTypeIF;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmNVLField;
import com.selsario.solaris.lib.fm.FmRecordClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to create events related to Upgrade firmware FM Event
 */
public class FMUpgradeFwEventCreator extends AbstractFMEventCreator {
  
  /**
   * Cached result of getEventType; it stays null if that lookup threw, and createEventType then
   * retries it.
   */
  private IEventTypeIF eventType = null;
  private ClusterService clusterService = null;
  private NetworkService networkService = null;
  
  /**
   * Protected constructor.
   * 
   * @param fmLogRecord 
   * @param eventCreatorIF
   * @param clusterServiceIn
   * @param networkServiceIn
   */
  protected FMUpgradeFwEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF, ClusterService clusterServiceIn, NetworkService networkServiceIn) {
    super(fmLogRecord,eventCreatorIF);
    // Runs after super so that fmLogRecord is available when the record class is read.
    eventType = getEventType();
    clusterService = clusterServiceIn;
    networkService = networkServiceIn;
  }

  /**
   * Override to properties inside the firmware upgrade fm .
   */
  @Override
  protected Map<String, Map<String, String>> createFMProperties() {
    
    // The parent's properties are kept, and an Event Information section is added when anything is
    // built.
    Map<String, Map<String, String>> fmProperties = super.createFMProperties();
    
    try
    {
      Map<String, String> eventProperties=new HashMap<String,String>();
      Map<String, String> fmProps = fmLogRecord.getProperties();
      // With no properties, only the target entry is added, which then reads "Unknown upgrade
      // target" or the parent's target.
      if (null != fmProps)
      {
        List<FmNVLField> propNames=new ArrayList<>(Arrays.asList(
            FmNVLField.SCHEME,
            FmNVLField.DEVICE,
            FmNVLField.POOLNAME,
            FmNVLField.MESSAGE
          ));
        for (FmNVLField propName: propNames)
        {
          String propNameStr = propName.toString();
          if(fmProps.containsKey(propNameStr)){
            String propValueStr = fmProps.get(propNameStr);
            // Blank values are dropped, so each key in the map holds real content.
            if (!StringUtil.isWhite(propValueStr))
            {
              eventProperties.put(propNameStr, propValueStr);
            }
          }
        }
      }
      
      // build the displayed upgrade firmware target in events table 
      eventProperties.put("Firmware Upgrade Target", getTargetEntity());
      
      // add it to the map
      if (!eventProperties.isEmpty()){
        fmProperties.put("Event Information", eventProperties);
      }
    }  
    catch (Exception ex)
    {
      // On failure, the parent's properties are returned without the Event Information section.
      logger.debug("Unexpected error getting firmware upgrade event parameters, createFMProperties.", ex);
    }
    return fmProperties;
  }

 
  @Override
  protected IErrorCodeIF getErrorCode() {

    // Only the three failure classes have error codes; success and unknown classes yield null.
    FmRecordClass recordClass=FmRecordClass.fromClassName(fmLogRecord.getRecordClass());
    return FMUpgradeFwError.fromFmRecordClass(recordClass);
    
  }

  @Override
  protected Map<String, String> createDescriptionParameters() {
    
    Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
    try
    {
      Map<String, String> fmProps = fmLogRecord.getProperties();
      // make sure all is in place to creation event description
      List<FmNVLField> propNames = new ArrayList<>(Arrays.asList(
        FmNVLField.SCHEME,
        FmNVLField.DEVICE,
        FmNVLField.POOLNAME,
        FmNVLField.MESSAGE
        ));
      
      // Each of the four tags gets an entry, with "" for a missing or blank value, so a
      // placeholder such as "<MESSAGE>" in the description is replaced by empty text rather than
      // left as is.
      for (FmNVLField propName: propNames)
      {
        String propNameStr = propName.toString();
        String propValueStr = "";
        
        if(fmProps.containsKey(propNameStr)){
          propValueStr = fmProps.get(propNameStr);
        }
        
        // here you can add business specific logic for property transformation
        if (StringUtil.isWhite(propValueStr))
          propValueStr = "";
        
        // set the name for the parameter tag
        String propertyTag = String.format("<%s>", propNameStr);
        
        eventDescriptionParameters.put(propertyTag, propValueStr);
      }
      
      String target = getTargetEntity();
      // getTargetEntity falls back to "Unknown upgrade target", so this tag is usually set.
      if (!StringUtil.isEmpty(target)){
        eventDescriptionParameters.put("<fw-upgrade-target>", target);
      }
      
    }
    catch (Exception ex)
    {
      // If properties are null, the loop throws and the map returned holds only the entries added
      // before the failure.
      logger.debug("Unexpected error getting firmware upgrade event parameters.", ex);
    }
    
    return eventDescriptionParameters;
  }

  @Override
  public IEventTypeIF createEventType() {
    if(null == eventType) {
      eventType = getEventType();
    }
    return eventType;
  }

  @Override
  public IEventSpecificDataIF createEventSpecificData() {
    return new FMEventData(fmProperties);
  }
 
  @Override
  public Class<? extends IEventIF> createEventClass() {
    return UpgradeFwEventIF.class;
  }
  
  /**
   * Returns "" when no network service is set or the lookup throws.
   */
  public String getArrayHostname()
  {
    String arrayHostName = "";
    try{
      if (null != networkService) {
        arrayHostName = networkService.getArrayHostname();
      }     
    }
    catch(Exception e) {}
    return arrayHostName;
  }
  
  /**
   * Build target entity. From available FM info
   *   Pool, Disk, Message
   */
  @Override
  protected String getTargetEntity(){   
    String target = "";
    try
    {
      
      Map<String, String> fmProps = fmLogRecord.getProperties();
      FmRecordClass fmRecordClass = FmRecordClass.fromClassName(fmLogRecord.getRecordClass());
      // properties used to build the target
      List<FmNVLField> propNames = new ArrayList<>(Arrays.asList(
        FmNVLField.POOLNAME,
        FmNVLField.DEVICE,
        FmNVLField.MESSAGE
        ));
      
      for (FmNVLField propName: propNames)
      {
        String propNameStr = propName.toString();
        
        if(fmProps.containsKey(propNameStr)){
          String propValueStr = fmProps.get(propNameStr);
          if (!StringUtil.isWhite(propValueStr))
          {
            // Avoid too long value.
            propValueStr = StringUtil.abbreviate(propValueStr, 40);
            
            // Segments are joined with ":", e.g. pool "tank" and device "c0t1d0" give
            // "tank:c0t1d0".
            if (!target.isEmpty())
            {
              target += ":";
            }
            target += propValueStr;
          }
        }
      }
      
      if (StringUtil.isWhite(target))
      {
        target = "Unknown upgrade target";
      }
      else if(FmRecordClass.FM_EREPORT_FIRMWARE_UPGRADE_PROCESS_FAILURE == fmRecordClass)
      {
        target = getArrayHostname() + ". " + target;
      }
    }  
    catch (Exception ex)
    {
      logger.debug("Unexpected error getting nvme fm event target.", ex);
      // Any exception falls back to the parent's target entity.
      target = super.getTargetEntity();
    }
    
    return target;
  };  
  

  
  @Override
  public String createRecommendedAction() {
    return "";
  }

 /**
  * Return the upgrade firmware event type from fm log record.
  */
  private IEventTypeIF getEventType() {

    IEventTypeIF eventTypeIF = null;
    
    try
    {
      FmRecordClass fmRecordClass = FmRecordClass.fromClassName(fmLogRecord.getRecordClass());
      // Each of the five known success and failure classes maps to its event type, and any other
      // class maps to UPGRADE_FIRMWARE_UNKNOWN_EVENT.
      switch (fmRecordClass) {

        case FM_EREPORT_FIRMWARE_UPGRADE_DISK_SUCCESS:
          eventTypeIF = UpgradeFwEventTypeIF.UPGRADE_FIRMWARE_DISK_SUCCESS;
          break;
        case FM_EREPORT_FIRMWARE_UPGRADE_DISK_FAILURE:
          eventTypeIF = UpgradeFwEventTypeIF.UPGRADE_FIRMWARE_DISK_FAILURE;
          break;
        case FM_EREPORT_FIRMWARE_ENCRYPT_UPGRADE_POOL_SUCCESS:
          eventTypeIF = UpgradeFwEventTypeIF.UPGRADE_FIRMWARE_POOL_SUCCESS;
          break;
        case FM_EREPORT_FIRMWARE_ENCRYPT_UPGRADE_POOL_FAILURE:
          eventTypeIF = UpgradeFwEventTypeIF.UPGRADE_FIRMWARE_POOL_FAILURE;
          break;
        case FM_EREPORT_FIRMWARE_UPGRADE_PROCESS_FAILURE:
          eventTypeIF = UpgradeFwEventTypeIF.UPGRADE_FIRMWARE_PROCESS_FAILURE;
          break;
        default:
          eventTypeIF = UpgradeFwEventTypeIF.UPGRADE_FIRMWARE_UNKNOWN_EVENT;
          break;
    
      }
    } catch (Exception ex)
      {
        // If anything throws, null is returned and createEventType tries the lookup again on its
        // next call.
        logger.debug("Unexpected error getting nvme fm event type.", ex);
      }

    return eventTypeIF;
  }
}
