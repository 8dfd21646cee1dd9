/*
 * Extends BaseDao with one lookup of a preference by its key and the owning account id.
 */
package com.selsario.skywalk.security.dao;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.security.dto.UserPreference;

public interface UserPreferenceDao extends BaseDao<UserPreference> {
    UserPreference getByKey(String key, long userId);
}
