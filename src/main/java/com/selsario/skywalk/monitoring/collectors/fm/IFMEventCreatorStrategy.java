package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.solaris.lib.fm.FmLogRecord;

/**
 * This is an internal interface for FM Event Creator. This will resolve the FM
 * event into Skywalk Event.
 */
public interface IFMEventCreatorStrategy {
    /**
     * This will reset the event creator strategy.
     */
    void resetEventCreatorStrategy();

    /**
     * Provides event creator for the given fmLogRecord.
     *
     * @param fmLogRecord the FM log record to find a creator for
     * @return IFMEventCreator
     */
    IFMEventCreator getEventCreator(FmLogRecord fmLogRecord);

    /**
     * Initialisation hook. This interface sets no order between it and resetEventCreatorStrategy
     * or getEventCreator.
     */
    void init();
}
