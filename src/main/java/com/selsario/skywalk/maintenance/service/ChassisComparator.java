/*
 * Orders chassis by chassis index, smallest first. Equal indexes return 0, so a stable sort keeps
 * their input order.
 */
package com.selsario.skywalk.maintenance.service;

import com.selsario.skywalk.maintenance.dto.Chassis;

import java.util.Comparator;

public class ChassisComparator implements Comparator<Chassis> {

	@Override
	public int compare(Chassis x, Chassis y) {
		if (x.getChassisIndex() > y.getChassisIndex()){
			return 1;
		} else if (x.getChassisIndex() < y.getChassisIndex()){
			return -1;
		}
		
		return 0;
	}

}
