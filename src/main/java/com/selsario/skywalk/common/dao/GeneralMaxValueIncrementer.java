package com.selsario.skywalk.common.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.incrementer.AbstractDataFieldMaxValueIncrementer;

/**
 * Serves ids from blocks of cacheSize reserved in a sequence table, so the database is touched
 * once per block.
 */
public class GeneralMaxValueIncrementer extends AbstractDataFieldMaxValueIncrementer {
	private String valueColumnName;
	private String pkColumnName;
	private String pkColumnValue;

	private int cacheSize = 512;
	/** The next id to serve */
	private long nextId = 0;
	/** The max id we can serve with the current allocation */
	private long maxId = 0;

	
	/**
	 * With this constructor, properties come through setters and afterPropertiesSet must be called
	 * afterwards.
	 */
	public GeneralMaxValueIncrementer(){}
	
	/**
	 * All properties are given via constructor, so that "afterPropertiesSet" is called
	 * only after all of them have been passed.
	 */
	public GeneralMaxValueIncrementer(DataSource ds, String incrementerName, String valueColumnName, String pkColumnName, String pkColumnValue, int cacheSize)
	{
		setDataSource(ds);
		setIncrementerName(incrementerName);
		// The cache size must be set before afterPropertiesSet runs. The three-argument
		// constructor keeps the default of 512.
		setCacheSize(cacheSize);
		this.valueColumnName = valueColumnName;
		this.pkColumnName = pkColumnName;
		this.pkColumnValue = pkColumnValue;
		afterPropertiesSet();
	}

	/**
	 * All properties are given via constructor, so that "afterPropertiesSet" is called
	 * only after all of them have been passed. Uses the default column names
	 * "sequence_next_hi_value" and "sequence_name".
	 */
	public GeneralMaxValueIncrementer(DataSource ds, String incrementerName, String pkColumnValue)
	{
		setDataSource(ds);
		setIncrementerName(incrementerName);
		this.pkColumnValue = pkColumnValue;		
		this.valueColumnName = "sequence_next_hi_value";
		this.pkColumnName = "sequence_name";
		afterPropertiesSet();
	}

	/**
	 * The number of keys buffered in a cache.
	 */
	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	/**
	 * Return how the keys used in cache.
	 */
	public int getCacheSize() {
		return this.cacheSize;
	}

	@Override
	public void afterPropertiesSet() {
		// The superclass requires a DataSource and an incrementer name.
		super.afterPropertiesSet();
		if(this.pkColumnValue == null)
		{
			throw new IllegalArgumentException("pkColumnValue is required");
		}		
	}
 

	/**
	 * Does the actual work of retrieving the next key. Keys are served from a block of
	 * cacheSize ids, which is reserved in the sequence table once the block is used up.
	 */
	@Override
	protected synchronized long getNextKey() throws DataAccessException {
		// Both fields start at 0, so the first call always reserves a block. After that, equality
		// means the block is used up.
		if(this.maxId == this.nextId){
			//Need to use straight JDBC code because we need to make sure that the insert and update
			//are performed on the same connection
			//Cf. DataFieldMaxValueIncrementer
			Connection con = DataSourceUtils.getConnection(getDataSource());
			Statement stmt = null;
			try {
				// Increment the sequence column...
				stmt = con.createStatement();
				DataSourceUtils.applyTransactionTimeout(stmt, getDataSource());
				String whereCondition = " WHERE " + this.pkColumnName + "='" + this.pkColumnValue + "'";
				int rowCount = stmt.executeUpdate("UPDATE " + getIncrementerName() + " SET " + this.valueColumnName + "=" + this.valueColumnName + "+" + getCacheSize() + whereCondition);
				// If there weren't any rows, we need to insert the initial value...
				if (rowCount == 0) {
					// The first row starts at cacheSize, so the first block is 1..cacheSize.
					stmt.executeUpdate("INSERT INTO " + getIncrementerName()+" (" + this.pkColumnName + "," + this.valueColumnName + ") VALUES ('" + this.pkColumnValue + "', " + getCacheSize() + ")");
				}
				// Retrieve the sequence column again...
				ResultSet rs = stmt.executeQuery("SELECT " + this.valueColumnName + " FROM " + getIncrementerName() + whereCondition);
				try {
					if (rs.next()) {
						this.maxId = rs.getLong(1);
					}
					else {
						// A row missing right after the update or insert is reported as a resource
						// failure.
						throw new DataAccessResourceFailureException("retrieve the new max of the id column failed after executing an update");
					}
				}
				finally {
					JdbcUtils.closeResultSet(rs);
				}
				// For example, with cacheSize 512 and a column value of 1024, maxId is 1024 and
				// nextId is 513, so ids 513..1024 are served. The size is read once per block, so
				// a later setCacheSize affects only the next block.
				this.nextId = this.maxId - getCacheSize() +1;
			} catch (SQLException ex) {
				throw new DataAccessResourceFailureException("Could not obtain last sequence", ex);
			}finally {
				JdbcUtils.closeStatement(stmt);
				// Returns the connection to its pool, or leaves it open if it is bound to a
				// surrounding transaction.
				DataSourceUtils.releaseConnection(con, getDataSource());
			}			
		}else{
			this.nextId++;
		}		
		return this.nextId;
	}
}
