/*
 * Gives one shared entry point to the enclosure (SES) devices under /dev/es: it lists them as
 * SesDevice objects, builds a lookup of their disks, reads appliance settings from a properties
 * file, and switches disk and chassis LEDs through the native zbses library. Model, revision,
 * serial and chassis ID come from properties loaded once at construction and are passed into every
 * SesDevice, together with a controller map reread from its own file for each device. getDiskMap
 * is built from getSesDeviceList, so both come back empty when the settings or the device
 * directory are missing.
 */
package com.selsario.solaris.lib.ses;

import com.selsario.solaris.lib.ses.jna.libzbses;
import com.selsario.solaris.lib.ses.jna.zbses_led_color_t;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibSes {
    private final Logger logger = LoggerFactory.getLogger(LibSes.class);
    /**
     * Declared after logger because loadConfigPropsFromFile logs on failure and instance fields
     * initialise in declaration order; swapping the two would reach a null logger when the file
     * cannot be read.
     */
    private final Properties conf = loadConfigPropsFromFile("/etc/zebi/conf/zebi.conf");
    /**
     * Built eagerly at class initialisation, which reads zebi.conf once; later edits to that file
     * are not seen by this instance.
     */
    private static LibSes ourInstance = new LibSes();

    public static LibSes getInstance() {
        return ourInstance;
    }

    public Map<String,SesDisk> getDiskMap() {
        Map<String,SesDisk> map = new HashMap<String,SesDisk>();

        for ( SesDevice dev : getSesDeviceList() ) {
            for ( SesDisk disk : dev.getDiskList() ) {
                // Disks with a null key are skipped, and when two disks share a key the one
                // visited later replaces the earlier.
                String key = disk.getKeyDeviceAddress();
                logger.debug("SESMAP: sas_addr={}, key_value={}", Long.toHexString(disk.getSesSasAddress()), key);
                if ( key == null ) continue;
                map.put(key, disk);
            }
        }
        return map;
    }

    public void onDiskLED(String ctd) {
        // Always requests the red LED colour, passing true for the boolean argument.
        libzbses.LIBZBSES.zbses_set_led_on_by_diskname(ctd, true, zbses_led_color_t.ZBSES_LED_RED.code);
    }

    public void offDiskLED(String ctd) {
        libzbses.LIBZBSES.zbses_set_led_off_by_diskname(ctd);
    }

    public void onChassisLED(String sesFile) {
        libzbses.LIBZBSES.zbses_set_enclosure_led_on(sesFile);
    }

    public void offChassisLED(String sesFile) {
        libzbses.LIBZBSES.zbses_set_enclosure_led_off(sesFile);
    }

    private Properties loadConfigPropsFromFile(String configFile) {
        Properties props = new Properties();
        File file = new File(configFile);

        // Any exception, including a missing file, is caught and logged, leaving props empty so
        // every lookup returns null or its default.
        try (FileReader reader = new FileReader(file)) {
            props.load(reader);
        } catch (Exception e) {
            logger.error("Invalid ses controller map file");
        }

        return props;
    }

    private Properties getSesControllerMap() {
        return loadConfigPropsFromFile("/etc/zebi/conf/ses.ctrl.map");

    }

    private String getApplianceRevision() {
        return conf.getProperty("appliance.revision");
    }

    public boolean isSEDPresent() {
        String sedPresent = conf.getProperty("sed.present", "false");
        // Boolean.valueOf is true only for "true" in any letter case; a missing key defaults to
        // "false", and any other text such as "yes" gives false.
        return Boolean.valueOf(sedPresent);
    }

    private String getApplianceModel() {
        return conf.getProperty("appliance.model");
    }

    private String getApplianceSerial() {
        String appSerial = conf.getProperty("appliance.head.ses");
        if (appSerial == null || appSerial.isEmpty()) {
            // A missing or empty appliance.head.ses falls back to this fixed serial, so appSerial
            // is never null.
            appSerial = "1123581321345589";
        }
        return appSerial;
    }

    private String getApplianceChassisID() {
        return conf.getProperty("chassis_id");
    }

    public List<SesDevice> getSesDeviceList() {
        List<SesDevice> result = new ArrayList<SesDevice>();
        Map<String, SesDevice> sesDeviceMap = new HashMap<String, SesDevice>();

        String appModel = getApplianceModel();
        String appRev = getApplianceRevision();
        String appSerial = getApplianceSerial();
        String appChassisID = getApplianceChassisID();

        // Serial and chassis ID may be null, but model and revision are required; without them no
        // devices are listed.
        if (appModel == null || appRev == null) {
            logger.warn("Appliance model/revision is not set in {}", "/etc/zebi/conf/zebi.conf");
            return result;
        }

        File devDir = new File("/dev/es/");
        if (!devDir.exists()) {
            logger.debug("SES devices path {} does not exist", "/dev/es/");
            return result;
        }

        // Only names starting with "ses" become devices; any other entry is logged and skipped.
        for (String fileName : devDir.list()) {
            if (fileName.startsWith("ses")) {
                SesDevice dev = new SesDevice("/dev/es/" + fileName, appModel, appRev, appSerial, appChassisID, getSesControllerMap());

                // Devices of the same chassis share the order of the first one seen
                SesDevice knownDev = sesDeviceMap.get(dev.getChassisSerial());
                // File.list gives no guaranteed order, so which device of a chassis counts as
                // first, and whose order the others copy, can vary between runs.
                if (knownDev != null) {
                    dev.setOrder(knownDev.getOrder());
                } else {
                    sesDeviceMap.put(dev.getChassisSerial(), dev);
                }

                result.add(dev);
            } else {
                logger.info("Invalid ses file {}", fileName);
            }
        }
        return result;
    }
}
