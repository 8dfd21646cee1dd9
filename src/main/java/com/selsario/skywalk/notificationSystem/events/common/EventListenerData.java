/*
 * Packs listener options into one Integer bit mask: bit 0 is acknowledgement, bit 1 is database
 * logging and bit 2 is audit, so ALL is 7. For example, 6 reads as no ack, log in DB, and audit.
 */
package com.selsario.skywalk.notificationSystem.events.common;

import com.selsario.skywalk.common.dto.BaseDomain;

public class EventListenerData extends BaseDomain{
	public static final Integer ACK_REQUIRED=1;
	public static final Integer LOG_IN_DB=1<<1;
	public static final Integer LOG_AUDIT=1<<2;
	public static final Integer ALL = ACK_REQUIRED|LOG_IN_DB|LOG_AUDIT;
	
	private Integer integer;
	
	/**
	 * The mask must be non-null; each check unboxes it and throws NullPointerException otherwise.
	 */
	public boolean isNeedAck(){
		return (((integer>>0)&1)==1);
	}
	
	public void setAcknowledgementRequired(boolean needAck){
		if(needAck)
		{
			integer |= 1 << 0; 
		}else{
			integer =  integer & ~(1 << 0);
		}
	}
	
	public boolean isLogInDB(){
		return (((integer>>1)&1)==1);
	}
	
	public boolean isLogAudit(){
		return (((integer>>2)&1)==1);
	}
	

	public EventListenerData(Integer integer) {
		this.integer = integer;
	}
	
	public Integer getInteger() {
		return integer;
	}
	
	@Override
	public String toString() {
		return "Need Ack: "+ isNeedAck()+ ". Log Audit: "+isLogAudit();
	}
}
