/*
 * Holds string constants for ZFS dataset property names, some of their common values, ACL labels
 * and custom property names, plus two int ACL masks, so callers spell each one the same way. The
 * class has no methods or state, and every member is a public static final constant.
 */
package com.selsario.skywalk.common.util;

public class ZFSConst {
    public static final String FILE_SYSTEM = "filesystem";
    public static final String VOLUME = "volume";
    public static final String MOUNTPOINT = "mountpoint";
    public static final String CANMOUNT = "canmount";
    public static final String SYNC = "sync";
    public static final String SHARENFS = "sharenfs";
    public static final String SHARESMB = "sharesmb";
    public static final String COMPRESSION = "compression";
    public static final String COMPRESSEDLOG = "compressedlog";
    public static final String CHECKSUM = "checksum";
    public static final String ACLINHERIT = "aclinherit";
    public static final String ACLMODE = "aclmode";
    public static final String QUOTA = "quota";
    public static final String RESERVATION = "reservation";
    /**
     * NONE, ON and OFF are property values, not property names; the names resume with DEDUP.
     */
    public static final String NONE = "none";
    public static final String ON = "on";
    public static final String OFF = "off";
    public static final String DEDUP = "dedup";
    public static final String COPIES = "copies";
    public static final String PRIMARYCACHE = "primarycache";
    public static final String SECONDARYCACHE = "secondarycache";
    public static final String READONLY = "readonly";
    public static final String LOGBIAS = "logbias";
    public static final String RECORDSIZE = "recordsize";
    public static final String ATIME = "atime";
    public static final String CASESENSITIVITY = "casesensitivity";
    public static final String NB_MAND = "nbmand";
    public static final String NO = "no";
    public static final String VOLSIZE = "volsize";		// size of Volume in bytes.
    public static final String VOLBLOCKSIZE = "volblocksize";	// You can increase volume size (volsize) but cannot change a volume's block size after the volume is created.
    public static final String REFRESERVATION = "refreservation";

    /**
     * The ACL entry-type labels are capitalized, unlike the lowercase property strings above, so
     * any exact string comparison against them must keep that case.
     */
    public static final String ACL_USER_TYPE            = "User";
    public static final String ACL_GROUP_TYPE           = "Group";
    public static final String ACL_EVERYONE_TYPE        = "Everyone";
    public static final String ACL_OWNER_TYPE           = "Owner";
    public static final String ACL_OWNER_RIGHTS_TYPE    = "Owner_Rights";

    /**
     * Values for the aclinherit property named by ACLINHERIT.
     */
    public static final String ACL_INHERIT_DISCARD  = "discard";
    public static final String ACL_INHERIT_PASSTHROUGH  = "passthrough";
    // Below values should not be use this is what is returned by ACL command, only informative
    public static final String ACL_INHERIT_NONE_FLAG  = "None";
    public static final String ACL_INHERIT_BOTH_FLAG  = "Both";


    /**
     * Deny and Allow label the mode of an ACL entry and follow the same capitalized style as the
     * type labels.
     */
    public static final String ACL_MODE_DENY      = "Deny";
    public static final String ACL_MODE_ALLOW     = "Allow";
    public static final int ACL_ALL_BITS_SET_INT  = 0x1f01ff;
    public static final int ACL_READONLY_BITS_SET_INT  = 0x1200a9;


    /**
     * Both custom property names use the ZFS module:property form for user-defined properties,
     * which keeps them apart from native properties such as those above.
     */
    public static final String AH_USER_QUOTA    = "com.selsario.zebi:ah_user_quota";

    public static final String COPY_IN_PROGRESS = "com.selsario.zebi:copy_in_progress";

    public static final String RECORD_HOLEBIRTH  = "record_holebirth";

    public static final String NFSAULOG = "nfsaulog";

}
