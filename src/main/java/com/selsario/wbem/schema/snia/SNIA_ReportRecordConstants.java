/*
 * Holds only the SNIA_ReportRecord class name, with no inherited constants.
 */
package com.selsario.wbem.schema.snia;

public class SNIA_ReportRecordConstants {

    public final static String CCN_NAME = "SNIA_ReportRecord";

}
