/*
 * Associates a controller, in role Antecedent, with the file-system statistics collection, in role
 * Dependent. It gives the base association provider both class names, both role names and the
 * provider class for each end.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.mcs.ControllerProvider;

public class NASHostedFSStatisticsCollectionProvider extends BaseAssociationProvider {

    public NASHostedFSStatisticsCollectionProvider() {
        super("SELSARIO_Controller", "SELSARIO_FSStatisticsCollection", "Antecedent", "Dependent",
                ControllerProvider.class, FSStatisticsCollectionProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_NASHostedFSStatisticsCollection";
    }
}
