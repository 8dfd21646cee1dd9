package com.selsario.skywalk.common;

import java.io.Serializable;

/**
 * Extends Serializable, and the details it returns are Serializable too.
 */
public interface IErrorCodeIF extends Serializable{

    /**
     * Retrieves the details of this error code
     * @return the details of this error code
     */
    IErrorDetails getErrorDetails();
}
