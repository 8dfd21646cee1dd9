/*
 * Validates share and volume subproject input for a Bean Validation constraint, and normalizes and
 * flags fields in place as it goes. isValid runs a fixed sequence of check methods; each either
 * returns or throws ZebiException, and the first throw ends the sequence and becomes the only
 * constraint violation. Passing checks leave the object mutated: values are trimmed and re-cased,
 * byte sizes and units are filled in, and override flags are set. The annotation's subclass and
 * operation, captured in initialize, decide name labels, read-only enforcement, create-time
 * defaults, the purpose check and whether the threshold check runs.
 */
package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.api.v2.IPublicAPI_V2_1.Share_V2_1;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_1.SubProject_V2_1;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_1.Volume_V2_1;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_4.Share_V2_4;
import com.selsario.skywalk.api.v2.IPublicAPI_V2_4.Volume_V2_4;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.project.dto.Purpose;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.ProjectServiceHelper;
import com.selsario.skywalk.project.service.ProjectTemplateConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Per-annotation state lives in subclass and _operation, so initialize must run before isValid;
 * most checks read one of the two.
 */
public class CheckSubproject_V2_1Validator implements
        ConstraintValidator<CheckSubproject, SubProject_V2_1> {

    /**
     * Expected concrete type, compared by identity against the four Share/Volume V2_1 and V2_4
     * classes in checkName and checkSpaceUsageThresholds, while other checks use instanceof on the
     * object itself.
     */
    private Class<? extends SubProject_V2_1> subclass;
    /**
     * Create or update; isCreate() relaxes create-only fields for volumes, makes protocol
     * mandatory, defaults the volume size and enables the purpose check.
     */
    private CheckSubproject.SubProjectOperation _operation;
    /**
     * Used only by checkVolumePurpose; any exception from using it there, including a null
     * reference, is wrapped into a ZebiException and so reported as a violation.
     */
    @Autowired
    private ProjectService projectService;

    @Override
    public void initialize(CheckSubproject constraintAnnotation) {
        // Cached once per constraint so isValid need not reread the annotation.
        subclass = constraintAnnotation.subclass();
        _operation = constraintAnnotation.operation();
    }

    @Override
    public boolean isValid(SubProject_V2_1 value, ConstraintValidatorContext context) {
        // Stays true unless a ZebiException reaches the catch below.
        boolean isValid = true;
        try {
            // Thrown into the local catch so a null input yields this explicit message instead of
            // passing silently.
            if (value == null) {
                throw new ZebiException("Invalid or empty subproject input.",
                        ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }

            // Must run before the other checks: an update that sends name is rejected here as
            // read-only rather than being validated by checkName as a legal name.
            this.invalidateReadOnlyProperties(value);  // Disable client-side update of the readonly fields
            this.checkName(value);
            this.checkPoolName(value);
            this.checkProjectName(value);
            this.checkCompressionAlgorithm(value);

            // The checks from here apply to both shares and volumes; any that are absent from the
            // input are skipped.
            this.checkCompressionClass(value);
            this.checkReservationBytes(value);
            this.checkDedup(value);
            this.checkCopies(value);
            this.checkPrimaryCache(value);
            this.checkSecondaryCache(value);
            this.checkLogBias(value);
            this.checkDataSyncPreference(value);
            this.checkCompressionLog(value);
            this.checkQuota(value);
            // From checkQuota through checkNonblockingMandatoryLocks the methods act only on
            // Share_V2_1 instances and ignore volumes.
            this.checkMountPoint(value);
            this.checkCIFSDisplayName(value);
            this.checkACLInherit(value);
            this.checkRecordSize(value);
            this.checkAccessTime(value);
            this.checkNonblockingMandatoryLocks(value);

            // These act only on Volume_V2_1 instances, except checkSpaceUsageThresholds, which is
            // driven by the annotation subclass.
            this.checkVolumeBlockSize(value);
            this.checkWriteBackCache(value);
            this.checkProtocol(value);
            this.checkReadOnly(value);
            this.checkVolumeSize(value);
            this.checkVolumePurpose(value);
            this.checkSpaceUsageThresholds(value);

        } catch (ZebiException e) {
            // Only ZebiException is turned into a violation; any other runtime exception leaves
            // isValid by propagating.
            isValid = false;
            // Suppresses the annotation's default message so the violation carries exactly the
            // exception text.
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(e.getMessage())
                   .addConstraintViolation();
        }
        return isValid;
    }

    /**
     * A non-null name is checked with the label matching the annotation subclass; with a subclass
     * other than the four known ones, any name fails as an invalid dataset type.
     */
    protected void checkName(SubProject_V2_1 s) {
        // name
        if (s.name != null) {
            // Identity comparison, so a further subclass of Share_V2_4 would not match here.
            if (subclass == Share_V2_1.class || (subclass == Share_V2_4.class)) {
                NameFormat.validateSubprojectName(s.name, "Share");
            } else if (subclass == Volume_V2_1.class || (subclass == Volume_V2_4.class)) {
                NameFormat.validateSubprojectName(s.name, "Volume");
            } else {
                // Neither a share nor a volume
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_DATASET_TYPE);
            }
        }
    }

    /**
     * Pool names use their own format rule, not the subproject rule.
     */
    protected void checkPoolName(SubProject_V2_1 s) {
        // poolName
        if (s.poolName != null) {
            NameFormat.validatePoolName(s.poolName);
        }
    }

    /**
     * The parent project name is checked with the same rule as subproject names, labelled
     * "Project".
     */
    protected void checkProjectName(SubProject_V2_1 s) {
        // projectName
        if (s.projectName != null) {
            NameFormat.validateSubprojectName(s.projectName, "Project");
        }
    }

    /**
     * The value is trimmed and lowercased in place before the lookup, so " Gzip " is stored and
     * looked up as "gzip"; an unmatched value throws after this change.
     */
    protected void checkCompressionAlgorithm(SubProject_V2_1 sp) {
        if (null == sp.compression) {
            return; // compression is optional. If it wasn't set, just return
        }
        // lower case the input value just to be sure
        sp.compression = sp.compression.trim().toLowerCase();
        // The compression algorithm must be from the predefined list
        if (null != ProjectTemplateConstants.Compression.getCompression(sp.compression)) {
            return; // setup is valid
        }
        // throw the error since the compression algorithm is not predefined
        throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_COMPRESSION_ALGORITHM);
    }

    /**
     * Reservation is accepted only in its byte form: reservationInByte drives reservationEnabled,
     * reservation and reservationMetric, and sending the derived fields on their own is rejected.
     */
    protected void checkReservationBytes(SubProject_V2_1 p) {
        // Reservation=0 means disable
        final long MIN_RESERVATION_BYTES = (long) BaseZFSService.MB;
        if (p.reservationInByte != null) {
            // Both -1 and 0 mean "disabled"; any other value, negative ones included, must reach
            // the minimum.
            if (-1L != p.reservationInByte && 0 != p.reservationInByte) {
                if (p.reservationInByte < MIN_RESERVATION_BYTES) {
                    throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_QUOTA_RESERVATION_VALUE);
                }
                // Copies the byte count into the generic reservation field with unit "B", e.g.
                // reservationInByte equal to two MB yields reservation as that count in bytes and
                // metric "B".
                p.reservationEnabled = true;
                p.reservation = new Double(p.reservationInByte);
                p.reservationMetric = "B";
            } else {
                // reservation is left as the client sent it here; only the flag and unit are
                // forced.
                p.reservationEnabled = false;
                p.reservationMetric = "B";
            }
        } else if (p.reservation == null && p.reservationMetric == null) {
            return; // setup is valid
        } else {
            throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_QUOTA_RESERVATION_VALUE);
        }
    }

    /**
     * Toggle pattern shared by the checks below: normalize in place, accept only listed values,
     * then set the matching override flag; an invalid value throws and leaves the flag unchanged.
     */
    protected void checkDedup(SubProject_V2_1 p) {
        // Deduplication
        if (p.dedup != null) {
            p.dedup = p.dedup.trim().toLowerCase();
            switch (p.dedup) {
                case "on":
                case "off":
                    // The override flag is set only for a valid value, so absent or rejected input
                    // never marks dedup as overridden.
                    p.overrideDedup = true;
                    break;
                default:
                    throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_TOGGLE_VALUE);
            }
        }
    }

    /**
     * Copies is trimmed but not re-cased; only the strings "1", "2" and "3" pass, so "02" or "4"
     * throws.
     */
    protected void checkCopies(SubProject_V2_1 p) {
        // Copies
        if (p.copies != null) {
            p.copies = p.copies.trim();
            switch (p.copies) {
                case "1":
                case "2":
                case "3":
                    p.overrideCopies = true;
                    break;
                default:
                    throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_COPY_VALUE);
            }
        }
    }

    /**
     * Accepts all, none or metadata in any case with surrounding spaces, e.g. " ALL " is stored as
     * "all".
     */
    protected void checkPrimaryCache(SubProject_V2_1 p) {
        // Primary Cache
        if (p.primaryCache != null) {
            p.primaryCache = p.primaryCache.trim().toLowerCase();
            switch (p.primaryCache) {
                case "all":
                case "none":
                case "metadata":
                    p.overridePrimaryCache = true;
                    break;
                default:
                    throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_CACHE_TYPE);
            }
        }
    }

    /**
     * Same accepted values and error as the primary cache check.
     */
    protected void checkSecondaryCache(SubProject_V2_1 p) {
        // Secondary Cache
        if (p.secondaryCache != null) {
            p.secondaryCache = p.secondaryCache.trim().toLowerCase();
            switch (p.secondaryCache) {
                case "all":
                case "none":
                case "metadata":
                    p.overrideSecondaryCache = true;
                    break;
                default:
                    throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_CACHE_TYPE);
            }
        }
    }

    /**
     * Only latency and throughput pass; both are stored lowercased.
     */
    protected void checkLogBias(SubProject_V2_1 p) {
        // Log Bias
        if (p.logbias != null) {
            p.logbias = p.logbias.trim().toLowerCase();
            switch (p.logbias) {
                case "latency":
                case "throughput":
                    p.overrideLogbias = true;
                    break;
                default:
                    throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_LOG_BIAS_TYPE);
            }
        }
    }

    /**
     * Only standard and always pass, matching the values in the comment below.
     */
    protected void checkDataSyncPreference(SubProject_V2_1 p) {
        // Data-Sync Preference (standard, always)
        if (p.sync != null) {
            p.sync = p.sync.trim().toLowerCase();
            switch (p.sync) {
                case "standard":
                case "always":
                    p.overrideSync = true;
                    break;
                default:
                    throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_SYNC_TYPE);
            }
        }
    }

    /**
     * Only lz4 and off pass, with their own error code rather than the compression one.
     */
    protected void checkCompressionLog(SubProject_V2_1 p) {
        // Compressed log
        if (p.compressedLog != null) {
            p.compressedLog = p.compressedLog.trim().toLowerCase();
            switch (p.compressedLog) {
                case "lz4":
                case "off":
                    p.overrideCompressedLog = true;
                    break;
                default:
                    throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_COMPRESSION_LOG_VALUE);
            }
        }
    }

    /**
     * An on/off toggle; the override flag is set only when a valid value was given.
     */
    protected void checkReadOnly(SubProject_V2_1 p) {
        // Read Only
        if (p.readonly != null) {
            p.readonly = p.readonly.trim().toLowerCase();
            switch (p.readonly) {
                case "on":
                case "off":
                    p.overrideReadonly = true;
                    break;
                default:
                    throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_TOGGLE_VALUE);
            }
        }
    }

    /**
     * Mirrors the reservation rule on the share's quota fields; volumes skip this check entirely.
     */
    protected void checkQuota(SubProject_V2_1 p) {
        // Quota=0 means quota is disabled, quota > 0 means quota has to be at least 1M
        // Quota not set means quota is not modified
        if (p instanceof Share_V2_1) {
            if (((Share_V2_1) p).quotaInByte != null) {
                Long quotaInByte = ((Share_V2_1) p).quotaInByte;
                if (-1L != quotaInByte && quotaInByte != 0) {
                    // Same minimum as reservation; e.g. a quota of one byte throws while exactly
                    // BaseZFSService.MB bytes passes.
                    if (((Share_V2_1) p).quotaInByte < (long) BaseZFSService.MB) {
                        throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_QUOTA_RESERVATION_VALUE);
                    }
                    ((Share_V2_1) p).quotaEnabled = true;
                    ((Share_V2_1) p).quota = new Double(((Share_V2_1) p).quotaInByte);
                    ((Share_V2_1) p).quotaMetric = "B";
                } else {
                    ((Share_V2_1) p).quotaEnabled = false;
                    ((Share_V2_1) p).quotaMetric = "B";
                }
            } else if (((Share_V2_1) p).quota != null || ((Share_V2_1) p).quotaMetric != null) {
                // Sending quota or quotaMetric without quotaInByte is rejected, so the byte field
                // is the only way to set a quota.
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_QUOTA_RESERVATION_VALUE);
            }
        }
    }

    /**
     * The override flag is set only after the format check returns, so an invalid mount point
     * never marks an override.
     */
    protected void checkMountPoint(SubProject_V2_1 p) {
        // Nothing to check, if mountPoint is null.
        if (p instanceof Share_V2_1) {
            if (((Share_V2_1) p).mountPoint != null) {
                NameFormat.validateShareMountPoint(((Share_V2_1) p).mountPoint);
                ((Share_V2_1) p).overrideMountPoint = true;
            }
        }
    }

    /**
     * Validated only; unlike most share settings, no override flag is set.
     */
    protected void checkCIFSDisplayName(SubProject_V2_1 p) {
        // Nothing to check, if the CIFS display name is null.
        if (p instanceof Share_V2_1) {
            if (((Share_V2_1) p).cifsDisplayName != null) {
                NameFormat.validateWindowsDisplayName(((Share_V2_1) p).cifsDisplayName);
            }
        }
    }

    /**
     * Normalized on/off toggle that marks overrideAclInherit.
     */
    protected void checkACLInherit(SubProject_V2_1 p) {
        // ACL Inherit
        if (p instanceof Share_V2_1) {
            if (((Share_V2_1) p).aclInherit != null) {
                ((Share_V2_1) p).aclInherit = ((Share_V2_1) p).aclInherit.trim().toLowerCase();
                switch (((Share_V2_1) p).aclInherit) {
                    case "on":
                    case "off":
                        ((Share_V2_1) p).overrideAclInherit = true;
                        break;
                    default:
                        throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_TOGGLE_VALUE);
                }
            }
        }
    }

    /**
     * Uppercasing happens only for the comparison and the value is not trimmed, so "8k" passes and
     * is stored as "8k" while " 8K" throws.
     */
    protected void checkRecordSize(SubProject_V2_1 p) {
        // Set a flag for loading RecordSize into the output SubProject_V2_1 if it is set.
        if (p instanceof Share_V2_1) {
            if (((Share_V2_1) p).recordSize != null) {
                switch (((Share_V2_1) p).recordSize.toUpperCase()) {
                    case "4KB":
                    case "8KB":
                    case "16KB":
                    case "32KB":
                    case "64KB":
                    case "128KB":
                    case "4K":
                    case "8K":
                    case "16K":
                    case "32K":
                    case "64K":
                    case "128K":
                    case "4KIB":
                    case "8KIB":
                    case "16KIB":
                    case "32KIB":
                    case "64KIB":
                    case "128KIB":
                        ((Share_V2_1) p).overrideRecordSize = true;
                        break;
                    default:
                        throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_BLOCK_SIZE_VALUE_GENERAL);
                }
            }
        }
    }

    /**
     * Normalized in place to on/off; no override flag is set for atime.
     */
    protected void checkAccessTime(SubProject_V2_1 p) {
        // atime=ON/OFF is the setting
        if (p instanceof Share_V2_1) {
            if (((Share_V2_1) p).atime != null) {
                ((Share_V2_1) p).atime = ((Share_V2_1) p).atime.trim().toLowerCase();
                switch (((Share_V2_1) p).atime) {
                    case "on":
                    case "off":
                        break;
                    default:
                        throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_TOGGLE_VALUE);
                }
            }
        }
    }

    /**
     * Same handling as atime.
     */
    protected void checkNonblockingMandatoryLocks(SubProject_V2_1 p) {
        // nbmand=ON/OFF is the setting
        if (p instanceof Share_V2_1) {
            if (((Share_V2_1) p).nbmand != null) {
                ((Share_V2_1) p).nbmand = ((Share_V2_1) p).nbmand.trim().toLowerCase();
                switch (((Share_V2_1) p).nbmand) {
                    case "on":
                    case "off":
                        break;
                    default:
                        throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_TOGGLE_VALUE);
                }
            }
        }
    }

    /**
     * Same accepted spellings as record size; on updates a non-null blockSize has already been
     * rejected as read-only, so this sees one only on volume create.
     */
    protected void checkVolumeBlockSize(SubProject_V2_1 volume) {
        // Block size can only be either 4k, 8k, 16k, 32k, 64k and 128k.
        if (volume instanceof Volume_V2_1) {
            if (((Volume_V2_1) volume).blockSize != null) {
                switch (((Volume_V2_1) volume).blockSize.toUpperCase()) {
                    case "4KB":
                    case "8KB":
                    case "16KB":
                    case "32KB":
                    case "64KB":
                    case "128KB":
                    case "4K":
                    case "8K":
                    case "16K":
                    case "32K":
                    case "64K":
                    case "128K":
                    case "4KIB":
                    case "8KIB":
                    case "16KIB":
                    case "32KIB":
                    case "64KIB":
                    case "128KIB":
                        break;
                    default:
                        throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_BLOCK_SIZE_VALUE_GENERAL);
                }
            }
        }
    }

    /**
     * Stored uppercased, e.g. "enable" becomes "ENABLE"; any other word throws.
     */
    protected void checkWriteBackCache(SubProject_V2_1 v) {
        // Write Back cache can only take ENABLE and DISABLE
        if (v instanceof Volume_V2_1) {
            if (((Volume_V2_1) v).writeBackCache != null) {
                ((Volume_V2_1) v).writeBackCache =
                        ((Volume_V2_1) v).writeBackCache.trim().toUpperCase();
                switch (((Volume_V2_1) v).writeBackCache) {
                    case "ENABLE":
                    case "DISABLE":
                        break;
                    default:
                        throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_TOGGLE_VALUE);
                }
            }
        }
    }

    /**
     * Protocol is case-insensitive on input but stored in a fixed spelling: "iscsi" becomes
     * "iSCSI", and "fc" becomes "FC".
     */
    protected void checkProtocol(SubProject_V2_1 v) {
        // Block protocol can only be set for volumes: iSCSI or FC
        if (v instanceof Volume_V2_1) {
            if (((Volume_V2_1) v).protocol != null) {
                ((Volume_V2_1) v).protocol = ((Volume_V2_1) v).protocol.trim().toUpperCase();
                switch (((Volume_V2_1) v).protocol) {
                    // Matched against the uppercased form, then rewritten to the mixed-case
                    // spelling stored for iSCSI.
                    case "ISCSI":
                        ((Volume_V2_1) v).protocol = "iSCSI";
                        break;
                    case "FC":
                        break;
                    default:
                        throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_SAN_PROTOCOL);
                }
            } else {
                // A missing protocol is an error only when creating; updates may leave it
                // unchanged.
                if (_operation.isCreate()) {
                    throw new ZebiException("Volume protocol is missing. Expecting either iSCSI or FC",
                            ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                }
            }
        }
    }

    /**
     * Builds one comma-separated list of offending attributes so a single error names all of them.
     */
    protected void invalidateReadOnlyProperties(SubProject_V2_1 s) {
        // This method must be called first. It checks the create-only and read-only fields.
        // During a volume create operation the create-only fields may be set.
        boolean shouldEnforceReadOnlyClause = true;
        // Volume create is the only case where create-only fields are allowed; share creates still
        // reject them.
        if (_operation.isCreate()) {
            if (s instanceof Volume_V2_1) {
                shouldEnforceReadOnlyClause = false;
            }
        }
        // Preliminary filter: Check that the setOnCreateOnly fields were not set during update.
        // But this is valid during create
        if (shouldEnforceReadOnlyClause
                && (s.purpose != null || // setOnCreateOnly
                s.name != null || // setOnCreateOnly
                s.poolName != null || // setOnCreateOnly
                s.projectName != null || // setOnCreateOnly
                s.guid != null || // readonly
                s.localDataset != null)) { // readonly
            // Starts empty and adds ", " only between entries; e.g. name and guid set on an update
            // give "name, guid".
            StringBuilder attributeList = new StringBuilder("");
            if (null != s.purpose) {
                attributeList.append("purpose");
            }
            if (null != s.name) {
                if (attributeList.length() > 0) {
                    attributeList.append(", ");
                }
                attributeList.append("name");
            }
            if (null != s.poolName) {
                if (attributeList.length() > 0) {
                    attributeList.append(", ");
                }
                attributeList.append("poolName");
            }
            if (null != s.projectName) {
                if (attributeList.length() > 0) {
                    attributeList.append(", ");
                }
                attributeList.append("projectName");
            }
            if (null != s.guid) {
                if (attributeList.length() > 0) {
                    attributeList.append(", ");
                }
                attributeList.append("guid");
            }
            if (null != s.localDataset) {
                if (attributeList.length() > 0) {
                    attributeList.append(", ");
                }
                attributeList.append("localDataset");
            }
            // The list is non-empty here because the guard required at least one of these fields
            // to be set.
            throw new ZebiException(buildReadOnlyAttributesDetailedErrorMessage(attributeList.toString(),
                    ZebiErrorCode.EZEBI_INVALID_NON_READONLY_PROPERTY_GENERAL),
                    ZebiErrorCode.EZEBI_INVALID_NON_READONLY_PROPERTY_GENERAL);

        }

        // These share read-only checks apply for both create and update, each with its own error
        // code.
        if (s instanceof Share_V2_1) {
            // These assertions confirm that the readonly fields are indeed null.
            if (((Share_V2_1) s).availableSize != null || ((Share_V2_1) s).totalSize != null) {
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_NON_READONLY_PROPERTY_GENERAL);
            }
            if (((Share_V2_1) s).aclList != null) {
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_ACL_API_PARAM_GENERAL);
            }
            if (((Share_V2_1) s).krbStatus != null) {
                throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_SMB_API_PARAM_GENERAL);
            }
        }
        // luId and usedSize are rejected for any volume operation; thinProvisioning and blockSize
        // only when not creating.
        if (s instanceof Volume_V2_1) {
            StringBuilder attributeList = new StringBuilder("");
            if (null != ((Volume_V2_1) s).luId) {
                attributeList.append("luId");
            }
            if (null != ((Volume_V2_1) s).usedSize) {
                if (attributeList.length() > 0) {
                    attributeList.append(", ");
                }
                attributeList.append("usedSize");
            }
            // Thin-Provisioning cannot be updated in UPDATE mode!
            if (shouldEnforceReadOnlyClause) {
                // The separator check is needed because luId or usedSize may already be in the
                // list.
                if (null != ((Volume_V2_1) s).thinProvisioning) {
                    if (attributeList.length() > 0) {
                        attributeList.append(", ");
                    }
                    attributeList.append("thinProvisioning");
                }
                // Block size cannot be updated in UPDATE mode!
                if (null != ((Volume_V2_1) s).blockSize) {
                    if (attributeList.length() > 0) {
                        attributeList.append(", ");
                    }
                    attributeList.append("blockSize");
                }
            }
            // Throws once with every collected name, e.g. "luId, usedSize".
            if (attributeList.length() > 0) {
                throw new ZebiException(buildReadOnlyAttributesDetailedErrorMessage(attributeList.toString(),
                        ZebiErrorCode.EZEBI_INVALID_NON_READONLY_PROPERTY_GENERAL),
                        ZebiErrorCode.EZEBI_INVALID_NON_READONLY_PROPERTY_GENERAL);
            }
        }
    }

    /**
     * Lowercased in place before the comparison, so "High Compression" passes and is stored as
     * "high compression"; the ignore-case compare also matches the stored lowercase form.
     */
    protected void checkCompressionClass(SubProject_V2_1 p) {
        if (null == p.compressionClass) {
            return; // compressionClass is optional, if it wasn't set, just return
        }
        // lower case the input value
        p.compressionClass = p.compressionClass.trim().toLowerCase();
        // The compressionClass algorithm must be from the predefined list
        if (p.compressionClass.equalsIgnoreCase("OFF")
            || p.compressionClass.equalsIgnoreCase("Optimal Performance")
            || p.compressionClass.equalsIgnoreCase("High Compression")) {
            return;
        }
        // throw the error since the compression class is not predefined
        throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_COMPRESSION_CLASS);
    }


    /**
     * Check the values of the spaceUsageWarningThreshold and spaceUsageCriticalThreshold fields
     * @param s share or volume
     */
    protected void checkSpaceUsageThresholds(SubProject_V2_1 s) {
        // class V2_4 contains the spaceUsageCriticalThreshold and spaceUsageWarningThreshold fields.
        if (subclass == Share_V2_4.class || subclass == Volume_V2_4.class) {

            // Read parameters from either the Volume_V2_4 or Share_V2_4 object
            Integer warningThreshold = null;
            // Each value stays null when the matching field is unset; passing nulls on is left to
            // the shared validator.
            Integer criticalThreshold = null;
            Boolean overruleSpaceUsageThreshold = null;
            String spaceUsageThresholdStatus = null;

            // The cast follows the annotation subclass, not the object's runtime type, so the two
            // are expected to match.
            if (subclass == Share_V2_4.class) {
                overruleSpaceUsageThreshold = ((Share_V2_4) s).overrideSpaceUsageThreshold;
                spaceUsageThresholdStatus = ((Share_V2_4) s).spaceUsageThresholdStatus;
                warningThreshold = ((Share_V2_4) s).spaceUsageWarningThreshold;
                criticalThreshold = ((Share_V2_4) s).spaceUsageCriticalThreshold;
            } else {
                overruleSpaceUsageThreshold = ((Volume_V2_4) s).overrideSpaceUsageThreshold;
                spaceUsageThresholdStatus = ((Volume_V2_4) s).spaceUsageThresholdStatus;
                warningThreshold = ((Volume_V2_4) s).spaceUsageWarningThreshold;
                criticalThreshold = ((Volume_V2_4) s).spaceUsageCriticalThreshold;
            }

            // All four values are checked together since the rule relates warning to critical
            // thresholds and to the status and override flag.
            NameFormat.validateSpaceUsageThresholds(spaceUsageThresholdStatus,
                    overruleSpaceUsageThreshold, warningThreshold, criticalThreshold);
        }
    }

    /**
     * Verify that the volume size is acceptable.
     * @param p A subproject, either Volume_V2_1 or Share_V2_1
     */
    protected void checkVolumeSize(SubProject_V2_1 p) {
        // The volume size must be at least BaseZFSService.MB bytes when given.
        final long MIN_VOLUME_BYTES = (long)BaseZFSService.MB;

        if (p instanceof Volume_V2_1) {
            // Update with no volSize leaves size and unit untouched.
            if (((Volume_V2_1)p).volSize != null) {
                // e.g. volSize of one byte throws; exactly BaseZFSService.MB passes and gets unit
                // "B".
                if (((Volume_V2_1)p).volSize < MIN_VOLUME_BYTES) {
                    throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_VOLUME_SIZE_VALUE);
                }
                ((Volume_V2_1)p).volSizeUnit = "B";
            } else if (_operation.isCreate()) {
                // At this point, it's a volume create operation
                ((Volume_V2_1)p).volSize = new Double(BaseZFSService.GB).longValue();
                ((Volume_V2_1)p).volSizeUnit = "B";
            }
        }
    }

    // When a volume is created with a purpose, the purpose's default attributes
    // must not be set in the input volume.
    protected void checkVolumePurpose(SubProject_V2_1 s) {
        // Runs only for volume creates with a purpose other than "Generic". The comparison
        // ignores case, as the purpose match does.
        if (_operation.isCreate() && s instanceof Volume_V2_1 && null != s.purpose && !"Generic".equalsIgnoreCase(s.purpose)) {
            // Any failure in the lookups or reflection below becomes a ZebiException, so it is
            // reported as a violation.
            try {
                Purpose purpose = new Purpose();
                purpose.setPurposeType(Purpose.PurposeType.VOLUME);
                // The client's display name is converted before lookup, and the converted name is
                // also the key read from the result map below.
                purpose.setPurposeName(ProjectServiceHelper.convertUIDisplayToSkywalkVolumePurpose(s.purpose));

                // Call getSummaryPageProperties to get default values for a selected purpose
                Map<String, HashMap<String, String>> volumePurposeDefaultSettingsMap = projectService.getSummaryPageProperties(purpose);
                // If the map lacks the converted name, the next line's keySet call fails and is
                // wrapped by the generic catch.
                HashMap<String, String> defaultVolumePropertiesMap = volumePurposeDefaultSettingsMap.get(purpose.getPurposeName());
                // Keep a list of default Volume fields:
                Set<String> defaultVolumePurposeFields = defaultVolumePropertiesMap.keySet();

                // Keep a list of all Volume_V2_1 fields:
                List<Field> volumeV21Fields = new ArrayList<Field>();
                // Walks up to Object so inherited fields declared on superclasses are compared
                // too.
                Class<?> c = Volume_V2_1.class;
                while (c != null)
                {
                    volumeV21Fields.addAll(Arrays.asList(c.getDeclaredFields()));
                    c = c.getSuperclass();
                }

                Field defaultField = null;
                List<String> bannedDefaultVolumePurposeFields = new ArrayList<>();

                // Iterate over purpose default fields
                // Search them in the Volume_V2_1 and validate they are not present
                for (String defaultAttribute : defaultVolumePurposeFields) {
                    // For each volume default field, iterate over the input volume field for a purpose
                    for (Field f : volumeV21Fields) {
                        if (null == f) {
                            continue;
                        }
                        // Opens private fields so their values on the input object can be read.
                        f.setAccessible(true);
                        // Looks the field up again on its declaring class, which yields the same
                        // field and is made accessible as well.
                        defaultField = f.getDeclaringClass().getDeclaredField(f.getName());
                        defaultField.setAccessible(true);
                        // A field is reported only when its name equals a purpose default and the
                        // input sets it; e.g. if the defaults contain "blockSize" and the input
                        // has blockSize "8K", "blockSize" is added.
                        if ((null != defaultField) && (null != defaultField.get(s)))
                        {
                            if (defaultAttribute.equals(defaultField.getName()) && defaultField.get(s) != null) {
                                bannedDefaultVolumePurposeFields.add(defaultAttribute);
                            }
                        }
                    }
                }
                // If the list of banned fields exist
                if (bannedDefaultVolumePurposeFields.size() > 0) {
                    // One error lists every conflicting attribute found.
                    throw new ZebiException(buildIncompatibleVolumePurposeAttributesDetailedErrorMessage(
                            bannedDefaultVolumePurposeFields, ZebiErrorCode.EZEBI_VOLUME_PURPOSE_DEFAULT_ATRRIBUTES_NOT_ALLOWED),
                            ZebiErrorCode.EZEBI_VOLUME_PURPOSE_DEFAULT_ATRRIBUTES_NOT_ALLOWED);
                }
            } catch (ZebiException ze) {
                // Rethrown unchanged so the detailed message built above reaches the client.
                throw ze;
            } catch (Exception ex) {
                // Reflection and service failures are wrapped so isValid still reports them as
                // violations.
                throw new ZebiException(ex);
            }
        }
    }

    /**
     * Returns a detailed error message suitable for various read-only attempts on various properties
     * @param attributeList the list of attributes, exactly as the client will see them
     * @param errCode Error code (exception) to provide
     * @return The formatted error message, appended to the error details (code) description
     */
    private String buildReadOnlyAttributesDetailedErrorMessage(String attributeList, ZebiErrorCode errCode) {
        // Make sure we don't do this format if the error cannot be created
        if (null == attributeList || 0 == attributeList.length()) {
            // Callers pass a non-empty list, so this empty result is only a guard.
            return "";
        }
        StringBuilder detailedErrorMessage = new StringBuilder("");
        // A comma means more than one name, which selects the plural wording.
        if (attributeList.contains(",")) {
            detailedErrorMessage.append("The following attributes are read-only: ");
        } else {
            detailedErrorMessage.append("The following attributes is read-only: ");
        }
        detailedErrorMessage.append(attributeList);
        detailedErrorMessage.append(" and cannot be modified. ");
        // The error code's own description follows the list, e.g. "The following attributes is
        // read-only: luId and cannot be modified. " plus that text.
        detailedErrorMessage.append(errCode.getErrorDetails().getErrorMessage());
        return detailedErrorMessage.toString();
    }

    /**
     * Returns a detailed error message suitable for creating 
     * a volume with a purpose and default volume purpose attributes defined associated with that purpose
     * @param attributeList the list of attributes, exactly as the client will see them
     * @param errCode Error code (exception) to provide
     * @return The formatted error message, appended to the error details (code) description
     */
    private String buildIncompatibleVolumePurposeAttributesDetailedErrorMessage( List<String> attributeList, ZebiErrorCode errCode) {
        // Make sure we don't do this format if the error cannot be created
        if (null == attributeList || 0 == attributeList.size()) {
            // Callers throw only when the list is non-empty, so this guard does not trigger from
            // this class.
            return "";
        }
        StringBuilder detailedErrorMessage = new StringBuilder("");
        // Unlike the read-only message, the error description comes first and the attribute names
        // follow it.
        detailedErrorMessage.append(errCode.getErrorDetails().getErrorMessage());
        // More than one name switches to plural wording and a comma-joined list, e.g. "blockSize,
        // compression".
        if(attributeList.size()> 1 ){
            detailedErrorMessage.append(" Please do not set the following default attributes along with the purpose: ");
            String joinedString = attributeList.stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(", "));
            detailedErrorMessage.append(joinedString);
        }else {
            detailedErrorMessage.append(" Please do not set the following default attribute along with the purpose: ");
            detailedErrorMessage.append(attributeList.get(0));
        }
        return detailedErrorMessage.toString();
    }

}
