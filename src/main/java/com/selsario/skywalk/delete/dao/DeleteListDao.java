package com.selsario.skywalk.delete.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.delete.dto.DeleteEntity;

import java.util.List;

/**
 * Basic DAO interface for deleting zfs entities.
 */
public interface DeleteListDao extends BaseDao<DeleteEntity> {
	
	/**
	 * Get zfs entities that are still to be deleted.
	 * 
	 * @return list of DeleteEntity
	 */
	public List<DeleteEntity> getEntitiesToDelete();
}
