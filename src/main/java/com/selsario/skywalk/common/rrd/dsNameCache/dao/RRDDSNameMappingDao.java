/*
 * Declares the DAO type for name mappings, adding nothing to the base contract.
 */
package com.selsario.skywalk.common.rrd.dsNameCache.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.common.rrd.dsNameCache.dto.RRDDSNameMapping;

public interface RRDDSNameMappingDao extends BaseDao<RRDDSNameMapping> {
}
