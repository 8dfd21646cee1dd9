package com.selsario.skywalk.syncreplication.quorum.service;

import java.util.Map;

/**
 * Results come back as string maps rather than exceptions, so callers read success or error from
 * the map contents. Array and group IDs share getArrayStatus, and group IDs are told apart by
 * their "group:" prefix. Array registration and deletion may also create, delete or update groups.
 * Group updates carry the owner array and a generation ID as strings.
 */
public interface IQuorumService {

    /**
     * Registers a new SyncRep array member as well as any SyncRep group which might be formed as a result of this addition to the Lock
     * Service.
     * 
     * @param arrayID
     *            ID of the array being registered.
     * @return A success message or an error message or (TimeElapsed, retCode) = (false, null) depending on the operation result.
     */
    public Map<String, String> registerArray(String arrayID);

    /**
     * Return status of a SyncRep array or a group (Depending on the arrayID passed to the method, e.g., "group:0a43f").
     * 
     * @param arrayID
     *            ID of the array or group whose status is being requested (group IDs are prepended by the string "group:" to distinguish
     *            them from array IDs and handled appropriately by the respective client modules).
     * @return A success message which should include the array state or an error message or (TimeElapsed, retCode) = (false, null)
     *         depending on the operation result.
     */
    public Map<String, String> getArrayStatus(String arrayID);

    /**
     * Updates the status of a SyncRep array, including a new group it belongs to.
     * 
     * @param arrayID
     *            ID of the array whose status is being updated.
     * @param clientString
     *            A string describing the array state.
     *            <p>
     *            This will normally be a version1 client string containing only the state which will be used to update the currently
     *            existing array state.
     *            </p>
     * @return A success message or an error message or (TimeElapsed, retCode) = (false, null) depending on the operation result.
     */
    public Map<String, String> updateArrayStatus(String arrayID, String clientString);

    /**
     * Deletes the array supplied to the method along with the group(s) it belongs to, and updates the status of any resulting groups as
     * necessary.
     * 
     * @param arrayID
     *            ID of the array being deleted.
     * @return A success message or an error message or (TimeElapsed, retCode) = (false, null) depending on the operation result.
     */
    public Map<String, String> deleteArrayStatus(String arrayID);

    /**
     * Registers a new SyncRep group created by the client module.
     * 
     * @param groupID
     *            ID of the new group being registered.
     * @param memberIDs
     *            IDs of the group members as an array of arrayIDs.
     * @return A success message or an error message or (TimeElapsed, retCode) = (false, null) depending on the operation result.
     */
    public Map<String, String> registerSyncrepGroup(String groupID, String[] memberIDs);

    /**
     * Return status of a SyncRep group whose ID can be supplied to the method as a request parameter.
     * 
     * @param groupID
     *            ID of the group whose status is being requested.
     * @return A success message which should include the group state and generationID or an error message or (TimeElapsed, retCode) =
     *         (false, null) depending on the operation result.
     */
    public Map<String, String> getSyncrepGroupStatus(String groupID);

    /**
     * Updates the status of a SyncRep group.
     * 
     * @param groupID
     *            ID of the group whose status is being updated.
     * @param ownerID
     *            ID of the owner (array) that is updating the group status.
     * @param genID
     *            The new generationID value.
     * @param clientString
     *            A string describing the fields of the group that are being updated.
     *            <p>
     *            <b>e.g., for versionType 1, the string "status:in-sync" would trigger an update of the state variable of the respective
     *            group.</b>
     *            </p>
     * @return A success message or an error message or (TimeElapsed, retCode) = (false, null) depending on the operation result.
     */
    public Map<String, String> updateSyncrepGroupStatus(String groupID, String ownerID, String genID, String clientString);

    /**
     * Deletes the SyncRep group by releasing the respective group lock and then deleting the status of the group.
     * 
     * @param groupID
     *            ID of the group being deleted.
     * @return A success message or an error message or (TimeElapsed, retCode) = (false, null) depending on the operation result.
     */
    public Map<String, String> deleteSyncrepGroupStatus(String groupID);
}
