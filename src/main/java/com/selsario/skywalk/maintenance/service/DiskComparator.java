/*
 * Orders disks first by size when a SizeMode asks for it, then by chassis, bay and disk index,
 * each smallest first.
 */
package com.selsario.skywalk.maintenance.service;

import com.selsario.skywalk.maintenance.dto.Disk;

import java.util.Comparator;

public class DiskComparator implements Comparator<Disk> {
	protected SizeMode sizeMode;
	
	/**
	 * The default ignores size. A null mode passed to the other constructor behaves the same,
	 * because neither size branch matches it.
	 */
	public DiskComparator(){
		sizeMode = SizeMode.IGNORE_SIZE;
	}
	
	public DiskComparator(SizeMode mode){
		sizeMode = mode;
	}
	
	@Override
	public int compare(Disk x, Disk y) {
		if(this.sizeMode == SizeMode.LARGE_FIRST){
			if (x.getSize() > y.getSize()){
				return -1;
			}else if (x.getSize() < y.getSize()){
				return 1;
			}
		}else if(this.sizeMode == SizeMode.SMALL_FIRST){
			if (x.getSize() > y.getSize()){
				return 1;
			}else if (x.getSize() < y.getSize()){
				return -1;
			}			
		}
		
		// Disks of equal size fall through to position. For example, chassis 1 bay 3 against
		// chassis 1 bay 2 returns 1, and identical positions return 0.
		if (x.getChassisIndex() > y.getChassisIndex()){
			return 1;
		} else if (x.getChassisIndex() < y.getChassisIndex()){
			return -1;
		} else {
			if (x.getBayIndex() > y.getBayIndex()){
				return 1;
			} else if (x.getBayIndex() < y.getBayIndex()){
				return -1;
			} else {
				if (x.getDiskIndex() > y.getDiskIndex()){
					return 1;
				} else if (x.getDiskIndex() < y.getDiskIndex()){
					return -1;
				}
			}
		}
		
		return 0;
	}

}
