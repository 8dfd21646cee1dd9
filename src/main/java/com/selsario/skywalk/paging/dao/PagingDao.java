/*
 * Declares a DAO that returns the records for the page described by a PageConfig.
 */
package com.selsario.skywalk.paging.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.paging.dto.PageConfig;

import java.util.List;

public interface PagingDao extends BaseDao {

    List getRecords(PageConfig pageConfig);
}
