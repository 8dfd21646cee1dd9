/*
 * Persists S3 target definitions in the s3_target table, passing the access and secret keys
 * through the injected StringEncryptor: encrypt on insert and update, decrypt in the row mapper.
 * Primary and secondary endpoint lists are stored as single comma-joined strings by
 * serializeEndpoints and split back by deserializeEndpoints. Insert returns a database-generated
 * id, while lookup and update are keyed by guid. The target type is stored as its toString text
 * and read back with TargetType.valueOf.
 */
package com.selsario.skywalk.s3.dao;

import com.selsario.skywalk.common.dao.JdbcBaseDao;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.s3.dto.S3Target;
import com.selsario.skywalk.security.util.StringEncryptor;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcS3TargetDao extends JdbcBaseDao<S3Target> implements S3TargetDao {

    private static final String TABLE = "s3_target";

    /**
     * Field injection fills this after the constructor runs; the row mapper reads it only when
     * mapRow is called, so the mapper built in the constructor still sees the injected instance.
     */
    @Autowired
    @Qualifier("stringEncryptor")
    private StringEncryptor stringEncryptor;

    public JdbcS3TargetDao() {
        super(S3Target.class, TABLE);
        rowMapper = new MyRowMapper();
    }

    private class MyRowMapper implements RowMapper<S3Target> {
        @Override
        public S3Target mapRow(ResultSet rs, int rowNum) throws SQLException {
            S3Target target = new S3Target();
            target.setId(rs.getLong("id"));
            target.setBucketName(rs.getString("bucket_name"));
            target.setPrimaryEndpoints(deserializeEndpoints(rs.getString("primary_end_points")));
            target.setSecondaryEndpoints(deserializeEndpoints(rs.getString("secondary_end_points")));
            // valueOf needs target_type to hold the exact name of a constant, so the toString text
            // written by insert and update must equal that name; a null or unknown value throws.
            target.setTargetType(S3Target.TargetType.valueOf(rs.getString("target_type")));
            target.setGuid(rs.getString("guid"));
            target.setName(rs.getString("name"));
            target.setRegion(rs.getString("region_name"));
            target.setAccessKey(stringEncryptor.decrypt(rs.getString("access_key")));
            target.setSecretKey(stringEncryptor.decrypt(rs.getString("secret_key")));
            target.setError(rs.getString("error"));
            target.setHasError(rs.getBoolean("has_error"));
            target.setIgnoreCertErrors(rs.getBoolean("ignore_cert_errors"));
            target.setForceUnsigned(rs.getBoolean("force_unsigned"));
            return target;
        }
    }

    @Override
    public S3Target insert(S3Target target) {
        // getTargetType must be non-null here, since its toString is called; the generated key is
        // then copied into the target's id.
        Number key = getSimpleJdbcInsert().executeAndReturnKey(
                new MapSqlParameterSource()
                        .addValue("bucket_name", target.getBucketName())
                        .addValue("primary_end_points", serializeEndpoints(target.getPrimaryEndpoints()))
                        .addValue("secondary_end_points", serializeEndpoints(target.getSecondaryEndpoints()))
                        .addValue("guid", target.getGuid())
                        .addValue("name", target.getName())
                        .addValue("region_name", target.getRegion())
                        .addValue("access_key", stringEncryptor.encrypt(target.getAccessKey()))
                        .addValue("secret_key", stringEncryptor.encrypt(target.getSecretKey()))
                        .addValue("has_error", target.isHasError())
                        .addValue("error", target.getError())
                        .addValue("target_type", target.getTargetType().toString())
                        .addValue("force_unsigned", target.isForceUnsigned())
                        .addValue("ignore_cert_errors", target.isIgnoreCertErrors())
        );

        target.setId(key.longValue());
        return target;
    }

    @Override
    public S3Target getTargetByGuid(String targetGuid) {
        String sql = "SELECT * from s3_target WHERE guid = ?";
        Object[] args = new Object[] { targetGuid };

        try {
            List<S3Target> results = getSimpleJdbcTemplate().query(sql, rowMapper, args);
            // Returns null for an unknown guid and the first row if more than one matches.
            if (results == null || results.isEmpty()) {
                return null;
            }
            return results.get(0);
        }
        catch (EmptyResultDataAccessException e) {
            logger.debug(e.getMessage());
        }

        return null;
    }

    /**
     * A null list is stored as null, an empty list as an empty string. Each entry is trimmed and
     * joined with commas, so [" a ", "b"] becomes a,b; entries must be non-null because trim is
     * called on each.
     */
    private String serializeEndpoints(List<String> endpoints) {
        if (endpoints == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String endpoint : endpoints) {
            if (!first) {
                sb.append(",");
            }

            sb.append(endpoint.trim());

            first = false;
        }

        return sb.toString();
    }

    private List<String> deserializeEndpoints(String endpoints) {
        // Null and, as judged by StringUtil.isEmpty, empty strings both come back as null, so an
        // empty list written by serializeEndpoints reads back as null.
        if (StringUtil.isEmpty(endpoints)) {
            return null;
        }
        // String.split drops trailing empty strings, so a,b and a,b, both yield [a, b]; entries
        // are not trimmed here, relying on the trim done when writing.
        return Arrays.asList(endpoints.split(","));
    }

    @Override
    public S3Target update(S3Target entity) {
        // The row is found by guid, and neither guid nor id is changed; both keys are encrypted
        // again on every update.
        String sql = "UPDATE s3_target set bucket_name = ?, primary_end_points = ?, " +
                "secondary_end_points = ?, region_name = ?, target_type = ?, " +
                "error = ?, has_error = ?, access_key = ?, secret_key = ?, name = ?, " +
                "ignore_cert_errors = ?, force_unsigned = ? WHERE guid = ?";

        Object[] args = new Object[] {
                entity.getBucketName(),
                serializeEndpoints(entity.getPrimaryEndpoints()),
                serializeEndpoints(entity.getSecondaryEndpoints()),
                entity.getRegion(),
                entity.getTargetType().toString(),
                entity.getError(),
                entity.isHasError(),
                stringEncryptor.encrypt(entity.getAccessKey()),
                stringEncryptor.encrypt(entity.getSecretKey()),
                entity.getName(),
                entity.isIgnoreCertErrors(),
                entity.isForceUnsigned(),
                entity.getGuid()
        };

        getSimpleJdbcTemplate().update(sql, args);

        return entity;
    }
}
