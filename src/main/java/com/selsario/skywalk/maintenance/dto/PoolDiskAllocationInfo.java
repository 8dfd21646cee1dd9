/*
 * Keeps, under one pool name, four maps from string keys to counts: one each for data, meta, cache
 * and spare disks. The maps start empty.
 */
package com.selsario.skywalk.maintenance.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.HashMap;
import java.util.Map;

/**
 *  This class is used to capture the disk allocation across the pools
 *  
 */
public class PoolDiskAllocationInfo extends BaseDomain {
  private static final long serialVersionUID = 1L;
  private String poolName;
  /**
   * Each map starts as its own empty HashMap, so a new object never returns null from a getter
   * unless a setter stored null.
   */
  private Map<String, Integer> dataDiskCountMap = new HashMap<String, Integer>();
  private Map<String, Integer> metaDiskCountMap = new HashMap<String, Integer>();
  private Map<String, Integer> cacheDiskCountMap = new HashMap<String, Integer>();
  private Map<String, Integer> spareDiskCountMap = new HashMap<String, Integer>();
  /**
   * This is the only constructor, so the pool name must be given up front. setPoolName can still
   * change it later.
   */
  public PoolDiskAllocationInfo(String poolName) {
    this.poolName = poolName;
  }
  
  public String getPoolName() {
    return poolName;
  }
  public void setPoolName(String poolName) {
    this.poolName = poolName;
  }
  /**
   * Returns the stored map itself, not a copy, so counts put into it change this object directly.
   */
  public Map<String, Integer> getDataDiskCountMap() {
    return dataDiskCountMap;
  }
  /**
   * Replaces the map reference as given. Passing null makes later getDataDiskCountMap calls return
   * null.
   */
  public void setDataDiskCountMap(Map<String, Integer> dataDiskCountMap) {
    this.dataDiskCountMap = dataDiskCountMap;
  }
  public Map<String, Integer> getMetaDiskCountMap() {
    return metaDiskCountMap;
  }
  public void setMetaDiskCountMap(Map<String, Integer> metaDiskCountMap) {
    this.metaDiskCountMap = metaDiskCountMap;
  }
  public Map<String, Integer> getCacheDiskCountMap() {
    return cacheDiskCountMap;
  }
  public void setCacheDiskCountMap(Map<String, Integer> cacheDiskCountMap) {
    this.cacheDiskCountMap = cacheDiskCountMap;
  }
  public Map<String, Integer> getSpareDiskCountMap() {
    return spareDiskCountMap;
  }
  public void setSpareDiskCountMap(Map<String, Integer> spareDiskCountMap) {
    this.spareDiskCountMap = spareDiskCountMap;
  }    
}
