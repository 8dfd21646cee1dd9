/*
 * Exposes the code, message, details and extended data that FlexExceptionTranslator copies into a
 * MessageException.
 */
package com.selsario.skywalk.common.spring;

import java.util.Map;

public interface FlexException {
    public String getCode();

    public String getMessage();

    public String getDetails();

    public Map getExtendedData();

}
