/*
 * Extends Chassis with a list of SSDs and derives a model string from it.
 */
package com.selsario.skywalk.maintenance.dto;

import java.util.ArrayList;
import java.util.List;

public class JBOD extends Chassis {
	private static final long serialVersionUID = 8071363297488405159L;
	public List<Disk> ssdList = new ArrayList<Disk>();
	
	
	public String getUpdatedChassisModel(){
		String baseModel = super.getChassisModel();
		String resultModel = baseModel;
		
		// The model changes only if it starts with J and at least two listed SSDs are of type meta
		// or RW-meta. In that case the first 000 becomes 100 and the first B is removed. For
		// example, J2000B becomes J2100B and then J2100.
		if (baseModel.startsWith("J")){
			int ssdCount = ssdList.size();
			
			if (ssdCount >= 2){
				int metaDisk = 0;
				for (Disk d : ssdList){
					if (d.getDiskType().equals(Disk.TYPE_META_SSD) || d.getDiskType().equals(Disk.TYPE_RW_META_SSD)){
						metaDisk++;
					}
				}
				
				if (metaDisk >= 2){
					resultModel = baseModel.replaceFirst("000", "100");
					resultModel = resultModel.replaceFirst("B", "");	 	
				}
			}
		}
		
		return resultModel;
	}
	
}
