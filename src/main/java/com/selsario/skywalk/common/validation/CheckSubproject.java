/*
 * Declares a runtime validation constraint for types and parameters whose checks run in
 * CheckSubproject_V2_1Validator. The annotation names the SubProject_V2_1 subclass to check and
 * the operation being performed, which defaults to UPDATE when it is omitted. The nested List
 * annotation groups several subclasses, and the operation enum maps each constant to one of the
 * two int codes declared here.
 */
package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.api.v2.IPublicAPI_V2_1.SubProject_V2_1;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.PARAMETER })
@Constraint(validatedBy = CheckSubproject_V2_1Validator.class)
public @interface CheckSubproject {
    String message()
    default "Invalid Subproject parameter.";


    Class<?>[] groups()
    default {};


    Class<? extends Payload>[] payload()
    default {};


    // There is no default value, so every use of the annotation must name the subclass.
    Class<? extends SubProject_V2_1> subclass();


    SubProjectOperation operation()
    default SubProjectOperation.UPDATE;

    @Target({ ElementType.TYPE, ElementType.PARAMETER })
    @Retention(RetentionPolicy.RUNTIME)
    @interface List {
        Class<? extends SubProject_V2_1>[] check();
    }


    // These codes are the values stored in SubProjectOperation and compared by its isCreate and
    // isUpdate methods.
    int CREATE_SUBPROJECT = 1;
    int UPDATE_SUBPROJECT = 2;

    static enum SubProjectOperation
    {
        CREATE(CREATE_SUBPROJECT),
        UPDATE(UPDATE_SUBPROJECT);

        private int             _bitMask;


        private SubProjectOperation(
                int bitMask
                )
        {
            _bitMask = bitMask;
        }


        /**
         * Each constant holds a different code, so exactly one of isCreate and isUpdate is true
         * for any constant.
         */
        public boolean isCreate()
        {
            return _bitMask == CREATE_SUBPROJECT;
        }


        public boolean isUpdate()
        {
            return _bitMask == UPDATE_SUBPROJECT;
        }
    }
}
