/*
 * Wraps one native libzfs pool handle, reading pool properties, status and vdev configuration, and
 * running pool-level operations such as export, destroy, scan, upgrade, clear and vdev add,
 * attach, replace, detach and remove. Most changing operations lock on the parent library's
 * handle, stage a history string through that library, call the native function, and turn a
 * nonzero return into a ZFSException built from the library. The device-listing methods fetch the
 * pool config nvlist in data, cache and spare views and walk their children recursively. dispose,
 * also run from finalize, closes the handle once and clears it; equality and hashing use only the
 * pool name.
 */
package org.jvnet.solaris.libzfs;

import static org.jvnet.solaris.libzebi.jna.libzbzp.LIBZBZP;
import static org.jvnet.solaris.libzfs.jna.libzfs.LIBZFS;
import static org.jvnet.solaris.nvlist.jna.libnvpair.LIBNVPAIR;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.selsario.solaris.common.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.jvnet.solaris.jna.BooleanByReference;
import org.jvnet.solaris.jna.Memory;
import org.jvnet.solaris.jna.PtrByReference;
import org.jvnet.solaris.libzebi.jna.error_no_t;
import org.jvnet.solaris.libzebi.jna.zb_jerror_t;
import org.jvnet.solaris.libzfs.jna.pool_scan_func_t;
import org.jvnet.solaris.libzfs.jna.zfs_spaceused_arg_t;
import org.jvnet.solaris.libzfs.jna.zpool_handle_t;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.jvnet.solaris.nvlist.jna.nvlist_t;

/**
 * ZFS Pool
 *
 * <p>
 * A pool refers to a specific {@link zpool_handle_t} instance.
 * This becomes stale if the object is {@link #export(boolean, boolean) exported} or
 * {@link #destroy(boolean) destroyed}.
 *
 * @see zpool_handle_t
 */
public final class ZFSPool {

	/**
	 * Parent library; its handle field is the lock object for the changing operations, and it is
	 * passed into every ZFSException this class throws.
	 */
	final LibZFS library;

    /**
     * Native pool handle, cleared to null by dispose; package-visible and non-final so dispose can
     * clear it.
     */
    zpool_handle_t handle;
	
	/**
	 * Read once in the constructor, so getName, equals and hashCode never touch the native handle.
	 */
	private final String name;


    ZFSPool(LibZFS parent,zpool_handle_t handle) {
        library = parent;
        this.handle = handle;
        name = LIBZFS.zpool_get_name(handle);
    }

	public String getName() {
		return name;
	}
	public String getProperty(zpool_prop_t prop) {
		// The 1024 passed as the buffer length in the native call matches this allocation; the
		// buffer is disposed after the text is copied out.
		Memory propbuf = new Memory(1024);
		int ret = LIBZFS.zpool_get_prop(handle, new NativeLong(prop.ordinal()), propbuf,
												new NativeLong(1024L), null);
		// A nonzero native return means the read failed, which yields null instead of whatever the
		// buffer holds.
		String result = ret!=0?null:propbuf.getString(0);
		propbuf.dispose();
		return result;
	}

    /**
     * Same native read as getProperty, then parsed as an int; returns -1 both when the read fails
     * and when the text is not a plain integer, e.g. "10G" makes parseInt throw and yields -1.
     */
    @Deprecated
    public int getIntProperty(zpool_prop_t prop) {
        Memory propbuf = new Memory(1024);
        int ret = LIBZFS.zpool_get_prop(handle, new NativeLong(prop.ordinal()), propbuf,
                                                new NativeLong(1024L), null);
        String value = ret!=0?null:propbuf.getString(0);
        propbuf.dispose();
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (Exception ex) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Asks libzfs for the numeric value directly, so no text parsing happens here, unlike
     * getIntProperty.
     */
    public long getLongProperty(zpool_prop_t prop) {
        return LIBZFS.zpool_get_prop_int(handle, new NativeLong(prop.ordinal()), null);
    }

    public void setProperty(String name, String value) {
        // The history entry is staged inside the same lock as the native call, so it pairs with
        // this call and not with one from another thread.
        synchronized (library.handle) {
            library.stageHistory("zpool_set_prop {pool: " + getName() + ", name:" + name + ", value:" + value + "}");
            int ret = LIBZFS.zpool_set_prop(handle, name, value);
            if (ret != 0) {
                throw new ZFSException(library);
            }
        }
    }

    public ZPoolStatus getStatus() {
        // The native status code is used directly as an index into ZPoolStatus, so the enum order
        // must match the native codes; the out-parameter filled by the call is discarded.
        return ZPoolStatus.values()[LIBZFS.zpool_get_status(handle,new PointerByReference())];
    }

    public String getState() {
        int code = LIBZFS.zpool_get_state(handle);
        PoolState ps = PoolState.fromCode(code);
        // A code that PoolState.fromCode does not recognise yields an empty string, not null.
        return ps != null ? ps.state : "";
    }

	public int getStateCode() {
		return LIBZFS.zpool_get_state(handle);
	}

    public int getSpaVersion() {
        // Fallback used when the native call throws anything, including linkage errors, since
        // every Throwable is caught and ignored.
        int version = 28; //by default return 28
        try {
            version = LIBZFS.zfs_software_spa_version();
        } catch (Throwable t) {}
        return version;
    }

    
     public ZPoolConfig getConfig(PtrByReference<nvlist_t> oldconfig) {
        // The native call receives oldconfig and may update it; the value read back afterwards is
        // handed to the config wrapper together with the current config.
        nvlist_t config = LIBZFS.zpool_get_config(handle, oldconfig);
        if (config == null) {
            return null;
        }
        nvlist_t oldc = (oldconfig != null) ? oldconfig.getValue(nvlist_t.class) : null;
		return new ZPoolConfig(library, config, oldc);
    }

    public ZPoolCacheConfig getCacheConfig(PtrByReference<nvlist_t> oldconfig) {
        // Same native config as getConfig, wrapped in the view that exposes the pool's cache
        // devices as children.
        nvlist_t config = LIBZFS.zpool_get_config(handle, oldconfig);
        if (config == null) {
            return null;
        }
        nvlist_t oldc = (oldconfig != null) ? oldconfig.getValue(nvlist_t.class) : null;
		return new ZPoolCacheConfig(library, config, oldc);
    }

    public ZPoolSpareConfig getSpareConfig(PtrByReference<nvlist_t> oldconfig) {
        // Same native config again, wrapped in the view that exposes spare devices as children.
        nvlist_t config = LIBZFS.zpool_get_config(handle, oldconfig);
        if (config == null) {
            return null;
        }
        nvlist_t oldc = (oldconfig != null) ? oldconfig.getValue(nvlist_t.class) : null;
		return new ZPoolSpareConfig(library, config, oldc);
    }

    public List<VdevConfig> getDevices(nvlist_t oldconfig, boolean includeCache, boolean includeSpare) {
        // Descends through the tree until it reaches vdevs whose type is "disk", so only leaf
        // disks are returned.
        return getDevices(oldconfig, "disk", includeCache, includeSpare);
    }

    public List<VdevConfig> getFirstLevelDevices(nvlist_t oldconfig, boolean includeCache, boolean includeSpare) {
        // A null type stops at the first matching level, so top-level children are returned
        // without recursion.
        return getDevices(oldconfig, null, includeCache, includeSpare);
    }

    private List<VdevConfig> getDevices(nvlist_t oldconfig, String type, boolean includeCache, boolean includeSpare) {
        List<VdevConfig> vdevList = new ArrayList<VdevConfig>();
        // One reference is reused for all three config lookups. Example: a data mirror holding two
        // disks: the mirror's type is not "disk", so recursion adds both disks tagged DATA.
        PtrByReference<nvlist_t> oldconf = (oldconfig != null) ? new PtrByReference<nvlist_t>(oldconfig) : null;
        ZPoolConfig pConf = getConfig(oldconf);
        addDevicesFromConfig(pConf, type, vdevList, VdevConfigType.DATA);
        if (includeCache) {
            ZPoolCacheConfig cConf = getCacheConfig(oldconf);
            addDevicesFromConfig(cConf, type, vdevList, VdevConfigType.CACHE);
        }
        if (includeSpare) {
            ZPoolSpareConfig sConf = getSpareConfig(oldconf);
            addDevicesFromConfig(sConf, type, vdevList, VdevConfigType.SPARE);
        }

        return vdevList;
    }

    /**
     * Lists only top-level data and log vdevs, then cache vdevs, without recursion; meta vdevs get
     * their type set but are left out of the list, and spares are not read.
     */
    public List<VdevConfig> getDevicesExcludingMetaForStats(nvlist_t oldConfig) {
        List<VdevConfig> vdevList = new ArrayList<VdevConfig>();
        PtrByReference<nvlist_t> oldConf = (oldConfig != null) ? new PtrByReference<nvlist_t>(oldConfig) : null;
        ZPoolConfig zpoolConfig = getConfig(oldConf);
        if (zpoolConfig != null) {
            VdevConfig[] children = zpoolConfig.getChildren();
            if (children != null) {
                for (VdevConfig vc : children) {
                    if (vc.isMeta() ) {
                        vc.setDevType(VdevConfigType.META);
                    } else {
                        if (vc.isLog()) {
                            vc.setDevType(VdevConfigType.LOG);
                         } else {
                            vc.setDevType(VdevConfigType.DATA);
                         }
                        vdevList.add(vc);
                     }
                }
            }
        }

        ZPoolCacheConfig zpoolCacheConfig = getCacheConfig(oldConf);
        if (zpoolCacheConfig != null) {
            VdevConfig[] children = zpoolCacheConfig.getChildren();
            if (children != null) {
                for (VdevConfig vc : children) {
                    vc.setDevType(VdevConfigType.CACHE);
                    vdevList.add(vc);
                }
            }
        }
        return vdevList;
    }

    /**
     * Log takes priority over meta; otherwise a vdev inherits devType from its caller, and the
     * chosen type is passed into the recursion, so a disk under a log vdev is tagged LOG.
     */
    private void addDevicesFromConfig(VdevConfig config, String type, List<VdevConfig> deviceList, VdevConfigType devType) {
        if (config != null) {
            VdevConfig[] children = config.getChildren();
            if (children != null) {
                for (VdevConfig vconf : children) {
                    // Null entries in the children array are skipped rather than failing the walk.
                    if (vconf != null) {
                        VdevConfigType dType;
                        if (vconf.isLog()) {
                            dType = VdevConfigType.LOG;
                        } else if (vconf.isMeta()) {
                            dType = VdevConfigType.META;
                        } else {
                            dType = devType;
                       }
                        // A matching node is added and not descended into; a non-matching node is
                        // never added itself, only its matching descendants.
                        if (type == null || type.equals(vconf.getType()) ) {
                            vconf.setDevType(dType);
                            deviceList.add(vconf);
                        } else {
                            addDevicesFromConfig(vconf, type, deviceList, dType);
                        }
                    }
                }
            }
        }
    }

	public int refreshStats() {
	    // Returns the native result code; the boolean out-parameter is discarded.
	    return LIBZFS.zpool_refresh_stats(handle, new BooleanByReference());
	}

	public long getSize() {
        // The human-readable size text is converted to a number by LibZFS.toSize; the same pattern
        // holds for the available and used sizes below.
        return LibZFS.toSize(getSizeH());
	}

    public String getSizeH() {
        return this.getProperty(zpool_prop_t.ZPOOL_PROP_SIZE);
    }

    public long getAvailableSize() {
        return LibZFS.toSize(getAvailableSizeH());
    }

    public String getAvailableSizeH() {
        return getProperty(zpool_prop_t.ZPOOL_PROP_FREE);
    }

	public long getUsedSize() {
		return LibZFS.toSize(getUsedSizeH());
	}

    public String getUsedSizeH() {
        return getProperty(zpool_prop_t.ZPOOL_PROP_ALLOCATED);
    }

	public String getCapacity() {
		return getProperty(zpool_prop_t.ZPOOL_PROP_CAPACITY);
	}



    public String getDedupRatio() {
        return getProperty(zpool_prop_t.ZPOOL_PROP_DEDUPRATIO);
    }

    public String getHealth() {
        return getProperty(zpool_prop_t.ZPOOL_PROP_HEALTH);
    }

    public String getAltRoot() {
        return getProperty(zpool_prop_t.ZPOOL_PROP_ALTROOT);
    }



    public void disableDatasets(boolean force) {
        // Any nonzero return from the native unmount becomes a ZFSException.
        check(LIBZFS.zpool_disable_datasets(handle, force));
    }
	
	/**
	 * Shared failure check: every nonzero native result throws a ZFSException built from the
	 * library.
	 */
	private void check(int r) {
		if (r != 0) {
			throw new ZFSException(library);
		}
	}

    /**
     *
     * @param force essentialy results in running "umount -f" on datasets prior to export
     * @param hardForce Forcibly unmount all filesystems, using the MNT_FORCE flag.
     */
    public void export(boolean force, boolean hardForce) {
		// With force, datasets are unmounted first, before either the hard or the normal export
		// path.
		if(force) disableDatasets(true);
		if(hardForce) {
            synchronized(library.handle) {
                library.stageHistory("zpool_export_force {pool: " + getName() + "}");
                check(LIBZFS.zpool_export_force(handle));
            }
		} else {
            // The normal path keeps the native result outside the lock so that the recovery below
            // runs after the lock is released.
            int ret = 0;
            synchronized(library.handle) {
                library.stageHistory("zpool_export {pool: " + getName() + ", force:" + force + "}");
                ret = LIBZFS.zpool_export(handle, force);
            }
            if (ret != 0) {
                // throw later
                ZFSException ze = new ZFSException(library);
                // The exception is created before this remount call and thrown after it; the
                // remount's own return value is ignored.
                LIBZFS.zpool_enable_datasets(handle, "", 0);
                throw ze;
            }
        }
	}

    /**
     *
     * @param force essentialy results in running "umount -f" on datasets prior to destroy
     */
	public void destroy(boolean force) {
		// As in export, force unmounts datasets before the native destroy.
		if(force) disableDatasets(true);
		synchronized(library.handle) {
            library.stageHistory("zpool_destroy {pool: " + getName() + "}");
            check(LIBZFS.zpool_destroy(handle));
        }
	}

	public void scan(pool_scan_func_t scan) {
        synchronized(library.handle) {
            library.stageHistory("zpool_scan {pool: " + getName() + ", code:" + scan.toString() + "}");
            // The scan function's code, not its ordinal, is what reaches the native call.
            check(LIBZFS.zpool_scan(handle,scan.getCode()));
        }
	}

	public boolean upgrade() {
        // Upgrades only when the pool version is below the software SPA version. Example: pool 15,
        // software 28 calls zpool_upgrade with 28 and returns true; pool 28 stages nothing and
        // returns false.
        Long currentVersion = Long.parseLong(getProperty(zpool_prop_t.ZPOOL_PROP_VERSION));
        long version = getSpaVersion();
        if (currentVersion < version) {
            synchronized(library.handle) {
                library.stageHistory("zpool_upgrade {pool: " + getName() + ", version:" + version + "}");
                check(LIBZFS.zpool_upgrade(handle, version));
            }
             return true;
        } else {
            return false;
        }
	}

    public void clear(String device, boolean force, boolean extremeForce) {
        // rewind request flags
        int rewindPolicy = 0;
        // The flags combine by OR, so force plus extremeForce gives 0x18.
        if (force) {
            rewindPolicy |= 8;
        }
        if (extremeForce) {
            rewindPolicy |= 0x10;
        }

        // The policy nvlist is allocated before the lock and freed in finally, so it is released
        // even when check throws.
        nvlist_t policy = nvlist_t.alloc(nvlist_t.NV_UNIQUE_NAME);
        try {
            synchronized(library.handle) {
                policy.put("rewind-request", rewindPolicy);

                String historyString = "zpool_clear {pool: " + getName();

                // A null device clears the whole pool; the history string then omits the device
                // field.
                if (device != null) {
                    historyString += ", device:" + device;
                }
                historyString += "}";

                library.stageHistory(historyString);
                check(LIBZFS.zpool_clear(handle, device, policy));
            }
        } finally {
            if (policy != null) {
                policy.dispose();
            }
        }
    }

    public void addVdev(String config, boolean force) {
        // Each space-separated token is a separate vdev argument, e.g. "d1 d2" passes two entries
        // with a count of 2.
        String[] diskConf = config.split(" ");
        // The helper library is given the library handle before building the vdev tree; the check
        // flag passed is the inverse of force.
        LIBZBZP.zb_dsk_set_zfshandle(library.getHandle());
        nvlist_t nvroot = LIBZBZP.make_root_vdev(handle, force, !force, false, false, diskConf.length, diskConf);
        if (nvroot == null) {
            // When no tree is built, the error comes from the helper library's last error,
            // prefixed with the error name when the code is recognised.
            zb_jerror_t zbzp_err = LIBZBZP.zb_zfs_get_last_error();
            error_no_t code = error_no_t.fromCode(zbzp_err.error_no);
            String errMsg = StringUtil.nullTermStr(zbzp_err.error_msg);
            String errString = code != null ? code + ": " + errMsg : errMsg;

            throw new ZFSException(library, "Unable to add disk " + config + " to pool " + name + ". " + errString);
        }
        try {
            synchronized(library.handle) {
                library.stageHistory("zpool_add {pool: " + getName() + ", config:" + config + "}");
                check(LIBZFS.zpool_add(handle, nvroot));
            }
        } finally {
            // The built tree is freed even when zpool_add fails and check throws.
            LIBNVPAIR.nvlist_free(nvroot);
        }
    }

    public int onlineVdev(String device, boolean expandable) {
        int flags = 0;
        IntByReference newstateRef = new IntByReference();
        // The flags value is 8 when expandable is set and 0 otherwise.
        if (expandable) {
            // expand flag
            flags |= 8;
        }
        synchronized(library.handle) {
            library.stageHistory("zpool_vdev_online {pool: " + getName() + ", device:" + device + "}");
            check(LIBZFS.zpool_vdev_online(handle, device, flags, newstateRef));
        }
        // The new vdev state is the value the native call wrote into the reference.
        return newstateRef.getValue();
    }

    public void offlineVdev(String device) {
        synchronized(library.handle) {
            library.stageHistory("zpool_vdev_offline {pool: " + getName() + ", device:" + device + "}");
            // The false argument is passed through unchanged to the native offline call.
            check(LIBZFS.zpool_vdev_offline(handle, device, false));
        }
    }

    public void replaceVdev(String oldDisk, String newDisk, boolean force) {
        String[] diskConf = newDisk.split(" ");
        boolean check_rep = false;
        boolean replacing = true;
        boolean dryrun = false;
        LIBZBZP.zb_dsk_set_zfshandle(library.getHandle());
        // The count argument is fixed at 1, and the tree is built in replacing mode with
        // representation checks and dry run off.
        nvlist_t nvroot = LIBZBZP.make_root_vdev(handle, force, check_rep, replacing, dryrun, 1, diskConf);
        if (nvroot == null) {
            zb_jerror_t zbzp_err = LIBZBZP.zb_zfs_get_last_error();
            error_no_t code = error_no_t.fromCode(zbzp_err.error_no);
            String errMsg = StringUtil.nullTermStr(zbzp_err.error_msg);
            String errString = code != null ? code + ": " + errMsg : errMsg;
            throw new ZFSException(library, "Unable to replace disk " + oldDisk + " with " + newDisk + " in pool " + name + ". " + errString);
        }
        try {
             synchronized(library.handle) {
                 library.stageHistory("zpool_replace {pool: " + getName() + ", old:" +oldDisk+ ", new:"+newDisk+"}");
                // The final argument 1 marks a replacement, where attachVdev passes 0.
                check(LIBZFS.zpool_vdev_attach(handle, oldDisk, newDisk, nvroot, 1));
            }
        } finally {
            LIBNVPAIR.nvlist_free(nvroot);
        }
    }

    public void attachVdev(String oldDisk, String newDisk, boolean force) {
        // A single-element array holds only the new disk, so the count passed is 1.
        String[] diskConf = {newDisk};
        boolean check_rep = false;
        boolean replace = false;
        boolean dryrun = false;
        LIBZBZP.zb_dsk_set_zfshandle(library.getHandle());
        nvlist_t nvroot = LIBZBZP.make_root_vdev(handle, force, check_rep, replace, dryrun, diskConf.length, diskConf);
         if (nvroot == null) {
            zb_jerror_t zbzp_err = LIBZBZP.zb_zfs_get_last_error();
            error_no_t code = error_no_t.fromCode(zbzp_err.error_no);
            String errMsg = StringUtil.nullTermStr(zbzp_err.error_msg);
            String errString = code != null ? code + ": " + errMsg : errMsg;
            throw new ZFSException(library, "Unable to attach disk " + newDisk + " to pool " + name + ". " + errString);
        }
        try {
            synchronized(library.handle) {
                library.stageHistory("zpool_attach {pool: " + getName() + ", old:" +oldDisk+ ", new:"+newDisk+"}");
                // Attaches newDisk alongside oldDisk; the tree is freed in finally whatever the
                // outcome.
                check(LIBZFS.zpool_vdev_attach(handle, oldDisk, newDisk, nvroot, 0));
            }
        } finally {
            LIBNVPAIR.nvlist_free(nvroot);
        }
    }


    public void detachVdev(String device) {
        synchronized(library.handle) {
            library.stageHistory("zpool_detach {pool: " + getName() + ", device:" + device + "}");
            // Detach and remove below follow the same lock, history and check pattern as the other
            // changing operations.
            check(LIBZFS.zpool_vdev_detach(handle, device));
        }
     }

    public void removeVdev(String device) {
        synchronized(library.handle) {
            library.stageHistory("zpool_remove {pool: " + getName() + ", device:" + device + "}");
            check(LIBZFS.zpool_vdev_remove(handle, device));
        }
    }

    /**
     * Synchronized on this object, not on the library handle; the null check and clearing make
     * repeated calls close the handle only once.
     */
    public synchronized void dispose() {
		if (handle != null) LIBZFS.zpool_close(handle);
		handle = null;
    }

	@Override protected void finalize() throws Throwable {
	    // Releases the native handle if the caller never called dispose.
	    dispose();
	    super.finalize();
	}
	
	@Override
	public final boolean equals(Object o) {
		// Two pools are equal when their names match, whatever their handles are.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ZFSPool zfsPool = (ZFSPool) o;
		return name.equals(zfsPool.getName());
	}

	@Override
	public final int hashCode() {
		return name.hashCode();
	}

	public ZPoolSpaceInfo getZPoolSpaceInfo() {
		zfs_spaceused_arg_t zsu = new zfs_spaceused_arg_t();
		// The native call fills the struct in place; its return value is not checked before
		// wrapping.
		LIBZFS.zpool_spaceused(handle, zsu);
		return new ZPoolSpaceInfo(zsu);
	}

}
