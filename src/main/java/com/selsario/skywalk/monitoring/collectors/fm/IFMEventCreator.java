/*
 * Builds an event from FM data and decides, for each FM log record, whether that record should be
 * skipped.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.solaris.lib.fm.FmLogRecord;

public interface IFMEventCreator {
    String EVENT_INFORMATION = "Event Information";

    IEventIF getFMEvent();

    boolean shouldSkipEvent(FmLogRecord fmLogRecord);
}
