/*
 * Gathers string constants for ZFS work: dataset property names, common property values, ACL entry
 * type and inheritance labels, and one user property name. It also defines an enum that pairs
 * native property identifiers with their property name strings. Callers use the plain constants as
 * keys and values when reading or setting properties, and use the enum's toString or
 * getProperyName to get from an identifier to its name.
 */
package org.jvnet.solaris.libzfs;

public class ZFSPropertyConst {

	/**
	 * FILE_SYSTEM and VOLUME are dataset type names; the constants that follow mix property names
	 * with values such properties take.
	 */
	public static final String FILE_SYSTEM = "filesystem";
	public static final String VOLUME = "volume";
	public static final String MOUNTPOINT = "mountpoint";
	public static final String CANMOUNT = "canmount";
	
	public static final String SYNC = "sync";
	public static final String SHARENFS = "sharenfs";
	public static final String SHARESMB = "sharesmb";
	public static final String COMPRESSION = "compression";
	public static final String CHECKSUM = "checksum";
	public static final String ACLINHERIT = "aclinherit";
	public static final String ACLMODE = "aclmode";
	public static final String QUOTA = "quota";
	public static final String RESERVATION = "reservation";
	/**
	 * NONE, ON, OFF and NO are property values rather than property names.
	 */
	public static final String NONE = "none";
	public static final String ON = "on";
	public static final String OFF = "off";
	public static final String DEDUP = "dedup";
	public static final String COPIES = "copies";
	//Caching policy.
	public static final String PRIMARYCACHE = "primarycache";
	public static final String SECONDARYCACHE = "secondarycache";
	public static final String READONLY = "readonly";
	public static final String LOGBIAS = "logbias";
	public static final String RECORDSIZE = "recordsize";

	public static final String ATIME = "atime";
	
	//Case sensitivity flag
	public static final String CASESENSITIVITY = "casesensitivity";
	public static final String NB_MAND = "nbmand";
	
	public static final String NO = "no";

    // Volume specific properties.
    public static final String VOLSIZE = "volsize";
    public static final String VOLBLOCKSIZE = "volblocksize";
	public static final String REFRESERVATION = "refreservation";

    // ACL entry types and inheritance values.
    public static final String ACL_USER_TYPE = "User";
    /**
     * The ACL type and flag labels are capitalised while discard and passthrough are lower case,
     * so equality checks against them must use the exact case shown.
     */
    public static final String ACL_GROUP_TYPE = "Group";
    public static final String ACL_EVERYONE_TYPE = "Everyone";
    public static final String ACL_OWNER_TYPE = "Owner";
    public static final String ACL_OWNER_RIGHTS_TYPE = "Owner_Rights";
    public static final String ACL_INHERIT_DISCARD = "discard";
    public static final String ACL_INHERIT_PASSTHROUGH = "passthrough";
    public static final String ACL_INHERIT_DEFAULT_FLAG = "Default";
    public static final String ACL_INHERIT_BOTH_FLAG = "Both";

    // User property name.
    public static final String AH_USER_QUOTA = "com.selsario.zebi:ah_user_quota";
    

	/**
	 * Native ZFS property identifiers mapped to their property names.
	 */
	public enum ZfsPropertyMap {
		/**
		 * Declaration order sets each constant's ordinal and the order values() returns, which
		 * getName scans, so inserting or reordering entries changes both.
		 */
		ZFS_PROP_TYPE("type"),
		ZFS_PROP_CREATION("creation"),
		ZFS_PROP_USED("used"),
		ZFS_PROP_AVAILABLE("available"),
		ZFS_PROP_REFERENCED("referenced"),
		ZFS_PROP_COMPRESSRATIO("compressratio"),
		ZFS_PROP_MOUNTED("mounted"),
		ZFS_PROP_ORIGIN("origin"),
		ZFS_PROP_QUOTA("quota"),
		ZFS_PROP_RESERVATION("reservation"),
		ZFS_PROP_VOLSIZE("volsize"),
		ZFS_PROP_VOLBLOCKSIZE("volblocksize"),
		ZFS_PROP_RECORDSIZE("recordsize"),
		ZFS_PROP_MOUNTPOINT("mountpoint"),
		ZFS_PROP_SHARENFS("sharenfs"),
		ZFS_PROP_CHECKSUM("checksum"),
		ZFS_PROP_COMPRESSION("compression"),
		ZFS_PROP_ATIME("atime"),
		ZFS_PROP_DEVICES("devices"),
		ZFS_PROP_EXEC("exec"),
		ZFS_PROP_SETUID("setuid"),
		ZFS_PROP_READONLY("readonly"),
		ZFS_PROP_ZONED("zoned"),
		ZFS_PROP_SNAPDIR("snapdir"),
		ZFS_PROP_ACLMODE("aclmode"),
		ZFS_PROP_ACLINHERIT("aclinherit"),
		/**
		 * Entries built with an empty string have no property name here, and getProperyName and
		 * toString return that empty string for them.
		 */
		ZFS_PROP_CREATETXG(""),
		ZFS_PROP_NAME(""),
		ZFS_PROP_CANMOUNT("canmount"),
		ZFS_PROP_ISCSIOPTIONS(""),
		ZFS_PROP_XATTR("xattr"),
		ZFS_PROP_NUMCLONES(""),
		ZFS_PROP_COPIES("copies"),
		ZFS_PROP_VERSION("version"),
		ZFS_PROP_UTF8ONLY("utf8only"),
		ZFS_PROP_NORMALIZE("normalization"),
		ZFS_PROP_CASE("casesensitivity"),
		ZFS_PROP_VSCAN("vscan"),
		ZFS_PROP_NBMAND("nbmand"),
		ZFS_PROP_SHARESMB("sharesmb"),
		ZFS_PROP_REFQUOTA("refquota"),
		ZFS_PROP_REFRESERVATION("refreservation"),
		ZFS_PROP_GUID("guid"),
		ZFS_PROP_FSID_GUID("fsid_guid"),
		ZFS_PROP_PRIMARYCACHE("primarycache"),
		ZFS_PROP_SECONDARYCACHE("secondarycache"),
		ZFS_PROP_USEDSNAP("usedbysnapshots"),
		ZFS_PROP_USEDDS("usedbydataset"),
		ZFS_PROP_USEDCHILD("usedbychildren"),
		ZFS_PROP_USEDREFRESERV("usedbyrefreservation"),
		ZFS_PROP_USERACCOUNTING(""),
		ZFS_PROP_STMF_SHAREINFO(""),
		ZFS_PROP_DEFER_DESTROY(""),
		ZFS_PROP_USERREFS(""),
		ZFS_PROP_LOGBIAS("logbias"),
		ZFS_PROP_UNIQUE(""),
		ZFS_PROP_OBJSETID(""),
		ZFS_PROP_DEDUP("dedup"),
		ZFS_PROP_MLSLABEL("mislabel"),
		ZFS_PROP_SYNC("sync"),
		ZFS_PROP_COMPRESSEDLOG("compressedlog"),
		ZFS_PROP_FILESPACERESERVE("filespacereserve"),
		ZFS_PROP_RECV_OFFSET("recvoffset"),
		ZFS_NUM_PROPS("");

		private final String property;
		
		ZfsPropertyMap(String property) {
			this.property = property;
		}
		
		public String getProperyName() {
			return this.property;
		}
		
		/**
		 * Scans every constant and returns the constant name that equals the argument ignoring
		 * case, or null when none does; null input also gives null because equalsIgnoreCase(null)
		 * is false. It matches constant names, not property strings, so "zfs_prop_quota" gives
		 * "ZFS_PROP_QUOTA" while "quota" gives null. The receiver is never used, so any constant
		 * can make the call.
		 */
		public String getName(String name) {
			for (ZfsPropertyMap prop : ZfsPropertyMap.values()) {
				if (prop.name().equalsIgnoreCase(name)) {
					return prop.name();
				}
			}
			return null;
		}
		
		/**
		 * Returns the property string instead of the constant name, so logging or concatenating
		 * ZFS_PROP_QUOTA shows "quota"; use name() to get the identifier.
		 */
		@Override
		public String toString() {
			return this.property;
		}
	}
}
