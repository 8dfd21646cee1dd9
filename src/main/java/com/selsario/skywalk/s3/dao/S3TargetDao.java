/*
 * Contract for storing a target and fetching one by guid, on top of the inherited base DAO
 * operations.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.s3.dto.S3Target;

public interface S3TargetDao extends BaseDao<S3Target> {

	@Override
	S3Target insert(S3Target target);
	
	S3Target getTargetByGuid(String guid);

}
