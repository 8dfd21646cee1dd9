/*
 * Wraps one native libzfs handle and uses it to list, import, create, open and query ZFS pools and
 * datasets on Solaris. The constructor sets up the handle and dispose releases it; every other
 * method passes it to the native library. The pool and dataset objects returned keep a reference
 * to this instance and hold their own native handles, which callers release with dispose. Pool
 * listings go through includePool, which drops ignored names and, for live pools, any pool that
 * lacks a Local directory. Create methods stage a history string and run the native call while
 * holding the handle's monitor, so the two steps stay paired.
 */
package org.jvnet.solaris.libzfs;

import static org.jvnet.solaris.libzfs.jna.libzfs.LIBZFS;
import static org.jvnet.solaris.nvlist.jna.libnvpair.LIBNVPAIR;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.selsario.solaris.common.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jvnet.solaris.libzebi.jna.error_no_t;
import org.jvnet.solaris.libzebi.jna.libzbzp;
import org.jvnet.solaris.libzebi.jna.zb_jerror_t;
import org.jvnet.solaris.libzfs.jna.dmu_replay_record_t;
import org.jvnet.solaris.libzfs.jna.importargs_t;
import org.jvnet.solaris.libzfs.jna.libzfs.zfs_iter_f;
import org.jvnet.solaris.libzfs.jna.libzfs.zfs_smb3svc_prop_cb_t;
import org.jvnet.solaris.libzfs.jna.libzfs.zpool_iter_f;
import org.jvnet.solaris.libzfs.jna.libzfs_handle_t;
import org.jvnet.solaris.libzfs.jna.vdev_aux_t;
import org.jvnet.solaris.libzfs.jna.vdev_state_t;
import org.jvnet.solaris.libzfs.jna.zfs_handle_t;
import org.jvnet.solaris.libzfs.jna.zfs_smb3svc_prop_t;
import org.jvnet.solaris.libzfs.jna.zpool_handle_t;
import org.jvnet.solaris.nvlist.jna.nvlist_t;
import org.jvnet.solaris.nvlist.jna.nvpair_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point to libzfs. The native handle is held until {@link #dispose()} is called.
 */
public class LibZFS implements ZFSContainer {
    protected final Logger logger  = LoggerFactory.getLogger(LibZFS.class);
    /**
     * includePool checks these pool names first and rejects them before any Local-directory check.
     */
    private final String[] poolsToIgnore = {"ZebiVarPool"};
    /**
     * The native library, also reachable through a LibZFS instance (libzfs.LIBZFS where a
     * LibZFS field named libzfs hides the interface name).
     */
    public static final org.jvnet.solaris.libzfs.jna.libzfs LIBZFS = org.jvnet.solaris.libzfs.jna.libzfs.LIBZFS;
    /**
     * Native handle.
     */
    libzfs_handle_t handle;
    /**
     * checkAndModifyPropertiesUnit only looks at these keys; other properties pass through
     * unchanged.
     */
    static List<String> propsWithUnit = Arrays.asList("volsize", "volblocksize", "recordsize", "quota", "reservation");

    /**
     * On any OS name not starting with SunOS or Solaris, handle stays null and an error is only
     * logged, so later native calls receive a null handle.
     */
    public LibZFS() {
        final String os = System.getProperty("os.name");
        if (os.startsWith("SunOS") || os.startsWith("Solaris")) {
            this.handle = LIBZFS.libzfs_init();
        } else {
            logger.error("libzfs can only be initialized on Solaris platform, OS: {}", os);
        }
    }

    /**
     * Turns a nonzero native return code into a ZFSException built from this instance; zero means
     * success.
     */
    private void check(int r) {
        if (r != 0)
            throw new ZFSException(this);
    }

    /**
     * Stages a history string on the handle for the next logged command; a nonzero result is only
     * logged, so the caller carries on.
     */
    public void stageHistory(String history) {
        final int h = LIBZFS.zpool_stage_history(handle, history);
        if(h != 0) {
            logger.warn("zpool stage history: {}, error : {}", history, h);
        }
    }

    /**
     * Each root handle accepted by includePool becomes a ZFSFileSystem, which the caller owns and
     * must dispose. Rejected handles are closed inside the callback so none leak.
     */
    public List<ZFSFileSystem> roots() {
        final List<ZFSFileSystem> r = new ArrayList<>();
        // treat pools as ZFS filesystems
        LIBZFS.zfs_iter_root(handle, new zfs_iter_f() {
            @SuppressWarnings("synthetic-access")
            @Override
            public int callback(zfs_handle_t handle, Pointer arg) {
                String poolName = LIBZFS.zfs_get_name(handle);
                if (includePool(poolName, true)) {
                    r.add(new ZFSFileSystem(LibZFS.this, handle));
                    logger.debug("Roots() call. Including {}", poolName);
                } else {
                    logger.debug("Roots() call. Not including {}", poolName);
                    if(handle != null) {
                        LIBZFS.zfs_close(handle);
                    }
                }
                // Returning 0 keeps libzfs iterating over the remaining pools; a nonzero value
                // would stop it.
                return 0;
            }
        }, null);

        return r;
    }

    /**
     * Same filtering and ownership rules as roots, but wraps pool handles as ZFSPool instead of
     * root datasets.
     */
    public List<ZFSPool> pools() {
        final List<ZFSPool> r = new ArrayList<>();
        LIBZFS.zpool_iter(handle, new zpool_iter_f() {
            @SuppressWarnings("synthetic-access")
            @Override
            public int callback(zpool_handle_t handle, Pointer arg) {
                String poolName = LIBZFS.zpool_get_name(handle);
                if (includePool(poolName, true)) {
                    r.add(new ZFSPool(LibZFS.this, handle));
                    logger.debug("Pools() call. Including {}", poolName);
                } else {
                    logger.debug("Pools() call. Not including {}", poolName);
                    if(handle != null) {
                        LIBZFS.zpool_close(handle);
                    }
                }
                return 0;
            }
        }, null);
        return r;
    }

    /**
     * Returns false for names in poolsToIgnore. When checkLocalDirExists is set, every other pool
     * except ZebiSystem must also have a directory /<pool>/Local; for example, pool tank is
     * included only if /tank/Local is a directory.
     */
    private boolean  includePool(String poolName, boolean checkLocalDirExists) {
        for(String pool : poolsToIgnore) {
            if(pool.equals(poolName)) {
                return false;
            }
        }
        if(checkLocalDirExists){
            if(!("ZebiSystem".equals(poolName))) {
                if(!new File("/"+ poolName + "/Local").isDirectory()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Searches /dev/dsk for importable pools, leaving out the excluded names and ids, and pairs
     * each accepted config with its import status.
     */
    public ImportablePoolConfig getImportablePoolConfigs(final boolean includeDestroyed, final String[] poolNameToExclude, final String[] poolIdToExclude) {
        final List<PoolConfigWithStatus> list = new ArrayList<PoolConfigWithStatus>();
        final importargs_t importArgs = new importargs_t();
        importArgs.setPath(new String[]{"/dev/dsk"});
        importArgs.setExPoolNames(poolNameToExclude);
        importArgs.setExPoolIds(poolIdToExclude);
        final  nvlist_t pools = LIBZFS.zpool_search_import(handle, importArgs);
        if(pools != null) {
            nvpair_t pool = null;
            while((pool = pools.getNextNVPair(pool)) != null) {
                final nvlist_t config = pool.getNVListValue();
                int poolState = config.getLong("state").intValue();
                // Destroyed pools appear in the search result and are dropped here unless
                // includeDestroyed is set.
                if(!includeDestroyed && (poolState == PoolState.POOL_STATE_DESTROYED.code)) {
                    continue;
                }
                final String poolName = config.getString("name");
                // Only the ignore list applies here; the Local-directory check is turned off.
                if(includePool(poolName, false)) {
                    logger.debug("getImportablePoolConfigs() including {}", poolName);
                    ZPoolConfig poolConfig = new ZPoolConfig(this, config, null);
                    // The native status code is used as an ordinal index into ZPoolStatus, so the
                    // enum's constant order must match the native numbering.
                    ZPoolStatus importStatus = ZPoolStatus.values()[LIBZFS.zpool_import_status(config, new PointerByReference())];
                    PoolConfigWithStatus poolConfigWithStatus = new PoolConfigWithStatus(poolConfig, importStatus);
                    list.add(poolConfigWithStatus);
                }
            }
        }
        // The search nvlist is not freed here. It is handed to ImportablePoolConfig with the list,
        // because each ZPoolConfig wraps a config nested inside it.
        return new ImportablePoolConfig(pools, list);
    }

    /**
     * Asks the native library to clear the pool label for the disk alias; a nonzero result is
     * reported as false rather than as an exception.
     */
    public boolean clearPoolLabelFromDisk(final String diskAlias) {
            if(LIBZFS.zpool_clear_label_by_diskname(handle, diskAlias, true) != 0) {
                logger.error("Clearing pool label for disk alias "+ diskAlias +" failed.");
                return false;
            }
            logger.debug("Clearing pool label for disk alias "+ diskAlias +" is successful." );
            return true;
    }
    /**
     * The vdev state decides first. A healthy state is importable, with caveats for an older
     * on-disk version or a host id mismatch. A degraded state is importable with reduced fault
     * tolerance. Any other state is not importable, and the status only chooses the reason given:
     * VERSION_NEWER points to newer software, and the missing-device and bad-guid-sum statuses ask
     * for the devices to be attached.
     */
    public String getImportablePoolAction(final int vdevState, ZPoolStatus zpoolStatus) {
        String action = "";
        if(vdevState == vdev_state_t.VDEV_STATE_HEALTHY.getCode()) {
            if(zpoolStatus == ZPoolStatus.ZPOOL_STATUS_VERSION_OLDER) {
                action = "The pool can be imported, though some features will not be available without an explicit 'zpool upgrade'";
            } else if(zpoolStatus == ZPoolStatus.ZPOOL_STATUS_HOSTID_MISMATCH) {
                action = "The pool can be imported through CLI using '-f' flag.";
            } else {
                action = "The pool can be imported.";
            }
        } else if(vdevState == vdev_state_t.VDEV_STATE_DEGRADED.getCode()) {
            action = "The pool can be imported despite missing or damaged devices.  The fault tolerance of the pool may be compromised if imported.";
        } else {
            switch (zpoolStatus) {
                case ZPOOL_STATUS_VERSION_NEWER:
                    action = "The pool cannot be imported. Access the pool on a system running newer software, or recreate the pool from backup.";
                    break;
                case ZPOOL_STATUS_MISSING_DEV_R:
                case ZPOOL_STATUS_MISSING_DEV_NR:
                case ZPOOL_STATUS_BAD_GUID_SUM:
                    action = "The pool cannot be imported. Attach the missing devices and try again.";
                    break;
                default:
                    action = "The pool cannot be imported due to damaged devices or data.";
            }
        }
        return action;
    }

    /**
     * Imports by guid alone, with no name filter.
     */
    public ZFSPool importPool(String poolId) {
        return importPool(poolId, null);
    }

    /**
     * As importPool(poolId), the search also narrowed to the pool name when one is given.
     */
    public ZFSPool importPool(String poolId, String poolName) {
        // Walks the search results for the config whose pool_guid equals poolId. It imports that
        // config, opens the pool by name, mounts its datasets and returns a freshly opened
        // ZFSPool. Returns null when the search yields nothing or no guid matches.
        ZFSPool result = null;
        final importargs_t importArgs = new importargs_t();
        importArgs.setPath(new String[]{"/dev/dsk"});
        importArgs.setGuid(poolId);
        importArgs.poolname = poolName;
        final  nvlist_t pools = LIBZFS.zpool_search_import(handle, importArgs);
        if(pools != null) {
            nvpair_t pool = null;
            nvlist_t config;
            String id;
            zpool_handle_t ph = null;
            try {
                while((pool = pools.getNextNVPair(pool)) != null) {
                    config = pool.getNVListValue();
                    // The guid is read as an unsigned decimal string, so a guid with its top bit
                    // set still compares equal to poolId.
                    id = config.getUnsignedLongString("pool_guid");
                    if(id.equals(poolId)) {
                        check(LIBZFS.zpool_import(handle, config, null, null));
                        final String name = config.getString("name");
                        // This handle is only used to enable datasets. The returned pool is
                        // reopened through getPool, so the temporary handle is closed in the
                        // finally block.
                        ph = LIBZFS.zpool_open_canfail(handle, name);
                        if (ph == null)
                            throw new ZFSException(this, "Unable to open pool "+name);
                        // An empty option string and zero flags mount the datasets with their
                        // default options.
                        check(LIBZFS.zpool_enable_datasets(ph, "", 0));
                        result = getPool(name);
                        break;
                    }
                }
            } finally {
                // Runs even when import or mount throws. The returned pool is unaffected because
                // getPool gave it its own handle.
                LIBNVPAIR.nvlist_free(pools);
                if(ph != null) {
                    LIBZFS.zpool_close(ph);
                }
            }
        }
        return result;
    }

    /**
     * Returns null when zpool_open gives no handle; otherwise the ZFSPool owns the handle.
     */
    public ZFSPool getPool(String name) {
        zpool_handle_t h = LIBZFS.zpool_open(handle, name);
        if (h == null)
            return null;
        return new ZFSPool(this, h);
    }
    
    /**
     * Same as getPool, but uses zpool_open_canfail, which libzfs also allows for pools that
     * zpool_open refuses, such as unavailable ones.
     */
    public ZFSPool getPoolCanFail(String name){
        zpool_handle_t h = LIBZFS.zpool_open_canfail(handle, name);
        if(h == null)
        {
            return null;
        }
        return new ZFSPool(this, h);
    }
    
    /**
     * Creates the pool with no pool properties.
     */
    public ZFSPool createPool(String name, String config, boolean force, boolean dryrun){
         Map<String, String> zpool_props = new HashMap<>();
         return createPool(name, config, zpool_props, force, dryrun);
    }
    
    /**
     * config is split on single spaces into vdev arguments, so "mirror d1 d2" becomes a
     * three-element array.
     */
    public ZFSPool createPool(String name, String config, Map<String, String> zpool_props, boolean force, boolean dryrun){
         String diskConf[] = config.trim().split(" ");
         boolean check_rep = false; 
         boolean replace = false;  
         // The helper library must be given this handle before make_root_vdev builds the vdev tree
         // nvlist from the split arguments.
         libzbzp.LIBZBZP.zb_dsk_set_zfshandle(handle);
         nvlist_t nvroot = libzbzp.LIBZBZP.make_root_vdev(null, force, check_rep, replace, dryrun, diskConf.length, diskConf);
         if(nvroot == null) {
            // On failure, the helper library's last error supplies the message and, when the code
            // is known, the error code name for the exception.
            zb_jerror_t zbzp_err = libzbzp.LIBZBZP.zb_zfs_get_last_error();
            error_no_t code = error_no_t.fromCode(zbzp_err.error_no);
            String errMsg = StringUtil.nullTermStr(zbzp_err.error_msg);
            String errString = code != null ? (code + ": " + errMsg) : errMsg; 
            throw new ZFSException(this, "Unable to create pool " + name + ". " + errString);
         }

         nvlist_t props = null;
         nvlist_t fsprops = null;
         ZFSPool retPool = null;
         try {
             // NV_UNIQUE_NAME makes a repeated key replace the earlier value instead of adding a
             // duplicate pair.
             props = nvlist_t.alloc(nvlist_t.NV_UNIQUE_NAME);
             for(Map.Entry<String, String> entry : zpool_props.entrySet()) {
                 props.put(entry.getKey(), entry.getValue());
             }
             // With dryrun set, only the vdev tree is built and checked; nothing is created and
             // null is returned.
             if(!dryrun) {
                 // Holding the handle's monitor keeps the staged history and zpool_create
                 // together, so another thread's call on this handle cannot consume the staged
                 // string first. fsprops stays null, so no root-dataset properties are passed.
                 synchronized (handle) {
                     stageHistory("zpool_create {name:" + name + ", config:" + config + ", force:"+ force +"}");
                     int ret = LIBZFS.zpool_create(handle, name, nvroot, props, fsprops);
                     if( ret != 0) {
                         throw new ZFSException(this);
                     }
                 }
                 // The pool is obtained through its mounted root dataset. If that dataset cannot
                 // be opened, null is returned even though the pool now exists.
                 ZFSFileSystem dataset = this.open(name, ZFSFileSystem.class);
                 if(dataset != null) {
                     dataset.mount();
                     retPool = dataset.getPool();
                     dataset.dispose();
                 }
             }
         } finally {
            // nvroot and props are released whether creation succeeded or threw.
            LIBNVPAIR.nvlist_free(nvroot);
            if(props != null) {
                props.dispose();
            }
         }
         return retPool;
    }

    /**
     * Copies the native name into a Java string before freeing the buffer libzfs allocated; the
     * read must come before the free.
     */
    public String getZPoolVdevName(zpool_handle_t pool, nvlist_t nv, boolean verbose) {
        Pointer p = LIBZFS.zpool_vdev_name(handle, pool, nv, verbose);
        final String name = p.getString(0);
        LIBZFS.free(p);
        return name;
    }

    public boolean exists(final String dataSetName) {
        return exists(dataSetName, EnumSet.allOf(ZFSType.class));
    }

    /**
     * ORs each type's code into one bitmask, so a set holding two types matches either kind; an
     * empty set gives mask 0.
     */
    public boolean exists(String name, Set<ZFSType> typeMask) {
        int mask=0;
        for(ZFSType t : typeMask)
            mask |= t.code;
        return LIBZFS.zfs_dataset_exists(handle, name, mask);
    }

    public boolean exists(final String dataSetName, final ZFSType type) {
        return exists(dataSetName, EnumSet.of(type));
    }
    
    /**
     * Uses the same type mask as open(String). A dataset that cannot be opened counts as not
     * mounted, and the temporary handle is closed before returning.
     */
    public boolean mounted(final String dataSetName) {
        // dataset type mask
        final zfs_handle_t h = LIBZFS.zfs_open(handle, dataSetName, 7);
        if(h == null) {
            return false;
        }
        final boolean mounted = LIBZFS.zfs_is_mounted(h, null);
        LIBZFS.zfs_close(h);
        return mounted;
    }

    public <T extends ZFSObject> T create(final String dataSetName, final Class<T> type) {
        return type.cast(create(dataSetName, ZFSType.fromType(type), null));
    }

    /**
     * Normalizes unit suffixes, copies props into an nvlist and, for volumes, fills in
     * refreservation. It then creates every missing dataset along the path and opens the final
     * one.
     */
    public ZFSObject create(final String dataSetName, final ZFSType type, final Map<String, String> props) {
        ZFSObject dataSet = null;
        nvlist_t nvl = null;
        logger.debug("ZFS CREATE {} {}", dataSetName, type.name());
        StringBuilder history = new StringBuilder("zfs_create {");
        history.append("name:").append(dataSetName);
        history.append(", type:").append(type.toString());
        try {
            checkAndModifyPropertiesUnit(props);
            nvl = nvlist_t.alloc(nvlist_t.NV_UNIQUE_NAME);
            if(props != null){
                logger.debug("CREATE PROPS #: {}", props.size());
                for(Map.Entry<String, String> e : props.entrySet()) {
                    logger.debug("NAME {}, VALUE {}", e.getKey(), e.getValue());
                    history.append(", prop_name:").append(e.getKey());
                    history.append(", prop_value:").append(e.getValue());
                    nvl.put(e.getKey(), e.getValue());
                }
            }
            // For a volume without an explicit refreservation, props must be non-null and contain
            // volsize. volsize is parsed with toSize, turned into a reservation by libzfs using
            // the pool handle and the properties gathered so far, and stored as refreservation.
            if(type==ZFSType.VOLUME) {
                String prop_name = "refreservation";
                if(null == props.get(prop_name) ) {
                    String volSizeStr = props.get("volsize");
                    if (volSizeStr == null) {
                        logger.error("Invalid VolSize specified for Volume.");
                        throw new RuntimeException("Invalid VolSize specified for volume creation");
                    }
                    long volsize = toSize(volSizeStr);
                    LongByReference newvolsize = new LongByReference();
                    // The pool is the first path component, for example tank for tank/vols/v1; its
                    // handle is disposed once the reservation is computed.
                    String poolName = dataSetName.split("/")[0];
                    ZFSPool pool = getPoolCanFail(poolName);
                    if(pool == null) {
                        throw new RuntimeException ("Unable to find pool "+poolName);
                    }
                    try {
                        LIBZFS.zvol_volsize_to_reservation(pool.handle, volsize, nvl, newvolsize);
                    } finally {
                        pool.dispose();
                    }
                    String value = "" + newvolsize.getValue();
                    logger.debug("NAME {}, VALUE {}", prop_name, value);
                    history.append(", prop_name:").append(prop_name);
                    history.append(", prop_value:").append(value);
                    nvl.put(prop_name, value);
                }
            }
            history.append("}");
            // The monitor pairs the staged history with the create calls that follow it on this
            // shared handle.
            synchronized (handle) {
                this.stageHistory(history.toString());
                // Each longer prefix is checked in turn. For tank/a/b, tank/a and then tank/a/b
                // are created if missing, each with this same type and property list. The pool
                // root itself is never created here.
                String[] dirs = dataSetName.split("/");
                StringBuilder sb = new StringBuilder(dirs[0]);
                int i = 1;
                for(; i < dirs.length; i++){
                    sb.append('/').append(dirs[i]);
                    if(!exists(sb.toString())) {
                        if(LIBZFS.zfs_create(handle, sb.toString(), type.code, nvl) != 0) {
                            throw new ZFSException(this, "Failed to create "+ dataSetName);
                        }
                    }
                }
            }
            // The final dataset is opened even if it already existed, so an existing path returns
            // its object.
            dataSet = open(dataSetName);
        } finally {
            if (nvl != null) {
                nvl.dispose();
            }
        }
        return dataSet;
    }
    
    /**
     * Custom size units (eg: 1TiB) are converted to eg: 1T before passing to zfs layer.
     */
    static void checkAndModifyPropertiesUnit(Map<String, String> props){
      if(props == null)
          return;
        // For each key in propsWithUnit, a null value throws and none is kept as is. Any value
        // containing ib, in any letter case, loses its last two characters: 1TiB becomes 1T, while
        // 512K is unchanged.
        for(Map.Entry<String, String> entry : props.entrySet()) {
            String key = entry.getKey();
            if (propsWithUnit.contains(key)) {
                String sizeStr = entry.getValue();
                if (sizeStr == null) {
                    throw new RuntimeException("Invalid " + key + " specified.");
                }
                if (!"none".equals(sizeStr)) {
                    if (sizeStr.toLowerCase().contains("ib")) {
                        props.put(key, sizeStr.substring(0, sizeStr.length() - 2));
                    } else {
                        props.put(key, sizeStr);
                    }
                }
            }
        }
    }
    
    /**
     * The same type mask is used by mounted.
     */
    public ZFSObject open(final String dataSetName) {
        // dataset type mask
        return open(dataSetName, 7);
    }

    /**
     * A null handle while libzfs errno is 0 is treated as absent and returns null; any other error
     * throws. On success, ZFSObject.create wraps the handle and the result owns it.
     */
    public ZFSObject open(final String dataSetName, int mask) {
        final zfs_handle_t h = LIBZFS.zfs_open(handle, dataSetName, mask);
        if (h == null) {
            final int err = LIBZFS.libzfs_errno(handle);
            if (err == 0)
                return null;
            throw new ZFSException(this, "Unable to open " + dataSetName);
        }
        return ZFSObject.create(this, h);
    }

    /**
     * The requested class's type code serves as the mask, so only a dataset of that type opens.
     */
    public <T extends ZFSObject> T open(final String dataSetName, final Class<T> type) {
        return type.cast(open(dataSetName, ZFSType.fromType(type).code));
    }

    /**
     * Compares the absolute mount point of every file system below every root with dir. The first
     * match is returned to the caller, who owns it; every other file system in the list is
     * disposed, including those after the match. Returns null when none matches.
     */
    public ZFSFileSystem getFileSystemByMountPoint(File dir) {
        dir = dir.getAbsoluteFile();
        List<ZFSFileSystem> all = descendants(ZFSFileSystem.class,null);
        for (int i = 0; i < all.size(); i++) {
            ZFSFileSystem f = all.get(i);
            boolean match=false;
            try {
                File mp = f.getMountPoint();
                if (mp!=null && mp.equals(dir)) {
                    match=true;
                    for (ZFSFileSystem rest : all.subList(i + 1, all.size()))
                        rest.dispose();
                    return f;
                }
            } finally {
                if (!match)
                    f.dispose();
            }            
        }
        return null;
    }

    /**
     * Obtains zpools.
     */
    public List<ZFSFileSystem> children() {
        return roots();
    }

    /**
     * Only pools, as root file systems, are children here. When type is not ZFSFileSystem or a
     * supertype of it, the result is empty.
     */
    public <T extends ZFSObject> List<T> children(Class<T> type) {
        if (type.isAssignableFrom(ZFSFileSystem.class))
            return ((List<T>) roots());
        else
            return Collections.emptyList();
    }

    public List<ZFSObject> descendants() {
        return descendants(ZFSObject.class, null);
    }

    /**
     * Adds the roots as children, then adds each root's descendants taken from a second roots()
     * call. Those iterated roots are disposed after use and are separate objects from the returned
     * ones.
     */
    public <T extends ZFSObject> List<T> descendants(Class<T> type, StoppableCallback stoppableChecker) {
        ArrayList<T> r = new ArrayList<T>();
        r.addAll(children(type));

        for (ZFSFileSystem p : roots()) {
            try {
                r.addAll(p.descendants(type, stoppableChecker));
            } finally {
                p.dispose();
            }
        }
        return r;
    }

    public libzfs_handle_t getHandle() {
        return handle;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    /**
     * Explicitly close the library.
     */
    public synchronized void dispose() {
        // Because the method is synchronized and nulls the handle, repeated calls, including the
        // one from finalize, run libzfs_fini at most once.
        if (handle != null) {
            LIBZFS.libzfs_fini(handle);
            handle = null;
        }
    }

    /**
     * libzfs turns the state and aux codes into a display name.
     */
    public static String getVdevState(vdev_state_t state, vdev_aux_t aux) {
        return LIBZFS.zpool_state_to_name(state.getCode(), aux.getCode());
    }
    
    /**
     * For converting strings showing gb, gig or big g to bytes.
     */
    public static long toSize(String value) {
        // Input ending in a non-letter is parsed as a plain long, or 0 when it cannot be parsed.
        // Otherwise the characters before the first letter are read as a double (0 if unparsable),
        // and that letter picks the multiplier through case fall-through: G runs through G, M and
        // K, giving 1024^3.
        if(value.length() > 0){
            char c = value.charAt(value.length() -1);
            if (!Character.isLetter(c)){
                try {
                    return Long.parseLong(value);
                } catch (Exception e){
                    return 0;
                }
            }
        }
        value =  value.toUpperCase();
        double d = 0;
        int index = 0;
        try {
            for (char c : value.toCharArray()) {
                if(Character.isLetter(c)) {
                    break;
                }
                index++;
            }
            d =  Double.parseDouble(value.substring(0, index));
        } catch (NumberFormatException e) {
        }
        long multiplier = 1;
        switch (value.charAt(index)) {
            case 'E':
                multiplier *= 1024;
            case 'P':
                multiplier *= 1024;
            case 'T':
                multiplier *= 1024;
            case 'G':
                multiplier *= 1024;
            case 'M':
                multiplier *= 1024;
            case 'K':
                multiplier *= 1024;
        }
        // An unknown unit letter leaves the multiplier at 1 and truncates d, so 5B gives 5.
        // Otherwise d is scaled by 1024 before truncation to keep a fraction: 1.5G gives 1536 *
        // 1048576 = 1610612736.
        if (multiplier == 1)
            return (long)d;
        return (long) (d * 1024) * (multiplier / 1024);
    }

    /**
     * Collects each nvpair that libzfs reports for the dataset's RVSS SMB3 properties under
     * propName into the map as name and string value. A repeated name keeps its last value, and
     * the callback returns 0 after each pair.
     */
    public HashMap<String, String> getSMB3SvcProperty(final String dataset, final String propName){
        final HashMap<String, String> smbPropMap = new HashMap<>();
        final int propSvc = zfs_smb3svc_prop_t.ZFS_PROP_SMB3_RVSS.ordinal();
        LIBZFS.zfs_get_smb3svc_props(handle, dataset, propSvc, propName, new zfs_smb3svc_prop_cb_t() {
            @Override
            public int callback(Pointer arg, nvpair_t nvpair) {
                smbPropMap.put(nvpair.getNVPairName(), nvpair.getNVStringValue());
                return 0;
            }
        }, null);
        return smbPropMap;
    }

    /**
     * Passes the memory of the begin record's drr_begin to libzfs; only a native result of exactly
     * 1 counts as compatible.
     */
    public boolean checkReceiveCompatibility(String poolName, dmu_replay_record_t beginRecord) {
        int result = LIBZFS.zfs_receive_check_compatibility(this.handle, poolName, beginRecord.drr_begin.getPointer());
        return result == 1;
    }
}
