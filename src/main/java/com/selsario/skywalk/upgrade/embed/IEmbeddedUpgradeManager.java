/*
 * Runs an upgrade for a named pool with a given DataSource, returning an int.
 */
package com.selsario.skywalk.upgrade.embed;

import javax.sql.DataSource;

public interface IEmbeddedUpgradeManager {

    int upgrade(String poolName, DataSource dataSource);

}
