/*
 * Base for a decoded fault-management log record. The constructor resolves the native record's
 * class name to an FmRecordClass. parseFmRecord must run before the getters hold data: it fills in
 * class, category, time and ENA, then hands the record's name-value list to a subclass's
 * buildProperties to fill the ordered properties map. A record whose class is unknown, or whose
 * properties cannot be built, is reported as unsupported.
 */
package com.selsario.solaris.lib.fm;

import com.selsario.solaris.lib.fm.jna.fmd_log_record_t;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jvnet.solaris.nvlist.jna.nvlist_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FmLogRecord {
	protected final Logger logger = LoggerFactory.getLogger(FmLogRecord.class);
    
        protected final fmd_log_record_t nativeRec;
        protected final FmRecordClass recClass;
        
        private String recordClass;
        private Date recordTime;
        private long recordEna;
        private String recordType;
        private String recordBy;
	
	protected Map<String,String> properties = new LinkedHashMap<String,String>();

        /**
         * recClass stays null when the class name matches no FmRecordClass constant, and
         * parseFmRecord checks for that.
         */
        protected FmLogRecord(fmd_log_record_t rp) {
	           nativeRec  = rp;
                   recClass  = FmRecordClass.fromClassName(nativeRec.rec_class);
            }
            
	public boolean parseFmRecord() {
		boolean supported = true;
                nvlist_t recordNVL = null;
		if(recClass != null) {
                   recordClass = recClass.getErrorName();
                   recordType =  recClass.getClassType();
                   // Seconds plus nanoseconds become epoch milliseconds, dropping the
                   // sub-millisecond part; rec_sec 10 with rec_nsec 2,500,000 gives 10,002 ms.
                   long inMillis = (nativeRec.rec_sec * 1000L) + (nativeRec.rec_nsec / 1000000L);
                   recordTime = new Date(inMillis);
                   recordNVL = nativeRec.rec_nvl;
                   // Only DISK records read an ENA from the list. When it is absent, and for every
                   // other category, the timestamp in milliseconds is used instead.
                   if(recordType.equals(FmRecordClass.TYPE.DISK.toString())) {
                        Long lEna =  recordNVL.getLong(FmNVLField.ENA.toString());
                        recordEna = (lEna == null) ?  inMillis : lEna.longValue();
                   }
                   else {
                        recordEna = inMillis;
                   }
                   if(! buildProperties(recordNVL)) {
                        supported = false;
			logger.debug("Ignoring record class: {}:{} has NULL values for message.", recordClass,recordEna);
                   }
                }
		else {
			supported = false;
			logger.debug("Record class: {} not supported", nativeRec.rec_class);
		}
		
		return supported;
	}
        
        /**
         * Subclasses return false when fields needed for the record's message are missing, which
         * makes parseFmRecord reject the record.
         */
        protected abstract boolean buildProperties(nvlist_t nvl);
	
	public Map<String,String> getProperties() {
		return properties;
	}
	
	public void setProperties(Map<String,String> properties) {
		this.properties = properties;
	}

        public void setRecordClass(String recordClass) {
                this.recordClass = recordClass;
        }

        public String getRecordClass() {
                return recordClass;
        }

        public void setRecordTime(Date rTime) {
                this.recordTime = rTime;
        }

        public Date getRecordTime() {
                return recordTime;
        }
        
        public void setRecordEna(long recordEna) {
                this.recordEna = recordEna;
        }

        public long getRecordEna() {
                return recordEna;
        }

        public void setRecordType(String recordType) {
                this.recordType = recordType;
        }

        public String getRecordType() {
                return recordType;
        }

	public void setRecordBy(String recordBy) {
        	this.recordBy = recordBy;
        }

        public String getRecordBy() {
            	return recordBy;
        }

}
