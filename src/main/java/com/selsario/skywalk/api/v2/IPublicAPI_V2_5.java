package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.common.validation.CheckString;
import com.selsario.skywalk.common.validation.StringType;
import com.selsario.skywalk.share.dto.SMBOfflineCacheMode;
import com.selsario.skywalk.share.dto.UserGroupQuota;

import java.util.List;

import javax.validation.Valid;

/**
 * This interface defines this version's operations.
 *
 */
public interface IPublicAPI_V2_5 extends IPublicAPI_V2_4 {
	
	/**
	 * Member classes of an interface are implicitly public and static, so this one is usable
	 * outside the package even without a modifier.
	 */
	class SyncReplicationPoolPairConfig_V2_5 {
	
	    @CheckString(StringType.POOL_NAME)
	    public String  		localPoolName; //name of source pool
	    @CheckString(StringType.POOL_NAME)
	    public String  		peerPoolName; // name of destination pool
	    public List<String> localNetworkAddresses; // addresses on this appliance
	    public List<String> peerNetworkAddresses; // addresses on peer appliance
	
	}

	/**
	 * Passed together with the quorum config to configureSyncReplicationSetUp. Every field starts
	 * null until the caller sets it.
	 */
	public class SyncReplicationPeerConfig_V2_5{
	 
	    public String peerHostName; 
	    public String peerUserName ;
	    public String peerPassword ;
	 
	}

	public class SyncReplicationQuorumConfig_V2_5{
	 
	    public String quorumHostName; 
	    public String passPhrase ;
	
	}

	/**
	 * Returned by getSyncReplicationSetUp. It holds host names only, with no user name, password
	 * or pass phrase.
	 */
	public class SyncReplicationSetUp_V2_5{
	 
	    public String localHostName; 
	    public String peerHostName ;
	    public String quorumHostName ;
	
	}

	/**
	 * States are plain strings, not an enum, so callers compare text rather than constants.
	 */
	public class SyncReplicationStatus_V2_5 {
	 
	    public String  		activeHost; 
	    public String  		standbyHost; 
	    public String  		currentState; 
	}

	/**
	 * This class contains definitions for the object holding UserGroupQuota definition.
	 *
	 */
	public class UserGroupQuota_V2_5{
	 
	    /**
	     * One class serves both as the element returned by getUserAndGroupQuotaList and as the
	     * input to setUserGroupQuota.
	     */
	    public String name; 
	    public double quota ;
	    public String quotaMetric ;
	    public UserGroupQuota.Type		    quotaType ; 
	    public double usedSize;
	 
	}

	/**
	 * Configures the peer and quorum for sync replication on this appliance.
	 * @param peerConfig
	 * @param quorumConfig
	 */
	void configureSyncReplicationSetUp(SyncReplicationPeerConfig_V2_5 peerConfig, SyncReplicationQuorumConfig_V2_5 quorumConfig);

	/**
	 * Removes the sync replication peer and quorum configuration.
	 */
	void unconfigureSyncReplicationSetUp();

	/**
	 * This function is for updating the names of local pool and peer pool only.
	 * Local network addresses are IP addresses on this appliance and peer network addresses
	 * are IP addresses on peer appliance for this pool pair.
	 * @param poolPairConfig
	 */
	void setSyncReplicationPoolPairObjects(@Valid SyncReplicationPoolPairConfig_V2_5 poolPairConfig);

	/**
	 * This function returns a list of pool pair objects configured on this 
	 * client appliance.
	 * Pool pair means pair of pairs e.g.  local pool name, local ip addresses, 
	 * peer pool name and peer ip addresses.
	 * @return SmartX sync replication pool pair objects.
	 */
	SyncReplicationPoolPairConfig_V2_5[] getSyncReplicationPoolPairObjects();


	/**
	 * Function to get the peer , quorum and standby peer configuration for sync replication
	 * on this appliance
	 */
	SyncReplicationSetUp_V2_5 getSyncReplicationSetUp();


	/**
	 * This function will start sync replication in SmartX
	 * for the given dataset path
	 * @param datasetPath
	 * 
	 */
	public void startSyncReplication(@CheckString(StringType.DATASET_PATH_LOCAL)String datasetPath);

	/**
	 * This function will stop sync replication in SmartX
	 * for the given dataset path
	 * @param datasetPath
	 * 
	 */
	public void stopSyncReplication(@CheckString(StringType.DATASET_PATH_LOCAL)String datasetPath);

	/**
	 * This function will get Sync Replication status for the given dataset path
	 * in SmartX
	 * @param datasetPath
	 * @return
	 * 
	 */
	public SyncReplicationStatus_V2_5 getSyncReplicationStatus(@CheckString(StringType.DATASET_PATH_LOCAL)String datasetPath);

	/**
	 * 
	 * @param datasetPath
	 * 
	 */
	public List<UserGroupQuota_V2_5> getUserAndGroupQuotaList(String datasetPath);

	/**
	 * 
	 * @param datasetPath
	 * @param userName
	 * 
	 */
	public void removeUserQuota(String datasetPath,String userName);


	/**
	 * 
	 * @param datasetPath
	 * @param groupName
	 * 
	 */
	public void removeGroupQuota(String datasetPath,String groupName);

	/**
	 * 
	 * @param datasetPath
	 * @param quotaDetails
	 * 
	 */
	public void setUserGroupQuota(String datasetPath,UserGroupQuota_V2_5 quotaDetails);


	/**
	 * 
	 * @param datasetPath
	 * @param mode
	 * 
	 */
	void setSMBOfflineCacheMode(String datasetPath, SMBOfflineCacheMode mode);
	

	/**
	 * 
	 * @param datasetPath
	 * @return
	 * 
	 */
	public SMBOfflineCacheMode getSMBOfflineCacheMode(String datasetPath);

	

}
