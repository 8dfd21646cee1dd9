/*
 * Gathers the attributes of a share or volume sub-project into flat strings for notification
 * events, then lists them as label, value and flag triplets. The full constructor branches on
 * isShare to cast the SubProject and read the fields for that kind, formatting each size as a
 * number followed by its unit. getEventIdentificationData follows the same branch to choose which
 * entries to emit. The pool and project accessors let SubProjectEventIF read those two names back.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.subproject;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.DataSetEventData;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.share.dto.Share;

import java.util.ArrayList;
import java.util.List;

/**
 * Event specific data of Sub Project (share or volume) related events
 */
public class SubProjectEventData extends DataSetEventData implements IEventSpecificDataIF{

	private String poolName;
	private String projectName;
	private String subProjectName;
	private int count;
	private int startAt;
	private String containerName;
	private boolean quotaEnabled;
	private String quota;
	private boolean reservationEnabled;
	private String reservation;
	private String readonly;
	private String aclInheritance;
	private String defaultLUNSize;
	private String usedSize;
	private String usedPercentage;
	private String recordSize;
	private String purpose;
	private String protocol;
	private boolean thinProvisioning;
	private boolean isShare;
	private String mountpoint;

	/**
	 * Leaves every field at its default. A later getEventIdentificationData therefore reports null
	 * names, "0" for count and start, and "No" for reservation, and takes the volume branch
	 * because isShare is false.
	 */
	public SubProjectEventData(){}

	/**
	 * isShare must match the runtime type of subproject: true casts it to Share, false casts it to
	 * Volume, and a mismatch throws ClassCastException. A null subproject throws
	 * NullPointerException at getName.
	 */
	public SubProjectEventData(String poolName, String projectName, String containerName, int count, int startAt, boolean isShare, SubProject subproject){
		this.poolName = poolName;
		this.projectName	 = projectName;
		this.containerName = containerName;
		this.subProjectName = subproject.getName();
		this.count = count ;
		this.startAt = startAt ;
		this.isShare = isShare;
		this.purpose = subproject.getPurpose();
		this.readonly = subproject.getReadonly();
		if(isShare){
			Share s = (Share)subproject;
			this.recordSize = s.getRecordSize();
			this.quotaEnabled = s.isQuotaEnabled();
			// Quota text is built only when quota is enabled and stays null otherwise; a quota of
			// 10 with metric "G" gives "10G".
			if(this.quotaEnabled){
				this.quota = String.valueOf(s.getQuota()) + s.getQuotaMetric();
			}
			this.mountpoint = s.getMountPoint();
			this.reservationEnabled = s.isReservationEnabled();
			if(this.reservationEnabled){
				this.reservation = String.valueOf(s.getReservation()) + s.getReservationMetric();
			}
		}else{
			// For volumes, recordSize holds the block size, so the "Block Size" entry is filled
			// for both kinds.
			Volume v =(Volume)subproject;
			this.recordSize = v.getBlockSize();
			// The size and unit are joined with no separator, so 50 and "GB" become "50GB".
			this.defaultLUNSize = String.valueOf(v.getVolSize()) + v.getVolSizeUnit();
			this.protocol = v.getProtocol();
			this.thinProvisioning = v.getThinProvisioning();
			this.reservationEnabled = v.isReservationEnabled();
			if(this.reservationEnabled){
				this.reservation = String.valueOf(v.getReservation())+v.getReservationMetric();
			}

		}

	}

	/**
	 * This method returns the List of Triplet Objects containing the Meta Data of the Sub Project
	 * 
	 * @return List of Triplet Objects
	 */
	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception{

		// Identifying entries flagged true come first, followed by detail entries flagged false.
		List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<Triplet<String,String,Boolean>>();
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool Name",poolName, true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Container Name",containerName, true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Project Name",projectName, true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Sub Project Name",subProjectName, true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Count",String.valueOf(count), true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Start at",String.valueOf(startAt), true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Block Size", recordSize, true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Purpose", purpose, true));
		// Booleans are rendered as "Yes" or "No", and the Reservation value follows only when
		// reservation is enabled. A share with reservation off and quota on yields 13 entries:
		// eight common ones, then Reservation Enabled, ReadOnly, Quota Enabled, Quota and
		// Mountpoint. A volume with reservation on yields 15.
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Reservation Enabled", reservationEnabled?"Yes":"No", false));
		if(reservationEnabled)
			eventIdentificationData.add(new Triplet<String, String, Boolean>("Reservation", reservation, false));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("ReadOnly", readonly, false));

		if(isShare){
			eventIdentificationData.add(new Triplet<String, String, Boolean>("Quota Enabled", quotaEnabled?"Yes":"No", false));
			if(quotaEnabled)
				eventIdentificationData.add(new Triplet<String, String, Boolean>("Quota", quota, false));
			eventIdentificationData.add(new Triplet<String, String, Boolean>("Mountpoint", mountpoint, false));
		}
		// These are volume-only details, and thinProvisioning is rendered as "Thin" or "Thick".
		if(!isShare){
			eventIdentificationData.add(new Triplet<String, String, Boolean>("ACL Inheritance", aclInheritance, false));
			eventIdentificationData.add(new Triplet<String, String, Boolean>("Default LUN Size", defaultLUNSize, false));
			eventIdentificationData.add(new Triplet<String, String, Boolean>("Protocol", protocol, false));
			eventIdentificationData.add(new Triplet<String, String, Boolean>("Provisioned Type", thinProvisioning?"Thin":"Thick", false));
		}

		return eventIdentificationData; 
	}

	/**
	 * Read by SubProjectEventIF.getPoolName. The setters let an instance built with no arguments
	 * be filled in later.
	 */
	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

}
