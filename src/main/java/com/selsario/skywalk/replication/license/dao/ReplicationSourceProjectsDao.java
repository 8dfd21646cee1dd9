/*
 * Declares the data set list operations for replication source machines: adding an entry, reading
 * by machine or data set name, deleting by machine or name, and finding the latest replication end
 * time.
 */
package com.selsario.skywalk.replication.license.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.replication.license.dto.ReplicationSourceProjectsInfo;

import java.util.Date;
import java.util.List;

public interface ReplicationSourceProjectsDao extends BaseDao<ReplicationSourceProjectsInfo>{
	public void addDatasetToList(ReplicationSourceProjectsInfo rspi);
	public List<ReplicationSourceProjectsInfo> getProjectsList(String zebiId);
	public ReplicationSourceProjectsInfo getSourceProjectInfo(String dataSet);
	public void deleteSrcProjList(String macId);
	public void deleteDataSet(String dataSet);
	public Date getLastReplicationTime(String macId);
}
