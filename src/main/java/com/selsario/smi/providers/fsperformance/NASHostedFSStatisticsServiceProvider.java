/*
 * Associates the array, in role Antecedent, with the file-system statistics service, in role
 * Dependent. It gives the base association provider each end's class name, role name and provider
 * class.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.array.ArrayProvider;
import com.selsario.smi.providers.common.BaseAssociationProvider;

public class NASHostedFSStatisticsServiceProvider extends BaseAssociationProvider {

    public NASHostedFSStatisticsServiceProvider() {
        super("SELSARIO_Array", "SELSARIO_FSStatisticsService", "Antecedent", "Dependent",
                ArrayProvider.class, FSStatisticsServiceProvider.class);
    }

    @Override
    protected String getClassName() {
        return "SELSARIO_NASHostedFSStatisticsService";
    }
}
