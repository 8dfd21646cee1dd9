/*
 * Lists the host's disks through a native iteration callback and turns each entry into a DiskInfo,
 * dropping virtual, offline, erroring, SATADOM and single-port NVMe entries, plus Selsario or
 * COMSTAR LUNs unless asked for. It also cleans up vendor and product strings. Results are keyed
 * by device id and by alias so that ZFS vdevs can be matched back to disks to set pool membership
 * and role flags. SES enclosure data then gives each disk a topology, with a generated one as
 * fallback. All native iteration goes through one static callback handler and proxy, which
 * zb_disk_iter installs and clears around each call.
 */
package com.selsario.solaris.lib.disk;

import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.disk.encryption.DiskAuthorizationStatus;
import com.selsario.solaris.lib.disk.jna.libzbdisk;
import com.selsario.solaris.lib.disk.jna.zb_dsk_info_t;
import com.selsario.solaris.lib.ses.LibSes;
import com.selsario.solaris.lib.ses.SesDisk;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jvnet.solaris.jna.CallbackHandler;
import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.VdevConfig;
import org.jvnet.solaris.libzfs.VdevConfigType;
import org.jvnet.solaris.libzfs.ZFSPool;
import org.jvnet.solaris.libzfs.jna.zpool_prop_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibZebiDisk {

    private static final Logger logger = LoggerFactory.getLogger(LibZebiDisk.class);

    /**
     * Shared by every instance; it holds at most the one callback installed by zb_disk_iter for
     * the length of a single native iteration.
     */
    private static CallbackHandler ZbDiskCbHandler = new CallbackHandler(libzbdisk.zb_disk_f.class);

    /**
     * The native library is always handed this same proxy object, while the Java callback behind
     * it changes per call through the handler.
     */
    private static libzbdisk.zb_disk_f ZbDiskCbProxy = (libzbdisk.zb_disk_f) Proxy.newProxyInstance(
            LibZebiDisk.class.getClassLoader(), new Class[]{libzbdisk.zb_disk_f.class}, ZbDiskCbHandler);

    /**
     * Strips the slice or partition suffix from a vdev name by cutting at the first 's' or 'p',
     * e.g. "c1t5d0s0" gives "c1t5d0"; null input gives "".
     */
    private String formatCtdspToDiskAlias(String ctdsp) {
        String formatStr = "";

        if (ctdsp == null) {
            return formatStr;
        }

        // name may be c1dc1t50000c0f0112151a (s|p)0
        String[] split = ctdsp.split("[sp]");
        if (split != null && split.length > 0) {
            formatStr = split[0];
        }
        return formatStr;
    }

    /**
     * Copies the SES chassis details into a new DiskTopo on the disk; a null chassis model becomes
     * "", the disk index is always 0 and the SES bay number is narrowed to int.
     */
    private void setSesInfo(DiskInfo di, SesDisk sd) {

        String model = sd.getChassis().getModel() != null ? sd.getChassis().getModel().toString() : "";

        DiskTopo dt = new DiskTopo(di.getAlias(), model, sd.getChassis().getOrder(),
                sd.getChassis().getChassisSerial(), sd.getChassis().getSesChassisSerial(),
                sd.getChassis().getChassisSerialId(), (int) sd.getSesBayNumber(),
                0, sd.getChassis().getPath(), sd.getLedState(), sd.getChassis().isNodeSerialPresent());

        di.setTopo(dt);
    }

    /**
     * Runs after both SES matching passes, so only disks still without a topo get a generated one
     * and every disk leaves readDiskTopo with a topo.
     */
    private void handleUnmappedDisks(Collection<DiskInfo> disks) {
        for (DiskInfo d : disks) {
            // give disks without a SES match a generated topo
            DiskTopo dt = d.getTopo();
            if (dt == null) {
                dt = generateTopo(d);
                d.setTopo(dt);
            }
        }

    }

    /**
     * Fallback topo built only from the disk's own data: controller name as model, the disk's
     * chassis value for all three chassis serial fields, its own bay and LED state, indexes 0 and
     * an empty SES path.
     */
    private DiskTopo generateTopo(DiskInfo disk) {
        // TODO: how to mark order/chassisIndex etc to indicate this is an unmapped
        // disk?
        String diskCtd = disk.getAlias();
        String chassisModel = disk.getControllerName();
        int chassisIndex = 0;
        String chassisSerial = disk.getDiskChassis();
        String chassisSerialId = disk.getDiskChassis();
        String sesChassisSerial = disk.getDiskChassis();
        int bayIndex = disk.getDiskBay();
        int diskIndex = 0;
        String sesfile = "";
        int led = disk.getLedstatus();
        boolean nodeSerialPresent = false;

        return new DiskTopo(diskCtd, chassisModel, chassisIndex, chassisSerial, sesChassisSerial,
                chassisSerialId, bayIndex, diskIndex, sesfile, led, nodeSerialPresent);
    }

    /**
     * Key is the controller name, "t" and the decimal target, e.g. controller "c1" with target 5
     * gives "c1t5"; a miss leaves the topo null for handleUnmappedDisks.
     */
    private void matchDiskById(List<DiskInfo> disks, Map<String, SesDisk> sesMap) {
        for (DiskInfo di : disks) {
            SesDisk sd = null;
            String key = di.getController().getCname() + "t" + di.getDiskTarget();
            logger.debug("Server Disk {}, use exact match key {}", di.getAlias(), key);
            sd = sesMap.get(key);

            if (sd != null) {
                setSesInfo(di, sd);
                logger.debug("{}", di.getTopo());
            } else {
                logger.debug("DiskTopoById NO MATCH: {}, {}", di.getAlias(), key);
            }
        }
    }

    /**
     * Tries two keys per disk: controller name plus "t" plus the upper-case hex target for server
     * disks, then "t" plus the hex target alone for JBOD disks; on a miss the logged key is the
     * JBOD one.
     */
    private void matchDiskByAddress(List<DiskInfo> sasDiskList, Map<String, SesDisk> sesMap) {
        for (DiskInfo di : sasDiskList) {
            SesDisk sd = null;
            // Long.toHexString treats a negative target as unsigned, giving 16 hex digits, and
            // upper-casing is needed because the SES map keys are matched exactly.
            String target = Long.toHexString(di.getDiskTarget()).toUpperCase();

            // match a Server Disk using exact key match
            String key = di.getController().getCname() + "t" + target;
            logger.debug("Server Disk {}, use exact match key {}", di.getAlias(), key);
            sd = sesMap.get(key);

            // match a JBOD Disk using exact key match
            if (sd == null) {
                key = "t" + target;
                logger.debug("JBOD Disk {}, use exact match key {}", di.getAlias(), key);
                sd = sesMap.get(key);
            }

            if (sd != null) {
                setSesInfo(di, sd);
                logger.debug("{}", di.getTopo());
            } else {
                logger.debug("DiskTopoByAddress NO MATCH: {}, {}", di.getAlias(), key);
            }
        }
    }

    private void readDiskTopo(Collection<DiskInfo> disks) {
        logger.debug("Read topo for {} disks identified", disks.size());
        LibSes libses = new LibSes();
        // The SES map is read once here and shared by both matching passes.
        Map<String, SesDisk> sesMap = libses.getDiskMap();

        // Sorting needs DiskInfo to be Comparable; each disk is looked up on its own, so the order
        // only changes the order of matching and logging.
        ArrayList<DiskInfo> sasDiskList = new ArrayList<DiskInfo>();
        ArrayList<DiskInfo> idDiskList = new ArrayList<DiskInfo>();

        for (DiskInfo d : disks) {
            // Targets up to 999 in magnitude are taken as small ids and matched by decimal key,
            // while larger ones are taken as SAS addresses and matched by hex key; e.g. target 12
            // goes to the id list.
            if (Math.abs(d.getDiskTarget()) <= 999) {
                idDiskList.add(d);
            } else {
                sasDiskList.add(d);
            }
        }

        // sort ArrayList sasDiskList
        Collections.sort(sasDiskList);

        // match disk by key
        matchDiskById(idDiskList, sesMap);

        // match disk by address
        matchDiskByAddress(sasDiskList, sesMap);

        // generate topo for disks left unmatched
        handleUnmappedDisks(disks);
    }

    /**
     * Uses the same SATADOM test as getDisks but keeps those disks instead of skipping them, with
     * no offline, error or alias checks.
     */
    public List<DiskInfo> getSatadoms() {
        final List<DiskInfo> satadomList = new ArrayList<DiskInfo>();
        zb_disk_iter(new libzbdisk.zb_disk_f() {
            @Override
            public int callback(zb_dsk_info_t disk) {
                DiskInfo di = new DiskInfo();
                di.copy(disk);
                String dPath = di.getPath();
                String vendor = di.getVendor();
                String product = di.getProduct();
                if ((product != null && product.indexOf("SATADOM") > -1)
                        || (vendor != null && vendor.indexOf("SATADOM") > -1)
                        || (dPath != null && dPath.indexOf("SATADOM") > -1)) {
                    satadomList.add(di);
                }
                return 0;
            }
        });
        return satadomList;
    }

    /*
     * Get a list of all HDD and SSD without including Zebi luns
     */
    public List<DiskInfo> getDisks(boolean includeTopo, boolean includePool) {
        // Leaves out Selsario-created LUNs and authorization status.
        return getDisks(includeTopo, includePool, false);
    }

    /**
     * Delegates with SED authorization status left out.
     */
    public List<DiskInfo> getDisks(boolean includeTopo, boolean includePool, boolean includeZebiLun) {
        return getDisks(includeTopo, includePool, includeZebiLun, false);
    }

    /*
     * Iterate over all disks, invoking the callback for each one.
     */
    public int zb_disk_iter(libzbdisk.zb_disk_f callback) {

        // The callback is installed before the native call and removed in finally, so the handler
        // is cleared even if the native call or the callback throws; the native return value is
        // passed through.
        try {
            ZbDiskCbHandler.install(callback);
            return libzbdisk.LIBZBDISK.zb_disk_iter(ZbDiskCbProxy);
        } finally {
            ZbDiskCbHandler.uninstall();
        }
    }

    /*
     * Get a list of all HDD and SSD
     */

    public List<DiskInfo> getDisks(boolean includeTopo, boolean includePool, boolean includeZebiLun,
            boolean includeSEDDisksStatus) {

        // diskMap is keyed by device id, so the returned list follows the TreeMap's string order
        // of ids; diskAliasMap is only the fallback for vdevs without a devid. A repeated key
        // replaces the earlier disk.
        final Map<String, DiskInfo> diskMap = new TreeMap<String, DiskInfo>();
        final Map<String, DiskInfo> diskAliasMap = new TreeMap<String, DiskInfo>();

        logger.debug("Get all HDD & SSD with topo: {} and pool: {} info", includeTopo, includePool);

        zb_disk_iter(new libzbdisk.zb_disk_f() {
            @Override
            public int callback(zb_dsk_info_t disk) {
                DiskInfo di = new DiskInfo();
                di.copy(disk);

                String alias = di.getAlias();
                String dName = di.getName();
                // skip swap, dump and virtual disks
                if (alias == null || alias.equals("") || alias.equals("swap")
                        || alias.equals("dump") || dName == null || dName.equals("")) {
                    logger.debug("Virtual disk, alias is {}", alias);
                    return 0;
                }

                // Offline disks are dropped and logged at error level, unlike the virtual-disk
                // skip above.
                if (!di.getStatus()) {
                    logger.error("Disk is offline, alias is {}", alias);
                    return 0;
                }
                if ((disk.error != 0)) {
                    logger.error("Disk has error ({}), alias is {}", disk.error, alias);
                    return 0;
                }

                // skip selsario created luns
                String vendor = di.getVendor();
                String product = di.getProduct();
                // Constants sit on the left of equalsIgnoreCase, so a null vendor or product
                // simply fails to match.
                if (!includeZebiLun
                        && ("SELSARIO".equalsIgnoreCase(vendor) || "COMSTAR".equalsIgnoreCase(product))) {
                    logger.debug("Selsario created LUN, alias is {}", alias);
                    return 0;
                }

                // skip sata doms
                String dPath = di.getPath();
                // The "SATADOM" check is case-sensitive and looks at the product, the vendor and
                // the device path.
                if ((product != null && product.indexOf("SATADOM") > -1)
                        || (vendor != null && vendor.indexOf("SATADOM") > -1)
                        || (dPath != null && dPath.indexOf("SATADOM") > -1)) {
                    logger.debug("SATA DOM, alias is {}", alias);
                    return 0;
                }

                // skip single-port NVMe (M.2) drives
                    if((disk.dsk_is_nvme == 1) && (disk.dsk_nvme_single_port == 1)){
                            logger.debug(" M.2 drive is skipped from NVMe array.");
                            return 0;
                    }
                    // Built only on request; each auth flag is true only when the native field is
                    // exactly 1.
                    if (includeSEDDisksStatus) {
                        // create DiskAuthorizationStatus object from jna zb_dsk_info_t object
                        DiskAuthorizationStatus diskAuthorizationStatus = new DiskAuthorizationStatus(disk.dsk_auth_enabled == 1, disk.dsk_auth_supported == 1, disk.dsk_auth_locked == 1, disk.dsk_cert_type);
                        di.setDiskAuthorizationStatus(diskAuthorizationStatus);
                    }
                // split ATA product string into vendor and product
                if ("ATA".equals(vendor) && null != product) {
                    logger.debug("Got ATA device '{}'.", product);
                    // Splits on single spaces, e.g. vendor "ATA" with product "Samsung SSD 860"
                    // becomes vendor "Samsung" and product "SSD 860"; a one-word product becomes
                    // the vendor and stays the product too.
                    String[] values = product.split(" ");
                    if (values.length == 1) {
                        vendor = product;
                    } else {
                        vendor = values[0];
                        product = values[1];
                        for (int i = 2; i < values.length; i++) {
                            product = product + " " + values[i];
                        }
                    }
                    di.setVendor(vendor);
                    di.setProduct(product);
                    logger.debug("Set ATA device with vendor='{}' and product='{}'.", vendor, product);
                }

                // flip product and vendor for INTEL SSD
                if ("INTEL".equals(product)) {
                    // Works on the local vendor and product, so the swap uses any values already
                    // rewritten by the ATA split above.
                    di.setVendor(product);
                    di.setProduct(vendor);
                    logger.debug("Flip product and vendor of disk, alias is {}", alias);
                } else {
                    // normalize vendor names
                    if (vendor.startsWith("UGB")) {
                        // Vendor prefix "UGB" is renamed UNIGEN, and "DENC" or "D2CS" is renamed
                        // OCZ; other vendors keep their names.
                        di.setVendor("UNIGEN");
                    } else if (vendor.startsWith("DENC") || vendor.startsWith("D2CS")) {
                        di.setVendor("OCZ");
                    }
                }
                // Only NVMe disks get the native LED status copied here; generateTopo later reads
                // this LED value for unmatched disks.
                if (disk.dsk_is_nvme == 1) {
                    di.setNVMe(true);
                    di.setLedstatus(disk.dsk_led_status);
                }
                // The device id is the part of the name after the first '@' and before any second
                // one, e.g. "x@abc" gives "abc".
                String dId = dName.split("@")[1];
                diskMap.put(dId, di);
                diskAliasMap.put(alias, di);
                return 0;
            }
        });

        // Must run after the iteration, since vdevs are resolved against both maps filled by the
        // callback.
        if (includePool) {
            LibZFS libzfs = new LibZFS();
            for (ZFSPool pool : libzfs.pools()) {
                boolean poolUsed = false;
                // A pool with more than one MCOPIES marks its META vdevs as iflash rather than
                // meta.
                boolean iflash = pool.getLongProperty(zpool_prop_t.ZPOOL_PROP_MCOPIES) > 1;
                for (VdevConfig vdev : pool.getDevices(null, true, true)) {
                    String dId = vdev.getDevId();
                    DiskInfo disk = null;
                    // A blank devid falls back to lookup by alias, made from the vdev name with
                    // its slice or partition suffix removed.
                    if (dId != null && dId.trim().length() != 0) {
                        disk = diskMap.get(dId);
                    } else {
                        String diskAlias = formatCtdspToDiskAlias(vdev.getName());
                        logger.warn("Vdev {} has empty devid, lookup by alias {}", vdev.getName(), diskAlias);
                        disk = diskAliasMap.get(diskAlias);
                    }

                    if (disk != null) {
                        disk.setPool(pool);
                        // Log and L2 cache flags only ever turn on, so a later vdev cannot clear
                        // them, while spare, meta and iflash take the value from the last vdev
                        // seen for the disk.
                        if (!disk.isLog()) {
                            disk.setLog(vdev.getDevType() == VdevConfigType.LOG);
                        }
                        if (!disk.isL2Cache()) {
                            disk.setL2Cache(vdev.getDevType() == VdevConfigType.CACHE);
                        }
                        disk.setSpare(vdev.getDevType() == VdevConfigType.SPARE);
                        disk.setMeta(vdev.getDevType() == VdevConfigType.META && !iflash);
                        disk.setIflash(vdev.getDevType() == VdevConfigType.META && iflash);
                        poolUsed = true;
                    } else {
                        logger.debug("Not able to find disk {} used in pool.", vdev.getName());
                    }
                }
                // release pool objects not referenced by any disk
                if (!poolUsed) {
                    // Pools that no disk refers to are disposed here; pools stored on a DiskInfo
                    // are kept for callers.
                    pool.dispose();
                }
            }
        }

        // readDiskTopo changes the DiskInfo objects in this values view in place, and they are
        // then copied into a new list.
        Collection<DiskInfo> list = diskMap.values();

        if (includeTopo) {
            this.readDiskTopo(list);
        }

        return new ArrayList<DiskInfo>(list);
    }

    /**
     * Groups disks by controller, which relies on ControllerInfo equality; disks without a
     * controller are left out, and the two-flag getDisks also excludes Selsario LUNs.
     */
    public Map<ControllerInfo, List<DiskInfo>> getControllerDiskMap(boolean incTopo, boolean incPool) {

        Map<ControllerInfo, List<DiskInfo>> ctrlDiskMap = new HashMap<ControllerInfo, List<DiskInfo>>();

        for (DiskInfo di : getDisks(incTopo, incPool)) {
            ControllerInfo ci = di.getController();
            if (ci == null) {
                continue;
            }

            List<DiskInfo> ldi = ctrlDiskMap.get(ci);
            if (ldi == null) {
                ldi = new ArrayList<DiskInfo>();
                ctrlDiskMap.put(ci, ldi);
            }

            ldi.add(di);
        }

        return ctrlDiskMap;
    }

    /**
     * Pool data is always loaded; disks not assigned to any pool are left out of the map.
     */
    public Map<ZFSPool, List<DiskInfo>> getZFSPoolDiskMap(boolean incTopo) {

        Map<ZFSPool, List<DiskInfo>> poolDiskMap = new HashMap<ZFSPool, List<DiskInfo>>();

        for (DiskInfo di : getDisks(incTopo, true)) {
            ZFSPool pool = di.getPool();
            if (pool == null) {
                continue;
            }

            List<DiskInfo> ldi = poolDiskMap.get(pool);
            if (ldi == null) {
                ldi = new ArrayList<DiskInfo>();
                poolDiskMap.put(pool, ldi);
            }

            ldi.add(di);
        }

        return poolDiskMap;
    }

    /**
     * Pool data is always loaded here, so any pool assignment from getDisks is in place before
     * isUsed is checked.
     */
    public List<DiskInfo> getUnusedDisks(boolean incTopo) {

        List<DiskInfo> unused = new ArrayList<DiskInfo>();

        for (DiskInfo di : getDisks(incTopo, true)) {
            if (!di.isUsed()) {
                unused.add(di);
            }
        }

        return unused;
    }

    public static String getSataTarget(String sas_addr) {
        String result = null;
        byte[] fspath = new byte[128];
        int err = libzbdisk.LIBZBDISK.zb_dsk_lookup_fspath(sas_addr, fspath);
        if (err != 0) {
            logger.debug("SAS address {} to fspath mapping failed, err: {}", sas_addr, err);
            return result;
        }

        String fsp = StringUtil.nullTermStr(fspath);
        if (fsp.contains("@g")) {
            String[] split = fsp.split("@g");
            if (split.length > 1) {
                result = split[1].toUpperCase();
            }
        } else if (fsp.contains("sd@")) {
            int start = fsp.indexOf("sd@");
            if (start != -1) {
                int end = fsp.indexOf(",", start);
                if (end != -1) {
                    try {
                        // The text between "sd@" and the next comma is parsed as hex and returned
                        // as decimal, e.g. "sd@1a,0" gives "26"; a parse failure or a missing
                        // comma leaves the result null.
                        int port = Integer.parseInt(fsp.substring(start + "sd@".length(), end), 16);
                        result = String.valueOf(port);
                    } catch (Exception iex) {
                        // discard the exception
                    }
                }
            }
        }
        logger.debug("SATA Target Port for SAS_ADDR {} is {}", sas_addr, result);
        return result;
    }

    /*
     * Parameter: name is the disk name
     */
    public void diskLED(String name, boolean turnOn) {
        // A new LibSes is made for each call, and the disk name is passed to it as given.
        LibSes libses = new LibSes();
        if (turnOn) {
            libses.onDiskLED(name);
        } else {
            libses.offDiskLED(name);
        }
    }

    /**
     * Switches a chassis LED, chosen by its SES file path, through a new LibSes.
     */
    public void chassisLED(String sesFile, boolean turnOn) {
        LibSes libses = new LibSes();
        if (turnOn) {
            libses.onChassisLED(sesFile);
        } else {
            libses.offChassisLED(sesFile);
        }
    }
}
