/*
 * Wraps a zvol and links it to the SCSI logical units managed through LibStmf. The LU name comes
 * from a user property or, failing that, from matching an LU's data file or alias to the zvol's
 * raw device path under /dev/zvol/rdsk/. LU and view removal act only when the second component of
 * the dataset name is "Local". destroy() chains these steps around zfs_destroy and also removes
 * the LU's .pgr and .meta files at the pool root.
 */
package org.jvnet.solaris.libzfs;

import com.selsario.solaris.lib.stmf.LibStmf;
import com.selsario.solaris.lib.stmf.StmfLu;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jvnet.solaris.libzfs.jna.libzfs;
import org.jvnet.solaris.libzfs.jna.zfs_handle_t;

/**
 * Represents a ZFS volume.
 */
public final class ZFSVolume extends ZFSObject {
    private static final String ISCSI_VOLUME_PROP = "com.selsario.zebi:iscsi:volume";
    public static final String PROTOCOL = "com.selsario.zebi:protocol";
    public static final String NPIV_STATUS = "com.selsario.zebi:npiv_status";
    
    public static final String PARENT_ZVOL_PATH = "/dev/zvol/rdsk/";

    ZFSVolume(LibZFS parent, zfs_handle_t handle) {
        super(parent, handle);
    }

    /**
     * The property is accepted only when it is exactly 32 characters long; anything else yields
     * null.
     */
    public String getLuName() {
        String fullField = super.getUserProperty(ISCSI_VOLUME_PROP);
        if (fullField == null || fullField.length() == 0 || fullField.length() != 32) {
            return null;
        }
        return fullField;
    }
    
    //Gets corresponding FC dataFileName 
    public String getDataFileName() {
        // First check if dataFile available from lu info.
        String dataFileName = null;
        try {
            String luName = getLuName();
            if (luName != null) {
                dataFileName = LibStmf.getLuDataFile(luName);
            }
        }
        catch (Exception e) {
            logger.debug("Could not get data file name from Lu: {}", e.getMessage());
        }
        
        if (dataFileName == null) {
            // Construct default path.
            String zvolDir = ZFSVolume.PARENT_ZVOL_PATH;
            dataFileName = zvolDir + getName();
            logger.debug("Using default zvol dir and constructing data file name : {}", dataFileName);
        }
        return dataFileName;
    }

    public void deleteLu(boolean keepView) {
        // For remote volume do nothing
        String split[] = getName().split("/");
        // Expects at least two "/"-separated components; a name like "tank" throws
        // ArrayIndexOutOfBoundsException here.
        String containerName = split[1];
        if ("Local".equals(containerName)) {
	    	// get lun name
	    	String luName = getLuName();
            if (luName == null) {			
				// Falls back to finding the LU whose data file or alias is this zvol's device
				// path.
				Map<String, String> luMap = getLuMap();
				luName = luMap.get("/dev/zvol/rdsk/" + getName());
			}
            
            // Delete the LU only if its alias is the zvol path of this dataset.
            if (luName != null) {
            	StmfLu lu = LibStmf.getLuByName(luName);
            	String lu_alias = lu.getAlias();
            	String zvol_path = "/dev/zvol/rdsk/" + getName();
			// The LU is deleted only when its alias is exactly this zvol's device path, so LUs of
			// other datasets are left alone.
			if (lu_alias != null && lu_alias.compareTo(zvol_path) == 0)
			    LibStmf.deleteLu(luName, keepView);
            }
            	
        }
    }

    public void deleteViews() {
            // For remote volume do nothing
    	String split[] = getName().split("/");
        String containerName = split[1];
        if ("Local".equals(containerName)) {
			// get lun name
			String luName = getLuName();
			if (luName == null) {			
				Map<String, String> luMap = getLuMap(); 
				luName = luMap.get("/dev/zvol/rdsk/" + getName());
			}
			if (luName != null)
			    LibStmf.removeAllViews(luName);
        }
    }

    /**
     * A null path throws before LibStmf is called.
     */
    public void importLu(String dataFileName) {
        if (dataFileName == null) {
            throw new ZFSException(library, "Associated data file info missing.");
        }

        LibStmf.importLu(dataFileName);

    }

    /**
     * Destroys the zvol.
     *
     * @param force If true delete the LU and its views of this dataset.
     * @param recursive If true destroy the dependents first.
     */
    @Override
    public void destroy(boolean force, boolean recursive) {
	// Dependents are destroyed first. An LU counts as this volume's only if it exists and its
	// dataset name matches ignoring case. With force, the LU is deleted (views kept) before
	// zfs_destroy, and its views are removed only at the end. The metadata files are removed after
	// the destroy succeeds.
	boolean validLu = false;

	if (recursive) 
            super.destroyDependents(false, force);

	// Check if the data file also needs to be destroyed
	// Only pick up LUs for this dataset
	String luName = getLuName();
	if (luName != null) {
	    boolean luExists = LibStmf.existsLu(luName);
	    if (luExists) {
		StmfLu stmflu = new StmfLu(luName);
			if (stmflu.getDatasetName() != null 
			    && stmflu.getDatasetName().equalsIgnoreCase(getName())) 
			    validLu = true;
	    } 
	}

	if (force && validLu)
	    deleteLu(true);
        
	synchronized (library.handle) {
	    library.stageHistory("zfs_destroy {volume: " + getName() + "}");
	    if (libzfs.LIBZFS.zfs_destroy(handle, false) != 0)
		throw new ZFSException(library);
        }

	if (validLu) {
	    String poolName = (getName().split("/"))[0];
	    // Tries the lowercase LU name first, then the name as stored; for pool "tank" and LU "Ab1"
	    // that is "/tank/.ab1.pgr", then "/tank/.Ab1.pgr".
	    File pgrFile = new File("/" + poolName + "/." + luName.toLowerCase() + ".pgr");
	    if (pgrFile.exists()) {
		pgrFile.delete();
	    } else {
		pgrFile = new File("/" + poolName + "/." + luName + ".pgr");
		if (pgrFile.exists()) {
		    pgrFile.delete();
		}
	    }
	    File metaFile = new File("/" + poolName + "/." + luName.toLowerCase() + ".meta");
	    if (metaFile.exists()) {
		metaFile.delete();
	    } else {
		metaFile = new File("/" + poolName + "/." + luName + ".meta");
		if (metaFile.exists()) {
		  metaFile.delete();
		}
	    }
	}

 	if (force && validLu)
            deleteViews();
    }

    @Override
    public int compareTo(ZFSObject that) {
        return this.getName().compareTo(that.getName());
    }

    public String getProtocol() {
        return super.getUserProperty(PROTOCOL);
    }

    /**
     * True for the iSCSI protocol, or for any other protocol when the NPIV status is "ENABLED".
     */
    public boolean isActiveOnlySupported() {
        boolean supported = false;

        if ("iSCSI".equals(getProtocol())) {
            supported = true;
        } else {
            String npivStatus = super.getUserProperty(NPIV_STATUS);
            if ("ENABLED".equals(npivStatus)) {
                supported = true;
            }
        }

        return supported;
    }

    /**
     * Maps data file, or alias when there is no data file, to LU name for "sbd" LUs only; LUs with
     * neither are skipped, and a later duplicate key overwrites an earlier one.
     */
    private Map<String, String> getLuMap() {
        Map<String, String> map = new HashMap<String, String>();
        for (StmfLu lu : LibStmf.listLu()) {
            if ("sbd".equals(lu.getProvider())) {
                // If FC use dataFileName as the key
                String dataFile = lu.getDataFileName();
                if (dataFile == null) {
                    dataFile = lu.getAlias();
                }
                if (dataFile != null) {
                    map.put(dataFile, lu.getLuName());
                }
            }
        }
        return map;
    }	
}
