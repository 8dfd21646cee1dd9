/*
 * Wraps the native STMF library, reached through the JNA binding LIBSTMF, in static Java methods
 * for views (LUN mappings), logical units, targets, host and target groups, ALUA, target port
 * groups, migration and sync replication. Helper methods turn Java strings into native structs: an
 * LU name of 32 hex digits becomes a GUID, target and host names become device ids, and group,
 * snapshot and target names become zero-filled 256-byte buffers. Most public methods make one
 * native call and turn a nonzero return code into StmfException. List methods copy native entries
 * into Java objects and release the native list in a finally block. Pool-wide methods build on
 * listLuByPool, and addView chains validateView calls to pick a LUN.
 */
package com.selsario.solaris.lib.stmf;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.selsario.solaris.common.StringUtil;
import com.selsario.solaris.lib.stmf.jna.PstmfDevidList;
import com.selsario.solaris.lib.stmf.jna.PstmfGroupList;
import com.selsario.solaris.lib.stmf.jna.PstmfGroupProperties;
import com.selsario.solaris.lib.stmf.jna.PstmfGuidList;
import com.selsario.solaris.lib.stmf.jna.PstmfSessionList;
import com.selsario.solaris.lib.stmf.jna.PstmfViewEntryList;
import com.selsario.solaris.lib.stmf.jna.StmfArrayInfoType;
import com.selsario.solaris.lib.stmf.jna.libstmf;
import com.selsario.solaris.lib.stmf.jna.stmfArrayInfo;
import com.selsario.solaris.lib.stmf.jna.stmfDevid;
import com.selsario.solaris.lib.stmf.jna.stmfDevidList;
import com.selsario.solaris.lib.stmf.jna.stmfGroup;
import com.selsario.solaris.lib.stmf.jna.stmfGroupList;
import com.selsario.solaris.lib.stmf.jna.stmfGroupProperties;
import com.selsario.solaris.lib.stmf.jna.stmfGuid;
import com.selsario.solaris.lib.stmf.jna.stmfGuidList;
import com.selsario.solaris.lib.stmf.jna.stmfLuSnapshot;
import com.selsario.solaris.lib.stmf.jna.stmfLuTarget;
import com.selsario.solaris.lib.stmf.jna.stmfResourceGroup;
import com.selsario.solaris.lib.stmf.jna.stmfSession;
import com.selsario.solaris.lib.stmf.jna.stmfSessionList;
import com.selsario.solaris.lib.stmf.jna.stmfState;
import com.selsario.solaris.lib.stmf.jna.stmfViewEntry;
import com.selsario.solaris.lib.stmf.jna.stmfViewEntryList;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jvnet.solaris.jna.BooleanByReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selsario.solaris.lib.stmf.StmfStatus.STMF_LOGICAL_UNIT_OFFLINE;
import static com.selsario.solaris.lib.stmf.StmfStatus.STMF_LOGICAL_UNIT_ONLINE;
import static com.selsario.solaris.lib.stmf.StmfStatus.STMF_SERVICE_STATE_OFFLINE;
import static com.selsario.solaris.lib.stmf.StmfStatus.STMF_SERVICE_STATE_OFFLINING;
import static com.selsario.solaris.lib.stmf.StmfStatus.STMF_TARGET_PORT_OFFLINE;
import static com.selsario.solaris.lib.stmf.StmfStatus.STMF_TARGET_PORT_ONLINE;
import static com.selsario.solaris.lib.stmf.jna.libstmf.LIBSTMF;

/**
 * All members are static and each native struct is built fresh inside the call that uses it, so
 * calls share no data through the class apart from the logger.
 */
public class LibStmf {

    private static final Logger logger = LoggerFactory.getLogger(LibStmf.class);

    /**************** helper methods start *****************/

    protected static stmfGuid getStmfGuid(String luName) {
        // The check counts characters and needs exactly 32, so null, shorter or longer names throw
        // StmfException before any native call; every method that builds its GUID here therefore
        // fails early on a bad name.
        if (luName == null || luName.length() != 32) {
            throw new StmfException("Invalid LU name, LU name has to be 32 Hex digits");
        }
        byte[] guid = StringUtil.hexToBytes(luName);
        stmfGuid sGuid = new stmfGuid();
        // Copies the decoded bytes in order into the struct's guid array, looping over the decoded
        // length.
        for (int i = 0; i < guid.length; i++) {
            sGuid.guid[i] = guid[i];
        }
        return sGuid;
    }

    protected static stmfDevid getStmfDevid(String targetName) {
        // Builds a device id for a target or host name: identLength is set from the name's
        // character count and ident receives the name's bytes in the platform default charset,
        // starting at index 0.
        stmfDevid devId = new stmfDevid();
        devId.identLength = (byte) targetName.length();

        byte[] bytes = targetName.getBytes();
        for(int i = 0; i < bytes.length; i++) {
            devId.ident[i] = bytes[i];
        }
        return devId;
    }

    protected static stmfGroup getStmfGroup(String groupName) {
        stmfGroup group = new stmfGroup();
        // A fresh 256-byte buffer starts as all zeros, so the bytes left after the name end it for
        // native code; a name longer than 256 bytes indexes past the array and throws
        // ArrayIndexOutOfBoundsException.
        group.name = new byte[256];
        byte[] source = groupName.getBytes();
        for(int i = 0; i < source.length; i++) {
            group.name[i] = source[i];
        }
        return group;
    }

    protected static stmfResourceGroup getStmfResourceGroup(String resourceGroupName) {
        // Same copying rule as getStmfGroup, applied to a resource group struct: 256 zeroed bytes
        // with the name's default-charset bytes at the front.
        stmfResourceGroup rg = new stmfResourceGroup();
        rg.name = new byte[256];
        byte[] source = resourceGroupName.getBytes();
        for(int i = 0; i < source.length; i++) {
            rg.name[i] = source[i];
        }
        return rg;
    }

    /**************** helper methods end *****************/

    /**************** view methods start *****************/

    public static int viewCount(String luName) {
        // Validating the name first means an invalid LU name throws StmfException without reaching
        // the library.
        stmfGuid luGuid = getStmfGuid(luName);
        PstmfViewEntryList pSVEList = new PstmfViewEntryList();
        // The native call stores in pSVEList a pointer to a list it allocated; that stored pointer
        // is what the finally block releases.
        int err = LIBSTMF.stmfGetViewEntryList(luGuid, pSVEList);
        if (err != 0) {
            throw new StmfException("Unable to get mappings for the LU " + luName, err);
        }
        stmfViewEntryList sVEList = pSVEList.sVEList;
        try {
            // The return expression is evaluated before the finally block runs, so count is read
            // while the native list is still allocated.
            return sVEList.count;
        } finally {
            // getPointer(0) reads the address the library wrote into the wrapper, so the native
            // list is freed, not the wrapper's own memory.
            LIBSTMF.stmfFreeMemory(pSVEList.getPointer().getPointer(0));
        }
    }

    public static List<StmfView> listView(String luName) {
        // An empty array marks no LUN as occupied, so every view of the LU is returned.
        return listView(luName, new short[0]);
    }

    /**
     * Lists the LU's views and drops any whose LUN appears in occupiedLunNumbers; for example,
     * with views on LUNs 0, 1 and 3 and occupied numbers {0, 3}, only the view on LUN 1 is
     * returned.
     */
    public static List<StmfView> listView(String luName, short[] occupiedLunNumbers) {

        List<StmfView> stmfViewList = new ArrayList<>();
        stmfGuid lu = getStmfGuid(luName);

        PstmfViewEntryList pSVEList = new PstmfViewEntryList();
        int err = LIBSTMF.stmfGetViewEntryList(lu, pSVEList);
        if (err != 0) {
            throw new StmfException("Unable to get mappings for the LU " + luName, err);
        }

        stmfViewEntryList sVEList = pSVEList.sVEList;
        try {
            int count = sVEList.count;
            // A count of zero skips reading entries; the native list is still freed in the finally
            // block.
            if (count > 0) {
                for (stmfViewEntry view : sVEList.getEntries()) {
                    // Entries are converted while the native list is still allocated, because the
                    // free in finally only runs after the loop ends or throws.
                    StmfView v = new StmfView(view);
                    if (!isLuNbrOccupied(v.getLun(), occupiedLunNumbers)) {
                        stmfViewList.add(v);
                    }
                }
            }
        } finally {
            LIBSTMF.stmfFreeMemory(pSVEList.getPointer().getPointer(0));
        }
        return stmfViewList;
    }

    private static boolean isLuNbrOccupied(short luNbr, short[] occupiedLunNumbers) {
        // Linear scan over the array; an empty array always gives false, and repeated numbers in
        // it change nothing.
        for (int i = 0; i < occupiedLunNumbers.length; i++) {
            if (luNbr == occupiedLunNumbers[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an entry that has not been checked yet; callers hand it to stmfValidateView through
     * validateView, or to stmfModifyViewEntry through modifyView.
     */
    private static stmfViewEntry constructStmfViewEntry(long lNbr, String hostGroup, String targetGroup, boolean readOnly) {
        stmfViewEntry ve = new stmfViewEntry();
        // Only LUN numbers 0 to 16383 are written; any other value, such as the -1 used by addView
        // for automatic choice, leaves luNbrValid and luNbr as the struct was constructed, and
        // addView then reads the chosen LUN back from the entry that validation returns.
        if ((lNbr >= 0) && (lNbr < 16384)) {
            ve.luNbrValid = true;
            // The number is stored big-endian in the first two bytes: for 300, luNbr[0] is 1 (300
            // >> 8) and luNbr[1] is 44 (300 & 0xff).
            ve.luNbr[0] = (byte) (lNbr >> 8);
            ve.luNbr[1] = (byte) (lNbr & 0xff);
            // The remaining bytes of the LUN field are set to zero explicitly.
            for(int i = 2; i < ve.luNbr.length; i++) {
                ve.luNbr[i] = 0;
            }
        }
        // A null host group leaves allHosts as the struct was constructed; a named group clears
        // allHosts and stores the name instead.
        if (hostGroup != null) {
            ve.allHosts = false;
            ve.hostGroup = new byte [256];
            byte[] val = hostGroup.getBytes();
            // At most 255 bytes are copied so index size can always take the terminating zero; a
            // 300-byte name is cut to its first 255 bytes with a zero at index 255, and a 10-byte
            // name gets its zero at index 10.
            int size = val.length < 256 ? val.length : 255;
            for (int i = 0; i < size ; i++) {
                ve.hostGroup[i] = val[i];
            }
            ve.hostGroup[size] = 0;
        }
        if (targetGroup != null) {
            // Unlike hostGroup, the targetGroup array is not reallocated here; the bytes go into
            // the array the struct already holds, with the same 255-byte cut and terminating zero.
            ve.allTargets = false;
            byte[] val = targetGroup.getBytes();
            int size = val.length < 256 ? val.length : 255;
            for (int i = 0; i < size; i++) {
                ve.targetGroup[i] = val[i];
            }
            ve.targetGroup[size] = 0;
        }
        ve.isReadOnly = readOnly;
        return ve;
    }

    public static stmfViewEntry validateView(long lNbr, String hostGroup, String targetGroup, boolean readOnly) {
        // "All" is mapped to null, which keeps the allHosts or allTargets flag untouched in
        // constructStmfViewEntry instead of storing a group named All.
        if ("All".equals(hostGroup)) {
            hostGroup = null;
        }
        if ("All".equals(targetGroup)) {
            targetGroup = null;
        }
        stmfViewEntry ve = constructStmfViewEntry(lNbr, hostGroup, targetGroup, readOnly);
        int err = LIBSTMF.stmfValidateView(ve);

        // Failure returns null instead of throwing, which lets addView probe candidate LUNs one
        // after another and move on when one is rejected.
        if (err != StmfError.STMF_STATUS_SUCCESS.getCode()) {
            return null;
        }
        return ve;
    }

    public static StmfView addView(String luName) {
        // A LUN of -1 makes addView choose the number; null groups leave host and target groups
        // unset, the same as passing "All".
        return addView(luName, -1, null, null);
    }

    public static StmfView addView(String luName, long lNbr, String hostGroup, String targetGroup) {
        return addView(luName, lNbr, hostGroup, targetGroup, false);
    }

    public static StmfView addView(String luName, long lNbr, String hostGroup, String targetGroup, boolean readOnly) {
        return addView(luName, lNbr, hostGroup, targetGroup, readOnly, new short[0]);
    }

    /**
     * Picks a view entry, validates it and adds it to the LU. With lNbr -1 it tries candidates in
     * a fixed order and the first that validates wins; any other lNbr must validate as given or
     * StmfException is thrown. Only the final stmfAddViewEntry changes the configuration, the
     * earlier calls only validate. The returned view reflects the entry that was added.
     */
    public static StmfView addView(String luName, long lNbr, String hostGroup, String targetGroup, boolean readOnly,
                                   short[] occupiedLunNumbers) {

        stmfViewEntry ve = null;
        if (lNbr == -1) {
            // occupiedLunNumbers is applied to the listing as well, so views on occupied LUNs are
            // neither reused nor collected as candidates.
            List<StmfView> currentViews = listView(luName, occupiedLunNumbers);
            // Try to add an entry into an existing target group
            Set<Short> otherTgLuns = new TreeSet<>();
            for (StmfView sview : currentViews) {
                String tg = sview.getTargetGroup();
                short lun = sview.getLun();
                // A null targetGroup never matches, so in that case every existing LUN is
                // collected into otherTgLuns.
                if (targetGroup != null && targetGroup.equals(tg)) {
                    ve = validateView(lun, hostGroup, targetGroup, readOnly);
                    if (ve != null) {
                        break;
                    }
                } else {
                    otherTgLuns.add(lun);
                }
            }
            // The target group may be or may not be defined yet.
            // Try to assign the same LUN for new mapping
            if (ve == null) {
                // TreeSet keeps the candidates unique and ascending, so the lowest LUN used by
                // another target group is tried first: views on LUNs 5, 2 and 5 give the order 2
                // then 5.
                for (Short l : otherTgLuns) {
                    if ((ve = validateView(l, hostGroup, targetGroup, readOnly)) != null) {
                        break;
                    }
                }
            }
            // The target group may be or may not be defined yet.
            // Try to assign any LUN from the range of 0-16k
            if (ve == null) {

                // This probe passes no host group and is only used to learn a LUN that validation
                // accepts; the entry actually added is validated again below with the host group.
                ve = validateView(-1, null, targetGroup, readOnly);
                if (ve != null) {
                    // With occupied numbers given, the choice is handed to
                    // getViewWithUnoccupiedLunNumber so the returned LUN avoids those numbers.
                    if (occupiedLunNumbers.length > 0) {
                        ve = getViewWithUnoccupiedLunNumber (ve, hostGroup, targetGroup, readOnly, occupiedLunNumbers);
                    } else {
                        // The LUN is read from the entry validation returned, since the probe did
                        // not set one itself.
                        StmfView v = new StmfView(ve);
                        // First 0-254
                        if (v.getLun() > 254) {
                            // If fails, The next 16k Big one
                            ve = validateView(-1, hostGroup, targetGroup, readOnly);
                        } else {
                            // The LUN found by the probe is kept and validated again with the real
                            // host group; a rejection leaves ve null and the method throws below.
                            ve = validateView(v.getLun(), hostGroup, targetGroup, readOnly);
                        }
                    }
                }
            }
        } else {
            // An explicit LUN is validated once with the real groups and is never swapped for
            // another number on rejection.
            ve = validateView(lNbr, hostGroup, targetGroup, readOnly);
            if (ve == null) {
                logger.error("Failed to assign user specified lun number {} to {}", lNbr, luName);
                throw new StmfException("Failed to assign user specified lun Number to " + luName);
            }
        }

        // Reached when every automatic candidate was rejected, including the case where
        // getViewWithUnoccupiedLunNumber returned null.
        if (ve == null) {
            logger.error("Failed to assign a LUN number and add mapping for {}", luName);
            throw new StmfException("Failed to assign lun number and add mapping for " + luName);
        }
        stmfGuid lu = getStmfGuid(luName);
        // The entry passed here is the one returned by the last successful validation, so its LUN
        // and groups are exactly those that were validated.
        int err = LIBSTMF.stmfAddViewEntry(lu, ve);
        if (err != 0) {
            logger.error("Failed to add mapping for {}", luName);
            throw new StmfException("Failed to add mapping for " + luName, err);
        }
        // The result is built from the added entry, so its LUN is the number actually assigned.
        return new StmfView(ve);
    }

    private static stmfViewEntry getViewWithUnoccupiedLunNumber (stmfViewEntry ve, String hostGroup, String targetGroup,
        boolean readOnly, short[] occupiedLunNumbers) {

        // Returns an entry whose LUN validates with the real groups and is not occupied, or null
        // when asking validation for any LUN fails. Example: if validation hands out LUN 10 and 10
        // and 11 are occupied, it tries 11, then 12, and returns the entry for 12 once 12
        // validates.
        StmfView v = new StmfView(ve);
        // First 0-254
        if (v.getLun() < 254 && !isLuNbrOccupied(v.getLun(), occupiedLunNumbers)) {
            // Whatever this validation returns is passed back, null included; the stepping search
            // below is not tried in that case.
            return validateView(v.getLun(), hostGroup, targetGroup, readOnly);
        }
        // -1 lets validation choose a LUN again, this time with the real host group.
        stmfViewEntry validView = validateView(-1, hostGroup, targetGroup, readOnly);
        if (validView == null) {
            return null;
        }

        v = new StmfView(validView);
        short curLuNbr = v.getLun();
        // Step through LUN numbers until one is both valid and unoccupied
        while (validView == null || isLuNbrOccupied(curLuNbr, occupiedLunNumbers)) {
            // Each pass raises curLuNbr by one and validates again; a null result or an occupied
            // number keeps the loop going.
            validView = validateView(++curLuNbr, hostGroup, targetGroup, readOnly);
        }
        return validView;
    }

    public static int removeView(String luName, int viewIndex) {
        // Returns the raw native status and throws nothing, so the caller must check the code
        // itself.
        stmfGuid remGuid = getStmfGuid(luName);
        return LIBSTMF.stmfRemoveViewEntry(remGuid, viewIndex);
    }

    public static void removeAllViews(String luName) {
        // Removes views one at a time by the index from a fresh listing; a view already gone
        // counts as removed, other failures are logged and the loop goes on, so no failed removal
        // raises an exception, though a failed listing does.
        stmfGuid remGuid = getStmfGuid(luName);
        List<StmfView> views = listView(luName);
        for (StmfView view : views) {
            int err = LIBSTMF.stmfRemoveViewEntry(remGuid, view.getIndex());
            StmfError serr = StmfError.fromCode(err);
            if (serr == StmfError.STMF_STATUS_SUCCESS || serr == StmfError.STMF_ERROR_NOT_FOUND) {
                continue;
            }
            logger.error("Remove all mappings failed for Mapping: {} with Err: {}", view.getIndex(), serr);
        }
    }

    public static void modifyView(String luName, long lNbr, int viewIndex, String hostGroup, String targetGroup,
                                  boolean readOnly, ViewAttribute attribute, int value) {

        stmfViewEntry ve = null;
        // The entry carries the LUN and groups given here; constructStmfViewEntry applies its LUN
        // range rule and 255-byte group cut.
        ve = constructStmfViewEntry(lNbr, hostGroup, targetGroup, readOnly);
        if (ve == null) {
            throw new StmfException("Failed to find view for " + luName);
        }

        // Setting both the index and its valid flag makes the entry refer to the view at
        // viewIndex.
        ve.veIndex = viewIndex;
        ve.veIndexValid = true;
        // The new value is passed by reference together with the attribute code; a nonzero status
        // throws StmfException with the code.
        IntByReference value_ref = new IntByReference(value);
        int err = LIBSTMF.stmfModifyViewEntry(getStmfGuid(luName), ve, attribute.code, value_ref);
        if (err != 0) {
            logger.error("Failed to modify mapping for {}", luName);
            throw new StmfException("Failed to modify mapping for " + luName, err);
        }
    }

    /**************** view methods end *****************/

    /**************** LU methods start *****************/

    public static Pointer createLuResource(short type) {

        // The library writes the new resource handle into pHdl and the handle is returned as is;
        // createLu releases it with stmfFreeLuResource in its finally block.
        PointerByReference pHdl = new PointerByReference();
        int err = LIBSTMF.stmfCreateLuResource(type, pHdl);
        if (err != 0) {
            throw new StmfException("Unable to create new LuResource", err);
        }
        return pHdl.getPointer().getPointer(0);
    }

    public static Pointer getLuResource(String luName) {

        stmfGuid lu = getStmfGuid(luName);
        PointerByReference pHdl = new PointerByReference();
        // Same handle pattern as createLuResource; the handle is returned without being freed
        // here.
        int err = LIBSTMF.stmfGetLuResource(lu, pHdl);
        if (err != 0) {
            throw new StmfException("Unable to get LuResource for " + lu.getLuName(), err);
        }
        return pHdl.getPointer().getPointer(0);
    }

    public static StmfLu getLuByName(String luName) {
        return new StmfLu(luName);
    }

    public static boolean existsLu(String luName) {
        // Reports true only on status 0 and false on any other status, so a lookup error is
        // reported the same way as a missing LU.
        stmfGuid lu = getStmfGuid(luName);
        PointerByReference pHdl = new PointerByReference();
        try {
            int err = LIBSTMF.stmfGetLuResource(lu, pHdl);
            if (err == 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            // The handle is read in finally so it is released whether the lookup succeeded or not;
            // a null handle is skipped.
            Pointer hdl = pHdl.getPointer().getPointer(0);
            if (hdl != null) {
                int err = LIBSTMF.stmfFreeLuResource(hdl);
                if (err != 0) {
                    // A failed free is only logged and never changes the returned result.
                    logger.warn("stmfFreeLuResource failed. {}", luName);
                }
            }
        }
    }

    public static List<StmfLu> listLu() {
        // Only LUs whose provider is "sbd" are returned; every other LU known to the library is
        // left out.
        String matchProvider = "sbd";
        List<StmfLu> stmfLuList = new ArrayList<>();
        PstmfGuidList pSgList = new PstmfGuidList();
        int err = LIBSTMF.stmfGetLogicalUnitList(pSgList);
        if (err != 0) {
            throw new StmfException("Unable to get lu(guid) list", err);
        }

        stmfGuidList sgList = pSgList.sgList;
        try {
            int count = sgList.count;
            if ( count > 0) {
                for (stmfGuid guid : sgList.getEntries()) {
                    // Each GUID is turned into its name and wrapped in StmfLu before the provider
                    // is compared.
                    StmfLu lu = new StmfLu(guid.getLuName());
                    if (matchProvider.equals(lu.getProvider())) {
                        stmfLuList.add(lu);
                    }
                }
            }
        } finally {
            // The GUID list is freed after the loop, and also when building an StmfLu throws.
            LIBSTMF.stmfFreeMemory(pSgList.getPointer().getPointer(0));
        }
        return stmfLuList;
    }

    public static StmfLu createLu(String fileName, String luName, boolean readOnly, boolean activeOnly) {

        // A null fileName is rejected here before any property map or native handle is created.
        if (fileName == null) {
            logger.error("Invalid data file for create lu");
            throw new StmfException("Invalid data file for create lu");
        }

        // Generate the lu properties
        HashMap<StmfLuProp, String> luProps = new HashMap<>(2);
        // Booleans are sent as the strings "true" and "false", as String.valueOf renders them.
        luProps.put(StmfLuProp.STMF_LU_PROP_WRITE_PROTECT, String.valueOf(readOnly));

        luProps.put(StmfLuProp.STMF_LU_PROP_FILENAME, fileName);
        // Without luName no GUID property is set; createLu then takes the GUID the library assigns
        // and returns it in the StmfLu.
        if (luName != null)
            luProps.put(StmfLuProp.STMF_LU_PROP_GUID, luName);
        luProps.put(StmfLuProp.STMF_LU_PROP_ONLY_ACTIVE, String.valueOf(activeOnly));

        // The map passed on is changed by createLu, which removes the file name entry from it.
        return createLu(luProps);
    }

    public static StmfLu createLu(HashMap<StmfLuProp, String> luProps) {

        StmfLu result = null;
        // Creates a disk LU through a resource handle in a fixed order: allocate the handle, set
        // every property but the file name, set the file name last, create, then free the handle.
        // A map without STMF_LU_PROP_FILENAME throws before a handle exists.
        String fileName = luProps.get(StmfLuProp.STMF_LU_PROP_FILENAME);
        if (fileName == null) {
            logger.error("Invalid data file for create lu");
            throw new StmfException("Invalid data file for create lu");
        }
        // The file name is taken out of the caller's map so the loop below does not set it early;
        // the caller sees the entry removed.
        luProps.remove(StmfLuProp.STMF_LU_PROP_FILENAME);

        // The handle is always created with the disk type here, whatever the properties say.
        Pointer hdl = createLuResource((short) libstmf.STMF_DISK);
        if (hdl == null) {
            logger.error("Invalid lu resource handle for {}", fileName);
            throw new StmfException("Invalid lu resource handle for " + fileName);
        }
        // HashMap iteration gives no fixed order, so the other properties are set in an order that
        // may differ between runs; only the file name has a fixed place, after all of them.
        try {
            // Populate Proper ties for LU
            for (StmfLuProp prop : luProps.keySet()) {
                // Return codes of these property calls are ignored, except for the write-protect
                // and GUID properties, whose failure makes this method fail.
                int propErr = LIBSTMF.stmfSetLuProp(hdl, prop.code, luProps.get(prop));
                // A write-protect or GUID failure throws through the finally block, so the handle
                // is still released on that path.
                if (propErr != 0 && (prop == StmfLuProp.STMF_LU_PROP_WRITE_PROTECT
                        || prop == StmfLuProp.STMF_LU_PROP_GUID)) {
                    logger.error("could not set lu property {} for {}", prop, fileName);
                    throw new StmfException("could not set lu property " + prop + " for " + fileName, propErr);
                }
            }
            // Now put the file name property.
            int err = LIBSTMF.stmfSetLuProp(hdl, StmfLuProp.STMF_LU_PROP_FILENAME.code, fileName);
            // Unlike most properties, a failed file name setting always throws.
            if (err != 0) {
                logger.error("could not set data file {}", fileName);
                throw new StmfException("could not set data file " + fileName, err);
            }
            stmfGuid createGuid = new stmfGuid();
            // The library fills createGuid with the new LU's GUID, which becomes the name of the
            // returned StmfLu.
            err = LIBSTMF.stmfCreateLu(hdl, createGuid);
            if (err != 0) {
                logger.error("could not create lu for file {}", fileName);
                throw new StmfException("create lu failed for " + fileName, err);
            }
            result = new StmfLu(createGuid.getLuName());

        } finally {
            // Runs both after success and after any exception above, so the handle is released on
            // every path; a failed free is only logged and does not replace an exception already
            // in flight.
            int err = LIBSTMF.stmfFreeLuResource(hdl);
            if (err != 0) {
                logger.warn("stmfFreeLuResource failed. {}", fileName);
            }
        }
        return result;
    }

    public static void modifyLu(String luName, StmfLuProp prop, String value) {
        stmfGuid modGuid = getStmfGuid(luName);
        // Changes one property of an existing LU by GUID; any status other than success throws
        // StmfException carrying the native code.
        int err = LIBSTMF.stmfModifyLu(modGuid, prop.code, value);
        StmfError stmfErr = StmfError.fromCode(err);
        switch(stmfErr) {
            case STMF_STATUS_SUCCESS:
                return;
            default:
                throw new StmfException("Modify LU failed. LU: " + luName, err);
        }
    }

    public static void deleteLu(String luName, boolean keepView) {
        stmfGuid delGuid = getStmfGuid(luName);
        int err = LIBSTMF.stmfDeleteLu(delGuid);
        // Not found is treated as success, so deleting an LU that is already gone still removes
        // its views when keepView is false.
        StmfError stmfErr = StmfError.fromCode(err);
        switch(stmfErr) {
            case STMF_STATUS_SUCCESS :
            case STMF_ERROR_NOT_FOUND:
                if (!keepView) {
                    removeAllViews(luName);
                }
                return;
            default:
                throw new StmfException("Deletion of LU failed. LU: " + luName, err);
        }
    }

    public static List<StmfLu> listLuByPool(String poolName) {
        // Selects active LUs whose pool name equals poolName; LUs in any other access state are
        // skipped with a debug log. A null poolName throws NullPointerException at the comparison
        // once an active LU is reached.
        List<StmfLu> luList = new ArrayList<>();
        for (StmfLu lu : listLu()) {
            StmfLuAccessState luState = lu.getAccessState();
            if (luState != StmfLuAccessState.ACTIVE) {
                logger.debug("{} is not active, state: {}, skip for listLuByPool", lu.getLuName(), luState);
                continue;
            }
            String luPool = lu.getPoolName();
            if (poolName.equals(luPool)) {
                luList.add(lu);
            }
        }
        return luList;
    }

    public static boolean deleteLuByPool(String poolName, boolean keepView) {
        // Every LU of the pool is attempted even after a failure; the result is false if any
        // deletion threw, and true for a pool with no active LU.
        boolean alldeleted = true;
        for (StmfLu lu : listLuByPool(poolName)) {
            try {
                deleteLu(lu.getLuName(), keepView);
            } catch (StmfException se) {
                alldeleted = false;
                logger.error("deleteLuByPool {}: {} continue to next in list..", lu.getLuName(), se.getMessage());
            }
        }
        return alldeleted;
    }

    public static int deleteLuByPool2(String poolName, boolean keepView) {
        // Returns 0 when the pool has no active LU, 1 when all deletions succeeded and -1 when any
        // failed; once -1 the value stays -1. Example: three LUs where the second fails give 1,
        // then -1, then -1.
        int result = 0;
        for (StmfLu lu : listLuByPool(poolName)) {
            if (result == 0) result = 1;
            try {
                deleteLu(lu.getLuName(), keepView);
            } catch (StmfException se) {
                result = -1;
                logger.error("deleteLuByPool2 {}: {} continue to next in list..", lu.getLuName(), se.getMessage());
            }
        }
        return result;
    }

    public static int standbyLuByPool(String poolName) {
        // Same 0, 1 and -1 result scheme as deleteLuByPool2, with luStandby applied to each active
        // LU of the pool.
        int result = 0;
        for (StmfLu lu : listLuByPool(poolName)) {
            if (result == 0) result = 1;
            try {
                luStandby(lu.getLuName());
            } catch (StmfException se) {
                result = -1;
                logger.error("standbyLuByPool {}: {} continue to next in list..", lu.getLuName(), se.getMessage());
            }
        }
        return result;
    }

    public static int releaseLuByPool(String poolName) {
        // If the ALUA state can't be read it counts as disabled: no LU is then put in standby, yet
        // a pool with active LUs still returns 1.
        boolean aluaEnabled = false;
        try {
            stmfAluaState aluaState = getAluaState();
            aluaEnabled = aluaState.isEnabled();
        } catch(StmfException se) {
            logger.error("releaseLuByPool: unable to get alua state: {}", se.getMessage());
        }

        int result = 0;
        for (StmfLu lu : listLuByPool(poolName)) {
            if (result == 0) result = 1;
            boolean iSCSI = false;
            String luName = lu.getLuName();
            // Errors from listView are not caught, so a failed listing ends the whole loop with
            // StmfException.
            List<StmfView> views = listView(luName);
            for (StmfView view : views) {
                // One view whose target group name starts with "iqn" is enough to set iSCSI for
                // the LU; null target groups are skipped.
                if (view.getTargetGroup() != null && view.getTargetGroup().startsWith("iqn")) {
                    iSCSI = true;
                    break;
                }
            }

            try {
                // Standby only when alua is enabled and no target group of the LU starts with "iqn"
                if (aluaEnabled && !iSCSI) {
                    luStandby(luName);
                }
            } catch (StmfException se) {
                result = -1;
                logger.error("releaseLuByPool {}: {} continue to next in list..", luName, se.getMessage());
            }
        }
        return result;
    }

    public static void onlineLu(String luName) {
        // A false result from onlineOfflineLu becomes an exception; the reason is only in the log.
        StmfLu lu = new StmfLu(luName);
        if (!onlineOfflineLu(lu, true)) {
            throw new StmfException("Online LU " + luName + " failed");
        }
    }

    public static void offlineLu(String luName) {
        StmfLu lu = new StmfLu(luName);
        if (!onlineOfflineLu(lu, false)) {
            throw new StmfException("Offline LU " + luName + " failed");
        }
    }

    private static boolean onlineOfflineLu(StmfLu lu, boolean setOnline) {
        // Returns true when the LU ends in the requested state, either at once because it already
        // is, or after a successful request while polling. Bringing an LU online first needs the
        // service state to be readable and neither offline nor offlining.
        boolean stateChanged = false;
        // The status is read before the service check, and this value decides the early return
        // below.
        StmfStatus state = lu.getStatus();

        if (setOnline) {
            stmfState svcState = new stmfState();
            int error = LIBSTMF.stmfGetState(svcState);
            if (error != 0) {
                logger.error("Could not get STMF service status, error:{}", error);
                return stateChanged;
            }
            if (svcState.operationalState == STMF_SERVICE_STATE_OFFLINE.getCode() ||
                svcState.operationalState == STMF_SERVICE_STATE_OFFLINING.getCode()) {
                logger.error("STMF service is offline, error:{}", error);
                return stateChanged;
            }
        }
        logger.info("Initial state for {} is {}", lu.getLuName(), state);
        // Already in the requested state: true is returned without any native call.
        if ((setOnline && state == STMF_LOGICAL_UNIT_ONLINE) || (!setOnline && state == STMF_LOGICAL_UNIT_OFFLINE)) {
            stateChanged = true;
            return stateChanged;
        }
        stmfGuid guid = getStmfGuid(lu.getLuName());
        // The request only starts the change; the loop below waits for the status to reach the
        // requested state.
        int err = setOnline ? LIBSTMF.stmfOnlineLogicalUnit(guid) : LIBSTMF.stmfOfflineLogicalUnit(guid);

        if (err != 0) {
            logger.info("Logical unit change state failed, error:{}", err);
            return stateChanged;
        }

        // At most DELAYED_EXEC_WAIT_MAX status reads, with DELAYED_EXEC_WAIT_INTERVAL between
        // them.
        for (int retry = 0; retry < libstmf.DELAYED_EXEC_WAIT_MAX; retry++) {
            state = lu.getStatus();
            // Online and offline are treated as final; a status reporting the opposite of the
            // request stops the wait at once, and any other status means the change is still in
            // progress.
            if ((setOnline && state == STMF_LOGICAL_UNIT_ONLINE) ||
                (!setOnline && state == STMF_LOGICAL_UNIT_OFFLINE)) {
                stateChanged = true;
                break;
            } else if ((setOnline && state == STMF_LOGICAL_UNIT_OFFLINE) ||
                       (!setOnline && state == STMF_LOGICAL_UNIT_ONLINE)) {

                logger.error("Logical unit:{} state cannot be changed, state:{}", lu.getLuName(), state);
                break;
            } else {
                try {
                    logger.info("{} wait on logical unit state change. state:{}", retry, state);
                    // An interrupted sleep is swallowed and the next status read starts at once.
                    Thread.sleep(libstmf.DELAYED_EXEC_WAIT_INTERVAL);
                } catch (Exception e) {
                }
            }
        }

        // Reached when every read showed an in-between status, and also after the opposite-state
        // break, which is logged both ways.
        if (!stateChanged) {
            logger.error("Logical unit:{} state change request wait has been timed out.", lu.getLuName());
        }
        return stateChanged;
    }

    public static String getLuDataFile(String luName) {
        // Reads the data file name through a new StmfLu for the given name.
        StmfLu lu = new StmfLu(luName);
        return lu.getDataFileName();
    }

    public static stmfGuid importLu(String fileName) {
        stmfGuid result = new stmfGuid();
        // The library writes the imported LU's GUID into result, which is returned as the raw
        // struct rather than as a name.
        int err = LIBSTMF.stmfImportLu((short) 0, fileName, result);
        if (err != 0) {
            throw new StmfException("Import LU from file " + fileName + " failed", err);
        }
        return result;
    }

    @Deprecated
    public static void importLuByPool(String poolName, String zvolDir) {
        // Imports each regular file under zvolDir plus poolName; a failed import is logged at warn
        // level and the next file is tried. A null zvolDir becomes /dev/zvol/rdsk/ and a missing
        // trailing slash is added, so "/dev/zvol/dsk" with pool "tank" gives "/dev/zvol/dsk/tank".
        if (zvolDir == null) {
            zvolDir = "/dev/zvol/rdsk/";
        } else if (!zvolDir.endsWith("/")) {
            zvolDir = zvolDir + "/";
        }
        File zvolPath = new File(zvolDir + poolName);
        List<File> files = new ArrayList<>();
        findFilesRecursive(zvolPath, files);
        for (File file : files) {
            try {
                importLu(file.getAbsolutePath());
            } catch (StmfException inuse) {
                logger.warn("importLuByPool - importLu for path {} failed. Error: {}",
                    file.getAbsolutePath(), inuse.toString());
            }
        }
    }

    private static void findFilesRecursive(File directory, List<File> files) {
        // Walks the tree depth-first and collects everything that is not a directory; a path that
        // is not a directory, or a null list, adds nothing. Names containing "@" are skipped at
        // every level, so such subdirectories are not entered either.
        if (directory.isDirectory() && files != null) {
            String parentPath = directory.getAbsolutePath();
            // get all the files from a directory, skipping snapshot entries
            for (String fName : directory.list()) {
                if (fName.contains("@")) {
                    continue;
                }
                File file = new File(parentPath + "/" + fName);
                if (file.isDirectory()) {
                    findFilesRecursive(file, files);
                } else {
                    files.add(file);
                }
            }
        }
    }

    /**************** LU methods end *****************/

    /**************** Target methods start *****************/

    public static List<StmfTarget> listTarget() {
        // Each device id is turned into a target name with StringUtil.nullTermStr on its ident
        // bytes; the native list is freed after the loop, also when it throws.
        List<StmfTarget> stmfTargetList = new ArrayList<>();
        PstmfDevidList pTgList = new PstmfDevidList();
        int err = LIBSTMF.stmfGetTargetList(pTgList);
        if (err != 0) {
            throw new StmfException("Unable to get target list", err);
        }

        stmfDevidList sdList = pTgList.sdList;
        try {
            int count = sdList.count;
            if (count > 0) {
                for(stmfDevid dev : sdList.getEntries()) {
                    StmfTarget target = new StmfTarget(StringUtil.nullTermStr(dev.ident));
                    stmfTargetList.add(target);
                }
            }
        } finally {
            LIBSTMF.stmfFreeMemory(pTgList.getPointer().getPointer(0));
        }
        return stmfTargetList;
    }

    public static List<StmfSession> listSession(String target) {
        // The target is given by name and turned into a device id; each native session becomes a
        // StmfSession before the native list is freed.
        List<StmfSession> stmfSessList = new ArrayList<>();
        PstmfSessionList pSessList = new PstmfSessionList();
        int err = LIBSTMF.stmfGetSessionList(getStmfDevid(target), pSessList);
        if (err != 0) {
            throw new StmfException("Unable to get sessions for target: " + target, err);
        }
        stmfSessionList sList = pSessList.sSessList;
        try {
            int count = sList.count;
            if (count > 0) {
                for(stmfSession session : sList.getEntries()) {
                    StmfSession s = new StmfSession(session);
                    stmfSessList.add(s);
                }
            }
        } finally {
            LIBSTMF.stmfFreeMemory(pSessList.getPointer().getPointer(0));
        }
        return stmfSessList;
    }

    public static void onlineTarget(String targetName) {
        // A false result from onlineOfflineTarget becomes an exception; the reason is only in the
        // log.
        StmfTarget target = new StmfTarget(targetName);
        if (!onlineOfflineTarget(target, true)) {
            throw new StmfException("Online target " + targetName + " failed");
        }
    }

    public static void offlineTarget(String targetName) {
        StmfTarget target = new StmfTarget(targetName);
        if (!onlineOfflineTarget(target, false)) {
            throw new StmfException("Offline target " + targetName + " failed");
        }
    }

    private static boolean onlineOfflineTarget(StmfTarget target, boolean setOnline) {
        // Follows onlineOfflineLu for a target port, except that there is no service check and the
        // request itself is retried: a busy status sleeps TARGET_OFFLINE_ONLINE_RETRY_INTERVAL and
        // tries again, and any other status ends the retries.
        boolean stateChanged = false;
        StmfStatus state = target.getStatus();

        logger.info("Initial state for {} is {}", target.getIdent(), state);
        // Already in the requested state: true is returned without any native call.
        if ((setOnline && state == STMF_TARGET_PORT_ONLINE) || (!setOnline && state == STMF_TARGET_PORT_OFFLINE)) {
            stateChanged = true;
            return stateChanged;
        }
        stmfDevid dev = getStmfDevid(target.getIdent());
        int err = 0;
        int retry = 0;
        // The condition allows TARGET_OFFLINE_ONLINE_RETRY_COUNT + 1 calls in all; with a count of
        // 3, four busy replies in a row end the loop with err holding the busy code.
        while(retry <= libstmf.TARGET_OFFLINE_ONLINE_RETRY_COUNT) {
            err = setOnline ? LIBSTMF.stmfOnlineTarget(dev) : LIBSTMF.stmfOfflineTarget(dev);
            if (err == StmfError.STMF_ERROR_BUSY.getCode()) {
                retry++;
                logger.info("Unable to {} target {}, Error: {}. Retrying {}...",
                    setOnline? "online" : "offline", target.getIdent(), err, retry);
                try {
                    Thread.sleep(libstmf.TARGET_OFFLINE_ONLINE_RETRY_INTERVAL);
                } catch (Exception e) {
                }
            } else {
                break;
            }
        }

        if (err != 0) {
            logger.info("Target change state failed, error:{}", err);
            return stateChanged;
        }

        // Polls exactly as onlineOfflineLu does, using the target port states.
        for (int retry1 = 0; retry1 < libstmf.DELAYED_EXEC_WAIT_MAX; retry1++) {
            state = target.getStatus();
            if ((setOnline && state == STMF_TARGET_PORT_ONLINE) ||
                (!setOnline && state == STMF_TARGET_PORT_OFFLINE)) {
                stateChanged = true;
                break;
            } else if ((setOnline && state == STMF_TARGET_PORT_OFFLINE) ||
                       (!setOnline && state == STMF_TARGET_PORT_ONLINE)) {
                logger.error("Target:{} state cannot be changed, state:{}", target.getIdent(), state);
                break;
            } else {
                try {
                    logger.info("{} wait on target state change. state:{}", retry1, state);
                    Thread.sleep(libstmf.DELAYED_EXEC_WAIT_INTERVAL);
                } catch (Exception e) {
                }
            }
        }
        if (!stateChanged) {
            logger.error("Target:{} state change request wait has been timed out.", target.getIdent());
        }
        return stateChanged;
    }

    /**************** Target methods end *****************/

    /**************** Target group methods start *****************/

    public static void createTargetGroup(String groupName, String resourceGroupName) {
        // Both names become 256-byte structs, and the target group is created bound to the
        // resource group in one native call.
        stmfGroup group = getStmfGroup(groupName);
        stmfResourceGroup resourceGroup = getStmfResourceGroup(resourceGroupName);
        int err = LIBSTMF.stmfCreateTargetGroup(group, resourceGroup);
        if (err != 0) {
            throw new StmfException("Failed to create a target group " + groupName, err);
        }
    }

    public static void deleteTargetGroup(String groupName) {
        stmfGroup group = getStmfGroup(groupName);
        int err = LIBSTMF.stmfDeleteTargetGroup(group);
        if (err != 0) {
            throw new StmfException("Failed to delete target group " + groupName, err);
        }
    }

    public static void addTargetGroupMember(String groupName, String target) {
        // The member is passed as a device id built from its name, so identLength follows the
        // name's character count.
        stmfDevid dev = getStmfDevid(target);
        stmfGroup group = getStmfGroup(groupName);
        int err = LIBSTMF.stmfAddToTargetGroup(group, dev);
        if (err != 0) {
            throw new StmfException("Failed to add target group member " + target + " to " + groupName, err);
        }
    }

    public static void removeTargetGroupMember(String groupName, String target) {
        stmfDevid dev = getStmfDevid(target);
        stmfGroup group = getStmfGroup(groupName);
        int err = LIBSTMF.stmfRemoveFromTargetGroup(group, dev);
        if (err != 0) {
            throw new StmfException("Failed to remove target group member " + target + " to " + groupName, err);
        }
    }

    public static List<String> listTargetGroupMember(String groupName) {
        // Returns member names; an empty group yields an empty list, and the native properties are
        // freed after the loop.
        List<String> stmfTargetList = new ArrayList<>();
        stmfGroup group = getStmfGroup(groupName);
        PstmfGroupProperties pGroupProps = new PstmfGroupProperties();
        int err = LIBSTMF.stmfGetTargetGroupMembers(group, pGroupProps);
        if (err != 0) {
            throw new StmfException("Unable to get target group members of " + groupName, err);
        }

        stmfGroupProperties sgProps = pGroupProps.sgProps;
        try {
            int count = sgProps.count;
            if (count > 0) {
                for(stmfDevid dev : sgProps.getEntries()) {
                    stmfTargetList.add(StringUtil.nullTermStr(dev.ident));
                }
            }
        } finally {
            LIBSTMF.stmfFreeMemory(pGroupProps.getPointer().getPointer(0));
        }
        return stmfTargetList;
    }

    public static List<StmfGroup> listTargetGroup() {
        // Every entry gets type TARGET; listHostGroup walks the same native list layout and sets
        // type HOST.
        List<StmfGroup> stmfTgList = new ArrayList<>();
        PstmfGroupList pSgList = new PstmfGroupList();
        int err = LIBSTMF.stmfGetTargetGroupList(pSgList);
        if (err != 0) {
            throw new StmfException("Unable to get target group list", err);
        }
        stmfGroupList sgList = pSgList.sgList;
        try {
            int count = sgList.count;
            if (count > 0) {
                for(stmfGroup group : sgList.getEntries()) {
                    String gName = StringUtil.nullTermStr(group.name);
                    StmfGroup g = new StmfGroup(gName, GroupType.TARGET);
                    stmfTgList.add(g);
                }
            }
        } finally {
            LIBSTMF.stmfFreeMemory(pSgList.getPointer().getPointer(0));
        }
        return stmfTgList;
    }

    /**************** Target group methods end *****************/

    /**************** Host(intiator) group methods start *****************/

    public static void createHostGroup(String groupName) {
        // Host groups take no resource group, unlike createTargetGroup.
        stmfGroup group = getStmfGroup(groupName);
        int err = LIBSTMF.stmfCreateHostGroup(group);
        if (err != 0) {
            throw new StmfException("Failed to create a initiator group " + groupName, err);
        }
    }

    public static void deleteHostGroup(String groupName) {
        stmfGroup group = getStmfGroup(groupName);
        int err = LIBSTMF.stmfDeleteHostGroup(group);
        if (err != 0) {
            throw new StmfException("Failed to delete initiator group " + groupName, err);
        }
    }

    public static void addHostGroupMember(String groupName, String host) {
        // Same device id and group building as addTargetGroupMember, sent to the host group call.
        stmfDevid dev = getStmfDevid(host);
        stmfGroup group = getStmfGroup(groupName);
        int err = LIBSTMF.stmfAddToHostGroup(group, dev);
        if (err != 0) {
            throw new StmfException("Failed to add initiator group member " + host + " to " + groupName, err);
        }
    }

    public static void removeHostGroupMember(String groupName, String host) {
        stmfDevid dev = getStmfDevid(host);
        stmfGroup group = getStmfGroup(groupName);
        int err = LIBSTMF.stmfRemoveFromHostGroup(group, dev);
        if (err != 0) {
            throw new StmfException("Failed to remove initiator group member " + host + " to " + groupName, err);
        }
    }

    public static List<String> listHostGroupMember(String groupName) {
        // Same flow as listTargetGroupMember, reading members through the host group call.
        List<String> stmfHostList = new ArrayList<>();
        stmfGroup group = getStmfGroup(groupName);
        PstmfGroupProperties pGroupProps = new PstmfGroupProperties();
        int err = LIBSTMF.stmfGetHostGroupMembers(group, pGroupProps);
        if (err != 0) {
            throw new StmfException("Unable to get initiator group members of " + groupName, err);
        }

        stmfGroupProperties sgProps = pGroupProps.sgProps;
        try {
            int count = sgProps.count;
            if (count > 0) {
                for(stmfDevid dev : sgProps.getEntries()) {
                    stmfHostList.add(StringUtil.nullTermStr(dev.ident));
                }
            }
        } finally {
            LIBSTMF.stmfFreeMemory(pGroupProps.getPointer().getPointer(0));
        }
        return stmfHostList;
    }

    public static List<StmfGroup> listHostGroup() {
        // Mirrors listTargetGroup using stmfGetHostGroupList and type HOST.
        List<StmfGroup> stmfHgList = new ArrayList<>();
        PstmfGroupList pSgList = new PstmfGroupList();
        int err = LIBSTMF.stmfGetHostGroupList(pSgList);
        if (err != 0) {
            throw new StmfException("Unable to get initiator group list", err);
        }
        stmfGroupList sgList = pSgList.sgList;
        try {
            int count = sgList.count;
            if (count > 0) {
                for(stmfGroup group : sgList.getEntries()) {
                    String gName = StringUtil.nullTermStr(group.name);
                    StmfGroup g = new StmfGroup(gName, GroupType.HOST);
                    stmfHgList.add(g);
                }
            }
        } finally {
            LIBSTMF.stmfFreeMemory(pSgList.getPointer().getPointer(0));
        }
        return stmfHgList;
    }

    /**************** Host(intiator) group methods end *****************/

    /**************** miscellaneous methods start *****************/

    public static void luStandby(String luName) {
        // Puts one LU in standby by GUID; standbyLuByPool and releaseLuByPool call this and catch
        // its exception per LU.
        stmfGuid stdbyGuid = getStmfGuid(luName);
        int err = LIBSTMF.stmfLuStandby(stdbyGuid);
        if (err != 0) {
            throw new StmfException("Unable to standby lu: " + luName, err);
        }
    }

    // functions related to "alua"
    public static void setAluaState(stmfAluaState aState) {
        // The enabled flag and node number are sent as given, with no check of the node value
        // here.
        int err = LIBSTMF.stmfSetAluaState(aState.isEnabled(), aState.getNode());
        if (err != 0) {
            throw new StmfException("Unable to set ALUA state", err);
        }
    }

    // functions related to "alua"
    public static stmfAluaState getAluaState() {
        // The library writes both values into these by-reference holders, which are read only
        // after the status has been checked.
        BooleanByReference pBool = new BooleanByReference();
        IntByReference pInt = new IntByReference();
        int err = LIBSTMF.stmfGetAluaState(pBool, pInt);
        if (err != 0) {
            throw new StmfException("Unable to getALUA state", err);
        }
        stmfAluaState aState = new stmfAluaState();
        aState.setEnabled(pBool.getValue());
        aState.setNode(pInt.getValue());

        return aState;
    }

    /**************** miscellaneous methods end *****************/

    /**************** Resource methods start ****************/

    public static String getResourceGroupNameOfTargetGroup(String targetGroupName) {
        stmfGroup tg = getStmfGroup(targetGroupName);

        // A fresh struct receives the resource group name from the library.
        stmfResourceGroup rg = new stmfResourceGroup();
        int err = LIBSTMF.stmfListRgOfTg(tg, rg);
        // Any error returns null instead of throwing, so null covers every failure cause alike.
        if (err != 0) {
            return null;
        }
        return StringUtil.nullTermStr(rg.name);
    }

    public static void addResourceGroupToTargetGroup(String targetGroupName, String resourceGroupName) {
        stmfGroup tg = getStmfGroup(targetGroupName);

        // Unlike the lookup above, a failure here throws StmfException.
        stmfResourceGroup rg = getStmfResourceGroup(resourceGroupName);
        int err = LIBSTMF.stmfAddRgToTg(tg, rg);
        if (err != 0) {
            throw new StmfException("Unable to add resource group '" + resourceGroupName
                + "' to target group '" + targetGroupName + "'.", err);
        } 
    }

    /**************** Resource methods end ****************/
    /**************** Array GUID related methods start **************/

    protected static stmfArrayInfo getStmfArrayInfo(String arrayInfo) {
        stmfArrayInfo stmArrayInfo = new stmfArrayInfo();
        // Accepts 1 to 255 characters, counted before encoding; null throws the same StmfException
        // as a bad length.
        if(null == arrayInfo ||
        		arrayInfo.length() < 1 || arrayInfo.length() > 255)
        	throw new StmfException("Invalid argument");
        try {
        	// The UTF-8 bytes are copied from index 0 into the struct's name array.
        	byte[] source = arrayInfo.getBytes("UTF-8");
	        for(int i = 0; i < source.length; i++) {
	            stmArrayInfo.name[i] = source[i];
	        }
        }
        catch (UnsupportedEncodingException uee) {
        	// Every Java platform must support UTF-8, so this branch does not run; if it did, the
        	// struct would go back with an empty name.
        	logger.error(uee.getMessage(), uee);
        }

        return stmArrayInfo;
    }

    public static int persistArrayGUID(String arrayInfo) {
    	stmfArrayInfo stmArrayInfo = getStmfArrayInfo(arrayInfo);
		// The type is sent as the enum ordinal, so reordering the StmfArrayInfoType constants
		// changes the number the library receives.
		int result = libstmf.LIBSTMF.stmfCreateArrayInfo(stmArrayInfo,
				StmfArrayInfoType.ARRAY_INFO_TYPE_GUID.ordinal());
		if (result != 0) {
			throw new StmfException("Unable to persist Array GUID : "
					+ arrayInfo, result);
		}
		// Always 0 at this point, since any other value has already thrown.
		return result;
    }

    public static int persistArrayHostname  (String arrayInfo) {
    	stmfArrayInfo stmArrayInfo = getStmfArrayInfo(arrayInfo);
		// Same as persistArrayGUID with the hostname ordinal.
		int result = libstmf.LIBSTMF.stmfCreateArrayInfo(stmArrayInfo,
				StmfArrayInfoType.ARRAY_INFO_TYPE_HOSTNAME.ordinal());
		if (result != 0) {
			throw new StmfException("Unable to persist Array Hostname : "
					+ arrayInfo, result);
		}
		return result;
    }

    public static void removePSView(String luName){
        stmfGuid guid = getStmfGuid(luName);
        // A failure is only logged, so callers get no signal that the mappings were not removed.
        int result = libstmf.LIBSTMF.stmfRemovePSView(guid);
        if (result != 0) {
            logger.error("Unable to remove mappings from stmf persistent store for LU: {}, Error: {}", luName, result);
        }
    }

    public static int stmf_ps_mutex_lock() {
        // Returns the native status unchanged and throws nothing; stmf_ps_mutex_unlock below is
        // the matching release.
        return libstmf.LIBSTMF.stmf_ps_mutex_lock();
    }

    public static int stmf_ps_mutex_unlock() {
        return libstmf.LIBSTMF.stmf_ps_mutex_unlock();
    }

    public static String getLuDatasetName(String luName) {
        // Reads the dataset name through a new StmfLu for the given name.
        StmfLu lu = new StmfLu(luName);
        return lu.getDatasetName();
    }

    public static boolean isLuActiveOnly(String luName) {
        // Reads the active-only setting through a new StmfLu for the given name.
        StmfLu lu = new StmfLu(luName);
        return lu.isActiveOnly();
    }

    /**************** Array GUID related methods end **************/


    // API for targetPortGroups
    public static void assignTPGid(String targetName, int tpgid) {
        // The target is passed by name as a string, not as a device id like the other target
        // calls.
        int err = LIBSTMF.stmfAssignTPGid(targetName, tpgid);
        if (err != 0) {
            throw new StmfException("Unable to assign TPG id for target: " + targetName, err);
        }
    }

    // API for targetPortGroups
    public static int getTPGid(String targetName) {
        IntByReference pInt = new IntByReference();
        int err = LIBSTMF.stmfGetTPGid(targetName, pInt);
        if (err != 0) {
            throw new StmfException("Unable to get TPG id of target: " + targetName, err);
        }
        // The id is read only after a zero status.
        return pInt.getValue();
    }

    // API for targetPortGroups
    public static void freeTPGid(String targetName) {
        int err = LIBSTMF.stmfFreeTPGid(targetName);
        // Not found is tolerated, so freeing an id that was never assigned or is already free does
        // not throw.
        if (err != 0 && (err != StmfError.STMF_ERROR_NOT_FOUND.getCode())) {
            throw new StmfException("Unable to free TPG id of target: " + targetName, err);
        }
    }

    // API for Migration
    public static void luMigStartSend(String luName, String snapshotName, String targetName) {
        // Builds the GUID and the 256-byte snapshot and target names before the single native
        // call; a bad LU name throws before any struct is sent.
        stmfGuid lu = getStmfGuid(luName);
        stmfLuSnapshot snapshot = getStmfLuSnapshot(snapshotName);
        stmfLuTarget target = getstmfLuTarget(targetName);

        int err = LIBSTMF.stmfLuMigStartSend(lu, snapshot, target);
        if (err != 0) {
            throw new StmfException("Unable to start lu migration send"
                + ": luName=" + luName
                + ", snapshotName=" + snapshotName
                + ", targetName=" + targetName, err);
        }
    }

    // API for Migration
    public static void luMigStartRecv(String luName, long prevSnapTxg) {
        stmfGuid lu = getStmfGuid(luName);

        // prevSnapTxg is passed through unchanged.
        int err = LIBSTMF.stmfLuMigStartRecv(lu, prevSnapTxg);
        if (err != 0) {
            throw new StmfException("Unable to start lu migration receive"
                + ": luName=" + luName
                + ", prevSnapTxg=" + prevSnapTxg, err);
        }
    }

    // API for Migration
    public static void luMigSyncDone(String luName) {
        stmfGuid lu = getStmfGuid(luName);

        int err = LIBSTMF.stmfLuMigSyncDone(lu);
        if (err != 0) {
            throw new StmfException("Unable to complete migration sync for lu: " + luName, err);
        }
    }

    // API for Migration
    public static void luMigFinish(String luName) {
        StmfLu Stmflu = new StmfLu(luName);
        // An empty migration state is taken as finished, so the method returns without a native
        // call and repeated calls do nothing more.
        if (Stmflu.getMigrationState().equals("")) {
            logger.info("Lu mig finish already done for lu : {} ", luName);
            return;
        }
        stmfGuid lu = getStmfGuid(luName);

        int err = LIBSTMF.stmfLuMigFinish(lu);
        if (err != 0) {
            throw new StmfException("Unable to finish migration for lu: " + luName, err);
        }
    }

    public static void luMigReset(String luName) {
        StmfLu stmflu = new StmfLu(luName);
        // Nothing to reset when remote sync is disabled or the migration state is already Presync
        String lumigState = stmflu.getRemoteSyncMode();
        // Both checks ignore case, so "disable" or "PRESYNC" match too.
        if (!lumigState.equalsIgnoreCase("DISABLE")) {
            String migrationState = stmflu.getMigrationState();
            if (migrationState.equalsIgnoreCase("Presync")) {
                logger.info("luMigReset is already done for lu: {} Migration State = {} ",
                        luName, stmflu.getMigrationState());
                return;
            }
        }else{
            logger.info("Unable to do luMigReset on lu: {} because RemoteSyncMode = {} ",
                    luName, stmflu.getRemoteSyncMode());
            return;
        }
        // Reached only when remote sync is not disabled and the migration state is not Presync.
        stmfGuid lu = getStmfGuid(luName);

        int err = LIBSTMF.stmfLuMigReset(lu);
        if (err != 0) {
            throw new StmfException("Unable to reset migration for lu: " + luName, err);
        }
    }

    protected static stmfLuSnapshot getStmfLuSnapshot(String snapshotName) {
        // Same 256-byte layout as getStmfGroup, so a name longer than 256 bytes throws
        // ArrayIndexOutOfBoundsException.
        stmfLuSnapshot snapshot = new stmfLuSnapshot();
        snapshot.name = new byte[256];
        byte[] source = snapshotName.getBytes();
        for(int i = 0; i < source.length; i++) {
            snapshot.name[i] = source[i];
        }
        return snapshot;
    }

    protected static stmfLuTarget getstmfLuTarget(String targetName) {
        // Same 256-byte layout and overflow rule as getStmfLuSnapshot, for the target name.
        stmfLuTarget target = new stmfLuTarget();
        target.name = new byte[256];
        byte[] source = targetName.getBytes();
        for(int i = 0; i < source.length; i++) {
            target.name[i] = source[i];
        }
        return target;
    }

    // API for SyncRep
    public static void luSyncTakeSnap(String luName, String snapshotName) {
        // Takes the snapshot named snapshotName for the LU and throws StmfException with the
        // native code on failure.
        stmfGuid lu = getStmfGuid(luName);
        stmfLuSnapshot snapshot = getStmfLuSnapshot(snapshotName);

        int err = LIBSTMF.stmfLuSyncTakeSnap(lu, snapshot);
        if (err != 0) {
            throw new StmfException("Unable to take syncrep snapshot "
                + ": luName=" + luName + ", snapshotName=" + snapshotName, err);
        }
    }

    // API for SyncRep
    public static void luSyncStartSend(String luName, String snapshotName, String targetName) {
        // Same argument building as luMigStartSend, sent to the sync replication call.
        stmfGuid lu = getStmfGuid(luName);
        stmfLuSnapshot snapshot = getStmfLuSnapshot(snapshotName);
        stmfLuTarget target = getstmfLuTarget(targetName);

        int err = LIBSTMF.stmfLuSyncStartSend(lu, snapshot, target);
        if (err != 0) {
            throw new StmfException("Unable to start lu sync rep send"
                + ": luName=" + luName
                + ", snapshotName=" + snapshotName
                + ", targetName=" + targetName, err);
        }
    }

    // API for SyncRep
    public static void luSyncStartRecv(String luName, long prevSnapTxg) {
        stmfGuid lu = getStmfGuid(luName);

        // prevSnapTxg is passed through unchanged, as in luMigStartRecv.
        int err = LIBSTMF.stmfLuSyncStartRecv(lu, prevSnapTxg);
        if (err != 0) {
            throw new StmfException("Unable to start lu sync rep receive"
                + ": luName=" + luName
                + ", prevSnapTxg=" + prevSnapTxg, err);
        }
    }

    // API for SyncRep
    public static void luSyncSendDone(String luName) {
        // This and the sync replication calls below each take only the LU GUID and throw
        // StmfException with the native code on any nonzero status.
        stmfGuid lu = getStmfGuid(luName);

        int err = LIBSTMF.stmfLuSyncSendDone(lu);
        if (err != 0) {
            throw new StmfException("Unable to complete sync rep send for lu: " + luName, err);
        }
    }

    // API for SyncRep
    public static void luSyncRecvDone(String luName) {
        stmfGuid lu = getStmfGuid(luName);

        int err = LIBSTMF.stmfLuSyncRecvDone(lu);
        if (err != 0) {
            throw new StmfException("Unable to complete sync rep receive for lu: " + luName, err);
        }
    }

    // API for SyncRep
    public static void luSyncGiveOverStart(String luName) {
        stmfGuid lu = getStmfGuid(luName);

        // Starts the giveover; luSyncGiveOverDone is the matching completion call.
        int err = LIBSTMF.stmfLuSyncGiveOverStart(lu);
        if (err != 0) {
            throw new StmfException("Unable to start lu sync rep giveover: " + luName, err);
        }
    }

    // API for SyncRep
    public static void luSyncGiveOverDone(String luName) {
        stmfGuid lu = getStmfGuid(luName);

        int err = LIBSTMF.stmfLuSyncGiveOverDone(lu);
        if (err != 0) {
            throw new StmfException("Unable to complete lu sync rep giveover: " + luName, err);
        }
    }

    // API for SyncRep
    public static void luSyncTakeOver(String luName) {
        stmfGuid lu = getStmfGuid(luName);

        // A bad LU name throws before the native call, like every method here that builds a GUID.
        int err = LIBSTMF.stmfLuSyncTakeOver(lu);
        if (err != 0) {
            throw new StmfException("Unable to complete lu sync rep takeover: " + luName, err);
        }
    }

    // API for SyncRep
    public static void luSyncOutOfSyncStart(String luName) {
        stmfGuid lu = getStmfGuid(luName);

        int err = LIBSTMF.stmfLuSyncOutOfSyncStart(lu);
        if (err != 0) {
            throw new StmfException("Unable to do out of sync for lu: " + luName, err);
        }
    }

    // API for SyncRep
    public static void luSyncForceTakeOver(String luName) {
        stmfGuid lu = getStmfGuid(luName);

        int err = LIBSTMF.stmfLuSyncForceTakeOver(lu);
        if (err != 0) {
            throw new StmfException("Unable to do force takeover for lu: " + luName, err);
        }
    }

    // API for SyncRep
    public static void luSyncBringDown(String luName) {
        stmfGuid lu = getStmfGuid(luName);

        int err = LIBSTMF.stmfLuSyncBringDown(lu);
        if (err != 0) {
            throw new StmfException("Unable to do bring down for lu: " + luName, err);
        }
    }

    // API for SyncRep
    public static void luSyncReset(String luName) {
        // Same guard as luMigReset: no native call is made when remote sync mode is DISABLE or the
        // state is already Presync, both checked ignoring case.
        StmfLu stmflu = new StmfLu(luName);
        // Nothing to reset when remote sync is disabled or the state is already Presync
        String lumigState = stmflu.getRemoteSyncMode();
        if (!lumigState.equalsIgnoreCase("DISABLE")) {
            String migrationState = stmflu.getMigrationState();
            if (migrationState.equalsIgnoreCase("Presync")) {
                logger.info("luSyncReset is already done for lu: {} SyncRep State = {} ",
                        luName, stmflu.getMigrationState());
                return;
            }
        }else{
            logger.info("Unable to do luSyncReset on lu: {} because RemoteSyncMode = {} ",
                    luName, stmflu.getRemoteSyncMode());
            return;
        }
        // Reached only when both checks above let the reset go ahead.
        stmfGuid lu = getStmfGuid(luName);

        int err = LIBSTMF.stmfLuSyncReset(lu);
        if (err != 0) {
            throw new StmfException("Unable to reset sync rep for lu: " + luName, err);
        }
    }

}
