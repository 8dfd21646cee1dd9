/*
 * Holds eight Appliance objects, one per field named for a disk kind: HDD, then read, write, RW,
 * meta, generic, NVMe and data SSD. The three-argument constructor gives all eight the same
 * chassis model, revision and index. The empty constructor leaves every field null until its
 * setter is called.
 */
package com.selsario.skywalk.maintenance.dto;

public class UnusedDiskInfo {
	private Appliance unusedHDD;
	private Appliance unusedReadSSD;
	private Appliance unusedWriteSSD;
	private Appliance unusedRWSSD;
	private Appliance unusedMetaSSD;
	private Appliance unusedGenericSSD;
	private Appliance unusedNVMeSSD;
	private Appliance unusedDataSSD;
	
	/**
	 * All eight fields stay null here, so code that reads them must handle null or call the
	 * setters first.
	 */
	public UnusedDiskInfo(){}
	
	/**
	 * Each field gets its own new Appliance, so a change to one does not reach the others. A new
	 * disk-kind field needs the same three setter calls here, or it stays null after this
	 * constructor too.
	 */
	public UnusedDiskInfo(String model, String revision, int index){
		unusedHDD = new Appliance();
		unusedHDD.setChassisModel(model);
		unusedHDD.setChassisRevision(revision);
		unusedHDD.setChassisIndex(index);
		
		unusedReadSSD = new Appliance();
		unusedReadSSD.setChassisModel(model);
		unusedReadSSD.setChassisRevision(revision);
		unusedReadSSD.setChassisIndex(index);
		
		unusedWriteSSD = new Appliance();
		unusedWriteSSD.setChassisModel(model);
		unusedWriteSSD.setChassisRevision(revision);
		unusedWriteSSD.setChassisIndex(index);
		
		unusedRWSSD = new Appliance();
		unusedRWSSD.setChassisModel(model);
		unusedRWSSD.setChassisRevision(revision);
		unusedRWSSD.setChassisIndex(index);
		
		unusedMetaSSD = new Appliance();
		unusedMetaSSD.setChassisModel(model);
		unusedMetaSSD.setChassisRevision(revision);
		unusedMetaSSD.setChassisIndex(index);
		
		unusedGenericSSD = new Appliance();
		unusedGenericSSD.setChassisModel(model);
		unusedGenericSSD.setChassisRevision(revision);
		unusedGenericSSD.setChassisIndex(index);	
		
		unusedNVMeSSD = new Appliance();
		unusedNVMeSSD.setChassisModel(model);
		unusedNVMeSSD.setChassisRevision(revision);
		unusedNVMeSSD.setChassisIndex(index);

		unusedDataSSD = new Appliance();
		unusedDataSSD.setChassisModel(model);
		unusedDataSSD.setChassisRevision(revision);
		unusedDataSSD.setChassisIndex(index);
	}
	
	/**
	 * Getters return the stored Appliance itself, so changes made through it show up in this
	 * object.
	 */
	public Appliance getUnusedHDD() {
		return unusedHDD;
	}
	public void setUnusedHDD(Appliance unusedHDD) {
		this.unusedHDD = unusedHDD;
	}
	public Appliance getUnusedReadSSD() {
		return unusedReadSSD;
	}
	public void setUnusedReadSSD(Appliance unusedReadSSD) {
		this.unusedReadSSD = unusedReadSSD;
	}
	public Appliance getUnusedWriteSSD() {
		return unusedWriteSSD;
	}
	public void setUnusedWriteSSD(Appliance unusedWriteSSD) {
		this.unusedWriteSSD = unusedWriteSSD;
	}
	public Appliance getUnusedRWSSD() {
		return unusedRWSSD;
	}
	public void setUnusedRWSSD(Appliance unusedRWSSD) {
		this.unusedRWSSD = unusedRWSSD;
	}
	public Appliance getUnusedMetaSSD() {
		return unusedMetaSSD;
	}
	public void setUnusedMetaSSD(Appliance unusedMetaSSD) {
		this.unusedMetaSSD = unusedMetaSSD;
	}	
	
	/**
	 * The parameter is named unusedSSD, but it is stored only in the generic SSD field.
	 */
	public void setUnusedGenericSSD(Appliance unusedSSD){
		this.unusedGenericSSD = unusedSSD;
	}
	
	public Appliance getUnusedGenericSSD(){
		return unusedGenericSSD;
	}

	public void setUnusedDataSSD(Appliance unusedDataSSD){
		this.unusedDataSSD = unusedDataSSD;
	}
	
	public Appliance getUnusedDataSSD(){
		return unusedDataSSD;
	}

	public Appliance getUnusedNVMeSSD() {
		return unusedNVMeSSD;
	}

	public void setUnusedNVMeSSD(Appliance unusedNVMeSSD) {
		this.unusedNVMeSSD = unusedNVMeSSD;
	}

}
