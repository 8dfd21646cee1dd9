/*
 * Reads fault-management log records through a native library, starting at a given time, and
 * returns them as parsed FmLogRecord objects. The public read methods pick a log file type and
 * call readFmLogRecords. That method converts the start time to a timeval and passes a callback to
 * zbfmd_log_iter. zbfmd_log_iter routes the native library's calls through one shared proxy by
 * installing the callback for the duration of the call.
 */
package com.selsario.solaris.lib.fm;

import com.selsario.solaris.lib.fm.jna.fmd_log_record_t;
import com.selsario.solaris.lib.fm.jna.libzbfmd;
import com.selsario.solaris.lib.fm.jna.timeval;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jvnet.solaris.jna.CallbackHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibZebiFmd {

    private final Logger logger = LoggerFactory.getLogger(LibZebiFmd.class);

    public LibZebiFmd() {
    }
    
    public List<FmLogRecord> readFmErrorLogRecords(Date fromTime) {
        return readFmLogRecords(FmLogFileType.TFMD_LOG_FILE_TYPE_ERROR, fromTime);
    }

    public List<FmLogRecord> readFmFaultLogRecords(Date fromTime) {
        return readFmLogRecords(FmLogFileType.TFMD_LOG_FILE_TYPE_FAULT, fromTime);
    }
     
    public List<FmLogRecord> readFmInfoHivalLogRecords(Date fromTime) {
        return readFmLogRecords(FmLogFileType.TFMD_LOG_FILE_TYPE_INFO_HIVAL, fromTime);
    }	
	
    /**
     * Shared by every instance: the native side always receives the same proxy, and the handler
     * forwards its calls to whichever callback is currently installed.
     */
    private static CallbackHandler ZbfmdCbHandler	= new CallbackHandler(libzbfmd.zbfmd_cb_f.class);
    private static libzbfmd.zbfmd_cb_f ZbfmdCbProxy	= (libzbfmd.zbfmd_cb_f) Proxy.newProxyInstance(
                                                      LibZebiFmd.class.getClassLoader(), 
                                                      new Class[] { libzbfmd.zbfmd_cb_f.class }, ZbfmdCbHandler);
    public int zbfmd_log_iter(libzbfmd.zbfmd_cb_f cb, timeval from, int ftype) {
        try {
             ZbfmdCbHandler.install(cb);
             return libzbfmd.LIBZBFMD.zbfmd_log_iter(ZbfmdCbProxy, from, ftype);
        }
        finally {
             // Runs even when the native call throws, so a later call never reaches a stale
             // callback.
             ZbfmdCbHandler.uninstall();
        }
    }
	
    private List<FmLogRecord> readFmLogRecords(FmLogFileType type, Date fromTime) {
		
        final List<FmLogRecord> records = new ArrayList<FmLogRecord>();
        final FmLogFileType logType = type;
        
        timeval from = new timeval();
        from.setValue(fromTime);
        logger.debug("fm time = {} & timeval = {}",fromTime, (from.tv_sec+"."+from.tv_usec));
			
        final int ret = zbfmd_log_iter(new libzbfmd.zbfmd_cb_f() {
            @Override
            public int callback(fmd_log_record_t rp) {
		FmLogRecord record  = null;
		switch (logType) {
                    case TFMD_LOG_FILE_TYPE_ERROR:
                        record = new FmErrorLogRecord(rp);
                        break;
                    case TFMD_LOG_FILE_TYPE_INFO_HIVAL:
                        record = new FmHiValLogRecord(rp);
                        break;
                    // Only error and info-hival logs map to a record subclass; for any other type,
                    // fault included, the callback builds nothing and returns 0.
                    default:
                        return 0;
				
		 }
						
		 if (record.parseFmRecord()) {
                   records.add(record);
		 }
		return 0;
           }
	}, from, type.code);

        // A nonzero result is only logged, and the records gathered before it are still returned.
        if (ret != 0) {
             logger.error("Failed to iterate over fmd log records");
        }
		
        return records;
    }

}
