/*
 * Exposes the array-wide SELSARIO_FSConfigService CIM instance and implements its two extrinsic
 * methods. Enumeration yields one instance keyed by the NAS scoping system class, the array
 * management address, this class name and a schema-qualified name. invokeMethod routes
 * SNIA_CreateFileSystem and DeleteFileSystem to this class and passes every other name to the base
 * class. Creation reads the arguments, makes sure a default project exists under the chosen pool,
 * builds a Share with fixed defaults, saves it and returns the new share's path in
 * outArguments[0]. Deletion finds the share by its Name key and deletes it.
 */
package com.selsario.smi.providers.fsmanipulation;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.common.validation.NameFormat;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.share.dto.Share;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.library.StoragePoolLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.selsario.smi.providers.filesystem.FileShareProvider;
import com.selsario.smi.providers.filesystem.LocalFSProvider;
import com.selsario.smi.servlet.SMIService;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

//SELSARIO_FSConfigService
public class FSConfigServiceProvider extends BaseProvider<FSConfigServiceData> 
{
	/**
	 * The four services are looked up once in initialize. clusterService supplies the management
	 * address, smiService the default project name, projectService checks for and creates
	 * projects, and subProjectService saves, finds and deletes shares.
	 */
	private ClusterService clusterService;
	private SMIService smiService;
	private SubProjectService subProjectService;
	private ProjectService projectService;
	
	@Override
	public void initialize(ProviderHandle inProviderHandle) throws WBEMException 
	{
		super.initialize(inProviderHandle);

		try 
		{
			// Beans are fetched in this order; the first failure skips the rest and is rethrown as
			// an other-failure WBEMException.
			this.clusterService = (ClusterService)SpringApplicationContext.getBean("clusterService");
			this.smiService = (SMIService)SpringApplicationContext.getBean("smiService");
			this.subProjectService = (SubProjectService)SpringApplicationContext.getBean("subProjectService");
			this.projectService = (ProjectService)SpringApplicationContext.getBean("projectService");
		}
		catch (Throwable th) 
		{
			log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_FSConfigService"), th, WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
		}
	}

	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, FSConfigServiceData fSConfigServiceData) throws WBEMException
	{
		try 
		{
			CIMProperty<?>[] keys = getKeys(fSConfigServiceData);
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);
			
			CIMProperty<?>[] props = getProperties(fSConfigServiceData, keys);

			return new CIMInstance(op, props);
		} 
		catch (Throwable th) 
		{
			throw new WBEMException(1, th.getMessage());
		}
	}

	@Override
	protected void getInstrumentationData(CloseableAddableIterator<FSConfigServiceData> pIter, String[] pPropertyList) throws WBEMException 
	{
		try 
		{
			FSConfigServiceData fSConfigServiceData = new FSConfigServiceData(pPropertyList);
			
			// SystemCreationClassName is the NAS scoping system class for the whole array.
			fSConfigServiceData.setSystemCreationClassName(StorageArrayLibrary.getNASScopingSystemClass(SMIConst.SystemScope.EntireArray));
			fSConfigServiceData.setSystemName(this.clusterService.getArrayManagementAddress());
			fSConfigServiceData.setCreationClassName(this.getClassName());
			// Name and ElementName are the same string, for example S:SELSARIO_FSConfigService for
			// schema S.
			fSConfigServiceData.setName(String.format("%s:%s", this.getClassSchema(), this.getClassName()));
			fSConfigServiceData.setElementName(String.format("%s:%s", this.getClassSchema(), this.getClassName()));
			
			pIter.add(fSConfigServiceData);
		} 
		catch (Throwable th) 
		{
			log(GenericBaseProvider.SMI_LOG_LEVEL.error,
					String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", getClassName()), th);

			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_FSConfigService"), th,
					WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
		} 
		finally 
		{
			pIter.done();
		}
	}
	
	private CIMProperty<?>[] getKeys(FSConfigServiceData fSConfigServiceData)
	{
		return new CIMProperty[] {
				new CIMProperty<String>("SystemCreationClassName", CIMDataType.STRING_T, fSConfigServiceData.getSystemCreationClassName(), true),
				new CIMProperty<String>("SystemName", CIMDataType.STRING_T, fSConfigServiceData.getSystemName(), true),
				new CIMProperty<String>("CreationClassName", CIMDataType.STRING_T, fSConfigServiceData.getCreationClassName(), true),
				new CIMProperty<String>("Name", CIMDataType.STRING_T, fSConfigServiceData.getName(), true) };
	}
	
	private CIMProperty<?>[] getProperties(FSConfigServiceData fSConfigServiceData, CIMProperty<?>[] keys) 
	{
		// The four keys repeat in the same order as in the object path, followed by ElementName.
		CIMProperty<?>[] props = new CIMProperty<?>[] {
				keys[0],
				keys[1],
				keys[2],
				keys[3],	
				new CIMProperty<String>("ElementName", CIMDataType.STRING_T, fSConfigServiceData.getElementName())
		};
		return props;
	}

	@Override
	protected String getClassName() 
	{
		return "SELSARIO_FSConfigService";
	}
	
	@Override
	public Object invokeMethod(CIMObjectPath inObjectPath, String inMethodName, CIMArgument<?>[] inArguments, CIMArgument<?>[] outArguments) throws WBEMException
	{
		// A switch on a String compares with equals, so method names match case-sensitively, and a
		// null name throws NullPointerException.
		switch(inMethodName)
		{
			case "SNIA_CreateFileSystem":
				return SNIA_CreateFileSystem(inObjectPath, inArguments, outArguments);
			case "DeleteFileSystem":
				return DeleteFileSystem(inObjectPath, inArguments, outArguments);
		}
		
		return super.invokeMethod(inObjectPath, inMethodName, inArguments, outArguments);
	}
	
	/**
	 * Arguments are matched by name: unknown names are ignored, and a later argument with the same
	 * name replaces an earlier one. Pools and Sizes start as empty arrays, so a missing Sizes
	 * simply leaves the quota off, while a missing Pools makes Pools[0] fail inside the try block.
	 */
	UnsignedInteger32 SNIA_CreateFileSystem(CIMObjectPath inObjectPath, CIMArgument<?>[] inArguments, CIMArgument<?>[] outArguments) throws WBEMException
	{
		String elementName = null;
		CIMInstance InExtents[] = null;
		CIMObjectPath Pools[] = new CIMObjectPath[0];
		UnsignedInteger64 Sizes[] = new UnsignedInteger64[0];
		String ExtentSettings[] = null;
		CIMObjectPath FileServer = null;
		String LocalAccessPoint = null;
		String LocalAccessSetting = null;
		
		SMIConst.MethodStatus status = SMIConst.MethodStatus.Failed;
		
		for (CIMArgument<?> arg : inArguments) 
        {
            if ("ElementName".equals(arg.getName()))
            {
            	elementName = (String)arg.getValue();
            }
            else if ("Goal".equals(arg.getName()))
            {
            	String Goal = (String)arg.getValue();
            }
            else if ("InExtents".equals(arg.getName()))
            {
            	InExtents = (CIMInstance[])arg.getValue();
            }
            else if ("Pools".equals(arg.getName()))
            {
            	Pools = (CIMObjectPath[])arg.getValue();
            }
            else if ("Sizes".equals(arg.getName()))
            {
            	Sizes = (UnsignedInteger64[])arg.getValue();
            }
            else if ("ExtentSettings".equals(arg.getName()))
            {
            	ExtentSettings = (String[])arg.getValue();
            }
            else if ("FileServer".equals(arg.getName()))
            {
            	FileServer = (CIMObjectPath)arg.getValue();
            }
            else if ("LocalAccessPoint".equals(arg.getName()))
            {
            	LocalAccessPoint = (String)arg.getValue();
            }
            else if ("LocalAccessSetting".equals(arg.getName()))
            {
            	LocalAccessSetting = (String)arg.getValue();
            }
            else if ("DirectoryServer".equals(arg.getName()))
            {
            	CIMObjectPath DirServer = (CIMObjectPath)arg.getValue();
            }
        }

		try
		{
			// The name is checked before any project or share is created, so an invalid name stops
			// the call with nothing changed; the outer catch wraps its exception.
			NameFormat.validateSubprojectName(elementName, "Share");

			Share s = new Share();
			s.setLocalDataset(true);
			
			// Only the first pool is used; its InstanceID key is converted to a pool name against
			// the SELSARIO_ConcreteStoragePool class.
			String poolName = StoragePoolLibrary.getPoolNameFromInstanceID("SELSARIO_ConcreteStoragePool", (String)Pools[0].getKeyValue("InstanceID"));
			s.setPoolName(poolName);

	        //Get Default Project Name
			String projectName = this.smiService.getSMIServerStatusAndDefaults().getDefaultProjectName();
	        // A null or empty default project name falls back to SMIProject.
	        if (projectName == null || projectName.length() <= 0) {
	        	projectName = "SMIProject";
	        }
	        
	        // Example: pool P and default name D give project P-D and dataset path P/Local/P-D,
	        // which matches the dataset name createDefaultProject sets.
	        projectName = poolName+"-"+projectName;
	        String datasetPath = String.format("%s/%s/%s", poolName, "Local", projectName);
			// The check is repeated inside synchronized(this) so that two concurrent calls on this
			// provider do not both create the project; the outer check avoids taking the lock when
			// the project already exists.
			if(!projectService.dataSetPathExists(datasetPath)) {
				try {
		    		synchronized (this) {
		    			if(!projectService.dataSetPathExists(datasetPath)) {
					        createDefaultProject(poolName, projectName);
		    			}
					}
				}catch(Exception e) {
					//Don't throw any error. Project either exists or it could not be created. So proceed.
				}
	        }		        
	        
			s.setProjectName(projectName);
			s.setName(elementName);

			// Example: project P-D and element name N give the mount point /export/P-D/N.
			String mountPoint = "/export/" + projectName + "/" + elementName;
			
			s.setMountPoint(mountPoint);
			
			s.setOverrideMountPoint(false);
			s.setReservationEnabled(false);
			
			// Only the first size is used, as a quota in bytes; when Sizes is empty the quota
			// stays disabled.
			if(Sizes.length>0)
			{
				s.setQuotaEnabled(true);

				s.setQuota(Sizes[0].doubleValue());
				s.setQuotaMetric("B");
			}
			
			s.setOverrideRecordSize(false);
			s.setRecordSize("32KiB");

			// Runs after the share-specific values above and does not change them; it only sets
			// LocalDataset to true again.
			setShareDefaults(s);

			// Adds a single ACL entry for Everyone, with Allow mode and Both inheritance, to the
			// share's ACL list.
			UserACL userAcl = new UserACL();
			userAcl.setAclInheritanceFlag("Both");
			userAcl.setAclMode("Allow");
			userAcl.setAclType("Everyone");
			userAcl.setAclVal(2032127);

			s.getAclList().add(userAcl);
			
			// SMB is set on and NFS off, with both override flags set to true.
			s.setOverrideSharesmb(true);
			s.setSharesmb("on");
			
			s.setSharenfs("off");
			s.setOverrideSharenfs(true);
			
			s.setCifsDisplayName(elementName);
			
			String arrayMgmtIP = clusterService.getArrayManagementAddress();
			
			// Any reply other than the exact string success is thrown as a WBEMException with that
			// reply, which the outer catch then wraps again.
			String message = subProjectService.saveGeneralPropertiesOfShare(s);
			if(!message.equals("success")){
				throw new WBEMException(message);
			}
			
            // The returned reference uses the FileShareProvider encoding of the SELSARIO_FileShare
            // schema, class name, management address and the dataset name reported by the saved
            // share.
            CIMProperty<?>[] keys = new CIMProperty[] {
    				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, FileShareProvider.encodeInstanceID(FileShareProvider.getClassSchema("SELSARIO_FileShare"), "SELSARIO_FileShare", arrayMgmtIP, s.getZfsDataSetName()))
    		};
            
    		CIMObjectPath sharePath = new CIMObjectPath(inObjectPath.getScheme(), inObjectPath.getHost(),
    				inObjectPath.getPort(), inObjectPath.getNamespace(), "SELSARIO_FileShare", keys);
	        
			// outArguments needs at least one slot; the share path goes into index 0 as
			// TheElement.
			outArguments[0] = new CIMArgument<CIMObjectPath>("TheElement", new CIMDataType("SELSARIO_FileShare"), sharePath);
			
			status = SMIConst.MethodStatus.CompletedOK;
		}
		catch (Exception e)
		{
			// Every exception, including the WBEMException thrown above, is wrapped with its
			// toString as the message. A value is returned only after status has become
			// CompletedOK, so the Failed status is never returned.
			throw new WBEMException(String.valueOf(e));
		}

		return new UnsignedInteger32(status.getValue());
	}
	
	/**
	 * Builds a local project under the pool with fixed settings, saves it and returns the
	 * service's reply string; the caller ignores both that reply and any exception.
	 */
	private String createDefaultProject(String poolName, String projectName) {
		Project p = new com.selsario.skywalk.project.dto.Project();
        p.setPurpose("custom");
        p.setPoolName(poolName);
        p.setProjectName(projectName);
        p.setEdit(false);
        p.setLocalDataset(true);
        p.setMountPoint("/export/" + projectName);

        List<String> intendedProtocolList = new ArrayList<String>();

        p.setIntendedProtocolList(intendedProtocolList);

        p.setCompression("lz4");
        //Project Quota
        p.setQuota((double) 1);
        p.setQuotaMetric("GiB");

        //Project space reservation Setting
        p.setReservation((double) 1);
        p.setReservationMetric("GiB");

        p.setDedup("on");
        p.setCopies("1");
        p.setPrimaryCache("all");
        p.setReadonly("off");
        p.setSecondaryCache("all");
        p.setLogbias("latency");
        p.setZfsDataSetName(poolName + "/" + "Local" + "/" + projectName);

        //Other Settings
        p.setSharenfs("off");
        // Sharesmb is set to off here and then to on under Protocols; the later call wins, so the
        // project is saved with SMB on.
        p.setSharesmb("off");
        p.setAclInherit("on");
        p.setAclMode("passthrough");
        p.setRecordSize("32KiB");

        p.setDefaultVolumeSize((double) 1);
        p.setDefaultVolumeSizeUnit("GiB");
        p.setDefaultVolumeBlockSize("32KiB");

        //Protocols
        p.setSharesmb("on");

        //Save Project
        return projectService.saveGeneralPropertiesOfProject(p);
	}
	

	
	/**
	 * Sets every listed override flag to false and fixes the remaining share attributes; the
	 * caller runs it after its own share-specific settings.
	 */
	private void setShareDefaults(Share s) {
		s.setOverrideAclInherit(false);
		s.setOverrideCompression(false);
		s.setOverrideCopies(false);
		s.setOverrideDedup(false);
		s.setOverrideLogbias(false);
		s.setOverridePrimaryCache(false);
		s.setOverrideReadonly(false);
		s.setOverrideSecondaryCache(false);
		s.setOverrideSync(false);
		s.setOverrideProjectSnapshotSettings(false);

		s.setEdit(false);

		s.setAclInherit("on");

		s.setAtime("on");
		s.setGuestStatus(false);
		s.setLocalDataset(true);
		s.setMarkedForDelete(false);
		s.setMountpointParentOfAnother(false);
		s.setPurpose("Virtualization");

		s.setNbmand("on");
	}
	
	/**
	 * Reads only the TheElement argument. If it is missing, has no Name key, or names a subproject
	 * that is not a Share, nothing is deleted and the Failed status value is returned instead of
	 * an exception.
	 */
	UnsignedInteger32 DeleteFileSystem(CIMObjectPath inObjectPath, CIMArgument<?>[] inArguments, CIMArgument<?>[] outArguments) throws WBEMException
	{
		SMIConst.MethodStatus status = SMIConst.MethodStatus.Failed;
		
		CIMObjectPath fileSystem = null;

		for (CIMArgument<?> inArgument : inArguments) 
        {
            if ("TheElement".equals(inArgument.getName()))
            {
            	fileSystem = (CIMObjectPath)inArgument.getValue();
            }
        }
		
		if (fileSystem != null && fileSystem.getKey("Name") != null)
		{
			String name = fileSystem.getKey("Name").getValue().toString();
			// LocalFSProvider maps the Name key to a dataset name before the lookup.
			SubProject subProject = this.subProjectService.getSubProject(LocalFSProvider.getZfsDataSetFromName(name));
			
			if (subProject instanceof Share)
			{
				Share s = (Share)subProject;
				
				// Status becomes CompletedOK only when deleteShare returns normally; nothing in
				// this method catches its exceptions.
				this.subProjectService.deleteShare(s);
				
				status = SMIConst.MethodStatus.CompletedOK;
			}
		}
		
		return new UnsignedInteger32(status.getValue());
	}
}
