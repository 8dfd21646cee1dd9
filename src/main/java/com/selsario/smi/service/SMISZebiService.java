/*
 * Reports ZFS space for a pool: its available space, and the summed used space of the volume and
 * filesystem datasets under each of the pool's projects. Clones whose clone_type user property is
 * 1 are left out of that sum, and ZFS handles are disposed once their properties are read.
 */
package com.selsario.smi.service;

import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.common.spring.AutoForward;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.service.ProjectService;

import java.math.BigDecimal;
import java.util.List;

import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("smisZebiService")
public class SMISZebiService extends BaseZFSService implements ISMISZebiService {
	
	@Autowired
	ProjectService projectService;

	@Override
	@AutoForward
	public BigDecimal getPoolRemainingManagedSpace(Pool pool) {

		ZFSObject zfsObject = libzfs.open(pool.getPoolName());

		// The property is read before dispose, since the handle is not used afterwards.
		Double availableSpace = getZfsDoubleProperty(zfsObject, zfs_prop_t.ZFS_PROP_AVAILABLE);
		zfsObject.dispose();

		return new BigDecimal(availableSpace.doubleValue());
	}

	@Override
	@AutoForward
	public BigDecimal getPoolConsumedSpaceBySubProject(Pool pool) {

		// Starts at zero, so a pool with no projects reports zero consumed space.
		BigDecimal consumedSpace = new BigDecimal(0);

		List<Project> projectList = projectService.getLightProjectList(pool);

		for (Project project : projectList) {
			ZFSObject zfsProject = libzfs.open(project.getZfsDataSetName());

			List<ZFSObject> list = zfsProject.filesystems();

			for (ZFSObject zfsSubProject : list) {
				if (zfsSubProject != null) {
					String type = zfsSubProject.getZfsProperty(zfs_prop_t.ZFS_PROP_TYPE);
					// Only volume and filesystem datasets add to the total; other types are
					// skipped but still disposed below.
					if (null != type && ("volume".equals(type) || "filesystem".equals(type))) {
						String datasetOrigin = zfsSubProject.getZfsProperty(zfs_prop_t.ZFS_PROP_ORIGIN);
						long cloneType = zfsSubProject.getUserPropertyLong("com.selsario.zebi:clone_type");
						// A dataset is skipped only when it has an origin and clone_type is 1; a
						// clone with clone_type 0 is still counted.
						if (!StringUtils.isEmpty(datasetOrigin)
								&& cloneType == 1L) {
							// Clones of clone type 1 are not counted as consumed space.
						} else {
							consumedSpace = consumedSpace.add(new BigDecimal(getUsedSpace(zfsSubProject)));
						}
					}
					zfsSubProject.dispose();
				}
			}

			zfsProject.dispose();
		}

		return consumedSpace;
	}
}
