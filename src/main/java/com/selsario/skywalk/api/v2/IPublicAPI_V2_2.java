/*
 * Extends the 2.1 contract with data holders and calls for floating IPs, target groups, initiator
 * and target group moves, LUN status lookup by project id, and SMB settings. Incoming strings are
 * validated through CheckString annotations naming a StringType, and the SMB config object is
 * checked field by field through Valid.
 */
package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.validation.CheckString;
import com.selsario.skywalk.common.validation.StringType;
import com.selsario.skywalk.ha.dto.Resource;

import java.io.Serializable;

import javax.validation.Valid;

public interface IPublicAPI_V2_2 extends IPublicAPI_V2_1 {

    public static class TargetGroup_V2_2 {
        public String targetGroupName;
        public String intendedProtocol;
    }

    public static class SMBConfig_V2_2 implements Serializable {
        /**
         * Null and empty strings pass the domain-name check, so leaving pdc unset is accepted.
         */
        @CheckString(value=StringType.DOMAIN_NAME, nullPolicy = CheckString.NullPolicy.NULL_AND_EMPTY_STRINGS_ALLOWED)
        public String pdc;

        /**
         * Wrapper types, so these flags can carry null as well as true or false.
         */
        public Boolean subsharesFeatureEnabled;

        @CheckString(value=StringType.SMB_PROTOCOL, nullPolicy = CheckString.NullPolicy.NULL_AND_EMPTY_STRINGS_ALLOWED)
        public String smbProtocolMode;
        public Boolean restrictAnonymous;
        public Boolean restrictGuest;
    }

    public static class FloatingIP_V2_2 {
        public String resourceGroupName;
        public String description;
        public String failoverMode;
        public String ipAddress;
        public String netmask;
        public String poolName;
        public FloatingIP_V2_2() {
        }
        /**
         * Copies a HA Resource into this flat DTO, with the resource's hostname becoming
         * ipAddress; a null resource throws NullPointerException on the first getter.
         */
        public FloatingIP_V2_2(Resource resource) {
            resourceGroupName = resource.getGroupName();
            description = resource.getDescription();
            failoverMode = resource.getFailoverMode();
            ipAddress = resource.getHostname();
            netmask = resource.getNetmask();
            poolName = resource.getPoolName();
        }
    }

    FloatingIP_V2_2[] getFloatingIPList(@CheckString(StringType.POOL_NAME_AS_RESOURCE_ID) String filterPoolName);

    TargetGroup_V2_2[] listTargetGroups();

    int moveInitiatorToInitiatorGroup(@CheckString(StringType.INITIATOR_GROUP_NAME) String groupName, @CheckString(StringType.INITIATOR_GROUP_NAME) String destinationGroupName,
                                      boolean replaceExisting);

    int moveTargetToTargetGroup(@CheckString(StringType.TARGET_NAME) String sourceGroupName, @CheckString(StringType.TARGET_GROUP_NAME) String destinationGroupName,
                                boolean replaceExisting);

    @Override
    IPublicAPI_V1_0.LunStatus[] listLunsById(String[] projectIds);

    /**
     * Valid cascades bean validation into the annotated fields of smbConfig, including the
     * StringType checks on pdc and smbProtocolMode.
     */
    int setSMBConfig(@Valid SMBConfig_V2_2 smbConfig);

    SMBConfig_V2_2 getSMBConfig();

}
