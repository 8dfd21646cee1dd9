package com.selsario.smi.library;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.smi.providers.blockservices.FixedStorageSettingData;
import com.selsario.smi.providers.blockservices.GeneratedStorageSettingData;
import com.selsario.smi.providers.blockservices.StorageVolumeData;
import com.selsario.smi.providers.blockservices.StorageVolumeSettingData;
import com.selsario.smi.providers.common.BaseStorageSettingData;
import com.selsario.smi.providers.common.GenericBaseProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * The Class DefaultStorageSetting. The name, parity fault tolerance, min width,
 * max width and min groups are used to build the default raid settings
 *
 */
public class DefaultStorageSetting extends BaseStorageSettingDataGeneric {
    
    /** The raid redundancy type name. */
    private String mRedundancyType = "mirror2";
    
    /** The parity fault tolerance. */
    private int mParityFaultTolerance = 1;
    
    /** The min width. */
    private int mMinWidth = 5;
    
    /** The max width. */
    private int mMaxWidth = 12;
    
    /** The min groups. */
    private int mMinGroups = 1;

    /**
     * These are binary units. 2^30 = 1073741824 bytes, so TERABYTE_LONG is 2^40 = 1099511627776,
     * the max is 2 TiB = 2199023255552 and the min is 200 GiB = 214748364800 bytes, all well
     * within long range.
     */
    private static final long GIGABYTE_LONG = 1073741824L;
    private static final long TERABYTE_LONG = GIGABYTE_LONG * 1024;
    private static final long DEFAULT_USERDATADEPTH_MAX = TERABYTE_LONG * 2;
    private static final long DEFAULT_USERDATADEPTH_MIN = GIGABYTE_LONG * 200;

    /**
     * The Constant REDUNDANCY_TYPE. Used to look for the raid type name in the base settings
     */
    public static final String REDUNDANCY_TYPE = "redundancyType";
    /**
     * Format of the setting instance ID: setting class, redundancy type and setting type, each
     * followed by an underscore, then the object part.
     **/
    public static final String SETTING_ID_REGEX = "([A-Za-z\\:]*\\_)([a-z0-9\\-]*\\_)([0-9\\-]*\\_)(.*)";

    /**
     * Formatting with "raidz2-r" and "p1" gives "(RAID:raidz2-r:PARENT:p1)". The matching regex
     * below has six capture groups, the count SETTING_IDOBJ_ITEMS holds, and allows only letters,
     * digits and hyphens in each value.
     */
    public static final String SETTING_ID_OBJECT_FMT = "(RAID:%s:PARENT:%s)";
    public static final String SETTING_ID_OBJECT_REGEX = "(\\()(RAID:)([a-zA-Z0-9\\-]*)(:PARENT:)([a-zA-Z0-9\\-]*)(\\))";
    private static final int SETTING_IDOBJ_RAID = 2;
    private static final int SETTING_IDOBJ_ = 4;
    private static final int SETTING_IDOBJ_ITEMS = 6;

    public static final String SKEY_REDUNDANCY = "redundancyType";
    public static final String SKEY_VOLUMEDATA = "volumeData";
    public static final String SKEY_REDUNDANTPOOL = "redundantPool";
    public static final String SKEY_VOLNAMEID = "volumeNameID";

    public static String DEFAULT_SETTING_OBJECT = "(DEFAULT)";
    public static String ALT_SETTING_OBJECT = "(ALTERNATE)";
    public static String GOAL_SETTING_OBJECT = "(GOAL)";

    /**
     * Group numbers in SETTING_ID_REGEX. For example, "Cls:Setting_raidz2-r_2_(DEFAULT)" gives
     * class "Cls:Setting_", redundancy "raidz2-r_", type "2_" and object "(DEFAULT)", with the
     * first three keeping their trailing underscore. The redundancy group takes lower case only,
     * so an ID holding "RAID10-2WY" there does not match.
     */
    private static final int SETTING_ID_CLASS_INDEX = 1;
    private static final int SETTING_ID_REDUNDANCY_INDEX = 2;
    private static final int SETTING_ID_TYPE_INDEX = 3;
    private static final int SETTING_ID_OBJECT_INDEX = 4;
    /**
     * Must equal the group count of SETTING_ID_REGEX, which is four.
     */
    private static final int SETTING_ID_ITEMS = 4;

    /**
     * Filled on the first getDefaultSettings call. Every caller then shares this one list, so a
     * change made by one caller is seen by all.
     */
    private static ArrayList<DefaultStorageSetting> defaultSettings = null;

    /**
     * Instantiates a new default storage setting.
     *
     * @param redundancyType the raid redundancy type name
     * @param elementNameSmiRedundancy the element name in terms that the SMI will understand
     * @param description the description
     * @param parityFaultTolerance the parity fault tolerance
     * @param minWidth the min width
     * @param maxWidth the max width
     * @param minGroups the min groups
     */
    public DefaultStorageSetting(String redundancyType, String elementNameSmiRedundancy, String description, int parityFaultTolerance, int minWidth,
            int maxWidth,
            int minGroups) {
        // Runs the full two-way mirror setup, Initialize included, before the arguments overwrite
        // it. The Initialize call below then recomputes every derived field.
        this();
        setRedundancyType(redundancyType);
        setDescription(description);
        setElementName(elementNameSmiRedundancy);
        setParityFaultTolerance(parityFaultTolerance);
        setMinWidth(minWidth);
        setMaxWidth(maxWidth);
        setMinGroups(minGroups);
        // Must follow the setters, because Initialize reads mRedundancyType, mMinWidth and
        // mMaxWidth.
        Initialize();
    }

    /**
     * Instantiates a new default storage setting defaulted to a 2 way mirror
     */
    public DefaultStorageSetting() {
        // 2way mirror setting (raid1+0)
        setRedundancyType("mirror2");

        setDescription("Two-way mirror");
        setElementName("RAID10-2WY");
        setParityFaultTolerance(1);
        // These replace the field initializers (5 and 12), so a constructed object never keeps
        // those values.
        setMinWidth(2);
        setMaxWidth(2);
        setMinGroups(1);
        Initialize();
    }

    public void Initialize() {
        boolean noSinglePointOfFailure = RedundantPool.getNoSinglePointOfFailure(mRedundancyType);
        setNoSinglePointOfFailure(noSinglePointOfFailure);

        int redundancyDataCopyCount = RedundantPool.getRedundancyCopyCount(mRedundancyType);
        // goal is the same as min and max
        setDataRedundancyMin(redundancyDataCopyCount);
        setDataRedundancyMax(redundancyDataCopyCount);
        setDataRedundancyGoal(redundancyDataCopyCount);

        // minimum package redundancy is one less than the fault tolerance
        int faultTolerance = RedundantPool.getRaidFaultTolerance(mRedundancyType, 1);
        // For example, a fault tolerance of 2 gives package redundancy min 1, max 2 and goal 2,
        // while 0 stays 0 rather than going to -1.
        setPackageRedundancyMin(faultTolerance > 0 ? faultTolerance - 1 : faultTolerance);
        setPackageRedundancyMax(faultTolerance);
        setPackageRedundancyGoal(faultTolerance);

        // Stripe length starts at the minimum width; for example, raidz3-r gives 7 within 7..15.
        setExtentStripeLength(mMinWidth);
        setExtentStripeLengthMin(mMinWidth);
        setExtentStripeLengthMax(mMaxWidth);

        SMIConst.ParityRotation layout = RedundantPool.getRaidParityLayout(mRedundancyType);
        // Other layouts are stored by ordinal, so reordering SMIConst.ParityRotation changes the
        // stored value. A null layout makes the switch throw NullPointerException.
        switch (layout) {
        case Unknown:
            setParityLayout(0);
            break;
        default:
            setParityLayout(layout.ordinal());
            break;
        }
        // no delta
        setDeltaReservationMin(0);
        setDeltaReservationMax(0);
        setDeltaReservationGoal(0);

        // 0 = default
        setUserDataStripeDepth(0);
        setUserDataStripeDepthMin(0);
        setUserDataStripeDepthMax(0);

        SMIConst.ChangeableType type = SMIConst.ChangeableType.FixedNotChangeable;
        // Also stored by ordinal, so the enum order is part of the value.
        setChangeableType(type.ordinal());

        // thinly provisioned volume
        SMIConst.StorageConfigurationStorageElementTypes elementType = SMIConst.StorageConfigurationStorageElementTypes.ThinlyProvisionedStorageVolume;
        setThinProvisionedPoolType(elementType.getValue());

        setThinProvisionedInitialReserve("0");

    }

    /**
     * Gets the raid redundancy type name.
     *
     * @return the raid redundancy type name
     */
    public String getRedundancyType() {
        return mRedundancyType;
    }

    /**
     * Gets the parity fault tolerance.
     *
     * @return the parity fault tolerance
     */
    public int getParity() {
        return mParityFaultTolerance;
    }

    /**
     * Gets the min width.
     *
     * @return the min width
     */
    public int getMinWidth() {
        return mMinWidth;
    }

    /**
     * Gets the max width.
     *
     * @return the max width
     */
    public int getMaxWidth() {
        return mMaxWidth;
    }

    /**
     * Gets the min groups.
     *
     * @return the min groups
     */
    public int getMinGroups() {
        return mMinGroups;
    }

    /**
     * Sets the raid redundancy type name.
     *
     * @param redundancyType the new raid redundancy type name
     */
    public void setRedundancyType(String redundancyType) {
        this.mRedundancyType = redundancyType;
    }

    /**
     * Sets the parity fault tolerance.
     *
     * @param parity the new parity fault tolerance
     */
    public void setParityFaultTolerance(int parity) {
        this.mParityFaultTolerance = parity;
    }

    /**
     * Sets the min width.
     *
     * @param minWidth the new min width
     */
    public void setMinWidth(int minWidth) {
        this.mMinWidth = minWidth;
    }

    /**
     * Sets the max width.
     *
     * @param maxWidth the new max width
     */
    public void setMaxWidth(int maxWidth) {
        this.mMaxWidth = maxWidth;
    }

    /**
     * Sets the min groups.
     *
     * @param minGroups the new min groups
     */
    public void setMinGroups(int minGroups) {
        this.mMinGroups = minGroups;
    }

    /**
     * Allocate default settings, one per supported redundancy type.
     *
     * @return the array list
     */
    private static ArrayList<DefaultStorageSetting> allocateDefaultSettings() {
        ArrayList<DefaultStorageSetting> settings = new ArrayList<>();

        // Arguments are redundancy type, element name, description, parity fault tolerance, min
        // width, max width and min groups. The parity argument is only stored; Initialize derives
        // package redundancy from the redundancy type. Each type appears once, which
        // findExactSettingByRedundancy requires.
        settings.add(new DefaultStorageSetting("raidz3-r", "RAID7.3-Z3R", "Triple-Parity RAID, 15 disks per group max", 3, 7, 15, 1));

        settings.add(new DefaultStorageSetting("raidz2-d", "RAID60N", "Double-Parity RAID(narrow), 2 disk groups min", 2, 5, 10, 2));
        settings.add(new DefaultStorageSetting("raidz2-r", "RAID60", "Double-Parity RAID, 11 disks per group max", 2, 5, 11, 1));

        settings.add(new DefaultStorageSetting("raidz-n", "RAID50N", "Single-Parity RAID(narrow), 4 disks per group", 1, 4, 4, 1));

        settings.add(new DefaultStorageSetting("raidz-d", "RAID50", "Single-Parity RAID, 2 disk groups min", 1, 3, 9, 2));

        settings.add(new DefaultStorageSetting("raidz-r", "RAID50R", "Single-Parity RAID, 7 disks per group max", 1, 4, 7, 1));

        settings.add(new DefaultStorageSetting("mirror3", "RAID10-3WY", "3-Way Mirrored", 2, 3, 3, 1));

        settings.add(new DefaultStorageSetting("mirror2", "RAID10-2WY", "2-Way Mirrored", 1, 2, 2, 1));

        // elementName for jbod is in uppercase
        settings.add(new DefaultStorageSetting("jbod", "jbod".toUpperCase(), "Unallocated Raw Disks - JBOD", 0, 0, 65535, 1));

        return settings;
    }

    public static Matcher parseSettingID(String settingInstnaceID) {
        Pattern pattern = Pattern.compile(DefaultStorageSetting.SETTING_ID_REGEX);
        // A null ID makes matcher throw NullPointerException rather than ZebiException.
        Matcher matcher = pattern.matcher(settingInstnaceID);

        // groupCount depends only on the pattern, so the inner check fails only if
        // SETTING_ID_REGEX changes its groups.
        if (matcher.matches()) {
            if (DefaultStorageSetting.SETTING_ID_ITEMS != matcher.groupCount()) {
                throw new ZebiException("Invalid StorageSetting instanceID: " + settingInstnaceID + " items expected:"
                        + String.valueOf(DefaultStorageSetting.SETTING_ID_ITEMS));
            }
        } else {
            throw new ZebiException("Invalid StorageSetting instanceID: " + settingInstnaceID + " items expected:"
                    + String.valueOf(DefaultStorageSetting.SETTING_ID_ITEMS));
        }
        return matcher;
    }
    
    /**
     * Parse redundancy from setting ID.
     *
     * @param setnInstanceID the setting instance ID
     * @return the redundancy type
     */
    public static String parseRedundancyFromSettingID(String setnInstanceID) {

        Matcher matcher = parseSettingID(setnInstanceID);
        String redundancyType = matcher.group(SETTING_ID_REDUNDANCY_INDEX);
        // Drops the trailing underscore, so "raidz2-r_" becomes "raidz2-r".
        return redundancyType.substring(0, redundancyType.length() - 1);
    }

    public static String parseParentRedundancyFromSettingID(String setnInstanceID) {

       return parseRedundancyFromSettingID(setnInstanceID);
    }

    /**
     * Parse object name from setting ID. Returns the part after the setting type.
     *
     * @param settingInstanceID the setting instance ID
     * @return the object name
     */
    public static String parseObjectNameFromSettingID(String settingInstanceID) {

        Matcher matcher = parseSettingID(settingInstanceID);
        // Holds everything after the third underscore, including any further underscores.
        return matcher.group(SETTING_ID_OBJECT_INDEX);
    }

    /**
     * Returns true if the specified setting is a default setting.
     * 
     * @param settingInstanceID the setting instance ID
     * @return true for a default setting
     */
    public static boolean isDefaultSetting(String settingInstanceID) {
        Matcher matcher = parseSettingID(settingInstanceID);
        String settingTypeDesc = matcher.group(SETTING_ID_TYPE_INDEX);
        settingTypeDesc = settingTypeDesc.substring(0, settingTypeDesc.length() - 1);
        SMIConst.SettingType settingType = SMIConst.SettingType.fromString(settingTypeDesc);

        // Only Default yields true. Unknown, Goal, Current and any unlisted constant end in false.
        switch (settingType) {
        case Unknown:
            return false;
        case Default:
            return true;
        case Goal:
            return false;
        case Current:
            return false;
        }
        return false;
    }

    /**
     * Encode setting element name. Returns the smi redundancy type unchanged.
     *
     * @param smiRedundancyType the smi redundancy type
     * @return the string
     */
    public static String encodeSettingElementName(String smiRedundancyType) {
        return smiRedundancyType;
    }

    /**
     * Find setting. Finds all settings matching the specified redundancy type (if "*" is given, return all).
     *
     * @param redundancyType the raid redundancy type name
     * @return settings matching the raid type parameter, or null if none
     */
    public static List<DefaultStorageSetting> findSettingByRedundancy(String redundancyType) {

        List<DefaultStorageSetting> settingsFound = new ArrayList<>();

        // Null or empty input throws. "*" adds every entry, and other types match
        // case-insensitively, so "RAIDZ2-R" finds raidz2-r.
        if (StringUtils.isEmpty(redundancyType)) {
            throw new ZebiException("Unexpected empty redundancy type to find");
        }
        for (DefaultStorageSetting setting : DefaultStorageSetting.getDefaultSettings()) {

            if (redundancyType.equalsIgnoreCase("*")) {
                settingsFound.add(setting);
                continue;
            }
            if (setting.getRedundancyType().equalsIgnoreCase(redundancyType)) {
                settingsFound.add(setting);
            }
        }
        // Returns null, not an empty list, when nothing matches, so callers must check for null.
        return (0 < settingsFound.size()) ? settingsFound : null;
    }

    /**
     * Encode a setting instance ID in the form SETTING_ID_REGEX reads: class, redundancy type and
     * setting type value, each followed by an underscore, then the object. For example class
     * SELSARIO_FixedStorageSetting, "raidz2-r", Default and DEFAULT_SETTING_OBJECT give
     * "SELSARIO:FixedStorageSetting_raidz2-r_2_(DEFAULT)".
     */
    public static String encodeSettingID(String className, String redundancyType, SMIConst.SettingType settingType,
            String objectName) {
        return String.format("%s:%s_%s_%d_%s", GenericBaseProvider.getClassSchema(className),
                GenericBaseProvider.getClassSuffix(className), redundancyType, settingType.getValue(), objectName);
    }

    /**
     * The fixed (default) storage setting of a default setting.
     */
    public static FixedStorageSettingData createFixedStorageSetting(DefaultStorageSetting dsetting, String[] propertyList) {
        FixedStorageSettingData setting = new FixedStorageSettingData(propertyList);
        copySettingValues(setting, dsetting);
        setting.setInstanceID(encodeSettingID("SELSARIO_FixedStorageSetting", dsetting.getRedundancyType(),
                SMIConst.SettingType.Default, DEFAULT_SETTING_OBJECT));
        return setting;
    }

    /**
     * The fixed storage settings of the default settings of a redundancy type ("*" for all); an
     * empty list if there are none.
     */
    public static List<FixedStorageSettingData> findSettingByRedundancy(String redundancyType, String[] propertyList) {
        List<FixedStorageSettingData> settings = new ArrayList<>();
        List<DefaultStorageSetting> defaults = findSettingByRedundancy(redundancyType);
        if (null != defaults) {
            for (DefaultStorageSetting dsetting : defaults) {
                settings.add(createFixedStorageSetting(dsetting, propertyList));
            }
        }
        return settings;
    }

    /**
     * The current setting of a volume: the default setting of its pool's redundancy type, with the
     * volume's DeviceID as the object of its InstanceID.
     */
    public static StorageVolumeSettingData createStorageVolumeSetting(StorageVolumeData volumeData,
            RedundantPool redundantPool, String[] propertyList) {
        String redundancyType = redundantPool.getRedundancyType();
        DefaultStorageSetting dsetting = findExactSettingByRedundancy(redundancyType);
        if (null == dsetting) {
            throw new ZebiException(String.format("No default storage setting for the redundancy type:%s", redundancyType));
        }
        StorageVolumeSettingData setting = new StorageVolumeSettingData(propertyList);
        copySettingValues(setting, dsetting);
        setting.setInstanceID(encodeSettingID("SELSARIO_StorageVolumeSetting", redundancyType,
                SMIConst.SettingType.Current, volumeData.getDeviceID()));
        return setting;
    }

    /**
     * Copies every setting value, but not the InstanceID, from a default setting.
     */
    private static void copySettingValues(BaseStorageSettingData out, BaseStorageSettingDataGeneric in) {
        out.setElementName(in.getElementName());
        out.setDescription(in.getDescription());
        out.setNoSinglePointOfFailure(in.getNoSinglePointOfFailure());
        out.setDataRedundancyMin(in.getDataRedundancyMin());
        out.setDataRedundancyMax(in.getDataRedundancyMax());
        out.setDataRedundancyGoal(in.getDataRedundancyGoal());
        out.setPackageRedundancyMin(in.getPackageRedundancyMin());
        out.setPackageRedundancyMax(in.getPackageRedundancyMax());
        out.setPackageRedundancyGoal(in.getPackageRedundancyGoal());
        out.setDeltaReservationMin(in.getDeltaReservationMin());
        out.setDeltaReservationMax(in.getDeltaReservationMax());
        out.setDeltaReservationGoal(in.getDeltaReservationGoal());
        out.setExtentStripeLength(in.getExtentStripeLength());
        out.setExtentStripeLengthMin(in.getExtentStripeLengthMin());
        out.setExtentStripeLengthMax(in.getExtentStripeLengthMax());
        out.setParityLayout(in.getParityLayout());
        out.setUserDataStripeDepth(in.getUserDataStripeDepth());
        out.setUserDataStripeDepthMin(in.getUserDataStripeDepthMin());
        out.setUserDataStripeDepthMax(in.getUserDataStripeDepthMax());
        out.setChangeableType(in.getChangeableType());
        out.setThinProvisionedPoolType(in.getThinProvisionedPoolType());
        out.setThinProvisionedInitialReserve(String.valueOf(in.getThinProvisionedInitialReserve()));
    }

    /**
     * Copies every setting value, but not the InstanceID, from one generated setting to another.
     */
    public static void copyFromStorageSettingData(GeneratedStorageSettingData out, GeneratedStorageSettingData in) {
        out.setElementName(in.getElementName());
        out.setDescription(in.getDescription());
        out.setNoSinglePointOfFailure(in.getNoSinglePointOfFailure());
        out.setDataRedundancyMin(in.getDataRedundancyMin());
        out.setDataRedundancyMax(in.getDataRedundancyMax());
        out.setDataRedundancyGoal(in.getDataRedundancyGoal());
        out.setPackageRedundancyMin(in.getPackageRedundancyMin());
        out.setPackageRedundancyMax(in.getPackageRedundancyMax());
        out.setPackageRedundancyGoal(in.getPackageRedundancyGoal());
        out.setDeltaReservationMin(in.getDeltaReservationMin());
        out.setDeltaReservationMax(in.getDeltaReservationMax());
        out.setDeltaReservationGoal(in.getDeltaReservationGoal());
        out.setExtentStripeLength(in.getExtentStripeLength());
        out.setExtentStripeLengthMin(in.getExtentStripeLengthMin());
        out.setExtentStripeLengthMax(in.getExtentStripeLengthMax());
        out.setParityLayout(in.getParityLayout());
        out.setUserDataStripeDepth(in.getUserDataStripeDepth());
        out.setUserDataStripeDepthMin(in.getUserDataStripeDepthMin());
        out.setUserDataStripeDepthMax(in.getUserDataStripeDepthMax());
        out.setChangeableType(in.getChangeableType());
        out.setThinProvisionedPoolType(in.getThinProvisionedPoolType());
        out.setThinProvisionedInitialReserve(in.getThinProvisionedInitialReserve());
    }

    /**
     * Find specified redundancy exact from the default settings.
     * 
     * @param redundancyType the raid redundancy type name
     * @return the matching setting, or null if none
     */
    public static DefaultStorageSetting findExactSettingByRedundancy(String redundancyType) {
        String msg = "";
        // "*" is rejected because it would return all nine entries and trip the multiple-match
        // check below.
        if (StringUtil.isWhite(redundancyType) || redundancyType.equalsIgnoreCase("*")) {
            throw new ZebiException(String.format("Invalid parameter:%s passed to findExactSettingByRedundancy", redundancyType));
        }

        List<DefaultStorageSetting> defaultSettingsFound = findSettingByRedundancy(redundancyType);
        if (null != defaultSettingsFound) {
            // only one setting is expected per redundancy type
            if (defaultSettingsFound.size() > 1) {
                msg = String.format("Exact match returned multiple values(%d) for raid type:%s", defaultSettingsFound.size(), redundancyType);
                throw new ZebiException(msg);
            }
            for (DefaultStorageSetting defaultSetting : defaultSettingsFound) {
                return defaultSetting;
            }
        }
        return null;
    }

    /**
     * Obtains a list of default settings from the static storage. If this is the first time called this generates the defaults
     * 
     * @return the defaults
     */
    public static ArrayList<DefaultStorageSetting> getDefaultSettings() {

        // Built once on first use; later calls return the same list.
        if (null == defaultSettings) {
            defaultSettings = allocateDefaultSettings();
        }
        return defaultSettings;
    }
}
