/*
 * Bean Validation constraint for project requests, validated by CheckProject_V2_1Validator.
 * check() takes a bitwise OR of the CHECK_* flags, which selects which project fields to validate.
 * operation() says whether the request is a create or an update. subclass() names the Project_V2_1
 * type expected, with Project_V2_1 itself as the default.
 */
package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.api.v2.IPublicAPI_V2_1;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.PARAMETER})
@Constraint(validatedBy = CheckProject_V2_1Validator.class)
public @interface CheckProject {

    // Each flag takes its own bit, from 0 to 24, so any mix fits in one int. For example,
    // CHECK_POOL_NAME | CHECK_QUOTA gives 1 + 256 = 257.
    int CHECK_POOL_NAME = (1 << 0);
    int CHECK_PROJECT_NAME = (1 << 1);
    int CHECK_LOCAL_DATASET = (1 << 2);
    int CHECK_PURPOSE = (1 << 3);
    int CHECK_MOUNTPOINT = (1 << 4);
    int CHECK_COMPRESSION = (1 << 5);
    int CHECK_COMPRESSED_LOG = (1 << 6);
    int CHECK_INTENDED_PROTOCOL_LIST = (1 << 7);
    int CHECK_QUOTA = (1 << 8);
    int CHECK_DEDUP = (1 << 9);
    int CHECK_COPIES = (1 << 10);
    int CHECK_PRIMARY_CACHE = (1 << 11);
    int CHECK_SECONDARY_CACHE = (1 << 12);
    int CHECK_READ_ONLY = (1 << 13);
    int CHECK_LOGBIAS = (1 << 14);
    int CHECK_ACL_INHERIT = (1 << 15);
    int CHECK_ACL_MODE = (1 << 16);
    int CHECK_KRBSTATUS = (1 << 17);
    int CHECK_DEFAULT_VOLUME_SIZE = (1 << 18);
    int CHECK_DEFAULT_VOLUME_BLOCK_SIZE = (1 << 19);
    int CHECK_THIN_PROVISION = (1 << 20);
    int CHECK_SYNC = (1 << 21);
    int CHECK_ZFS_DATASET_NAME = (1 << 22);
    int CHECK_RECORD_SIZE = (1 << 23);
    int CHECK_COMPRESSION_CLASS = (1 << 24);

    // These operation bits reuse the values 1 and 2 that the CHECK_* flags also use. They are a
    // separate set, consumed only through ProjectOperation, and are not meant to be combined into
    // check().
    int CREATE_PROJECT = (1 << 0);
    int UPDATE_PROJECT = (1 << 1);

    Class<? extends IPublicAPI_V2_1.Project_V2_1> subclass() default IPublicAPI_V2_1.Project_V2_1.class;

    String message() default "Invalid Project parameter.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Required, with no default, so every use must state its flag mask.
    int check();

    ProjectOperation operation() default ProjectOperation.CREATE;

    public enum ProjectOperation {
        CREATE(CREATE_PROJECT),
        UPDATE(UPDATE_PROJECT);

        private int _bit_mask;

        /**
         * Each constant stores exactly one of the two operation bits. isCreate and isUpdate
         * therefore compare for equality, not with a bitwise AND.
         */
        ProjectOperation(int bit) {
            _bit_mask = bit;
        }

        public boolean isCreate() {
            return (_bit_mask == CREATE_PROJECT);
        }

        public boolean isUpdate() {
            return (_bit_mask == UPDATE_PROJECT);
        }
    }

    @Target({ElementType.TYPE, ElementType.PARAMETER})
    @Retention(RetentionPolicy.RUNTIME)
    @interface List {
        // Holds several flag masks at once; each array element is a separate OR of CHECK_* flags.
        int[] check();
    }
}
