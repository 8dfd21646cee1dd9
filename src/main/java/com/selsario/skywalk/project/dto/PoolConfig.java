/*
 * Describes a pool's vdev layout split by role (data, log, cache, spare, meta, rw, nvl) and turns
 * it into a space-separated device spec string. The full constructor stores each role and also
 * builds the children list. The role setters and setChildren change only their own field, so the
 * two views can drift apart after construction. getConfigString walks the roles in a fixed order,
 * adding section keywords and slice suffixes according to its flags, and the disk helpers flatten
 * roles into lists through VDevice.
 */
package com.selsario.skywalk.project.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.maintenance.dto.Disk;

import java.util.ArrayList;
import java.util.List;

public class PoolConfig extends BaseDomain {
	
	private static final long serialVersionUID = -2903636834907066766L;
	
	/**
	 * Starts empty and is filled only by the full constructor; rw is never added to it.
	 */
	private List<VDevice> children = new ArrayList<VDevice>();
	private String devName;
	private int poolState;
	private String action;
	private VDevice data;
	private VDevice log;
	private VDevice cache;
	private VDevice spare;
	private VDevice rw;
	private VDevice meta;
	private VDevice nvl;
	
	public PoolConfig() {
	}
	
	/**
	 * Stores every role and appends the non-null ones to children in the order meta, data, log,
	 * cache, spare, nvl. rw has no parameter and stays null.
	 */
	public PoolConfig(String name, int state, String action, VDevice data, VDevice log,
	                  VDevice cache, VDevice spare, VDevice meta, VDevice nvl) {
		setDevName(name);
		setPoolState(state);
		setAction(action);
		setData(data);
		setLog(log);
		setCache(cache);
		setSpare(spare);
		setMeta(meta);
		setNvl(nvl);

		if (meta != null) { //meta is added first
			children.add(meta);
		}

		if (data != null) {
			children.add(data);
		}
		
		if (log != null) {
			children.add(log);
		}
		
		if (cache != null) {
			children.add(cache);
		}
		
		if (spare != null) {
			children.add(spare);
		}

		if (nvl != null) {
			children.add(nvl);
		}
	}
	
	public void setDevName(String name) {
		this.devName = name;
	}
	
	public String getDevName() {
		return this.devName;
	}
	
	public void setData(VDevice data) {
		this.data = data;
	}
	
	public VDevice getData() {
		return this.data;
	}
	
	public void setLog(VDevice log) {
		this.log = log;
	}
	
	public VDevice getLog() {
		return this.log;
	}
	
	public void setCache(VDevice cache) {
		this.cache = cache;
	}
	
	public VDevice getCache() {
		return this.cache;
	}
	
	public void setSpare(VDevice spare) {
		this.spare = spare;
	}
	
	public VDevice getSpare() {
		return this.spare;
	}
	
	public List<VDevice> getChildren() {
		return children;
	}
	
	public void setChildren(List<VDevice> value) {
		children = value;
	}
	
	public void setMeta(VDevice meta) {
		this.meta = meta;
	}
	
	public VDevice getMeta() {
		return this.meta;
	}
	
	public void setRw(VDevice rw) {
		this.rw = rw;
	}
	
	public VDevice getRw() {
		return this.rw;
	}
	
	public String getAction() {
		return action;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public VDevice getNvl() {
		return nvl;
	}
	
	public void setNvl(VDevice nvl) {
		this.nvl = nvl;
	}
	
	/**
	 * Every token is appended with a leading space, so a non-empty result starts with a space and
	 * a config with no devices yields "".
	 */
	@JsonIgnore
	public String getConfigString(boolean dryrun, boolean includingRWLog,
	                              boolean allssdHybridPool, boolean iflash) {
		String result = "";
		if (this.data != null && this.data.getChildren() != null) {
			for (VDevice vdev : this.data.getChildren()) {
				// Mirror and raidz* groups are written only when they hold at least two disks;
				// otherwise the whole group is left out. For example, [mirror{c1,c2}, c3] gives "
				// mirror c1 c2 c3".
				if (vdev.getDevName().equals("mirror") ||
				    vdev.getDevName().startsWith("raidz") ) {
					if(vdev.getChildren().size() >= 2){
					result += " " + vdev.getDevName();
					for (VDevice disk : vdev.getChildren()) {
						result += " " + disk.getDevName();
					}
					}
				} else {
					// this is single drive
					result += " " + vdev.getDevName();
				}
			}
		}
		
		if (this.spare != null && this.spare.getChildren() != null &&
		    this.spare.getChildren().size() > 0) {
			result = result + " " + "spare";
			for (VDevice vdev : this.spare.getChildren()) {
				result += " " + vdev.getDevName();
			}
		}
		
		boolean cacheExists = false;
		if (this.cache != null && this.cache.getChildren() != null &&
		    this.cache.getChildren().size() > 0) {
			result = result + " " + "cache";
			for (VDevice vdev : this.cache.getChildren()) {
				result += " " + vdev.getDevName();
			}
			cacheExists = true;
		}
		
		// rw devices go under a cache keyword, reusing the one the cache section already wrote.
		// Outside a dry run each gets an s1 suffix, e.g. rw [d1,d2] with no cache gives " cache
		// d1s1 d2s1".
		if (this.rw != null && this.rw.getChildren() != null &&
		    this.rw.getChildren().size() > 0) {
			if (!cacheExists) {
				result = result + " " + "cache";
			}
			for (VDevice vdev : this.rw.getChildren()) {
				if(dryrun) {
					result += " " + vdev.getDevName();
				} else {
					result += " " + vdev.getDevName() +"s1";
				}
			}
		}

		boolean logExists = false;
		if (this.log != null && this.log.getChildren() != null &&
		    this.log.getChildren().size() > 0) {
			result = result + " " + "log";
			for (VDevice vdev : this.log.getChildren()) {
				// In the log section a mirror is written only with exactly two disks; any other
				// name is written as a single device.
				if (vdev.getDevName().equals("mirror")) {
					if(vdev.getChildren().size() == 2) {
						result += " " + vdev.getDevName();
						for (VDevice disk : vdev.getChildren()) {
							result += " " + disk.getDevName();
						}
					}
				} else {
					// this is single drive
					result += " " + vdev.getDevName();
				}
			}
			logExists = true;
		}

		// Only for real runs with includingRWLog are rw disks written again, as s0 slices under
		// log.
		if (!dryrun && includingRWLog) {
			if (this.rw != null && this.rw.getChildren() != null) {
				int numDisks = this.rw.getChildren().size();
				if (numDisks > 0) {
					if (!logExists) {
						result = result + " " + "log";
						logExists = true;
					}
					// Pairs disks two at a time into mirrors, and a lone disk is written alone.
					// With 3 disks, i=0 writes "mirror d1s0 d2s0", then 3-0==3 stops and d3 is
					// left out. With 4 disks two mirrors are written. With 5, the break at i=2
					// leaves d5 out.
					for (int i = 0; i < numDisks; i += 2) {
						if (numDisks == 1) {
							// this is single drive
							result += " " + this.rw.getChildren().get(i).getDevName() + "s0";
							break;
						}
						// this is a mirror
						result += " " + "mirror" + " " +
						          this.rw.getChildren().get(i).getDevName() + "s0";
						result += " " + this.rw.getChildren().get(i + 1).getDevName() + "s0";

						if (numDisks - i == 3) {
							// the remaining disk is not paired, stop here
							break;
						}
					}
				}
			}

			// For hybrid all-SSD pools that are not iflash, meta devices also appear under log as
			// s0 slices; the meta section below lists the same disks again.
			if (allssdHybridPool && !iflash) {
				if (this.meta != null && this.meta.getChildren() != null &&
				    this.meta.getChildren().size() > 0) {
					if (!logExists) {
						result = result + " " + "log";
					}
					for (VDevice vdev : this.meta.getChildren()) {
						// As in the meta section below, iflashz and raidz groups are written with any
						// disk count, their disks as s0 slices.
						if (vdev.getDevName().equals("mirror") ||
						    vdev.getDevName().startsWith(Pool.RedundancyType.IFLASHZ.getIflashValue()) ||
						    vdev.getDevName().startsWith(Pool.RedundancyTypeForExpansion.RAIDZ.getIflashValue())) {
							if (vdev.getChildren().size() == 2 || !vdev.getDevName().equals("mirror")) {
								result += " " + vdev.getDevName();
								for (VDevice disk : vdev.getChildren()) {
										result += " " + disk.getDevName() + "s0";
								}
							}
						} else {
							// this is single drive
							result += " " + vdev.getDevName() + "s0";
						}
					}
				}
			}

		}

		// The meta section is written in every mode, dry run included; only the s1 suffix depends
		// on the flags.
		if (this.meta != null && this.meta.getChildren() != null &&
		    this.meta.getChildren().size() > 0) {
			result = result + " " + "meta";
			for (VDevice vdev : this.meta.getChildren()) {
			  String devName = null;
				if (vdev.getDevName().equals("mirror") ||
				    vdev.getDevName().startsWith(Pool.RedundancyType.IFLASHZ.getIflashValue()) ||
				    vdev.getDevName().startsWith(Pool.RedundancyTypeForExpansion.RAIDZ.getIflashValue())) {
					// A mirror qualifies only with exactly two disks, while iflashz* and raidz*
					// groups qualify with any count.
					if (vdev.getChildren().size() == 2 || //mirror
					    vdev.getDevName().startsWith(Pool.RedundancyType.IFLASHZ.getIflashValue()) ||
					    vdev.getDevName().startsWith(Pool.RedundancyTypeForExpansion.RAIDZ.getIflashValue())
					) {
						result += " " + vdev.getDevName();
						for (VDevice disk : vdev.getChildren()) {
							// s1 is added only in a real run on a hybrid non-iflash pool, e.g.
							// disk m1 becomes m1s1. With includingRWLog set, this is the
							// counterpart of its m1s0 slice under log.
							if(allssdHybridPool && !iflash && !dryrun) {
								devName=disk.getDevName()+"s1";
							} else {
								devName=disk.getDevName();
							}
							result += " " + devName;
						}
					}
				} else {
					// this is single drive
					if(allssdHybridPool && !iflash && !dryrun) {
						devName=vdev.getDevName()+"s1";
					} else {
						devName=vdev.getDevName();
					}
					result += " " + devName;
				}
			}
		}
		
		return result;
	}
	
	public void setPoolState(int poolState) {
		this.poolState = poolState;
	}
	
	public int getPoolState() {
		return poolState;
	}
	
	/**
	 * Picks the role's VDevice and returns the disk list that VDevice gives. A null role, or an
	 * enum value outside the six cases, yields a new empty list.
	 */
	@JsonIgnore
	public List<Disk> getDisks(VDevType type) {
		VDevice vdev = null;
		
		switch (type) {
		case DATA:
			vdev = this.getData();
			break;
		case LOG:
			vdev = this.getLog();
			break;
		case SPARE:
			vdev = this.getSpare();
			break;
		case CACHE:
			vdev = this.getCache();
			break;
		case META:
			vdev = this.getMeta();
			break;
		case RW:
			vdev = this.getRw();
			break;
		default:
			return new ArrayList<Disk>();
		}
		
		List<Disk> diskList = new ArrayList<Disk>();
		if (vdev != null) {
			diskList = vdev.getDiskList();
		}
		return diskList;
	}
	
	/**
	 * Uses the same role selection as getDisks but returns names from getDiskNamesList.
	 */
	@JsonIgnore
	public List<String> getDisksNames(VDevType type) {
		VDevice vdev = null;
		
		switch (type) {
		case DATA:
			vdev = this.getData();
			break;
		case LOG:
			vdev = this.getLog();
			break;
		case SPARE:
			vdev = this.getSpare();
			break;
		case CACHE:
			vdev = this.getCache();
			break;
		case META:
			vdev = this.getMeta();
			break;
		case RW:
			vdev = this.getRw();
			break;
		default:
			return new ArrayList<String>();
		}
		
		List<String> diskList = new ArrayList<String>();
		if (vdev != null) {
			diskList = vdev.getDiskNamesList();
		}
		return diskList;
	}
	
	/**
	 * Concatenates names in the order data, log, spare, cache, meta, rw, which differs from the
	 * children order and includes rw. Names are not de-duplicated, so a disk listed under two
	 * roles appears twice.
	 */
	@JsonIgnore
	public ArrayList<String> getAllPoolDisksNames() {
		ArrayList<String> allPoolDisks = new ArrayList<String>();
		allPoolDisks.addAll(getDisksNames(VDevType.DATA));
		allPoolDisks.addAll(getDisksNames(VDevType.LOG));
		allPoolDisks.addAll(getDisksNames(VDevType.SPARE));
		allPoolDisks.addAll(getDisksNames(VDevType.CACHE));
		allPoolDisks.addAll(getDisksNames(VDevType.META));
		allPoolDisks.addAll(getDisksNames(VDevType.RW));
		return allPoolDisks;
	}
	
	/**
	 * returns all the disks in the pool
	 */
	@JsonIgnore
	public List<Disk> getAllPoolDisks() {
		// A fresh list is built on each call, so adding to the result leaves the config unchanged;
		// the role order matches getAllPoolDisksNames.
		List<Disk> diskList = new ArrayList<Disk>();
		diskList.addAll(getDisks(VDevType.DATA));
		diskList.addAll(getDisks(VDevType.LOG));
		diskList.addAll(getDisks(VDevType.SPARE));
		diskList.addAll(getDisks(VDevType.CACHE));
		diskList.addAll(getDisks(VDevType.META));
		diskList.addAll(getDisks(VDevType.RW));
		return diskList;
	}
	
}
