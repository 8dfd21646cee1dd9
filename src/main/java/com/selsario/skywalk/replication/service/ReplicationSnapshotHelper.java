/*
 * Wraps libzfs calls for replication: it builds replica snapshot names, lists snapshots of a
 * dataset filtered by clone state, creation time or position after a named snapshot, and creates,
 * renames, rolls back and destroys snapshots and datasets. The *Properties methods fill name lists
 * that gatherAllGeneralProjectProperties turns into a map of ZFSProperty objects.
 * applyZfsProperties later writes such a map onto another dataset, treating quota, reservation and
 * sync specially. Methods that open a ZFSObject by name dispose it themselves, and
 * listSnapshotAfter, listSnapshotAfterLastSnapshot and listNoCloneSnapshotBefore also dispose the
 * object they are given. The LibZFS handle and the name counter are the state shared by all
 * callers of this singleton bean.
 */
package com.selsario.skywalk.replication.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.delete.service.DeleteService;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolStoppableChecker;
import com.selsario.skywalk.project.service.ProjectServiceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jvnet.solaris.libzfs.LibZFS;
import org.jvnet.solaris.libzfs.ZFSException;
import org.jvnet.solaris.libzfs.ZFSObject;
import org.jvnet.solaris.libzfs.ZFSProperty;
import org.jvnet.solaris.libzfs.ZFSPropertyConst;
import org.jvnet.solaris.libzfs.ZFSSnapshot;
import org.jvnet.solaris.libzfs.ZFSType;
import org.jvnet.solaris.libzfs.jna.zfs_prop_t;
import org.jvnet.solaris.libzfs.jna.zprop_source_t;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("snapshotHelper")
public final class ReplicationSnapshotHelper {
		
	/**
	 * One LibZFS handle, created with the bean and shared by every method here for opening,
	 * creating and checking datasets by name.
	 */
	LibZFS  libzfs = new LibZFS();
	
	@Autowired
	private DeleteService deleteService;
	@Autowired
	private PoolResourceService poolResourceService ;
	
	@Logging
    private Logger logger;
    /**
     * Generated names have the form prefix + 14-digit timestamp + 3-digit counter;
     * filterReplicaSnapshot and renameReplicationSnapshots match snapshots on this prefix.
     */
    public static final String SNAPSHOT_NAME_PREFIX = "replica-";
    public static final String AUTO_SNAPSHOT_NAME_PREFIX = "Auto-";
    public static final String DATEFORMAT_STRING = "yyyyMMddHHmmss";
    public static final String ZFS_SNAPSHOT_CHAR = "@";
    /**
     * SimpleDateFormat holds mutable state; it is only used inside the synchronized
     * generateSnapshotName, which keeps concurrent calls from corrupting it.
     */
    SimpleDateFormat formater;
    
    /**
     * Cycles from 1 to 999 and is appended as three digits, so up to 999 names created within the
     * same second still differ.
     */
    int counter = 0;
    
    public ReplicationSnapshotHelper(){
    	 formater = new SimpleDateFormat(DATEFORMAT_STRING);
    }
    
	/**
	 * Native properties read from a project dataset; entries are appended to the caller's
	 * collection, so a non-empty List passed in ends up holding both old and new entries.
	 */
	public void projectInitialProperties(Collection<zfs_prop_t> l){
    	l.add(zfs_prop_t.ZFS_PROP_QUOTA);
        l.add(zfs_prop_t.ZFS_PROP_RESERVATION);
        l.add(zfs_prop_t.ZFS_PROP_RECORDSIZE);	
        l.add(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
        l.add(zfs_prop_t.ZFS_PROP_SHARENFS);
        l.add(zfs_prop_t.ZFS_PROP_SHARESMB);
        l.add(zfs_prop_t.ZFS_PROP_CHECKSUM);
        l.add(zfs_prop_t.ZFS_PROP_COMPRESSION);
        l.add(zfs_prop_t.ZFS_PROP_READONLY);  
        l.add(zfs_prop_t.ZFS_PROP_ACLMODE);
        l.add(zfs_prop_t.ZFS_PROP_ACLINHERIT);
        l.add(zfs_prop_t.ZFS_PROP_COPIES);
        l.add(zfs_prop_t.ZFS_PROP_PRIMARYCACHE);
        l.add(zfs_prop_t.ZFS_PROP_SECONDARYCACHE);
        l.add(zfs_prop_t.ZFS_PROP_LOGBIAS);
        l.add(zfs_prop_t.ZFS_PROP_DEDUP);
        l.add(zfs_prop_t.ZFS_PROP_SYNC);
        l.add(zfs_prop_t.ZFS_PROP_COMPRESSEDLOG);
    }
	/**
	 * Projects use the same native property set for initial and incremental passes.
	 */
	public void projectIncrementalProperties(Collection<zfs_prop_t> l){
    	projectInitialProperties(l);
    }
    /**
     * Same list as for projects plus atime and nbmand.
     */
    public void shareInitialProperties(Collection<zfs_prop_t> l){
    	l.add(zfs_prop_t.ZFS_PROP_QUOTA);
        l.add(zfs_prop_t.ZFS_PROP_RESERVATION);
        l.add(zfs_prop_t.ZFS_PROP_RECORDSIZE);	
        l.add(zfs_prop_t.ZFS_PROP_MOUNTPOINT);
        l.add(zfs_prop_t.ZFS_PROP_SHARENFS);
        l.add(zfs_prop_t.ZFS_PROP_SHARESMB);
        l.add(zfs_prop_t.ZFS_PROP_CHECKSUM);
        l.add(zfs_prop_t.ZFS_PROP_COMPRESSION);
        l.add(zfs_prop_t.ZFS_PROP_READONLY);  
        l.add(zfs_prop_t.ZFS_PROP_ACLMODE);
        l.add(zfs_prop_t.ZFS_PROP_ACLINHERIT);
        l.add(zfs_prop_t.ZFS_PROP_COPIES);
        l.add(zfs_prop_t.ZFS_PROP_PRIMARYCACHE);
        l.add(zfs_prop_t.ZFS_PROP_SECONDARYCACHE);
        l.add(zfs_prop_t.ZFS_PROP_LOGBIAS);
        l.add(zfs_prop_t.ZFS_PROP_DEDUP);
        l.add(zfs_prop_t.ZFS_PROP_SYNC);
        l.add(zfs_prop_t.ZFS_PROP_COMPRESSEDLOG);
        l.add(zfs_prop_t.ZFS_PROP_ATIME);
        l.add(zfs_prop_t.ZFS_PROP_NBMAND);
       
    }
    public void shareIncrementalProperties(Collection<zfs_prop_t> l){
    	shareInitialProperties(l);    	
    }
    /**
     * Volumes carry volsize, volblocksize and refreservation instead of filesystem properties such
     * as quota, mountpoint or the share settings.
     */
    public void volumeInitialProperties(Collection<zfs_prop_t> l){
    	l.add(zfs_prop_t.ZFS_PROP_VOLSIZE);
    	l.add(zfs_prop_t.ZFS_PROP_VOLBLOCKSIZE);
    	l.add(zfs_prop_t.ZFS_PROP_CHECKSUM);
    	l.add(zfs_prop_t.ZFS_PROP_COMPRESSION);
    	l.add(zfs_prop_t.ZFS_PROP_READONLY);
    	l.add(zfs_prop_t.ZFS_PROP_COPIES);
    	l.add(zfs_prop_t.ZFS_PROP_REFRESERVATION);
    	l.add(zfs_prop_t.ZFS_PROP_PRIMARYCACHE);
        l.add(zfs_prop_t.ZFS_PROP_SECONDARYCACHE);
        l.add(zfs_prop_t.ZFS_PROP_LOGBIAS);
        l.add(zfs_prop_t.ZFS_PROP_DEDUP);
        l.add(zfs_prop_t.ZFS_PROP_SYNC);
        l.add(zfs_prop_t.ZFS_PROP_COMPRESSEDLOG);
       
    } 
	/**
	 * Collection.remove drops only one occurrence, so volblocksize must appear once in the list
	 * built by volumeInitialProperties for it to be fully left out.
	 */
	public void volumeIncrementalProperties(Collection<zfs_prop_t> l){
    	volumeInitialProperties(l);
        // BLOCKSIZE shouldn't change
        l.remove(zfs_prop_t.ZFS_PROP_VOLBLOCKSIZE);
    }
	
	/**
	 * User property names read from a project; they are looked up with getUserPropertyObj and kept
	 * only when present.
	 */
	public void projectInitialUserProperties(Collection<String> l){
		l.add("com.selsario.zebi:purpose");
		l.add("com.selsario.zebi:guid");
		l.add("com.selsario.zebi:default_volumethinprovisioning");
		l.add("com.selsario.zebi:default_volumeblocksize");
		l.add("com.selsario.zebi:default_volumesize");
		l.add("com.selsario.zebi:protocol");
	}
	
	public void shareInitialUserProperties(Collection<String> l){
		l.add("com.selsario.zebi:purpose");
    	l.add("com.selsario.zebi:guid");      	
    	l.add("com.selsario.zebi:default_volumethinprovisioning"); 	
    	l.add("com.selsario.zebi:default_volumeblocksize");     	
    	l.add("com.selsario.zebi:default_volumesize");     	
    	l.add("com.selsario.zebi:protocol");   
        l.add("com.selsario.zebi:quiesce_detail");  
        l.add("com.selsario.zebi:quiesce_status"); 	       
        l.add("com.selsario.zebi:clone_type");  
        l.add("com.selsario.zebi:snapshot_flags");
        l.add("com.selsario.zebi:quiesce_clientmachine");
        

        l.add("com.selsario.zebi:snap_override");   
	}
	/**
	 * Volume user properties add the iscsi:volume name to the share list, minus nothing else.
	 */
	public void volumeInitialUserProperties(Collection<String> l){
		l.add("com.selsario.zebi:iscsi:volume");
		l.add("com.selsario.zebi:guid");
		l.add("com.selsario.zebi:protocol");
		l.add("com.selsario.zebi:purpose");
		l.add("com.selsario.zebi:default_volumethinprovisioning"); 	
    	l.add("com.selsario.zebi:default_volumeblocksize");     	
    	l.add("com.selsario.zebi:default_volumesize"); 
    	
    	
    	l.add("com.selsario.zebi:quiesce_detail");  
        l.add("com.selsario.zebi:quiesce_status"); 	       
        l.add("com.selsario.zebi:clone_type");  
        l.add("com.selsario.zebi:snapshot_flags");
        l.add("com.selsario.zebi:quiesce_clientmachine");
        

        l.add("com.selsario.zebi:snap_override");   	
	}
	/**
	 * The iscsi:volume and guid entries are removed, so these two values are gathered only on the
	 * initial pass for a volume.
	 */
	public void volumeIncrementalUserProperties(Collection<String> l){
		volumeInitialUserProperties(l);
		l.remove("com.selsario.zebi:iscsi:volume");
		l.remove("com.selsario.zebi:guid");
	}
	
	/**
	 * Synchronized because it advances the shared counter and uses the shared formatter. Example:
	 * with counter at 999 the increment gives 1000, which is reset to 1, so the name ends in
	 * "001".
	 */
	public synchronized String generateSnapshotName(String prefix){

		if(++counter > 999 ) counter = 1;
		StringBuilder sb =new StringBuilder(prefix);
		
		
		sb.append(formater.format(new Date()));
		sb.append(String.format("%03d",counter));
		return sb.toString();
	}
	public String generateSnapshotName(){
		return generateSnapshotName(SNAPSHOT_NAME_PREFIX);
	}
	/**
	 * Joins a dataset and a short snapshot name, e.g. ("pool/proj", "snap1") gives
	 * "pool/proj@snap1".
	 */
	public String snapshotFN(String fsOrVolName, String snapshotName){	
		return   fsOrVolName + ZFS_SNAPSHOT_CHAR + snapshotName;
	}
	
	/**
	 * Matches on the start of the string, so it expects short names as returned by listSnapshot;
	 * full "dataset@name" strings start with the dataset and would not match.
	 */
	public  List<String> filterReplicaSnapshot( List<String> rawSnapshots ){
		List<String> filteredSnapshots =  new ArrayList<String>();
		for (String s : rawSnapshots ){
			if (s.startsWith(SNAPSHOT_NAME_PREFIX))
				filteredSnapshots.add ( s );
		}
		return filteredSnapshots;		
	}
	
	/**
	 * Keeps names carrying either the replica prefix or the Auto- prefix, in input order.
	 */
	public List<String> filterReplicaAndAutoSnapshots( List<String> rawSnapshots ){
		List<String> filteredSnapshots =  new ArrayList<String>();
		for (String s : rawSnapshots ){
			if (s.startsWith(SNAPSHOT_NAME_PREFIX) || s.startsWith(AUTO_SNAPSHOT_NAME_PREFIX))
				filteredSnapshots.add ( s );
		}
		return filteredSnapshots;		
	}
	
	/**
	 * Keeps only names that start with the Auto- prefix.
	 */
	public  List<String> filterAutoSnapshots( List<String> rawSnapshots ){
		List<String> filteredSnapshots =  new ArrayList<String>();
		for (String s : rawSnapshots ){
			if (s.startsWith(AUTO_SNAPSHOT_NAME_PREFIX))
				filteredSnapshots.add ( s );
		}
		return filteredSnapshots;		
	}
	
	/**
	 * Option 0 lists every snapshot of the named dataset.
	 */
	public List<String> listSnapshot (String dataset) {
		return listSnapshot(dataset, 0);
	}
	
	/**
	 * Option 0 lists every snapshot; the caller keeps ownership of the object and must dispose it.
	 */
	public List<String> listSnapshot (ZFSObject object)  {
		return listSnapshot(object, 0);
	}
	
	/**
	 * list snapshot of this dataset ( filesystem or volume )
	 * @param dataset ZFS filesystem or volume name
	 * @param option 0 for all snapshots, 2 for snapshots with clones, any other value for snapshots without clones
	 * @return list of snapshot without the dataset part e.g. project@snap123 returns only snap123
	 */
	
	public List<String> listSnapshot (String dataset, int option) {
		ZFSObject zfsObject = null;	
		
		try {
			// A dataset that cannot be opened yields an empty list, so callers cannot tell a
			// missing dataset from one without snapshots.
			zfsObject = libzfs.open(dataset);
		} catch(ZFSException ze ) {
			return new ArrayList<String>();					
		}			
			
		List<String> snapshotNames = listSnapshot(zfsObject, option); 	   
	    // The ZFSObject overload does not dispose the object it receives, so it is released here.
	    zfsObject.dispose();			    	
	    return snapshotNames;
	}
	
	/**
	 * list snapshot of this dataset ( filesystem or volume )
	 * @param object zfs object
	 * @param option 0 for all snapshots, 2 for snapshots with clones, any other value for snapshots without clones
	 * @return list of snapshot without the dataset part e.g. project@snap123 returns only snap123
	 */
	
	public List<String> listSnapshot (ZFSObject object, int option)  {

		List<String> snapshotNames = new ArrayList<String>();
		List<ZFSSnapshot> snapshots;
		boolean add=true;
		// check is false only for option 0, in which case add stays true and every snapshot is
		// kept. 02 is an octal literal equal to 2. Example: option 1 gives check true and
		// wantClone false, keeping snapshots where hasClone is false.
		boolean check=( 0 !=option ) ;
		boolean wantClone =(02 ==option ) ;
		// The dataset's pool resource is wrapped in a PoolStoppableChecker and handed to
		// snapshotList.
		PoolResource poolResource = this.poolResourceService.getPoolResourceByDataset(  object.getName());
		snapshots = object.snapshotList(new PoolStoppableChecker(poolResource));
		
		for (ZFSSnapshot s: snapshots)  {	
			if(check) {
				// add is recomputed for each snapshot when filtering, so one snapshot's result
				// does not carry over to the next.
				add = (wantClone == hasClone(s) ? (true) : (false ) );	
			}
			if(add) {
				String datasetName=	s.getName();  
				// Keeps the part after "@", e.g. "pool/proj@snap1" yields "snap1".
				String[] names=	datasetName.split("@");  			
				snapshotNames.add(names[1]);
			}
			// Each enumerated snapshot is disposed, whether or not its name was kept.
			s.dispose();
    	}
		return snapshotNames;
	}

	/**
	 * Keeps snapshots whose creation property, parsed as a long, is at or after createdTime; both
	 * values must use the same epoch unit, and a null createdTime throws when unboxed. The passed
	 * object is disposed before returning.
	 */
	public List<String> listSnapshotAfter (ZFSObject object, Long createdTime)  {
		List<ZFSSnapshot> snapshots=new ArrayList<ZFSSnapshot>();
		List<String> snapshotNames = new ArrayList<String>();
			
		PoolResource poolResource = poolResourceService.getPoolResourceByDataset( object.getName());
		snapshots = object.snapshotList(new PoolStoppableChecker(poolResource));
		
		for (ZFSSnapshot s: snapshots)  {	
			String creationTimeInEpoch = s.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
	    	
			long timeInEpoch  = Long.parseLong(creationTimeInEpoch);		
			
	    	if(timeInEpoch  >= createdTime) {
	    		String datasetName=	s.getName();  
		    	String[] names=	datasetName.split("@");  			
		    	snapshotNames.add(names[1]);	    		
	    	}	    	
	    	s.dispose();
    	}	
		
		// Disposes the caller's object, so the caller must not use it after this call.
		object.dispose();			
		   
	    return snapshotNames;
	}
	
	/**
	 * Returns names that come after fromsnap in snapshotList order, excluding fromsnap itself.
	 * Example: [a, b, c] with fromsnap "b" gives [c]. An empty fromsnap returns all names; a
	 * fromsnap that is not present returns an empty list. The passed object is disposed.
	 */
	public List<String> listSnapshotAfterLastSnapshot (ZFSObject object, String fromsnap)  {
		List<ZFSSnapshot> snapshots=new ArrayList<ZFSSnapshot>();
		List<String> snapshotNames = new ArrayList<String>();
		PoolResource poolResource = poolResourceService.getPoolResourceByDataset( object.getName());
		snapshots = object.snapshotList(new PoolStoppableChecker(poolResource));
		boolean isFirst= StringUtil.isEmpty(fromsnap);
		boolean foundlast= false;
		for (ZFSSnapshot s: snapshots)  {	
			String datasetName=	s.getName();  
			String[] names=	datasetName.split("@");  
	    	if( isFirst || foundlast ) {		    		
		    	snapshotNames.add(names[1]);	    		
	    	}else if ( names[1].equals(fromsnap) ){
	    		foundlast = true;	    		
	    	}	    	
	    	s.dispose();
    	}	
		object.dispose();
	    return snapshotNames;
	}
	
	/**
	 * Keeps snapshots created strictly before createdTime whose numclones property is 0. Like
	 * listSnapshotAfter, it disposes the object it is given.
	 */
	public List<String> listNoCloneSnapshotBefore (ZFSObject object, Long createdTime)  {
		List<ZFSSnapshot> snapshots=new ArrayList<ZFSSnapshot>();
		List<String> snapshotNames = new ArrayList<String>();
					
		PoolResource poolResource = poolResourceService.getPoolResourceByDataset( object.getName());
		snapshots = object.snapshotList(new PoolStoppableChecker(poolResource));
		
		for (ZFSSnapshot s: snapshots)  {	
			String creationTimeInEpoch = s.getZfsProperty(zfs_prop_t.ZFS_PROP_CREATION);
			long numClones = s.getZfsPropertyLong(zfs_prop_t.ZFS_PROP_NUMCLONES);
			long timeInEpoch  = Long.parseLong(creationTimeInEpoch);		
			
	    	if(timeInEpoch  < createdTime && numClones == 0) {
	    		String datasetName=	s.getName();  
		    	String[] names=	datasetName.split("@");  			
		    	snapshotNames.add(names[1]);	    		
	    	}	    	
	    	s.dispose();
    	}
		object.dispose();		
	    return snapshotNames;
	}
	
	/**
	 * Throws ZFSException if the dataset cannot be opened; the recursive flag is passed through to
	 * snapshot creation on descendants.
	 */
	public void createSnapshot (String dataset, String snapshotName, boolean recursive ){
		ZFSObject zfsObject = libzfs.open(dataset);
		ZFSSnapshot snapshot = zfsObject.createSnapshot(snapshotName, recursive);
		snapshot.dispose();
		zfsObject.dispose();	
	}
	
	/**
	 * The finally block releases the handle even when destroy throws, and the exception still
	 * reaches the caller.
	 */
	protected void destroySnapshot(String dataset, String snapshotName, boolean force) {
		ZFSObject zfsObject = libzfs.open(snapshotFN(dataset, snapshotName));
		try {
			zfsObject.destroy(force, false);
		} finally {
			zfsObject.dispose();
		}
	}
	
	/**
	 * Passes force=true to destroy, unlike destroySnapshot, which passes false.
	 */
	public void destroySnapshotWithHolds(String dataset, String snapshotName) {
		this.destroySnapshot(dataset, snapshotName, true);
	}
	
	public void destroySnapshot(String dataset, String snapshotName) {
		this.destroySnapshot(dataset, snapshotName, false);
	}
	
	/**
	 * Targets the dataset/%name child, the same path form getReceiveCheckpoint reads. Errors are
	 * logged and not rethrown.
	 */
	protected void destroyHalfBakedSnapshot(String dataset, String snapshotname) {    	
		String snapshotpath = dataset+ "/%" + snapshotname;
		try {
			ZFSObject zfsObject = libzfs.open(snapshotpath);
			try {
				zfsObject.destroy(true);
			} finally {
				zfsObject.dispose();
			}
		}catch(ZFSException ze) {
			logger.error(" destroyHalfBakedSnapshot snapshot:{}, error:{}",snapshotpath,ze.getMessage());
		}
	}
	
	/**
	 * Destroys every child returned by zfs_iter_filesystems_for_resumable whose name contains "%".
	 * A ZFSException stops the loop, is logged, and leaves the remaining children in place.
	 */
	protected void destroyHalfBakedSnapshots(String dataset) {
		try {
			logger.debug("destroyHalfBakedSnapshots for dataset:{}",dataset);
			ZFSObject zfsObject = libzfs.open(dataset);
			List<ZFSObject> list = zfsObject.zfs_iter_filesystems_for_resumable();
			for (ZFSObject z :  list){		
				String zname= z.getName();
				if( zname.contains("%")) {
					logger.debug("destroying Half-baked snapshot:{}",zname);
					z.destroy();
				}
				z.dispose();
			}
			zfsObject.dispose();
		}catch(ZFSException ze) {
			logger.error(" destroyHalfBakedSnapshots for dataset:{} errors:{}",dataset,ze.getMessage());
		}
	}
	
	/**
	 * The snapshot exists when its full "dataset@name" path can be opened.
	 */
	public boolean snapshotExists(String dataset, String snapshotName) {
		return datasetExists(snapshotFN(dataset, snapshotName));
	}
	
	/**
	 * Any ZFSException from open is treated as "does not exist", so errors other than absence also
	 * return false.
	 */
	public boolean datasetExists(String dataset) {
		boolean exists =false;   
    	ZFSObject zfsObject=null;
    	try {
    		zfsObject = libzfs.open( dataset);
	    	if (null != zfsObject) {	    		
	    		exists = true;
	    		zfsObject.dispose();
	    	}	    		    	
    	}catch(ZFSException e) {
    	}
		return exists;
	}
	
	/**
	 * The handle is disposed in finally even when the destroy fails.
	 */
	public void destroyDatasetWithHolds(String dataset) {
		ZFSObject zfsObject = libzfs.open(dataset);	
		try {
			destroyDatasetWithHolds(zfsObject);
		} finally {
			zfsObject.dispose();
		}
	}
	
	/**
	 * Child snapshots are destroyed with force first, since a dataset that still has snapshots
	 * cannot be destroyed directly. If one snapshot fails, the exception propagates after that
	 * snapshot is disposed; later snapshots and the dataset are left alone.
	 */
	public void destroyDatasetWithHolds(ZFSObject zfsObject) {
		List<ZFSSnapshot> snapshots = zfsObject.children(ZFSSnapshot.class);
		for(ZFSSnapshot s:snapshots) {
			try {
				s.destroy(true);
			} finally {
				s.dispose();
			}
		}
		zfsObject.destroy();
	}
	
	/**
	 * Tries a plain rollback first. On ZFSException it removes any %rollback temp clone,
	 * force-destroys every snapshot listed after the target, then retries. Example: [s1, s2, s3]
	 * rolled back to s1 destroys s2 and s3. A failure on the retry propagates to the caller.
	 */
	public void rollbackSnapshotWithHolds(String dataset, String snapshotName) {
		// check before rollback, throw exception
		if(datasetExists(snapshotFN(dataset, snapshotName))==false)
			throw new ZebiException("Snapshot '"+snapshotFN(dataset, snapshotName)+"' does not exist.");
		
		try { 
			rollbackSnapshot(dataset, snapshotName);
		} catch(ZFSException e) {
			
			cleanupRollbackTempClone(dataset);
			// Names that follow the target in listSnapshot order are treated as the later
			// snapshots to remove.
			List<String> snapshots = this.listSnapshot(dataset);
			List<String> toBeRemovedSnapshots = new ArrayList<String>();
			boolean found = false;
			for(String name : snapshots) {
				if (snapshotName.equals(name)) {
					found = true;
				} else if (found) {
					toBeRemovedSnapshots.add(name);
				}
			}
			// Asserts run only when the JVM enables them; otherwise a target missing from the list
			// leaves toBeRemovedSnapshots empty and the rollback is retried unchanged.
			assert found;
			for(String name : toBeRemovedSnapshots) {
				destroySnapshotWithHolds(dataset, name);
			}
			rollbackSnapshot(dataset, snapshotName);
		}
	}
	
	
	/**
	 * An open failure means no dataset/%rollback clone exists, so the method returns quietly; the
	 * handle is disposed when the clone was opened.
	 */
	private void cleanupRollbackTempClone(String datasetPath)
	{
		String rollbackCLonePath = datasetPath + "/%rollback";
		ZFSObject rollbackClone = null;
		// Be proactive and destory rollback temp clone if exists
		try
		{
			rollbackClone = libzfs.open(rollbackCLonePath);
			logger.info("Proactively destroying rollback clone: {}",rollbackClone.getName());
			rollbackClone.destroy(true, false);					
		}
		catch (ZFSException e)
		{
			logger.trace("No temp rollback clone found");
			return;
		}
		finally
		{
			// close the clone reference,	
			if(rollbackClone != null)
			{
				rollbackClone.dispose();
			}
		}
	}
	
	/**
	 * Throws if the snapshot cannot be opened; true is passed as rollback's flag.
	 */
	public void rollbackSnapshot(String dataset, String snapshotName){
		ZFSObject zfsObject = libzfs.open(snapshotFN(dataset, snapshotName));
		zfsObject.rollback(true);
		zfsObject.dispose();
	}
	
	/**
	 * Builds the full snapshot path and delegates; opening a missing snapshot throws.
	 */
	public boolean hasClone(String dataset, String snapshotName){
		return hasClone (snapshotFN(dataset, snapshotName)); 	
	}	
	public boolean hasClone(String pathname){
		
		ZFSObject zfsObject = libzfs.open(pathname);
		boolean ret = hasClone (zfsObject);
		zfsObject.dispose();
		return ret;
	}
	
	/**
	 * Anything that is not a ZFSSnapshot returns false; snapshots report hasDependents(true).
	 */
	public boolean hasClone(ZFSObject snapshot){		
		if(!(snapshot instanceof ZFSSnapshot))
			return false;
		return snapshot.hasDependents(true);	
	}	
	/**
	 * 
	 * @param dataset on destination side
	 * @return true if the dataset is inconsistent
	 */	
	public boolean isInconsistent(String dataset){
		boolean gone = false; 
		try {
			gone = deleteService.isMarkedForDelete(dataset);
			if(!gone) {
		   		ZFSObject zfsObject = libzfs.open( dataset);
		   		gone = zfsObject.isInconsistent(); 
		   		zfsObject.dispose();
	   		}
	    } catch(Exception e) {
	   		gone=true;    		
	    } 
		return gone;
	}
	
	/**
	 * The path is dataset/%snapshotName when a name is given, otherwise the dataset; isMigration
	 * overrides this to the dataset. Returns null if the path cannot be opened or the property is
	 * unset.
	 */
	public String getReceiveCheckpoint( String dataset, String snapshotName, boolean isMigration ) {
		String recvChkpt=null;
		String snapshotpath = dataset;
		if( !StringUtil.isEmpty(snapshotName) ) {
			snapshotpath = dataset + "/%" + snapshotName;
		}
		if(isMigration)
			snapshotpath = dataset ;
		try {    	    
	   		ZFSObject zfsObject = libzfs.open( snapshotpath);
	   		if ( null != zfsObject) {
	   			recvChkpt = zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_RECV_CHKPT);		   		 		    	
	   			zfsObject.dispose();
	   		}	 
	   		 
			logger.debug( " getReceiveCheckpoint snapshot:{}, recvChkpt:{}", snapshotpath, recvChkpt);
		}catch(ZFSException ze) {
			logger.warn( " getReceiveCheckpoint snapshot:{}, error:{}", snapshotpath,ze.getMessage());
		}
		return recvChkpt;
	}
	
	/**
	 * Returns null when the dataset cannot be opened.
	 */
	public String getOrigin( String dataset ) {
		String origin=null;
		try {    	    
	   		ZFSObject zfsObject = libzfs.open( dataset);
	   		if ( null != zfsObject) {
	   			origin= zfsObject.getZfsProperty(zfs_prop_t.ZFS_PROP_ORIGIN);		   		 		    	
	   			zfsObject.dispose();
	   		}	
	    }catch(ZFSException e) {	    		
    	}	
		return origin;
	}
	/**
	 * Open and set failures are swallowed, so the caller gets no sign that canmount was not
	 * changed.
	 */
	public String setCanMount( String dataset,String value) {
		String origin=null;
		try {    	    
	   		ZFSObject zfsObject = libzfs.open( dataset);
	   		if ( null != zfsObject) {
	   			zfsObject.setProperty("canmount", value);		   		 		    	
	   			zfsObject.dispose();
	   		}	
	    }catch(ZFSException e) {	    		
    	}	
		return origin;
	}
	/**
	 * currentSnapname and newSnapname are full "dataset@name" paths; rename is called with false,
	 * and the handle is disposed even if it throws.
	 */
	public void renameSnapshot(String currentSnapname, String newSnapname, boolean recursive ){
		ZFSObject  zfsObject =	libzfs.open (currentSnapname);
		try {
			zfsObject.rename(newSnapname, false);
		}
		finally {
			zfsObject.dispose();
		}
	}
        
    // This function gets the ZFSProperty objects for all initial values of the properties
    // of the project dataset.
	 public Map<String,ZFSProperty> getInitialProjectProperties (String dataset){
    	// Builds the project's native and user property name lists, then reads their current
    	// objects from the dataset.
    	Collection<zfs_prop_t> zpl = new ArrayList<zfs_prop_t>();   
    	projectInitialProperties(zpl);
    	
    	Collection<String> upl = new ArrayList<String>();
    	projectInitialUserProperties(upl);
    	return gatherAllGeneralProjectProperties(dataset, zpl, upl);
    }
     /**
      * Same as the project variant but with the share lists.
      */
     public Map<String,ZFSProperty> getInitialShareProperties (String dataset){
     	Collection<zfs_prop_t> zpl = new ArrayList<zfs_prop_t>();   
     	shareInitialProperties(zpl);
     	
     	Collection<String> upl = new ArrayList<String>();
     	shareInitialUserProperties(upl);
     	return gatherAllGeneralProjectProperties(dataset, zpl, upl);
     }
     
     /**
      * Same as the project variant but with the volume lists.
      */
     public Map<String,ZFSProperty> getInitialVolumeProperties (String dataset){
     	Collection<zfs_prop_t> zpl = new ArrayList<zfs_prop_t>();   
     	volumeInitialProperties(zpl);
     	
     	Collection<String> upl = new ArrayList<String>();
     	volumeInitialUserProperties(upl);
     	return gatherAllGeneralProjectProperties(dataset, zpl, upl);
     }
     public Map<String,ZFSProperty> getIncrementalProjectProperties (String dataset){
     	Collection<zfs_prop_t> zpl = new ArrayList<zfs_prop_t>();   
     	projectIncrementalProperties(zpl);
     	
     	Collection<String> upl = new ArrayList<String>();
     	projectInitialUserProperties(upl);
     	// srcsync is added so applyZfsProperties on the destination sees the sync value kept by
     	// storeSyncProperty.
     	upl.add("com.selsario.zebi:srcsync");
     	return gatherAllGeneralProjectProperties(dataset, zpl, upl);
     }
     
     public Map<String,ZFSProperty> getIncrementalShareProperties (String dataset){
      	Collection<zfs_prop_t> zpl = new ArrayList<zfs_prop_t>();   
      	shareIncrementalProperties(zpl);
      	
      	Collection<String> upl = new ArrayList<String>();
      	shareInitialUserProperties(upl);
      	upl.add("com.selsario.zebi:srcsync");
      	return gatherAllGeneralProjectProperties(dataset, zpl, upl);
      }
     
     /**
      * Uses the incremental volume lists, which leave out volblocksize, iscsi:volume and guid,
      * plus srcsync.
      */
     public Map<String,ZFSProperty> getIncrementalVolumeProperties (String dataset){
      	Collection<zfs_prop_t> zpl = new ArrayList<zfs_prop_t>();   
      	volumeIncrementalProperties(zpl);
      	
      	Collection<String> upl = new ArrayList<String>();
      	volumeIncrementalUserProperties(upl);
      	upl.add("com.selsario.zebi:srcsync");
      	return gatherAllGeneralProjectProperties(dataset, zpl, upl);
      }
     
      
     /**
      * Native properties come keyed as getZfsPropertyMapObj returns them; user properties are
      * keyed by the requested name and added only when found. A dataset that cannot be opened
      * yields an empty map rather than an exception.
      */
     public  Map<String,ZFSProperty> gatherAllGeneralProjectProperties (String dataset, Collection<zfs_prop_t> zfsprops, Collection<String> userprops){
			Map<String, ZFSProperty>  pMap = new HashMap<String, ZFSProperty>();
		    
		    try {
	    		ZFSObject   zfsObject = libzfs.open( dataset);

		    	if ( null != zfsObject) {
		    		// TODO if there is any exceptions are thrown from here, this object never is disposed.
		    		Map<String, ZFSProperty> zfsPmap =  zfsObject.getZfsPropertyMapObj(zfsprops);		   				    		
		    		if ( zfsPmap!=null && !(zfsPmap.isEmpty())) {
		    			pMap.putAll(zfsPmap);
		    		}
		    		
		    		for ( String userprop : userprops) {				    	    		
				    	ZFSProperty userProperty = zfsObject.getUserPropertyObj(userprop);
				    	if ( userProperty != null  ) {
				    		pMap.put(userprop, userProperty);
				    	}	
		    		}
		    		zfsObject.dispose();
		    	}	    		    	
		    }catch(ZFSException e) {
		    }
		    
		    return pMap;		    
	     }
	  
	  
	     /**
	  	 * 
	  	 * @param name dataset or complete volume path
	  	 * @param type dataset type
	  	 * @param properties properties to create with or apply to an existing dataset
	  	 */
	     
	  	public void  createDataset(String name, ZFSType type, Map<String, String> properties){
	  		// A missing dataset is created with the given properties; an existing one gets the
	  		// properties set onto it instead. ZFSException is logged, not thrown.
	  		try {
		  		logger.trace("createDataset dataset:{} volume type:{}",name,type);   			
		    	ZFSObject zfsObject=null;
		    	if ( !(datasetExists(name))){
		    		logger.trace("createDataset dataset:{}",name);   
		    		zfsObject = libzfs.create(name, type, properties);
		    		zfsObject.dispose();		    		
		    	}else {
		    		logger.trace("createDataset dataset:{} exist, apply properties.",name);   		    		
		    		applyInitialZfsProperties(name, properties);		    				    				    				    			    			    			
		    	}	 
	  		}catch( ZFSException ze) {		    		
		    	logger.error("createDataset dataset:{} error:{}.",name,ze.getMessage());
	    	}
		}
	  	
	  	/**
	  	 * @param dataset full project share path
	  	 * @param propertyMap property names and values to set
	  	 */
	  	
	  	private void applyInitialZfsProperties(String dataset,Map<String, String> propertyMap ) {
	  		// Sets each map entry as a string property; a null or empty map sets nothing.
	  		try {
		  		ZFSObject zfsObject;		    	   	
		    	zfsObject = libzfs.open( dataset);
		    	String value;
		    	if ( null !=zfsObject && propertyMap!=null && !(propertyMap.isEmpty())) {
		    		for ( String prop : propertyMap.keySet() ) {
		    			value = propertyMap.get(prop);
		    			logger.trace("apply Zfs Properties: set property={} value={}",
		    								prop,value);
		    			zfsObject.setProperty(prop, value);	    				    			
		    		}	    	
		    	}	    		    
		    	
		    	zfsObject.dispose();
	  		}catch( ZFSException ze) {		    		
		    	logger.error("apply Zfs Properties for dataset:{} error:{}.",dataset,ze.getMessage());
	    	}
	    	
		}
	  	
	  	/**
	  	 * Only a locally set sync value is copied into the srcsync user property, after which sync
	  	 * is set to inherit. restoreSyncProperty reverses this.
	  	 */
	  	public void storeSyncProperty(ZFSObject zfsObject) {
	  		ZFSProperty syncProp = zfsObject.getZfsPropertyObj(zfs_prop_t.ZFS_PROP_SYNC);
	  		
	  		if (null != syncProp && syncProp.getSource() == zprop_source_t.ZPROP_SRC_LOCAL) {
	  			logger.trace("Store sync property from sync with value={}.", syncProp.getValue());
	  			zfsObject.setProperty("com.selsario.zebi:srcsync", syncProp.getValue());
	  			zfsObject.inheritProperty("sync", true);
	  		}    				    				    			    			    			
	  	}
	  	
	  	/**
	  	 * Puts a locally stored srcsync value back into sync, then clears srcsync by inheriting
	  	 * it.
	  	 */
	  	public void restoreSyncProperty(ZFSObject zfsObject) {
	  		ZFSProperty srcSyncProp = zfsObject.getUserPropertyObj("com.selsario.zebi:srcsync");
	  		
	  		if (null != srcSyncProp && srcSyncProp.getSource() == zprop_source_t.ZPROP_SRC_LOCAL) {
	  			logger.trace("Restore sync property from srcsync with value={}.", srcSyncProp.getValue());
	  			zfsObject.setProperty("sync", srcSyncProp.getValue());
	  			zfsObject.inheritProperty("com.selsario.zebi:srcsync", true);
	  		}    				    				    			    			    			
	  	}
	  	
	  	/**
	  	 * Inheriting a user property with no inherited value removes it from the dataset.
	  	 */
	  	public void deleteSourceQuotaProperty(ZFSObject zfsObject) {
	  		ZFSProperty srcQuotaProp = zfsObject.getUserPropertyObj("com.selsario.zebi:srcquota");
	  		
	  		if (srcQuotaProp != null) {
	  			zfsObject.inheritProperty("com.selsario.zebi:srcquota", false);
	  		}    				    				    			    			    			
	  	}	
	  	
	  	/**
	  	 * Clears npiv_status the same way when it is present.
	  	 */
	  	public void resetNpivStatusProperty(ZFSObject zfsObject) {
	  		ZFSProperty npivProp = zfsObject.getUserPropertyObj("com.selsario.zebi:npiv_status"); 		
	  		if (npivProp != null) {
	  			zfsObject.inheritProperty("com.selsario.zebi:npiv_status", false);
	  		}    				    				    			    			    			
	  	}
        
	  	/**
	  	 * @param dataset full project share path
	  	 * @param propertyMap source properties to apply
	  	 * @param ignoreQuota store the quota into the source quota property instead of applying it
	  	 */
	  	
	  	public void applyZfsProperties(String dataset,Map<String, ZFSProperty> propertyMap , boolean ignoreQuota) {
	  		try {
	  			// Reverse lookup from the property's string form to the enum constant name, so
	  			// zfs_prop_t.valueOf can find the native constant. Native keys in propertyMap must
	  			// therefore be strings found in ZfsPropertyMap.
	  			Map<String, String> tmpPropMap = new HashMap<String,String>();  
	  			for(ZFSPropertyConst.ZfsPropertyMap prop: ZFSPropertyConst.ZfsPropertyMap.values() ) {
	  				tmpPropMap.put(prop.toString(), prop.name());
	  			}
	  			
		  		ZFSObject zfsObject;		    	   	
		    	zfsObject = libzfs.open( dataset);
		    	if ( null !=zfsObject && propertyMap!=null && !(propertyMap.isEmpty())) {
		    		for ( String prop : propertyMap.keySet() ) {
		    			
		    			logger.trace("apply Zfs property:{}",prop);
		    			ZFSProperty localZfsProperty = null;
		    			String currentValue = null;
		    			// User properties are told apart from native ones by this prefix.
		    			if( prop.startsWith("com.selsario.zebi")){
		    				localZfsProperty = zfsObject.getUserPropertyObj(prop);
		    			}
		    			else {
		    				localZfsProperty = zfsObject.getZfsPropertyObj( zfs_prop_t.valueOf(tmpPropMap.get(prop)) );	    				
		    			}    				   
		    			ZFSProperty sourceZfsProperty =propertyMap.get(prop);	  			
		    			String newValue = sourceZfsProperty.getValue();
		    			if(localZfsProperty!=null) {
		    				currentValue = localZfsProperty.getValue();
		    			}
		    			
		    			/* a zero reservation from the source is applied as 'none' */
		    			if ( prop.equals("reservation") && "0".equals(newValue)) {		    				
		    				newValue = "none";
		    			} else if (prop.equals("quota")) {
		    				// With ignoreQuota, quota is never set on the dataset. An inherited
		    				// source clears both srcquota and quota; any other source stores its
		    				// value in srcquota, formatted as element 1 followed by element 0 of
		    				// findSizeWithMetric's result.
		    				if (ignoreQuota) {
		    					if (sourceZfsProperty.getSource() == zprop_source_t.ZPROP_SRC_INHERITED ) {
		    						logger.trace("apply Zfs Properties: inherit src quota value {}.",  
		    								sourceZfsProperty.getValue() );	    						
		    						zfsObject.inheritProperty("com.selsario.zebi:srcquota", false);	
		    						zfsObject.inheritProperty(prop, false);		    						
		    						continue;
		    					} else {
		    						logger.trace("apply Zfs Properties: store quota value {} into src quota",  
		    								sourceZfsProperty.getValue() );	    						
		    						// null, "0" and "none" all store "none", so parseLong below
		    						// only sees a non-empty numeric value.
		    						if (newValue == null || "0".equals(newValue) || "none".equals(newValue)) {
		    							zfsObject.setProperty("com.selsario.zebi:srcquota", "none");
		    						} else {
		    							Long quotaNum = Long.parseLong(sourceZfsProperty.getValue());
		    							String[] totalSizeArray = ProjectServiceHelper.findSizeWithMetric(quotaNum);
		    							String totalSizeStr = totalSizeArray[1] + totalSizeArray[0];
		    							zfsObject.setProperty("com.selsario.zebi:srcquota", totalSizeStr);
		    						}
		    						continue;
		    					}
		    				} else {
		    					// When the quota is applied, a zero becomes "none" and any
		    					// srcquota left from an earlier ignoreQuota pass is removed.
		    					if ("0".equals(newValue)) {
		    						newValue = "none";
		    					}
		    					deleteSourceQuotaProperty(zfsObject);
		    				}
		    			} else if ( prop.equals("refreservation") && "0".equals(newValue)) {		    				
		    				newValue = "none";
		    			} else if ( prop.equals("sync")) {
		    				
		    				// If the source carries a non-empty srcsync, sync is skipped here;
		    				// srcsync is handled as an ordinary user property in its own
		    				// iteration.
		    				ZFSProperty sourceSrcZfsProperty =propertyMap.get("com.selsario.zebi:srcsync");
		    				
		    				if (null != sourceSrcZfsProperty && !StringUtil.isEmpty(sourceSrcZfsProperty.getValue()))
		    				{
		    					continue;
		    				}
		    				
		    				localZfsProperty = zfsObject.getUserPropertyObj("com.selsario.zebi:srcsync");
		    				
		    				
		    				// A locally set source sync is stored in the destination's srcsync
		    				// instead of sync, and the write is skipped when the stored value
		    				// already matches.
		    				if (sourceZfsProperty.getSource() == zprop_source_t.ZPROP_SRC_LOCAL) {
		    					if (localZfsProperty != null && StringUtil.equals(localZfsProperty.getValue(), sourceZfsProperty.getValue())) {
		    						continue;
		    					}
		    					logger.trace("apply Zfs Properties: store sync value {}",  
		    							sourceZfsProperty.getValue() );	    						
		    					zfsObject.setProperty("com.selsario.zebi:srcsync", sourceZfsProperty.getValue());
		    					continue;
		    				} else if (localZfsProperty != null && (localZfsProperty.getSource() == zprop_source_t.ZPROP_SRC_LOCAL || localZfsProperty.getSource() == zprop_source_t.ZPROP_SRC_RECEIVED)) {
		    					logger.trace("apply Zfs Properties: set sync to inherit");
		    					zfsObject.inheritProperty("com.selsario.zebi:srcsync", true);
		    				}
		    				continue;
		    			}
		    			// Inherited or default source values become inherited here unless the
		    			// destination is already inherited or default. Local or received values
		    			// are set when the destination is absent, not local, or different. Other
		    			// source kinds are ignored.
		    			switch( sourceZfsProperty.getSource()) {
		    				case ZPROP_SRC_INHERITED:
		    				case ZPROP_SRC_DEFAULT:
		    					if (localZfsProperty!=null && localZfsProperty.getSource() != zprop_source_t.ZPROP_SRC_INHERITED 
		    								&& localZfsProperty.getSource() != zprop_source_t.ZPROP_SRC_DEFAULT ) {	    			
		    						logger.trace("apply Zfs Properties: set property {} to inherited",  
		    								prop);
		    						zfsObject.inheritProperty(prop, true);
		    					}else {
		    						logger.trace("apply Zfs Properties: property {} is not set locally",  
		    								prop);	    					   						
		    					}
		    					break;
		    				case ZPROP_SRC_LOCAL:
		    				case ZPROP_SRC_RECEIVED:
		    					// Example: a source reservation of "0" became "none" above; if the
		    					// destination already has "none" locally, nothing is set.
		    					if( localZfsProperty==null ||  localZfsProperty.getSource() != zprop_source_t.ZPROP_SRC_LOCAL
		    								||  !(StringUtil.equals(currentValue,newValue) )) {		
		    						 logger.trace("apply Zfs Properties: set property={} value={}",  
				    							prop,newValue);
		    					 	 zfsObject.setProperty(prop, newValue);
		    					}else {
		    						 logger.trace("apply Zfs Properties: no change. property current value={} value is same as new value={}",  
		    								 currentValue,newValue);
		    					}
				    				
				    			break;
							default:
								logger.trace("apply Zfs Properties: no action on property={} source_type={}",prop,sourceZfsProperty.getSource() );
		    					// do nothing
		    		}     				    				    				    				    			    								    			
		    		}
  		}	    		    
		    	
		    	// The handle is disposed only after every property is handled; a ZFSException from
		    	// any step is logged and ends the whole pass.
		    	zfsObject.dispose();
	  		}catch( ZFSException ze) {		    		
		    	logger.error("apply Zfs Properties for dataset:{} error:{}.",dataset,ze.getMessage());
	    	}
	    	
		}
	
	  	/**
	  	 * @param snapshotsTodelete List of Source Snapshot that needs to be deleted on the Destination side
	  	 * @param baseDS is the topmost dataset in the hierarchy on the Destination side. 
	  	 * @param recursive  set to true if recursion is needed
	  	 */
	  	
	  	public void deleteDescendentSnapshot(List<String> snapshotsTodelete, String baseDS, boolean recursive ) {
	  		// An empty list does nothing. Each name is destroyed only where it exists,
	  		// per-snapshot failures are logged and skipped, and with recursive the same names are
	  		// removed under every child filesystem.
	  		if ( snapshotsTodelete.size()>0) {
	  			logger.trace("delete source snapshots: {} for dataset:{}.",snapshotsTodelete,baseDS);
		  		try {	  			
		  			ZFSObject zfsObject = libzfs.open(baseDS);
			   		for (String snapshotName : snapshotsTodelete) {   	
			   			logger.debug("Destroy replica snapshot:{}", zfsObject.getName() + "@" + snapshotName);
			   			// Children may lack some snapshots, so existence is checked first instead
			   			// of relying on a destroy failure.
			   			if (libzfs.exists(zfsObject.getName() + "@" + snapshotName) ) {
				   			try {
								this.destroySnapshotWithHolds(zfsObject.getName(),snapshotName);
							} catch (Exception e) {
								String msg = "Failed to destory snapshot '"+ zfsObject.getName() + "@" + snapshotName + "'.";
							
								logger.error(msg, e);
							}
			   			}
			   		}
					
					if (recursive ) {					
						for( ZFSObject z : zfsObject.filesystems()) {    					
							deleteDescendentSnapshot ( snapshotsTodelete, z.getName(), recursive );
							logger.trace("dispose zfs child object :{}",z.getName());
							z.dispose();
						}	    				
					}			   
		 			
					zfsObject.dispose();
				} catch (Exception e) {
					logger.error("delete source snapshots failed for project:{} ",baseDS , e);
				}			   
		   	}	
	  	}
	  	
	  	/**
	  	 * Renames each replica-prefixed snapshot to "from-replica-" plus the text after the first
	  	 * dash, e.g. "replica-X1" becomes "from-replica-X1". With recursive it repeats on child
	  	 * filesystems. Errors are logged, not thrown.
	  	 */
	  	public void renameReplicationSnapshots(String baseDS, boolean recursive ) {
	  		logger.trace("delete no clone all replica snapshots for dataset:{}.",baseDS);
	  		try {
	  			List<String> snapshotNames = this.listSnapshot (baseDS);
		  		List<String>  repSnapshotNames = this.filterReplicaSnapshot(snapshotNames);
		  		ZFSObject zfsObject = libzfs.open(baseDS); 
		  		for (String snapshotName : repSnapshotNames) {
		  			String currentSnapname = zfsObject.getName() + "@" + snapshotName;
		  			// The generated suffix has no dash, so names[1] is the whole part after the
		  			// prefix.
		  			String[] names = snapshotName.split("-");
		  			String newSnapname = zfsObject.getName() + "@" + "from-replica-" + names[1];
		   			logger.trace("Rename replica snapshot:{} to {}", currentSnapname, newSnapname);		   						   		
		   			if (libzfs.exists(zfsObject.getName() + "@" + snapshotName) ) {
			   			try {
								this.renameSnapshot(currentSnapname, newSnapname, false);
						} catch (Exception e) {
								String msg = "Failed to rename snapshot '"+ zfsObject.getName() + "@" + snapshotName + "'.";
								logger.error(msg, e);
						}
		  			}
			    }
				
				if (recursive ) {					
					for( ZFSObject z : zfsObject.filesystems()) {    					
						renameReplicationSnapshots( z.getName(), recursive );
						logger.trace("dispose zfs child object :{}",z.getName());
						z.dispose();
					}	    				
				}			   
	 			zfsObject.dispose();
			} catch (Exception e) {
				logger.error("Error in renaming promoted replication snapshots for dataset:{} " , baseDS, e);
			}					
        }
	  	
	  	/**
	  	 * Creates the named snapshot recursively on baseDS and its descendants. Failures from
	  	 * opening or creating are logged, not thrown, and the opened handle is disposed in
	  	 * finally.
	  	 */
	  	public void createResolveConflictSnapshots(String baseDS, String snapshotName) {
	  		logger.trace("Create resolve conflict snapshots:{} for project:{}.",snapshotName,baseDS );
	  		ZFSObject zfsObject = null;
	  		try {
	  			zfsObject = libzfs.open(baseDS);
	  		    createSnapshot(baseDS, snapshotName, true);
	  		} catch (Exception e) {
	  			logger.error( "Error in creating resolve conflict snapshots for project:{}, error:{}" , baseDS,e.getMessage());		  			
	   		} finally {
	   			if ( zfsObject != null) {
	   				zfsObject.dispose();
	   			}
	   		}	   		
	  	}	  	
	}
