package com.selsario.skywalk.healthcheck.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.service.scheduler.dto.Schedule;

/**
 * The health check schedule: a row of health_check_scheduler (type, category, mail address) and the
 * scheduler row that runs it.
 */
public class HCScheduler extends BaseDomain {

	private static final long serialVersionUID = 1L;

	/**
	 * Kind of health check, passed to the launcher script as its type.
	 */
	public enum HCType {
		ALL("ALL"), HA("HA");

		private final String type;

		HCType(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}

	private HCType healthCheckType;
	private String category;
	private String emailid;
	private boolean defaultEmail;
	private Schedule schedule;

	public HCType getHealthCheckType() {
		return healthCheckType;
	}

	public void setHealthCheckType(HCType healthCheckType) {
		this.healthCheckType = healthCheckType;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getEmailid() {
		return emailid;
	}

	public void setEmailid(String emailid) {
		this.emailid = emailid;
	}

	public boolean isDefaultEmail() {
		return defaultEmail;
	}

	public void setDefaultEmail(boolean defaultEmail) {
		this.defaultEmail = defaultEmail;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}
}
