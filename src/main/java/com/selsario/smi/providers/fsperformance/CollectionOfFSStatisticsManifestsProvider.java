/*
 * Defines the SELSARIO_CollectionOfFSStatisticsManifests association, a Collection-to-Member link
 * from the statistics manifest collection to the manifests it contains.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.common.BaseAssociationProvider;

/**
 * Association that links a SELSARIO_FSStatisticsManifestCollection (role Collection) to each
 * SELSARIO_FSStatisticsManifest (role Member).
 */
public class CollectionOfFSStatisticsManifestsProvider
    extends BaseAssociationProvider
{
    public CollectionOfFSStatisticsManifestsProvider()
    {
        // Same role pair as CollectionOfFSStatisticsProvider; only the endpoint classes and
        // providers differ.
        super("SELSARIO_FSStatisticsManifestCollection",
              "SELSARIO_FSStatisticsManifest",
              "Collection",
              "Member",
              FSStatisticsManifestCollectionProvider.class,
              FSStatisticsManifestProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_CollectionOfFSStatisticsManifests";
    }
}
