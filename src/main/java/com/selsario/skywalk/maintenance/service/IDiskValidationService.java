/*
 * Declares three calls for disk validation: setting it up, requesting it for a disk list, and
 * getting a boolean result with a StringBuilder passed in for a report.
 */
package com.selsario.skywalk.maintenance.service;

import com.selsario.skywalk.maintenance.dto.Disk;

import java.util.List;

public interface IDiskValidationService {
	
	public void initDiskValidation();
	public void requestDiskValidation(List<Disk> diskList);
	public boolean getDiskValidationResult(List<Disk> diskList, StringBuilder report);
}
