package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.maintenance.dto.Disk;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the disks chosen for meta and for read/write cache. Both lists start empty rather than
 * null.
 */
public class MetaDisksConfig {

    private List<Disk> metaDisksList = new ArrayList<Disk>();
    private List<Disk> rwCacheDisksList = new ArrayList<Disk>();

    /**
     * @return the metaDisksList
     */
    public List<Disk> getMetaDisksList() {
        return metaDisksList;
    }

    /**
     * @param metaDisksList
     *            the metaDisksList to set
     */
    public void setMetaDisksList(List<Disk> metaDisksList) {
        // Replaces the list reference as given, including null, so the empty default no longer
        // holds after this call.
        this.metaDisksList = metaDisksList;
    }

    /**
     * @return the rwCacheDisksList
     */
    public List<Disk> getRwCacheDisksList() {
        return rwCacheDisksList;
    }

    /**
     * @param rwCacheDisksList
     *            the rwCacheDisksList to set
     */
    public void setRwCacheDisksList(List<Disk> rwCacheDisksList) {
        this.rwCacheDisksList = rwCacheDisksList;
    }

}
