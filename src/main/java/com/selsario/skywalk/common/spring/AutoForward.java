package com.selsario.skywalk.common.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose call is forwarded to the node that handles the data.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface AutoForward {

    // Says how the argument at paramIndex is read to choose the node or remote array the call goes
    // to.
    public static enum ForwardType {
        DATA_OBJECT, // forward to node that has data object on which this method is applied.
        DATA_PATH, // forward to node that has data path on which this method is applied.
        HA_CONTROLLER, // forward to only HA controllers that have data.
        ARRAY_ID   // forward to remote array that has data
    }

    // Whether the forwarded call is authenticated as the calling user or as the machine itself.
    public static enum AuthenticationType {
        USER,
        MACHINE
    }

    /**
     * Param index that contains the data that needs to be used to locate the data path or data object. Default is zero.
     *
     * @return paramIndex
     */
    int paramIndex() default 0;

    /**
     * Optional param to specify the type of the param and how to interpret the value.
     *
     * @return paramType
     */
    ForwardType paramType() default ForwardType.DATA_OBJECT;

    /**
     * Optional param to indicate the authentication type used for the forwarded call.
     *
     * @return authType
     */
    AuthenticationType authType() default AuthenticationType.USER;
}
