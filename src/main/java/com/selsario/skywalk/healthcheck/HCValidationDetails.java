/*
 * Defines the fixed set of health checks, each tied to a readable title that getMessage returns.
 * fromName turns a constant's name back into its check and gives null when nothing matches.
 */
package com.selsario.skywalk.healthcheck;

public enum HCValidationDetails {

        HC_RG_ONLINE_CHECK("Resource Group Online Check."),
        HC_HA_MODE_CHECK("Controller HA Mode Check."),
        HC_QUORUM_CHECK("Quorum Disk Status Check."),
        HC_APPLIANCE_TYPE_CHECK("Upgradeable Appliance Type Check."),
        HC_MGMT_INTERFACE_CHECK("Management Interface Group State Check."),
        HC_INSTALLMODE_CHECK("Install-mode Status Check."),
        HC_POOL_METASPACE_USAGE_CHECK("Hybrid Pool Meta-Space Usage Check."),
        HC_SAS_FIRMWARE_CHECK("Layer 1 SAS Expander Firmware Version Check. "),
        HC_DRIVES_VISIBILITY_CHECK("Drives Visibility Check."),
        HC_IPMP_STATUS_CHECK("Network Interface Group State Check."),
        HC_UPTIME_CHECK("Array Uptime Check."),
        HC_FC_STATUS_CHECK("FC Port Status Check."),
        HC_NVDIMM_STATUS_CHECK("NVDIMM Armed Status Check."),
        HC_ZEBISYSTEM_SPACE_CHECK("System Pool Space Check."),
        HC_SAS_PHY_ERR_CHECK("SAS Links Error Check."),
        HC_SLOW_SATADOM_CHECK("SATADOMs Health Check."),
        HC_FIRMWARE_CHECK("Appliance Firmware Check.");

        private final String validationName;

        private HCValidationDetails(String validationName) {
                this.validationName = validationName;
        }

        public String getMessage() {
                return this.validationName;
        }

        /**
         * The match uses toString, which on this enum is the constant name. So "HC_UPTIME_CHECK"
         * finds HC_UPTIME_CHECK, but its title "Array Uptime Check." finds nothing; the comparison
         * is exact and case-sensitive.
         */
        public static HCValidationDetails fromName(String healthCheckName) {
            // A null name returns null before the loop runs, just as any unmatched name does at
            // the end, so callers must check the result for null.
            if (null == healthCheckName) {
                return null;
            }
            for (HCValidationDetails healthCheck : HCValidationDetails.class.getEnumConstants()) {
                if (healthCheck.toString().equals(healthCheckName)) {
                    return healthCheck;
                }
            }
            return null;
        }
}
