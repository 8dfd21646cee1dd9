/*
 * Declares access to replication active-source records by GUID: lookup, a lookup named for
 * projects, deletion by GUID, and deletion narrowed to one dataset.
 */
package com.selsario.skywalk.replication.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.replication.dto.ReplicationActiveSource;

public interface ReplicationActiveSourceDao extends BaseDao<ReplicationActiveSource>{
    ReplicationActiveSource findByActiveSourceByActiveGuid(String activeGuid);
    /**
     * The parameter is named activeGuid even though the method name refers to a project.
     */
    ReplicationActiveSource findByActiveSourceByProject(String activeGuid);
    
    void deleteByActiveSourceByGuid(String activeGuid);
    void deleteActiveSource(String activeGuid, String dataset);
}
