/*
 * Adds to the base DAO a lookup of all server rows with a given vCenter instance UUID.
 */
package com.selsario.skywalk.extServers.vmware.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.extServers.vmware.dto.VMWareServer;

import java.util.List;

public interface VMWareServerDao extends BaseDao<VMWareServer> {

    List<VMWareServer> findByInstanceUuid(String instanceUuid);
}
