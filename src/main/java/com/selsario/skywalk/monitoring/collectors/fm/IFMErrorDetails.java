/*
 * Error details that also expose the FM record class they belong to.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorDetails;
import com.selsario.solaris.lib.fm.FmRecordClass;

public interface IFMErrorDetails extends IErrorDetails {
    FmRecordClass getFmRecordClass();
}
