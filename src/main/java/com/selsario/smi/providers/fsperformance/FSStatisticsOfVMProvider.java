/*
 * Links logical files to statistical data by passing the base association provider the two class
 * names, the ManagedElement and Stats roles and their two providers; getClassName reports the
 * association as SELSARIO_FSStatisticsOfVM.
 */
package com.selsario.smi.providers.fsperformance;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.selsario.smi.providers.filesystem.LogicalFileProvider;

/**
 * Associates SELSARIO_LogicalFile with SELSARIO_FSStatisticalData, passing names and provider classes
 * in matching order.
 */
public class FSStatisticsOfVMProvider extends BaseAssociationProvider {
	public FSStatisticsOfVMProvider() {
		super("SELSARIO_LogicalFile", "SELSARIO_FSStatisticalData", "ManagedElement", "Stats",
				LogicalFileProvider.class, FSStatisticalDataProvider.class);
	}
	
	@Override
	protected String getClassName() {
		return "SELSARIO_FSStatisticsOfVM";
	}
}
