package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.service.kerberosAccess.dto.KrbIp;

import java.util.HashMap;
import java.util.List;

/**
 * This interface defines this version's operations.
 */
public interface IPublicAPI_V2_7 extends IPublicAPI_V2_6 {
    /**
     * Returns KrbIp objects from the kerberosAccess dto package rather than a type nested in these
     * interfaces.
     */
    List<KrbIp> getKerberosInfo();

    /**
     *
     * @param nameServerIp
     * @param realmName
     * @param userName
     */
    void enableKerberos(String nameServerIp, String realmName, String userName);

    /**
     * @param domainIp     IP of one of the domain controller servers.
     * @param userName     User name of the user whose authentication has to be done.
     * @param userPassword Password of the user whose authentication has to be done.
     */
    void disableKerberos(String domainIp, String userName, String userPassword);

    /**
     * @param poolName   name of pool
     * @param projectName name of project
     * @param datasetName Name of dataset.
     * @param ownerId Container Id of the share owners name.
     * @param ownerPermission Permission of the shares owner (rwx).
     * @param groupId Container Id of the share groups name.
     * @param groupPermission Permission of the shares group (rwx).
     * @param everyonePermission Permission of everyone else (rwx).
     * @param nfsSubShareUserGroupInheritance Inheritance of ACEs in subshare of nfs share.
     */
    void modifyACLInheritanceOfShare(String poolName,
                                     String projectName, String datasetName, String ownerId,
                                     String ownerPermission, String groupId, String groupPermission,
                                     String everyonePermission, String nfsSubShareUserGroupInheritance);

    /**
     * Declared as HashMap, not Map, so every implementation must return that concrete type.
     */
    HashMap<String, String> fetchContollerStatus();
}
