package com.selsario.solaris.lib.stmf.zbit;

/**
 * Binding of a target to a portal group: the group name, its tag and the relative target port id (-1 until one is allocated).
 */
public class ItTargetPortalGroupTag {
	private String name;
	private short tag;
	private long generation;
	private int rtpid = -1;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public short getTag() {
		return tag;
	}

	public void setTag(short tag) {
		this.tag = tag;
	}

	public long getGeneration() {
		return generation;
	}

	public void setGeneration(long generation) {
		this.generation = generation;
	}

	public int getRtpid() {
		return rtpid;
	}

	public void setRtpid(int rtpid) {
		this.rtpid = rtpid;
	}
}
