package com.selsario.solaris.lib.srgm;

import com.selsario.solaris.lib.srgm.jna.libsrgm;
import com.selsario.solaris.lib.srgm.jna.srgHeartBeat;
import com.selsario.solaris.lib.srgm.jna.srgUniqueID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jvnet.solaris.jna.BooleanByReference;
import org.jvnet.solaris.nvlist.jna.nvlist_t;
import org.jvnet.solaris.nvlist.jna.nvpair_t;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers SRG heartbeats with libsrgm and mirrors them in a packed nvlist file at
 * /<pool>/java_config.config. The file is updated only after the native call returns 0.
 */
public class LibSrgm
{
    private static final Logger logger = LoggerFactory.getLogger(LibSrgm.class);

    private static final String SRG_PS_STORE = "java_config.config";

    private static final int TRANSPORT_TYPE_ISCSI = 0;

    private static final String SYNCREP_HEARTBEAT = "syncrep_heartbeat";
    private static final String LOCAL_IPS = "local_ips";
    private static final String REMOTE_IPS = "remote_ips";
    private static final String TRANSPORT_TYPE = "trans_type";

    /**
     * Copies srgId in the platform default charset into the fixed srgID array. The encoded id must
     * be no longer than that array.
     */
    protected static srgUniqueID getSrgUniqueId(String srgId)
    {
        srgUniqueID uniqueId = new srgUniqueID();
        byte[] bytes = srgId.getBytes();
        for(int i=0; i< bytes.length; ++i)
        {
            uniqueId.srgID[i] = bytes[i];
        }
        return uniqueId;
    }

    protected static srgHeartBeat getSrgHeartBeat(String srgId, int transportType, List<String> localIPs, List<String> remoteIPs)
    {
        srgHeartBeat hb = new srgHeartBeat();
        // The comma-joined list gets an explicit NUL appended, e.g. ["a","b"] becomes "a,b\0". An
        // empty list yields only the terminator.
        String localIpString = String.join(",", localIPs) + (char) 0;
        String remoteIpString = String.join(",", remoteIPs) + (char) 0;
        hb.srgID = getSrgUniqueId(srgId);
        hb.transportType = transportType;
        hb.localIPs = localIpString;
        hb.remoteIPs = remoteIpString;
        return hb;
    }

    /**
     * Register heartbeat for SR group with given pool name.
     * The localIPs and remoteIPs are registered with libsrgm and saved to the pool's store.
     *
     * @param poolName the name of the pool holding the heartbeat store
     * @param srgId unique identifier for the SRG
     * @param localIPs list of local addresses for the SRG heartbeat
     * @param remoteIPs list of remote addresses for the SRG heartbeat
     */
    public static void registerSrgHeartBeat(String poolName, String srgId, List<String> localIPs, List<String> remoteIPs)
    {
        srgHeartBeat hb = getSrgHeartBeat(srgId, TRANSPORT_TYPE_ISCSI, localIPs, remoteIPs);
        int err = libsrgm.LIBSRGM.srgm_register_srg_hb(hb);
        if (err != 0)
        {
            logger.error("Failed to register syncRep SRG heartbeat for SRG {}", srgId);
            throw new SrgmException("Failed to register syncRep SRG heartbeat for SRG: " + srgId, err);
        }

        // By this point the native registration has succeeded. A failure while saving does not
        // undo it.
        SyncRepHeartBeat heartBeat = new SyncRepHeartBeat(srgId, localIPs, remoteIPs, TRANSPORT_TYPE_ISCSI);

        // This rewrites the whole store. Any existing entry for srgId is replaced.
        Map<String, SyncRepHeartBeat> hbMap = getSrgHeartBeatFromPersistantStore(poolName);
        hbMap.put(srgId, heartBeat);
        saveSRGHeartBeatToPersistentStore(poolName, hbMap);
    }

    /**
     * Deregister heartbeat for SR group with given pool name
     *
     * @param poolName the name of the pool holding the heartbeat store
     * @param srgId unique identifier for the SRG
     */
    public static void deregisterSrgHeartBeat(String poolName, String srgId)
    {
        srgUniqueID srgUniqueID= getSrgUniqueId(srgId);

        int err = libsrgm.LIBSRGM.srgm_deregister_srg_hb(srgUniqueID);
        if (err != 0)
        {
            logger.error("Failed to deregister syncRep SRG heartbeat for SRG {}", srgId);
            throw new SrgmException("Failed to deregister syncRep SRG heartbeat for SRG: " + srgId, err);
        }
        Map<String, SyncRepHeartBeat> hbMap = getSrgHeartBeatFromPersistantStore(poolName);
        // Removing an id that is not stored changes nothing, but the file is still rewritten.
        hbMap.remove(srgId);
        saveSRGHeartBeatToPersistentStore(poolName, hbMap);
    }

    /**
     * Modify heartbeat for SR group with given pool name
     *
     * @param poolName the name of the pool holding the heartbeat store
     * @param srgId unique identifier for the SRG
     * @param localIPs list of local addresses for the SRG heartbeat
     * @param remoteIPs list of remote addresses for the SRG heartbeat
     */
    public static void modifySrgHeartBeat(String poolName, String srgId, List<String> localIPs, List<String> remoteIPs)
    {
        srgHeartBeat hb = getSrgHeartBeat(srgId, TRANSPORT_TYPE_ISCSI, localIPs, remoteIPs);
        int err = libsrgm.LIBSRGM.srgm_modify_registered_srg_hb(hb);
        if (err != 0)
        {
            logger.error("Failed to modify syncRep SRG heartbeat for SRG {}", srgId);
            throw new SrgmException("Failed to modify syncRep SRG heartbeat for SRG: " + srgId, err);
        }
        Map<String, SyncRepHeartBeat> hbMap = getSrgHeartBeatFromPersistantStore(poolName);
        // The store must already hold an entry for srgId. The native modify has already succeeded
        // by this point.
        SyncRepHeartBeat h = hbMap.get(srgId);
        h.setLocalIPs(localIPs);
        h.setRemoteIPs(remoteIPs);
        saveSRGHeartBeatToPersistentStore(poolName, hbMap);
    }

    /**
     * Get the status of the heartbeat for given srgId
     *
     * @param srgId unique identifier for the SRG
     * @return a boolean value true indicates that heartbeat is up false indicates heartbeat is down
     */
    public static boolean getHeartbeatStatus(String srgId)
    {
        srgUniqueID srgUniqueID= getSrgUniqueId(srgId);
        // Filled in by the native call and read only when it returns 0.
        BooleanByReference isHeartBeatUp = new BooleanByReference();
        int err = libsrgm.LIBSRGM.srgm_get_srg_hb_status(srgUniqueID, isHeartBeatUp);
        if (err != 0)
        {
            logger.error("Failed to get syncRep SRG heartbeat status for SRG {}", srgId);
            throw new SrgmException("Failed to get syncRep SRG heartbeat status for SRG: " + srgId, err);
        }

        return isHeartBeatUp.getValue();
    }

    /**
     * Builds {syncrep_heartbeat: {srgId: {local_ips, remote_ips, trans_type}}} and overwrites the
     * file with the packed bytes. An empty map writes an empty inner list.
     */
    public static void saveSRGHeartBeatToPersistentStore(String poolName, Map<String, SyncRepHeartBeat> srgHBMap)
    {
        nvlist_t hb = null, srg = null, srgInfo = null;
        final byte [] bytes;
        try {
            hb = nvlist_t.alloc(nvlist_t.NV_UNIQUE_NAME);
            srg = nvlist_t.alloc(nvlist_t.NV_UNIQUE_NAME);
            for (SyncRepHeartBeat srgHB : srgHBMap.values()) {
                srgInfo = nvlist_t.alloc(nvlist_t.NV_UNIQUE_NAME);
                srgInfo.put(LOCAL_IPS, srgHB.getLocalIPsString());
                srgInfo.put(REMOTE_IPS, srgHB.getRemoteIPsString());
                srgInfo.put(TRANSPORT_TYPE, srgHB.getTransportType());
                srg.put(srgHB.getSrgId(), srgInfo);
            }
            hb.put(SYNCREP_HEARTBEAT, srg);
            bytes = hb.pack();

            // The store path assumes the pool is reachable at /<poolName>.
            File file = new File("/" + poolName + "/" + SRG_PS_STORE);
            if(!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // FileOutputStream truncates existing content. A write failure becomes SrgmException
            // without the cause.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
                fos.flush();
            } catch (Exception e) {
                throw new SrgmException("Unable to store data to file");
            }
        }
        finally {
            if (hb != null) {
                hb.dispose();
            }
            if (srg != null) {
                srg.dispose();
            }
            if (srgInfo != null) {
                srgInfo.dispose();
            }
        }
    }

    /**
     * A missing file yields an empty map. Entries are keyed by nvpair name, and their IP strings
     * are split again on commas.
     */
    public static Map<String, SyncRepHeartBeat> getSrgHeartBeatFromPersistantStore(String poolName){

        Map<String, SyncRepHeartBeat> map = new HashMap<>();
        byte [] bytesArray = null;

        File file = new File("/" + poolName + "/" + SRG_PS_STORE);
        if (! file.exists()) {
            logger.info("heartbeat file does not exists {}", "/" + poolName + "/" + SRG_PS_STORE);
            return map;
        }
        try {
            FileInputStream fis = new FileInputStream(file);
            bytesArray = IOUtils.toByteArray(fis);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        nvlist_t hb = nvlist_t.unpack(bytesArray);
        nvlist_t heartBeat = hb.getNVList(SYNCREP_HEARTBEAT);
        // A store without a syncrep_heartbeat list yields an empty map.
        if (heartBeat != null) {
            nvpair_t srg = null;
            // Starting from null returns the first pair. Iteration ends when null is returned.
            while ((srg = heartBeat.getNextNVPair(srg)) != null) {
                nvlist_t srgInfo = srg.getNVListValue();
                SyncRepHeartBeat srgHB = new SyncRepHeartBeat();
                srgHB.setLocalIPsString(srgInfo.getString(LOCAL_IPS));
                srgHB.setRemoteIPsString(srgInfo.getString(REMOTE_IPS));
                srgHB.setTransportType(srgInfo.getInteger(TRANSPORT_TYPE));
                srgHB.setSrgId(srg.getNVPairName());
                map.put(srgHB.getSrgId(), srgHB);
            }
        }
        return map;
    }
}
