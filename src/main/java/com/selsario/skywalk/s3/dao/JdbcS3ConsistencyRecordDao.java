/*
 * Records S3 requests per bucket and key in the s3_consistency_record table, with the request type
 * and a last-modified time stored as epoch milliseconds. insert keeps one row per bucket and key
 * by deleting before it inserts, getMatch looks up that row, and getRecords finds all keys under a
 * prefix. deleteBefore purges rows older than a cutoff, and update is not supported.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.s3.dto.S3ConsistencyRecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcS3ConsistencyRecordDao extends JdbcBaseDao<S3ConsistencyRecord>
		implements S3ConsistencyRecordDao {

	private static final String TABLE = "s3_consistency_record";

	public JdbcS3ConsistencyRecordDao() {
		super(S3ConsistencyRecord.class, TABLE);
        // Installs MyRowMapper as the rowMapper used by getRecords and getMatch.
        rowMapper = new MyRowMapper();
	}

    private class MyRowMapper implements RowMapper<S3ConsistencyRecord>{
        @Override
        public S3ConsistencyRecord mapRow(ResultSet rs, int rowNum) throws SQLException {
            S3ConsistencyRecord r = new S3ConsistencyRecord();
            r.setId(rs.getLong("id"));
            r.setBucketName(rs.getString("bucket_name"));
            r.setKey(rs.getString("s3_key"));
            // last_modified holds epoch milliseconds, and getLong turns a NULL into 0, which
            // becomes the epoch instant.
            r.setLastModified(new Date(rs.getLong("last_modified")));
            // Enum.valueOf throws if the stored type is null or is not a RequestType constant
            // name.
            r.setType(S3ConsistencyRecord.RequestType.valueOf(rs.getString("type")));
            return r;
        }
    }

	@Override
	public S3ConsistencyRecord insert(S3ConsistencyRecord s) {
        // remove any old record for the same key
        String SQL = "DELETE FROM s3_consistency_record WHERE bucket_name = ? AND s3_key = ?";
        // Because insert deletes first, rows written through it are unique per bucket and key,
        // which lets getMatch take the first result.
        Object[] params = new Object[]{s.getBucketName(), s.getKey()};
        this.getSimpleJdbcTemplate().update(SQL, params);
        // insert
		Number id = this.getSimpleJdbcInsert().executeAndReturnKey(
				new MapSqlParameterSource()
						.addValue("bucket_name", s.getBucketName())
						.addValue("s3_key", s.getKey())
						.addValue("last_modified", s.getLastModified().getTime())
						.addValue("type", s.getType().toString())
		);
		// The key generated for the new row replaces any id the record carried.
		s.setId(id.longValue());
		return s;
	}

	@Override
	public void deleteBefore(long t) {
		// The comparison is strict, so a record whose last_modified equals t is kept.
		String SQL = "DELETE FROM s3_consistency_record WHERE last_modified < ?";
		Object[] params = new Object[]{t};
		this.getSimpleJdbcTemplate().update(SQL, params);
	}

	@Override
	public List<S3ConsistencyRecord> getRecords(String bucketName, String key) {
		String SQL = "SELECT * FROM s3_consistency_record WHERE bucket_name = ? AND s3_key like ?";
		// The key is used as a LIKE prefix: "logs/" matches "logs/a" and "logs/b/c". A % or _
		// inside key also acts as a LIKE wildcard.
		Object[] params = new Object[]{bucketName, key + "%"};
		return this.getSimpleJdbcTemplate().query(SQL, this.rowMapper, params);
	}

    /**
     * Exact-key lookup. It returns null when there is no row, otherwise the first row found.
     */
    public S3ConsistencyRecord getMatch(String bucketName, String key) {
        String SQL = "SELECT * FROM s3_consistency_record WHERE bucket_name = ? AND s3_key = ?";
        Object[] params = new Object[]{bucketName, key};
        List<S3ConsistencyRecord> list = this.getSimpleJdbcTemplate().query(SQL, this.rowMapper, params);
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    @Override
    public S3ConsistencyRecord update(S3ConsistencyRecord entity) {
        // Records are replaced through insert instead. This method always throws
        // NotImplementedException.
        throw new NotImplementedException();
    }
}
