/*
 * Pairs each alert schedule with an integer code and finds the schedule for a given code.
 */
package com.selsario.skywalk.monitoring;

public enum AlertSchedule {
	DAY(0), WEEK(1), MONTH(2), YEAR(3);
	public final int code;
	
	private  AlertSchedule(int schedule){
		code=schedule;
	}

	public static AlertSchedule fromCode(int code) {
		for (AlertSchedule e : AlertSchedule.class.getEnumConstants() ) {
			if (e.code == code ) {
				return e;
			}
		}
		// Codes other than 0 to 3 return null.
		return null;
	}
}
