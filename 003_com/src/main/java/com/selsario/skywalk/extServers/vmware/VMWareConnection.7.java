package com.selsario.skywalk.extServers.vmware;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.FileUtil;
import com.selsario.skywalk.extServers.vmware.dto.VMWareHost;
import com.selsario.skywalk.extServers.vmware.dto.VMWareZebiDatastore;
import com.vmware.vim25.HostPatchManagerPatchManagerOperationSpec;
import com.vmware.vim25.HostPatchManagerResult;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.PlatformConfigFault;
import com.vmware.vim25.RequestCanceled;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostImageConfigManager;
import com.vmware.vim25.mo.HostPatchManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import org.slf4j.Logger;

public class VMWareConnection
{
  
	private Folder rootFolder;

        private final Logger logger;
	
    /**
     * For checking accessibility of the host in vCenter.
     *
     * @param vmzd VMWare host datastore.
     *
     * @return true if the host is valid and connected to this vCenter.
     */
    public boolean isHostAccessible(VMWareZebiDatastore vmzd)
        throws Exception
    {
        String esxServer  = vmzd.getVmwareHost().getEsxServerName();
        logger.trace("Entering isHostAccessible() {} ", esxServer);
        
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {{"HostSystem", "name"}}, true);
        for(ManagedEntity host : hosts) {
            if(host instanceof HostSystem) {
                HostSystem esxHost = (HostSystem)host;
                
                if(esxHost.getName().equals(esxServer) && 
                   esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                    logger.trace("Exiting isHostAccessible()");
                    return true;
                }
            }
        }
        logger.trace("Exiting isHostAccessible()");
        return false;
    }
    
    /**
     * For installing the plugin on multiple hosts.
     *
     * @param selectedHosts ESX host entities.
     * @param vib_url VIB file URL.
     * @param zebiAcceptanceLevel VIB file acceptance level.
     *
     * @return error messages for hosts where the plugin installation failed.
     */
    public String installVAAIPluginMultipleHosts(VMWareHost[] selectedHosts, String vib_url, String zebiAcceptanceLevel)
        throws Exception
    {
	logger.trace("Entering installVAAIPluginMultipleHosts()");
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {{"HostSystem", "name"}}, true);
	String returnMsg = "";
	for (VMWareHost selectedHost : selectedHosts) {
	 try {
	    for(ManagedEntity host : hosts) { 
        	if(host instanceof HostSystem)
        	{
            	  HostSystem esxHost = (HostSystem)host;
 
            	  if(esxHost.getName().equals(selectedHost.getEsxServerName()) && esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) 
                      {
                    	  String hostAcceptanceLevel = selectedHost.getVibAcceptanceLevel();
                          if (getAcceptanceLevelNumber(hostAcceptanceLevel) > getAcceptanceLevelNumber(zebiAcceptanceLevel)) {
                              HostImageConfigManager hicm = esxHost.getHostImageConfigManager();
                              if (hicm != null)
                                  hicm.updateHostImageAcceptanceLevel(zebiAcceptanceLevel);
                          }
                            
                          // Install the plugin.
                          HostPatchManagerPatchManagerOperationSpec spec = new HostPatchManagerPatchManagerOperationSpec();
                          spec.setCmdOption("--nosig");
                    	  HostPatchManager patch_mgr = esxHost.getHostPatchManager();
                    	  String[] vib_urls = {vib_url};
                    	  
                    	  Task installTask = patch_mgr.installHostPatchV2_Task(null, null, vib_urls, spec);
                    	  installTask.waitForTask();
            
                    	  TaskInfo taskInfo = installTask.getTaskInfo();
                    	  HostPatchManagerResult resultObject = (HostPatchManagerResult)taskInfo.getResult();
                    	  String result = resultObject.getXmlResult();
                            
                    	  InputStream stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	  String errorCode = FileUtil.getAttributeFromXML(stream, "errorCode");
                    	  stream.close();
            
                    	  stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	  String errorDesc = FileUtil.getAttributeFromXML(stream, "errorDesc");
                    	  stream.close();
                            
                    	  if (errorCode.equals("7")) {
                    	      stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                              String url = FileUtil.getAttributeFromXML(stream, "url");
                    	      stream.close();
                              throw new ZebiException(errorDesc + " from URL: " + url);
                          }
                          else if (!errorCode.equals("80")) { // Host update failed.
                              throw new ZebiException(errorDesc);
                          }
                          else {
                              logger.debug("VAAI NFS plugin installation: The update completed successfully, but the system needs to be rebooted for the changes to be effective.");
			      break; // Found the host, nothing more to do for it.
                          }
            	      }
	    	   }
	    }
	 } catch(Exception e) {
	   String err = " "; 
	   if (e.getMessage() != null)
		err = err + e.getMessage();
	   logger.debug("VAAI NFS plugin installation failed on ESX host " + selectedHost.getEsxServerName() + ". " + err);
	   returnMsg = returnMsg + selectedHost.getEsxServerName() + ": " + err + "\n"; 
	 } 
	}
	logger.trace("Exiting installVAAIPluginMultipleHosts()");
	return returnMsg;
    }
    
    /**
     * For installing the plugin on a single host.
     *
     * @param selectedHost ESX host entity.
     * @param vib_url VIB file URL.
     * @param zebiAcceptanceLevel VIB file acceptance level.
     */
     public void installVAAIPlugin(VMWareHost selectedHost, String vib_url, String zebiAcceptanceLevel)
        throws Exception
    {
	logger.trace("Entering installVAAIPlugin()");
	boolean bInstalled = false;
        // Search through all the hosts in this vCenter to check if the host is still available.
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {{"HostSystem", "name"}}, true);
	try 
	{
	    for(ManagedEntity host : hosts) { 
        	if(host instanceof HostSystem)
        	{
            	  HostSystem esxHost = (HostSystem)host;
 
            	  if(esxHost.getName().equals(selectedHost.getEsxServerName()) && esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) 
                  {
                    	String hostAcceptanceLevel = selectedHost.getVibAcceptanceLevel();
                        if (getAcceptanceLevelNumber(hostAcceptanceLevel) > getAcceptanceLevelNumber(zebiAcceptanceLevel)) {
                            HostImageConfigManager hicm = esxHost.getHostImageConfigManager();
                            if (hicm != null)
                               hicm.updateHostImageAcceptanceLevel(zebiAcceptanceLevel);
                        }
                            
                        // Install the plugin.
                        HostPatchManagerPatchManagerOperationSpec spec = new HostPatchManagerPatchManagerOperationSpec();
                        spec.setCmdOption("--nosig");
                    	HostPatchManager patch_mgr = esxHost.getHostPatchManager();
                    	String[] vib_urls = {vib_url};
                    	  
                    	Task installTask = patch_mgr.installHostPatchV2_Task(null, null, vib_urls, spec);
                    	installTask.waitForTask();
            
                    	TaskInfo taskInfo = installTask.getTaskInfo();
                    	HostPatchManagerResult resultObject = (HostPatchManagerResult)taskInfo.getResult();
                    	String result = resultObject.getXmlResult();
                            
                    	InputStream stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	String errorCode = FileUtil.getAttributeFromXML(stream, "errorCode");
                    	stream.close();
            
                    	stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	String errorDesc = FileUtil.getAttributeFromXML(stream, "errorDesc");
                    	stream.close();
                            
                    	if (errorCode.equals("7")) {
                    	    stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                            String url = FileUtil.getAttributeFromXML(stream, "url");
                    	    stream.close();
                            throw new ZebiException(errorDesc + " from URL: " + url);
                        }
                        else if (!errorCode.equals("80")) { // Host update failed.
                            throw new ZebiException(errorDesc);
                        }
                        else {
                            logger.debug("VAAI NFS plugin installation: The update completed successfully, but the system needs to be rebooted for the changes to be effective.");
			    bInstalled = true;
			    break;
                        }
            	   }
	    	}
	    }
        } catch (PlatformConfigFault pcf) {
		String err = "Error: Platform Config Fault. "; 
	   	if (pcf.getFaultMessage() != null)
			err = err + pcf.getFaultMessage();
	   	if (pcf.getFaultCause() != null)
			err = err + pcf.getFaultCause();
	   	logger.debug("VAAI NFS plugin installation failed. " + err);
		throw new ZebiException(err);
	} catch (RequestCanceled rc) {
		String err = "Error: Request canceled. "; 
	   	if (rc.getFaultMessage() != null)
			err = err + rc.getFaultMessage();
	   	if (rc.getFaultCause() != null)
			err = err + rc.getFaultCause();
	   	logger.debug("VAAI NFS plugin installation failed. " + err);
		throw new ZebiException(err);
	} catch(InvalidState is) {
		String err = "Error: Feature can not be supported on the platform. "; 
	   	if (is.getFaultMessage() != null)
			err = err + is.getFaultMessage();
	   	if (is.getFaultCause() != null)
			err = err + is.getFaultCause();
	   	logger.debug("VAAI NFS plugin installation failed. " + err);
		throw new ZebiException(err);
	} catch (TaskInProgress tip) {
		String err = "Error: Task In Progress. "; 
	   	if (tip.getFaultMessage() != null)
			err = err + tip.getFaultMessage();
	   	if (tip.getFaultCause() != null)
			err = err + tip.getFaultCause();
	   	logger.debug("VAAI NFS plugin installation failed. " + err);
		throw new ZebiException(err);
	} catch (RuntimeFault rt) {
		String err = "Error: Runtime Fault. "; 
	   	if (rt.getFaultMessage() != null)
			err = err + rt.getFaultMessage();
	   	if (rt.getFaultCause() != null)
			err = err + rt.getFaultCause();
	   	logger.debug("VAAI NFS plugin installation failed. " + err);
		throw new ZebiException(err);
	} catch(RemoteException re) {
	    logger.debug("VAAI NFS plugin installation failed. Error: Remote Exception. Check VMWare and Zebi logs for details. ");
            throw new ZebiException("Error: Remote Exception. Check VMWare and IntelliFlash logs for details. ");
        } catch(Exception e) {
	   String err = " "; 
	   if (e.getMessage() != null)
		err = err + e.getMessage();
	   logger.debug("VAAI NFS plugin installation failed. " + err);
	   throw new ZebiException(err);
	}
	if (!bInstalled) {
	   logger.debug("Did not find the host {} for plugin installation. Either host is offline or not managed by this vCenter anymore. ", selectedHost.getEsxServerName());
	   throw new ZebiException("Cannot access the host for plugin installation. Either host is offline or not managed by this vCenter anymore. ");
	}
	logger.trace("Exiting installVAAIPlugin()");
    }

    private int getAcceptanceLevelNumber(String acceptanceLevel) {
        /*
         * CommunitySupported=0, PartnerSupported=1, VMwareAccepted=2, VMwareCertified=3, unknown=-1
         *
         * Higher value for higher acceptance level.
         */
        if (acceptanceLevel.equals("certified") || 
            acceptanceLevel.equals("VMwareCertified") ||
            acceptanceLevel.equals("vmware_certified")) {
               return 3;
        }
        if (acceptanceLevel.equals("accepted") || 
            acceptanceLevel.equals("VMwareAccepted") ||
            acceptanceLevel.equals("vmware_accepted")) {
            return 2;
        }
        if (acceptanceLevel.equals("partner") || acceptanceLevel.equals("PartnerSupported")) {
            return 1;
        }
        if (acceptanceLevel.equals("community") || acceptanceLevel.equals("CommunitySupported")) {
            return 0;
        }
        return -1;
    }

    /**
     * For un-installing the plugin on multiple hosts.
     *
     * @param selectedHosts ESX host entities.
     * @param bulletinId VIB's bulletin ID.
     *
     * @return error messages for hosts where the plugin un-installation failed.
     */
    public String uninstallVAAIPluginMultipleHosts(VMWareHost[] selectedHosts, String bulletinId)
        throws Exception
    {
	logger.trace("Entering uninstallVAAIPluginMultipleHosts()");
	ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {{"HostSystem", "name"}}, true);
	String returnMsg = "";
	for (VMWareHost selectedHost : selectedHosts) {
	 try {
	    for(ManagedEntity host : hosts) { 
        	if(host instanceof HostSystem)
        	{
            	  HostSystem esxHost = (HostSystem)host;
 
            	  if(esxHost.getName().equals(selectedHost.getEsxServerName()) && esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) 
                  {
                      HostPatchManagerPatchManagerOperationSpec spec = new HostPatchManagerPatchManagerOperationSpec();
                      String[] bulletinIds = {bulletinId};
                    	HostPatchManager patch_mgr = esxHost.getHostPatchManager();
                    	 
                    	Task removeTask = patch_mgr.uninstallHostPatch_Task(bulletinIds, spec);
                    	removeTask.waitForTask();
            
                    	TaskInfo taskInfo = removeTask.getTaskInfo();
                    	HostPatchManagerResult resultObject = (HostPatchManagerResult)taskInfo.getResult();
                    	String result = resultObject.getXmlResult();
                            
                    	InputStream stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	String errorCode = FileUtil.getAttributeFromXML(stream, "errorCode");
                    	stream.close();
            
                    	stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	String errorDesc = FileUtil.getAttributeFromXML(stream, "errorDesc");
                    	stream.close();
                            
                    	if (!errorCode.equals("80")) { // Host update failed.
                        	throw new ZebiException(errorDesc);
                        }
                        else {
                            logger.debug("VAAI NFS plugin uninstall: The update completed successfully, but the system needs to be rebooted for the changes to be effective.");
			    break;
                        }
            	   }
	    	}
	    }
         } catch (Exception e) {
	   String err = " "; 
	   if (e.getMessage() != null)
		err = err + e.getMessage();
	   logger.debug("Failed to uninstall VAAI NFS plugin on ESX host " + selectedHost.getEsxServerName() + ". " + err);
	   returnMsg = returnMsg + selectedHost.getEsxServerName() + ": " + err + "\n"; 
         }
        }
	logger.trace("Exiting uninstallVAAIPluginMultipleHosts()");
	return returnMsg;
    }
    
    /**
     * For un-installing the plugin on a single host.
     *
     * @param selectedHost ESX host entity.
     * @param bulletinId VIB's bulletin ID.
     */
    public void uninstallVAAIPlugin(VMWareHost selectedHost, String bulletinId)
        throws Exception
    {
	logger.trace("Entering uninstallVAAIPlugin()");
	
        // Search through all the hosts in this vCenter to check if the host is still available.
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {{"HostSystem", "name"}}, true);
	boolean bUninstalled = false;
	try
	{
    	  for(ManagedEntity host : hosts) { 
        	if(host instanceof HostSystem)
        	{
            	  HostSystem esxHost = (HostSystem)host;
 
            	  if(esxHost.getName().equals(selectedHost.getEsxServerName()) && esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) 
                  {
                      HostPatchManagerPatchManagerOperationSpec spec = new HostPatchManagerPatchManagerOperationSpec();
                      String[] bulletinIds = {bulletinId};
                    	HostPatchManager patch_mgr = esxHost.getHostPatchManager();
                    	 
                    	Task removeTask = patch_mgr.uninstallHostPatch_Task(bulletinIds, spec);
                    	removeTask.waitForTask();
            
                    	TaskInfo taskInfo = removeTask.getTaskInfo();
                    	HostPatchManagerResult resultObject = (HostPatchManagerResult)taskInfo.getResult();
                    	String result = resultObject.getXmlResult();
                            
                    	InputStream stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	String errorCode = FileUtil.getAttributeFromXML(stream, "errorCode");
                    	stream.close();
            
                    	stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    	String errorDesc = FileUtil.getAttributeFromXML(stream, "errorDesc");
                    	stream.close();
                            
                    	if (!errorCode.equals("80")) { // Host update failed.
                        	throw new ZebiException(errorDesc);
                        }
                        else {
                            logger.debug("VAAI NFS plugin uninstall: The update completed successfully, but the system needs to be rebooted for the changes to be effective.");
			    bUninstalled = true;
			    break;
                        }
            	   }
	    	}
	    }
	 } catch (PlatformConfigFault pcf) {
		String err = "Error: Platform Config Fault. "; 
	   	if (pcf.getFaultMessage() != null)
			err = err + pcf.getFaultMessage();
	   	if (pcf.getFaultCause() != null)
			err = err + pcf.getFaultCause();
	   	logger.debug("Failed to uninstall VAAI NFS plugin. " + err);
		throw new ZebiException(err);
	 } catch(InvalidState is) {
		String err = "Error: Feature can not be supported on the platform. "; 
	   	if (is.getFaultMessage() != null)
			err = err + is.getFaultMessage();
	   	if (is.getFaultCause() != null)
			err = err + is.getFaultCause();
	   	logger.debug("Failed to uninstall VAAI NFS plugin. " + err);
		throw new ZebiException(err);
	 } catch (TaskInProgress tip) {
		String err = "Error: Task In Progress. "; 
	   	if (tip.getFaultMessage() != null)
			err = err + tip.getFaultMessage();
	   	if (tip.getFaultCause() != null)
			err = err + tip.getFaultCause();
	   	logger.debug("Failed to uninstall VAAI NFS plugin. " + err);
		throw new ZebiException(err);
	 } catch (RuntimeFault rt) {
		String err = "Error: Runtime Fault. "; 
	   	if (rt.getFaultMessage() != null)
			err = err + rt.getFaultMessage();
	   	if (rt.getFaultCause() != null)
			err = err + rt.getFaultCause();
	   	logger.debug("Failed to uninstall VAAI NFS plugin. " + err);
		throw new ZebiException(err);
	 } catch(RemoteException re) {
	    logger.debug("Failed to uninstall VAAI NFS plugin. Error: Remote Exception. Check VMWare and Zebi logs for details. ");
            throw new ZebiException("Error: Remote Exception. Check VMWare and IntelliFlash logs for details. ");
         } catch (Exception e) {
	   String err = " "; 
	   if (e.getMessage() != null)
		err = err + e.getMessage();
	   logger.debug("Failed to uninstall VAAI NFS plugin. " + err);
	   throw new ZebiException(err);
         }
	 if (!bUninstalled) {
	   logger.debug("Did not find the host {} to uninstall the plugin. Either host is offline or not managed by this vCenter anymore. ", selectedHost.getEsxServerName());
	   throw new ZebiException("Cannot access the host for uninstall. Either host is offline or not managed by this vCenter anymore. ");
	 }
	logger.trace("Exiting uninstallVAAIPlugin()");
    }

    /**
     * For rebooting ESX host.
     *
     * @param selectedHost ESX host entity.
     */
    public void rebootESXServer(VMWareHost selectedHost)
        throws Exception
    {
	logger.trace("Entering rebootESXServer() {}", selectedHost.getEsxServerName());
	ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {{"HostSystem", "name"}}, true);
	boolean rebooted = false;
	try
	{
    	  for(ManagedEntity host : hosts) { 
        	if(host instanceof HostSystem)
        	{
            	  HostSystem esxHost = (HostSystem)host;
 
            	  if(esxHost.getName().equals(selectedHost.getEsxServerName()) && esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) 
                  {
                      Task rebootTask = esxHost.rebootHost(true);
                      rebootTask.waitForTask();

		      rebooted = true;
            	  }
	    	}
	  }
  	} catch (InvalidState is) {
		String err = "Error: Feature can not be supported on the platform. "; 
	   	if (is.getFaultMessage() != null)
			err = err + is.getFaultMessage();
	   	if (is.getFaultCause() != null)
			err = err + is.getFaultCause();
	   	logger.debug("Failed to reboot ESX host. " + err);
		throw new ZebiException(err);
  	} catch (RuntimeFault rt) {
		String err = "Error: Runtime Fault. "; 
	   	if (rt.getFaultMessage() != null)
			err = err + rt.getFaultMessage();
	   	if (rt.getFaultCause() != null)
			err = err + rt.getFaultCause();
	   	logger.debug("Failed to reboot ESX host. " + err);
		throw new ZebiException(err);
  	} catch(RemoteException re) {
		logger.debug("Failed to reboot ESX host. Error: Remote Exception. Check VMWare and Zebi logs for details. ");
            	throw new ZebiException("Error: Remote Exception. Check VMWare and IntelliFlash logs for details. ");
        } catch(Exception e) {
		String err = " "; 
	   	if (e.getMessage() != null)
			err = err + e.getMessage();
	   	logger.debug("Failed to reboot ESX host. " + err);
	   	throw new ZebiException(err);
	}
	if (!rebooted) {
	   logger.debug("Did not find the host {} to reboot. Either host is offline or not managed by this vCenter anymore. ", selectedHost.getEsxServerName());
	   throw new ZebiException("Cannot access the host to reboot. ");
	}
	logger.trace("Exiting rebootESXServer() {}", selectedHost.getEsxServerName());
    }

    /**
     * For rebooting ESX hosts.
     *
     * @param selectedHosts ESX host entities.
     */
    public void rebootESXServers(VMWareHost[] selectedHosts)
        throws Exception
    {
	logger.trace("Entering rebootESXServers()");
	ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][] {{"HostSystem", "name"}}, true);
	for (VMWareHost selectedHost : selectedHosts) {
		try {
    		  for(ManagedEntity host : hosts) { 
        		if(host instanceof HostSystem)
        		{
            		  HostSystem esxHost = (HostSystem)host;
 
            		  if(esxHost.getName().equals(selectedHost.getEsxServerName()) && esxHost.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) 
                	  {
                      	      Task rebootTask = esxHost.rebootHost(true);
                      	      rebootTask.waitForTask();
		      	      break;
            	           }
	    	       }
	        }
		} catch(Exception e) {
			String err = " "; 
	   		if (e.getMessage() != null)
				err = err + e.getMessage();
	   		logger.debug("Failed to reboot ESX host " + selectedHost.getEsxServerName() + ". " + err);
		}
        }
        logger.trace("Exiting rebootESXServers()");
     }
}
