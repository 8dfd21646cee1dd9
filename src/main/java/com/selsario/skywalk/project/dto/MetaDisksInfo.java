/*
 * Reports a meta disk count and the meta capacity that can still be added, as a serializable
 * value. Both fields default to zero, and no units or ranges are enforced; the cache-aware
 * subclass reuses both fields.
 */
package com.selsario.skywalk.project.dto;

import java.io.Serializable;

public class MetaDisksInfo implements Serializable {

    /**
     * Fixed version number checked during Java deserialization; changing it breaks reading
     * previously serialized instances.
     */
    private static final long serialVersionUID = 1L;

    private int metaDisksCount;
    private double expandableMetaUsableCapacity;

    /**
     * @return the metaDisksCount
     */
    public int getMetaDisksCount() {
        return metaDisksCount;
    }

    /**
     * @param metaDisksCount
     *            the metaDisksCount to set
     */
    public void setMetaDisksCount(int metaDisksCount) {
        this.metaDisksCount = metaDisksCount;
    }

    /**
     * @return the expandableMetaUsableCapacity
     */
    public double getExpandableMetaUsableCapacity() {
        return expandableMetaUsableCapacity;
    }

    /**
     * @param expandableMetaUsableCapacity
     *            the expandableMetaUsableCapacity to set
     */
    public void setExpandableMetaUsableCapacity(double expandableMetaUsableCapacity) {
        this.expandableMetaUsableCapacity = expandableMetaUsableCapacity;
    }

}
