/*
 * Expansion data for NVMe pools, typed on data-only disks, with pool type "NVMe".
 */
package com.selsario.skywalk.project.dto;

public class NVMePoolExpansionWizardData extends PoolExpansionWizardData<DataDisksDistribution> {

    public NVMePoolExpansionWizardData() {
        setPoolType("NVMe");
    }
}
