/*
 * Reads software version values from a key=value environment file and compares dotted version
 * strings. Each getter reloads the file through getProperties, so nothing is cached, and a missing
 * or unreadable file yields empty properties and null versions. getZebiVersion prefers the minor
 * revision over the major one, and the display version puts its build suffix in parentheses or
 * falls back to getZebiVersion. getAllMinorVersions loads the file with a Properties subclass that
 * keeps every value of a repeated key, and compare with its boolean wrappers treats versions as
 * dot-separated integers.
 */
package com.selsario.skywalk.zebiupgrade;

import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class ZebiVersion {
    /**
     * Read with Properties.load, so only key=value style lines count, and lines starting with # or
     * ! are skipped.
     */
    private static String zebiVersionFilePath = "/etc/zebi/env.sh";
    private static final String VERSION_PROP = "SOFTWARE_REV";
    private static final String MINOR_VERSION_PROP = "SOFTWARE_MINOR_REV";
    private static final String DISPLAY_VERSION_PROP = "SOFTWARE_DISPLAY_REV";  
    /**
     * Joins the values of a repeated key in createProperties, and getAllMinorVersions splits on it
     * again through SEPARATOR_REGEX, so the two must stay in step.
     */
    private static final String PROPERTY_SEPARATOR = "|";
    private static final String SEPARATOR_REGEX = "\\|";
    @Logging
    private static Logger logger;
    
    public static String getZebiVersion() {
        String zebiVersion = getZebiMinorVersion();
        if (zebiVersion == null) {
            zebiVersion = getZebiMajorVersion();
        }
        return zebiVersion;
    }

    public static String getZebiMajorVersion() {
        String zebiVersion = null;

        Properties zebiProperties = getProperties(false);

        if (zebiProperties.getProperty(VERSION_PROP) != null) {
            zebiVersion = zebiProperties.getProperty(VERSION_PROP).trim();
        }

        return zebiVersion;
    }

    private static String getZebiMinorVersion() {
        String zebiMinorVersion = null;
        Properties zebiProperties = getProperties(false);

        if (zebiProperties.getProperty(MINOR_VERSION_PROP) != null) {
            zebiMinorVersion = zebiProperties.getProperty(MINOR_VERSION_PROP).trim();
        }

        return zebiMinorVersion;
    }

    public static String getZebiDisplayVersion() {
        String zebiDisplayVersion = null;
        Properties zebiProperties = getProperties(false);

        if (zebiProperties.getProperty(DISPLAY_VERSION_PROP) != null) {
            zebiDisplayVersion = zebiProperties.getProperty(DISPLAY_VERSION_PROP).trim();
            if (zebiDisplayVersion != null) {
                // Everything after the last hyphen is wrapped in parentheses and the hyphen is
                // dropped; a value with several hyphens keeps all but the last.
                if (zebiDisplayVersion.contains("-")){
                   zebiDisplayVersion = zebiDisplayVersion.substring(0, zebiDisplayVersion.lastIndexOf("-")) // 3.9.5-147
                                       + "(" + zebiDisplayVersion.substring(zebiDisplayVersion.lastIndexOf("-") + 1) + ")";
                }
                else{ // e.g. "3.9.0.307.09f0d2" -> "3.9.0.307(09f0d2)"
                    String zebiDisplayVersion_minor_component = zebiDisplayVersion.substring(zebiDisplayVersion.lastIndexOf(".")+ 1);
                    if(zebiDisplayVersion_minor_component.length() == 6){
                        zebiDisplayVersion = zebiDisplayVersion.substring(0, zebiDisplayVersion.lastIndexOf("."))
                                             + "(" + zebiDisplayVersion_minor_component + ")";
                    }
                }
            }  
        }
        // Reached when the display key is absent, in which case the minor or major revision is
        // shown unformatted and may itself be null.
        if(zebiDisplayVersion == null) {
           zebiDisplayVersion = getZebiVersion();
        }

        return zebiDisplayVersion;
    }

    /**
     * Loads the file into the kind of Properties chosen by the flag. A failure while reading is
     * logged and the properties are still returned, and the stream is closed in finally either
     * way.
     */
    private static Properties getProperties(boolean getAllProperties) {
        Properties zebiProperties = createProperties(getAllProperties);
        File env = new File(zebiVersionFilePath);
        if (env.exists()) {
            FileInputStream f = null;
            try {
                f = new FileInputStream(env);
                zebiProperties.load(f);
            } catch (Exception e) {
                logger.error(e.getMessage(),e);
            } finally {
                if (f != null) {
                    try {
                        f.close();
                    } catch (IOException e) {
                        logger.error("Unable to close env file",e);
                    }
                }
            }
        }
        return zebiProperties;
    }

    /**
     * With getAllProperties set, a repeated key accumulates instead of being overwritten, because
     * Properties.load stores each entry through put. The lines "SOFTWARE_MINOR_REV=3.9.1" then
     * "SOFTWARE_MINOR_REV=3.9.2" give "3.9.2|3.9.1", newest first. An empty repeated value is not
     * joined; it goes through the plain put and replaces the stored value.
     */
    private static Properties createProperties(boolean getAllProperties) {
        if(getAllProperties)
            return new Properties() {
                @Override
                public synchronized Object put(Object key, Object value) {
                    final Object currentValue = get(key);
                    if(currentValue instanceof String && value instanceof String) {
                        String newValue = (String)value;
                        String currentString = (String)currentValue;
                        if(!StringUtil.isEmpty(newValue))
                            return super.put(key , newValue + PROPERTY_SEPARATOR + currentString);
                    }
                    return super.put(key, value);
                }
            };
        else 
            return new Properties();
    }

    public static List<String> getAllMinorVersions() {
        ArrayList<String> versions = new ArrayList<String>();
        String zebiVersion = null;
        // Uses the accumulating Properties, so every occurrence of the key in the file is
        // returned, newest first; when neither key exists the list is empty.
        Properties zebiProperties = getProperties(true);
        if (zebiProperties.getProperty(MINOR_VERSION_PROP) != null) {
            // The trim applies to the joined string as a whole, so spaces next to an inner "|"
            // stay in the split parts.
            zebiVersion = zebiProperties.getProperty(MINOR_VERSION_PROP).trim();
        }
        if (zebiVersion == null && zebiProperties.getProperty(VERSION_PROP) != null) {
            zebiVersion = zebiProperties.getProperty(VERSION_PROP).trim();
        }
        if (zebiVersion != null) {
            String[] split = zebiVersion.split(SEPARATOR_REGEX);
            versions.addAll(Arrays.asList(split));
        }
        return versions;
    }

    /**
     * @param a version a
     * @param b version b
     * @return 1 if a > b
     *         0 if a == b
     *         -1 if a < b
     */
    public static int compare(String a, String b) {
        // A missing part counts as 0, and so does any part that is not a plain int, including one
        // beyond the int range. So "3.9" equals "3.9.0", "3.10" is greater than "3.9", and
        // "3.9.5-147" equals "3.9.0" because "5-147" becomes 0.
        String[] aParts = a.split("\\.");
        String[] bParts = b.split("\\.");
        for(int i = 0; i < aParts.length || i < bParts.length; ++i) {
            String strA = "0", strB = "0";
            if(i < bParts.length) {
                strB = bParts[i];
            }
            if(i < aParts.length) {
                strA = aParts[i];
            }
            Integer intA = 0, intB = 0;
            try {
                intA = Integer.parseInt(strA);
            } catch(Exception e) {}
            try {
                intB = Integer.parseInt(strB);
            } catch(Exception e) {}
            if(!intA.equals(intB)) {
                // Integer.compareTo returns only -1, 0 or 1, which matches the documented result.
                return intA.compareTo(intB);
            }
        }
        return 0;
    }

    public static boolean equal(String a, String b) {
        return compare(a, b) == 0;
    }

    public static boolean greaterOrEqual(String a, String b) {
        return compare(a, b) >= 0;
    }

    public static boolean lessOrEqual(String a, String b) {
        return compare(a, b) <= 0;
    }

    public static boolean lessThan(String a, String b) {
        return compare(a, b) < 0;
    }

    public static boolean greaterThan(String a, String b) {
        return compare(a, b) > 0;
    }
}
