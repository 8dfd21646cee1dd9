/*
 * Catalogues known enclosure models as enum constants, each carrying a JBOD flag, a disk bay
 * count, the product model string, a vendor name and whether vendor-specific inquiry data should
 * be used. Constants built with the three-argument constructor keep the vendor "undef" and the
 * vendor-specific flag true. Two static lookups map inquiry results back to a constant: one by
 * longest product-string prefix together with the JBOD flag, the other by exact JBOD flag, bay
 * count and model string. toString shows the model string and falls back to the constant name when
 * that string is empty.
 */
package com.selsario.solaris.lib.ses;

import org.slf4j.Logger;

/*
 Note: if add new model, please research if it use vendor specific inquiry, and set the useVendorSpecific field.
 In default case it return true
 */
public enum SesDeviceModel {
    HE192       (true, 24, "HE-192", "Tintri", false),
    HE336       (true, 24, "HE-336", "Tintri", false),
    HE432       (true, 24, "HE-432", "Tintri", false),
    HE480       (true, 24, "HE-480", "Tintri", false),
    FE368       (true, 24, "FE-368", "Tintri", false),
    FE184       (true, 24, "FE-184", "Tintri", false),
    
    HE360       (true, 90, "HE-360", "DDN", false),
    HE630       (true, 90, "HE-630", "DDN", false),
    HE720       (true, 90, "HE-720", "DDN", false),
    HE1800      (true, 90, "HE-1800", "DDN", false),
    HE810       (true, 90, "HE-810", "DDN", false),
    HE1260      (true, 90, "HE-1260", "DDN", false),
    HE1620      (true, 90, "HE-1620", "DDN", false),
    SS1000      (false, 12, "SS1000"),
    SS2000      (false, 16, "SS2000"),
    SS1100      (false, 12, "SS1100"),
    SS2100      (false, 16, "SS2100"),
    JB1000      (true, 12, ""),
    JB2000      (true, 16, ""),
    ES2400      (true, 24, "ES2400"),
    ES4000      (true, 72, "ES4000"),
    ES4100      (true, 72, "ES4100"),
    ES2300      (true, 24, "ES2300"),
    ES2130      (true, 16, "ES2130"),
    ES3800      (true, 24, "ES3800"),
    ES4800      (true, 72, "ES4800"),
    J1100       (true, 12, "J1100"),
    J2100       (true, 16, "J2100"),
    ES2800      (true, 24, "ES2800"),
    ES2840      (true, 24, "ES2840"),
    ES4140      (true, 72, "ES4140"),
    ESH25       (true, 16, "ESH-25"),
    ESH35       (true, 16, "ESH-35"),
    ESH20       (true, 24, "ESH-20"),
    ESH65       (true, 72, "ESH-65"),
    ESF10       (true, 24, "ESF-10"),
    ESF25       (true, 24, "ESF-25"),
    ESF50       (true, 24, "ESF-50"),
    ESF145      (true, 72, "ESF-145"),
    HD4000      (true, 64, "HD4000"),
    ESF5        (true, 24, "ESF-5"),
    HE25        (true, 16, "HE-25"),
    HE50        (true, 16, "HE-50"),
    FE5         (true, 24, "FE-5"),
    FE10        (true, 24, "FE-10"),
    FE25        (true, 24, "FE-25"),
    FE50       (true, 24, "FE-50"),
    E3U25       (true, 16, "E3U-25"),
    E3U50       (true, 16, "E3U-50"),
    E2U5        (true, 24, "E2U-5"),
    E2U10       (true, 24, "E2U-10"),
    E2U25       (true, 24, "E2U-25"),
    E2U50       (true, 24, "E2U-50"),
    FE100       (true, 24, "FE-100"),
    FE200       (true, 24, "FE-200"),
    FE300       (true, 72, "FE-300"),
    FE400       (true, 24, "FE-400"),
    FE600       (true, 72, "FE-600"),
    F2U100      (true, 24, "F2U-100"),
    F2U200      (true, 24, "F2U-200"),
    F4U300      (true, 72, "F4U-300"),
    F4U600      (true, 72, "F4U-600");

    /**
     * These fields are public and mutable, and other code reads them directly; VendorSpecificData,
     * for example, reads useVendorSpecific.
     */
    public boolean isJbod;
    public int bays;
    public String model;
    /**
     * Field initializers run before either constructor body, so these two defaults stand unless
     * the five-argument constructor overwrites them.
     */
    public String vendor = "undef";
    public boolean useVendorSpecific = true;

    SesDeviceModel(boolean jbod, int diskBays, String modelName) {
        isJbod = jbod;
        bays = diskBays;
        model = modelName;
    }

    SesDeviceModel(boolean isJbodIn, int diskBaysCount, String modelNameIn,
            String vendorNameIn, boolean usesVendorSpecificInquiry) {
        // Delegating first sets the three shared fields and runs the initializers, and only then
        // are vendor and the inquiry flag replaced.
        this(isJbodIn, diskBaysCount, modelNameIn);
        vendor = vendorNameIn;
        useVendorSpecific = usesVendorSpecificInquiry;
    }

    /**
     * Returns the constant with the longest model that is a prefix of aProduct and whose isJbod
     * matches; on equal length the first in declaration order wins. aVendor is only checked for
     * null. Returns null if either string is null or nothing matches.
     */
    public static SesDeviceModel findModel(boolean isJbod, String aProduct,
            String aVendor, Logger loggerIn) {
        // The best candidate so far is kept, and a later match of the same length never replaces
        // it because the length test is strict; for example, a JBOD product "FE-50" is a prefix
        // match for both FE5 ("FE-5", 4 chars) and FE50 ("FE-50", 5 chars), so FE50 wins.
        SesDeviceModel best = null;
        if (null != aProduct && null != aVendor) {
            // getEnumConstants yields the constants in declaration order, which is what gives the
            // first-declared constant precedence on ties.
            for (SesDeviceModel m : SesDeviceModel.class.getEnumConstants()) {
                if (aProduct.startsWith(m.model) && isJbod == m.isJbod
                        && (best == null || m.model.length() > best.model.length())) {
                    best = m;
                }
            }
        }
        return best;
    }

    /**
     * Joins the given product id and serial with an underscore, so "X" and "42" give "X_42"; no
     * field of the constant is used.
     */
    public String getChassisSerial(String sesProductId, String serial) {
        return sesProductId + "_" + serial;
    }

    /**
     * Returns the serial unchanged, with no product prefix, unlike getChassisSerial.
     */
    public String getChassisSerialId(String serial) {
        return serial;
    }

    /**
     * Requires all three keys to match exactly and returns the first such constant in declaration
     * order, or null; aModel must be non-null because equals is called on it.
     */
    public static SesDeviceModel findModel(boolean jbod, int bays, String aModel) {
        for (SesDeviceModel m : SesDeviceModel.class.getEnumConstants()) {
            if (jbod == m.isJbod && bays == m.bays && aModel.equals(m.model)) {
                return m;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // A constant whose model string is empty prints as its constant name instead.
        return "".equals(this.model) ? name() : this.model;
    }
}
