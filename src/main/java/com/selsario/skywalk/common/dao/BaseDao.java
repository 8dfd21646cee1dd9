package com.selsario.skywalk.common.dao;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.List;

/**
 * Basic crud operations for dao's. This interface supports only single primary key (id:long).
 * Interface provides methods for basic save, insert, update, delete and load.
 *
 */
public interface BaseDao<T extends BaseDomain> {
	public T save(T entity);
	public T insert(T entity);
	public T update(T entity);
	/**
	 * In JdbcBaseDao, loadById throws when no row matches, while findById returns null.
	 */
	public T loadById(Long id) throws DataRetrievalFailureException;
	public T findById(Long id);
	public List<T> loadAll();
	public void delete(T entity);
	public void deleteById(Long id);
	public void flush();
}
