/*
 * Pairs an importable pool's config with the import status that LibZFS.getImportablePoolConfigs
 * computed for it; both are set in the constructor and only read afterwards.
 */
package org.jvnet.solaris.libzfs;

public class PoolConfigWithStatus {
    private ZPoolConfig zpoolConfig;
    private ZPoolStatus zpoolStatus;
    public PoolConfigWithStatus(ZPoolConfig zpoolConfig, ZPoolStatus zpoolStatus) {
        this.zpoolConfig = zpoolConfig;
        this.zpoolStatus = zpoolStatus;
    };

    public ZPoolConfig getZpoolConfig() {
        return zpoolConfig;
    }

    public ZPoolStatus getZpoolStatus() {
        return zpoolStatus;
    }
}
