/*
 * Validates a Project_V2_1 request body as a Bean Validation constraint, and normalizes many of
 * its fields in place while it checks them. The CheckProject annotation's bit mask selects which
 * field checks isValid runs, but the read-only property check and the space-usage threshold check
 * run on every call. Each check reports failure by throwing ZebiException. isValid turns that
 * exception into a single constraint violation carrying its message, so the first failing check
 * ends validation. Checks trim, lowercase or rewrite fields such as compression, quota and
 * defaultVolumeSize, so code reading the project after validation sees the normalized values.
 */
package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.api.v2.IPublicAPI_V2_1;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_4;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.project.service.ProjectTemplateConstants;

import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class CheckProject_V2_1Validator implements ConstraintValidator<CheckProject, IPublicAPI_V2_1.Project_V2_1> {

    /**
     * Bit mask of CheckProject flags copied from the annotation; each set bit enables one check in
     * isValid. It is set by initialize, which the validation framework calls before isValid.
     */
    private int  _check;
    /**
     * Operation from the annotation; when its isUpdate is true, checkPoolName and checkProjectName
     * accept a missing name.
     */
    private CheckProject.ProjectOperation _operation;

    /**
     * Concrete project class named by the annotation; only when it is Project_V2_4 does
     * checkSpaceUsageThresholds cast the argument to reach its threshold fields.
     */
    private Class <? extends IPublicAPI_V2_1.Project_V2_1> _subclass;

    public void initialize(CheckProject constraintAnnotation) {
        _check = constraintAnnotation.check();
        _operation = constraintAnnotation.operation();
        _subclass = constraintAnnotation.subclass();
    }

    /**
     * True only when every bit of flag is also set in _check. For example, with _check = 0b0110,
     * flag 0b0100 is requested and flag 0b1001 is not.
     */
    private boolean isCheckRequested(int flag) {
        return (_check & flag) == flag;
    }

    @Override
    public boolean isValid(IPublicAPI_V2_1.Project_V2_1 p, ConstraintValidatorContext context) {
        boolean isValid = true;
        // Only ZebiException is turned into a violation here; any other exception type thrown by a
        // check propagates to the caller.
        try {
            // A null project is reported as an invalid-argument violation rather than handed to
            // the checks.
            if (null == p) {
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
            //reject the request if read-only properties are specified
            invalidateReadOnlyProperties(p);

            // The flagged checks run in this fixed order. Several of them write normalized values
            // back into p, so later checks and callers see the trimmed or lowercased forms.
            if (isCheckRequested(CheckProject.CHECK_INTENDED_PROTOCOL_LIST)) {
                checkIntendedProtocol(p);
            }
            if (isCheckRequested(CheckProject.CHECK_COMPRESSION))
                checkCompressionAlgorithm(p);
            if (isCheckRequested(CheckProject.CHECK_COMPRESSED_LOG))
                checkCompressionLog(p);
            if (isCheckRequested(CheckProject.CHECK_DEDUP))
                checkDedup(p);
            if (isCheckRequested(CheckProject.CHECK_COPIES))
                checkCopies(p);
            if (isCheckRequested(CheckProject.CHECK_PRIMARY_CACHE))
                checkPrimaryCache(p);
            if (isCheckRequested(CheckProject.CHECK_SECONDARY_CACHE))
                checkSecondaryCache(p);
            if (isCheckRequested(CheckProject.CHECK_READ_ONLY))
                checkReadOnly(p);
            if (isCheckRequested(CheckProject.CHECK_LOGBIAS))
                checkLogBias(p);
            if (isCheckRequested(CheckProject.CHECK_ACL_INHERIT))
                checkACLInherit(p);
            if (isCheckRequested(CheckProject.CHECK_DEFAULT_VOLUME_BLOCK_SIZE))
                checkDefaultVolumeBlockSize(p);

            if (isCheckRequested(CheckProject.CHECK_POOL_NAME))
                checkPoolName(p);
            if (isCheckRequested(CheckProject.CHECK_PROJECT_NAME))
                checkProjectName(p);
            if (isCheckRequested(CheckProject.CHECK_QUOTA))
                checkQuota(p);
            if (isCheckRequested(CheckProject.CHECK_DEFAULT_VOLUME_SIZE)) {
                checkDefaultVolumeSize(p);
            }
            if (isCheckRequested(CheckProject.CHECK_RECORD_SIZE))
                checkRecordSize(p);

            if (isCheckRequested(CheckProject.CHECK_COMPRESSION_CLASS))
                checkCompressionClass(p);

            // Not gated by a flag: it runs on every call but only acts when _subclass is
            // Project_V2_4.
            checkSpaceUsageThresholds(p);

        } catch (ZebiException e) {
            isValid = false;
            // Disabling the default violation leaves the exception's message as the only one
            // reported.
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(e.getMessage()).addConstraintViolation();
        }
        return isValid;
    }

    protected void checkIntendedProtocol( IPublicAPI_V2_1.Project_V2_1 p ) {
        List<String> intendedProtocolList = p.intendedProtocolList;
        if (null == intendedProtocolList) {
            return;
        }
        // Each entry is trimmed and uppercased into a local variable only, so the list keeps its
        // original text. For example, " nfs " passes as NFS but stays " nfs " in p. Any unlisted
        // entry rejects the whole project.
        for (String intendedProtocol : intendedProtocolList) {
            intendedProtocol = intendedProtocol.trim();
            switch (intendedProtocol.toUpperCase()) {
                case "SMB" :
                case "ISCSI" :
                case "FC" :
                case "NFS" :
                    break;
                default :
                    throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_PROJECT_PROTOCOL);
            }
        }
    }

    /** Any compression algorithm, we just check we support it */
    protected void checkCompressionAlgorithm( IPublicAPI_V2_1.Project_V2_1 p ) {
        //null values are treated as valid
        if (null == p.compression) {
            return;
        }
        // The trimmed lowercase form is stored in p before the lookup, whatever the lookup
        // returns; a non-null result from getCompression means the algorithm is supported.
        p.compression = p.compression.trim().toLowerCase();
        if (null != ProjectTemplateConstants.Compression.getCompression(p.compression)) {
            return;
        }

        throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_COMPRESSION_ALGORITHM);
    }

    protected void checkCompressionLog( IPublicAPI_V2_1.Project_V2_1 p ) {
        if (p.compressedLog == null) {
            return;
        }
        // Stored trimmed and lowercased, so " LZ4 " is accepted and kept as "lz4"; only lz4 and
        // off pass.
        p.compressedLog = p.compressedLog.trim().toLowerCase();

        switch (p.compressedLog) {
            case "lz4" :
            case "off" :
                return;
            default :
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_COMPRESSION_LOG_VALUE);
        }
    }

    protected void checkDedup( IPublicAPI_V2_1.Project_V2_1 p ) {
        if (p.dedup == null) {
            return;
        }
        // Only on and off pass after normalization; readonly and aclInherit use the same rule and
        // the same toggle error code.
        p.dedup = p.dedup.trim().toLowerCase();

        switch (p.dedup) {
            case "on" :
            case "off" :
                return;
            default :
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_TOGGLE_VALUE);
        }
    }

    protected void checkCopies( IPublicAPI_V2_1.Project_V2_1 p ) {
        if (p.copies == null) {
            return;
        }
        // Trimmed but not lowercased, since the accepted values are the digit strings 1 to 3; for
        // example " 2 " is stored as "2".
        p.copies = p.copies.trim();


        switch (p.copies) {
            case "1" :
            case "2" :
            case "3" :
                return;
            default :
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_COPY_VALUE);
        }
    }

    protected void checkPrimaryCache( IPublicAPI_V2_1.Project_V2_1 p ) {
        if (p.primaryCache == null) {
            return;
        }
        // Primary and secondary cache accept the same three values, lowercased, and share the
        // cache-type error code.
        p.primaryCache = p.primaryCache.trim().toLowerCase();
        switch (p.primaryCache) {
            case "none" :
            case "metadata" :
            case "all" :
                return;
            default :
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_CACHE_TYPE);
        }
    }

    protected void checkSecondaryCache( IPublicAPI_V2_1.Project_V2_1 p ) {
        if (p.secondaryCache == null) {
            return;
        }
        p.secondaryCache = p.secondaryCache.trim().toLowerCase();
        switch (p.secondaryCache) {
            case "none" :
            case "metadata" :
            case "all" :
                return;

            default :
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_CACHE_TYPE);
        }
    }

    protected void checkReadOnly( IPublicAPI_V2_1.Project_V2_1 p ) {
        if (p.readonly == null) {
            return;
        }
        p.readonly = p.readonly.trim().toLowerCase();
        switch (p.readonly) {
            case "on" :
            case "off" :
                return;
            default :
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_TOGGLE_VALUE);
        }
    }

    protected void checkLogBias( IPublicAPI_V2_1.Project_V2_1 p ) {
        if (p.logbias == null) {
            return;
        }
        // Written back lowercased, so "Throughput" is stored as "throughput".
        p.logbias = p.logbias.trim().toLowerCase();
        switch (p.logbias) {
            case "latency":
            case "throughput":
                return;
            default :
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_LOG_BIAS_TYPE);
        }
    }

    protected void checkACLInherit( IPublicAPI_V2_1.Project_V2_1 p ) {
        if (p.aclInherit == null) {
            return;
        }
        p.aclInherit = p.aclInherit.trim().toLowerCase();

        switch (p.aclInherit) {
            case "on" :
            case "off" :
                return;
            default :
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_TOGGLE_VALUE);
        }
    }

    protected void checkDefaultVolumeBlockSize(IPublicAPI_V2_1.Project_V2_1 p) {
        /*
            basic volume block size check
         */
       if(p.defaultVolumeBlockSize!=null) {
           // Matched case-insensitively on the raw value, which is neither trimmed nor written
           // back. Accepted sizes are 4K to 128K in powers of two, each with a K, KB or KiB
           // suffix. So "16kib" passes, while "16 K" and "256K" fail.
           switch (p.defaultVolumeBlockSize.toUpperCase()) {
               case "128KB":
               case "128K":
               case "128KIB":
               case "64KB":
               case "64K":
               case "64KIB":
               case "32KB":
               case "32K":
               case "32KIB":
               case "16KB":
               case "16K":
               case "16KIB":
               case "8KB":
               case "8K":
               case "8KIB":
               case "4KB":
               case "4K":
               case "4KIB":
                   break;
               default:
                   throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_BLOCK_SIZE_VALUE_GENERAL);
           }
       }

    }

    protected void checkRecordSize(IPublicAPI_V2_1.Project_V2_1 p) {
        /*
            get basic record size check done here
         */
        if(p.recordSize!=null) {
            // Same accepted set, matching rules and error code as checkDefaultVolumeBlockSize.
            switch (p.recordSize.toUpperCase()) {
                case "128KB":
                case "128K":
                case "128KIB":
                case "64KB":
                case "64K":
                case "64KIB":
                case "32KB":
                case "32K":
                case "32KIB":
                case "16KB":
                case "16K":
                case "16KIB":
                case "8KB":
                case "8K":
                case "8KIB":
                case "4KB":
                case "4K":
                case "4KIB":
                    break;
                default:
                    throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_BLOCK_SIZE_VALUE_GENERAL);
            }
        }

    }

    protected void checkPoolName( IPublicAPI_V2_1.Project_V2_1 p ) {
        // On an update, a null pool name means the pool is left unchanged and is skipped. For any
        // other operation the name, even null, goes to NameFormat.validatePoolName.
        if (_operation.isUpdate() && p.poolName == null) {
            return;
        }
        NameFormat.validatePoolName(p.poolName);
    }

    protected void checkProjectName( IPublicAPI_V2_1.Project_V2_1 p ) {
        // Same update rule as checkPoolName; the name is checked as a subproject name under the
        // label "Project".
        if (_operation.isUpdate() && p.projectName == null) {
            return;
        }
        NameFormat.validateSubprojectName(p.projectName,"Project");
    }

    protected void checkQuota(IPublicAPI_V2_1.Project_V2_1 p) {

        // When quota is disabled, all quota fields are left unchecked and unchanged.
        if (! p.quotaEnabled) {
            return;
        }

        // quotaInByte of 0 means "no quota"; otherwise it must be at least one MB
        // and is converted into a quota in bytes.

        if (null != p.quotaInByte) {
            // Worked cases: quotaInByte 0 clears quotaInByte and turns quotaEnabled off.
            // quotaInByte of 2 * MB sets quota to that byte count as a Double, with quotaMetric
            // "B". Any other value below BaseZFSService.MB is rejected.
            if (p.quotaInByte == 0) {
                // Changing into more legacy semantics of using quotaEnable+quota and quotaMetric
                p.quotaInByte = null;
                p.quotaEnabled = false;
            } else if (p.quotaInByte >= BaseZFSService.MB) {
                p.quota = new Double(p.quotaInByte);
                p.quotaMetric = "B";
            } else {
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_QUOTA_RESERVATION_VALUE);
            }
        } else if (null != p.quotaMetric || p.quota != Double.MIN_VALUE) {
            // without quotaInByte, the legacy quota/metric pair must not be set
            throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_QUOTA_RESERVATION_VALUE);
        }
    }

    @SuppressWarnings("RedundantCast")
    protected void checkDefaultVolumeSize(IPublicAPI_V2_1.Project_V2_1 p) {
        // values below one MB are rejected
        if (null != p.defaultVolumeSizeInByte) {
            if (p.defaultVolumeSizeInByte < BaseZFSService.MB) {
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_DEFAULT_VOLUME_SIZE);
            }
            // Overwrites any size and unit the caller sent, so after this check the default volume
            // size is held in bytes with unit "B".
            p.defaultVolumeSize = new Double((double) p.defaultVolumeSizeInByte);
            p.defaultVolumeSizeUnit = "B";
        } else if (    (p.defaultVolumeSize != null)
                    || (p.defaultVolumeSizeUnit != null)) {
            // Without a byte count, setting either the legacy size or its unit is rejected.
            throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_DEFAULT_VOLUME_SIZE);
        }
    }

    /**
     * If the field is read-only but it's value is not null, throw an exception
     */
    protected void invalidateReadOnlyProperties( IPublicAPI_V2_1.Project_V2_1 p ) {
        // Passes only when all four read-only fields are null.
        if (p.purpose == null &&
                p.localDataset == null &&
                p.krbStatus == null &&
                p.zfsDataSetName == null ) {
            return;
        }

        // An explicit localDataset of false is reported with the replica-creation error. In every
        // other case where a read-only field is set, the general read-only error below is thrown.
        checkLocalDataset(p);

        throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_NON_READONLY_PROPERTY_GENERAL);
    }


    protected void checkPurpose(IPublicAPI_V2_1.Project_V2_1 p) {
        if (null == p.purpose) {
            return;
        }
        p.purpose = p.purpose.trim();

        // The trimmed value is written back and then compared case-sensitively against the seven
        // listed purposes.
        switch (p.purpose) {
            case "exchange_2007_server" :
            case "exchange_2010_server" :
            case "hyperv_vdi" :
            case "vmware_vdi" :
            case "virtual_server" :
            case "sql_server" :
            case "custom" :
                break;

            default :
                // For an unknown purpose, the exception message carries a comma-separated list of
                // choices.
                StringBuilder validProjectPurposeString = new StringBuilder("") ;
                String separator = ",";
                separator = separator+" ";
                validProjectPurposeString.append("exchange_2007_server").append(separator)
                        .append("exchange_2010_server").append(separator)
                        .append("custom").append(separator)
                        .append("hyperv_vdi").append(separator)
                        .append("virtual_server").append(separator)
                        .append("vmware_vdi");
                throw new ZebiException("Invalid Project Purpose value, supported includes: " + validProjectPurposeString.toString(), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }

    protected void checkCompressionClass(IPublicAPI_V2_1.Project_V2_1 p) {

        if (null == p.compressionClass) {
            return;
        }
        p.compressionClass = p.compressionClass.trim().toLowerCase();

        // The value is stored lowercased, for example "optimal performance", and the comparison
        // ignores case. So only off, Optimal Performance and High Compression pass, in any letter
        // case.
        if (!(p.compressionClass.equalsIgnoreCase( "OFF") || p.compressionClass.equalsIgnoreCase("Optimal Performance") || p.compressionClass.equalsIgnoreCase("High Compression"))) {
            throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_COMPRESSION_CLASS );
        }
    }

    protected void checkSpaceUsageThresholds(IPublicAPI_V2_1.Project_V2_1 s) {
        // Identity comparison with the class named on the annotation; for any other subclass no
        // threshold check is done. The four values, any of which may be null, are handed to
        // NameFormat.validateSpaceUsageThresholds.
        if (_subclass == IPublicAPI_V2_4.Project_V2_4.class) {
            Boolean overrideSpaceUsageThreshold = ((IPublicAPI_V2_4.Project_V2_4) s).overrideSpaceUsageThreshold;
            String spaceUsageThresholdStatus = ((IPublicAPI_V2_4.Project_V2_4) s).spaceUsageThresholdStatus;
            Integer warningThreshold = ((IPublicAPI_V2_4.Project_V2_4) s).spaceUsageWarningThreshold;
            Integer criticalThreshold = ((IPublicAPI_V2_4.Project_V2_4) s).spaceUsageCriticalThreshold;
            NameFormat.validateSpaceUsageThresholds(spaceUsageThresholdStatus, overrideSpaceUsageThreshold, warningThreshold, criticalThreshold);
        }
    }

    protected void checkLocalDataset(IPublicAPI_V2_1.Project_V2_1 p) {
        if (null == p.localDataset) {
            return;
        }
        // Both null and true return; only an explicit false reaches the throw.
        if (p.localDataset) {
            return;
        }
        throw new ZebiException(ZebiErrorCode.EZEBI_REPLICA_PROJECT_CREATION_NOT_ALLOWED);
    }

}
