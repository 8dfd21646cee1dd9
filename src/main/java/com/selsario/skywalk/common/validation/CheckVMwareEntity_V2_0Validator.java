/*
 * Checks VMware request specs by testing the runtime type of the annotated object and calling a
 * matching check method that looks for missing required fields. Most check methods return false on
 * their first null field, so the annotation's default message is reported.
 * checkDatastoreProvisionSpec and an unmatched type instead throw ZebiException, whose text is
 * escaped and replaces the default message. No check has side effects on the spec, so one
 * validator instance can check specs one after another.
 */
package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0.DatastoreCloneSpec;
import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0.DatastoreDeleteSpec;
import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0.DatastoreProvisionSpec;
import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0.DatastoreQuerySpec;
import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0.DatastoreRollbackSpec;
import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0.ReconfigureDatastoreSpec;
import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0.SATPPatchSpec;
import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0.SnapshotDeleteSpec;
import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0.SnapshotQuerySpec;
import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0.SelsarioDatasetQuerySpec;
import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0.SelsarioDatastoreSnapshotCreationSpec;
import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0.SelsarioESXiServerConfigSpec;
import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0.SelsarioProjectQuerySpec;
import com.selsario.skywalk.api.vmware.IVCPAPI_V2_0.VAAIPatchSpec;
import com.selsario.skywalk.common.exception.ZebiException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class CheckVMwareEntity_V2_0Validator
        implements ConstraintValidator<CheckVMwareEntity, Object>
{
    private Class<?> subclass;

    @Override
    public void initialize(final CheckVMwareEntity check) {
        this.subclass = check.subclass();
    }

    @Override
    public boolean isValid(final Object o, final ConstraintValidatorContext constraintValidatorContext) {
        try {
            // The first matching instanceof branch wins and its result is returned directly, so a
            // true result never reaches the return false at the end.
            if (o instanceof DatastoreProvisionSpec) {
                return checkDatastoreProvisionSpec(o);
            } else if (o instanceof ReconfigureDatastoreSpec) {
                return checkReconfigureDatastoreSpec(o);
            } else if (o instanceof SelsarioDatastoreSnapshotCreationSpec) {
                return checkSelsarioDatastoreSnapshotCreationSpec(o);
            } else if (o instanceof SelsarioProjectQuerySpec) {
                return checkSelsarioProjectQuerySpec(o);
            } else if (o instanceof DatastoreCloneSpec) {
                return checkDatastoreCloneSpec(o);
            } else if (o instanceof SnapshotDeleteSpec) {
                return checkSnapshotDeleteSpec(o);
            } else if (o instanceof DatastoreDeleteSpec) {
                return checkDatastoreDeleteSpec(o);
            } else if (o instanceof DatastoreProvisionSpec) {
                return checkDatastoreProvisionSpec(o);
            } else if (o instanceof SelsarioESXiServerConfigSpec) {
                return checkSelsarioESXiServerConfigSpec(o);
            } else if (o instanceof SATPPatchSpec) {
                return checkSATPPatchSpec(o);
            } else if (o instanceof VAAIPatchSpec) {
                return checkVAAIPatchSpec(o);
            } else if (o instanceof SelsarioDatasetQuerySpec) {
                return checkSelsarioDatasetQuerySpec(o);
            } else if (o instanceof DatastoreQuerySpec) {
                return checkDatastoreQuerySpec(o);
            } else if (o instanceof DatastoreRollbackSpec) {
                return checkDatastoreRollbackSpec(o);
            } else if (o instanceof SnapshotQuerySpec) {
                return checkSnapshotQuerySpec(o);
            } else {
                // An object that matches none of the spec types becomes a custom violation that
                // names it via toString.
                throw new ZebiException("Can't determine type of VMware entity: " + o.toString());
            }
        } catch (final ZebiException exception) {
            // Replacing the default violation keeps only the exception text; after the catch the
            // method falls through to return false.
            constraintValidatorContext.disableDefaultConstraintViolation();
            constraintValidatorContext.buildConstraintViolationWithTemplate(escapeMessageTemplate(exception.getMessage()))
                    .addConstraintViolation();
        }
        return false;
    }

    /**
     * Behaves exactly like the escape in CheckStringArrayValidator: backslash, braces and dollar
     * are each preceded by a backslash so the message text is not read as a template, and a null
     * message is returned as null.
     */
    private static String escapeMessageTemplate(final String message) {
        if (message == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(message.length());
        for (final char c : message.toCharArray()) {
            if (c == '\\' || c == '{' || c == '}' || c == '$') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Unlike the other checks, this one throws so that the caller sees which properties are
     * required. The common fields are checked first, which also guarantees type is non-null before
     * equalsIgnoreCase is called on it.
     */
    boolean checkDatastoreProvisionSpec(final Object o) {
        final DatastoreProvisionSpec spec = (DatastoreProvisionSpec)o;
        if(spec.name == null ||
           spec.type == null ||
           spec.sharedHosts == null ||
           spec.serviceIp == null ||
           spec.purpose == null ||
           spec.poolName == null ||
           spec.projectName == null ||
           spec.vcenterName == null ||
           spec.diskUsageAlertThreshold == null ||
           spec.diskUsageWarningThreshold == null) {
            throw new ZebiException("One of the following required properties are not set: name, type, sharedHosts, serviceIP, poolName, projectName, vcenterName, diskUsageAlertThreshold, diskUsageWarningThreshold.");
        }

        // Make sure all SAN needed properties are set
        if(spec.type.equalsIgnoreCase("san") && (
                spec.fileSystemVersion == null ||
                        spec.thinProvisioning == null ||
                        spec.inheritSANITViewFromProject == null ||
                        spec.sanProtocol == null)) {
            throw new ZebiException("One of the following SAN properties are not set: fsVersion, thinProvisioning, inheritSANITViewFromProject, sanProtocol.");
        } else if (spec.type.equalsIgnoreCase("nas") && (
                spec.inheritNFSPropertiesFromProject == null ||
                        spec.nasProtocol == null)) {
            throw new ZebiException("One of the following NAS properties are not set: nasProtocol, inheritNFSPropertiesFromProject.");
        }

        return true;
    }

    /**
     * Any ReconfigureDatastoreSpec passes.
     */
    boolean checkReconfigureDatastoreSpec(final Object o) {
        // No required properties are checked
        return true;
    }

    /**
     * This and the later check methods return false at the first null field and never throw, so
     * their failures carry only the annotation's default message.
     */
    boolean checkSelsarioDatastoreSnapshotCreationSpec(final Object target) {
        final SelsarioDatastoreSnapshotCreationSpec spec = (SelsarioDatastoreSnapshotCreationSpec)target;
        if(spec.isQuiesced == null) {
            return false;
        }
        if(spec.name == null) {
            return false;
        }
        if(spec.target == null) {
            return false;
        }
        return true;
    }

    /**
     * A project query needs its pool, protocol and query value.
     */
    boolean checkSelsarioProjectQuerySpec(final Object target) {
        final SelsarioProjectQuerySpec spec = (SelsarioProjectQuerySpec)target;
        if(spec.poolName == null) {
            return false;
        }
        if(spec.protocol == null) {
            return false;
        }
        if(spec.queryValue== null) {
            return false;
        }
        return true;
    }

    /**
     * A clone needs its source datastore and snapshot, its name, the vCenter, the hosts and both
     * flags; the first null field among them fails the check.
     */
    boolean checkDatastoreCloneSpec(final Object target) {
        final DatastoreCloneSpec spec = (DatastoreCloneSpec)target;
        if(spec.isCloneFromShareSetting == null) {
            return false;
        }
        if(spec.isReadOnly == null) {
            return false;
        }
        if(spec.cloneName == null) {
            return false;
        }
        if(spec.datastoreMor == null) {
            return false;
        }
        if(spec.vcenterName == null) {
            return false;
        }
        if(spec.hosts == null) {
            return false;
        }
        if(spec.snapshot == null) {
            return false;
        }
        return true;
    }

    /**
     * Deleting snapshots needs both the targets and the dataset path.
     */
    boolean checkSnapshotDeleteSpec(final Object target) {
        final SnapshotDeleteSpec spec = (SnapshotDeleteSpec)target;
        if(spec.targets == null) {
            return false;
        }
        if(spec.selsarioDatasetPath == null) {
            return false;
        }
        return true;
    }

    /**
     * Deleting a datastore needs the delete flag, hosts, storage type, target name and dataset
     * path.
     */
    boolean checkDatastoreDeleteSpec(final Object target) {
        final DatastoreDeleteSpec spec = (DatastoreDeleteSpec)target;
        if(spec.deleteSelsarioDataset == null) {
            return false;
        }
        if(spec.hosts == null) {
            return false;
        }
        if(spec.storageType == null) {
            return false;
        }
        if(spec.targetName == null) {
            return false;
        }
        if(spec.selsarioDatasetPath == null) {
            return false;
        }
        return true;
    }

    /**
     * Server configuration needs the credentials, the target, its vSphere version and the vCenter
     * name.
     */
    boolean checkSelsarioESXiServerConfigSpec(final Object target) {
        final SelsarioESXiServerConfigSpec spec = (SelsarioESXiServerConfigSpec)target;
        if(spec.password == null) {
            return false;
        }
        if(spec.target == null) {
            return false;
        }
        if(spec.targetVsphereVersion == null) {
            return false;
        }
        if(spec.username == null) {
            return false;
        }
        if(spec.vcenterName == null) {
            return false;
        }
        return true;
    }

    /**
     * A SATP patch needs the operations, credentials, target and vCenter name.
     */
    boolean checkSATPPatchSpec(final Object target) {
        final SATPPatchSpec spec = (SATPPatchSpec)target;
        if(spec.ops == null) {
            return false;
        }
        if(spec.password == null) {
            return false;
        }
        if(spec.target == null) {
            return false;
        }
        if(spec.username == null) {
            return false;
        }
        if(spec.vcenterName == null) {
            return false;
        }
        return true;
    }

    /**
     * A VAAI patch needs the operations, acceptance level, target and vCenter name, but no
     * credentials.
     */
    boolean checkVAAIPatchSpec(final Object target) {
        final VAAIPatchSpec spec = (VAAIPatchSpec)target;
        if(spec.ops == null) {
            return false;
        }
        if(spec.hostAcceptanceLevel == null) {
            return false;
        }
        if(spec.target == null) {
            return false;
        }
        if(spec.vcenterName == null) {
            return false;
        }
        return true;
    }

    /**
     * A dataset query needs pool, project, protocol, type and query value.
     */
    boolean checkSelsarioDatasetQuerySpec(final Object target) {
        final SelsarioDatasetQuerySpec spec = (SelsarioDatasetQuerySpec)target;
        if(spec.poolName == null) {
            return false;
        }
        if(spec.project == null) {
            return false;
        }
        if(spec.protocol == null) {
            return false;
        }
        if(spec.type == null) {
            return false;
        }
        if(spec.queryValue == null) {
            return false;
        }
        return true;
    }

    /**
     * A datastore query needs the query value, the vCenter name and the type.
     */
    boolean checkDatastoreQuerySpec(final Object target) {
        final DatastoreQuerySpec spec = (DatastoreQuerySpec)target;
        if(spec.queryValue == null) {
            return false;
        }
        if(spec.vcenterName == null) {
            return false;
        }
        if(spec.type == null) {
            return false;
        }
        return true;
    }


    /**
     * A rollback needs the datastore reference, the snapshot and the vCenter name.
     */
    boolean checkDatastoreRollbackSpec(final Object target) {
        final DatastoreRollbackSpec spec = (DatastoreRollbackSpec)target;
        if(spec.datastoreMor == null) {
            return false;
        }
        if(spec.snapshot == null) {
            return false;
        }
        if(spec.vcenterName == null) {
            return false;
        }
        return true;
    }

    /**
     * Only the dataset path is required for a snapshot query.
     */
    boolean checkSnapshotQuerySpec(final Object target) {
        final SnapshotQuerySpec spec = (SnapshotQuerySpec)target;
        if(spec.selsarioDatasetPath == null) {
            return false;
        }
        return true;
    }
}
