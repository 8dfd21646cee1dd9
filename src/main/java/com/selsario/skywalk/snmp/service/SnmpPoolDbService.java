/*
 * Keeps, for each storage pool, a table that maps each project, LUN and share dataset to a dotted
 * SNMP index string, reached through the DAO that the pool's PoolResource supplies. Indices nest:
 * a project's index is the pool index plus a sequence number, and a LUN's or share's index is its
 * project's index plus one more number. createSNMPEntries reconciles a whole pool against the
 * project and sub-project services, while the other methods work on one dataset path.
 * createSNMPEntries, addSNMPEntry and removeSNMPEntry synchronize on the service, and their
 * per-row deletes and addSNMPEntry's inserts also lock the DAO object.
 */
package com.selsario.skywalk.snmp.service;

import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.skywalk.project.service.ProjectService;
import com.selsario.skywalk.project.service.SubProjectService;
import com.selsario.skywalk.snmp.dao.JdbcSnmpDatasetObjectMapDao;
import com.selsario.skywalk.snmp.dto.SnmpObjectIndexMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service ("snmpPoolDbService")
public class SnmpPoolDbService
{
	@Logging
	protected Logger				logger;
	
	@Autowired
	public PoolService						poolService;
	
	@Autowired
	public ProjectService					projectService;
	
	@Autowired
	public SubProjectService				subProjectService;
	
	@Autowired
	public PoolResourceService poolResourceService;
	
	// Every method below reaches the table through here, resolving the named pool's own DAO
	// through its PoolResource.
	private JdbcSnmpDatasetObjectMapDao getPoolSNMPDao(final String poolName)
	{
		final PoolResource poolResource  = poolResourceService.getPoolResource(poolName);
		return poolResource.getDao(JdbcSnmpDatasetObjectMapDao.class);
	}
	
	@AutoForward (paramType=AutoForward.ForwardType.DATA_OBJECT)
	public void clearSNMPObjectEntries(final Pool pool)
	{		
		// Deletes every mapping row of the pool in one call.
		final JdbcSnmpDatasetObjectMapDao jdbcSnmpDatasetObjectMapDao = getPoolSNMPDao(pool.getPoolName());
		jdbcSnmpDatasetObjectMapDao.deleteAll();
	}
	
	@AutoForward (paramType=AutoForward.ForwardType.DATA_OBJECT, paramIndex = 0 )
	public synchronized List<SnmpObjectIndexMap> createSNMPEntries(final Pool pool, final String poolIndex)
	{		
		logger.debug("create snmp entries for: {}", pool.getPoolName());
		List<SnmpObjectIndexMap> objectMap = new ArrayList<SnmpObjectIndexMap>();

		try
		{
			// The pool named "ZebiSystem" gets no entries; an empty list is returned before any
			// DAO is touched.
			if(pool.getPoolName().equals("ZebiSystem")){
				return objectMap;
			}

			Map<String, Project> projectMap = new HashMap<>();
			
			final JdbcSnmpDatasetObjectMapDao jdbcSnmpDatasetObjectMapDao = getPoolSNMPDao(pool.getPoolName());

			// The loaded list becomes the return value; it is pruned in place below and new
			// entries are appended to it.
			objectMap = jdbcSnmpDatasetObjectMapDao.loadAll();
			logger.debug("snmp entries found for pool {}: {}", pool.getPoolName(), objectMap.size());

			Map<String, Map<String, SubProject>> subProjectMap = new HashMap<>();
			Map<String, SubProject> lunMap = new HashMap<>();
			Map<String, SubProject> shareMap = new HashMap<>();

			// Collects every project of the pool, then each project's volumes and shares, into
			// flat maps keyed as those services return them; the lookups below match the stored
			// object name against these keys.
			projectMap.putAll(projectService.getProjectMap(pool));
			for (Project prj : projectMap.values())
			{
				subProjectMap = subProjectService.getShareAndVolumeMap(prj);
				lunMap.putAll(subProjectMap.get("volumes"));
				shareMap.putAll(subProjectMap.get("shares"));
			}

			SnmpObjectIndexMap objMap;
			logger.debug("iterating through snmp mappings");
			for (Iterator<SnmpObjectIndexMap> itr = objectMap.listIterator(); itr.hasNext();)
			{
				objMap = itr.next();
				logger.debug("pool db snmp entry : {}", objMap);
				// A stored row whose object is no longer in its map is deleted and dropped from
				// the list. A matched object is removed from its map, so afterwards the maps hold
				// only objects that still lack a row. Rows of any other type are left alone and
				// still returned.
				switch (objMap.getObjectType())
				{
				case "PROJECT":
					if (null == projectMap.get(objMap.getObjectName()))
					{
						synchronized (jdbcSnmpDatasetObjectMapDao)
						{
							jdbcSnmpDatasetObjectMapDao.deleteByIndex(objMap.getObjectType(), objMap.getObjectIndex());
						}
						itr.remove();
					}
					else
					{
						projectMap.remove(objMap.getObjectName());
					}
					break;
				case "LUN":
					if (null == lunMap.get(objMap.getObjectName()))
					{
						synchronized (jdbcSnmpDatasetObjectMapDao)
						{
							jdbcSnmpDatasetObjectMapDao.deleteByIndex(objMap.getObjectType(), objMap.getObjectIndex());
						}
						itr.remove();
					}
					else
					{
						lunMap.remove(objMap.getObjectName());
					}
					break;
				case "SHARE":
					if (null == shareMap.get(objMap.getObjectName()))
					{
						synchronized (jdbcSnmpDatasetObjectMapDao)
						{
							jdbcSnmpDatasetObjectMapDao.deleteByIndex(objMap.getObjectType(), objMap.getObjectIndex());
						}
						itr.remove();
					}
					else
					{
						shareMap.remove(objMap.getObjectName());
					}
					break;
				}
			}

			logger.debug("create project snmp mappings: {}", projectMap.size());
			int nextIndex;
			StringBuilder oid;
			// Projects get rows first, because each LUN and share below reads its prefix back from
			// its project's row. Example: poolIndex "3" and next project number 2 give "3.2"; a
			// LUN of that project with next LUN number 1 then gets "3.2.1".
			for (Project prj : projectMap.values())
			{
				nextIndex = jdbcSnmpDatasetObjectMapDao.findNextIndex("PROJECT", poolIndex);
				oid = new StringBuilder();
				oid = oid.append(poolIndex).append(".").append(Integer.toString(nextIndex));

				SnmpObjectIndexMap newMap = new SnmpObjectIndexMap("PROJECT", prj.getZfsDataSetName(), oid.toString());
				jdbcSnmpDatasetObjectMapDao.insert(newMap);
				objectMap.add(newMap);
			}

			logger.debug("create lun snmp mappings: {}", lunMap.size());
			for (SubProject lun : lunMap.values())
			{
				String projectIndex = jdbcSnmpDatasetObjectMapDao
						.findIndexByObjectName("PROJECT", lun.getProjectZfsPath());
				nextIndex = jdbcSnmpDatasetObjectMapDao.findNextIndex("LUN", projectIndex);
				oid = new StringBuilder();
				oid = oid.append(projectIndex).append(".").append(Integer.toString(nextIndex));

				SnmpObjectIndexMap newMap = new SnmpObjectIndexMap("LUN", lun.getZfsDataSetName(), oid.toString());
				jdbcSnmpDatasetObjectMapDao.insert(newMap);
				objectMap.add(newMap);
			}

			logger.debug("create share snmp mappings: {}", shareMap.size());
			for (SubProject share : shareMap.values())
			{
				String projectIndex = jdbcSnmpDatasetObjectMapDao
						.findIndexByObjectName("PROJECT", share.getProjectZfsPath());
				nextIndex = jdbcSnmpDatasetObjectMapDao.findNextIndex("SHARE", projectIndex);
				oid = new StringBuilder();
				oid = oid.append(projectIndex).append(".").append(Integer.toString(nextIndex));

				SnmpObjectIndexMap newMap = new SnmpObjectIndexMap("SHARE", share.getZfsDataSetName(), oid.toString());
				jdbcSnmpDatasetObjectMapDao.insert(newMap);
				objectMap.add(newMap);
			}
		}
		catch(Exception ex) {
			logger.error("Failed to create pool entry for {}", pool.getPoolName(), ex);
		}
		
		return objectMap;
	}

	// Returns the index that the insert reports back, or an empty string on failure or for an
	// object type other than PROJECT, LUN or SHARE.
	@AutoForward(paramType=AutoForward.ForwardType.DATA_PATH, paramIndex=0)
	synchronized public String addSNMPEntry(final String datasetPath, final String objectType,
			final String poolIndex)
	{
		JdbcSnmpDatasetObjectMapDao jdbcSnmpDatasetObjectMapDao = null;
		
		int nextIndex = 1;
		StringBuilder oid = new StringBuilder();
		try {
			switch (objectType)
			{
			case "PROJECT":
				Project project = projectService.getProject(datasetPath);
				jdbcSnmpDatasetObjectMapDao = getPoolSNMPDao(project.getPoolName());
					
				nextIndex = jdbcSnmpDatasetObjectMapDao.findNextIndex("PROJECT", poolIndex);

				oid = oid.append(poolIndex).append(".").append(Integer.toString(nextIndex));
				
				SnmpObjectIndexMap prjMap = new SnmpObjectIndexMap("PROJECT",
						project.getZfsDataSetName(), oid.toString());
				SnmpObjectIndexMap objIndexMap;
				// The built index is replaced by the one on the object that insert returns, so the
				// result reflects what the DAO stored.
				synchronized(jdbcSnmpDatasetObjectMapDao) {
					objIndexMap = jdbcSnmpDatasetObjectMapDao.insert(prjMap);
					oid.setLength(0);
					oid.append(objIndexMap.getObjectIndex());
				}
				logger.debug("added project entry : {}", prjMap);
				break;
			// LUN and SHARE take one branch: objectType picks both the sequence and the stored
			// type, the pool comes from the sub-project, and the parent project's stored index
			// supplies the prefix.
			case "LUN":
			case "SHARE":
				SubProject subProject = subProjectService.getSubProject(datasetPath);
				jdbcSnmpDatasetObjectMapDao = getPoolSNMPDao(subProject.getPoolName());

				String projectIndex = jdbcSnmpDatasetObjectMapDao.findIndexByObjectName("PROJECT", subProject.getProjectZfsPath());

				nextIndex = jdbcSnmpDatasetObjectMapDao.findNextIndex(objectType, projectIndex);				

				oid = oid.append(projectIndex).append(".").append(Integer.toString(nextIndex));
				
				SnmpObjectIndexMap newMap = new SnmpObjectIndexMap(objectType, subProject.getZfsDataSetName(),
						oid.toString());
				// objIndexMap is the variable declared in the PROJECT case; a switch block forms
				// one scope in Java.
				synchronized(jdbcSnmpDatasetObjectMapDao) {
					objIndexMap = jdbcSnmpDatasetObjectMapDao.insert(newMap);
					oid.setLength(0);
					oid.append(objIndexMap.getObjectIndex());
				}
				logger.debug("added sub-project entry : {}", newMap);
				break;
			}
		}
		catch(Exception ex) {
			logger.error("Failed to add entry for {}", datasetPath, ex);
			// Clearing the builder makes a failure return an empty string even if part of the
			// index was already built.
			oid.setLength(0);
		}
		
		return oid.toString();
	}
	
	// paramIndex is 1 here because datasetPath is the second parameter, whereas the other
	// path-based methods take it first.
	@AutoForward(paramType=AutoForward.ForwardType.DATA_PATH, paramIndex=1)
	public String getSNMPMapIndex(String objectType, String datasetPath) {
		
		// The pool name is the first path segment: "tank/prj/lun1" gives "tank". Only a path made
		// entirely of slashes, such as "/", splits into no tokens, and then the whole path is
		// used.
		String[] tokens = datasetPath.split("/");
		String poolName = tokens.length > 0 ? tokens[0] : datasetPath;
		
		final JdbcSnmpDatasetObjectMapDao jdbcSnmpDatasetObjectMapDao = getPoolSNMPDao(poolName);
		return jdbcSnmpDatasetObjectMapDao.findIndexByObjectName(objectType, datasetPath);
	}
	
	@AutoForward(paramType=AutoForward.ForwardType.DATA_PATH, paramIndex=0)
	synchronized public List<SnmpObjectIndexMap> removeSNMPEntry(String datasetPath, String objectType) {

		List<SnmpObjectIndexMap> objMap = new ArrayList<SnmpObjectIndexMap>();
		try
		{
			JdbcSnmpDatasetObjectMapDao jdbcSnmpDatasetObjectMapDao = null;
			String[] tokens = datasetPath.split("/");
			String poolName = tokens.length > 0 ? tokens[0] : datasetPath;
			jdbcSnmpDatasetObjectMapDao = getPoolSNMPDao(poolName);

			String index = jdbcSnmpDatasetObjectMapDao.findIndexByObjectName(objectType, datasetPath);

			switch (objectType)
			{
			case "PROJECT":
				// For a project, rows matching its own index are collected, then its children
				// through the pattern index + ".%"; "3.2" becomes "3.2.%", which reaches LUN
				// "3.2.1" and share "3.2.4".
				objMap = jdbcSnmpDatasetObjectMapDao.findAllIndexLike(objectType, index);
				index = index + ".%";
				objMap.addAll(jdbcSnmpDatasetObjectMapDao.findAllIndexLike("LUN", index));
				objMap.addAll(jdbcSnmpDatasetObjectMapDao.findAllIndexLike("SHARE", index));

				break;

			case "LUN":
				objMap = jdbcSnmpDatasetObjectMapDao.findAllIndexLike(objectType, index);

				break;
			case "SHARE":
				objMap = jdbcSnmpDatasetObjectMapDao.findAllIndexLike(objectType, index);

				break;
			}
			
			// All collected rows are deleted under the DAO lock and returned, so the caller learns
			// which mappings went away; an unknown type collects nothing and deletes nothing.
			synchronized(jdbcSnmpDatasetObjectMapDao) {
				for (SnmpObjectIndexMap map : objMap)
				{
					jdbcSnmpDatasetObjectMapDao.deleteByIndex(map.getObjectType(), map.getObjectIndex());
				}
			}
		}
		catch(Exception ex) {
			logger.error("Failed to remove entry for {}", datasetPath, ex);
		}
		
		return objMap;
	}
}
