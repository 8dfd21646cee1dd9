package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.filesystem.FileShareProvider;

/**
 * Associates SELSARIO_FileShare with SELSARIO_FSStatisticalData; class names, roles and provider
 * classes are given in matching order.
 */
public class FSStatisticsOfFileShareProvider extends BaseAssociationProvider {
	public FSStatisticsOfFileShareProvider() {
		super("SELSARIO_FileShare", "SELSARIO_FSStatisticalData", "ManagedElement", "Stats",
				FileShareProvider.class, FSStatisticalDataProvider.class);
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_FSStatisticsOfFileShare";
	}
}
