/*
 * Carries one chosen layout of disks for a pool: the pool's simple type and wizard type, plus six
 * disk lists split by role. The roles are active data, spare data, active meta, spare meta, and
 * meta and data disks left unused. Every list starts empty, so a fresh instance reports no disks
 * rather than null. The getters hand out the stored list itself and the setters keep the list they
 * are given, so a caller that edits a returned list changes this object.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.maintenance.dto.Disk;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This class contains the information of different disks to be added as data
 * and meta disks.
 *
 */
public class DisksConfig {

    /**
     * Both pool-type fields start null until their setters are called.
     */
    private Pool.SimplePoolType simplePoolType;
    private PoolCreationWizardData.PoolType poolType;
    /**
     * Created eagerly so callers can add to getDataDisksList() without first calling a setter.
     */
    private List<Disk> dataDisksList = new ArrayList<Disk>();
    private List<Disk> spareDataDisksList = new ArrayList<Disk>();
    private List<Disk> metaDisksList = new ArrayList<Disk>();
    private List<Disk> spareMetaDisksList = new ArrayList<Disk>();
    /**
     * Disks left out of the layout are kept apart from spares, so they are not counted as part of
     * the pool.
     */
    private List<Disk> unusedMetaDisksList = new ArrayList<>();
    private List<Disk> unusedDataDisksList = new ArrayList<>();

    /**
     * Returns the live list, not a copy.
     */
    public List<Disk> getUnusedMetaDisksList() {
		return unusedMetaDisksList;
	}

	/**
	 * Stores the given reference as is. Passing null makes the getter return null.
	 */
	public void setUnusedMetaDisksList(List<Disk> unusedMetaDisksList) {
		this.unusedMetaDisksList = unusedMetaDisksList;
	}

	public List<Disk> getUnusedDataDisksList() {
		return unusedDataDisksList;
	}

	public void setUnusedDataDisksList(List<Disk> unusedDataDisksList) {
		this.unusedDataDisksList = unusedDataDisksList;
	}

	public Pool.SimplePoolType getSimplePoolType() {
        return simplePoolType;
    }

    public void setSimplePoolType(final Pool.SimplePoolType simplePoolType) {
        this.simplePoolType = simplePoolType;
    }

    public PoolCreationWizardData.PoolType getPoolType() {
        return poolType;
    }

    public void setPoolType(final PoolCreationWizardData.PoolType poolType) {
        this.poolType = poolType;
    }

    public List<Disk> getDataDisksList() {
        return this.dataDisksList;
    }

    public void setDataDisksList(final List<Disk> dataDisksList) {
        this.dataDisksList = dataDisksList;
    }

    public List<Disk> getSpareDataDisksList() {
        return this.spareDataDisksList;
    }

    public void setSpareDataDisksList(final List<Disk> spareDataDisksList) {
        this.spareDataDisksList = spareDataDisksList;
    }

    public List<Disk> getMetaDisksList() {
        return this.metaDisksList;
    }

    public void setMetaDisksList(final List<Disk> metaDisksList) {
        this.metaDisksList = metaDisksList;
    }

    public List<Disk> getSpareMetaDisksList() {
        return this.spareMetaDisksList;
    }

    public void setSpareMetaDisksList(final List<Disk> spareMetaDisksList) {
        this.spareMetaDisksList = spareMetaDisksList;
    }

}
