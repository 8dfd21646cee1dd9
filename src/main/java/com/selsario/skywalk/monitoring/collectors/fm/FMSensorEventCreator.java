/*
 * Turns a fault-management log record for an enclosure sensor, such as a fan or power supply, into
 * sensor event data. createFMProperties builds an ordered "Event Information" map from the
 * record's properties, and uses the disk service to name the shelf whose chassis serial matches
 * the record. The other methods read that map back: the description uses its Device entry and the
 * target entity joins all of its values. Sensor failure records become SENSOR_FAILURE_EVENT and
 * all other record classes become UNKNOWN_SENSOR_EVENT.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.maintenance.service.DiskService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.fm.FMEventIF;
import com.selsario.skywalk.notificationSystem.events.fm.FMEventTypeIF;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmNVLField;
import com.selsario.solaris.lib.fm.FmRecordClass;
import com.selsario.solaris.lib.ses.SesDevice;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class responsible to create a sensor events, by seeing the FM log record and translate to sensor event data.
 */
public class FMSensorEventCreator extends AbstractFMEventCreator {

  /**
   * Supplies the SES device list that is searched for the shelf whose chassis serial matches the
   * record.
   */
  private DiskService diskService;


  /**
   * Value of the first hc name that marks an enclosure; any other value gives an "Unknown Device"
   * name and skips the shelf lookup.
   */
  public static final String ENCLOSURE = "ses-enclosure";
  public static final String POWER_SUPPLY_SENSOR = "psu";
  public static final String FAN_SENSOR = "fan";
  /**
   * Keys of the Event Information map; createDescriptionParameters reads the Device entry back
   * with the literal "Device".
   */
  public static final String DEVICE = "Device";
  public static final String DEVICE_ID = "Device ID";


  /**
   * Protected constructor.
   * 
   * @param fmLogRecord 
   * @param eventCreatorIF
   * @param diskServiceIn
   */
  protected FMSensorEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF, DiskService diskServiceIn) {
    super(fmLogRecord,eventCreatorIF);
    diskService = diskServiceIn;
  }

  /**
   * Override to properties inside the sensor fm .
   */
  @Override
  protected Map<String, Map<String, String>> createFMProperties() {
    
    Map<String, Map<String, String>> fmProperties = super.createFMProperties();
    // A LinkedHashMap keeps the entries in insertion order (Chassis Id, Server, Device, Device
    // ID), and getTargetEntity depends on that order when it joins the values.
    Map<String, String> eventProperties=new LinkedHashMap<String,String>();
    Map<String, String> properties = fmLogRecord.getProperties();

    
   
    
    String productId=properties.get(FmNVLField.PRODUCT_ID.toString());
    String chassis=properties.get(FmNVLField.CHASSIS_ID.toString());
    String server=properties.get(FmNVLField.SERVER_ID.toString());
    
    String shelfType=properties.get(FmNVLField.HC_NAME_1.toString());
    String hcId=properties.get(FmNVLField.HC_ID_1.toString());
    // hcId must be a numeric string, or Double.valueOf throws and no properties are built; 0 marks
    // the head unit and any other value an expansion shelf.
    Double hcIdVal=Double.valueOf(hcId);
    String deviceName=properties.get(FmNVLField.HC_NAME_2.toString());
    String deviceId=properties.get(FmNVLField.HC_ID_2.toString());
    
    // Get Name for enclosure
    String shelfName ="";
    // shelfType must be present, because equals is called on it.
    if( shelfType.equals(ENCLOSURE) ){
      if ( StringUtils.isEmpty(chassis) ){
        // If we cannot get the chassis, it cannot identify for which shelf
      } else {
        // Only the first SES device whose chassis serial matches, ignoring case, is used; when
        // none matches, shelfName stays empty and no Chassis Id entry is added.
        List<SesDevice> sesDeviceList = diskService.getSesDeviceList();
        for(SesDevice sesdev: sesDeviceList){
          if( StringUtils.equalsIgnoreCase( chassis, sesdev.getSesChassisSerial() ) ){
            shelfName = sesdev.getMainApplianceEnclosureName();
            // The head unit keeps the main appliance enclosure name, while an expansion shelf is
            // named by its model's string form.
            if (hcIdVal != 0){
              shelfName = sesdev.getModel().toString();
            }

            eventProperties.put("Chassis Id", sesdev.getChassisSerial());
            break;
          }
        }
      }
    } 
    
    // add server serial 
    if (!StringUtils.isEmpty(server)){
      eventProperties.put("Server", server);
    }
     
    // Rename sensors from fm into user friendly sensors
    String userFriendDeviceName;
    // A switch on a null String throws NullPointerException, so deviceName must be present; names
    // other than fan and psu pass through unchanged.
    switch (deviceName) {
      case FAN_SENSOR:
      userFriendDeviceName = "Fan";
      break;
      case POWER_SUPPLY_SENSOR:
      userFriendDeviceName = "Power Supply";
      break;
      default:
      userFriendDeviceName = deviceName;
    }

    // Friendly Shelf's Name
    String shelfNameDesc = "";
    if (!StringUtil.isWhite(shelfName)){
      shelfNameDesc = shelfName+" ";
    }

    String finalDeviceName = "";

    // Example: enclosure, hcId "1", model string "M", device "psu" gives "M Expansion Shelf's
    // Power Supply"; hcId "0" with no chassis match gives "Head Unit's Power Supply"; a
    // non-enclosure "fan" gives "Unknown Device Fan".
    if( shelfType.equals(ENCLOSURE) && hcIdVal != 0 ){
      finalDeviceName = shelfNameDesc+"Expansion Shelf's "+userFriendDeviceName;
    }  else if ( shelfType.equals(ENCLOSURE) && hcIdVal == 0 ) {
      finalDeviceName = shelfNameDesc+"Head Unit's "+userFriendDeviceName;
    } else {
      finalDeviceName = "Unknown Device "+userFriendDeviceName;
    }

    eventProperties.put(DEVICE, finalDeviceName);
    eventProperties.put(DEVICE_ID, deviceId);
    
    // put replaces any Event Information entry that the parent map may already hold.
    fmProperties.put("Event Information", eventProperties);
    
    return fmProperties;
  }

 
  /**
   * Sensor events carry no error code.
   */
  @Override
  protected IErrorCodeIF getErrorCode() {
    return null;
  }

  @Override
  protected Map<String, String> createDescriptionParameters() {
   String eventName=fmLogRecord.getRecordClass();
    FmRecordClass recordClass=FmRecordClass.fromClassName(eventName);
    // Only sensor failure records get a "<device>" parameter; every other class gets an immutable
    // empty map.
    if (recordClass.equals(FmRecordClass.FM_EREPORT_SENSOR_FAILURE)){
      Map<String, String> eventDescriptionParameters = new HashMap<String, String>();
      eventDescriptionParameters.put("<device>", fmProperties.get("Event Information").get("Device"));
      return eventDescriptionParameters;
    }

    return Collections.emptyMap();
  }

  @Override
  public IEventTypeIF createEventType() {
    String eventName=fmLogRecord.getRecordClass();
    FmRecordClass recordClass=FmRecordClass.fromClassName(eventName);
    if (recordClass.equals(FmRecordClass.FM_EREPORT_SENSOR_FAILURE)){
      return FMEventTypeIF.SENSOR_FAILURE_EVENT;
    }   

    return FMEventTypeIF.UNKNOWN_SENSOR_EVENT;
  }

  @Override
  public IEventSpecificDataIF createEventSpecificData() {
    return new FMEventData(fmProperties);
  }

 
  @Override
  public Class<? extends IEventIF> createEventClass() {
    return FMEventIF.class;
  }
  
  
  @Override
  public String createRecommendedAction() {
    return "";
  }


  @Override
  protected String getTargetEntity() {
    // Joins the values in insertion order, each followed by "-", e.g. Server "S1", Device "Head
    // Unit's Fan", Device ID "3" give "S1-Head Unit's Fan-3-"; a null Device ID is appended as
    // "null".
    Map<String, String> map = fmProperties.get("Event Information");
    Collection<String> values = map.values();
    StringBuilder sb=new StringBuilder(); 
    for (String str:values){
      sb.append(str).append("-");
    }
    return sb.toString();
  }

  
}
