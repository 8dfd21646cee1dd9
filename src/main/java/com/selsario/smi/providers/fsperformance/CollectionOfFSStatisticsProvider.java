/*
 * Defines the SELSARIO_CollectionOfFSStatistics association, a Collection-to-Member link from the
 * statistics collection to each statistical data instance.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Association that links a SELSARIO_FSStatisticsCollection (role Collection) to each
 * SELSARIO_FSStatisticalData (role Member).
 */
public class CollectionOfFSStatisticsProvider
    extends BaseAssociationProvider
{

    public CollectionOfFSStatisticsProvider()
    {
        // Collection and Member roles follow the order of the class names before them.
        super("SELSARIO_FSStatisticsCollection",
              "SELSARIO_FSStatisticalData",
              "Collection",
              "Member",
              FSStatisticsCollectionProvider.class,
              FSStatisticalDataProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_CollectionOfFSStatistics";
    }
}
