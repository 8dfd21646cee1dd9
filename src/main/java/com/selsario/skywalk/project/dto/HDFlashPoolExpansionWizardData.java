/*
 * Hybrid expansion data whose constructor overwrites the parent's "HYBRID" pool type with
 * "FLASH_HD".
 */
package com.selsario.skywalk.project.dto;

public class HDFlashPoolExpansionWizardData extends HybridPoolExpansionWizardData {

    public HDFlashPoolExpansionWizardData() {
        setPoolType("FLASH_HD");
    }
}
