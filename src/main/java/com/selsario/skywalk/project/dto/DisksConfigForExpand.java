package com.selsario.skywalk.project.dto;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * This class contains information for disks to be added for pool Expand
 *
 */
public class DisksConfigForExpand {

   private String poolName;
   private Pool.SimplePoolType simplePoolType;
   private PoolCreationWizardData.PoolType poolType;

   //List of disks to be added for each vDev : Integer : Data and Metadisks Info
   private Map<Integer,DataMetaDisksConfig> disksMap = new HashMap<>();

   public Pool.SimplePoolType getSimplePoolType() {
      return simplePoolType;
   }

   public void setSimplePoolType(Pool.SimplePoolType simplePoolType) {
      this.simplePoolType = simplePoolType;
   }

   public PoolCreationWizardData.PoolType getPoolType() {
      return poolType;
   }

   public void setPoolType(PoolCreationWizardData.PoolType poolType) {
      this.poolType = poolType;
   }

   public String getPoolName() {
      return poolName;
   }

   public void setPoolName(String poolName) {
      this.poolName = poolName;
   }

   public Map<Integer,DataMetaDisksConfig> getDisksMap() {
      return disksMap;
   }

   public void setDisksMap(Map<Integer,DataMetaDisksConfig> disksMap) {
      this.disksMap = disksMap;
   }

}
