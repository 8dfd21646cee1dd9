/*
 * Links each local file system to its statistical data by handing the base association provider
 * the two class names, the role names ManagedElement and Stats, and the two provider classes;
 * getClassName names the association itself.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.filesystem.LocalFSProvider;

/**
 * Associates SELSARIO_LocalFS with SELSARIO_FSStatisticalData, passing names and provider classes in
 * matching order.
 */
public class FSStatisticsOfLocalFSProvider extends BaseAssociationProvider {
	public FSStatisticsOfLocalFSProvider() {
		super("SELSARIO_LocalFS", "SELSARIO_FSStatisticalData", "ManagedElement", "Stats",
				LocalFSProvider.class, FSStatisticalDataProvider.class);
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_FSStatisticsOfLocalFS";
	}
}
