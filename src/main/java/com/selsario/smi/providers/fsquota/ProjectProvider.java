/*
 * Reports every storage project as a SELSARIO_Project instance through enumeration. initialize has
 * to run first: it fetches the cluster, project and pool services from the Spring context, and
 * getInstrumentationData needs all three. getInstrumentationData turns each project into a
 * ProjectData and adds it to the iterator, and generateInstance turns one ProjectData into an
 * instance whose path carries six string keys. getKeys and getProperties share the key objects by
 * position, so the path and the instance hold the same six properties.
 */
package com.selsario.smi.providers.fsquota;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.library.StorageVolumeLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * Reports storage projects as SELSARIO_Project instances through enumeration.
 */
public class ProjectProvider extends BaseProvider<ProjectData>
{
   /**
    * Null until initialize succeeds; all three are read only by getInstrumentationData.
    */
   private ProjectService  projectService;
   private PoolService     poolService;
   private ClusterService  clusterService;

   @Override
   public void initialize(ProviderHandle handle) throws WBEMException
   {
      super.initialize(handle);
      try
      {
         // Any failure here, such as a missing bean or a failed cast, is caught below; the
         // services not yet assigned stay null.
         clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
         projectService = (ProjectService) SpringApplicationContext.getBean("projectService");
         poolService    = (PoolService) SpringApplicationContext.getBean("poolService");
      }//try
      catch (Throwable th)
      {
         log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. ", th);
         // The failure is reported as an enumerate-instances error on a SELSARIO_Project path,
         // although it arises during initialization.
         throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_Project"), th,WBEMOperation.ENUMERATEINSTANCES, "GetInstrumentationData");
      }//catch
   }//initialize

   @Override
   protected CIMInstance generateInstance(CIMObjectPath pOP, ProjectData projectData) throws WBEMException
   {
      try
      {
         CIMProperty<?>[] keys = getKeys(projectData);
         // The new path keeps the scheme, host, port and namespace of pOP but takes its class from
         // mClassName and its keys from this project.
         CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(), mClassName, keys);
         CIMProperty<?>[] props = getProperties(projectData, keys);
         return new CIMInstance(op, props);
      }
      catch (Throwable th)
      {
         // Any throwable, including runtime ones, becomes CIM_ERR_FAILED with only its message;
         // the cause is not attached.
         throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
      }
   }

   @Override
   protected void getInstrumentationData(CloseableAddableIterator<ProjectData> pIter, String[] pPropertyList) throws WBEMException
   {
      try
      {
         // A failure in this one fetch goes to the outer catch and ends the whole enumeration.
         List<Project> projects = StorageVolumeLibrary.getAllProjects(poolService, projectService);
         for (Project p : projects)
         {
            // Per-project try: a ZebiException for one project is logged and that project skipped,
            // so the rest are still reported; any other throwable reaches the outer catch.
            try
            {
               ProjectData projectData = new ProjectData(pPropertyList);
               projectData.setCreationClassName(getClassName());
               // The CS pair comes from the whole-array scope and the FS pair from the
               // local-controller scope; both lookups run again for each project.
               projectData.setCSCreationClassName(StorageArrayLibrary.getNASScopingSystemClass(SMIConst.SystemScope.EntireArray));
               projectData.setCSName(StorageArrayLibrary.getScopingSystemName(clusterService,SMIConst.SystemScope.EntireArray));
               projectData.setElementName(p.getProjectName());
               projectData.setFSCreationClassName(StorageArrayLibrary.getNASScopingSystemClass(SMIConst.SystemScope.LocalController));
               projectData.setFSName(StorageArrayLibrary.getScopingSystemName(clusterService,SMIConst.SystemScope.LocalController));
               projectData.setName(p.getZfsDataSetName());
               pIter.add(projectData);
            }//try
            catch (ZebiException ex)
            {
               String msg = String.format("Unexpected error enumerating %s data. msg:%s", getClassName(), ex.getMessage());
               log(GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex);
            }//end catch
         }//end for
      }//try
      catch (Throwable th)
      {
         log(GenericBaseProvider.SMI_LOG_LEVEL.error, String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData",getClassName()), th);
         // Logs, then rethrows as an other-failure exception; the finally block still runs.
         throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_Project"), th, "EnumerateInstances", "GetInstrumentationData");
      }//catch
      finally
      {
         // Runs on success and on failure, including after the rethrow above, so the consumer of
         // pIter is always told the enumeration has ended.
         pIter.done();
      }
   }//getInstrumentationData

   /**
    * Order matters: getProperties picks these by index 0 to 5, so adding or reordering keys here
    * must be matched there. The trailing true marks each property as a key.
    */
   private CIMProperty<?>[] getKeys(ProjectData projectData)
   {
      return new CIMProperty[]
      {
         new CIMProperty<String>("CSCreationClassName", CIMDataType.STRING_T, projectData.getCSCreationClassName(), true),
         new CIMProperty<String>("CSName",              CIMDataType.STRING_T, projectData.getCSName(), true),
         new CIMProperty<String>("FSCreationClassName", CIMDataType.STRING_T, projectData.getFSCreationClassName(), true),
         new CIMProperty<String>("FSName",              CIMDataType.STRING_T, projectData.getFSName(), true),
         new CIMProperty<String>("CreationClassName",   CIMDataType.STRING_T, projectData.getCreationClassName(), true),
         new CIMProperty<String>("Name",                CIMDataType.STRING_T, projectData.getName(), true),
      };
   }

   /**
    * ElementName is built without the key flag, so it is the one non-key property of the instance.
    */
   private CIMProperty<?>[] getProperties(ProjectData projectData, CIMProperty<?>[] keys)
   {
      return new CIMProperty[]
      {
         keys[0],//CSCreationClassName
         keys[1],//CSName
         keys[2],//FSCreationClassName
         keys[3],//FSName
         keys[4],//CreationClassName
         keys[5],//Name
         new CIMProperty<String>("ElementName", CIMDataType.STRING_T, projectData.getElementName())
      };
   }

   @Override
   protected String getClassName()
   {
      // The same name is hard-coded in the error paths of initialize and getInstrumentationData.
      return "SELSARIO_Project";
   }//getClassName
}
