package com.selsario.skywalk.upgrade.embed;

import com.selsario.skywalk.common.dao.JdbcUtil;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.upgrade.Version;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Brings each pool's embedded database schema up to requiredEmbeddedSchemaVersion by running
 * schema step classes in order.
 */
public class EmbeddedUpgradeManager implements IEmbeddedUpgradeManager {
    @Logging
	private Logger logger;

	@Autowired
    @Qualifier("derbyJdbcUtil")
	private JdbcUtil jdbcUtil;

	@Autowired
    @Qualifier("pgJdbcUtil")
	private JdbcUtil globalJdbcUtil;

	@Autowired
    @Qualifier("pgDataSource")
	private DataSource globalDataSource;

	@Autowired
	private EmbeddedUpgradeService embeddedUpgradeService;

	@Autowired
    @Qualifier("requiredEmbeddedSchemaVersion")
	private Version requiredEmbeddedSchemaVersion;

	@Value("${zebi.upgrade.force}")
	private boolean forceUpgrade;

	/**
	 * This method will upgrade the embedded Derby schema to latest.
	 * The Target version is configured as requiredEmbeddedSchemaVersion.
	 *
	 * @param poolName Name of the pool
	 * @param dataSource The Data Source for the pool (Derby)
	 * @return 0 if there is no issues or if there is no upgrades required.
	 *         1 if there is an error while upgrading
	 */
	@Override
	public synchronized int upgrade(String poolName, DataSource dataSource) {
		// The method is synchronized, so only one pool is upgraded at a time per manager instance.
		Version targetVersion = requiredEmbeddedSchemaVersion;
		// This call is outside the try. If the system info table exists but has no db_version row,
		// the lookup yields version 0.
		Version currentVersion = getCurrentEmbeddedSchemaVersion(dataSource); // It will return version 0 if the pool has no schema info yet
		int compare;

        try {
            compare = targetVersion.compareTo(currentVersion);
            // We should be at the same version. There is nothing to do.
            if (compare == 0) {
                if (!forceUpgrade) {
                    logger.debug("Software and Embedded Database are at the same version.");
                    logger.debug("No upgrade is performed.");
                    return 0;
                } else {
                    logger.info("Software and embedded database are at the same version. But since forceUpdate is true, re-running the latest db-schema again..");
                    // Run the current schema upgrade
                    runCurrentVersionDBUpgrade(currentVersion, poolName, dataSource);
                    return 0;
                }
            }
            // This is a case like this current software = 3.0.0 and the DB is 3.0.1 and do not upgrade the DB.
            else if (compare < 0) {
                logger.warn("Embedded database version is newer than software version. Skip upgrade for now.");
                // A database newer than the software is left untouched and still counts as
                // success.
                return 0;
            }

            logger.info("Compute database upgrade path from version {} to {} for pool {}",
                    new Object[]{currentVersion.toString(), targetVersion.toString(), poolName});

            // By this point DB upgrade from currentVersion to targetVersion will be computed
            List<EmbeddedDBUpgrade> upgradePath = computeUpgradePath(currentVersion, targetVersion);

            if (null == upgradePath) {
                logger.error("No database upgrade path found from version {} to {} for pool {}. Please check if the database schema {} is valid a version to upgrade from.",
                        new Object[]{currentVersion.toString(), targetVersion.toString(), poolName, currentVersion.toString()});
                return 1;
            }
            // Steps run oldest first. Each one gets fresh templates on the same data sources. If a
            // step throws, the rest are skipped and earlier steps are not undone here.
            for (EmbeddedDBUpgrade target : upgradePath) {
                target.setGlobalSimpleJdbcTemplate(new SimpleJdbcTemplate(globalDataSource));
                target.setGlobalJdbcUtil(globalJdbcUtil);

                target.setSimpleJdbcTemplate(new SimpleJdbcTemplate(dataSource));
                target.setJdbcutil(jdbcUtil);

                target.setPoolName(poolName);
                target.setPoolDatasource(dataSource);
                target.setEmbeddedUpgradeService(embeddedUpgradeService);
                target.upgrade();
            }

            return 0;
        } catch (Exception e) {
            logger.error("Error while upgrading embedded schema for pool: {}", poolName, e);
            return 1;
        }

    }

	/**
	 * This method will run the upgrade updates script on the Embedded Database belongs to pool name
	 *
	 * @param currentVersion Current version of the Database
	 * @param otherPoolName The name of the pool
	 * @param otherDataSource The database details
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	private void runCurrentVersionDBUpgrade(Version currentVersion,
                                            String otherPoolName, DataSource otherDataSource)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {
        // If no class exists for the current version, ClassNotFoundException is caught in
        // upgrade() and the result is 1.
        String className = "com.selsario.skywalk.upgrade.embed.EmbeddedSchema" + currentVersion.toFileString();
        EmbeddedDBUpgrade upgrader = (EmbeddedDBUpgrade) Class.forName(className).newInstance();

        // Re-run the current schema step from the last version it can upgrade from
        String[] upgradableVersions = upgrader.getUpgradableVersions();
        String previousVersion = null;
        if (upgradableVersions.length > 0) {
            previousVersion = upgradableVersions[upgradableVersions.length - 1];
        }

        // A step with no upgradable versions is not rerun, and no log is written.
        if (previousVersion != null) {

            upgrader.setPreviousVersion(previousVersion);

            upgrader.setGlobalSimpleJdbcTemplate(new SimpleJdbcTemplate(globalDataSource));
            upgrader.setGlobalJdbcUtil(globalJdbcUtil);

            upgrader.setSimpleJdbcTemplate(new SimpleJdbcTemplate(otherDataSource));
            upgrader.setJdbcutil(jdbcUtil);

            upgrader.setPoolName(otherPoolName);
            upgrader.setPoolDatasource(otherDataSource);
            upgrader.setEmbeddedUpgradeService(embeddedUpgradeService);
            upgrader.upgrade();
        }
	}

	/**
	 * This method will be used to get the current Embedded Derby Database schema
	 * version. This will get the SKYWALK_SYSTEM_INFO table and fetch the version
	 * of the schema
	 * @param dataSource The Derby database details
	 * @return The version of the schema in Derby. If the system info table or the version is not found
	 * It will return Version(0)
	 */
	public Version getCurrentEmbeddedSchemaVersion(DataSource dataSource) {
		String SQL_PROPERTY = "select value from skywalk_system_info where name = ?";
		JdbcTemplate template = new JdbcTemplate(dataSource);
		Version ver = new Version("0");
		// A missing table or an empty value leaves the result at version 0.
		if(jdbcUtil.tableExists(template, "skywalk_system_info")){
			String verStr = null;
			try {
				verStr = template.queryForObject(SQL_PROPERTY, new Object[]{"db_version"}, String.class);
			} catch (EmptyResultDataAccessException e) {
				// No db_version row: leave the result at version 0.
			}
			if(null != verStr && verStr.length()>0) {
				ver = new Version(verStr);
			}
		}
		return ver;
	}

	/**
	 * This method will be used to upgrade the Derby database from older version to newer version.
	 * The upgrade path will travers recursively and upgrade the Database it self.
	 * @param origin The version of the current Database version.
	 * @param target The version of the software. So Database will upgrade up to the software version.
	 * @return a List<EmbeddedDBUpgrade> which contains the size of upgrade steps and that includes the version it should be upgraded,
	 *         or null if no upgrade path exists
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 */
	protected List<EmbeddedDBUpgrade> computeUpgradePath(Version origin, Version target) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		if(target.equals(origin)){
			// The 10 is only an initial capacity, not a limit on the number of steps.
			return new ArrayList<EmbeddedDBUpgrade>(10);
		}
		// Reaching version 0 without meeting origin means this branch cannot get there. Because
		// the origin check comes first, an origin of 0 is still reachable.
		if(target.equals(new Version("0"))){
			return null;
		}
		String className = "com.selsario.skywalk.upgrade.embed.EmbeddedSchema" + target.toFileString();
		// A missing class throws rather than returning null, which ends the whole search instead
		// of trying the next branch.
		EmbeddedDBUpgrade upgrader = (EmbeddedDBUpgrade)Class.forName(className).newInstance();

        // Here will traverse the upgrade path until we get null
		String[] upgradableVersions = upgrader.getUpgradableVersions();
		// The search is depth-first, and the first listed version that reaches origin wins.
		for(String newTarget:upgradableVersions){
			List<EmbeddedDBUpgrade> list = computeUpgradePath(origin,new Version(newTarget));
			if(list != null){
				upgrader.setPreviousVersion(newTarget);
				list.add(upgrader);
				return list;
			}
		}
		return null;
	}
}
