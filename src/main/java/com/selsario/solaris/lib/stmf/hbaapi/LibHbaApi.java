/*
 * Wraps the native HBA API through JNA to list Fibre Channel adapter ports in target or initiator
 * mode, and to force a loop initialization on a port found by its WWN. A single shared instance,
 * built lazily by getInstance, loads the native library in its constructor; dispose frees it.
 * getHbaPorts walks adapters, then each adapter's ports, then each port's discovered remote ports
 * and NPIV virtual ports, turning each into an HbaPort. For NPIV ports the remote side comes from
 * STMF sessions through LibStmf. The reset, listing and dispose methods are synchronized on the
 * instance, so those native calls and the notFoundLogged flag are used by one thread at a time.
 */
package com.selsario.solaris.lib.stmf.hbaapi;

import com.sun.jna.ptr.IntByReference;
import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfException;
import com.selsario.solaris.lib.stmf.StmfSession;
import com.selsario.solaris.lib.stmf.hbaapi.jna.HBA_ADAPTERATTRIBUTES;
import com.selsario.solaris.lib.stmf.hbaapi.jna.HBA_NPIVDETAILS;
import com.selsario.solaris.lib.stmf.hbaapi.jna.HBA_PORTATTRIBUTES;
import com.selsario.solaris.lib.stmf.hbaapi.jna.HBA_PORTNPIVATTRIBUTES;
import com.selsario.solaris.lib.stmf.hbaapi.jna.HBA_WWN;
import com.selsario.solaris.lib.stmf.hbaapi.jna.Tgl_HBA_NPIVPortInfoList;
import com.selsario.solaris.lib.stmf.hbaapi.jna.libhbaapi;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibHbaApi {

    protected final static Logger logger = LoggerFactory.getLogger(LibHbaApi.class);
    /**
     * Limits the no-adapters message to one log line per run of empty scans: getHbaPorts sets it
     * when zero adapters are found and clears it as soon as any adapter appears.
     */
    boolean notFoundLogged = false;

    /**
     * The JVM initializes this nested class, and so builds the single instance, only on the first
     * getInstance call, and class-initialization locking ensures it is constructed once.
     */
    private static class LibHbaApiHolder {

        public static LibHbaApi _INSTANCE = new LibHbaApi();
    }


    public static LibHbaApi getInstance() {
        return LibHbaApiHolder._INSTANCE;
    }


    /**
     * A non-OK load status is only logged, so the instance is still created and later native calls
     * go ahead regardless.
     */
    protected LibHbaApi() {

        logger.info("Load HBA library....");
        int HBA_STATUS = libhbaapi.LIBHBAAPI.HBA_LoadLibrary();

        if (HBA_STATUS != HbaStatus.HBA_STATUS_OK.code) {

            logger.error("Unable to load hba api library. Err: {}", HbaStatus.fromCode(HBA_STATUS).toString());
            
        }
        
        
    }

    /**
     * Requires exactly 16 characters: null or any other length throws StmfException before
     * conversion. Each byte returned by StringUtil.hexToBytes is then copied in order into
     * hbaWWN.wwn.
     */
    protected static HBA_WWN getHBA_WWN(String portWWN) {
        if ((portWWN == null) || (portWWN.length() != 16)) {
            throw new StmfException("Invalid portWWN, has to be 16 Hex digits");
        }
        byte[] wwn = StringUtil.hexToBytes(portWWN);

        HBA_WWN hbaWWN = new HBA_WWN();
        for (int i = 0; i < wwn.length; i++) {
            hbaWWN.wwn[i] = wwn[i];
            logger.debug("WWN Bytes {}:{}", i, hbaWWN.wwn[i]);
        }
        return hbaWWN;
    }

    /**
     * The public form always opens the port as a target port.
     */
    public void resetHbaPort(String portWWN) {
        resetHbaPort(portWWN, true);
    }

    /**
     * Opens the adapter by WWN with the target or initiator open call, forces a LIP, waits, then
     * closes the handle. A port that cannot be opened is only logged and the method returns
     * without error, while a failed LIP throws StmfException.
     */
    private
    synchronized void resetHbaPort(String portWWN, boolean targetPort) {

        int HBA_STATUS = 0;

        logger.debug("Reset HBA Port {}", portWWN);
        HBA_WWN wwn = getHBA_WWN(portWWN);
        logger.debug("wwn structure: {}", wwn);
        IntByReference pHandle = new IntByReference();

        if (targetPort) {
            HBA_STATUS = libhbaapi.LIBHBAAPI.Sun_HBA_OpenTgtAdapterByWWN(pHandle, wwn);
        } else {
            HBA_STATUS = libhbaapi.LIBHBAAPI.HBA_OpenAdapterByWWN(pHandle, wwn);
        }

        if (HBA_STATUS != HbaStatus.HBA_STATUS_OK.code) {
            logger.warn("HBA Port not found to do reset. PortWWN: {}, HBA_STATUS: {}", portWWN, HBA_STATUS);
            return;
        }


        // The handle written into pHandle is read only after the open call returned OK.
        int handle = pHandle.getValue();

        try {

            IntByReference rval = new IntByReference();
            HBA_STATUS = libhbaapi.LIBHBAAPI.Sun_HBA_ForceLip(handle, rval);

            int rVal = rval.getValue();

            // Both the call status and the value written into rval must be zero. fromCode can
            // yield null for an unknown code, hence the "invalid" fallback in the message.
            if ((HBA_STATUS != HbaStatus.HBA_STATUS_OK.code) || (rVal != 0)) {
                HbaStatus hStatus = HbaStatus.fromCode(HBA_STATUS);
                String status = (hStatus != null ? hStatus.toString() : "invalid");

                logger.error("Failed to initialize the FC port {} with status {}", portWWN, status);

                throw new StmfException("Port " + portWWN + " reset failed. Status: " + status + ", Return: " + rVal);
            }

            // Need some time for the port to come online. otherwise, the next operation may fail.
            try {
                // Waits 2 s for the port to come back online; an interruption only ends the wait
                // early and the method still returns normally.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }


        } finally {
            // Runs whether the LIP succeeded or threw, so the handle is released on every path
            // after a successful open.
            libhbaapi.LIBHBAAPI.HBA_CloseAdapter(handle);

        }



    }

    public
    List<HbaPort> getHbaTargetPorts(boolean includeNpivPorts) {
        return getHbaPorts(PortMode.TARGET, includeNpivPorts);
    }

    public
    List<HbaPort> getHbaTargetPorts() {
        return getHbaPorts(PortMode.TARGET, true);
    }


    public
    List<HbaPort> getHbaInitiatorPorts() {
        return getHbaPorts(PortMode.INITIATOR, true);
    }


    /**
     * Builds the list adapter by adapter and port by port. Any native failure is logged and only
     * the affected adapter, port, remote port or NPIV list is skipped, so a partial list is
     * returned rather than an exception.
     */
    private
    synchronized List<HbaPort> getHbaPorts(PortMode mode, boolean includeNpivPorts) {
        List<HbaPort> ports = new ArrayList<HbaPort>();

        int HBA_STATUS = 0;
        int numAdapters = 0;

        if (mode == PortMode.TARGET) {
            numAdapters = libhbaapi.LIBHBAAPI.Sun_HBA_GetNumberOfTgtAdapters();
        } else if (mode == PortMode.INITIATOR) {
            numAdapters = libhbaapi.LIBHBAAPI.HBA_GetNumberOfAdapters();
        }

        // With no adapters, only the first of consecutive empty scans logs the message.
        if (numAdapters == 0) {
            if (!notFoundLogged) {
                notFoundLogged = true;
                logger.info("No hba adapters found.");
            }
        } else {
            notFoundLogged = false;
        }

        for (int i = 0; i < numAdapters; i++) {

            // The native call fills this 256-byte buffer with a null-terminated name, which is
            // read back through StringUtil.nullTermStr.
            byte[] adapterName = new byte[256];

            if (mode == PortMode.TARGET) {
                HBA_STATUS = libhbaapi.LIBHBAAPI.Sun_HBA_GetTgtAdapterName(i, adapterName);
            } else if (mode == PortMode.INITIATOR) {
                HBA_STATUS = libhbaapi.LIBHBAAPI.HBA_GetAdapterName(i, adapterName);
            }

            if (HBA_STATUS != HbaStatus.HBA_STATUS_OK.code) {
                logger.error("Unable to get hba adapter name. Err: {}", HbaStatus.fromCode(HBA_STATUS));
                continue;
            }

            int adapterHandle = 0;

            if (mode == PortMode.TARGET) {
                adapterHandle = libhbaapi.LIBHBAAPI.Sun_HBA_OpenTgtAdapter(adapterName);
            } else if (mode == PortMode.INITIATOR) {
                adapterHandle = libhbaapi.LIBHBAAPI.HBA_OpenAdapter(adapterName);
            }

            // A handle of 0 means the open failed; the adapter is skipped and nothing needs
            // closing.
            if (adapterHandle == 0) {
                logger.error("Unable to open adapter {}", StringUtil.nullTermStr(adapterName));
                continue;
            } else {
                logger.debug("Open adapter {}, reading ports and remote ports....", StringUtil.nullTermStr(adapterName));
            }

            // Each continue inside this try still runs the finally block, so every opened adapter
            // is closed.
            try {

                HBA_ADAPTERATTRIBUTES attrs = new HBA_ADAPTERATTRIBUTES();
                HBA_STATUS = libhbaapi.LIBHBAAPI.HBA_GetAdapterAttributes(adapterHandle, attrs);

                if (HBA_STATUS != HbaStatus.HBA_STATUS_OK.code) {
                    logger.error("Unable to get adapter attributes. Adapter handle: {} Err: {}", adapterHandle, HbaStatus.fromCode(HBA_STATUS));
                    // This continue leaves the port loop entirely, so the whole adapter
                    // contributes no ports.
                    continue;
                }

                int numPorts = attrs.NumberOfPorts;

                for (int portIndex = 0; portIndex < numPorts; portIndex++) {
                    HBA_PORTATTRIBUTES pattrs = new HBA_PORTATTRIBUTES();
                    HBA_STATUS = libhbaapi.LIBHBAAPI.HBA_GetAdapterPortAttributes(adapterHandle, portIndex, pattrs);

                    if (HBA_STATUS != HbaStatus.HBA_STATUS_OK.code) {
                        logger.error("Unable to get port {} attributes. Err: {}", portIndex, HbaStatus.fromCode(HBA_STATUS));
                        continue;
                    }

                    int rPortCount = pattrs.NumberofDiscoveredPorts;
                    ArrayList<RemotePort> remotePortList = new ArrayList<>();
                    // One structure is reused for every remote port; that is safe here because
                    // RemotePort keeps only the WWN string taken from it.
                    HBA_PORTATTRIBUTES rpattrs = new HBA_PORTATTRIBUTES();
                    for (int rPortIndex = 0; rPortIndex < rPortCount; rPortIndex++) {
                        HBA_STATUS = libhbaapi.LIBHBAAPI.HBA_GetDiscoveredPortAttributes(adapterHandle, portIndex, rPortIndex, rpattrs);
                        if (HBA_STATUS != HbaStatus.HBA_STATUS_OK.code) {
                            logger.error("Unable to get remote port {} attributes. Err: {}", rPortIndex, HbaStatus.fromCode(HBA_STATUS));
                            continue;
                        }

                        // The native index is stored as is, so if remote port 1 fails the list
                        // holds indices 0 and 2.
                        RemotePort rp = new RemotePort(rpattrs.PortWWN.getWWN(), rPortIndex);
                        remotePortList.add(rp);

                    }
                    RemotePort[] rports = new RemotePort[remotePortList.size()];
                    remotePortList.toArray(rports);


                    HBA_PORTNPIVATTRIBUTES npivAttrs = new HBA_PORTNPIVATTRIBUTES();
                    HBA_STATUS = libhbaapi.LIBHBAAPI.Sun_HBA_GetPortNPIVAttributes(adapterHandle, portIndex, npivAttrs);

                    // A port whose NPIV attributes cannot be read is left out completely, together
                    // with its remote ports.
                    if (HBA_STATUS != HbaStatus.HBA_STATUS_OK.code) {
                        logger.error("Unable to get port {} npiv attributes. Err: {}", portIndex, HbaStatus.fromCode(HBA_STATUS));
                        continue;
                    }

                    HbaPort port = new HbaPort(pattrs, attrs, npivAttrs, portIndex, mode, rports, false);

                    // The physical port is added before its virtual ports, so each port's NPIV
                    // entries follow it directly in the list.
                    ports.add(port);

                    // read npiv port info
                    int npivPortCount = npivAttrs.NumberOfNPIVPorts;
                    if (!includeNpivPorts || npivPortCount <= 0) {
                        continue;
                    }

                    // The details array is sized to the reported count before the native call
                    // fills it.
                    Tgl_HBA_NPIVPortInfoList npivPortInfoList = new Tgl_HBA_NPIVPortInfoList();
                    npivPortInfoList.numPorts = npivPortCount;
                    npivPortInfoList.npivDetails = new HBA_NPIVDETAILS[npivPortCount];

                    HBA_STATUS = libhbaapi.LIBHBAAPI.Tgl_HBA_GetNPIVPortList(adapterHandle, portIndex, npivPortCount, npivPortInfoList);

                    if (HBA_STATUS != HbaStatus.HBA_STATUS_OK.code) {
                        logger.error("Unable to get port {} npiv port info list. Err: {}", portIndex, HbaStatus.fromCode(HBA_STATUS));
                        continue;
                    }




                    for (int npivPortIndex = 0; npivPortIndex < npivPortCount; npivPortIndex++) {

                        HBA_NPIVDETAILS npivDetails = npivPortInfoList.npivDetails[npivPortIndex];

                        // Overwrites the identity fields of pattrs with the virtual port's WWNs,
                        // FC id and state, so the same attribute structure describes each NPIV
                        // port. The boolean online flag is mapped to the ONLINE or OFFLINE state
                        // code.
                        pattrs.NodeWWN = npivDetails.NodeWWN;
                        pattrs.PortWWN = npivDetails.PortWWN;
                        pattrs.PortFcId = npivDetails.PortFcId;
                        pattrs.PortState = (npivDetails.isOnline ? HbaPortState.HBA_PORTSTATE_ONLINE.getCode() : HbaPortState.HBA_PORTSTATE_OFFLINE.getCode());

                        // get the stmf session info
                        List<StmfSession> sessionList = LibStmf.listSession("wwn."+npivDetails.PortWWN.getWWN().toUpperCase());
                        // Sessions are looked up under the target name "wwn." plus the uppercase
                        // WWN.
                        rports = new RemotePort[sessionList.size()];
                        for (int rpIndex = 0; rpIndex < sessionList.size(); rpIndex++) {
                        	StmfSession session = sessionList.get(rpIndex);
                        	// An initiator such as "wwn.21000024FF123456" becomes
                        	// "21000024ff123456". Here the index is the position in the session
                        	// list, not a native port index.
                        	RemotePort rp = new RemotePort(session.getInitiator().split("wwn\\.")[1].toLowerCase(), rpIndex);
                            rports[rpIndex] = rp;
                        }

                        HbaPort npivPort = new HbaPort(pattrs, attrs, npivAttrs, portIndex, mode, rports, true);
                        ports.add(npivPort);
                    }

                }

            } finally {
                libhbaapi.LIBHBAAPI.HBA_CloseAdapter(adapterHandle);
            }


        }

        return ports;
    }

    @Override
    protected
    void finalize() throws Throwable {
        // Frees the native library when the instance is garbage-collected, through the same path
        // as an explicit dispose.
        dispose();
        super.finalize();
    }

    /**
     * Being synchronized, this cannot run in the middle of a reset or a port listing on the same
     * instance.
     */
    public synchronized void dispose() {
        logger.info("Free HBA Library....");
        libhbaapi.LIBHBAAPI.HBA_FreeLibrary();
    }
}
