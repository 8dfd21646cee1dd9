/*
 * Validates user-supplied strings before they are accepted: pool, dataset, snapshot, share and
 * user names, mount points and mount-point search patterns, iSCSI and Fibre Channel names, network
 * addresses, protocol and mode choices, space-usage thresholds and volume purposes. Each validate
 * method checks its argument in a fixed order, usually blank first, then character set or shape,
 * then length. It reports the first failure by throwing ZebiException, mostly with
 * EZEBI_INVALID_ARGUMENT, and returns normally when the value passes. The regular expressions are
 * public constants shared by several validators. Composite checks such as validateIscsiName,
 * validateDatasetPathLocal and validateIscsiOrFcInitiatorName build on the simpler ones, and no
 * state is kept between calls.
 */
package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.api.v2.IPublicAPI_V2_1;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.ProjectServiceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Has only static members and no mutable fields. Most validators compile their Pattern on each
 * call, while NOTIFICATION_TIME_RFC3339_PATTERN is compiled once and shared.
 */
public class NameFormat {

    /**
     * Object-type labels passed as the type argument of validators such as validateSubprojectName.
     * That method compares the argument to VOLUMETYPE and PROJECTTYPE, ignoring case, to decide
     * whether the ZFS_MAXNAMELEN cap applies, and the label also becomes the first word of its
     * error messages.
     */
    public static final String VOLUMETYPE = "Volume";
    public static final String PROJECTTYPE = "Project";
    public static final String SNAPSHOTTYPE = "Snapshot";
    public static final String CLONETYPE = "Clone";
    public static final String SHARETYPE = "Share";
    public static final String POOLTYPE = "Pool";
    public static final String CONTAINERTYPE = "Container";
    public static final String NOTEXIST = "NotExist";
    public static final String UNKNOWNTYPE = "Unknown";
    public static final String USERTYPE = "User";
    public static final String GROUPTYPE = "Group";
    public static final String SANPROTOCOLTYPE = "SAN";
    public static final String TARGETGROUPTYPE = "TargetGroup";
    public static final String DATASETTYPE = "Dataset";
    public static final String SNAPSHOTPATHTTYPE = "SnapshotPath";

    /**
     * Labels passed as the nameType or iqnNameType argument of the iSCSI validators, where they
     * start the error messages. validateIqnSuffixName compares against TARGETNAMEALIAS with equals
     * to let an empty alias through, and validateIscsiTargetName passes TARGETNAME.
     */
    public static final String TARGETNAMESUFFIX = "Target Name Suffix";
    public static final String TARGETNAMEALIAS = "Target Name Alias";
    public static final String INITIATORNAME = "Initiator name";
    public static final String TARGETNAME = "Target name";

    /**
     * Inclusive length bounds used by validateShareMountPoint.
     * validateMountPointPatternForShareSearch reuses the upper bound, and
     * validateWindowsDisplayName reuses the lower one.
     */
    public static final int MAX_MOUNT_POINT_LEN = 256;
    public static final int MIN_MOUNT_POINT_LEN = 1;

    /**
     * Inclusive upper bound for validateWindowsDisplayName, checked before any character rule.
     */
    public static final int MAX_WINDOWS_DISPLAY_NAME_LEN = 80;

    /**
     * Shared inclusive length cap for snapshot names, pool names, dataset and snapshot paths, user
     * and group names, and volume or project names in validateSubprojectName.
     */
    public static final int ZFS_MAXNAMELEN = 255;

    /**
     * COMSTAR_STMF_TARGET_LEN caps every iSCSI name suffix and, plus a fixed prefix length, a
     * whole target name. The initiator cap applies to whole initiator names, and the group cap
     * applies to initiator and target group names.
     */
    public static final int COMSTAR_STMF_TARGET_LEN = 255;
    public static final int COMSTAR_STMF_INITIATOR_LEN = 255;
    public static final int COMSTAR_STMF_GROUP_LEN = 512;

    public static final int MAX_IQN_ALIAS_NAME_LEN = 255;

    public static final int DNS_MAX_NAME_LEN = 253;

    // three digits, one period, three digits, one period, three digits, one period, three digits, one colon, port digits
    public static final int IP_PORT_MAX_NAME_LEN = 21; // max port group of 5 digits

    /**
     * Inclusive range for the port part of an IP:port binding in validateIpPortName, so 1024 and
     * 65535 pass while 1023 and 65536 fail.
     */
    public static final int PORT_MIN_USER_INPUT = 1024;
    public static final int PORT_MAX_USER_INPUT = 0xFFFF;

    /**
     * Inclusive length bounds for a CHAP secret, so 12 and 16 characters pass while 11 and 17
     * fail.
     */
    public static final int MIN_CHAP_SECRET_LEN = 12;
    public static final int MAX_CHAP_SECRET_LEN = 16;

    /**
     * Has eight capture groups: the outer one, one per commented part, and an inner group for
     * hyphenated label pieces. The last group (groupCount() is 8) is always the suffix after the
     * first colon, because the domain labels cannot hold a colon. For iqn.1234-56.ab.cd:vol1 the
     * parts are iqn., 1234-56., ab, .cd, : and vol1, and a later colon stays inside the suffix.
     */
    public static final String REGEXP_VALID_ISCSI_IQN_NAME = "^(" +
        "(iqn\\.)" +  // iscsi prefix
        "([0-9]{4}-[0-9]{2}\\.)" +    // the date and period string
        "([a-zA-Z]{2,})" + // the company domain name (with no periods)
        "(\\.[a-zA-Z0-9]+(-[a-zA-Z0-9]+)*)+" + // the company (subdomain) reserved scope, any number of subdomains allowed, preceded by a period
        "(\\:)" + // the colon to separate the unique iqn name suffix
        "(.+)" + // the unique iqn name suffix, everything else to the end of the name
        ")$";
    /**
     * Requires exactly 16 hex digits after eui. with nothing else. Callers lower-case the input
     * first, so upper-case prefix letters or hex digits still match.
     */
    public static final String REGEXP_VALID_ISCSI_EUI_NAME = "^(eui\\.[0-9a-fA-F]{16})$";
    /**
     * The address octets sit in non-capturing groups, so the port digits are group 1, the only
     * capture group. The port has no digit-count limit here; validateIpPortName range-checks it
     * after parsing.
     */
    public static final String REGEXP_VALID_IPPORT_NAME = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\:([0-9]+)$";

    /*
     * NOTE: Make sure the internal '-' character in the character class is properly escaped,
     *       as it defines a range of characters between the neighboring characters ranges....
     */
    public static final String REGEXP_INVALID_NAME_CHARS = "[\b\\s,/?@`#^*~}{\\];\"_\\\\<$(+|&!>%)=\\[']"; // All ascii special characters except '.', '-' and ':'
    /**
     * Matched against lower-cased input, so WWN. followed by upper-case hex passes too.
     * validateFcWwnOctets uses the prefix-free form below.
     */
    public static final String REGEXP_VALID_FC_PORTWWN_NAME = "^(wwn\\.)([0-9a-fA-F]{16})$";
    /**
     * The same 16 hex digits with no prefix and no other characters.
     */
    public static final String REGEXP_VALID_FC_WWN_OCTETS = "^[0-9a-fA-F]{16}$";

    /**
     * Each octet alternative allows up to three digits with a leading 0 or 1, so 255 and 010 are
     * accepted while 256 is not. All four octets are required.
     */
    public static final String REGEXP_VALID_IPV4_NAME = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
    public static final String REGEXP_VALID_ACL_IP = "^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){0,3}$";
    /**
     * Controller and disk numbers are decimal and the target part is upper-case hex, matched
     * case-sensitively, so c0t1ad0 fails at the lower-case a.
     */
    public static final String REGEXP_VALID_DISK_ALIASNAME = "^c\\d+t[0-9A-F]+d\\d+$"; // e.g. c2t5000C5001735DED5d0
    /**
     * The lookahead caps the whole name at 253 characters with an optional trailing dot. Each
     * label is 1 to 63 characters, may not start or end with '-', and may hold '_' only as its
     * first character, because the negative lookahead refuses any run of non-dot characters
     * followed by '_'. At least two labels are needed, so a.b passes and a single label such as
     * localhost fails.
     */
    public static final String REGEXP_VALID_MS_FQDN = "^(?=.{1,253}\\.?$)(?:(?!-|[^.]+_)[A-Za-z0-9-_]{1,63}(?<!-)(?:\\.|$)){2,}$";
    /**
     * Whole-string match of 1 to 64 characters from letters, digits, '-', '_' and '.'. The 64 in
     * the validator's error message comes from this quantifier.
     */
    public static final String REGEXP_VALID_SNMPCOMMUNITY_NAME = "^[A-Za-z0-9-_.]{1,64}$";
    //mountpoint pattern is allowed special characters and not allowed REGEXP_INVALID_SPECIALCHARS_FOR_MOUNTPOINTPATTERN
    public static final String REGEXP_INVALID_SPECIALCHARS_FOR_MOUNTPOINTPATTERN = "[\\s@`#~\\;\"\\\\<$(\\+|&!>%)=':]";
    /**
     * Same set as REGEXP_INVALID_NAME_CHARS without '/', '_' and the backspace character. Path
     * separators, underscores and ':' pass in share mount points, while spaces, ',' and glob
     * characters like * ? [ ] { } are rejected.
     */
    public static final String REGEXP_INVALID_MOUNT_POINT = "[\\s,?@`#^*~}{\\];\"\\\\<$(+|&!>%)=\\[']";
    /**
     * validateWindowsDisplayName additionally limits the '$' this set lets through to the last
     * position.
     */
    public static final String REGEXP_INVALID_WINDOWS_DISPLAY_NAME = "[/,?@`#^*~}{\\];\"_\\\\<(+|&!>%)=\\[']"; // Same as invalid name chars but allows whitespace and '$'
    /**
     * Allows only letters, digits, '_' and '-'; unlike snapshot names, '.' and ':' are rejected.
     */
    public static final String REGEXP_SUBPROJECT_NAME = "^[A-Za-z0-9_\\-]+$";

    /**
     * validateNotificationTime calls matches(), which must consume the whole string. A plain date
     * passes, as does a date followed by T or t with hours and minutes. Seconds or a zone offset
     * make it fail.
     */
    public static final Pattern NOTIFICATION_TIME_RFC3339_PATTERN = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})([Tt](\\d{2}):(\\d{2}))?");

    /**
     * Runs three checks in order: blank, any character from REGEXP_INVALID_NAME_CHARS, then more
     * than COMSTAR_STMF_GROUP_LEN characters. For example grp-1.a:b passes and grp 1 fails on the
     * space.
     */
    public static void validateInitiatorGroupName(String name) {
        String detailedErrorMessage = "";

        if (StringUtil.isWhite(name) == true) {
            detailedErrorMessage = "Initiator group name is not valid.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // REGEXP_INVALID_NAME_CHARS lists characters to reject, so find() fails the name on such a
        // character anywhere. The \b in that Java literal is the backspace character inside a
        // class, not a word boundary. '.', '-' and ':' are not listed, so IQN-style punctuation
        // passes.
        Pattern pattern = Pattern.compile(REGEXP_INVALID_NAME_CHARS);
        Matcher matcher = pattern.matcher(name);

        if (matcher.find() == true) {
            detailedErrorMessage = "Initiator group name cannot have special characters like *,#,/,\\,!,@,~,(,),[,],{,},=,%...";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // Length is checked last, so an over-long name that also holds a forbidden character
        // reports the character error instead.
        if ( name.length() > COMSTAR_STMF_GROUP_LEN) {
            detailedErrorMessage = "Initiator group name is greater than the maximum size of " + COMSTAR_STMF_GROUP_LEN + " characters allowed";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /*
     * A blank target name alias is allowed; all other iqn suffix types must not be blank.
     */
    public static void validateIqnSuffixName(String iqnSuffix, String iqnNameType) {

        // Validates only the part after the colon of an iSCSI name. validateIscsiName passes the
        // lower-cased suffix it extracted, and validateTargetNameSuffix passes caller input
        // unchanged. iqnNameType must not be null, since equals is called on it.
        String detailedErrorMessage = "";

        // blank alias is acceptable
        if (iqnNameType.equals(TARGETNAMEALIAS)) {
            // Only TARGETNAMEALIAS may be empty, and only as judged by StringUtil.isEmpty. A
            // non-empty alias skips the whole-name check below but still faces the shared
            // character and length checks.
            if (StringUtil.isEmpty(iqnSuffix)) {
                return;
            }
        }
        else {
            // all other iqn suffix are not allowed to be blank
            if (StringUtil.isWhite(iqnSuffix) == true) {
                detailedErrorMessage = iqnNameType + " is not valid. A null, blank, or empty name was detected.";
                throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }

            // Make sure this is not an entire iSCSI iqn name, only just the target name alias suffix can be present
            String iqnSuffixLowerCase = iqnSuffix.toLowerCase();
            // Refuses a suffix that is itself a whole IQN or EUI name, matched in lower case. For
            // example, eui. followed by 16 hex digits is refused here even though it holds no
            // forbidden character.
            if (iqnSuffixLowerCase.matches(REGEXP_VALID_ISCSI_IQN_NAME) == true || iqnSuffixLowerCase.matches(REGEXP_VALID_ISCSI_EUI_NAME) == true) {
                detailedErrorMessage = "iSCSI IQN suffix is just the unique user specified name trailing after the colon (e.g. iqn.yyyy-mm.[reverse-domain-name]:unique-user-suffix). Instead the entire iSCSI (IQN or EUI-64) name was found, please try again with just the iSCSI IQN suffix.";
                throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        }

        // Special characters are never allowed
        Pattern pattern = Pattern.compile(REGEXP_INVALID_NAME_CHARS);
        // Runs for every type, including a non-empty alias; spaces fail here because \s is in the
        // set.
        Matcher matcher = pattern.matcher(iqnSuffix);
        if (matcher.find() == true) {
            detailedErrorMessage =
                iqnNameType + " cannot have special characters like ' ',*,#,/,\\,!,@,~,(,),[,],{,},=,%...";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // The suffix limit reuses the 255-character target limit for every nameType.
        int max_iscsi_name_limit = COMSTAR_STMF_TARGET_LEN;

        // The length half caps the suffix at 255 characters, so a 256-character suffix fails with
        // the between 1 and 255 message.
        if ( (StringUtil.isWhite(iqnSuffix) == true) ||
            (iqnSuffix.length() > max_iscsi_name_limit)) {

            detailedErrorMessage = iqnNameType + " must be between 1 and " +
                max_iscsi_name_limit + " characters";

            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

    }

    /*
     * We allow the EUI name pattern if allowEuiName is true.
     */
    public static void validateIscsiName(String iscsiName, String nameType, boolean allowEuiName) {

        // Checks a whole iSCSI name in three steps: an optional EUI match that returns at once,
        // then a required IQN match, then validateIqnSuffixName on the part after the first colon.
        // No cap on the whole name is applied here; validateIscsiInitiatorName and
        // validateIscsiTargetName add their own.
        String detailedErrorMessage = "";

        // Blank input is refused before lower-casing, so toLowerCase below is never reached for
        // it.
        if (StringUtil.isWhite(iscsiName) == true) {
            detailedErrorMessage = nameType + " is not valid. A null, blank, or empty name was detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // IQN and EUI names are matched in lower case
        String iscsiNameLowerCase = iscsiName.toLowerCase();

        Matcher matcher = null;
        // The EUI pattern is used only when allowEuiName is true. A matching EUI name returns
        // without a suffix check, since it has no colon-separated suffix.
        Pattern pattern = Pattern.compile(REGEXP_VALID_ISCSI_EUI_NAME);
        if (allowEuiName) {
            matcher = pattern.matcher(iscsiNameLowerCase);
            if (matcher.matches() == true) {
                return;
            }
        }

        // The pattern is anchored at both ends. iqn.1234-56.ab.cd:vol1 matches, while
        // iqn.1234-56.example:vol1 fails because the domain needs at least one dotted label after
        // its first word.
        pattern = Pattern.compile(REGEXP_VALID_ISCSI_IQN_NAME);
        matcher = pattern.matcher(iscsiNameLowerCase);
        if (matcher.matches() == false) {

            String moreDetail = "It should have the iSCSI IQN format iqn.yyyy-mm.[reverse-domain-name]:unique-user-suffix";
            // The hint mentions the EUI form only when that form was accepted.
            if (allowEuiName) {
                moreDetail += (" or the EUI-64 format of eui.[16-hexadecimal-digits] (e.g. eui.02004567A425678)");
            }
            moreDetail += ".";

            detailedErrorMessage = nameType + " has an invalid format. " + moreDetail;
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // Next let's validate the user-specified target alias suffix
        String iqnSuffix = matcher.group(matcher.groupCount());
        // The suffix comes from the lower-cased copy, so validateIqnSuffixName sees vol1 even for
        // input ending in :VOL1. The suffix cannot be empty, because (.+) needs at least one
        // character.
        validateIqnSuffixName(iqnSuffix, nameType);
    }

    /*
     * Note: the regex pattern allows either a valid iqn or eui name, so allowEuiName must be true
     */
    public static void validateIscsiInitiatorName(String initiatorName) {
        // Runs the shared IQN-or-EUI checks first, so input refused as blank throws there before
        // length() is read. The whole name is then capped at COMSTAR_STMF_INITIATOR_LEN.
        validateIscsiName(initiatorName, "Initiator name", true);

        // For example, an IQN with a 250-character suffix passes the suffix check. With its
        // 18-character iqn.1234-56.ab.cd: prefix it reaches 268 characters and fails here.
        if ( initiatorName.length() > COMSTAR_STMF_INITIATOR_LEN) {
            String detailedErrorMessage = "iSCSI initiator name is greater than the maximum size of " +
                COMSTAR_STMF_INITIATOR_LEN + " characters allowed";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

    }

    /*
     * This is deprecated, we used to allow the abbreviated IQN-style format for the
     * iscsi initiator names
     */
    @Deprecated
    public static void validateIscsiInitiatorNameV1(String iqnName) {

        // Applies a looser rule than validateIscsiInitiatorName. Only the iqn. prefix with four
        // digits, a dash, two digits and a dot, or eui. plus 16 hex digits, is required. There are
        // no suffix, domain or character checks, and matching is case-sensitive because the input
        // is not lower-cased.
        String detailedErrorMessage = "";

        if (StringUtil.isWhite(iqnName) == true) {
            detailedErrorMessage = "Initiator name is not valid.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // String.matches applies to the whole input, so iqn.1234-56.x passes here but
        // IQN.1234-56.x does not.
        String iscsinRegEx = "(iqn\\.\\d\\d\\d\\d-\\d\\d\\..*)|(eui\\.[0-9a-fA-F]{16})";

        if (iqnName.matches(iscsinRegEx) == false) {
            detailedErrorMessage = "iSCSI initiator name should be of the format iqn.yyyy-mm.[reverse-domain-name] or eui.02004567A425678D (EUI-64 identifier - 16 ASCII-encoded hexadecimal digits).";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // Uses the same 255-character initiator cap as validateIscsiInitiatorName.
        if ( iqnName.length() > COMSTAR_STMF_INITIATOR_LEN) {
            detailedErrorMessage = "iSCSI initiator name is greater than the maximum size of " +
                COMSTAR_STMF_INITIATOR_LEN + " characters allowed";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

    }

    /**
     * Checks blank, then the character set, then the ZFS_MAXNAMELEN cap.
     */
    public static void validateSnapshotName(String snapshotName) {

        String detailedErrorMessage = "";

        if (StringUtil.isWhite(snapshotName) == true) {
            detailedErrorMessage = "Snapshot name is not valid.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // colons are allowed, e.g. for names in the format YYYY-MM-DD-HH:MM:SS
        String pattern = "^[A-Za-z0-9_.\\-:]+$";

        // Requires a whole-string match over letters, digits, '_', '.', '-' and ':'. snap-01:30
        // passes, while snap 1 or snap@1 fails.
        if (!snapshotName.matches(pattern)) {
            detailedErrorMessage = "Snapshot name cannot have special characters like :," +
                "*,#,/,\\,!,@,~,(,),[,],{,},=,%...";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        // Length is tested after the character check, so only a name made entirely of allowed
        // characters reaches this branch.
        if (snapshotName.length() > ZFS_MAXNAMELEN) {
            detailedErrorMessage =
                "Snapshot name is greater than the maximum size of " +
                    ZFS_MAXNAMELEN + " characters allowed";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * The type argument only labels the messages and picks the length rule. A blank type skips the
     * length cap entirely.
     */
    public static void validateSubprojectName(String subprojectName, String type) {

        String detailedErrorMessage = "";

        if (StringUtil.isWhite(subprojectName) == true) {
            detailedErrorMessage = type + " name is not valid, empty name detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // REGEXP_SUBPROJECT_NAME is anchored at both ends, so any '.', ':' or space rejects the
        // name. proj_1-a passes and proj.1 fails.
        if (subprojectName.matches(REGEXP_SUBPROJECT_NAME) == false) {
            detailedErrorMessage = type + " name can only include the characters: 'A-Z', 'a-z', '0-9', '_', and '-'";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        /* Only volume and project names are limited to the dataset max length */
        if (StringUtil.isWhite(type) == false)
        {
            // equalsIgnoreCase lets volume or PROJECT trigger the 255-character cap as well. Other
            // types, such as Share, have no length limit here.
            if (type.equalsIgnoreCase(VOLUMETYPE) || type.equalsIgnoreCase(PROJECTTYPE)) {
                if (subprojectName.length() > ZFS_MAXNAMELEN) {
                    detailedErrorMessage =
                        type + " name is greater than the maximum size allowed for " +
                            "a dataset " + ZFS_MAXNAMELEN;
                    throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                }
            }
        }

    }

    /*
     * skip validation when value is empty string
     */
    public static void validatePoolNameAsResourceID(String poolName) {
        // Only the exact empty string is skipped. Null and whitespace-only values are passed on to
        // validatePoolName.
        if(poolName != null && poolName.isEmpty()) return;
        validatePoolName(poolName);
    }

    /**
     * Checks run in a fixed order: blank, the ZFS_MAXNAMELEN cap, the reserved-name rule, then the
     * format rule. A reserved name therefore gets the reserved-name message even when it would
     * pass the format.
     */
    public static void validatePoolName(String poolName) {

        String detailedErrorMessage = "";

        if (StringUtil.isWhite(poolName) == true) {
            detailedErrorMessage = "Pool name is not valid, null or empty name detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        } else if (poolName.length() > ZFS_MAXNAMELEN) {
            detailedErrorMessage =
                "Pool name is greater than the maximum size of " +
                    ZFS_MAXNAMELEN + " characters allowed";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        } else if (poolName.matches("(((c[0-9]|mirror|raidz|spare|log|cache|ZebiSystem).*)|(zebi|usr|bin|sbin|root|var|zebiadmin|tmp|system|media|mnt|net|lib|home|global|opt|platform|proc|export|etc|dev|devices|boot|altadmin|kernel))$")) {
            detailedErrorMessage = "Pool name can not have a reserved name value like mirror," +
                "raidz,spare,log,cache,ZebiSystem,zebi,usr,bin,sbin....";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        // pool name always start with a letter followed by alpha-numeric,_,-
        else if (!poolName.matches("[A-Za-z]+[A-Za-z0-9_\\-]*$")) {
            // A name must start with a letter followed by letters, digits, '_' or '-'. 1pool and
            // pool.a both fail, while pool_1 passes.
            detailedErrorMessage =
                "Pool name is not in the expected format that starts with a letter followed by alpha-numeric,_,-....";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * A mount point must be non-empty, not exactly /export, free of doubled slashes and start with
     * '/' after trimming. Its length must be 1 to MAX_MOUNT_POINT_LEN, it may hold no character
     * from REGEXP_INVALID_MOUNT_POINT, and it may not end in '/' unless it is just /. Every
     * failure throws EZEBI_INVALID_MOUNT_POINT with no detail message.
     */
    public static void validateShareMountPoint(String shareMountPoint) {
        Pattern pattern;
        Matcher matcher;

        // The null test comes first, so the later calls are not made on null. /export/p1/s1
        // passes, while /export, /export//s1 and export/s1 fail here.
        if (!(shareMountPoint != null && !shareMountPoint.isEmpty() &&
            !shareMountPoint.equals("/export") && !shareMountPoint.contains("//") && shareMountPoint.trim().charAt(0) == '/' &&
            shareMountPoint.length() >= MIN_MOUNT_POINT_LEN && shareMountPoint.length() <= MAX_MOUNT_POINT_LEN))
        {
            throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_MOUNT_POINT);
        }

        pattern = Pattern.compile(REGEXP_INVALID_MOUNT_POINT);
        matcher = pattern.matcher(shareMountPoint);

        // A lone / passes because the trailing-slash rule needs a length above 1, while
        // /export/p1/ fails on its last character.
        if (matcher.find() == true ||
            (shareMountPoint.trim().charAt(shareMountPoint.length() - 1) == '/' && shareMountPoint.trim().length() > 1)) {
            throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_MOUNT_POINT);
        }
    }

    /**
     * Requires a length of 1 to MAX_WINDOWS_DISPLAY_NAME_LEN and allows spaces. '$' may appear
     * only once, as the last character of a name at least two characters long.
     */
    public static void validateWindowsDisplayName(String windowsDisplayName) {
        Pattern pattern;
        Matcher matcher;

        if (!(windowsDisplayName != null &&
            windowsDisplayName.length() >= MIN_MOUNT_POINT_LEN && windowsDisplayName.length() <= MAX_WINDOWS_DISPLAY_NAME_LEN))
        {
            throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_WINDOWS_DISPLAY_NAME);
        }

        pattern = Pattern.compile(REGEXP_INVALID_WINDOWS_DISPLAY_NAME);
        matcher = pattern.matcher(windowsDisplayName);

        if (matcher.find()) {
            throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_WINDOWS_DISPLAY_NAME);
        }

        // indexOf returns the first '$', so requiring it at the final index also forbids a second
        // one. share$ passes, $ alone fails the length test, and a$b or a$$ fail the position
        // test.
        if (windowsDisplayName.indexOf('$') != -1) {
            if (windowsDisplayName.length() < 2 || windowsDisplayName.indexOf('$') != windowsDisplayName.length() - 1) {
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_WINDOWS_DISPLAY_NAME);
            }
        }
    }

    /**
     * Accepts only the listed property names, compared exactly and case-sensitively by the String
     * switch. Null skips the switch and, like any unlisted name, falls through to the throw.
     */
    public static void validateInheritablePropertyFromProject(String propertyName) {
        if (propertyName != null) {
            switch (propertyName) {
            case "Compression":
            case "Dedup":
            case "Copies":
            case "PrimaryCache":
            case "SecondaryCache":
            case "Readonly":
            case "Logbias":
            case "Sync":
            case "CompressedLog":
            case "ProjectSnapshotSettings":
            case "MountPoint":
            case "Sharenfs":
            case "Sharesmb":
            case "AclInherit":
            case "Views":
            case "CompressionClass":
            case "RecordSize":
                return;
            // An unmatched name leaves the switch and reaches the throw below.
            default:
            }
        }

        throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_INHERITABLE_PROPERTY_FROM_PROJECT);
    }

    /**
     * Uses StringUtil.isEmpty rather than isWhite for the first check. Any character outside
     * letters, digits, space, '_', '.' and '-' is rejected before the length cap.
     */
    public static void validateUserAndGroupName(String userOrGroupName, String type) {
        String detailedErrorMessage = "";
        // Despite its name, this pattern lists the allowed characters, and String.matches applies
        // it to the whole name. user.a-2 or a b pass, while user@x fails.
        String specialChars = "[A-Za-z0-9 _.-]+$";

        if (StringUtil.isEmpty(userOrGroupName) == true) {
            detailedErrorMessage = type + " name is not valid.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if (!userOrGroupName.matches(specialChars)) {
            detailedErrorMessage = type + " name may contain only the following: " +
                "'A-Z', 'a-z', '0-9', '_', '.', '-' and ' '.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if (userOrGroupName.length() > ZFS_MAXNAMELEN) {
            detailedErrorMessage =
                type + " name is greater than the maximum size of " +
                    ZFS_MAXNAMELEN + " characters allowed";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Checks blank, then the ZFS_MAXNAMELEN cap, then a shape rule. The path is not split here, so
     * part counts are left to callers like validateProjectDatasetPath.
     */
    public static void validateDatasetPath(String datasetPath) {

        String detailedErrorMessage = "";

        if (StringUtil.isWhite(datasetPath) == true) {
            detailedErrorMessage = "Dataset path is not valid, null or empty name detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if (datasetPath.length() > ZFS_MAXNAMELEN) {
            detailedErrorMessage =
                "Dataset path is greater than the maximum size of " +
                    ZFS_MAXNAMELEN + " characters allowed";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        //dataset path in the format pool/project/share(lun)
        String pattern = "[A-Za-z]+[A-Za-z0-9_.\\-:/]+[A-Za-z0-9_.\\-:]+$";
        //validate  the dataset path starts with a letter followed by
        // alpha-numeric and may contain only the following: 'A-Z', 'a-z', '0-9', '_', '.', '-',
        // ':', and '/'

        if (!datasetPath.matches(pattern)) {
            // Reached when the shape rule fails. The rule needs at least three characters: a
            // leading letter, one or more middle characters that may include '/', and a final
            // character that is not '/'. pool1/Local/proj1 passes, pool1/ fails on the final
            // slash, and ab is too short.
            detailedErrorMessage =
                "Dataset path is not in the expected format that starts with a letter followed" +
                    " by alpha-numeric and may contain only the following: 'A-Z', 'a-z', '0-9'," +
                    " '_', '.', '-', ':', and '/' but not end with '/'.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Runs the general dataset path checks first, then parses the path with DatasetPath. That
     * object must report both a container name and a local dataset, or one of the two errors is
     * thrown.
     */
    public static void validateDatasetPathLocal(String datasetPath) {

        validateDatasetPath(datasetPath);

        // Parsing happens only after validateDatasetPath has passed, so DatasetPath receives a
        // non-blank string of at most 255 allowed characters.
        DatasetPath dsPath = new DatasetPath(datasetPath);

        if (null == dsPath.getContainerName()) {
            throw new ZebiException(
                "Dataset path is invalid. For example, valid formats are 'pool-name/Local/project-name' or " +
                    "'pool-name/Local/project-name/share-or-lun-name'.",
                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        else {
            if (false == dsPath.isLocalDataset()) {
                throw new ZebiException(
                    "Local dataset path expected. For example, valid formats are 'pool-name/Local/project-name' or " +
                        "'pool-name/Local/project-name/share-or-lun-name'.",
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        }
    }

    /**
     * Only FC or iSCSI are accepted, compared case-insensitively, so fc and ISCSI pass.
     */
    public static void validateSANProtocolName(String sanProtocolName) {
        String detailedErrorMessage = "";

        if (StringUtil.isWhite(sanProtocolName) == true) {
            detailedErrorMessage = "SAN Protocol is not valid, null or empty name detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if (!("FC".equalsIgnoreCase(sanProtocolName) || "iSCSI".equalsIgnoreCase(sanProtocolName))) {
            detailedErrorMessage =
                "Intended protocol should be one of FC and iSCSI";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

    }

    /*
     * Target group can either by the member iscsi group, or the fibre name
     */
    public static void validateTargetGroupName(String name) {

        // Uses the same three checks and limits as validateInitiatorGroupName: blank, any
        // character from REGEXP_INVALID_NAME_CHARS, then more than 512 characters.
        String detailedErrorMessage = "";

        if (StringUtil.isWhite(name) == true) {
            detailedErrorMessage = "Invalid null or blank Target group name.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        Pattern pattern = Pattern.compile(REGEXP_INVALID_NAME_CHARS);
        Matcher matcher = pattern.matcher(name);

        if (matcher.find() == true) {
            detailedErrorMessage = "Target group name cannot have special characters like *,#,/,\\,!,@,~,(,),[,],{,},=,%...";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if ( name.length() > COMSTAR_STMF_GROUP_LEN) {
            detailedErrorMessage = "Target group name is greater than the maximum size of " + COMSTAR_STMF_GROUP_LEN + " characters allowed";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Uses the same blank and 255-character checks as validateDatasetPath; the shape rule differs
     * by requiring an '@' and a snapshot name.
     */
    public static void validateSnapshotPath(String snapshotPath) {

        String detailedErrorMessage = "";

        if (StringUtil.isWhite(snapshotPath) == true) {
            detailedErrorMessage = "Dataset path is not valid, null or empty name detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if (snapshotPath.length() > ZFS_MAXNAMELEN) {
            detailedErrorMessage =
                "Dataset path is greater than the maximum size of " +
                    ZFS_MAXNAMELEN + " characters allowed";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        //snapshot path in the format pool/project/share(lun)@snapshotname
        String pattern = "[A-Za-z]+[A-Za-z0-9_.\\-:/]+@[A-Za-z0-9_.\\-:]+$";
        //validate  the dataset path starts with a letter followed by
        // alpha-numeric and may contain only the following: 'A-Z', 'a-z', '0-9', '_', '.', '-',
        // ':', '/' and must include '@' followed by the snapshot name but not end with '/'

        if (!snapshotPath.matches(pattern)) {
            // Reached when the shape rule fails. The rule needs a leading letter, at least one
            // more path character, then exactly one '@', since neither side's class contains it.
            // One or more letters, digits, '_', '.', '-' or ':' must follow. p/d@snap1 passes;
            // p/d@ and p/d@a/b fail, and pd@ab@c fails on the second '@'.
            detailedErrorMessage =
                "Dataset path is not in the expected format that starts with a letter followed" +
                    " by alpha-numeric and may contain only the following: 'A-Z', 'a-z', '0-9'," +
                    " '_', '.', '-', ':', '/' and must include '@' followed by the snapshot name but not end with '/'.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Checks only that the pattern compiles as a Java regular expression. An empty string compiles
     * and is accepted, whereas validateRegExpPatternName also refuses blank input.
     */
    public static void validateSnapshotPattern(String snapshotPattern) {

        if (null == snapshotPattern) {
            throw new ZebiException("Snapshot pattern is not valid. Error: Got a null pattern.",
                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        try {

            Pattern.compile(snapshotPattern);

        } catch (Exception ex) {

            // The compiler's own message is embedded, so the caller sees where the syntax failed.
            // The exception itself is not passed to ZebiException.
            throw new ZebiException(String.format("Snapshot pattern is not valid. Error: %s", ex.getMessage()),
                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Runs the general dataset path checks, then requires exactly three '/'-separated parts.
     * pool1/Local/proj1 passes, while pool1/Local/proj1/vol1 has four parts and fails.
     */
    public static void validateProjectDatasetPath(String datasetPath) {

        NameFormat.validateDatasetPath(datasetPath);

        String[] tokens = datasetPath.split("/");

        // String.split drops trailing empty parts, but validateDatasetPath has already refused a
        // trailing '/', so no segment is lost from the count.
        if (tokens.length != 3) {
            throw new ZebiException(String.format(
                "%s is invalid project dataset. Expected project dataset format is: poolName/container/projectName",
                datasetPath),
                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Accepts ON or OFF in any case, such as on or Off.
     */
    public static void validateQuiesceSetting(String quiesceSetting) {

        String detailedErrorMessage;

        if (StringUtil.isWhite(quiesceSetting) == true) {
            detailedErrorMessage = "Quiesce setting can not be empty or null. Please specify \"On\" or \"Off\"";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        //check if quiesce setting is "On" or "Off"
        if (!("ON".equalsIgnoreCase(quiesceSetting) || "OFF".equalsIgnoreCase(quiesceSetting))) {
            detailedErrorMessage =
                "Quiesce setting can either be ON or OFF";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Refuses blank input, then requires that the value compile as a Java regular expression. The
     * compile exception is passed as the cause of the thrown ZebiException.
     */
    public static void validateRegExpPatternName(String pattern) {

        String detailedErrorMessage = "";

        if (StringUtil.isWhite(pattern) == true) {
            detailedErrorMessage = "Pattern name is not valid, an invalid null, empty or blank pattern name was detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        else {
            try {
                Pattern.compile(pattern);
            }
            catch (Exception ex) {
                detailedErrorMessage = "Invalid regular expression argument was detected. Please check the regular expression syntax.";
                throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT, ex);
            }
        }
    }

    public static void validateIpPortName(String ipAddressAndPort) {
        String detailedErrorMessage = "";
        Matcher matcher = null;

        if (StringUtil.isWhite(ipAddressAndPort) == true) {
            detailedErrorMessage = "IP Port binding name (xxx.xxx.xxx.xxx:PORT-NUMBER) is not valid, an invalid null, empty or blank name was detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        Pattern pattern = Pattern.compile(REGEXP_VALID_IPPORT_NAME);
        matcher = pattern.matcher(ipAddressAndPort);

        if (matcher.matches() == false) {
            detailedErrorMessage = "Network Port binding has an invalid format. Expected ip-port format is XXX.XXX.XXX.XXX:PORT-NUMBER, or ip, colon, port-number.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        int port = 0;

        try {
            // groupCount() is 1 for REGEXP_VALID_IPPORT_NAME, so this reads the port digits. The
            // catch covers a digit run too large for an int, such as 99999999999, which
            // Integer.valueOf rejects with NumberFormatException.
            String portGroup = matcher.group(matcher.groupCount());
            port = Integer.valueOf(portGroup);
        }
        catch(Exception ex) {
            detailedErrorMessage = "Network binding port must be a valid integer.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if (port < PORT_MIN_USER_INPUT || port > PORT_MAX_USER_INPUT) {
            detailedErrorMessage = "Network binding port must be a non-reserved integer between " +
                PORT_MIN_USER_INPUT + " and " + PORT_MAX_USER_INPUT + ".";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Refuses a null or empty array, then validates each entry in order. It stops at the first bad
     * entry, whose exception propagates unchanged.
     */
    public static void validateIpPortNames(String ipPortList[]) {
        String detailedErrorMessage = "";

        if (null == ipPortList || 0 == ipPortList.length) {
            detailedErrorMessage = "IP-Port list cannot be empty or null.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        for (String stringToValidate: ipPortList) {
            validateIpPortName(stringToValidate);
        }
    }

    /**
     * Targets accept the IQN form only, since passing false refuses EUI names.
     */
    public static void validateIscsiTargetName(String targetName) {

        validateIscsiName(targetName, TARGETNAME, false);

        // the STMF does not accept any longer (or equal to) characters than this as a max length
        // for target names... STMF returns EINVAL

        Integer maxTargetNameSize = "iqn.2012-02.com.selsario:".length() + COMSTAR_STMF_TARGET_LEN;
        // The cap is the 25-character length of the fixed prefix literal plus
        // COMSTAR_STMF_TARGET_LEN, giving 280. The suffix alone is already held to 255, so a long
        // domain part can still push a whole name past 280.
        if (StringUtil.isWhite(targetName) || targetName.length() > maxTargetNameSize) {
            String detailedErrorMessage = "iSCSI target name is beyond the max name size of " + maxTargetNameSize.toString() + " characters";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

    }


    /**
     * Thin wrapper over validateIqnSuffixName; pass TARGETNAMEALIAS as the type to allow an empty
     * value.
     */
    public static void validateTargetNameSuffix(String targetNameSuffix, String targetNameType) {
        validateIqnSuffixName(targetNameSuffix, targetNameType);
    }

    /**
     * Accepts only none, chap or mutual, in any letter case.
     */
    public static void validateChapAuthenticationName(String chapAuthenticationType) {

        String detailedErrorMessage = "";

        if (StringUtil.isWhite(chapAuthenticationType) == true) {
            detailedErrorMessage = "Chap authentication type is not valid. A null, blank, or empty type was detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        } else if (!("none".equalsIgnoreCase(chapAuthenticationType) ||
            "chap".equalsIgnoreCase(chapAuthenticationType) ||
            "mutual".equalsIgnoreCase(chapAuthenticationType))) {
            detailedErrorMessage = "Chap authentication should be one of the values:none, chap, or mutual";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Accepts only the exact lower-case strings ro and rw; RW is rejected because equals is
     * case-sensitive.
     */
    public static void validateAccessModeString(String accessModeString) {
        String detailedErrorMessage = "";

        if (StringUtil.isWhite(accessModeString) == true) {
            detailedErrorMessage = "Specified network ACL access mode is not valid. A null, blank, or empty value was detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if (accessModeString.equals("ro") == false  && accessModeString.equals("rw") == false) {
            detailedErrorMessage = "Network ACL can only be \"rw\" (Read-Write) or \"ro\" (Read-Only).";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * The input is lower-cased before matching, so WWN.0123456789ABCDEF passes. Exactly 16 hex
     * digits must follow the prefix.
     */
    public static void validateFcInitiatorName(String portWwn) {
        String detailedErrorMessage = "";
        Matcher matcher = null;

        if (StringUtil.isWhite(portWwn) == true) {
            detailedErrorMessage = "Fibre Channel Initiator format is not valid. A null, blank, or empty initiator was detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        Pattern pattern = Pattern.compile(REGEXP_VALID_FC_PORTWWN_NAME);
        matcher = pattern.matcher(portWwn.toLowerCase());

        if (matcher.matches() == false) {
            detailedErrorMessage = "Fibre Channel initiator is in the wrong format. " +
                "Expecting a name in the wwn.XXXXXXXXXXXXXXXX format, or wwn.followed by 16 hex numbers.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

    }

    /**
     * Validates the bare 16-hex-digit form, so wwn.-prefixed input fails here.
     */
    public static void validateFcWwnOctets(String wwnIdentifier) {
        String detailedErrorMessage = "";
        Matcher matcher = null;

        if (StringUtil.isWhite(wwnIdentifier) == true) {
            detailedErrorMessage = "Fibre Channel Initiator format is not valid. A null, blank, or empty initiator was detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        Pattern pattern = Pattern.compile(REGEXP_VALID_FC_WWN_OCTETS);
        matcher = pattern.matcher(wwnIdentifier.toLowerCase());

        if (matcher.matches() == false) {
            detailedErrorMessage = "Fibre Channel initiator port hex is in the wrong format. " +
                "Expecting port hex to be in the form of XXXXXXXXXXXXXXXX format.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

    }

    public static void validateIpv4Name(String ipv4Address) {
        String detailedErrorMessage = "";
        Matcher matcher = null;

        if (StringUtil.isWhite(ipv4Address) == true) {
            detailedErrorMessage = "Internet Protocol Network Address is not valid (nnn.nnn.nnn.nnn). A null, blank, or empty IP was detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        Pattern pattern = Pattern.compile(REGEXP_VALID_IPV4_NAME);
        matcher = pattern.matcher(ipv4Address);

        if (matcher.matches() == false) {
            detailedErrorMessage = "Internet Protocol Network Address is in the wrong format. " +
                "Expecting a address in the NNN.NNN.NNN.NNN format, where each address whole number is no greater than 255.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if (ipv4Address.equals("127.0.0.1") || ipv4Address.equals("0.0.0.0") || ipv4Address.equals("255.255.255.255")) {
            detailedErrorMessage = "A reserved Internet Protocol Network Address was detected. The addesses 127.0.0.1, 0.0.0.0, and 255.255.255.255 are not allowed.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

    }

    /**
     * Blank input gets its own message; everything else is decided by the single 1-to-64-character
     * whole-string match.
     */
    public static void validateSnmpCommunityString(String snmpCommunityString) {

        String detailedErrorMessage = "";
        Matcher matcher = null;

        if (StringUtil.isWhite(snmpCommunityString) == true) {
            detailedErrorMessage = "SNMP Community String is not valid. A null, blank, or empty value was detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        Pattern pattern = Pattern.compile(REGEXP_VALID_SNMPCOMMUNITY_NAME);
        matcher = pattern.matcher(snmpCommunityString);

        if (matcher.matches() == false) {
            detailedErrorMessage = "SNMP Community String cannot be longer than 64 characters and it " +
                "cannot have special characters like *,#,/,\\,!,@,~,(,),[,],{,},=,%... (default='public')";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Accepts only four fixed names, compared exactly and case-sensitively, so spacing and case
     * must match.
     */
    public static void validateResourceGroupName(String resourceGroupName) {

        String detailedErrorMessage = "";

        if (StringUtil.isWhite(resourceGroupName) == true) {
            detailedErrorMessage = "Resource group name is not valid. A null, blank, or empty resource group was detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        } else if (!("defaultResourceGroup1".equals(resourceGroupName) ||
            "defaultResourceGroup2".equals(resourceGroupName) ||
            "Resource Group-A".equals(resourceGroupName) ||
            "Resource Group-B".equals(resourceGroupName))) {

            detailedErrorMessage = "Resource group name should be one of the values:" +
                "defaultResourceGroup1, defaultResourceGroup2" +
                "Resource Group-A, or Resource Group-B";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Checks only blank and forbidden characters; no length limit is applied to the CHAP user
     * name.
     */
    public static void validateChapAuthenticationUsername(String chapUserName) {
        String detailedErrorMessage = "";

        if (StringUtil.isWhite(chapUserName) == true) {
            detailedErrorMessage = "Chap user name is null or blank and is required for chap authentication";

            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        Pattern pattern = Pattern.compile(REGEXP_INVALID_NAME_CHARS);
        Matcher matcher = pattern.matcher(chapUserName);

        if (matcher.find() == true) {
            detailedErrorMessage = "Chap user name cannot have special characters like ' ',\\,/,!,@,#,$,%,^,&,*,(,):;...";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Length 12 to 16 is checked before the character set. A 10-character secret therefore reports
     * the length error even if it also holds a forbidden character.
     */
    public static void validateChapAuthenticationSecret(String chapSecret) {
        String detailedErrorMessage = "";

        if (StringUtil.isWhite(chapSecret) == true) {
            detailedErrorMessage = "Invalid chap secret found, it cannot be null or blank, it must be between " + MIN_CHAP_SECRET_LEN +
                " and " + MAX_CHAP_SECRET_LEN + " characters";

            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if (chapSecret.length() < MIN_CHAP_SECRET_LEN || chapSecret.length() > MAX_CHAP_SECRET_LEN) {
            detailedErrorMessage = "Invalid chap secret found, it must be between " + MIN_CHAP_SECRET_LEN +
                " and " + MAX_CHAP_SECRET_LEN + " characters";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        Pattern pattern = Pattern.compile(REGEXP_INVALID_NAME_CHARS);
        Matcher matcher = pattern.matcher(chapSecret);

        if (matcher.find() == true) {
            detailedErrorMessage = "Chap secret cannot have special characters like ' ',\\,/,!,@,#,$,%,^,&,*,(,):;...";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Each step throws on failure: blank, length above MAX_MOUNT_POINT_LEN, forbidden characters,
     * '..' or exactly /., a trailing '/' unless the pattern is one character, a first character
     * other than '*', '[', '{' or '/', and finally bracket balance. Glob characters such as * ? [
     * ] { } , and ^ pass the character check and are governed by the bracket rules.
     */
    public static void validateMountPointPatternForShareSearch(String mountPointPattern) {
        String detailedErrorMessage = "";

        if (StringUtil.isWhite(mountPointPattern) == true) {
            detailedErrorMessage = "Mountpoint path is not valid, null or empty name detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        else if (mountPointPattern.length() > NameFormat.MAX_MOUNT_POINT_LEN) {
            detailedErrorMessage =
                "Mountpoint is greater than the maximum size of " +
                    NameFormat.MAX_MOUNT_POINT_LEN + "characters allowed";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        Pattern pattern = Pattern.compile(REGEXP_INVALID_SPECIALCHARS_FOR_MOUNTPOINTPATTERN);
        Matcher matcher = pattern.matcher(mountPointPattern);
        // /export/a..b and /export/../x fail on '..'. A colon fails on the character class, unlike
        // share mount points, where ':' is allowed.
        if(matcher.find() == true || mountPointPattern.indexOf("..") != -1 || mountPointPattern.equals("/.") == true) {
            detailedErrorMessage = "Mountpoint pattern can not have special characters like #,\\,!,@,~,=,%, ..  " +
                "Example: /export/ExampleProject? ,/export/*.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // single last slash invalid
        if (mountPointPattern.trim().charAt(mountPointPattern.length() - 1) == '/' && mountPointPattern.length() != 1) {
            // Reached for /export/p/ but not for a lone /, since a length of 1 is exempt.
            detailedErrorMessage = "Not a valid mountpoint name after forward slash." +
                "Example: /export/ExampleProject.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        Set<Character> startingCharSet = new HashSet<Character>() ;
        startingCharSet.add('*');
        startingCharSet.add('[');
        startingCharSet.add('{');
        startingCharSet.add('/');

        if(!startingCharSet.contains(mountPointPattern.charAt(0))) {
            detailedErrorMessage = "Mountpoint Pattern is not valid. It can begin with '/', '[', '{' or '*'." +
                " Example: /export/ExampleProject , *export/*.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        // Bracket checks run last, after the character and position rules have passed.
        valdiateMountpointPatternWithBrackets(mountPointPattern);

    }

    /*
     * To validate the mountoint pattern with square brackets and flower brackets
     * e.g allows regex mountpoint path /export/Project/{share1,share2}, /export/project/share[1-3] etc
     */
    private static void valdiateMountpointPatternWithBrackets(String mountPointPattern) {
        // Walks the pattern once, keeping a stack of open '[' and '{'. When '[' is the innermost
        // open bracket, '--' and a '{' are refused. A ',' is allowed only when the innermost open
        // bracket is '{', and '^' only right after '['. A closing bracket must match the innermost
        // open one, and nothing may stay open at the end.
        Set<Character> bracketSet = new HashSet<Character>();

        bracketSet.add('[');
        bracketSet.add(']');
        bracketSet.add('{');
        bracketSet.add('}');

        // Maps each closing bracket to the opener it must find on top of the stack; membership in
        // this map tells closers from openers.
        Map<Character, Character> bracketMap = new HashMap<Character, Character>();
        bracketMap.put(']', '[');
        bracketMap.put('}', '{');
        // Use character stack data structure to validate brakets
        Stack<Character> bracketStack = new Stack<Character>();

        boolean isInvalid = false;
        for (int i = 0; i < mountPointPattern.length(); i++) {
            // Character boxes the char so the Set and Map lookups below take it directly.
            Character c = mountPointPattern.charAt(i);
            // no '--' allowed in []
            if (c == '-' && !bracketStack.isEmpty() && bracketStack.peek().equals('[') && mountPointPattern.charAt(
                i - 1) == '-') {
                // A non-empty stack means a bracket opened earlier, so i is at least 1 and
                // charAt(i - 1) is in range. /s[1--3] fails here.
                throw new ZebiException("Mountpoint Pattern is invalid,'--' is not allowed," + " valid range search e" +
                    ".g [1-2] [12].", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
            // any ',' should be in {} only
            if (c == ',' && (bracketStack.isEmpty() || !bracketStack.peek().equals('{'))) {
                // The comma is checked against the innermost bracket: /p/{a,b} passes, while
                // /p/a,b and /p/[a,b] fail.
                throw new ZebiException("Mountpoint Pattern is invalid, ',' is allowed in { } only.",
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
            // no such combination [{}] e.g [{1-2}]
            if (c == '{' && !bracketStack.isEmpty() && bracketStack.peek().equals('[')) {
                // Refused when '[' is the innermost open bracket, as in /p/[{1-2}], while '['
                // inside '{' is allowed.
                throw new ZebiException("Mountpoint Pattern is invalid,[{}] is not allowed," + "valid range search e" +
                    ".g [1-2] [12].", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
            // ^ is part of [] and it should be after [
            if (c == '^' && (bracketStack.isEmpty() || !bracketStack.peek().equals('[') || mountPointPattern.charAt(
                i - 1) != '[')) {
                // The empty-stack test short-circuits before charAt(i - 1), so a leading '^'
                // cannot index before the string. /p/[^1-3] passes, while /p/[1^3] and /p/^a fail.
                throw new ZebiException("Mountpoint Pattern is invalid,'^' should be part of [] and precede with '['" +
                    " only" + " e.g [^1-3]", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }

            // Openers are pushed; a closer must find its matching opener on top of the stack.
            if (bracketSet.contains(c)) {
                if (!bracketMap.containsKey(c)) {
                    bracketStack.push(c);
                }
                else {
                    if (bracketStack.isEmpty() || !bracketStack.peek().equals(bracketMap.get(c))) {
                        // A stray or mismatched closer, as in /p/{a]}, stops the scan and is
                        // reported with the generic invalid-pattern message below.
                        isInvalid = true;
                        break;
                    }
                    else {
                        bracketStack.pop();
                    }
                }
            }
        }
        // A leftover opener, as in /p/s[1-3, is caught here after the loop.
        if (isInvalid || !bracketStack.isEmpty()) {
            throw new ZebiException("Mountpoint Pattern is invalid ."
                + " Example: /export/project/share[1-3] or /export/project/{share1,share5}",
                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Accepts IP or FQDN in any case.
     */
    public static void validateAclType(String aclType) {
        String detailedErrorMessage = "";

        if (StringUtil.isWhite(aclType) == true) {
            detailedErrorMessage = "A null, blank, or empty Network ACL host type was detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if (!"IP".equalsIgnoreCase(aclType) && !"FQDN".equalsIgnoreCase(aclType)) {
            detailedErrorMessage = "Invalid Network ACL host type: " + aclType + ". It should be either '" + "IP" +
                "' or '" + "FQDN" + "'.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Checks the host according to aclType, compared without case. IP uses REGEXP_VALID_ACL_IP and
     * then the reserved-address check, and FQDN uses REGEXP_VALID_MS_FQDN. Any other type gets
     * only the blank check, leaving the type itself to validateAclType.
     */
    public static void validateAclIpFqdn(String aclHost, String aclType) {
        String detailedErrorMessage = "";
        Matcher matcher = null;

        if (StringUtil.isWhite(aclHost) == true) {
            // The blank-host message names what the given type expects and adds the
            // nnn.nnn.nnn.nnn hint only for IP.
            String displayName = "IP".equalsIgnoreCase(aclType) ? "Internet Protocol Network Address" : "FQDN";
            detailedErrorMessage = displayName + " is not valid " +
                ("IP".equalsIgnoreCase(aclType) ? "(nnn.nnn.nnn.nnn)" : "") + ". A null, blank, or empty host was " +
                "detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if ("IP".equalsIgnoreCase(aclType)) {
            // Partial addresses match, so 10 and 10.1.2 are accepted here, as are full ones like
            // 10.1.2.3.
            Pattern pattern = Pattern.compile(REGEXP_VALID_ACL_IP);
            matcher = pattern.matcher(aclHost);
            if (matcher.matches() == false) {
                detailedErrorMessage = "Internet Protocol Network Address is in the wrong format. " +
                    "Expecting a address in the NNN.NNN.NNN.NNN format, where each address whole number is no " +
                    "greater " +
                    "than 255.";
                throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }

            String ipV4Address;
            //remove the `@` char to compare whether it is the reserved IP.
            if ('@' == aclHost.charAt(0)) {
                ipV4Address = aclHost.substring(1);
            }
            else {
                ipV4Address = aclHost;
            }

            // Exact string comparison against the three full dotted addresses.
            if (ipV4Address.equals("127.0.0.1") || ipV4Address.equals("0.0.0.0") || ipV4Address.equals
                ("255.255.255.255")) {
                detailedErrorMessage = "A reserved Internet Protocol Network Address was detected. " +
                    "The addresses 127.0.0.1, 0.0.0.0, and 255.255.255.255 are not allowed.";
                throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        }
        else if ("FQDN".equalsIgnoreCase(aclType)) {
            // Uses the same FQDN rule as validateDomainName, so a.b passes and a single label
            // fails.
            Pattern pattern = Pattern.compile(REGEXP_VALID_MS_FQDN);
            matcher = pattern.matcher(aclHost);
            if (matcher.matches() == false) {
                detailedErrorMessage = "Domain name is in the wrong format.";
                throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        }
    }

    /**
     * Refuses blank input, then applies one whole-string match of REGEXP_VALID_DISK_ALIASNAME.
     * c0t1Ad0 passes, while C0T1AD0 fails because c, t and d must be lower case.
     */
    public static void validateDiskAliasName(String diskAliasName) {
        String detailedErrorMessage = "";

        if (StringUtil.isWhite(diskAliasName) == true) {
            detailedErrorMessage = "Disk alias name is not valid. A null, blank, or empty value was detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        Pattern pattern = Pattern.compile(REGEXP_VALID_DISK_ALIASNAME);
        Matcher matcher = pattern.matcher(diskAliasName);

        if (matcher.matches() == false) {
            detailedErrorMessage =
                "The disk alias name should in the format of c[Controller#]t[Target#]d[Disk#] (e.g. " +
                    "c2t5000C50040CF0F97d0). " +
                    "Disk names can be found in the UI disk hardware page, or by enumerating all disks.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /*
     * Try the iscsi initiator first, then the fibre initiator
     */
    public static void validateIscsiOrFcInitiatorName(String initiatorNameToValidate) {
        // Tries the iSCSI initiator rules (IQN or EUI) and tries the Fibre Channel wwn rule only
        // if they throw. If both throw, one combined message replaces both originals. Catching
        // Exception means any failure in the first path, not only ZebiException, leads to the
        // second attempt.
        String detailedErrorMessage = "";

        if (StringUtil.isWhite(initiatorNameToValidate) == true) {
            detailedErrorMessage = "Initiator name is not valid. A null, blank, or empty value was detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        try {
            // The iSCSI path includes the 255-character cap, so an over-long IQN also falls
            // through to the wwn attempt and ends with the combined message.
            NameFormat.validateIscsiInitiatorName(initiatorNameToValidate);
        } catch (Exception e) {
            try {
                NameFormat.validateFcInitiatorName(initiatorNameToValidate);
            }
            catch(Exception ex2) {
                detailedErrorMessage = "Unrecognized initiator name format. " +
                    "Expecting the correct iSCSI or Fibre initiator format " +
                    "(e.g. iqn.yyyy-mm.[reverse-domain-name]:unique-user-suffix), " +
                    "eui.[16-hexadecimal-digits] or wwn.[16-hexadecimal-numbers]).";
                throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        }
    }

    /*
     * Try the iscsi target first, then the fibre initiator
     */
    public static void validateIscsiOrFcTargetName(String targetNameToValidate) {
        // Uses the same fallback as the initiator variant, but the first attempt is
        // validateIscsiTargetName, which refuses EUI names. The second attempt is the wwn form, so
        // an eui. name fails both and gets the combined message.
        String detailedErrorMessage = "";

        if (StringUtil.isWhite(targetNameToValidate) == true) {
            detailedErrorMessage = "Target name is not valid. A null, blank, or empty value was detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        try {
            NameFormat.validateIscsiTargetName(targetNameToValidate);
        } catch (Exception e) {
            try {
                NameFormat.validateFcInitiatorName(targetNameToValidate);
            }
            catch(Exception ex2) {
                detailedErrorMessage = "Unrecognized target name format. " +
                    "Expecting the correct iSCSI or Fibre target format " +
                    "(e.g. iqn.yyyy-mm.[reverse-domain-name]:unique-user-suffix) or wwn.[16-hexadecimal-numbers]).";
                throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        }
    }

    /**
     * Refuses blank input, then applies REGEXP_VALID_MS_FQDN: at least two labels, each 1 to 63
     * characters, with at most 253 characters in total.
     */
    public static void validateDomainName(String domainName) {
        String detailedErrorMessage = "";
        Matcher matcher = null;

        if (StringUtil.isWhite(domainName) == true) {
            detailedErrorMessage = "Domain name is not valid. A null, blank, or empty value was detected.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        Pattern pattern = Pattern.compile(REGEXP_VALID_MS_FQDN);
        matcher = pattern.matcher(domainName);
        if (matcher.matches() == false) {
            detailedErrorMessage = "You must enter a valid domain name.";
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Requires an exact, case-sensitive match of CIFS or SMB3, so smb3 is rejected.
     */
    public static void validateSmbProtocol(String smbProtocol) {
        if(StringUtil.isWhite(smbProtocol))
            throw new ZebiException("SMB protocol mode is not valid. A null, blank, or empty value was detected.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);

        if (!smbProtocol.equals("CIFS") && !smbProtocol.equals("SMB3"))
            throw new ZebiException("Incorrect input: SMB protocol can only be CIFS or SMB3.");
    }

    /**
     * The allowed list starts as NFS and SMB and gains SMB3 and CIFS when legacySmb is true.
     * contains() is case-sensitive, and the error prints the list, for example [NFS, SMB, SMB3,
     * CIFS].
     */
    public static void validateOneNasProtocol(String nasProtocolName, boolean legacySmb) {
        if(StringUtil.isWhite(nasProtocolName))
            throw new ZebiException("NAS protocol mode is not valid. A null, blank, or empty value was detected.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);

        // mutable copy, the legacy SMB names may be added below
        List<String> allowedProtocolNames = new ArrayList<>(Arrays.asList("NFS", "SMB"));

        if (legacySmb) {
            allowedProtocolNames.add("SMB3");
            allowedProtocolNames.add("CIFS");
        }

        if(!allowedProtocolNames.contains(nasProtocolName))
            throw new ZebiException(String.format("Incorrect input: protocol can only be one of %s.", allowedProtocolNames));
    }

    /**
     * A null array is accepted without checks, while an empty one is rejected. Each entry is
     * checked with legacy SMB names allowed, and the first bad entry throws.
     */
    public static void validateNASProtocolNames(String[] newIntendedProtocols){
        if(null==newIntendedProtocols)
            return;

        if(0 == newIntendedProtocols.length){
            throw new ZebiException("NAS Protocols array is not valid, empty array detected.",
                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        for(String value: newIntendedProtocols){
            validateOneNasProtocol(value, true);
        }
    }

    /**
     * Refuses only blank input; no format is imposed on the id.
     */
    public static void validateJobId(String jobId) {
        if(StringUtil.isWhite(jobId)) {
            throw new ZebiException("A null, blank, or empty jobId was detected.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Rules in order: a non-null spaceUsageThresholdStatus is always refused; override false
     * forbids either threshold; override true requires both. With no override flag the thresholds
     * must still come as a pair, and a supplied pair must each lie in 0 to 100 with warning not
     * above critical. Override null with warning 80 and critical 90 passes, warning 90 with
     * critical 80 fails, and warning 80 alone fails for missing critical.
     */
    public static void validateSpaceUsageThresholds(
        String spaceUsageThresholdStatus,
        Boolean overrideSpaceUsageThreshold,
        Integer warningThreshold,
        Integer criticalThreshold) {

        // Note: the client may not set or update the read-only spaceUsageThresholdStatus property.
        // If it is provided, that's an error condition.

        if (null != spaceUsageThresholdStatus) {
            // Any non-null value is refused, even an empty string.
            String attribute = "spaceUsageThresholdStatus";
            // A single name with no comma yields the singular attribute wording.
            String detailedErrorMessage = buildReadOnlyAttributesDetailedErrorMessage(attribute);
            throw new ZebiException(detailedErrorMessage, ZebiErrorCode.EZEBI_INVALID_NON_READONLY_PROPERTY_GENERAL);
        }

        /*
         * If overrideSpaceUsageThreshold is set to false:
         *      Make sure that warning or critical threshold values are not provided. If provided, send back an exception
         * If overrideSpaceUsageThreshold is set to true:
         *      Make sure that both warning and critical threshold values are provided.
         */

        if (null != overrideSpaceUsageThreshold) {
            // This unboxing is reached only after the null test above, so a null Boolean never
            // gets here.
            if (false == overrideSpaceUsageThreshold) {
                // override threshold flag cannot be false if any of the threshold values have been assigned
                if (null != warningThreshold || null != criticalThreshold) {
                    // With override false, giving both thresholds names both of them joined by
                    // and; giving only the critical one names spaceUsageCriticalThreshold alone.
                    StringBuilder detailedMessage = new StringBuilder(
                        "Cannot set overrideSpaceUsageThreshold to false in conjuction with");
                    boolean isWarningValueProvided = false;
                    if (null != warningThreshold) {
                        isWarningValueProvided = true;
                        detailedMessage.append(" spaceUsageWarningThreshold");
                    }
                    if (null != criticalThreshold) {
                        if (isWarningValueProvided) {
                            detailedMessage.append(" and");
                        }
                        detailedMessage.append(" spaceUsageCriticalThreshold");
                    }
                    throw new ZebiException(detailedMessage.toString(),
                        ZebiErrorCode.EZEBI_SPACE_USAGE_OVERRIDE_THRESHOLD_NOT_ALLOWED);
                }
            } // endif override threshold property is set to false
            else // overrideSpaceUsageThreshold set to true
            {
                // Continue only if both warning and critical threshold values have been provided
                if (null == warningThreshold || null == criticalThreshold) {
                    StringBuilder detailedMessage = new StringBuilder(
                        "Cannot set overrideSpaceUsageThreshold to true without providing both warning and critical threshold values. ");
                    throw new ZebiException(detailedMessage.toString(),
                        ZebiErrorCode.EZEBI_SPACE_USAGE_THRESHOLD_PARAMETER_MISSING);
                }
            }
        } // endif override threshold flag is not null

        // Range checks run only when both values are present, which includes the override-true
        // case. Bounds are inclusive and equal values pass, so 0 and 100, or 85 and 85, are
        // accepted.
        if (null != warningThreshold && null != criticalThreshold) {
            // Now validate the individual threshold range values
            if (warningThreshold < 0 || warningThreshold > 100) {
                throw new ZebiException(
                    "Warning space usage threshold is invalid. Expected threshold value range is 0-100",
                    ZebiErrorCode.EZEBI_SPACE_USAGE_THRESHOLD_OUT_OF_RANGE);
            }

            if (criticalThreshold < 0 || criticalThreshold > 100) {
                throw new ZebiException(
                    "Critical space usage threshold is invalid. Expected threshold value range is 0-100",
                    ZebiErrorCode.EZEBI_SPACE_USAGE_THRESHOLD_OUT_OF_RANGE);
            }

            // Validate that warning threshold cannot be greater than the critical one
            if (warningThreshold > criticalThreshold) {
                throw new ZebiException(
                    "Warning space usage threshold cannot be greater than critical threshold",
                    ZebiErrorCode.EZEBI_SPACE_USAGE_WARNING_THRESHOLD_INVALID);
            }
        } else {
            // Only a one-sided pair throws here; with no thresholds at all the method returns.
            if (null != warningThreshold && null == criticalThreshold) {
                throw new ZebiException(
                    "Critical space usage threshold is missing. Warning and critical threshold values must be configured together.",
                    ZebiErrorCode.EZEBI_SPACE_USAGE_THRESHOLD_PARAMETER_MISSING);

            } else if (null == warningThreshold && null != criticalThreshold) {
                throw new ZebiException(
                    "Warning space usage threshold is missing. Warning and critical threshold values must be configured together.",
                    ZebiErrorCode.EZEBI_SPACE_USAGE_THRESHOLD_PARAMETER_MISSING);
            }
        }
    }

    /**
     * Build constructed detailed error message for
     * unsupported action on read-only property
     * @param attributeList CSV string of attributes
     * @return the detailed error message, or an empty string if no attributes are given
     */
    public static String buildReadOnlyAttributesDetailedErrorMessage(String attributeList) {
        // Returns the empty string for null or empty input. Any comma picks the plural wording, so
        // a,b gives The following attributes are read-only: a,b and cannot be modified, followed
        // by the general message of EZEBI_INVALID_NON_READONLY_PROPERTY_GENERAL.
        if (null == attributeList || 0 == attributeList.length()) {
            return "";
        }
        StringBuilder detailedErrorMessage = new StringBuilder("");
        if (attributeList.contains(",")) {
            detailedErrorMessage.append("The following attributes are read-only: ");
        } else {
            detailedErrorMessage.append("The following attribute is read-only: ");
        }
        detailedErrorMessage.append(attributeList);
        detailedErrorMessage.append(" and cannot be modified. ");
        detailedErrorMessage.append(
            ZebiErrorCode.EZEBI_INVALID_NON_READONLY_PROPERTY_GENERAL.getErrorDetails().getErrorMessage());
        return detailedErrorMessage.toString();
    }

    /**
     * Delegates to EventPriorityIF.valueOf and turns any exception it throws for the given string
     * into an invalid-argument error quoting the input.
     */
    public static void validateNotificationPriority(String priority) {
        try {
            EventPriorityIF.valueOf(priority);
        } catch (Exception e) {
            throw new ZebiException("Invalid priority requested: '" + priority + "'", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    /**
     * Blank input is skipped. Otherwise the whole string must fit
     * NOTIFICATION_TIME_RFC3339_PATTERN: a four-digit year and two-digit month and day, optionally
     * followed by T or t with two-digit hours and minutes. Only digit counts are checked.
     */
    public static void validateNotificationTime(String notificationTime) {
        if (!StringUtil.isWhite(notificationTime)) {
            Matcher matcher = NOTIFICATION_TIME_RFC3339_PATTERN.matcher(notificationTime);
            if (!matcher.matches()) {
                throw new ZebiException("Invalid notification date detected: '" + notificationTime + "'", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        }
    }

    /**
     * This and the two validators below reject only blank input; content and length are not
     * checked.
     */
    public static void validateS3AccessKey(String s3AccessKey) {
        if(StringUtil.isWhite(s3AccessKey))
            throw new ZebiException("A null, blank or empty S3 Access Key was detected.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
    }

    public static void validateS3SecretKey(String s3SecretKey) {
        if(StringUtil.isWhite(s3SecretKey))
            throw new ZebiException("A null, blank or empty S3 Secret Key was detected.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
    }

    public static void validateS3TargetName(String s3TargetName) {
        if(StringUtil.isWhite(s3TargetName))
            throw new ZebiException("A null, blank or empty S3 Target Name was detected.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
    }

    /**
     * Requires a project, a volume and a non-blank project purpose. When the volume has a purpose,
     * it is checked against the purposes the project's purpose allows. For a non-Generic volume
     * with a protocol, the protocol is then checked against the project.
     */
    public static void validateVolumeV21Purpose(Project project, IPublicAPI_V2_1.Volume_V2_1 volume) {
        if (null == project) {
            throw new ZebiException("A null project object was detected.", ZebiErrorCode.EZEBI_GENERAL);
        }

        if (null == volume) {
            throw new ZebiException("A null volume object was detected.", ZebiErrorCode.EZEBI_GENERAL);
        }

        String skywalkProjectPurpose = project.getPurpose();
        String uiDisplayVolumePurpose = volume.purpose;

        if (StringUtil.isWhite(skywalkProjectPurpose)) {
            throw new ZebiException("A null or empty project purpose was detected.", ZebiErrorCode.EZEBI_GENERAL);
        }

        // A volume with no purpose skips both the purpose check and the protocol check.
        if (null == uiDisplayVolumePurpose) {
            return;
        }

        // Generic is allowed for every project. Each recognized project purpose key, compared
        // without case, adds its own volume purposes, and an unrecognized key leaves Generic as
        // the only choice.
        List<String> expectedVolumePurposeList = new ArrayList<>(Arrays.asList(new String[] {"Generic"}));

        if ("sql_server".equalsIgnoreCase(skywalkProjectPurpose)) {
            expectedVolumePurposeList.add("SQL Data");
            expectedVolumePurposeList.add("SQL Log");
            expectedVolumePurposeList.add("SQL Backup");
            expectedVolumePurposeList.add("SQL TempDB Data");
            expectedVolumePurposeList.add("SQL TempDB Log");
            expectedVolumePurposeList.add("SQL Large Object");
        }
        else if ("vmware_vdi".equalsIgnoreCase(skywalkProjectPurpose)) {
            expectedVolumePurposeList.add("VMware VDI");
        }
        else if ("virtual_server".equalsIgnoreCase(skywalkProjectPurpose)) {
            expectedVolumePurposeList.add("Virtual Server");
        }
        else if ("exchange_2007_server".equalsIgnoreCase(skywalkProjectPurpose)) {
            expectedVolumePurposeList.add("Exchange Server 2007 Database");
            expectedVolumePurposeList.add("Exchange Server 2007 Log");
        }
        else if ("exchange_2010_server".equalsIgnoreCase(skywalkProjectPurpose)) {
            expectedVolumePurposeList.add("Exchange Server 2010/2013 Database");
            expectedVolumePurposeList.add("Exchange Server 2010/2013 Log");
        }
        else if ("hyperv_vdi".equalsIgnoreCase(skywalkProjectPurpose)) {
            expectedVolumePurposeList.add("Hyper-V VDI");
        }
        else if ("custom".equalsIgnoreCase(skywalkProjectPurpose)) {
            // The custom key accepts every volume purpose the other branches add, plus Backup,
            // Database and Storage: seventeen names in all, counting Generic.
            expectedVolumePurposeList.add("Backup");
            expectedVolumePurposeList.add("Database");
            expectedVolumePurposeList.add("Storage");
            expectedVolumePurposeList.add("Virtual Server");
            expectedVolumePurposeList.add("VMware VDI");
            expectedVolumePurposeList.add("Hyper-V VDI");
            expectedVolumePurposeList.add("SQL Data");
            expectedVolumePurposeList.add("SQL Log");
            expectedVolumePurposeList.add("SQL Backup");
            expectedVolumePurposeList.add("SQL TempDB Data");
            expectedVolumePurposeList.add("SQL TempDB Log");
            expectedVolumePurposeList.add("SQL Large Object");
            expectedVolumePurposeList.add("Exchange Server 2010/2013 Database");
            expectedVolumePurposeList.add("Exchange Server 2010/2013 Log");
            expectedVolumePurposeList.add("Exchange Server 2007 Database");
            expectedVolumePurposeList.add("Exchange Server 2007 Log");
        }

        boolean found = false;
        // Volume purposes are compared without case, so generic or GENERIC also pass.
        for (String currentPurpose: expectedVolumePurposeList) {
            if (currentPurpose.equalsIgnoreCase(uiDisplayVolumePurpose)) {
                found = true;
                break;
            }
        }

        if (false == found) {
            String purposeListText = expectedVolumePurposeList.toString();
            StringBuilder errMsg = new StringBuilder("Invalid Volume Purpose. Given the specified project, please set the volume purpose to one of the following values: ");
            // List.toString gives the names in square brackets; cutting the first and last
            // character removes the brackets, leaving a comma-separated list for the message.
            errMsg.append(purposeListText.substring(1, purposeListText.length() - 1));

            throw new ZebiException(errMsg.toString(), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        // generic volumes skip the protocol check
        if ("Generic".equalsIgnoreCase(volume.purpose)) {
            // Any letter case of Generic ends the check here, before the protocol is looked at.
            return;
        }

        // A null protocol is accepted without checking. Otherwise
        // ProjectServiceHelper.isProtocolSupported decides, and only a false result builds an
        // error.
        String volumeProtocol = volume.protocol;

        if (null != volumeProtocol) {
            if (false == ProjectServiceHelper.isProtocolSupported(project, volumeProtocol)) {
                // The hint lists only the project's intended protocols that equal FC or iSCSI
                // exactly, in the project's list order. If the project intends neither, nothing
                // follows the colon in the message.
                Set<String> supportedVolumeProtocolSet = new HashSet<>();
                supportedVolumeProtocolSet.add("FC");
                supportedVolumeProtocolSet.add("iSCSI");

                List<String> intendedProjectProtocolList = project.getIntendedProtocolList();

                List<String> expectedVolumeProtocolList = new ArrayList<>();
                for (String protocol: intendedProjectProtocolList) {
                    if (supportedVolumeProtocolSet.contains(protocol)) {
                        expectedVolumeProtocolList.add(protocol);
                    }
                }

                // map(String::valueOf) leaves each string as it is; joining FC and iSCSI gives FC,
                // iSCSI.
                String joinedProtocolsString = expectedVolumeProtocolList.stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(", "));
                StringBuilder errMsg = new StringBuilder("Invalid Volume Protocol. Given the specified project, please set the volume protocol to one of the following: ");
                errMsg.append(joinedProtocolsString);

                throw new ZebiException(errMsg.toString(), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        }
    }
}
