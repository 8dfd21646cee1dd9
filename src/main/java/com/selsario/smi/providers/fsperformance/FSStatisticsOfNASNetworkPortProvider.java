package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.nasnetworkport.NASNetworkPortProvider;

/**
 * Associates SELSARIO_NASNetworkPort with SELSARIO_FSStatisticalData; the two provider classes follow
 * the same order as the class names.
 */
public class FSStatisticsOfNASNetworkPortProvider extends BaseAssociationProvider {
	public FSStatisticsOfNASNetworkPortProvider() {
		super("SELSARIO_NASNetworkPort", "SELSARIO_FSStatisticalData", "ManagedElement", "Stats",
			NASNetworkPortProvider.class, FSStatisticalDataProvider.class);
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_FSStatisticsOfNASNetworkPort";
	}
}
