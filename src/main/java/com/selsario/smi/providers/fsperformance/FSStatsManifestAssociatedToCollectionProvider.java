/*
 * Links the file-system statistics collection, in role Statistics, to its manifest collection, in
 * role ManifestCollection. It does so by passing the base association provider both class names,
 * then both role names, then both provider classes.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.common.BaseAssociationProvider;

public class FSStatsManifestAssociatedToCollectionProvider extends BaseAssociationProvider {

    public FSStatsManifestAssociatedToCollectionProvider() {
        super("SELSARIO_FSStatisticsCollection", "SELSARIO_FSStatisticsManifestCollection", "Statistics",
                "ManifestCollection", FSStatisticsCollectionProvider.class,
                FSStatisticsManifestCollectionProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_FSStatsManifestAssociatedToCollection";
    }
}
