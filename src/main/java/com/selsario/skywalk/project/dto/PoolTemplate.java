/*
 * Describes a pool layout template: an enum of template types, the pool wizard data entries for
 * the template, and an optional warning message. Each enum constant carries a string, which
 * toString returns, and getPoolType maps such a string back to a constant. The wizard list starts
 * as an empty ArrayList, so entries can be added before any setter runs.
 */
package com.selsario.skywalk.project.dto;

import java.util.ArrayList;
import java.util.List;

public class PoolTemplate {

    public enum PoolTemplateType {
        ONE_HYBRID("ONE_HYBRID"), 
        ONE_ALLFLASH("ONE_ALLFLASH"), 
        ONE_HDFLASH("ONE_HDFLASH"), 
        TWO_HYBRID("TWO_HYBRID"),
        TWO_ALLFLASH("TWO_ALLFLASH"),
        TWO_HDFLASH("TWO_HDFLASH"),
        ONE_HYBRID_ONE_ALLFLASH("ONE_HYBRID_ONE_ALLFLASH"),
        ONE_NVMe("ONE_NVMe"),
        TWO_NVMe("TWO_NVMe"),
        ONE_NVMe_ONE_ALLFLASH("ONE_NVMe_ONE_ALLFLASH"),
        ONE_NVMe_ONE_HYBRID("ONE_NVMe_ONE_HYBRID"),
        NONE("NONE");

        /**
         * For every constant this text equals the constant's own name, so toString and name() give
         * the same result.
         */
        private final String poolTTypeString;

        PoolTemplateType(String type) {
            this.poolTTypeString = type;
        }

        /**
         * Returns the declared text; for example, TWO_HDFLASH prints as "TWO_HDFLASH".
         */
        public String toString() {
            return this.poolTTypeString;
        }

        /**
         * Matching is exact and case-sensitive: "ONE_NVMe" gives ONE_NVMe, while "ONE_NVME" gives
         * null. Any string without a case below returns null, and a null argument throws
         * NullPointerException from the string switch.
         */
        public static PoolTemplateType getPoolType(String type) {
            PoolTemplateType poolTType = null;
            switch(type) {
            case ("ONE_HYBRID"):
                poolTType = PoolTemplateType.ONE_HYBRID;
                break;
            case ("ONE_ALLFLASH"):
                poolTType = PoolTemplateType.ONE_ALLFLASH;
                break;
            case ("ONE_HDFLASH"):
                poolTType = PoolTemplateType.ONE_HDFLASH;
                break;
            case ("TWO_HYBRID"):
                poolTType = PoolTemplateType.TWO_HYBRID;
                break;
            case ("TWO_ALLFLASH"):
                poolTType = PoolTemplateType.TWO_ALLFLASH;
                break;
            case ("TWO_HDFLASH"):
                poolTType = PoolTemplateType.TWO_HDFLASH;
                break;
            case ("ONE_HYBRID_ONE_ALLFLASH"):
                poolTType = PoolTemplateType.ONE_HYBRID_ONE_ALLFLASH;
                break;
            case ("ONE_NVMe"):
                poolTType = PoolTemplateType.ONE_NVMe;
                break;
            case ("TWO_NVMe"):
                poolTType = PoolTemplateType.TWO_NVMe;
                break;
            case ("ONE_NVMe_ONE_ALLFLASH"):
                poolTType = PoolTemplateType.ONE_NVMe_ONE_ALLFLASH;
                break;
            case ("ONE_NVMe_ONE_HYBRID"):
                poolTType = PoolTemplateType.ONE_NVMe_ONE_HYBRID;
                break;
            }
            return poolTType;
        }
    }

    private PoolTemplateType poolTemplateType;

    /**
     * This empty list is replaced wholesale by setPoolWizards, which stores whatever reference it
     * receives, including null.
     */
    private List<PoolWizardData> poolWizards = new ArrayList<PoolWizardData>();

    private String warningMessage;

    public PoolTemplateType getPoolTemplateType() {
        return poolTemplateType;
    }

    public void setPoolTemplateType(PoolTemplateType poolTemplateType) {
        this.poolTemplateType = poolTemplateType;
    }

    public List<PoolWizardData> getPoolWizards() {
        return poolWizards;
    }

    public void setPoolWizards(List<PoolWizardData> poolWizards) {
        this.poolWizards = poolWizards;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
    }

}
