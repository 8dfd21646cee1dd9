package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.fc.dto;

import com.selsario.skywalk.fc.dto.FcHbaPort;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.intellicare.ConversionHelper;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.san.sanGroups.dto.IC_TargetGroup;
import com.selsario.skywalk.san.sanGroups.dto.TargetGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Copy of an FcHbaPort. The nested target group and remote ports are held as IntellicareDataObject
 * wrappers built by ConversionHelper rather than as the source types.
 */
public class IC_FcHbaPort implements IntellicareDataObject<FcHbaPort> {

	/**
	 * Boxed Boolean defaulting to false. copyContents assigns whatever the source getter returns,
	 * so this default only holds for objects never copied.
	 */
	private Boolean status = false;
	private String targetName;
	private IntellicareDataObject<TargetGroup> targetGroup;
	/**
	 * Defaults to true until set or copied.
	 */
	private boolean local = true;
	/**
	 * Defaults to true until set or copied.
	 */
	private boolean offlineNeeded = true;
	private String portFcId;
	private String portMode;
	private String portWWN;
	private String nodeWWN;
	private String currentSpeed;
	private String supportedSpeeds;
	private String state;
	
	private String type;
	/**
	 * Filled by copyContents with elements converted to IC_FcRemoteHbaPort and typed through the
	 * interface.
	 */
	private List<IntellicareDataObject<FcRemoteHbaPort>> remotePorts;
	private String manufacturer;
	private String model;
	private String firmwareVersion;
	private String driverName;
	private String driverVersion;

	private String alias;
	private boolean npiv;

	private String poolName;
	/**
	 * Starts as an empty HashSet. setNpivMembers and copyContents replace the whole set rather
	 * than adding to it.
	 */
	private Set<String> npivMembers = new HashSet<String>();
	
	
	/**
	 * @return the status
	 */
	public Boolean getStatus() {
		return status;
	}
	

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(Boolean status) {
		this.status = status;
	}


	/**
	 * @param targetName
	 *            the targetName to set
	 */
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
	/**
	 * @return the targetName
	 */
	public String getTargetName() {
		return targetName;
	}
	/**
	 * @return the targetGroup
	 */
	public IntellicareDataObject<TargetGroup> getTargetGroup() {
		return targetGroup;
	}

	/**
	 * @param targetGroup
	 *            the targetGroup to set
	 */
	public void setTargetGroup(IntellicareDataObject<TargetGroup> targetGroup) {
		this.targetGroup = targetGroup;
	}

	/**
	 * @return the remotePorts
	 */
	public List<IntellicareDataObject<FcRemoteHbaPort>> getRemotePorts() {
		return remotePorts;
	}

	/**
	 * @param remotePorts
	 *            the remotePorts to set
	 */
	public void setRemotePorts(List<IntellicareDataObject<FcRemoteHbaPort>> remotePorts) {
		this.remotePorts = remotePorts;
	}

	/**
	 * @return the local
	 */
	public boolean isLocal() {
		return local;
	}

	/**
	 * @param local
	 *            the local to set
	 */
	public void setLocal(boolean local) {
		this.local = local;
	}

	/**
	 * @return the offlineNeeded
	 */
	public boolean isOfflineNeeded() {
		return offlineNeeded;
	}

	/**
	 * @param offlineNeeded
	 *            the offlineNeeded to set
	 */
	public void setOfflineNeeded(boolean offlineNeeded) {
		this.offlineNeeded = offlineNeeded;
	}

	/**
	 * @return the portFcId
	 */
	public String getPortFcId() {
		return portFcId;
	}

	/**
	 * @param portFcId
	 *            the portFcId to set
	 */
	public void setPortFcId(String portFcId) {
		this.portFcId = portFcId;
	}

	/**
	 * @return the portMode
	 */
	public String getPortMode() {
		return portMode;
	}

	/**
	 * @param portMode
	 *            the portMode to set
	 */
	public void setPortMode(String portMode) {
		this.portMode = portMode;
	}

	/**
	 * @return the portWWN
	 */
	public String getPortWWN() {
		return portWWN;
	}

	/**
	 * @param portWWN
	 *            the portWWN to set
	 */
	public void setPortWWN(String portWWN) {
		this.portWWN = portWWN;
	}

	/**
	 * @return the nodeWWN
	 */
	public String getNodeWWN() {
		return nodeWWN;
	}

	/**
	 * @param nodeWWN
	 *            the nodeWWN to set
	 */
	public void setNodeWWN(String nodeWWN) {
		this.nodeWWN = nodeWWN;
	}

	/**
	 * @return the currentSpeed
	 */
	public String getCurrentSpeed() {
		return currentSpeed;
	}

	/**
	 * @param currentSpeed
	 *            the currentSpeed to set
	 */
	public void setCurrentSpeed(String currentSpeed) {
		this.currentSpeed = currentSpeed;
	}

	/**
	 * @return the supportedSpeeds
	 */
	public String getSupportedSpeeds() {
		return supportedSpeeds;
	}

	/**
	 * @param supportedSpeeds
	 *            the supportedSpeeds to set
	 */
	public void setSupportedSpeeds(String supportedSpeeds) {
		this.supportedSpeeds = supportedSpeeds;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the manufacturer
	 */
	public String getManufacturer() {
		return manufacturer;
	}

	/**
	 * @param manufacturer
	 *            the manufacturer to set
	 */
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	/**
	 * @return the model
	 */
	public String getModel() {
		return model;
	}

	/**
	 * @param model
	 *            the model to set
	 */
	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * @return the firmwareVersion
	 */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * @param firmwareVersion
	 *            the firmwareVersion to set
	 */
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * @return the driverName
	 */
	public String getDriverName() {
		return driverName;
	}

	/**
	 * @param driverName
	 *            the driverName to set
	 */
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	/**
	 * @return the driverVersion
	 */
	public String getDriverVersion() {
		return driverVersion;
	}

	/**
	 * @param driverVersion
	 *            the driverVersion to set
	 */
	public void setDriverVersion(String driverVersion) {
		this.driverVersion = driverVersion;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @param alias
	 *            the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * @return the npiv
	 */
	public boolean isNpiv() {
		return npiv;
	}

	/**
	 * @param npiv
	 *            the npiv to set
	 */
	public void setNpiv(boolean npiv) {
		this.npiv = npiv;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	/**
	 * @return the npivMembers
	 */
	public Set<String> getNpivMembers() {
		return npivMembers;
	}

	/**
	 * @param npivMembers
	 *            the npivMembers to set
	 */
	public void setNpivMembers(Set<String> npivMembers) {
		this.npivMembers = npivMembers;
	}

	/**
	 * obj must be non-null, since its getters are called unconditionally. Every field is
	 * overwritten, including the defaults above.
	 */
	@Override
	public void copyContents(FcHbaPort obj) {
		
		status = obj.getStatus();
		targetName = obj.getTargetName();
		// The source TargetGroup is converted with IC_TargetGroup as the result type instead of
		// being stored as is.
		targetGroup = new ConversionHelper<TargetGroup>().cloneObject(obj.getTargetGroup(),IC_TargetGroup.class);
		local = obj.isLocal();
		offlineNeeded = obj.isOfflineNeeded();
		portFcId = obj.getPortFcId();
		portMode = obj.getPortMode();
		portWWN = obj.getPortWWN();
		nodeWWN = obj.getNodeWWN();
		currentSpeed = obj.getCurrentSpeed();
		supportedSpeeds = obj.getSupportedSpeeds();
		state = obj.getState();
		type = obj.getType();
		List<FcRemoteHbaPort> fcRemoteHbaPorts = obj.getRemotePorts();
		// The source list is converted with IC_FcRemoteHbaPort as the element type, so each remote
		// port goes through that class's own conversion of its host group.
		remotePorts =  new ConversionHelper<FcRemoteHbaPort>().cloneDataList(fcRemoteHbaPorts, IC_FcRemoteHbaPort.class);
		manufacturer = obj.getManufacturer();
		model = obj.getModel();
		firmwareVersion = obj.getFirmwareVersion();
		driverName = obj.getDriverName();
		driverVersion = obj.getDriverVersion();
		alias = obj.getAlias();
		npiv = obj.isNpiv();
		poolName = obj.getPoolName();
		// Assigned as the getter returns it, without passing through ConversionHelper, unlike
		// targetGroup and remotePorts.
		npivMembers = obj.getNpivMembers();
		
	}

	
}
