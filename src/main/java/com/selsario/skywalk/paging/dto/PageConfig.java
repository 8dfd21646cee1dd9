package com.selsario.skywalk.paging.dto;

import java.io.Serializable;
import java.sql.Date;

/**
 * Which page of records a client asks for: size records next to the record id index (a negative
 * index asks for the newest page), going forward (to older records) or back, optionally within a
 * time range. A time of Date(0) means no bound.
 */
public class PageConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private long index = -1;
	private int size;
	private boolean forward;
	private Date start_time = new Date(0);
	private Date end_time = new Date(0);

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean isForward() {
		return forward;
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}

	public Date getStart_time() {
		return start_time;
	}

	public void setStart_time(Date start_time) {
		this.start_time = start_time;
	}

	public Date getEnd_time() {
		return end_time;
	}

	public void setEnd_time(Date end_time) {
		this.end_time = end_time;
	}
}
